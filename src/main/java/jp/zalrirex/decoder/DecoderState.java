package jp.zalrirex.decoder;

/**
 * Top-level decoder state: owns all decoder subcomponents and shared state.
 */
public class DecoderState
{
  // Subcomponents
  public HeaderParser header;
  public CoefficientDecoder coefficientDecoder;
  public BlockContext blockContext;
  public BitReader bitReader;

  // Frame buffers (planar YUV 4:2:0)
  public byte[] nextFrame;
  public byte[] frame;              // reference frame (also output frame)
  public int[] planeOffsets = new int[3];
  public int paddedWidth, paddedHeight;
  public int chromaWidth, chromaHeight;

  // Picture state
  public int pictureStarted;
  public boolean hasPendingFrame = true;
  public int bitDepth = 24;

  // Motion vectors
  public int[][][][] motionVectors;

  /**
   * Release all buffers and references.
   */
  public void release()
  {
    header = null;
    // Fails with a null reference on a second release, since the field is cleared just below.
    coefficientDecoder.release();
    coefficientDecoder = null;
    blockContext = null;
    motionVectors = null;
    bitReader = null;
  }

  /**
   * Allocate all frame and prediction buffers for the given video dimensions.
   */
  public void allocate(int width, int height, int depth)
  {
    // Set up header fields
    header.frameWidth = width;
    header.frameHeight = height;
    header.quantPrecision = 5;
    header.bitsPerPixel = 8;
    header.quantType = 0;
    header.timeIncrementResolution = 15;
    header.complexityEstimationDisable = 1;

    // Calculate macroblock dimensions
    header.mbCols = width / 16;
    // Sizes not divisible by 16 drop the remainder: width 100 gives 6 columns.
    header.mbRows = height / 16;

    // Padded dimensions (add 64 for 32-pixel border on each side)
    paddedWidth = width + 64;
    paddedHeight = height + 64;
    chromaWidth = paddedWidth >> 1;
    chromaHeight = paddedHeight >> 1;

    pictureStarted = 1;

    // Allocate predictor buffers
    blockContext = new BlockContext(header.mbCols, header.mbRows);

    // The last two dimensions match blockMap: mbRows+1 by mbCols+2.
    motionVectors = new int[2][4][header.mbRows + 1][header.mbCols + 2];

    // Allocate frame buffers
    int totalSize = 0;
    for (int p = 0; p < 3; p++)
    {
      if (p == 0)
      {
        // Y plane: starts after a 32-pixel border on top and left
        planeOffsets[p] = paddedWidth * 32 + 32;
        totalSize = paddedWidth * paddedHeight;
      }
      else
      {
        // Cb/Cr planes: start after a 16-pixel border on top and left
        planeOffsets[p] = totalSize + chromaWidth * 16 + 16;
        totalSize += chromaWidth * chromaHeight;
      }
    }

    frame = new byte[totalSize];
    nextFrame = new byte[totalSize];

    for (int i = totalSize; --i >= 0;)
    {
      frame[i] = (byte) 0xCD;
      nextFrame[i] = (byte) 0xCD;
    }

    // Bit depth configuration
    if (depth == 32)
      bitDepth = 32;
    else if (depth == 16)
      bitDepth = 16;
    else
      bitDepth = 24;

    hasPendingFrame = true;
  }

  /**
   * Convert planar YUV 4:2:0 to RGB packed into int pixels.
   */
  public void output(int[] rgb_pixels, int start)
  {
    // Blocks are written into frame, and decode then swaps, so nextFrame holds the most recently
    // decoded picture.
    YuvToRgbConverter.convertYuvToRgb(nextFrame,
        planeOffsets[0], planeOffsets[1], planeOffsets[2],
        rgb_pixels, start,
        paddedWidth, paddedWidth >> 1,
        header.frameWidth, header.frameHeight,
        header.fixedVopRate != 0);
  }

  /**
   * Decode a single frame from the given byte buffer.
   */
  public void decode(byte[] buffer)
  {
    bitReader.reset(buffer);

    // Parse sequence header (if present)
    header.parseSequenceHeader(this);

    // Parse VOP header; without a picture start code or picture data the last picture stays
    if (header.parseVopHeader(this) == 0 || header.vopCoded == 0) return;

    // Clear the pending flag once a frame of coding type 0 arrives
    if (hasPendingFrame && header.codingType == 0) hasPendingFrame = false;

    // Decode the macroblocks
    FrameDecoder.decodeFrame(this);

    // Swap frame buffers
    byte[] tmp = frame;
    // The swap is skipped on the early return above, so output keeps showing the previous picture.
    frame = nextFrame;
    nextFrame = tmp;
  }

  public DecoderState()
  {
    header = new HeaderParser();
    coefficientDecoder = new CoefficientDecoder();
    bitReader = new BitReader();
  }
}

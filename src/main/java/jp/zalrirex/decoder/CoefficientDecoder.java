package jp.zalrirex.decoder;

/**
 * DCT coefficient decoding, dequantization, and inverse discrete cosine transform.
 * Handles intra/inter block decoding and pixel output from 8x8 coefficient blocks.
 */
public final class CoefficientDecoder
{
  // 64 zeros used to clear the coefficient buffer
  private static final short[] zeroCoeffs =
  {
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
  };

  // Reusable buffer for intermediate coefficients
  private short[] coeffBuffer = new short[64];

  // Level / last-flag pair reused across calls
  private int[] tokenState = new int[2];

  /**
   * Dequantize a block of 64 coefficients.
   * coeff[0] (DC) is left unchanged.
   * Positive AC: coeff = coeff * (2*qp) + (qp odd ? qp : qp - 1)
   * Negative AC: coeff = coeff * (2*qp) - (qp odd ? qp : qp - 1)
   */
  private static void dequantize(int qp, short[] coeffs)
  {
    // Example qp 6: step 12, offset 5, so level 2 becomes 29 and -2 becomes -29; qp 7 gives step
    // 14, offset 7.
    int stepSize1 = qp << 1;
    int stepSize2 = (qp & 1) != 0 ? qp : qp - 1;

    // Runs from index 63 down to 1; the DC at index 0 was already scaled in reconstructBlock.
    for (int i = 64; --i > 0;)
    {
      int val = coeffs[i];
      if (val > 0)
        coeffs[i] = (short) (stepSize1 * val + stepSize2);
      else if (val < 0)
        coeffs[i] = (short) (stepSize1 * val - stepSize2);
    }
  }

  // Decode DC size prefix for luma blocks (up to 8 bits of prefix)
  private static int readLumaDcSize(BitReader bs)
  {
    // A match after shifting by bit means the peeked bits start with a one at that position,
    // preceded only by zeros; that prefix, 11-bit bits long, is consumed and gives size 12-bit.
    int check = bs.peekBits(11);
    for (int bit = 0; bit < 8; bit++)
    {
      if (check == 1)
      {
        bs.skipBits(11 - bit);
        return 12 - bit;
      }
      check >>= 1;
    }
    // After eight shifts check holds the top 3 bits: 001 -> 4, 010 -> 3, 011 -> 0. When all 11
    // peeked bits are zero, nothing is consumed and 0 is returned.
    if (check == 1) { bs.skipBits(3); return 4; }
    if (check == 2) { bs.skipBits(3); return 3; }
    if (check == 3) { bs.skipBits(3); return 0; }

    check >>= 1;
    // Three-bit values of 4..7 start with 10 or 11, which read as 2-bit codes.
    if (check == 2) { bs.skipBits(2); return 2; }
    if (check == 3) { bs.skipBits(2); return 1; }
    return 0;
  }

  // Decode DC size prefix for chroma blocks (up to 10 bits of prefix)
  private static int readChromaDcSize(BitReader bs)
  {
    // The prefix, a single one after zeros, is 12-bit bits long; it is consumed and gives size
    // 12-bit.
    int check = bs.peekBits(12);
    for (int bit = 0; bit < 10; bit++)
    {
      if (check == 1)
      {
        bs.skipBits(12 - bit);
        return 12 - bit;
      }
      check >>= 1;
    }
    // After ten shifts check holds the top 2 bits: 00 -> 3, 01 -> 2, 10 -> 1, 11 -> 0.
    bs.skipBits(2);
    return 3 - check;
  }

  // Read a signed value of count bits from the bit stream
  private static int readSignedBits(BitReader bs, int count)
  {
    int val = bs.readBits(count);
    // A zero top bit marks a negative value, the negated complement: 3 bits 010 give -5, and 110
    // gives 6.
    if (val >>> (count - 1) == 0)
      return -1 * (val ^ ((1 << count) - 1));
    return val;
  }

  /**
   * Decode an intra block. tokenState receives [level, last] pairs.
   */
  void decodeIntraBlock(DecoderState d, int component, int coded,
      int blockX, int blockY)
  {
    HeaderParser hp = d.header;
    BitReader bs = d.bitReader;
    int[] runLevel = tokenState;
    short[] coeffs = coeffBuffer;

    // Clear coefficient buffer
    System.arraycopy(zeroCoeffs, 0, coeffs, 0, 64);

    // Set quantizer for this block
    d.blockContext.setQuantizer(hp.quantizerScale, component);

    int i;
    // Read DC coefficient size prefix
    if (component < 4)
      i = readLumaDcSize(bs);
    else
      i = readChromaDcSize(bs);

    int dc = 0;
    if (i != 0)
    {
      dc = readSignedBits(bs, i);
      // Sizes above 8 are followed by one marker bit, which is skipped.
      if (i > 8) bs.skipBits(1); // marker bit
    }
    coeffs[0] = (short) dc;

    // Coefficient prediction
    d.blockContext.reconstructBlock(blockX, blockY, component, coeffs, hp.codingType);

    // Decode AC coefficients if block has them
    if (coded != 0)
    {
      byte[] scanOrder;
      // The scan depends on the predictMode that reconstructBlock just set; prediction from the
      // top (mode 1) uses the horizontal alternate scan.
      if (hp.acPredFlag == 1)
      {
        if (d.blockContext.predictMode == 1)
          scanOrder = ScanTables.ALT_HORIZONTAL;
        else
          scanOrder = ScanTables.ALT_VERTICAL;
      }
      else
      {
        scanOrder = ScanTables.ZIGZAG;
      }

      // AC starts at scan position 1 because position 0 holds the DC.
      int scanIdx = 1;
      try
      {
        do
        {
          // The run advances past zero coefficients; a non-zero runLevel[1] marks the last
          // coefficient.
          scanIdx += RunLevelDecoder.readRunIntra(bs, runLevel);
          coeffs[scanOrder[scanIdx]] = (short) runLevel[0];
          scanIdx++;
        } while (runLevel[1] == 0);
      }
      catch (ArrayIndexOutOfBoundsException e)
      {
        // An out-of-range scan index ends the block
      }
    }

    // Store prediction coefficients
    d.blockContext.storeCoefficients(blockX, blockY, component, coeffs, hp.acPredFlag);

    // Dequantize (if enabled)
    if (hp.quantType == 0)
      dequantize(hp.quantizerScale, coeffs);
    else
      System.exit(110);

    // IDCT and output
    InverseDct.inverseDct(coeffs);
    writeBlock(d, coeffs, component, blockX, blockY);
  }

  /**
   * Decode an inter block. tokenState receives [level, last] pairs.
   */
  void decodeInterBlock(DecoderState d, int component, int coded,
      int blockX, int blockY)
  {
    byte[] scanOrder = ScanTables.ZIGZAG;
    HeaderParser hp = d.header;
    BitReader bs = d.bitReader;
    int[] runLevel = tokenState;
    short[] coeffs = coeffBuffer;

    // Clear coefficient buffer
    System.arraycopy(zeroCoeffs, 0, coeffs, 0, 64);

    if (coded != 0)
    {
      // Dequantize on the fly
      int qp = hp.quantizerScale;
      int stepSize1 = qp << 1;
      int stepSize2 = (qp & 1) != 0 ? qp : qp - 1;

      // Inter blocks have no separate DC, so the scan starts at 0 and every position is
      // dequantized the same way.
      int scanIdx = 0;
      try
      {
        do
        {
          scanIdx += RunLevelDecoder.readRunInter(bs, runLevel);
          if (runLevel[0] > 0)
            coeffs[scanOrder[scanIdx]] = (short) (stepSize1 * runLevel[0] + stepSize2);
          else
            coeffs[scanOrder[scanIdx]] = (short) (stepSize1 * runLevel[0] - stepSize2);
          scanIdx++;
        } while (runLevel[1] == 0);
      }
      catch (IndexOutOfBoundsException e)
      {
        // An out-of-range scan index ends the block
      }
    }

    // IDCT, then add the residual to the prediction when the transform reports a non-zero result
    if (InverseDct.inverseDct(coeffs) != 0)
      addBlock(d, coeffs, component, blockX, blockY);
  }

  /**
   * Write an intra block's pixel data to the frame buffer (overwrite).
   */
  private static void writeBlock(DecoderState d, short[] coeffs, int component,
      int blockX, int blockY)
  {
    // Components 0..3 are luma (plane 0), 4 is plane 1 and 5 is plane 2.
    int plane = component < 4 ? 0 : component - 3;

    int pixelOffset;
    int stride;
    if (plane == 0)
    {
      int px = blockX << 4;
      // Components 2 and 3 start 8 rows lower, and 1 and 3 start 8 columns right; component 3 of
      // macroblock (2,1) starts at x 40, y 24.
      int py = (blockY << 4) + ((component & 2) << 2);
      pixelOffset = d.paddedWidth * py + px + ((component & 1) << 3);
      stride = d.paddedWidth;
    }
    else
    {
      int px = blockX << 3;
      int py = blockY << 3;
      pixelOffset = d.chromaWidth * py + px;
      stride = d.chromaWidth;
    }

    // Each row writes 8 pixels, so stride-8 reaches the start of the next row.
    int rowAdvance = stride - 8;
    // planeOffsets skip the padding border, so block (0,0) lands inside it.
    pixelOffset += d.planeOffsets[plane];
    byte[] frame = d.frame;

    int ci = 0;
    for (int row = 8; row > 0; row--)
    {
      for (int col = 8; col > 0; col--)
      {
        int v = coeffs[ci++];
        // Output is clamped to 0..255 and stored as an unsigned byte.
        if (v <= 0)
          frame[pixelOffset++] = 0;
        else if (v > 0xFF)
          frame[pixelOffset++] = (byte) 0xFF;
        else
          frame[pixelOffset++] = (byte) v;
      }
      pixelOffset += rowAdvance;
    }
  }

  /**
   * Add residual coefficients to an inter block's prediction (saturate).
   */
  private static void addBlock(DecoderState d, short[] coeffs, int component,
      int blockX, int blockY)
  {
    int plane = component < 4 ? 0 : component - 3;

    int pixelOffset;
    int stride;
    if (plane == 0)
    {
      int px = blockX << 4;
      int py = (blockY << 4) + ((component & 2) << 2);
      pixelOffset = d.paddedWidth * py + px + ((component & 1) << 3);
      stride = d.paddedWidth;
    }
    else
    {
      int px = blockX << 3;
      int py = blockY << 3;
      pixelOffset = d.chromaWidth * py + px;
      stride = d.chromaWidth;
    }

    int rowAdvance = stride - 8;
    pixelOffset += d.planeOffsets[plane];
    byte[] frame = d.frame;

    int ci = 0;
    for (int row = 8; row > 0; row--)
    {
      for (int col = 8; col > 0; col--)
      {
        int v = coeffs[ci++];
        // A zero residual leaves the predicted pixel untouched.
        if (v != 0)
        {
          // The mask reads the stored byte as unsigned before adding.
          int sum = v + (frame[pixelOffset] & 0xFF);
          if (sum <= 0)
            frame[pixelOffset++] = 0;
          else if (sum > 0xFF)
            frame[pixelOffset++] = (byte) 0xFF;
          else
            frame[pixelOffset++] = (byte) sum;
        }
        else
        {
          pixelOffset++;
        }
      }
      pixelOffset += rowAdvance;
    }
  }

  public CoefficientDecoder()
  {
  }

  public void release()
  {
    // After release, this decoder cannot decode blocks.
    tokenState = null;
    coeffBuffer = null;
  }
}

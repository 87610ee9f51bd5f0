package jp.zalrirex.decoder;

import jp.zalrirex.player.Throttle;

/**
 * Frame-level decoding: macroblock loop and reference frame border extension.
 */
public class FrameDecoder
{
  // Extend borders of a plane by replicating edge pixels outward
  private static void extendBorders(byte[] plane, int offset, int stride,
      int height, int borderSize)
  {
    int innerWidth  = stride - 2 * borderSize;
    int innerHeight = height - 2 * borderSize;

    int rightEdge = innerWidth + borderSize;
    int startRow  = offset;

    // Extend left and right borders (replicate edge pixels)
    for (int row = innerHeight; row > 0; row--)
    {
      byte leftVal  = plane[startRow];
      byte rightVal = plane[startRow + innerWidth - 1];
      int  col      = startRow - borderSize;

      while (col < startRow)
      {
        plane[col]          = leftVal;
        plane[col + rightEdge] = rightVal;
        col++;
      }
      startRow += stride;
    }

    // Extend top and bottom borders (copy edge rows)
    int top    = offset - borderSize;
    int bottom = offset + stride * (innerHeight - 1) - borderSize;

    int topDst    = top - stride;
    int bottomDst = bottom + stride;

    for (int i = borderSize; i > 0; i--)
    {
      System.arraycopy(plane, top, plane, topDst, stride);
      System.arraycopy(plane, bottom, plane, bottomDst, stride);
      topDst    -= stride;
      bottomDst += stride;
    }
  }

  // Main frame decoding
  static void decodeFrame(DecoderState d)
  {
    HeaderParser hp = d.header;
    BitReader bs = d.bitReader;

    int mbRows = hp.mbRows;
    int mbCols = hp.mbCols;

    int mbRow = 0;

    while (mbRow < mbRows)
    {
      Throttle.waitIfPaused();

      int mbCol = 0;
      while (mbCol < mbCols)
      {
        // Decode one macroblock
        BlockModeDecoder.decodeMacroblock(d, mbCol, mbRow);

        // A zero result for the next 23 bits ends the picture
        int endCheck = bs.readSignedBits(23);
        if (endCheck == 0)
        {
          // End of VOP - extend all borders
          extendBorders(d.frame, d.planeOffsets[0], d.paddedWidth, d.paddedHeight, 32);
          extendBorders(d.frame, d.planeOffsets[1], d.chromaWidth, d.chromaHeight, 16);
          extendBorders(d.frame, d.planeOffsets[2], d.chromaWidth, d.chromaHeight, 16);
          return;
        }

        mbCol++;
      }

      mbRow++;
    }

    // End of all macroblock rows - extend borders
    extendBorders(d.frame, d.planeOffsets[0], d.paddedWidth, d.paddedHeight, 32);
    extendBorders(d.frame, d.planeOffsets[1], d.chromaWidth, d.chromaHeight, 16);
    extendBorders(d.frame, d.planeOffsets[2], d.chromaWidth, d.chromaHeight, 16);
  }
}

package jp.zalrirex.decoder;

/**
 * Motion-compensated prediction of a macroblock from the previous decoded picture,
 * with half-sample interpolation and the rounding type of the picture.
 */
class EdgeFiller
{
  // Rounds sixteenths of a sample to half samples, for the chroma vector of four luma vectors
  private static final int[] chromaRounding = {0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2};

  // Predicts a size x size block at (x, y) of one plane, the vector in half samples
  private static void predictBlock(byte[] ref, byte[] dst, int origin, int stride,
      int width, int height, int x, int y, int size, int mvx, int mvy, int rounding)
  {
    // An arithmetic shift floors, so a vector of -3 half samples gives sx = x - 2 with right = 1,
    // which averages columns x - 2 and x - 1.
    int sx = x + (mvx >> 1);
    int sy = y + (mvy >> 1);

    // Beyond the border every sample repeats the edge: stay inside the padding
    if (sx < -size - 1) sx = -size - 1;
    else if (sx > width) sx = width;
    // A clamped block reads columns from -size-1 up to width+size, so the planes need size+1
    // padded samples beyond each edge.
    if (sy < -size - 1) sy = -size - 1;
    else if (sy > height) sy = height;

    // dst and ref share origin and stride, so the block lands at (x, y) and is read from the
    // displaced point.
    int src = origin + sy * stride + sx;
    int out = origin + y * stride + x;
    int right = mvx & 1;
    // down is a whole row, so the sample below s is s + stride.
    int down = (mvy & 1) * stride;

    for (int row = 0; row < size; row++)
    {
      for (int col = 0; col < size; col++)
      {
        int s = src + col;
        int a = ref[s] & 0xFF;
        int v;
        if (right == 0 && down == 0)
          v = a;
        else if (down == 0)
          v = (a + (ref[s + 1] & 0xFF) + 1 - rounding) >> 1;
        else if (right == 0)
          v = (a + (ref[s + down] & 0xFF) + 1 - rounding) >> 1;
        else
          v = (a + (ref[s + 1] & 0xFF) + (ref[s + down] & 0xFF)
              + (ref[s + down + 1] & 0xFF) + 2 - rounding) >> 2;
        dst[out + col] = (byte) v;
      }
      src += stride;
      out += stride;
    }
  }

  /**
   * Predicts macroblock (mbX, mbY) of state.frame from state.nextFrame with the vectors
   * in state.motionVectors: four 8x8 luma vectors for mbType 2, one 16x16 vector otherwise.
   */
  static void predictMacroblock(DecoderState state, int mbX, int mbY, int mbType)
  {
    HeaderParser hp = state.header;
    int[][][][] mv = state.motionVectors;
    // The vector arrays are indexed one further in each direction than the macroblock.
    int col = mbX + 1;
    int row = mbY + 1;
    int width = hp.frameWidth;
    int height = hp.frameHeight;

    if (mbType == 2)
    {
      // Bit 0 of b picks the right half and bit 1 the lower half: b = 3 is the block at (+8, +8).
      for (int b = 0; b < 4; b++)
        predictBlock(state.nextFrame, state.frame, state.planeOffsets[0], state.paddedWidth,
            width, height, mbX * 16 + (b & 1) * 8, mbY * 16 + (b >> 1) * 8, 8,
            mv[0][b][row][col], mv[1][b][row][col], hp.roundingType);
    }
    else
    {
      predictBlock(state.nextFrame, state.frame, state.planeOffsets[0], state.paddedWidth,
          width, height, mbX * 16, mbY * 16, 16, mv[0][0][row][col], mv[1][0][row][col], hp.roundingType);
    }

    // The chroma vector comes from the sum of the four luma vectors (all four equal for one vector)
    int sumX = mv[0][0][row][col] + mv[0][1][row][col] + mv[0][2][row][col] + mv[0][3][row][col];
    int sumY = mv[1][0][row][col] + mv[1][1][row][col] + mv[1][2][row][col] + mv[1][3][row][col];
    // The high part gives whole chroma samples counted in half samples, and the table adds the
    // rounded half: a sum of 12 gives 1, and a sum of -4 gives 1 - 2 = -1.
    int cx = chromaRounding[sumX & 15] + ((sumX >> 3) & ~1);
    int cy = chromaRounding[sumY & 15] + ((sumY >> 3) & ~1);

    // Planes 1 and 2 are half width and height, so each gets one 8x8 block at (mbX * 8, mbY * 8).
    for (int p = 1; p < 3; p++)
      predictBlock(state.nextFrame, state.frame, state.planeOffsets[p], state.chromaWidth,
          width >> 1, height >> 1, mbX * 8, mbY * 8, 8, cx, cy, hp.roundingType);
  }
}

package jp.zalrirex.decoder;

/**
 * AC/DC prediction context.
 * Stores per-block coefficient data for intra prediction (DC and AC)
 * and scales the predicted DC coefficient.
 */
public class BlockContext
{
  // DC scaler for the current block
  private int quantScale;

  // Intra prediction mode for current block
  public int predictMode;

  // DC predictor planes
  // Luma plane array dimensions: [2*mbrow+1][2*mbcol+1]  (block-level granularity)
  private short[][]      lumaPlane;
  /**
   * A arrays hold each block's first-column AC levels, which the block to its right reads; B
   * arrays hold first-row AC levels, which the block below reads.
   */
  private short[][][]    lumaCoeffsA;
  private short[][][]    lumaCoeffsB;

  // Chroma plane array dimensions: [mbrow+1][mbcol+1]  (macroblock-level granularity)
  private short[][][]    chromaPlane;
  private short[][][][]  chromaCoeffsA;
  private short[][][][]  chromaCoeffsB;

  // Block map: (mbrow+1) x (mbcol+2), entries 3 and 4 keep neighbouring predictors
  public static int[][] blockMap;

  // Indices of the first column of an 8x8 block
  private static int[] rowOffsets = {0, 8, 16, 24, 32, 40, 48, 56};

  /**
   * Reset the predictors of neighbouring blocks whose map entry is neither 3 nor 4:
   * DC values to 1024, AC values to 0.
   */
  private void setEdgeDefaults(int blockX, int blockY)
  {
    // Top-left corner
    if (!isEdgeBlock(blockY - 1, blockX - 1))
    {
      // Every plane index carries a +1 offset, so 2*blockY+1-1 is the bottom luma row of the
      // macroblock above, and row or column 0 is the border.
      lumaPlane[2*blockY+1-1][2*blockX+1-1] = 1024;
      chromaPlane[0][blockY+1-1][blockX+1-1] = 1024;
      chromaPlane[1][blockY+1-1][blockX+1-1] = 1024;
    }

    // Left column
    if (!isEdgeBlock(blockY, blockX - 1))
    {
      lumaPlane[2*blockY+1][2*blockX+1-1] = 1024;
      lumaPlane[2*blockY+1+1][2*blockX+1-1] = 1024;
      chromaPlane[0][blockY+1][blockX+1-1] = 1024;
      chromaPlane[1][blockY+1][blockX+1-1] = 1024;
      for (int k = 0; k < 7; k++)
      {
        lumaCoeffsA[2*blockY+1][2*blockX+1-1][k] = 0;
        lumaCoeffsA[2*blockY+1+1][2*blockX+1-1][k] = 0;
        chromaCoeffsA[0][blockY+1][blockX+1-1][k] = 0;
        chromaCoeffsA[1][blockY+1][blockX+1-1][k] = 0;
      }
    }

    // Top row
    if (!isEdgeBlock(blockY - 1, blockX))
    {
      lumaPlane[2*blockY+1-1][2*blockX+1] = 1024;
      lumaPlane[2*blockY+1-1][2*blockX+1+1] = 1024;
      chromaPlane[0][blockY+1-1][blockX+1] = 1024;
      chromaPlane[1][blockY+1-1][blockX+1] = 1024;
      for (int k = 0; k < 7; k++)
      {
        lumaCoeffsB[2*blockY+1-1][2*blockX+1][k] = 0;
        lumaCoeffsB[2*blockY+1-1][2*blockX+1+1][k] = 0;
        chromaCoeffsB[0][blockY+1-1][blockX+1][k] = 0;
        chromaCoeffsB[1][blockY+1-1][blockX+1][k] = 0;
      }
    }
  }

  /**
   * Reconstruct a block: set AC/DC prediction mode and add DC predictor to the coefficient.
   * In a P picture (codingType 1), neighbouring predictors are reset first.
   */
  void reconstructBlock(int blockX, int blockY, int component, short[] coeffs, int codingType)
  {
    // The reset runs before the neighbours are read below, so a neighbour whose map entry is
    // neither 3 nor 4 predicts from DC 1024 and zero AC.
    if (codingType == 1) setEdgeDefaults(blockX, blockY);

    short[][] plane;
    if (component < 4)
    {
      // Bit 0 of the component selects the right half and bit 1 the lower half; component 3 of
      // macroblock (2,1) becomes luma block (5,3).
      int subX = blockX * 2 + (component & 1);
      int subY = blockY * 2 + (component >> 1);
      plane = lumaPlane;
      blockX = subX;
      blockY = subY;
    }
    else
    {
      plane = chromaPlane[component - 4];
    }

    short pred;
    // Because of the +1 offset, block (0,0) reads the border entries set to 1024 in the
    // constructor.
    short val00 = plane[blockY+1-1][blockX+1-1]; // top-left
    short val10 = plane[blockY+1][blockX+1-1];   // left
    short val01 = plane[blockY+1-1][blockX+1];    // top

    int dcDiff = val00 - val10;
    if (val00 == val01)
    {
      predictMode = 0;
      pred = val10; // use left by default
    }
    else
    {
      // Integer division truncates toward zero, so the quotient is 0 exactly when |top-left -
      // left| < |top-left - top|; the equality test above keeps the divisor non-zero.
      dcDiff /= (val00 - val01);
      if (dcDiff == 0)
      {
        predictMode = 1;
        pred = val01; // use top
      }
      else
      {
        predictMode = 0;
        pred = val10;
      }
    }

    // The predictor is a scaled DC, so it is divided back to level units with rounding, added to
    // the decoded difference, then rescaled: pred 1024, scale 8, difference 3 gives (128+3)*8 =
    // 1048.
    coeffs[0] = (short) ((coeffs[0] + scaleValue(pred, quantScale)) * quantScale);
    // The scaled DC is stored for later neighbours' prediction.
    plane[blockY+1][blockX+1] = coeffs[0];
  }

  /**
   * Update AC prediction coefficients: store current block's first row and column AC values,
   * and first add predicted AC coefficients if acPredFlag is non-zero.
   */
  void storeCoefficients(int blockX, int blockY, int component, short[] coeffs, int acPredFlag)
  {
    short[][][] storeB;
    short[][][] storeA;

    if (component < 4)
    {
      int subX = blockX * 2 + (component & 1);
      int subY = blockY * 2 + (component >> 1);
      storeB = lumaCoeffsB;
      storeA = lumaCoeffsA;
      blockX = subX;
      blockY = subY;
    }
    else
    {
      storeB = chromaCoeffsB[component - 4];
      storeA = chromaCoeffsA[component - 4];
    }

    // predictMode is whatever reconstructBlock last set, so reconstructBlock must run for the same
    // block before this call.
    if (acPredFlag != 0)
    {
      if (predictMode == 1)
      {
        // Use vertical predictor (from top block)
        for (int k = 1; k < 8; k++)
          coeffs[k] += storeB[blockY+1-1][blockX+1][k-1];
      }
      else
      {
        // Use horizontal predictor (from left block) into the first column
        for (int k = 1; k < 8; k++)
          coeffs[rowOffsets[k]] += storeA[blockY+1][blockX+1-1][k-1];
      }
    }

    // Store current block's row and column AC
    for (int k = 1; k < 8; k++)
    {
      // Values are stored after prediction is added and before dequantization, so neighbours
      // predict from reconstructed levels.
      storeB[blockY+1][blockX+1][k-1] = coeffs[k];
      storeA[blockY+1][blockX+1][k-1] = coeffs[rowOffsets[k]];
    }
  }

  /**
   * Divide val by quant, rounding half away from zero.
   */
  private static int scaleValue(short val, int quant)
  {
    // Zero takes the else branch and still yields 0; e.g. -12 at scale 8 gives (-12-4)/8 = -2, and
    // 12 gives 2.
    if (val > 0)
      return (val + (quant >> 1)) / quant;
    else
      return (val - (quant >> 1)) / quant;
  }

  /**
   * Returns true if the block map entry at (mbrow, mbcol) is 3 or 4.
   */
  private static boolean isEdgeBlock(int mbrow, int mbcol)
  {
    // The +1 offset lets mbrow or mbcol be -1, reaching the border row or column.
    return blockMap[mbrow+1][mbcol+1] == 3 || blockMap[mbrow+1][mbcol+1] == 4;
  }

  /**
   * Set the quantizer scale based on the quantizer parameter and block component.
   * Luma blocks (component < 4) and chroma blocks use different quantizer mappings.
   */
  void setQuantizer(int qp, int component)
  {
    // Example luma scales: qp 3 -> 8, 6 -> 12, 10 -> 18, 30 -> 44; chroma: qp 3 -> 8, 10 -> 11, 30
    // -> 24.
    if (component < 4)
    {
      // Luma quantizer
      if (qp > 0 && qp < 5)
        quantScale = 8;
      else if (qp > 4 && qp < 9)
        quantScale = 2 * qp;
      else if (qp > 8 && qp < 25)
        quantScale = qp + 8;
      else
        quantScale = 2 * qp - 16;
    }
    else
    {
      // Chroma quantizer
      if (qp > 0 && qp < 5)
        quantScale = 8;
      else if (qp > 4 && qp < 25)
        quantScale = (qp + 13) / 2;
      else
        quantScale = qp - 6;
    }
  }

  /**
   * Allocate all AC/DC prediction buffers for the given frame dimensions.
   */
  public BlockContext(int mbcols, int mbrows)
  {
    // Luma planes: (2*mbrow+1) x (2*mbcol+1) blocks
    lumaPlane = new short[2*mbrows+1][2*mbcols+1];
    // Seven entries per block: AC positions 1..7 of a row or column, with the DC excluded.
    lumaCoeffsA = new short[2*mbrows+1][2*mbcols+1][7];
    lumaCoeffsB = new short[2*mbrows+1][2*mbcols+1][7];

    // Chroma planes: (mbrow+1) x (mbcol+1) blocks
    chromaPlane = new short[2][mbrows+1][mbcols+1];
    chromaCoeffsA = new short[2][mbrows+1][mbcols+1][7];
    chromaCoeffsB = new short[2][mbrows+1][mbcols+1][7];

    // Block mode map: (mbrow+1) x (mbcol+2)
    blockMap = new int[mbrows+1][mbcols+2];

    // Initialize borders with default DC value 1024
    for (int col = 0; col < 2*mbcols+1; col++)
      lumaPlane[0][col] = 1024;
    // Row 0 was filled by the loop above.
    for (int row = 1; row < 2*mbrows+1; row++)
      lumaPlane[row][0] = 1024;
    for (int col = 0; col < mbcols+1; col++)
    {
      chromaPlane[0][0][col] = 1024;
      chromaPlane[1][0][col] = 1024;
    }
    for (int row = 1; row < mbrows+1; row++)
    {
      chromaPlane[0][row][0] = 1024;
      chromaPlane[1][row][0] = 1024;
    }

    // Initialize AC borders to zero
    for (int col = 0; col < 2*mbcols+1; col++)
    {
      for (int k = 0; k < 7; k++)
      {
        lumaCoeffsA[0][col][k] = 0;
        lumaCoeffsB[0][col][k] = 0;
      }
    }
    for (int row = 1; row < 2*mbrows+1; row++)
    {
      for (int k = 0; k < 7; k++)
      {
        lumaCoeffsA[row][0][k] = 0;
        lumaCoeffsB[row][0][k] = 0;
      }
    }
    for (int col = 0; col < mbcols+1; col++)
    {
      for (int k = 0; k < 7; k++)
      {
        chromaCoeffsA[0][0][col][k] = 0;
        chromaCoeffsB[0][0][col][k] = 0;
        chromaCoeffsA[1][0][col][k] = 0;
        chromaCoeffsB[1][0][col][k] = 0;
      }
    }
    for (int row = 1; row < mbrows+1; row++)
    {
      for (int k = 0; k < 7; k++)
      {
        chromaCoeffsA[0][row][0][k] = 0;
        chromaCoeffsB[0][row][0][k] = 0;
        chromaCoeffsA[1][row][0][k] = 0;
        chromaCoeffsB[1][row][0][k] = 0;
      }
    }

    // Border block map marking: top row and left/right columns
    for (int col = 0; col < mbcols+1; col++)
    {
      // Border entries are 3, so isEdgeBlock is true there and setEdgeDefaults leaves the border
      // values alone.
      blockMap[0][col] = 3;
    }
    for (int row = 0; row < mbrows+1; row++)
    {
      blockMap[row][0] = 3;
      // Column mbcols+1 is the entry one past the last macroblock column.
      blockMap[row][mbcols+1] = 3;
    }
  }
}

/*
 * Reads one macroblock's syntax from a bit stream: a coded flag, a combined type and chroma
 * pattern, an optional prediction flag, a luma pattern, an optional quantizer change and zero, one
 * or four motion vectors, then passes six blocks to the coefficient decoder. The variable-length
 * codes are read by peeking a fixed number of bits, indexing a table whose entries pack the value
 * above the code length, and skipping only that length. Motion vectors live in
 * state.motionVectors, indexed [component][block][row + 1][column + 1], each coded as a difference
 * from a median prediction over vectors already stored there.
 */
package jp.zalrirex.decoder;

/**
 * Has no instance state; decodeMacroblock writes into the passed DecoderState's header, bit reader
 * position and motion vector array, and into BlockContext.blockMap.
 */
class BlockModeDecoder {
  /**
   * Indexed by the two-bit quantizer code: codes 0 and 1 lower the scale by 1 and 2, codes 2 and 3
   * raise it by 1 and 2.
   */
  private static final int[] dquantDeltas;

  /**
   * Indexed by the top six of nine peeked bits in coding type 0; each value packs the chroma
   * pattern in bits 4-5 and the type in bits 0-2, e.g. 20 gives pattern 1, type 4.
   */
  private static final int[] mcbpcIntraTable;

  /**
   * Indexed directly by nine peeked bits for nonzero coding types; only indices 2 to 255 reach it,
   * since 0, 1 and peeks of 256 or more return earlier.
   */
  private static final int[] mcbpcInterTable;

  /**
   * Luma pattern for six peeked bits; indices 2 to 47 reach it, peeks of 48 or more being the
   * two-bit code for 15. Values are in intra form and readCbpy inverts them for other types.
   */
  private static final int[] cbpyTable;

  /**
   * Used for 12-bit peeks of 512 or more, indexed by their top four bits (2 to 15); lengths count
   * bits after the leading bit readMvComponent has already consumed.
   */
  private static final int[] mvTableSmall;

  /**
   * Used for peeks from 128 to 511, indexed by the peek shifted right by two less 32, giving 0 to
   * 95.
   */
  private static final int[] mvTableMid;

  /**
   * Used for peeks from 4 to 127, indexed by the peek less 4, giving 0 to 123; magnitudes here
   * reach 32.
   */
  private static final int[] mvTableLarge;

  // Predicts a vector component as the median of three neighbouring blocks.
  private static int predictVector(int[][][][] mv, int block, int component, int x, int y) {
    // The macroblock at (x, y) sits at [y + 1][x + 1]; the above-right lookup for blocks 0 and 1
    // reads column x + 2, so each row needs two more columns than there are macroblocks per row.
    int posXA = 0;
    int blockA = 0;
    int posYA = 0;
    int posXB = 0;
    int blockB = 0;
    int posYB = 0;
    int posXC = 0;
    int blockC = 0;
    int posYC = 0;
    int mvA, mvB, mvC;

    // In the top row there is nothing above, so blocks 0 and 1 take only their left neighbour:
    // block 0 of the first macroblock predicts 0, block 1 copies block 0 of its own macroblock,
    // and block 0 elsewhere copies block 1 of the macroblock to its left.
    if (y == 0 && (block == 0 || block == 1)) {
      if (x == 0 && block == 0) return 0;
      if (block == 1)
        return mv[component][0][y + 1][x + 1];
      else
        return mv[component][1][y + 1][x + 1 - 1];
    } else {
      // From here x and y are array coordinates of the current macroblock.
      x++;
      y++;
    }

    switch (block) {
      // Block 0: A is block 1 of the left macroblock, B block 2 of the one above, C block 2 of the
      // one above-right.
      case 0:
        blockA = 1;
        posXA = x - 1;
        posYA = y;
        blockB = 2;
        posXB = x;
        posYB = y - 1;
        blockC = 2;
        posXC = x + 1;
        posYC = y - 1;
        break;
      // Block 1: A is block 0 of this macroblock, B block 3 of the one above, C block 2 of the one
      // above-right.
      case 1:
        blockA = 0;
        posXA = x;
        posYA = y;
        blockB = 3;
        posXB = x;
        posYB = y - 1;
        blockC = 2;
        posXC = x + 1;
        posYC = y - 1;
        break;
      // Block 2: A is block 3 of the left macroblock, B and C blocks 0 and 1 of this one, so those
      // must already be stored.
      case 2:
        blockA = 3;
        posXA = x - 1;
        posYA = y;
        blockB = 0;
        posXB = x;
        posYB = y;
        blockC = 1;
        posXC = x;
        posYC = y;
        break;
      // Block 3: blocks 2, 0 and 1 of this macroblock, so all three must be decoded first.
      case 3:
        blockA = 2;
        posXA = x;
        posYA = y;
        blockB = 0;
        posXB = x;
        posYB = y;
        blockC = 1;
        posXC = x;
        posYC = y;
        break;
    }

    mvA = mv[component][blockA][posYA][posXA];
    mvB = mv[component][blockB][posYB][posXB];
    mvC = mv[component][blockC][posYC][posXC];

    // Median without sorting: for A = 3, B = -1, C = 5 the first test fails, B >= C fails and C >=
    // A holds, giving 3.
    if (mvA <= mvB) {
      if (mvB <= mvC) return mvB;
      if (mvC <= mvA) return mvA;
    } else {
      if (mvB >= mvC) return mvB;
      if (mvC >= mvA) return mvA;
    }

    // Reached only when C lies strictly between A and B.
    return mvC;
  }

  /**
   * Reads a horizontal then a vertical difference, widens each by the forward code, adds the
   * median prediction, wraps into range and stores; subBlock -1 means one vector for the whole
   * macroblock written to all four block slots, and 0 to 3 a single block's vector.
   */
  private static void decodeMotionVector(HeaderParser header, int blockX, int blockY,
         BitReader reader, int[][][][] mv, int subBlock) {
    // Minus binds tighter than shift, so this is 1 << (fcodeForward - 1): code 1 gives step 1,
    // code 3 gives 4.
    int step = 1 << header.fcodeForward - 1;

    // The valid range is [-32 * step, 32 * step - 1] and bounds is its width, 64 * step; for step
    // 1 that is -32..31 with width 64.
    int upperBound = 32 * step - 1;
    int lowerBound = -32 * step;
    int bounds = upperBound - lowerBound + 1;

    int mvu, mvv;
    int predU, predV;

    mvu = readMvComponent(reader);
    // With step above 1 a nonzero code is followed by fcodeForward - 1 residual bits: step 2, code
    // 3 and residual 1 give (3 - 1) * 2 + 1 + 1 = 6, and code -3 gives (-2) * 2 - 1 - 1 = -6. A
    // zero code reads no residual.
    if (step != 1 && mvu != 0) {
      int val = reader.readBits(header.fcodeForward - 1);
      if (mvu < 0)
        mvu = (mvu + 1) * step - val - 1;
      else
        mvu = (mvu - 1) * step + val + 1;
    }

    // Same widening for the vertical part, read after the horizontal one and its residual bits.
    mvv = readMvComponent(reader);
    if (step != 1 && mvv != 0) {
      int val = reader.readBits(header.fcodeForward - 1);
      if (mvv < 0)
        mvv = (mvv + 1) * step - val - 1;
      else
        mvv = (mvv - 1) * step + val + 1;
    }

    // A whole-macroblock vector is predicted from block 0's neighbours.
    if (subBlock == -1) {
      predU = predictVector(mv, 0, 0, blockX, blockY);
      predV = predictVector(mv, 0, 1, blockX, blockY);
    } else {
      predU = predictVector(mv, subBlock, 0, blockX, blockY);
      predV = predictVector(mv, subBlock, 1, blockX, blockY);
    }

    // One wrap is enough when the prediction is itself in range, as stored vectors are after this
    // step: step 1, prediction 30, difference 5 gives 35, which becomes 35 - 64 = -29.
    mvu += predU;
    if (mvu < lowerBound) mvu += bounds;
    if (mvu > upperBound) mvu -= bounds;
    mvv += predV;
    if (mvv < lowerBound) mvv += bounds;
    if (mvv > upperBound) mvv -= bounds;

    // Filling all four slots lets any later prediction that reads any block of this macroblock see
    // the same vector.
    if (subBlock == -1) {
      for (int i = 0; i < 4; i++) {
        mv[0][i][blockY + 1][blockX + 1] = mvu;
        mv[1][i][blockY + 1][blockX + 1] = mvv;
      }
    } else {
      // Only this block's slot changes, so blocks must be decoded 0 to 3 in order for blocks 1 to
      // 3 to predict from their predecessors.
      mv[0][subBlock][blockY + 1][blockX + 1] = mvu;
      mv[1][subBlock][blockY + 1][blockX + 1] = mvv;
    }
  }

  /**
   * Decodes the macroblock at column blockX, row blockY; a coded macroblock reads its full syntax,
   * while a skipped one zeroes its vectors and goes to EdgeFiller.predictMacroblock with no
   * coefficients.
   */
  static void decodeMacroblock(DecoderState state, int blockX, int blockY) {
    HeaderParser header = state.header;
    BitReader reader = state.bitReader;
    int coded = 0;
    int mbMode;
    int dcPrecision;
    int qscale = 0;

    int[][][][] mv = state.motionVectors;

    // A 0 bit marks the macroblock coded; coding type 0 reads no bit and is decoded regardless.
    if (header.codingType != 0)
      coded = (reader.readBit() == 0) ? 1 : 0;

    if (coded != 0 || header.codingType == 0) {
      dcPrecision = readMcbpc(header, reader);
      // Stuffing (-2): the macroblock starts again after it
      if (dcPrecision == -2) { decodeMacroblock(state, blockX, blockY); return; }

      // The value packs chroma in bits 4-5 and type in bits 0-2; a -1 error from readMcbpc masks
      // to chroma 3 and type 7, which ends decoding below.
      mbMode = (dcPrecision >> 4) & 3;
      dcPrecision &= 7;
      // Must be set before readCbpy, which reads it to decide whether to invert the luma pattern.
      header.mbType = dcPrecision;
      BlockContext.blockMap[blockY + 1][blockX + 1] = header.mbType;

      // Types 3 and 4 are intra; any other type that gets past the type 7 check takes the inter
      // path.
      boolean intra = (dcPrecision == 3) || (dcPrecision == 4);
      boolean inter = !intra;

      if (intra) header.acPredFlag = reader.readBit();

      // Type 7 stops after the map is written but before any pattern, vector or coefficient is
      // read.
      if (header.mbType == 7) return;

      // qscale briefly holds the four-bit luma pattern; the combined pattern puts luma in bits 2-5
      // above the two chroma bits.
      qscale = readCbpy(header, reader);
      header.codedBlockPattern = (qscale << 2) | mbMode;

      // Types 1 and 4 carry a two-bit quantizer change, clamped to 1..31: scale 30 with code 3
      // gives 32, cut to 31.
      if (dcPrecision == 1 || dcPrecision == 4) {
        qscale = reader.readBits(2);
        header.quantizerScale += dquantDeltas[qscale];
        if (header.quantizerScale > 31)
          header.quantizerScale = 31;
        else if (header.quantizerScale < 1)
          header.quantizerScale = 1;
      }

      // Types 0 and 1 carry one vector and type 2 four, in block order; intra types in coding type
      // 1 zero all four so neighbours predicting from here see zero.
      if (dcPrecision == 0 || dcPrecision == 1) {
        decodeMotionVector(header, blockX, blockY, reader, mv, -1);
      } else if (dcPrecision == 2) {
        for (qscale = 0; qscale < 4; qscale++)
          decodeMotionVector(header, blockX, blockY, reader, mv, qscale);
      } else if (header.codingType == 1) {
        for (qscale = 0; qscale < 4; qscale++)
          mv[0][qscale][blockY + 1][blockX + 1] = mv[1][qscale][blockY + 1][blockX + 1] = 0;
      }

      if (inter) {
        EdgeFiller.predictMacroblock(state, blockX, blockY, dcPrecision);

        // Block i's flag is bit 5 - i of the combined pattern: blocks 0-3 take the luma bits high
        // to low, blocks 4 and 5 the chroma bits, so pattern 0b100001 flags blocks 0 and 5.
        for (dcPrecision = 0; dcPrecision < 6; dcPrecision++) {
          mbMode = ((header.codedBlockPattern >> 5 - dcPrecision) & 1);
          state.coefficientDecoder.decodeInterBlock(state, dcPrecision, mbMode, blockX, blockY);
        }
      } else {
        // Same bit order as the inter loop; the flag is passed even when 0.
        for (dcPrecision = 0; dcPrecision < 6; dcPrecision++) {
          mbMode = (header.codedBlockPattern >> 5 - dcPrecision) & 1;
          state.coefficientDecoder.decodeIntraBlock(state, dcPrecision, mbMode, blockX, blockY);
        }
      }
    } else {
      // All four vectors of both components are zeroed so later predictions see zero motion here.
      mv[0][0][blockY + 1][blockX + 1] = mv[0][1][blockY + 1][blockX + 1] = mv[0][2][blockY + 1][blockX + 1] = mv[0][3][blockY + 1][blockX + 1] = 0;

      mv[1][0][blockY + 1][blockX + 1] = mv[1][1][blockY + 1][blockX + 1] = mv[1][2][blockY + 1][blockX + 1] = mv[1][3][blockY + 1][blockX + 1] = 0;

      // -1 marks a skipped macroblock, apart from any decoded type 0 to 7.
      BlockContext.blockMap[blockY + 1][blockX + 1] = -1;

      // header.mbType is not updated on this path, so the value passed is the one left by the last
      // macroblock that set it.
      EdgeFiller.predictMacroblock(state, blockX, blockY, header.mbType);
    }
  }

  /**
   * Returns a difference in -32..32: a leading 1 bit means 0, otherwise the next 12 bits are
   * peeked and their size picks the table, the shortest codes having their first 1 earliest.
   */
  private static int readMvComponent(BitReader reader) {
    int bits, data;

    if (reader.readBit() != 0) return 0;

    bits = reader.peekBits(12);

    // E.g. a peek of 0011 0000 0000 = 768 is at least 512; 768 >> 8 = 3 selects (-3, 4), so four
    // bits are skipped and -3 returned.
    if (bits >= 512) {
      data = mvTableSmall[bits >> 8];
    } else if (bits >= 128) {
      data = mvTableMid[(bits >> 2) - 32];
    } else if (bits >= 4) {
      data = mvTableLarge[bits - 4];
    } else {
      // A peek below 4 matches no code; nothing is skipped and 0 is returned.
      data = 0;
    }
    reader.skipBits(data & 0xff);

    // Arithmetic shift keeps the sign: (-3 << 8) | 4 = -764, and -764 >> 8 = -3.
    return data >> 8;
  }

  /**
   * Returns the packed type and chroma value, -2 after consuming a stuffing code, or -1 for an
   * invalid code, which is left unconsumed.
   */
  private static int readMcbpc(HeaderParser header, BitReader reader) {
    int bits, mode;

    if (header.codingType == 0) {
      // A 9-bit peek of 1 is the stuffing code, consumed whole; other peeks under 8 match no intra
      // code.
      bits = reader.peekBits(9);
      if (bits == 1) {
        reader.skipBits(9);
        return -2;
      } else if (bits < 8) {
        return -1;
      }

      // Keeps the top six bits; a set top bit is the one-bit code for type 3 with no chroma, and
      // other values index the table at 1 to 31.
      bits >>= 3;

      if (bits >= 32) {
        reader.skipBits(1);
        return 3;
      }

      mode = mcbpcIntraTable[bits];
      reader.skipBits(mode & 0xff);
      return mode >> 8;
    }

    // Here a peek of 0 is invalid, 1 is stuffing, and 256 or more is the one-bit code for type 0
    // with no chroma.
    bits = reader.peekBits(9);
    if (bits == 1) {
      reader.skipBits(9);
      return -2;
    } else if (bits == 0) {
      return -1;
    } else if (bits >= 256) {
      reader.skipBits(1);
      return 0;
    } else {
      mode = mcbpcInterTable[bits];
      reader.skipBits(mode & 0xff);
      return mode >> 8;
    }
  }

  /**
   * Returns the four-bit luma pattern, or -1 for an invalid code left unconsumed; it reads
   * header.mbType, so the type must be stored before the call.
   */
  private static int readCbpy(HeaderParser header, BitReader reader) {
    int bits, mode;

    bits = reader.peekBits(6);

    // Peeks of 0 and 1 match no code.
    if (bits < 2) return -1;

    // Peeks of 48 or more start with 11, the two-bit code for 15.
    if (bits >= 48) {
      reader.skipBits(2);
      mode = 15;
    } else {
      mode = cbpyTable[bits];
      reader.skipBits(mode & 0xff);
      mode >>= 8;
    }

    boolean intra = (header.mbType == 3) || (header.mbType == 4);

    // For non-intra types 15 - m flips all four bits: 15 becomes 0 and 6 becomes 9.
    if (!intra) mode = 15 - mode;

    return mode;
  }

  // Table entry: decoded value in the upper bits, code length in the low byte.
  private static int packPair(int hi, int lo) {
    // E.g. packPair(-3, 4) = -764; the length must stay below 256 to fit the low byte.
    return (hi << 8) | lo;
  }

  static {
    dquantDeltas = new int[]{-1, -2, 1, 2};

    // 32 entries with index 0 never read; a code of length n fills 1 << (6 - n) slots, so each
    // 4-bit code fills four and each 3-bit code eight.
    mcbpcIntraTable = new int[]{packPair(-1, 0), packPair(20, 6), packPair(36, 6), packPair(52, 6),
      packPair(4, 4), packPair(4, 4), packPair(4, 4), packPair(4, 4),
      packPair(19, 3), packPair(19, 3), packPair(19, 3), packPair(19, 3), packPair(19, 3), packPair(19, 3), packPair(19, 3), packPair(19, 3),
      packPair(35, 3), packPair(35, 3), packPair(35, 3), packPair(35, 3), packPair(35, 3), packPair(35, 3), packPair(35, 3), packPair(35, 3),
      packPair(51, 3), packPair(51, 3), packPair(51, 3), packPair(51, 3), packPair(51, 3), packPair(51, 3), packPair(51, 3), packPair(51, 3)};

    // 256 entries with indices 0 and 1 never read; a code of length n fills 1 << (9 - n) slots, so
    // the 3-bit codes for values 2 and 1 fill 64 each.
    mcbpcInterTable = new int[]{packPair(-1, 0), packPair(255, 9), packPair(52, 9), packPair(36, 9), packPair(20, 9), packPair(49, 9),
      packPair(35, 8), packPair(35, 8), packPair(19, 8), packPair(19, 8), packPair(50, 8), packPair(50, 8),
      packPair(51, 7), packPair(51, 7), packPair(51, 7), packPair(51, 7),
      packPair(34, 7), packPair(34, 7), packPair(34, 7), packPair(34, 7),
      packPair(18, 7), packPair(18, 7), packPair(18, 7), packPair(18, 7),
      packPair(33, 7), packPair(33, 7), packPair(33, 7), packPair(33, 7),
      packPair(17, 7), packPair(17, 7), packPair(17, 7), packPair(17, 7),
      packPair(4, 6), packPair(4, 6), packPair(4, 6), packPair(4, 6), packPair(4, 6), packPair(4, 6), packPair(4, 6), packPair(4, 6),
      packPair(48, 6), packPair(48, 6), packPair(48, 6), packPair(48, 6), packPair(48, 6), packPair(48, 6), packPair(48, 6), packPair(48, 6),
      packPair(3, 5), packPair(3, 5), packPair(3, 5), packPair(3, 5), packPair(3, 5), packPair(3, 5), packPair(3, 5), packPair(3, 5),
      packPair(3, 5), packPair(3, 5), packPair(3, 5), packPair(3, 5), packPair(3, 5), packPair(3, 5), packPair(3, 5), packPair(3, 5),
      packPair(32, 4), packPair(32, 4), packPair(32, 4), packPair(32, 4), packPair(32, 4), packPair(32, 4), packPair(32, 4), packPair(32, 4),
      packPair(32, 4), packPair(32, 4), packPair(32, 4), packPair(32, 4), packPair(32, 4), packPair(32, 4), packPair(32, 4), packPair(32, 4),
      packPair(32, 4), packPair(32, 4), packPair(32, 4), packPair(32, 4), packPair(32, 4), packPair(32, 4), packPair(32, 4), packPair(32, 4),
      packPair(32, 4), packPair(32, 4), packPair(32, 4), packPair(32, 4), packPair(32, 4), packPair(32, 4), packPair(32, 4), packPair(32, 4),
      packPair(16, 4), packPair(16, 4), packPair(16, 4), packPair(16, 4), packPair(16, 4), packPair(16, 4), packPair(16, 4), packPair(16, 4),
      packPair(16, 4), packPair(16, 4), packPair(16, 4), packPair(16, 4), packPair(16, 4), packPair(16, 4), packPair(16, 4), packPair(16, 4),
      packPair(16, 4), packPair(16, 4), packPair(16, 4), packPair(16, 4), packPair(16, 4), packPair(16, 4), packPair(16, 4), packPair(16, 4),
      packPair(16, 4), packPair(16, 4), packPair(16, 4), packPair(16, 4), packPair(16, 4), packPair(16, 4), packPair(16, 4), packPair(16, 4),
      packPair(2, 3), packPair(2, 3), packPair(2, 3), packPair(2, 3), packPair(2, 3), packPair(2, 3), packPair(2, 3), packPair(2, 3),
      packPair(2, 3), packPair(2, 3), packPair(2, 3), packPair(2, 3), packPair(2, 3), packPair(2, 3), packPair(2, 3), packPair(2, 3),
      packPair(2, 3), packPair(2, 3), packPair(2, 3), packPair(2, 3), packPair(2, 3), packPair(2, 3), packPair(2, 3), packPair(2, 3),
      packPair(2, 3), packPair(2, 3), packPair(2, 3), packPair(2, 3), packPair(2, 3), packPair(2, 3), packPair(2, 3), packPair(2, 3),
      packPair(2, 3), packPair(2, 3), packPair(2, 3), packPair(2, 3), packPair(2, 3), packPair(2, 3), packPair(2, 3), packPair(2, 3),
      packPair(2, 3), packPair(2, 3), packPair(2, 3), packPair(2, 3), packPair(2, 3), packPair(2, 3), packPair(2, 3), packPair(2, 3),
      packPair(2, 3), packPair(2, 3), packPair(2, 3), packPair(2, 3), packPair(2, 3), packPair(2, 3), packPair(2, 3), packPair(2, 3),
      packPair(2, 3), packPair(2, 3), packPair(2, 3), packPair(2, 3), packPair(2, 3), packPair(2, 3), packPair(2, 3), packPair(2, 3),
      packPair(1, 3), packPair(1, 3), packPair(1, 3), packPair(1, 3), packPair(1, 3), packPair(1, 3), packPair(1, 3), packPair(1, 3),
      packPair(1, 3), packPair(1, 3), packPair(1, 3), packPair(1, 3), packPair(1, 3), packPair(1, 3), packPair(1, 3), packPair(1, 3),
      packPair(1, 3), packPair(1, 3), packPair(1, 3), packPair(1, 3), packPair(1, 3), packPair(1, 3), packPair(1, 3), packPair(1, 3),
      packPair(1, 3), packPair(1, 3), packPair(1, 3), packPair(1, 3), packPair(1, 3), packPair(1, 3), packPair(1, 3), packPair(1, 3),
      packPair(1, 3), packPair(1, 3), packPair(1, 3), packPair(1, 3), packPair(1, 3), packPair(1, 3), packPair(1, 3), packPair(1, 3),
      packPair(1, 3), packPair(1, 3), packPair(1, 3), packPair(1, 3), packPair(1, 3), packPair(1, 3), packPair(1, 3), packPair(1, 3),
      packPair(1, 3), packPair(1, 3), packPair(1, 3), packPair(1, 3), packPair(1, 3), packPair(1, 3), packPair(1, 3), packPair(1, 3),
      packPair(1, 3), packPair(1, 3), packPair(1, 3), packPair(1, 3), packPair(1, 3), packPair(1, 3), packPair(1, 3), packPair(1, 3)};

    // 48 entries with indices 0 and 1 never read; a code of length n fills 1 << (6 - n) slots.
    cbpyTable = new int[]{packPair(-1, 0), packPair(-1, 0), packPair(6, 6), packPair(9, 6),
      packPair(8, 5), packPair(8, 5), packPair(4, 5), packPair(4, 5), packPair(2, 5), packPair(2, 5), packPair(1, 5), packPair(1, 5),
      packPair(0, 4), packPair(0, 4), packPair(0, 4), packPair(0, 4),
      packPair(12, 4), packPair(12, 4), packPair(12, 4), packPair(12, 4),
      packPair(10, 4), packPair(10, 4), packPair(10, 4), packPair(10, 4),
      packPair(14, 4), packPair(14, 4), packPair(14, 4), packPair(14, 4),
      packPair(5, 4), packPair(5, 4), packPair(5, 4), packPair(5, 4),
      packPair(13, 4), packPair(13, 4), packPair(13, 4), packPair(13, 4),
      packPair(3, 4), packPair(3, 4), packPair(3, 4), packPair(3, 4),
      packPair(11, 4), packPair(11, 4), packPair(11, 4), packPair(11, 4),
      packPair(7, 4), packPair(7, 4), packPair(7, 4), packPair(7, 4)};

    // Indices 0 and 1 are never read, since peeks below 512 use the other tables; the index keeps
    // four bits, so a code of length n fills 1 << (4 - n) slots.
    mvTableSmall = new int[]{0, 0, packPair(3, 4), packPair(-3, 4), packPair(2, 3), packPair(2, 3), packPair(-2, 3), packPair(-2, 3),
      packPair(1, 2), packPair(1, 2), packPair(1, 2), packPair(1, 2), packPair(-1, 2), packPair(-1, 2), packPair(-1, 2), packPair(-1, 2)};

    // The index keeps the top ten bits less 32, so a code of length n fills 1 << (10 - n) slots:
    // 10-bit codes one, 9-bit two, 7-bit eight, 6-bit sixteen.
    mvTableMid = new int[]{packPair(12, 10), packPair(-12, 10), packPair(11, 10), packPair(-11, 10),
      packPair(10, 9), packPair(10, 9), packPair(-10, 9), packPair(-10, 9),
      packPair(9, 9), packPair(9, 9), packPair(-9, 9), packPair(-9, 9),
      packPair(8, 9), packPair(8, 9), packPair(-8, 9), packPair(-8, 9),
      packPair(7, 7), packPair(7, 7), packPair(7, 7), packPair(7, 7), packPair(7, 7), packPair(7, 7), packPair(7, 7), packPair(7, 7),
      packPair(-7, 7), packPair(-7, 7), packPair(-7, 7), packPair(-7, 7), packPair(-7, 7), packPair(-7, 7), packPair(-7, 7), packPair(-7, 7),
      packPair(6, 7), packPair(6, 7), packPair(6, 7), packPair(6, 7), packPair(6, 7), packPair(6, 7), packPair(6, 7), packPair(6, 7),
      packPair(-6, 7), packPair(-6, 7), packPair(-6, 7), packPair(-6, 7), packPair(-6, 7), packPair(-6, 7), packPair(-6, 7), packPair(-6, 7),
      packPair(5, 7), packPair(5, 7), packPair(5, 7), packPair(5, 7), packPair(5, 7), packPair(5, 7), packPair(5, 7), packPair(5, 7),
      packPair(-5, 7), packPair(-5, 7), packPair(-5, 7), packPair(-5, 7), packPair(-5, 7), packPair(-5, 7), packPair(-5, 7), packPair(-5, 7),
      packPair(4, 6), packPair(4, 6), packPair(4, 6), packPair(4, 6), packPair(4, 6), packPair(4, 6), packPair(4, 6), packPair(4, 6),
      packPair(4, 6), packPair(4, 6), packPair(4, 6), packPair(4, 6), packPair(4, 6), packPair(4, 6), packPair(4, 6), packPair(4, 6),
      packPair(-4, 6), packPair(-4, 6), packPair(-4, 6), packPair(-4, 6), packPair(-4, 6), packPair(-4, 6), packPair(-4, 6), packPair(-4, 6),
      packPair(-4, 6), packPair(-4, 6), packPair(-4, 6), packPair(-4, 6), packPair(-4, 6), packPair(-4, 6), packPair(-4, 6), packPair(-4, 6)};

    // Indexed by the whole 12-bit peek less 4, so a code of length n fills 1 << (12 - n) slots:
    // 12-bit codes one, 11-bit two, 10-bit four.
    mvTableLarge = new int[]{packPair(32, 12), packPair(-32, 12), packPair(31, 12), packPair(-31, 12),
      packPair(30, 11), packPair(30, 11), packPair(-30, 11), packPair(-30, 11),
      packPair(29, 11), packPair(29, 11), packPair(-29, 11), packPair(-29, 11),
      packPair(28, 11), packPair(28, 11), packPair(-28, 11), packPair(-28, 11),
      packPair(27, 11), packPair(27, 11), packPair(-27, 11), packPair(-27, 11),
      packPair(26, 11), packPair(26, 11), packPair(-26, 11), packPair(-26, 11),
      packPair(25, 11), packPair(25, 11), packPair(-25, 11), packPair(-25, 11),
      packPair(24, 10), packPair(24, 10), packPair(24, 10), packPair(24, 10), packPair(-24, 10), packPair(-24, 10), packPair(-24, 10), packPair(-24, 10),
      packPair(23, 10), packPair(23, 10), packPair(23, 10), packPair(23, 10), packPair(-23, 10), packPair(-23, 10), packPair(-23, 10), packPair(-23, 10),
      packPair(22, 10), packPair(22, 10), packPair(22, 10), packPair(22, 10), packPair(-22, 10), packPair(-22, 10), packPair(-22, 10), packPair(-22, 10),
      packPair(21, 10), packPair(21, 10), packPair(21, 10), packPair(21, 10), packPair(-21, 10), packPair(-21, 10), packPair(-21, 10), packPair(-21, 10),
      packPair(20, 10), packPair(20, 10), packPair(20, 10), packPair(20, 10), packPair(-20, 10), packPair(-20, 10), packPair(-20, 10), packPair(-20, 10),
      packPair(19, 10), packPair(19, 10), packPair(19, 10), packPair(19, 10), packPair(-19, 10), packPair(-19, 10), packPair(-19, 10), packPair(-19, 10),
      packPair(18, 10), packPair(18, 10), packPair(18, 10), packPair(18, 10), packPair(-18, 10), packPair(-18, 10), packPair(-18, 10), packPair(-18, 10),
      packPair(17, 10), packPair(17, 10), packPair(17, 10), packPair(17, 10), packPair(-17, 10), packPair(-17, 10), packPair(-17, 10), packPair(-17, 10),
      packPair(16, 10), packPair(16, 10), packPair(16, 10), packPair(16, 10), packPair(-16, 10), packPair(-16, 10), packPair(-16, 10), packPair(-16, 10),
      packPair(15, 10), packPair(15, 10), packPair(15, 10), packPair(15, 10), packPair(-15, 10), packPair(-15, 10), packPair(-15, 10), packPair(-15, 10),
      packPair(14, 10), packPair(14, 10), packPair(14, 10), packPair(14, 10), packPair(-14, 10), packPair(-14, 10), packPair(-14, 10), packPair(-14, 10),
      packPair(13, 10), packPair(13, 10), packPair(13, 10), packPair(13, 10), packPair(-13, 10), packPair(-13, 10), packPair(-13, 10), packPair(-13, 10)};
  }
}

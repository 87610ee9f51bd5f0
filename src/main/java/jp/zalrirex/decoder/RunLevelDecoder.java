package jp.zalrirex.decoder;

/**
 * TCOEF variable length codes of ISO/IEC 14496-2 (the intra and the inter table)
 * and their three escape modes.
 */
final class RunLevelDecoder
{
  // Codes as code << 4 | length, ordered by last, then run, then level
  private static final int[] INTRA_CODES =
  {
    0x22, 0x63, 0xf4, 0xd5, 0xc5, 0x156, 0x136, 0x126, 0x177, 0x1f8, 0x1e8, 0x1d8,
    0x259, 0x249, 0x239, 0x219, 0x21a, 0x20a, 0xfa, 0xea, 0x7b, 0x6b, 0x20b, 0x21b,
    0x50c, 0x51c, 0x52c, 0xe4, 0x146, 0x167, 0x1c8, 0x209, 0x1f9, 0xda, 0x22b, 0x53c,
    0x55c, 0xb5, 0x157, 0x1e9, 0xca, 0x56c, 0x116, 0x1b8, 0x1d9, 0xba, 0x106, 0x229,
    0xaa, 0xd6, 0x1c9, 0x8a, 0x127, 0x1b9, 0x54c, 0x147, 0x1a9, 0x57c, 0x198, 0x9a,
    0x188, 0x23b, 0x178, 0x199, 0x189, 0x7a, 0x58c, 0x74, 0xc6, 0x168, 0x179, 0x6a,
    0x5b, 0x4b, 0x59c, 0xf6, 0x169, 0x5a, 0xe6, 0x4a, 0x117, 0x24b, 0x107, 0x25b,
    0x137, 0x5ac, 0x158, 0x5bc, 0x148, 0x138, 0x1a8, 0x159, 0x149, 0x139, 0x129, 0x119,
    0x26b, 0x27b, 0x5cc, 0x5dc, 0x5ec, 0x5fc
  };

  private static final int[] INTER_CODES =
  {
    0x22, 0xf4, 0x156, 0x177, 0x1f8, 0x259, 0x249, 0x21a, 0x20a, 0x7b, 0x6b, 0x20b,
    0x63, 0x146, 0x1e8, 0xfa, 0x21b, 0x50c, 0xe4, 0x1d8, 0xea, 0x51c, 0xd5, 0x239,
    0xda, 0xc5, 0x229, 0x52c, 0xb5, 0xca, 0x53c, 0x136, 0xba, 0x54c, 0x126, 0xaa,
    0x116, 0x9a, 0x106, 0x8a, 0x167, 0x55c, 0x157, 0x147, 0x1c8, 0x1b8, 0x219, 0x209,
    0x1f9, 0x1e9, 0x1d9, 0x1c9, 0x1b9, 0x1a9, 0x22b, 0x23b, 0x56c, 0x57c, 0x74, 0x199,
    0x5b, 0xf6, 0x4b, 0xe6, 0xd6, 0xc6, 0x137, 0x127, 0x117, 0x107, 0x1a8, 0x198,
    0x188, 0x178, 0x168, 0x158, 0x148, 0x138, 0x189, 0x179, 0x169, 0x159, 0x149, 0x139,
    0x129, 0x119, 0x7a, 0x6a, 0x5a, 0x4a, 0x24b, 0x25b, 0x26b, 0x27b, 0x58c, 0x59c,
    0x5ac, 0x5bc, 0x5cc, 0x5dc, 0x5ec, 0x5fc
  };

  // Largest level of each run (LMAX), for last = 0 and last = 1
  private static final int[][] INTRA_LEVELS =
  {
    {27, 10, 5, 4, 3, 3, 3, 3, 2, 2, 1, 1, 1, 1, 1},
    {8, 3, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}
  };

  private static final int[][] INTER_LEVELS =
  {
    {12, 6, 4, 3, 3, 3, 3, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
    {3, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
     1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}
  };

  // Lookups on the next 12 bits: length << 24 | last << 16 | run << 8 | level (level 0: escape)
  private static final int[] intraLookup = buildLookup(INTRA_CODES, INTRA_LEVELS);
  private static final int[] interLookup = buildLookup(INTER_CODES, INTER_LEVELS);

  private static int[] buildLookup(int[] codes, int[][] levels)
  {
    int[] lookup = new int[4096];
    int n = 0;
    for (int last = 0; last < 2; last++)
      for (int run = 0; run < levels[last].length; run++)
        for (int level = 1; level <= levels[last][run]; level++, n++)
        {
          int length = codes[n] & 15;
          int first = (codes[n] >> 4) << (12 - length);
          for (int i = first; i < first + (1 << (12 - length)); i++)
            lookup[i] = length << 24 | last << 16 | run << 8 | level;
        }
    // escape code 0000011
    for (int i = 3 << 5; i < 4 << 5; i++)
      lookup[i] = 7 << 24;
    return lookup;
  }

  private static int readCode(BitReader bs, int[] lookup)
  {
    int entry = lookup[bs.peekBits(12)];
    bs.skipBits(entry >>> 24);
    return entry;
  }

  private static int readRun(BitReader bs, int[] runLevel, int[] lookup, int[][] levels)
  {
    int entry = readCode(bs, lookup);
    if (entry == 0)
    {
      // no such code: end the block
      runLevel[0] = 0;
      runLevel[1] = 1;
      return 64;
    }
    int last = (entry >> 16) & 1;
    int run = (entry >> 8) & 0xFF;
    int level = entry & 0xFF;

    if (level == 0)
    {
      if (bs.readBit() == 0)
      {
        // escape mode 1: the level is offset by the largest level of its run
        entry = readCode(bs, lookup);
        last = (entry >> 16) & 1;
        run = (entry >> 8) & 0xFF;
        level = (entry & 0xFF) + levels[last][run];
      }
      else if (bs.readBit() == 0)
      {
        // escape mode 2: the run is offset by the largest run of its level, plus one
        entry = readCode(bs, lookup);
        last = (entry >> 16) & 1;
        run = (entry >> 8) & 0xFF;
        level = entry & 0xFF;
        int maxRun = levels[last].length - 1;
        while (levels[last][maxRun] < level)
          maxRun--;
        run += maxRun + 1;
      }
      else
      {
        // escape mode 3: last, run and a signed 12-bit level at fixed length
        runLevel[1] = bs.readBit();
        run = bs.readBits(6);
        bs.skipBits(1);
        runLevel[0] = bs.readBits(12) << 20 >> 20;
        bs.skipBits(1);
        return run;
      }
    }
    runLevel[0] = bs.readBit() == 0 ? level : -level;
    runLevel[1] = last;
    return run;
  }

  /** Reads one code of the intra table; returns the run, sets runLevel to level and last. */
  static int readRunIntra(BitReader bs, int[] runLevel)
  {
    return readRun(bs, runLevel, intraLookup, INTRA_LEVELS);
  }

  /** Reads one code of the inter table; returns the run, sets runLevel to level and last. */
  static int readRunInter(BitReader bs, int[] runLevel)
  {
    return readRun(bs, runLevel, interLookup, INTER_LEVELS);
  }
}

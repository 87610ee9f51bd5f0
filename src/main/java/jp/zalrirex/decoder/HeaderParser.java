package jp.zalrirex.decoder;

/**
 * Header parsing: sequence header and VOP (video object plane) header.
 */
public class HeaderParser
{
  // Frame dimensions
  int frameWidth, frameHeight;
  int mbCols, mbRows;

  // VOP header fields
  int vopFlags;
  int frameIndex;
  int moduloTimeBase;
  int intraMode;
  int quantizerScale;
  int timeIncrement;
  int hasTimeBase;
  int predictionType;
  int intraDcThreshold;
  int quantMatrixFlag;
  int scanType;
  int dcPrecision;
  int codingType;
  int dcSkip;
  int warpPoints;
  int halfPel;
  int strictFlag;
  int altScan;
  int errorResilient;
  int aspectWidth, aspectHeight;

  // Sequence header fields
  int hasAspect, aspectNum, aspectDenom;
  int sequenceVersion, sliceEnabled, scalable, profileLevel;
  int videoObjectType;
  int fieldFlag, quarterPel;
  int levelBits, runBits;
  int fixedQuant;
  int hasVideoPacket, vopSizeIndex, vopHeight;
  int dcPredBits;
  int codedFlag;
  int unsupportedFlag;

  // Misc
  int pendingSkip;
  int hasExtension;

  // Align to byte boundary, skipping one bit first when flag is 0
  private void alignToByte(BitReader bs, int flag)
  {
    if (flag == 0) bs.skipBits(1);
    bs.alignToByte();
  }

  int parseVopHeader(DecoderState state)
  {
    BitReader bs = state.bitReader;
    alignToByte(bs, state.pictureStarted);

    // VOP start code check (0x1B6)
    int temp = bs.readBits(32);
    if (temp != 0x1B6) return 0;

    // Picture coding type
    codingType = bs.readBits(2);

    // Count leading one bits, then marker
    while (bs.readBit() == 1) moduloTimeBase++;
    bs.skipBits(1);

    // VOP frame index, as many bits as vopHeight - 1 needs
    temp = 0;
    int n = vopHeight - 1;
    while (n > 0) { temp++; n >>= 1; }
    int bitsNeeded = temp >= 1 ? temp : 1;
    frameIndex = bs.readBits(bitsNeeded);
    bs.skipBits(1);

    codedFlag = bs.readBit();
    if (codedFlag == 0)
    {
      alignToByte(bs, state.pictureStarted);
      return 1;
    }

    // Rounding control (coding type 1 only)
    halfPel = (videoObjectType != 2 && codingType == 1) ? bs.readBit() : 0;

    if (videoObjectType != 0)
    {
      // Frame size and two further 13-bit fields, separated by marker bits
      if (warpPoints != 1 || codingType != 0)
      {
        frameWidth = bs.readBits(13);
        bs.skipBits(1);
        frameHeight = bs.readBits(13);
        bs.skipBits(1);
        aspectWidth = bs.readBits(13);
        bs.skipBits(1);
        aspectHeight = bs.readBits(13);
      }

      // Prediction type and time base
      predictionType = bs.readBit();
      hasTimeBase = bs.readBit();
      if (hasTimeBase != 0) timeIncrement = bs.readBits(8);
    }

    // Strictness check
    if (strictFlag == 0) System.exit(108);

    if (videoObjectType != 2)
    {
      intraMode = bs.readBits(3);
      if (fieldFlag != 0) System.exit(109); // field coding not supported
    }

    // Quantizer and DC prediction bits
    if (videoObjectType != 2)
    {
      quantizerScale = bs.readBits(runBits);

      // Only for non-zero coding types
      if (codingType != 0)
      {
        dcPredBits = bs.readBits(3);
      }

      if (unsupportedFlag == 0 && videoObjectType != 0 && codingType != 0)
      {
        fixedQuant = bs.readBit();
      }
    }

    return 1;
  }

  int parseSequenceHeader(DecoderState state)
  {
    BitReader bs = state.bitReader;
    int header = bs.peekBits(27);
    if (header != 8) return 0;

    bs.readBits(27);  // consume
    bs.readBits(5);   // rest of the start code

    int code = bs.readBits(28);
    if (code != 0x012) System.exit(101); // unexpected start code

    profileLevel = bs.readBits(4);

    sliceEnabled = bs.readBit();

    sequenceVersion = bs.readBits(8);

    hasAspect = bs.readBit();
    if (hasAspect != 0)
    {
      aspectNum = bs.readBits(4);
      aspectDenom = bs.readBits(3);
    }
    else
    {
      aspectNum = 0x0001;
      aspectDenom = 0x01;
    }

    intraDcThreshold = bs.readBits(4);
    scalable = bs.readBit();

    // VOP info
    videoObjectType = bs.readBits(2);
    bs.skipBits(1);
    vopHeight = bs.readBits(16);
    bs.skipBits(1);

    hasVideoPacket = bs.readBit();
    if (hasVideoPacket != 0)
    {
      // Field width is ceil(log2(vopHeight)), at least 1 bit
      int bits = (int) Math.ceil(Math.log(vopHeight) / Math.log(2));
      if (bits < 1) bits = 1;
      vopSizeIndex = bs.readBits(bits);
    }

    if (videoObjectType != 2)
    {
      if (videoObjectType == 0)
      {
        bs.skipBits(1);
        frameWidth = bs.readBits(13);
        bs.skipBits(1);
        frameHeight = bs.readBits(13);
        bs.skipBits(1);
      }
      fieldFlag = bs.readBit();
      quarterPel = bs.readBit();
      warpPoints = aspectNum == 1 ? bs.readBit() : bs.readBits(2);

      // Explicit run/level bit widths, else defaults
      if (bs.readBit() == 1)
      {
        runBits = bs.readBits(4);
        levelBits = bs.readBits(4);
      }
      else
      {
        runBits = 5;
        levelBits = 8;
      }

      errorResilient = bs.readBit();

      altScan = aspectNum != 1 ? bs.readBit() : 0;
      strictFlag = bs.readBit();
      dcSkip = bs.readBit();
      hasExtension = bs.readBit();

      if (hasExtension != 0)
        System.exit(102);
      else
        dcSkip = 1;

      pendingSkip = 0;
      unsupportedFlag = bs.readBit();
      if (unsupportedFlag != 0) System.exit(103);

      if (bs.peekBits(32) == 0x1B2) System.exit(104);
    }

    return 1;
  }
}

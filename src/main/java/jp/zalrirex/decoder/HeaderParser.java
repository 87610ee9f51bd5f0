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
  int vopTimeIncrement;
  int moduloTimeBase;
  int intraDcVlcThr;
  int quantizerScale;
  int vopConstantAlphaValue;
  int vopConstantAlpha;
  int changeConvRatioDisable;
  int aspectRatioInfo;
  int codedBlockPattern;
  int acPredFlag;
  int mbType;
  int codingType;
  int resyncMarkerDisable;
  int spriteEnable;
  int roundingType;
  int complexityEstimationDisable;
  int quarterSample;
  int quantType;
  int horizontalSpatialRef, verticalSpatialRef;

  // Sequence header fields
  int isObjectLayerIdentifier, verid, priority;
  int videoObjectTypeIndication, randomAccessibleVol, volControlParameters, layerId;
  int shape;
  int interlaced, obmcDisable;
  int bitsPerPixel, quantPrecision;
  int shapeCodingType;
  int fixedVopRate, fixedVopTimeIncrement, timeIncrementResolution;
  int fcodeForward;
  int vopCoded;
  int scalability;

  // Misc
  int pendingSkip;
  int dataPartitioned;

  // Align to byte boundary, skipping one bit first when flag is 0
  private void alignToByte(BitReader bs, int flag)
  {
    // allocate sets pictureStarted to 1, so the extra bit is dropped only while it is 0.
    if (flag == 0) bs.skipBits(1);
    bs.alignToByte();
  }

  int parseVopHeader(DecoderState state)
  {
    BitReader bs = state.bitReader;
    alignToByte(bs, state.pictureStarted);

    // VOP start code check (0x1B6)
    int temp = bs.readBits(32);
    // The 32 bits are consumed even when the code does not match.
    if (temp != 0x1B6) return 0;

    // Picture coding type
    codingType = bs.readBits(2);

    // Count leading one bits, then marker
    while (bs.readBit() == 1) moduloTimeBase++;
    bs.skipBits(1);

    // VOP time increment, as many bits as timeIncrementResolution - 1 needs
    temp = 0;
    // Bit count of resolution-1: resolution 15 -> 4 bits, 16 -> 4, 1 -> 1 bit by the minimum
    // below.
    int n = timeIncrementResolution - 1;
    while (n > 0) { temp++; n >>= 1; }
    int bitsNeeded = temp >= 1 ? temp : 1;
    vopTimeIncrement = bs.readBits(bitsNeeded);
    bs.skipBits(1);

    vopCoded = bs.readBit();
    if (vopCoded == 0)
    {
      alignToByte(bs, state.pictureStarted);
      // The caller returns on vopCoded 0, so nothing further is read for this picture.
      return 1;
    }

    // Rounding control (coding type 1 only)
    roundingType = (shape != 2 && codingType == 1) ? bs.readBit() : 0;

    if (shape != 0)
    {
      // Frame size and two further 13-bit fields, separated by marker bits
      if (spriteEnable != 1 || codingType != 0)
      {
        frameWidth = bs.readBits(13);
        bs.skipBits(1);
        frameHeight = bs.readBits(13);
        bs.skipBits(1);
        horizontalSpatialRef = bs.readBits(13);
        bs.skipBits(1);
        verticalSpatialRef = bs.readBits(13);
      }

      // Conversion ratio flag and constant alpha
      changeConvRatioDisable = bs.readBit();
      vopConstantAlpha = bs.readBit();
      if (vopConstantAlpha != 0) vopConstantAlphaValue = bs.readBits(8);
    }

    // Complexity estimation must be disabled
    if (complexityEstimationDisable == 0) System.exit(108);

    if (shape != 2)
    {
      intraDcVlcThr = bs.readBits(3);
      if (interlaced != 0) System.exit(109); // field coding not supported
    }

    // Quantizer, motion vector f_code and shape coding type
    if (shape != 2)
    {
      // With the default precision of 5, qp lies in 0..31.
      quantizerScale = bs.readBits(quantPrecision);

      // Only for non-zero coding types
      if (codingType != 0)
      {
        fcodeForward = bs.readBits(3);
      }

      if (scalability == 0 && shape != 0 && codingType != 0)
      {
        shapeCodingType = bs.readBit();
      }
    }

    return 1;
  }

  int parseSequenceHeader(DecoderState state)
  {
    BitReader bs = state.bitReader;
    int header = bs.peekBits(27);
    // Only peeked so far, so a stream without this prefix is left unconsumed for the picture
    // header.
    if (header != 8) return 0;

    bs.readBits(27);  // consume
    bs.readBits(5);   // rest of the start code

    int code = bs.readBits(28);
    if (code != 0x012) System.exit(101); // unexpected start code

    layerId = bs.readBits(4);

    randomAccessibleVol = bs.readBit();

    videoObjectTypeIndication = bs.readBits(8);

    isObjectLayerIdentifier = bs.readBit();
    if (isObjectLayerIdentifier != 0)
    {
      verid = bs.readBits(4);
      priority = bs.readBits(3);
    }
    else
    {
      verid = 0x0001;
      priority = 0x01;
    }

    aspectRatioInfo = bs.readBits(4);
    volControlParameters = bs.readBit();

    // Shape and time resolution
    shape = bs.readBits(2);
    bs.skipBits(1);
    timeIncrementResolution = bs.readBits(16);
    bs.skipBits(1);

    fixedVopRate = bs.readBit();
    if (fixedVopRate != 0)
    {
      // Field width is ceil(log2(timeIncrementResolution)), at least 1 bit
      int bits = (int) Math.ceil(Math.log(timeIncrementResolution) / Math.log(2));
      if (bits < 1) bits = 1;
      fixedVopTimeIncrement = bs.readBits(bits);
    }

    if (shape != 2)
    {
      if (shape == 0)
      {
        bs.skipBits(1);
        frameWidth = bs.readBits(13);
        bs.skipBits(1);
        frameHeight = bs.readBits(13);
        bs.skipBits(1);
      }
      interlaced = bs.readBit();
      obmcDisable = bs.readBit();
      // verid is 1 when no layer identifier is present, and the field is then 1 bit instead of 2.
      spriteEnable = verid == 1 ? bs.readBit() : bs.readBits(2);

      // Explicit quantizer precision and bits per pixel, else defaults
      if (bs.readBit() == 1)
      {
        quantPrecision = bs.readBits(4);
        bitsPerPixel = bs.readBits(4);
      }
      else
      {
        quantPrecision = 5;
        bitsPerPixel = 8;
      }

      quantType = bs.readBit();

      quarterSample = verid != 1 ? bs.readBit() : 0;
      complexityEstimationDisable = bs.readBit();
      resyncMarkerDisable = bs.readBit();
      dataPartitioned = bs.readBit();

      if (dataPartitioned != 0)
        System.exit(102);
      else
        resyncMarkerDisable = 1;

      pendingSkip = 0;
      scalability = bs.readBit();
      if (scalability != 0) System.exit(103);

      // Only peeked; the stream position is unchanged.
      if (bs.peekBits(32) == 0x1B2) System.exit(104);
    }

    return 1;
  }
}

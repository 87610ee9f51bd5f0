/*
 * Converts planar YUV samples into packed RGB ints, one per pixel, filling rgb row by row. Each
 * chroma pair is read once per two pixels and, because chroma indexes advance only after odd rows,
 * is shared by two rows. With bpp 0 each int gets 0xRRGGBB; otherwise a 5-5-5 value is written
 * into one 16-bit half, keeping the other half. With swap, rows are written bottom-up.
 */
package jp.zalrirex.decoder;

public class YuvToRgbConverter {
  private static final int CR_TO_R = 132728;

  private static final int CR_TO_G = 104984;

  private static final int CB_TO_G = 25744;

  private static final int CB_TO_B = 53488;

  /**
   * With both chroma bytes at 128, this cancels the chroma products, so g is 0.
   */
  private static final int YUV_OFFSET = CB_TO_G * 128 + CB_TO_B * 128;

  private static final int YUV_SCALE = 76608;

  static void convertYuvToRgb(byte[] yuvData, int yIndex, int cbIndex,
    int crIndex, int[] rgb, int bpp, int yStride, int chromaStride,
    int width, int height, boolean swap) {
    int destIndex = 0;
    byte current = 0;
    int offset;
    int r = 0, g = 0, b = 0, y1192 = 0;
    int red, green, blue;
    int mask;
    // bpp 2 writes the upper half; mask then keeps the lower half (0x0000FFFF). Other nonzero bpp
    // writes the lower half with mask 0xFFFF0000.
    int shift = bpp == 2 ? 16 : 0;
    int previous = 0;
    int tmp = 0;
    int x = 0;
    int y = 0;
    int depth = width * height;

    mask = 0xFFFF0000 >>> shift;
    // Starts one past the end so that subtracting width lands on the last row.
    if (swap)
      destIndex += depth;
    for (y = 0; y < height; y++) {
      offset = 0;
      if (swap)
        destIndex -= width;

      for (x = 0; x < width; x++, destIndex++) {
        // Chroma terms are computed on even x and reused for the following odd x.
        if ((x & 1) == 0) {
          previous = yuvData[cbIndex + offset] & 0xFF;
          tmp = yuvData[crIndex + offset] & 0xFF;
          b = CR_TO_R * (previous - 128);
          g = CB_TO_G * previous + CB_TO_B * tmp - YUV_OFFSET;
          r = CR_TO_G * (tmp - 128);
          offset++;
        } else {
          // Same luma as the previous pixel: reuse its colour.
          if (yuvData[yIndex + x] == current) {
            if (bpp != 0) {
              rgb[destIndex] = rgb[destIndex] & mask | previous << shift;
            } else {
              rgb[destIndex] = previous;
            }
            continue;
          }
        }

        current = yuvData[yIndex + x];
        y1192 = YUV_SCALE * ((current & 0xFF) - 16);

        red = y1192 + r;
        green = y1192 - g;
        blue = y1192 + b;

        if (bpp == 0) {
          // Only 0 to 0xFFFFFF keeps its top byte; below clamps to 0, above to full. Example: luma
          // 235 with chroma 128 gives 76608*219 = 0xFFFFC0, which yields white 0xFFFFFF.
          if ((red & ~0xFFFFFF) == 0)
            red &= 0xff0000;
          else if (red < 0)
            red = 0;
          else
            red = 0xff0000;

          if ((green & ~0xFFFFFF) == 0)
            green = green >> 8 & 0xff00;
          else if (green < 0)
            green = 0;
          else
            green = 0xff00;

          if ((blue & ~0xFFFFFF) == 0)
            blue = blue >> 16 & 0xff;
          else if (blue < 0)
            blue = 0;
          else
            blue = 0xff;

          previous = red | green | blue;
          rgb[destIndex] = previous;
        } else {
          // Takes bits 19 to 23 of each sum as five bits at 10, 5 and 0.
          if ((red & ~0xFFFFFF) == 0)
            red = red >> 9 & 0x7c00;
          else if (red < 0)
            red = 0;
          else
            red = 0x7c00;

          if ((green & ~0xFFFFFF) == 0)
            green = green >> 14 & 0x03e0;
          else if (green < 0)
            green = 0;
          else
            green = 0x03e0;

          if ((blue & ~0xFFFFFF) == 0)
            blue = blue >> 19 & 0x001f;
          else if (blue < 0)
            blue = 0;
          else
            blue = 0x001f;

          previous = red | green | blue;
          rgb[destIndex] = rgb[destIndex] & mask | previous << shift;
        }
      }

      // Undoes this row's advance of width, then steps back one more row.
      if (swap)
        destIndex -= width;

      yIndex += yStride;
      if ((y & 1) != 0) {
        cbIndex += chromaStride;
        crIndex += chromaStride;
      }
    }
  }
}

import javax.microedition.lcdui.Graphics;

public final class GfxUtil {

  /**
   * Read integer from byte array.
   *
   * @param b     - byte array
   * @param pos   - integer position
   *
   * @return integer
   */
  public static int readInt(byte[] b, int pos) {
    // Big-endian: bytes 0x00,0x00,0x01,0x02 give 258.
    return (b[pos++] & 0xFF) << 24
          | (b[pos++] & 0xFF) << 16
          | (b[pos++] & 0xFF) <<  8
          | (b[pos  ] & 0xFF);
  }

  /**
   * Align integer for horizontal origin.
   *
   * @param x       - integer
   * @param width   - width
   * @param anchor  - anchor
   *
   * @return aligned integer
   *
   * @see Graphics#RIGHT
   * @see Graphics#LEFT
   */
  public static int alignX(int x, int width, int anchor) {
    // Any horizontal anchor other than LEFT or RIGHT centres, using half the width rounded down.
    switch (anchor & 0xD) {
    case Graphics.LEFT: return x;
    case Graphics.RIGHT: return x - width;
    }
    return x - (width >> 1);
  }

  /**
   * Align integer for vertical origin.
   *
   * @param y       - integer
   * @param height  - height
   * @param anchor  - anchor
   *
   * @return aligned integer
   *
   * @see Graphics#TOP
   * @see Graphics#BOTTOM
   */
  public static int alignY(int y, int height, int anchor) {
    // Any vertical anchor other than TOP or BOTTOM centres, using half the height rounded down.
    switch (anchor & 0x32) {
    case Graphics.TOP: return y;
    case Graphics.BOTTOM: return y - height;
    }
    return y - (height >> 1);
  }

  /**
   * Draw object border.
   *
   * @param g       - graphics
   * @param x       - destination x
   * @param y       - destination y
   * @param width   - width
   * @param height  - height
   */
  public static void drawBorder(Graphics g, int x, int y, int width, int height) {
    // drawRect covers width+1 pixels, so one is subtracted to match the given size.
    g.drawRect(x, y, width - 1, height - 1);
  }

  /**
   * Draw image cut to the current clip rectangle.
   */
  public static void drawBitmap(Graphics g, PixelImage img, int x, int y) {
    final int[] pixels = img.pixels;
    final int scanlength = img.width;

    final int clipX, clipY, clipWidth, clipHeight;
    clipX = g.getClipX();
    clipY = g.getClipY();
    clipWidth = g.getClipWidth();
    clipHeight = g.getClipHeight();
    final int clipRight = clipWidth + clipX;
    final int clipBottom = clipHeight + clipY;
    int rdx = x;
    int rdy = y;
    int clipRdx = rdx;
    int clipRdy = rdy;
    int rdWidth = img.width;
    int rdHeight = img.height;

    int cutXbegin = 0;
    int cutYbegin = 0;

    // Clipping on the left moves both the source start and destination; cutYbegin is in array
    // elements, whole rows times scanlength.
    if (rdx < clipX) {
      cutXbegin = clipX - rdx;
      clipRdx = clipX;
      rdWidth -= cutXbegin;
    }
    if (rdy < clipY) {
      cutYbegin = (clipY - rdy) * scanlength;
      clipRdy = clipY;
      rdHeight -= clipY - rdy;
    }
    if (clipRdx + rdWidth > clipRight) {
      rdWidth -= clipRdx + rdWidth - clipRight;
    }
    if (clipRdy + rdHeight > clipBottom) {
      rdHeight -= clipRdy + rdHeight - clipBottom;
    }
    // Fully clipped images draw nothing; drawRGB is given processed alpha.
    if (rdWidth > 0 && rdHeight > 0) {
      g.drawRGB(pixels, cutXbegin + cutYbegin, scanlength, clipRdx, clipRdy, rdWidth, rdHeight, true);
    }
  }

}

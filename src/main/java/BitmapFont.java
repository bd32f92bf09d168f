/*
 * Loads a bitmap font from a resource and uses it to measure, wrap and draw text on an LCDUI
 * Graphics. loadFont first reads the spacing metrics, the per-glyph vertical offsets, the
 * character ranges and the extra characters through readMetrics. It then reads the glyph images
 * through SpriteSheet, and computeMetrics derives the largest glyph width and height, so the
 * offsets must be read before computeMetrics runs. glyphIndex maps characters to glyph indices,
 * and measuring, wrapping and drawing all take widths from getCharWidth, so they agree. A missing
 * glyph is drawn as a red box of maximum size, except for spaces.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BitmapFont {

  /**
   * Type codes. The system case uses an LCDUI Font; the other two draw glyph bitmaps, either from
   * frames decoded at load time or by rendering a sheet frame in the current colour on each draw.
   */
  private static final int FONT_SYSTEM = 0, FONT_UNCOMPRESSED = 1, FONT_COMPRESSED = 2;

  private int type;
  private int maxWidth, maxHeight;
  private int charSpacing, lineSpacing;
  private int glyphCount;
  /**
   * Unsigned per-glyph y offsets (read with & 0xFF, so 0..255), added below the top of the line
   * box.
   */
  private byte[] glyphOffsets;
  /**
   * Forces a line break in wrapText and measures zero width when it has no glyph.
   */
  private char breakChar = '%';
  private int spaceWidth;
  /**
   * Pairs of [start, end) character codes; glyph indices run on across all pairs, and extraChars
   * continue after them.
   */
  private int[] ranges;
  private String extraChars;
  private PixelImage[] frames;
  private SpriteSheet sheet;

  private BitmapFont(final int type) { this.type = type; }

  public final int getCharWidth(final char c) {
    switch (type) {
    case FONT_SYSTEM: return ((Font) null).charWidth(c);
    case FONT_UNCOMPRESSED:
    case FONT_COMPRESSED:
      final int i;
      // Without a glyph, a space uses spaceWidth, the break character takes no room, and any other
      // character takes maxWidth so its placeholder box fits.
      if ((i = glyphIndex(c)) == -1) {
        if (c == ' ') {
          return spaceWidth;
        }
        else if (c == breakChar) {
          return 0;
        }
        return maxWidth;
      }
      return getGlyphWidth(i);
    }
    return -1;
  }

  public final void drawChar(final Graphics g, final char c, final int x, final int y, final int anchor) {
    switch (type) {
    case FONT_SYSTEM:
      g.setFont(null);
      g.drawChar(c, x, y, anchor);
      break;
    case FONT_UNCOMPRESSED:
    case FONT_COMPRESSED:
      final int i;
      if ((i = glyphIndex(c)) != -1) {
        final int gx, gy;
        gx = GfxUtil.alignX(x, getGlyphWidth(i), anchor);
        // The line box is aligned by maxHeight, not the glyph height, so glyphs of different
        // heights share one box and shift down by their offset.
        gy = GfxUtil.alignY(y, maxHeight, anchor) + (glyphOffsets[i] & 0xFF);
        drawGlyph(g, i, gx, gy);
      }
      else if (c != ' ') {
        final int dx, dy;
        dx = GfxUtil.alignX(x, maxWidth, anchor);
        dy = GfxUtil.alignY(y, maxHeight, anchor);
        final int oldColor = g.getColor();
        g.setColor(255, 0, 0);
        GfxUtil.drawBorder(g, dx, dy, maxWidth, maxHeight);
        g.setColor(oldColor);
      }
    }
  }

  public final int getMaxWidth()  { return maxWidth; }

  public final int getMaxHeight() { return maxHeight; }

  public final int stringWidth(final String s) { return measureWidth(s, 0, s.length()); }

  public final void drawNumber(Graphics g, int number, int x, int y, int anchor) {
    drawString(g, Integer.toString(number), x, y, anchor);
  }

  public final int measureWidth(final String s, final int begin, final int end) {
    if (begin == end) return 0;
    // Spacing goes only between characters, so starting at -charSpacing cancels the first one. For
    // example, widths 5, 6 and 4 with spacing 1 give -1+6+7+5 = 17.
    int width = -charSpacing;
    for (int i= begin; i < end; ++i) {
      width+= charSpacing + getCharWidth(s.charAt(i));
    }
    return width;
  }

  public final int rangeHeight(final int begin, final int end) {
    // Lines are maxHeight tall with lineSpacing between them. For example, 3 lines of height 10
    // with spacing 2 give 3*12-2 = 34; zero lines would give -2, which is clamped to 0.
    return Math.max((end - begin) * (lineSpacing + maxHeight) - lineSpacing, 0);
  }

  /**
   * Splits text into lines no wider than width. It breaks at breakChar, at spaces, and inside
   * words wider than the width. Each line is kept as a start/end pair in lineRanges, which
   * addRange grows.
   */
  public final String[] wrapText(final String text, final int width) {
    final int length;
    int[] lineRanges = new int[4];
    length = text.length();

    /** Number of lines. */
    int l = 0;
    /** Index in source text. */
    int i;
    /** Start index of current line. */
    int lineStart = 0;
    /** End index of current word. */
    int wordEnd;
    /** Number of spaces after the last word of the line. */
    int trailingSpaces = 0;
    char c, dc;
    /** Width of current line. */
    int lineWidth = -charSpacing;
    final int spaceCharWidth = getCharWidth(' ');

    for (i = 0; i < length; ++i) {
      if ((c = text.charAt(i)) == breakChar) {
        // The break character ends the line at i and belongs to neither line.
        lineRanges = addRange(lineRanges, l++, lineStart, i);
        lineStart = i + 1;
        lineWidth = -charSpacing;
      }
      else if (c == ' ') {
        // While nothing with positive width is on the line, a space is skipped by moving lineStart
        // past it.
        if (lineWidth <= 0) {
          lineStart = i + 1;
        }
        else if (lineWidth + charSpacing + spaceCharWidth <= width) {
          lineWidth += charSpacing + spaceCharWidth;
          ++trailingSpaces;
        }
        else {
          // A space that does not fit ends the line before the trailing spaces and is itself
          // dropped.
          lineRanges = addRange(lineRanges, l++, lineStart, i - trailingSpaces);
          lineStart = i + 1;
          lineWidth = -charSpacing;
        }
      }
      else {
        for (wordEnd = i; wordEnd < length; ++wordEnd) {
          dc = text.charAt(wordEnd);
          if ((dc == ' ') || (dc == breakChar)) break;
        }
        int wordWidth = measureWidth(text, i, wordEnd);
        if (lineWidth + charSpacing + wordWidth <= width) {
          lineWidth += charSpacing + wordWidth;
          // The whole word fits, so i jumps to its last character; the loop increment then moves
          // past it.
          i = wordEnd - 1;
        }
        else if (wordWidth > width) {
          /** Word is wider than a line: split it by chars. */
          for (; i < wordEnd; ++i) {
            dc = text.charAt(i);
            wordWidth = getCharWidth(dc);
            if (lineWidth + charSpacing + wordWidth <= width) {
              lineWidth += charSpacing + wordWidth;
            }
            else {
              lineRanges = addRange(lineRanges, l++, lineStart, i);
              lineWidth = wordWidth;
              lineStart = i;
            }
          }
          // Undoes the loop increment, so the next iteration sees the character at wordEnd.
          --i;
        }
        else {
          // The word would fit an empty line but not this one. The current line closes without its
          // trailing spaces, and the word starts the next line.
          lineRanges = addRange(lineRanges, l++, lineStart, i - trailingSpaces);
          lineWidth = wordWidth;
          lineStart = i;
          i = wordEnd - 1;
        }
        trailingSpaces = 0;
      }
    }
    // Text after the last break becomes the final line. Text ending in the break character adds no
    // empty line, because lineStart already equals length.
    if (lineStart < length) {
      lineRanges = addRange(lineRanges, l++, lineStart, length);
    }

    /** Create strings from line ranges. */
    final String[] lines = new String[l];
    for (i = 0; i < lines.length; ++i) {
      lines[i] = text.substring(lineRanges[i << 1], lineRanges[(i << 1) + 1]);
    }
    return lines;
  }

  public final void drawString(Graphics g, String s, int x, int y, int anchor) {
    drawStringAligned(g, s, 0, s.length(), x, y, anchor);
  }

  public final void drawStringAligned(Graphics g, String s, int begin, int end, int x, int y, int anchor) {
    final int clipX, clipY, clipWidth, clipHeight;
    clipX = g.getClipX();
    clipY = g.getClipY();
    clipWidth = g.getClipWidth();
    clipHeight = g.getClipHeight();

    char c;
    int color;
    int draw_width, gx, gy;

    gx = GfxUtil.alignX(x, measureWidth(s, begin, end), anchor);
    // The whole string is aligned by its measured width and skipped entirely if its line box lies
    // outside the clip vertically.
    if ((gy = GfxUtil.alignY(y, maxHeight, anchor)) > clipY + clipHeight || gy + maxHeight < clipY) return;
    for (int i = begin; i < end; ++i) {
      c = s.charAt(i);
      // Only characters that overlap the clip horizontally are drawn.
      if ((draw_width = getCharWidth(c)) + gx >= clipX && gx <= clipX + clipWidth) {
        switch (type) {
        case FONT_SYSTEM:
          g.setFont(null);
          g.drawChar(c, gx, gy, Graphics.TOP | Graphics.LEFT);
          break;
        case FONT_UNCOMPRESSED:
        case FONT_COMPRESSED:
          final int index;
          if ((index = glyphIndex(c)) != -1) {
            drawGlyph(g, index, gx, gy + (glyphOffsets[index] & 0xFF));
          }
          else if (c != ' ') {
            color = g.getColor();
            g.setColor(255, 0, 0);
            GfxUtil.drawBorder(g, gx, gy, maxWidth, maxHeight);
            g.setColor(color);
          }
        }
      }
      // gx advances for skipped characters too, so later characters stay in place.
      gx+= draw_width + charSpacing;
    }
  }

  public final void drawLines(Graphics g, String[] lines, int x, int y, int anchor) {
    final int linesCount;
    linesCount = lines.length;
    // The block is aligned by its total height. Each line is then drawn top-anchored, keeping only
    // the caller's horizontal bits (0xD covers LEFT, RIGHT and HCENTER).
    int pos_y = GfxUtil.alignY(y, rangeHeight(0, linesCount), anchor);
    for (int s = 0; s < linesCount; ++s) {
      drawString(g, lines[s], x, pos_y, Graphics.TOP | (anchor & 0xD));
      pos_y+= lineSpacing + maxHeight;
    }
  }

  private void drawGlyph(Graphics g, int i, int x, int y) {
    switch (type) {
    case FONT_UNCOMPRESSED:
      GfxUtil.drawBitmap(g, frames[i], x, y);
      break;
    case FONT_COMPRESSED:
      // The frame is rendered on each call, tinted with the current colour forced to full alpha.
      GfxUtil.drawBitmap(g, sheet.renderFrame(i, 0xFF000000 | g.getColor(), false), x, y);
    }
  }

  private int getGlyphWidth(int i) {
    switch (type) {
    case FONT_UNCOMPRESSED: return frames[i].width;
    case FONT_COMPRESSED: return sheet.getFrameWidth(i);
    }
    return -1;
  }

  /**
   * Stream order: space width, character spacing and line spacing as ints; the offsets as a UTF
   * hex string; the range-pair count and the pairs; then the extra characters as a UTF string.
   */
  private void readMetrics(final DataInputStream in) throws IOException {
    spaceWidth = in.readInt();
    charSpacing = in.readInt();
    lineSpacing = in.readInt();
    final byte[] metrics;
    final String hex;
    hex = in.readUTF();
    // Offsets come as a hex string, two digits per glyph, so an odd trailing digit is dropped.
    metrics = new byte[hex.length() / 2];
    for (int i = 0; i < metrics.length; ++i) {
      metrics[i] = (byte)Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
    }
    glyphOffsets = metrics;
    // The count gives pairs, and each pair needs two ints.
    ranges = new int[in.readInt() << 1];
    for (int i = 0; i < ranges.length; ++i) {
      ranges[i] = in.readInt();
    }
    extraChars = in.readUTF();
  }

  private void computeMetrics() {
    maxWidth = 0;
    maxHeight = 0;
    for (int i = 0; i < glyphCount; ++i) {
      maxWidth = Math.max(getGlyphWidth(i), maxWidth);
      final int glyphHeight;
      switch (type) {
      case FONT_UNCOMPRESSED: glyphHeight = frames[i].height; break;
      case FONT_COMPRESSED: glyphHeight = sheet.getFrameHeight(i); break;
      default: glyphHeight = -1;
      }
      // Height includes the offset, so a glyph with offset 3 and height 9 makes maxHeight at least
      // 12.
      maxHeight = Math.max((glyphOffsets[i] & 0xFF) + glyphHeight, maxHeight);
    }
  }

  /**
   * For example, with ranges {32,127, 192,256}, character 200 skips the 95 glyphs of the first
   * range and maps to 95+8 = 103. Characters outside every range are looked up in extraChars after
   * all range glyphs, giving -1 if absent.
   */
  private int glyphIndex(final char c) {
    int start;
    int i = 0;
    for (int r = 0; r < ranges.length; r+= 2) {
      start = ranges[r];
      final int end = ranges[r + 1];
      if (c >= start && c < end) return i + (c - start);
      i+= end - start;
    }
    start = extraChars.indexOf(c);
    if (start == -1) return -1;
    return i + start;
  }

  public static BitmapFont load(String resource) throws IOException {
    return loadFont(FONT_UNCOMPRESSED, resource);
  }

  private static int[] addRange(int[] ranges, int r, int start, int end) {
    /** Grow array. */
    for (; (r << 1) + 1 >= ranges.length; ) {
      final int[] temp = new int[ranges.length << 1];
      System.arraycopy(ranges, 0, temp, 0, ranges.length);
      ranges = temp;
    }
    ranges[r << 1] = start;
    ranges[(r << 1) + 1] = end;
    return ranges;
  }

  /**
   * The resource stream is closed in finally, even when reading throws.
   */
  private static BitmapFont loadFont(final int type, final String resource) throws IOException {
    InputStream in = null;
    try {
      in = main.self.getClass().getResourceAsStream(resource);
      final BitmapFont font = new BitmapFont(FONT_UNCOMPRESSED);
      final DataInputStream ds = new DataInputStream(in);

      font.readMetrics(ds);
      final int frameCount;
      switch (font.type) {
      case FONT_UNCOMPRESSED: font.frames = new SpriteSheet(ds).decodeFrames(); frameCount = font.frames.length; break;
      case FONT_COMPRESSED: font.sheet = new SpriteSheet(ds); frameCount = font.sheet.getFrameCount(); break;
      default: frameCount = -1;
      }
      // computeMetrics loops over this glyph count.
      font.glyphCount = frameCount;
      font.computeMetrics();
      return font;
    } finally {
      if (in != null) in.close();
    }
  }

}

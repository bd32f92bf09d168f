/*
 * Decodes a palette-indexed sprite sheet from a stream: a frame table, the palettes, then raw
 * pixel data. For each frame, the pixel data holds an int width, an int height, and one palette
 * index byte per pixel. readData runs in the constructor, so the other methods work on arrays
 * already decoded. decodeFrames converts every frame to ARGB PixelImages at once, while
 * renderFrame converts a single frame blended toward a given colour.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SpriteSheet {

  /**
   * Two ints per frame: the even slot is the palette index, and the odd slot is the byte offset in
   * pixelData of that frame's width/height header.
   */
  private int[] frameTable;
  private int[][] palettes;
  private byte[] pixelData;

  public SpriteSheet(InputStream in) throws IOException {
    readData(in);
  }

  public final int getFrameCount() { return frameTable.length / 2; }

  /**
   * frame*2+1 selects the data offset, where the width is the first int.
   */
  public final int getFrameWidth(int frame) {
    frame *= 2;
    frame++;
    return GfxUtil.readInt(pixelData, frameTable[frame]);
  }

  public final int getFrameHeight(int frame) {
    frame *= 2;
    frame++;
    return GfxUtil.readInt(pixelData, frameTable[frame] + 4);
  }

  public final PixelImage renderFrame(int index, int argb, boolean argbAlpha) {
    // source alpha is always kept; argbAlpha is not applied
    final boolean blendSourceAlpha = false;
    index *= 2;
    index++;
    final int srcOffset, width, height;
    srcOffset = frameTable[index];
    width = GfxUtil.readInt(pixelData, srcOffset);
    height = GfxUtil.readInt(pixelData, srcOffset + 4);
    final int[] pixels;
    final int[] palette = palettes[frameTable[index - 1]];
    int offset = srcOffset + 8;
    // Each channel becomes (src*(255-a) + colour*a) >> 8. With a = 255, as BitmapFont passes, the
    // source drops out, and a colour channel of 200 gives 51000 >> 8 = 199.
    final int opacity = argb >>> 24;
    final int color_red = ((argb >>> 16) & 0xFF) * opacity;
    final int color_green = ((argb >>> 8) & 0xFF) * opacity;
    final int color_blue = (argb & 0xFF) * opacity;
    final int inverted_opacity = 0xFF - opacity;
    // The array has width ints beyond width*height, and only the first width*height are filled.
    pixels = new int[width * height + width];
    int color;
    for (int i = 0; i < width * height; ++i) {
      color = palette[pixelData[offset++] & 0xFF];
      pixels[i] =
              (blendSourceAlpha ?
                ((inverted_opacity * (color >>> 24) >>> 8) + (color >>> 24)) << 24 :
                (color & 0xFF000000))
            | (inverted_opacity * ((color >>> 16) & 0xFF) + color_red >>> 8) << 16
            | (inverted_opacity * ((color >>> 8) & 0xFF) + color_green >>> 8) << 8
            | (inverted_opacity * (color & 0xFF) + color_blue >>> 8)
            ;
    }
    return new PixelImage(pixels, width, height);
  }

  public final PixelImage[] decodeFrames() {
    PixelImage[] images = new PixelImage[frameTable.length / 2];
    for (int n = 0, f = 0; n < images.length; ++n, f+= 2) {
      final int srcOffset, width, height;
      srcOffset = frameTable[f + 1];
      width = GfxUtil.readInt(pixelData, srcOffset);
      height = GfxUtil.readInt(pixelData, srcOffset + 4);
      final int[] pixels;
      final int[] palette = palettes[frameTable[f]];
      int offset = srcOffset + 8;
      pixels = new int[width * height + width];
      final int total = width * height;
      for (int i = 0; i < total; ++i) {
        pixels[i] = palette[pixelData[offset++] & 0xFF];
      }
      images[n] = new PixelImage(pixels, width, height);
    }
    return images;
  }

  private void readData(final InputStream inputStream) throws IOException {
    final DataInputStream in = new DataInputStream(inputStream);
    // read frame table
    int table_size = in.readInt();
    frameTable = new int[table_size << 1];
    int[] delta = new int[2];
    // Entries are delta-encoded against running totals. For example, deltas (0,0), (1,40), (0,52)
    // give entries (0,0), (1,40), (1,92).
    for (int offsets = table_size << 1, i = 0, palette_index = 0, data_offset = 0; i < offsets; i+= 2) {
      delta[0] = in.readInt();
      delta[1] = in.readInt();
      frameTable[i] = palette_index + delta[0];
      frameTable[i + 1] = data_offset + delta[1];
      palette_index+= delta[0];
      data_offset+= delta[1];
    }
    // read palettes
    palettes = new int[in.readInt()][];
    for (int p = 0, t; p < palettes.length; ++p) {
      int[] pal = new int[t = in.readInt()];
      for (int i = 0; i < t; ++i) {
        // Each palette colour is three RGB bytes, made fully opaque.
        pal[i] = 0xFF000000 | (in.readByte() & 0xFF) << 16 | (in.readByte() & 0xFF) << 8 | (in.readByte() & 0xFF);
      }
      // An optional alpha count follows. The first t entries have their 0xFF alpha replaced by the
      // alpha byte read, through an AND that keeps the RGB.
      if ((t = in.readInt()) > 0) {
        for (int i = 0; i < t; ++i) {
          pal[i]&= (in.readByte() & 0xFF) << 24 | 0xFFFFFF;
        }
      }
      palettes[p] = pal;
    }
    int b, t;
    final int size;
    size = in.readInt();
    /*
     * Read pixel data. A non-negative size stops reading once the buffer
     * is full; a negative size grows the buffer until end of stream.
     */
    t = size <= 0 ? 1024 : size;
    byte[] data = new byte[t];
    byte[] tempBuffer;
    b = 0;
    while ((t = in.read(data, b, data.length - b)) != -1) {
      if ((b+= t) == data.length) {
        if (size >= 0) break;
        /** Grow buffer. */
        tempBuffer = new byte[data.length * 3 / 2 + 1];
        System.arraycopy(data, 0, tempBuffer, 0, data.length);
        data = tempBuffer;
      }
    }
    pixelData = data;
  }

}

/**
 * Pixels are ARGB, row-major, width per row.
 */
public final class PixelImage {

  /** Pixels. */
  public int pixels[];
  /** Width of image. */
  public int width;
  /** Height of image. */
  public int height;

  public PixelImage(int[] pixels, int width, int height) {
    this.pixels = pixels;
    this.width = width;
    this.height = height;
  }

}

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Line breaking and measuring on the game's real small font, loaded by the MIDlet. */
public class BitmapFontTest {

    /**
     * Held as Object because the font's class lives in the MIDlet's class loader, so every call
     * goes through Emulator.call by reflection.
     */
    private static Object font;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        font = Emulator.get("smallFont");
    }

    private static int width(String s) throws Exception {
        return (Integer) Emulator.call(font, "measureWidth", s, 0, s.length());
    }

    private static int charWidth(char c) throws Exception {
        return (Integer) Emulator.call(font, "getCharWidth", c);
    }

    private static String[] wrap(String s, int width) throws Exception {
        return (String[]) Emulator.call(font, "wrapText", s, width);
    }

    @Test
    public void widthAddsSpacingBetweenCharactersOnly() throws Exception {
        assertEquals(0, width(""));
        // Two glyphs have exactly one gap between them, so "II" minus two glyph widths is the
        // font's spacing, whatever it is.
        int spacing = width("II") - 2 * charWidth('I');
        assertTrue(spacing >= 0);
        // Three characters have two gaps: spacing comes only between characters, never after the
        // last one.
        assertEquals(charWidth('A') + charWidth('B') + charWidth('C') + 2 * spacing, width("ABC"));
        // A character without a glyph takes a full cell; the line break takes none.
        assertEquals((Integer) Emulator.call(font, "getMaxWidth"), (Integer) charWidth('~'));
        assertEquals(0, charWidth('%'));
        assertEquals(12, (int) (Integer) Emulator.call(font, "getMaxHeight"));
    }

    @Test
    public void wrappingBreaksAtSpacesAndAtTheBreakCharacter() throws Exception {
        assertArrayEquals(new String[] {"ONE", "TWO THREE"}, wrap("ONE%TWO THREE%", 240));
        // Two words that do not fit together: the space between them is dropped.
        assertArrayEquals(new String[] {"ABC", "ABC"}, wrap("ABC ABC", width("ABC") + 2));
        // Leading spaces of a line are skipped.
        assertArrayEquals(new String[] {"A"}, wrap("   A", 240));
        // A word wider than a line is split between characters.
        String[] parts = wrap("ABCDEFGHIJ", width("ABCD"));
        assertEquals("ABCD", parts[0]);
        assertEquals("ABCDEFGHIJ", parts[0] + parts[1] + parts[2]);
    }

    @Test
    public void linesAreDrawnCentredOnTheGivenX() throws Exception {
        Image image = Image.createImage(240, 40);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 40);
        g.setColor(0xFFFFFF);
        // 17 equals Graphics.TOP | Graphics.HCENTER (16 + 1); x is 40 and y is 0.
        Emulator.call(font, "drawLines", g, new String[] {"WW"}, 40, 0, 17);
        int[] pixels = new int[240 * 40];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 40);
        int left = 240, right = -1;
        for (int i = 0; i < pixels.length; ++i) {
            // getRGB returns ARGB with the alpha set, so the black background reads 0xFF000000;
            // only the colour bits are tested.
            if ((pixels[i] & 0xFFFFFF) != 0) {
                left = Math.min(left, i % 240);
                right = Math.max(right, i % 240);
            }
        }
        // One pixel of slack on each side, because half the width is rounded down and the ink need
        // not fill the glyph cells.
        assertTrue(left >= 40 - width("WW") / 2 - 1 && right <= 40 + width("WW") / 2 + 1);
    }
}

/*
 * Opens the high-score, about and options screens from the main menu by key presses and checks
 * what each shows, with the tests sharing one MIDlet in name order. A listener registered on
 * MicroEmulator's Message collects the texts the host shows, which is how the link from the about
 * screen is seen to reach the host. open() presses RIGHT until the menu index matches, waiting for
 * the title each time, then presses FIRE and waits for the screen's state with the curtain open.
 * The options test restarts the MIDlet on the same record store to read the stored toggles back.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** High scores, about and options, entered from the main menu by keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuScreensTest {

    /**
     * The host's thread fills this list and the test thread reads it, so both sides lock it.
     */
    private static final List<String> messages = new ArrayList<String>();

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                synchronized (messages) {
                    messages.add(text);
                }
            }
        });
    }

    /** From the main menu, RIGHT to the entry, then FIRE; waits for the screen's state. */
    private static void open(int entry, int screen) throws Exception {
        while (Emulator.getInt("menuIndex") != entry) {
            Emulator.press(Emulator.RIGHT);
            Emulator.title();
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(screen, 10000);
    }

    @Test
    public void a_highScoresShowTheStoredTableAndSlideOutWithTheirScores() throws Exception {
        Vector<Object> names = new Vector<Object>(Arrays.asList("ACE", "BOB", "CAT"));
        Vector<Object> scores = new Vector<Object>(Arrays.asList(300, 200, 100));
        // The table is stored before the screen opens, and the screen is expected to load it.
        Emulator.call(null, "saveHighScores", names, scores);
        open(2, 400);
        assertEquals(names, Emulator.get("highScoreNames"));
        assertEquals(scores, Emulator.get("highScores"));

        // Right after SOFT_LEFT, the type-305 rows with field 5 set to 1 are the ones sliding out,
        // each carrying its score in field 11 in table order.
        Emulator.press(Emulator.SOFT_LEFT);
        List<Integer> leaving = new ArrayList<Integer>();
        for (int[] row : Emulator.rows(305)) {
            if (row[5] == 1) {
                leaving.add(row[11]);
            }
        }
        assertEquals(Arrays.asList(300, 200, 100), leaving);
        Emulator.waitState(10, 10000);
        // Leaving returns to the menu on the entry that opened the screen.
        assertEquals(2, Emulator.getInt("menuIndex"));
    }

    @Test
    public void b_aboutOpensEachTextAndHandsTheLinkToTheHost() throws Exception {
        // About is entry 5 and opens state 600; its own list starts at index 0, and DOWN moves on
        // to the next text.
        open(5, 600);
        int[] screens = {601, 602, 603};
        // These are the string indexes of the texts shown on screens 601, 602 and 603, in that
        // order.
        int[] texts = {38, 37, 42};
        for (int i = 0; i < 3; ++i) {
            assertEquals(i, Emulator.getInt("menuIndex"));
            Emulator.press(Emulator.FIRE);
            Emulator.waitState(screens[i], 10000);
            final String text = Emulator.string(texts[i]);
            // The comparison is by reference, so lastText must be that very element of strings.
            Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() throws Exception {
                    return Emulator.get("lastText") == text;
                }
            }, 5000);
            if (i == 0) {
                // The first text is longer than the screen: DOWN scrolls it by a line, UP back.
                int top = Emulator.getInt("cursorPos");
                Emulator.press(Emulator.DOWN);
                assertTrue(Emulator.getInt("cursorPos") < top);
                Emulator.press(Emulator.UP);
                Emulator.press(Emulator.UP);
                assertEquals(top, Emulator.getInt("cursorPos"));
                // Held, DOWN stops once the last line is on screen.
                Emulator.hold(Emulator.DOWN, 3000);
                Object large = Emulator.get("largeFont");
                int lines = ((String[]) Emulator.get("wrappedLines")).length;
                // bottom is the y just under the last wrapped line, that is the top plus the
                // height of all the lines; on the 320 px screen it must be on screen and less than
                // one line height above the edge.
                int bottom = Emulator.getInt("cursorPos") + (Integer) Emulator.call(large, "rangeHeight", 0, lines);
                assertTrue(bottom <= 320 && bottom > 320 - (Integer) Emulator.call(large, "getMaxHeight"));
            }
            if (i == 2) {
                // On the third text SOFT_RIGHT hands the link to the host, which reports it
                // through Message, and the reported text is expected to end with string 32.
                Emulator.press(Emulator.SOFT_RIGHT);
                Emulator.waitFor(new Emulator.Condition() {
                    public boolean holds() throws Exception {
                        synchronized (messages) {
                            return !messages.isEmpty();
                        }
                    }
                }, 5000);
                assertTrue(messages.get(0).endsWith(Emulator.string(32)));
            }
            Emulator.press(Emulator.SOFT_LEFT);
            Emulator.waitState(600, 10000);
            // DOWN moves the about list on to the next text for the next pass of the loop.
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitState(10, 10000);
        assertEquals(5, Emulator.getInt("menuIndex"));
    }

    /** The ON/OFF string index shown beside an options label while the rows slide. */
    private static int valueBeside(int label) throws Exception {
        // A label row and its value row share a y in field 3, so the value is the other type-304
        // row at the label's y; field 11 holds the string index in both.
        List<int[]> rows = Emulator.rows(304);
        for (int[] labelRow : rows) {
            for (int[] value : rows) {
                if (labelRow[11] == label && value[3] == labelRow[3] && value != labelRow) {
                    return value[11];
                }
            }
        }
        throw new AssertionError("no row for " + label);
    }

    @Test
    public void c_optionsStoreTheToggleAndShowItAfterARestart() throws Exception {
        open(3, 300);
        assertTrue((Boolean) Emulator.get("sfxOn"));
        // DOWN selects the second options row and FIRE flips it, and the check that follows shows
        // it is sfxOn.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertFalse((Boolean) Emulator.get("sfxOn"));
        Emulator.press(Emulator.SOFT_LEFT);
        // This is read right after SOFT_LEFT while the rows slide out, and the value beside label
        // 11 is string 13, the same one expected after the restart.
        assertEquals(13, valueBeside(11));
        Emulator.waitState(10, 10000);

        // The restart keeps the record store, so the stored options are read back on start.
        Emulator.restart();
        assertFalse((Boolean) Emulator.get("sfxOn"));
        assertFalse((Boolean) Emulator.get("musicOn"));
        while (Emulator.getInt("menuIndex") != 3) {
            Emulator.press(Emulator.RIGHT);
            Emulator.title();
        }
        Emulator.press(Emulator.FIRE);
        // This waits only for rows of type 304 to appear, not for state 300, so the values are
        // read while the rows are still sliding in.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return !Emulator.rows(304).isEmpty();
            }
        }, 10000);
        assertEquals(13, valueBeside(11));
        // Label 9 is expected to show string 13 as well, matching the musicOn value that is off.
        assertEquals(13, valueBeside(9));
        Emulator.waitState(300, 10000);
    }
}

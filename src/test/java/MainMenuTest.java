/*
 * Checks the main menu on a freshly emptied record store, in name order on one MIDlet: the state
 * after loading, stepping through the entries with RIGHT and LEFT, and EXIT ending the MIDlet.
 * Titles are compared with their spaces removed, the same way title() reads the letter rows back.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, the main menu's LEFT/RIGHT cycle and exit, on a new record store (no saved game). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void a_loadingEndsInTheMainMenuWithItsTitle() throws Exception {
        assertEquals(10, Emulator.state());
        // Index 1 is new game, and index 0, continue, is passed over because no game is saved.
        assertEquals(1, Emulator.getInt("menuIndex"));
        assertEquals("NEWGAME", Emulator.title());
        assertFalse(Emulator.rows(308).isEmpty());
    }

    @Test
    public void b_leftAndRightCycleTheEntriesSkippingContinue() throws Exception {
        String[] expected = {null, "NEW GAME", "HIGH SCORES", "OPTIONS", "EXIT", "ABOUT"};
        // Each press is followed by title(), which waits until the title stands still; a press
        // sent while the menu item still moves could be lost.
        for (int i = 2; i <= 5; ++i) {
            Emulator.press(Emulator.RIGHT);
            assertEquals(i, Emulator.getInt("menuIndex"));
            assertEquals(expected[i].replace(" ", ""), Emulator.title());
        }
        // Past the last entry comes new game again: continue needs a saved game.
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, Emulator.getInt("menuIndex"));
        Emulator.title();
        // LEFT from new game wraps round to the last entry, 5.
        Emulator.press(Emulator.LEFT);
        assertEquals(5, Emulator.getInt("menuIndex"));
        assertEquals("ABOUT", Emulator.title());
        Emulator.press(Emulator.LEFT);
        assertEquals(4, Emulator.getInt("menuIndex"));
        assertEquals("EXIT", Emulator.title());
    }

    @Test
    public void c_exitDestroysTheMidlet() throws Exception {
        // The current MIDlet is kept because Emulator.midlet() no longer returns it once EXIT has
        // destroyed it.
        final Object game = Emulator.midlet();
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.midlet() != game;
            }
        }, 5000);
        // The canvas's static gameThread is read through the old class loader and is expected to
        // have been cleared.
        assertNull(Emulator.get("gameThread"));
    }
}

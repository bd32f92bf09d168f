/*
 * Drives one game to its end through lost lives, with JUnit running the tests in name order on one
 * shared MIDlet, so each test picks up the game where the last one left it. The setup stores a
 * three-entry high-score table and then starts play. Test a costs a life, test b ends the game
 * with a tying score and enters a name, and test c ends a fresh game with invaders at the bottom.
 * shootAtShip puts an enemy shot just above the ship, but only once the ship has stopped blinking,
 * so that the shot can land.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Death, game over with and without a new high score, and name entry. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameOverTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        // The table is stored before the first game, so a score of 200 later ties its second entry
        // and the third test's score stays below the table.
        Emulator.call(null, "saveHighScores", new Vector<Object>(Arrays.asList("ACE", "BOB", "CAT")),
                new Vector<Object>(Arrays.asList(300, 200, 100)));
        Emulator.newGame();
    }

    /** An enemy shot, as an invader fires it, just above the ship. */
    private static void shootAtShip() throws Exception {
        // playerState[0] is 1 once the ship no longer blinks; both a respawn and shield() leave it
        // higher, and a shot fired before then would not cost a life.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.player()[0] == 1;
            }
        }, 10000);
        // 20 << 10 is 20 px in the 10-bit fixed point the positions use, so the shot starts 20 px
        // above the ship.
        Emulator.call(null, "spawnShot", Emulator.player()[2], Emulator.player()[3] - (20 << 10), 18, 21);
    }

    @Test
    public void a_aHitCostsALifeAndTheShipReturnsBlinking() throws Exception {
        // Weapon level 3 is set so the hit can be seen to drop it back to 1.
        Emulator.player()[7] = 3;
        shootAtShip();
        Emulator.waitState(205, 3000);
        assertEquals(1, Emulator.player()[7]);
        Emulator.waitState(200, 5000);
        assertEquals(1, Emulator.getInt("lives"));
        assertTrue(Emulator.player()[0] > 1);
    }

    @Test
    public void b_aScoreThatBeatsTheTableGoesToNameEntryAndIsStored() throws Exception {
        // With no lives left the hit ends the game, and 200 equals the table's second score, so it
        // still gets into the table.
        Emulator.set("lives", 0);
        Emulator.set("score", 200);
        shootAtShip();
        // The game passes through state 204 before it reaches the name-entry state 399, and the
        // longer wait covers that screen.
        Emulator.waitState(204, 5000);
        Emulator.waitState(399, 15000);
        // DOWN steps the letter on, RIGHT moves the cursor, FIRE stores the name.
        StringBuffer name = (StringBuffer) Emulator.get("nameBuffer");
        // hold rather than press, so that the letter steps at least once; only that it left 'A' is
        // checked, because the number of steps depends on the ticks.
        Emulator.hold(Emulator.DOWN, 300);
        assertTrue(name.charAt(0) > 'A');
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, Emulator.getInt("cursorPos"));
        Emulator.hold(Emulator.UP, 300);
        assertTrue(name.charAt(1) != 'A');
        String entered = name.toString();
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(10, 10000);
        // A tie goes below the older entry.
        Emulator.call(null, "loadHighScores");
        assertEquals(Arrays.asList("ACE", "BOB", entered, "CAT"), Emulator.get("highScoreNames"));
        assertEquals(Arrays.asList(300, 200, 200, 100), Emulator.get("highScores"));
        // No game to continue: the saved game is emptied and the menu skips continue.
        assertEquals(Integer.MIN_VALUE, Emulator.getInt("lives"));
        // Record 3 still exists but is empty, and RecordStore.getRecord returns null for an empty
        // record.
        RecordStore store = RecordStore.openRecordStore("Invaders", false);
        assertNull(store.getRecord(3));
        store.closeRecordStore();
    }

    @Test
    public void c_invadersAtTheLineEndTheGameAndALowScoreGoesToTheMenu() throws Exception {
        Emulator.newGame();
        // A new game sets lives to 2 again, replacing the Integer.MIN_VALUE that the last end
        // left.
        assertEquals(2, Emulator.getInt("lives"));
        int[] invader = Emulator.rows(201).get(0);
        invader[3] = 270 << 10;
        Emulator.waitState(204, 5000);
        Emulator.waitState(10, 15000);
        // Nothing is left to continue, so the menu opens on new game rather than on continue.
        assertEquals(1, Emulator.getInt("menuIndex"));
        assertEquals("NEWGAME", Emulator.title());
        Emulator.call(null, "loadHighScores");
        // The table from test b is unchanged because this game's score did not reach it.
        assertEquals(Arrays.asList(300, 200, 200, 100), Emulator.get("highScores"));
    }
}

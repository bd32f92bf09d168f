/*
 * Moves one game through its levels with the wave-clearing digit code 25933 and checks what the
 * levels bring, with the tests sharing the game in name order. clearWave keeps the ship shielded,
 * types the code and then polls until the given level is reached, play (state 200) is back and
 * slideSpeed is 0. Test a checks bunkers and the level-3 boss, test b checks the last levels, the
 * end text and the return to the menu, and test c starts a new game to watch the boss fire.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Levels reached with the wave-clearing code: bunkers, the boss of every fourth level, the end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelsTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.newGame();
    }

    private static void clearWave(int nextLevel) throws Exception {
        // The shield keeps an enemy shot from ending the game while the level changes.
        Emulator.shield();
        Emulator.type("25933");
        // All three conditions must hold: the level number changes before play resumes, and keys
        // sent while the curtain still slides are dropped.
        while (Emulator.getInt("level") != nextLevel || Emulator.state() != 200
                || Emulator.getInt("slideSpeed") != 0) {
            Thread.sleep(20);
        }
    }

    @Test
    public void a_everyFourthLevelEndsWithABossAndGetsNewBunkers() throws Exception {
        // Pausing with SOFT_RIGHT stops the ticks while the bunkers are cleared from the pool, and
        // FIRE on the pause menu resumes play.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.call(Emulator.gameClass("GameUtils"), "clearType", Emulator.get("spriteList"), 204);
        Emulator.press(Emulator.FIRE);
        // Level 1 starts with no bunkers, because new ones come only with every fourth level, as
        // the 15 counted after level 4 show.
        clearWave(1);
        assertEquals(0, Emulator.rows(204).size());
        clearWave(2);
        clearWave(3);
        // Clearing level 3 calls up the boss in state 201 instead of the next level.
        Emulator.shield();
        Emulator.type("25933");
        Emulator.waitState(201, 5000);
        assertEquals(1, Emulator.rows(212).size());
        // Field 11 of the single boss row is expected to be 8, written here as 3 + 5 with 3 being
        // the level just cleared.
        assertEquals(3 + 5, Emulator.rows(212).get(0)[11]);
        clearWave(4);
        assertEquals(15, Emulator.rows(204).size());
    }

    @Test
    public void b_afterTheLastMapBlockTwoBossesThenTheEndTextThenTheHighScoreCheck() throws Exception {
        // Thirteen entries of 1000 fill the table with scores this game is not expected to beat,
        // so the end leads to the main menu.
        Vector<Object> names = new Vector<Object>();
        Vector<Object> scores = new Vector<Object>();
        for (int i = 0; i < 13; ++i) {
            names.addElement("ACE");
            scores.addElement(1000);
        }
        Emulator.call(null, "saveHighScores", names, scores);
        // Level 19 is set directly: clearing it brings one boss, and clearing that boss reaches
        // level 20, state 210, with two bosses.
        Emulator.set("level", 19);
        Emulator.shield();
        Emulator.type("25933");
        Emulator.waitState(201, 5000);
        Emulator.shield();
        Emulator.type("25933");
        Emulator.waitState(210, 15000);
        assertEquals(20, Emulator.getInt("level"));
        assertEquals(2, Emulator.rows(212).size());
        // Both stand one height above the lines that announce them, at 80 px.
        for (int[] boss : Emulator.rows(212)) {
            assertEquals((80 << 10) - boss[9], boss[3]);
        }
        Emulator.shield();
        Emulator.type("25933");
        Emulator.waitState(211, 5000);
        String end = Emulator.string(36);
        // One row of type 228 is expected for each '%', the font's line break, in string 36, so
        // each line of the end text gets its own row.
        assertEquals(end.length() - end.replace("%", "").length(), Emulator.rows(228).size());
        // The score does not beat the table: back to the main menu, with no game to continue.
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(10, 10000);
        assertEquals(1, Emulator.getInt("menuIndex"));
        assertEquals("NEWGAME", Emulator.title());
        assertTrue(Emulator.rows(204).isEmpty());
        assertEquals(-1, Emulator.getInt("lives"));
    }

    @Test
    public void c_theBossFiresSideShotsFromBothEdges() throws Exception {
        // A new game replaces the finished one, and level 3 is set so that the next clearance
        // brings a single boss.
        Emulator.newGame();
        Emulator.set("level", 3);
        Emulator.shield();
        Emulator.type("25933");
        Emulator.waitState(201, 5000);
        int[] boss = Emulator.rows(212).get(0);
        // Shots are tracked by array identity: a row is counted once while it stays among the
        // type-213 shots, and retainAll forgets rows that left, so a reused row counts again.
        Set<int[]> seen = new HashSet<int[]>();
        boolean left = false, right = false;
        long end = System.currentTimeMillis() + 30000;
        while (!(left && right) && System.currentTimeMillis() < end) {
            Emulator.shield();
            List<int[]> shots = Emulator.rows("enemySprites", 213);
            for (int[] shot : shots) {
                if (seen.add(shot)) {
                    // A shot counts for a side when its x lies left or right of the boss's x.
                    left |= shot[2] < boss[2];
                    right |= shot[2] > boss[2];
                }
            }
            seen.retainAll(shots);
            Thread.sleep(5);
        }
        assertTrue(left);
        assertTrue(right);
    }
}

/*
 * Plays one game through key presses and direct writes to fields, in name order, with each test
 * carrying on the game the previous one left. The setup starts a new game and shields the ship.
 * Helpers count the invaders of types 201 to 203, wait until the player's shots are gone, fire one
 * volley while counting its shots, and steer the ship under a target invader. The tests cover
 * moving and volleys, scoring and the energy bar, the march, pickups, the mega beam, digit codes,
 * and the pause menu with quitting. The last test continues after a restart and compares the game
 * with the values that test g saved.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One game played through keys: the wave, shooting and scoring, the march, pickups, the mega beam,
 * digit codes, the pause menu, quitting, and continuing after a restart.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.newGame();
        // The shield keeps enemy fire from ending the game; tests that run long or start a new
        // wave shield the ship again.
        Emulator.shield();
    }

    /**
     * Types 201, 202 and 203 are the three invader kinds, worth 1, 3 and 5 points as test b
     * checks.
     */
    private static int invaders() throws Exception {
        return Emulator.rows(201).size() + Emulator.rows(202).size() + Emulator.rows(203).size();
    }

    private static void waitNoShots() throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                // Effect sprites of type 211 are the player's shots, and playerState[9] must also
                // have dropped to 0 or below before the next volley is fired.
                return Emulator.rows("effectSprites", 211).isEmpty() && Emulator.player()[9] <= 0;
            }
        }, 5000);
    }

    /** Fires one volley; returns the number of shots and, second, how many go straight up. */
    private static int[] volley() throws Exception {
        waitNoShots();
        // FIRE is pressed directly rather than through Emulator.press, so that the sampling loop
        // below runs while the key is held.
        org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(Emulator.FIRE);
        int[] most = {0, 0};
        // Samples for 250 ms without sleeping and keeps the largest number of shots seen at once;
        // straight shots (field 5 zero) are recounted only when that number grows, so both values
        // come from the same moment.
        long end = System.currentTimeMillis() + 250;
        while (System.currentTimeMillis() < end) {
            List<int[]> shots = Emulator.rows("effectSprites", 211);
            if (shots.size() > most[0]) {
                most[0] = shots.size();
                most[1] = 0;
                for (int[] shot : shots) {
                    most[1] += shot[5] == 0 ? 1 : 0;
                }
            }
        }
        display.keyReleased(Emulator.FIRE);
        return most;
    }

    @Test
    public void a_theWaveComesFromTheMapAndTheShipMovesAndShoots() throws Exception {
        // The letter rows of type 225 spell string 16 followed by the level number shown, which is
        // level + 1.
        assertEquals(Emulator.string(16) + " 1", Emulator.letters(225));
        assertEquals(0, Emulator.getInt("level"));
        // The first map gives 18, 18 and 9 invaders, 45 in all, and test f checks that total again
        // on the next wave.
        assertEquals(18, Emulator.rows(201).size());
        assertEquals(18, Emulator.rows(202).size());
        assertEquals(9, Emulator.rows(203).size());
        assertEquals(15, Emulator.rows(204).size());
        int x = Emulator.player()[2];
        Emulator.press(Emulator.LEFT);
        assertTrue(Emulator.player()[2] < x);
        x = Emulator.player()[2];
        Emulator.press(Emulator.RIGHT);
        assertTrue(Emulator.player()[2] > x);
        // Weapon level n fires n shots; odd levels add one straight up.
        for (int weapon = 1; weapon <= 5; ++weapon) {
            // Weapon level is playerState[7]; for example, level 3 is expected to give three shots
            // with one going straight up, and level 4 four shots with none straight up.
            Emulator.player()[7] = weapon;
            assertArrayEquals(new int[] {weapon, weapon % 2}, volley());
        }
        // The weapon is set back to 1 so that later volleys are single shots.
        Emulator.player()[7] = 1;
    }

    @Test
    public void b_hitsScoreByTypeAndFillTheEnergyAMissEmptiesIt() throws Exception {
        // The wave marches right first: the left edge is clear. A shot that leaves the top empties
        // the bar, unless it is full.
        Emulator.hold(Emulator.LEFT, 1500);
        // Energy is playerState[8], and 10 is full: a miss leaves 10 as it is, but empties 5 to 0.
        Emulator.player()[8] = 10;
        volley();
        waitNoShots();
        assertEquals(10, Emulator.player()[8]);
        Emulator.player()[8] = 5;
        volley();
        waitNoShots();
        assertEquals(0, Emulator.player()[8]);
        // Moves the ship back right so that aim() starts near the wave.
        Emulator.hold(Emulator.RIGHT, 800);

        for (int[] invader : invaderRows()) {
            invader[7] = 1;
        }
        boolean[] killed = new boolean[3];
        // Up to 15 volleys are fired, stopping early once both types 201 and 202 have lost an
        // invader; type 203 is counted but not required.
        for (int i = 0; i < 15 && !(killed[0] && killed[1]); ++i) {
            int[] before = {Emulator.rows(201).size(), Emulator.rows(202).size(), Emulator.rows(203).size()};
            int score = Emulator.getInt("score");
            int energy = Emulator.player()[8];
            aim();
            volley();
            // Enemy shots take player shots they meet, so they are cleared while the volley flies.
            Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() throws Exception {
                    // resetRows runs on every poll of the wait, every 20 ms, until the last player
                    // shot is gone.
                    Emulator.call(Emulator.gameClass("GameUtils"), "resetRows", Emulator.get("enemySprites"));
                    return Emulator.rows("effectSprites", 211).isEmpty();
                }
            }, 5000);
            int[] after = {Emulator.rows(201).size(), Emulator.rows(202).size(), Emulator.rows(203).size()};
            // The points follow from the counts: for example, two 201s and one 203 gone give 2 + 0
            // + 5 = 7.
            int points = (before[0] - after[0]) + 3 * (before[1] - after[1]) + 5 * (before[2] - after[2]);
            assertEquals(points, Emulator.getInt("score") - score);
            for (int t = 0; t < 3; ++t) {
                killed[t] |= after[t] < before[t];
            }
            // Energy is checked only while play goes on: a scoring volley adds one up to 10, so 9
            // becomes 10 and 10 stays 10.
            if (Emulator.state() == 200 && points > 0) {
                assertEquals(Math.min(energy + 1, 10), Emulator.player()[8]);
            }
        }
        assertTrue(killed[0] && killed[1]);
    }

    private static List<int[]> invaderRows() throws Exception {
        List<int[]> all = new ArrayList<int[]>(Emulator.rows(201));
        all.addAll(Emulator.rows(202));
        all.addAll(Emulator.rows(203));
        return all;
    }

    @Test
    public void c_invadersMarchToAWallThenDropAndTurn() throws Exception {
        // The array is the live pool row, so its fields change as the game moves the invader.
        final int[] invader = invaderRows().get(0);
        final int[] y = new int[1];
        final List<Integer> xs = new ArrayList<Integer>();
        // Watched up to a drop; again up to the next one if the row had not marched before it.
        while (xs.size() < 2) {
            xs.clear();
            y[0] = invader[3];
            Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() throws Exception {
                    // Each new x is recorded as it changes, and the wait ends when y changes, that
                    // is at a drop.
                    if (xs.isEmpty() || xs.get(xs.size() - 1) != invader[2]) {
                        xs.add(invader[2]);
                    }
                    return invader[3] != y[0];
                }
            }, 20000);
        }
        // The direction of the march before the drop is the sign of the last x minus the first.
        int direction = Integer.signum(xs.get(xs.size() - 1) - xs.get(0));
        // The drop is a quarter cell (17 px cells: 4 px), and the row then marches the other way.
        assertEquals(4 << 10, invader[3] - y[0]);
        // After the drop, the next change of x must go the opposite way.
        final int x = invader[2];
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return invader[2] != x;
            }
        }, 5000);
        assertEquals(-direction, Integer.signum(invader[2] - x));
    }

    /** Puts a pickup just above the ship, as a bonus invader drops it, and waits until it is caught. */
    private static void catchPickup(int type, int image) throws Exception {
        // Explosions and orbs take rows of the pool too; kills make room.
        while ((Integer) Emulator.call(Emulator.gameClass("GameUtils"), "countFree", Emulator.get("spriteList")) < 4) {
            aim();
            volley();
            waitNoShots();
        }
        // The pickup's size is taken from the sprite image it uses, converted to the same fixed
        // point of 1024 per pixel.
        Object sprites = Emulator.get("sprites");
        int w = (Integer) Emulator.call(java.lang.reflect.Array.get(sprites, image), "getWidth") << 10;
        int h = (Integer) Emulator.call(java.lang.reflect.Array.get(sprites, image), "getHeight") << 10;
        int cell = Emulator.getInt("cellWidth");
        // Paused, so that the game's own tick does not take the same free row at once.
        Emulator.press(Emulator.SOFT_RIGHT);
        // The row starts 20 px above the ship; true takes the row from the far end of the pool,
        // and -1 means the pool is full, hence the assert.
        int row = (Integer) Emulator.call(Emulator.gameClass("GameUtils"), "allocateSlot", Emulator.get("spriteList"), 1, image,
                Emulator.player()[2], Emulator.player()[3] - (20 << 10), 3, 3276, type, 0, w, h, cell << 8,
                cell << 6, true);
        assertTrue(row >= 0);
        // FIRE on the pause menu, which is at index 0, resumes play.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                // The pickup counts as caught once no row of any of the three pickup types is
                // left.
                return Emulator.rows(221).isEmpty() && Emulator.rows(222).isEmpty() && Emulator.rows(223).isEmpty();
            }
        }, 5000);
    }

    @Test
    public void d_bonusInvadersDropPickupsThatGiveLivesWeaponsAndOrbs() throws Exception {
        for (int[] invader : invaderRows()) {
            // Field 5 is set to 1 on every invader so that kills drop pickups, and set back to 0
            // once one appears; the test then waits until every pickup has left the pool.
            invader[5] = 1;
        }
        for (int i = 0; i < 20 && Emulator.rows(221).size() + Emulator.rows(222).size() + Emulator.rows(223).size() == 0;
                ++i) {
            aim();
            volley();
            waitNoShots();
        }
        assertTrue(Emulator.rows(221).size() + Emulator.rows(222).size() + Emulator.rows(223).size() > 0);
        for (int[] invader : invaderRows()) {
            invader[5] = 0;
        }
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.rows(221).size() + Emulator.rows(222).size() + Emulator.rows(223).size() == 0;
            }
        }, 10000);

        // With lives at 2 a life pickup makes 3, and a second one still leaves 3.
        Emulator.set("lives", 2);
        catchPickup(221, 32);
        assertEquals(3, Emulator.getInt("lives"));
        catchPickup(221, 32);
        assertEquals(3, Emulator.getInt("lives"));
        // Weapon 4 goes up to 5 with a weapon pickup and stays at 5 after another.
        Emulator.player()[7] = 4;
        catchPickup(223, 40);
        assertEquals(5, Emulator.player()[7]);
        catchPickup(223, 40);
        assertEquals(5, Emulator.player()[7]);
        Emulator.player()[7] = 1;

        // A set of orbs that still circles the ship blocks a new one: send it off first.
        Emulator.player()[8] = 0;
        // '#' sends off any orbs still circling from an earlier catch, since they would block the
        // new set.
        if (!Emulator.rows(219).isEmpty()) {
            Emulator.press('#');
        }
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.rows(219).isEmpty() && Emulator.rows("effectSprites", 220).isEmpty();
            }
        }, 10000);
        catchPickup(222, 33);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.rows("effectSprites", 220).size() > 0;
            }
        }, 2000);
        // After the catch, field 7 of the type-219 orb row is 1 while it circles the ship.
        assertEquals(1, Emulator.rows(219).get(0)[7]);
        // '#' sends the circling orbs off (below full energy); they are gone once they leave the top.
        Emulator.player()[8] = 0;
        Emulator.press('#');
        // After '#', field 7 is expected to be 2 or more.
        assertTrue(Emulator.rows(219).get(0)[7] >= 2);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.rows(219).isEmpty() && Emulator.rows("effectSprites", 220).isEmpty();
            }
        }, 10000);
    }

    /** Moves the ship under the lowest invader of its column, or else under the lowest of all. */
    private static void aim() throws Exception {
        // The search starts from the first invader; an invader counts as in the ship's column when
        // its x is within 8 px of the ship's x.
        int[] target = invaderRows().get(0);
        boolean column = false;
        for (int[] invader : invaderRows()) {
            boolean inColumn = Math.abs(invader[2] - Emulator.player()[2]) < 8 << 10;
            // An invader in the column wins over any outside it, and among those the lowest
            // (largest y) wins; before one in the column is found, the lowest overall wins. For
            // example, with one at y 50 outside the column and one at y 30 inside it, the one at
            // 30 is chosen.
            if (inColumn && (!column || invader[3] > target[3]) || !column && invader[3] > target[3]) {
                target = invader;
                column |= inColumn;
            }
        }
        int key = target[2] < Emulator.player()[2] ? Emulator.LEFT : Emulator.RIGHT;
        org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        long end = System.currentTimeMillis() + 3000;
        // The key is held until the ship is within 6 px of the target or 3 s have passed, and the
        // 2 ms poll keeps the ship from running far past it.
        while (Math.abs(target[2] - Emulator.player()[2]) > 6 << 10 && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        display.keyReleased(key);
    }

    @Test
    public void e_theMegaBeamKillsAtItsTipForFourTimesThePoints() throws Exception {
        // With no shots in flight, only the beam can change the score.
        waitNoShots();
        aim();
        // Full energy (10) lets UP fire the beam in state 202, and the beam empties the energy.
        Emulator.player()[8] = 10;
        List<int[]> before = invaderRows();
        int[] types = new int[before.size()];
        // The types are copied first because a row is reused once it is freed.
        for (int i = 0; i < types.length; ++i) {
            types[i] = before.get(i)[6];
        }
        int score = Emulator.getInt("score");
        Emulator.press(Emulator.UP);
        assertEquals(202, Emulator.state());
        Emulator.waitState(200, 10000);
        assertEquals(0, Emulator.player()[8]);
        int points = 0;
        for (int i = 0; i < types.length; ++i) {
            // A freed row is empty or holds something else by now, such as an explosion.
            if (before.get(i)[0] == -1 || before.get(i)[6] != types[i]) {
                // A beam kill scores four times the normal value; for example, a 202 gives 4 * 3 =
                // 12.
                points += 4 * new int[] {1, 3, 5}[types[i] - 201];
            }
        }
        assertTrue(points > 0);
        assertEquals(points, Emulator.getInt("score") - score);
    }

    @Test
    public void f_digitCodesShowCreditsAddALifeAndClearTheWave() throws Exception {
        // 06255 opens state 251, which FIRE leaves to go back to play; 35433 then adds a life, and
        // 25933 clears the wave at once.
        Emulator.type("06255");
        assertEquals(251, Emulator.state());
        Emulator.press(Emulator.FIRE);
        assertEquals(200, Emulator.state());
        int lives = Emulator.getInt("lives");
        Emulator.type("35433");
        assertEquals(lives + 1, Emulator.getInt("lives"));
        Emulator.type("25933");
        assertEquals(0, invaders());
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.getInt("level") == 1;
            }
        }, 15000);
        Emulator.waitState(200, 10000);
        Emulator.shield();
        // The next wave again has 45 invaders.
        assertEquals(45, invaders());
    }

    /**
     * Reads a record as big-endian ints of 4 bytes each, the way DataInputStream reads them; any
     * trailing bytes past a multiple of 4 are left out.
     */
    private static int[] readInts(RecordStore store, int record) throws Exception {
        byte[] data = store.getRecord(record);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int[] values = new int[data.length / 4];
        for (int i = 0; i < values.length; ++i) {
            values[i] = in.readInt();
        }
        return values;
    }

    private static int[] bunkers() throws Exception {
        List<int[]> rows = Emulator.rows(204);
        // Laid out the way record 4 is expected to be: the count first, then four fields per
        // bunker; for example, two bunkers give 1 + 8 = 9 ints.
        int[] values = new int[1 + 4 * rows.size()];
        values[0] = rows.size();
        for (int i = 0; i < rows.size(); ++i) {
            int[] row = rows.get(i);
            System.arraycopy(new int[] {row[1], row[2], row[3], row[7]}, 0, values, 1 + 4 * i, 4);
        }
        return values;
    }

    private static int[] game() throws Exception {
        return new int[] {Emulator.getInt("level"), Emulator.getInt("lives"), Emulator.getInt("score"),
                Emulator.player()[7]};
    }

    /**
     * Filled by test g and compared in test h after the restart; they are static because JUnit
     * creates a new instance for each test.
     */
    private static int[] savedGame, savedBunkers;

    @Test
    public void g_pauseMenuResumesTogglesAndQuitsWithTheGameSaved() throws Exception {
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(250, Emulator.state());
        Emulator.press(Emulator.FIRE);
        assertEquals(200, Emulator.state());
        // The host hiding the game pauses it too.
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        Emulator.waitState(250, 2000);
        // In the pause menu, index 2 toggles music and index 3 sound effects; here music turns on
        // and sound effects turn off.
        Emulator.press(Emulator.RIGHT);
        assertEquals(2, Emulator.getInt("menuIndex"));
        Emulator.press(Emulator.FIRE);
        assertTrue((Boolean) Emulator.get("musicOn"));
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertFalse((Boolean) Emulator.get("sfxOn"));
        // Two LEFT presses go back to index 0, resume.
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        assertEquals(0, Emulator.getInt("menuIndex"));
        // Music on: the host may have no sound device, and play goes on all the same.
        Emulator.press(Emulator.FIRE);
        assertEquals(200, Emulator.state());
        int frame = Emulator.getInt("frameCounter");
        Thread.sleep(300);
        assertTrue(Emulator.getInt("frameCounter") > frame);

        // Weapon 3 is set so that the saved game holds a value different from the starting one.
        Emulator.player()[7] = 3;
        Emulator.press(Emulator.SOFT_RIGHT);
        // The values are read while the game is paused, so nothing moves between reading them and
        // the save.
        savedGame = game();
        savedBunkers = bunkers();
        // LEFT from index 0 wraps round to 4, quit.
        Emulator.press(Emulator.LEFT);
        assertEquals(4, Emulator.getInt("menuIndex"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(10, 10000);
        // With a game saved, the menu opens on continue at index 0.
        assertEquals(0, Emulator.getInt("menuIndex"));
        assertEquals("CONTINUE", Emulator.title());
        // Record 3: level, lives, score, weapon; record 4: the bunkers, count first.
        RecordStore store = RecordStore.openRecordStore("Invaders", false);
        assertArrayEquals(savedGame, readInts(store, 3));
        assertArrayEquals(savedBunkers, readInts(store, 4));
        store.closeRecordStore();
    }

    @Test
    public void h_continueBringsTheSavedGameBackAfterARestart() throws Exception {
        // restart destroys the MIDlet and starts it again on the same record store, so continue
        // must be offered once more.
        Emulator.restart();
        assertEquals(0, Emulator.getInt("menuIndex"));
        assertEquals("CONTINUE", Emulator.title());
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(200, 10000);
        // shield writes only playerState[0], so none of the compared values is touched.
        Emulator.shield();
        assertArrayEquals(savedGame, game());
        assertArrayEquals(savedBunkers, bunkers());
    }
}

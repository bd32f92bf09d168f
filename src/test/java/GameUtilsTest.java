import static org.junit.Assert.*;

import org.junit.Test;

/** The rules of GameUtils that the pools, collisions, homing shots and digit codes rest on. */
public class GameUtilsTest {

    private static int[][] pool(int rows) {
        int[][] pool = new int[rows][12];
        // resetRows frees every row.
        GameUtils.resetRows(pool);
        return pool;
    }

    @Test
    public void poolSlotsAreTakenFromEitherEndAndCountedByType() {
        int[][] pool = pool(3);
        // The last argument picks the end: false takes the first free row from the top, true the
        // first from the bottom.
        assertEquals(0, GameUtils.allocateSlot(pool, 1, 9, 10, 20, 3, 0, 204, 0, 0, 0, 0, 0, false));
        assertEquals(2, GameUtils.allocateSlot(pool, 1, 9, 30, 40, 3, 0, 217, 0, 0, 0, 0, 0, true));
        assertEquals(1, GameUtils.allocateSlot(pool, 0, 9, 50, 60, 3, 0, 217, 0, 0, 0, 0, 0, false));
        // In a full pool allocateSlot returns -1 and changes nothing.
        assertEquals(-1, GameUtils.allocateSlot(pool, 1, 9, 0, 0, 3, 0, 201, 0, 0, 0, 0, 0, false));
        assertEquals(30, pool[2][2]);
        assertEquals(217, pool[2][6]);
        assertEquals(0, GameUtils.countFree(pool));
        assertEquals(2, GameUtils.countType(pool, 217));
        assertEquals(1, GameUtils.indexOfFrom(pool, 0, 217));
        assertEquals(2, GameUtils.indexOfFrom(pool, 2, 217));
        // lastIndexOfFrom searches down from the given index: from 1 it finds row 1, and from 0 it
        // finds nothing.
        assertEquals(1, GameUtils.lastIndexOfFrom(pool, 1, 217));
        assertEquals(-1, GameUtils.lastIndexOfFrom(pool, 0, 217));

        // Everything but bunkers (204) goes, whatever type is passed.
        assertEquals(2, GameUtils.clearAllExceptType(pool, 201));
        assertEquals(2, GameUtils.countFree(pool));
        assertEquals(0, GameUtils.indexOfFrom(pool, 0, 204));
        assertEquals(1, GameUtils.clearType(pool, 204));
        assertEquals(-1, GameUtils.indexOfFrom(pool, 0, 204));
        assertEquals(3, GameUtils.countFree(pool));
    }

    @Test
    public void randomNumbersStayInTheirRange() {
        // A bound of zero or below gives 0 and does not throw.
        assertEquals(0, GameUtils.nextRandom(0));
        assertEquals(0, GameUtils.nextRandom(-5));
        boolean[] seen = new boolean[3];
        for (int i = 0; i < 2000; ++i) {
            int power = GameUtils.nextRandom(1024);
            assertTrue(power >= 0 && power < 1024);
            int other = GameUtils.nextRandom(3);
            assertTrue(other >= 0 && other < 3);
            seen[other] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
    }

    @Test
    public void rectanglesThatOnlyTouchDoNotIntersect() {
        assertTrue(GameUtils.intersects(0, 0, 10, 10, 9, 9, 10, 10));
        // Right and bottom edges are exclusive: a box at 0 with width 10 ends before 10.
        assertFalse(GameUtils.intersects(0, 0, 10, 10, 10, 0, 10, 10));
        assertFalse(GameUtils.intersects(0, 0, 10, 10, 0, 10, 10, 10));
        assertFalse(GameUtils.intersects(20, 0, 10, 10, 0, 0, 10, 10));
        // 3072 and 4096 are 3 px and 4 px in fixed point; the result is in whole pixels squared, 9
        // + 16 = 25.
        assertEquals(9 + 16, GameUtils.distanceSquared(3072, 4096, 0, 0));
    }

    @Test
    public void directionStepsAlongTheLongAxis() {
        // Straight down, 100 px: a whole pixel down per step; on the boundary the later octant wins.
        assertArrayEquals(new int[] {0, 1024, 4}, GameUtils.computeDirection(0, 0, 0, 100 << 10).clone());
        // Right and a little up: a pixel right, a fraction of one up.
        int[] step = GameUtils.computeDirection(0, 0, 100 << 10, -(50 << 10)).clone();
        assertEquals(1024, step[0]);
        // 50 px against 100 px is half a pixel up per step: -512.
        assertEquals(-512, step[1]);
        assertEquals(1, step[2]);
        // Up and to the left: octant 7.
        step = GameUtils.computeDirection(0, 0, -(50 << 10), -(100 << 10)).clone();
        assertEquals(-512, step[0]);
        assertEquals(-1024, step[1]);
        assertEquals(7, step[2]);
        // Under a pixel apart there is no direction.
        assertNull(GameUtils.computeDirection(0, 0, 100, 100));
    }

    @Test
    public void digitCodesMatchOneKeyAtATime() {
        // Codes are numbered by their position in the list: 0, 1 and 2.
        GameUtils.setSeparatorTokens("06255,35433,25933", ',');
        // 3543 is only a prefix of code 1, so the result is -1 while a match is still open.
        assertEquals(-1, type("3543"));
        assertEquals(1, GameUtils.matchToken('3'));
        // A release (0) has to come before the next digit.
        GameUtils.matchToken(0);
        assertEquals(0, type("06255"));
        // A held key repeats its code: the repeat is not a second digit.
        assertEquals(-1, GameUtils.matchToken('2'));
        // The repeat returns MIN_VALUE, and the match stays where it was, so the following '5'
        // still continues it.
        assertEquals(Integer.MIN_VALUE, GameUtils.matchToken('2'));
        assertEquals(-1, GameUtils.matchToken('5'));
        assertEquals(Integer.MIN_VALUE, GameUtils.matchToken('5'));
        // A digit that no code continues with starts over.
        assertEquals(Integer.MIN_VALUE, type("27"));
        assertEquals(2, type("25933"));
    }

    /** Types the digits with a release (0) after each, as the game's ticks see them. */
    private static int type(String digits) {
        // Empty input returns MIN_VALUE.
        int result = Integer.MIN_VALUE;
        for (int i = 0; i < digits.length(); ++i) {
            result = GameUtils.matchToken(digits.charAt(i));
            GameUtils.matchToken(0);
        }
        return result;
    }
}

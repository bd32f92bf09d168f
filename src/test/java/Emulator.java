import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: starts the MIDlet in MicroEmulator's headless host (large skin, built classes),
 * presses keys through the host's DisplayAccess, and reads or sets the canvas's fields through the
 * MIDlet's own class loader.
 */
final class Emulator {

    /**
     * Game keys as the host's device sends them; digit keys and '#' go as their character codes
     * instead (see type).
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Taken from the MIDlet's own class loader on every start, so its statics are those of the
     * running game.
     */
    private static Class<?> canvas;

    private Emulator() {
    }

    /** Record stores are files under target/rms, so that a restart finds what the last run stored. */
    private static final java.io.File HOME = new java.io.File("target/rms").getAbsoluteFile();

    static {
        // Set in a static initialiser so that it is in place before the host starts for the first
        // time.
        System.setProperty("user.home", HOME.getPath());
    }

    /** Starts the MIDlet on an empty record store and waits until the main menu is up. */
    static void start() throws Exception {
        delete(HOME);
        restart();
    }

    private static void delete(java.io.File file) {
        java.io.File[] files = file.listFiles();
        // listFiles gives null for a plain file or a missing directory, which ends the recursion
        // on the first run too.
        for (int i = 0; files != null && i < files.length; ++i) {
            delete(files[i]);
        }
        file.delete();
    }

    /** Ends a running MIDlet as the host does, then starts it again on the same record store. */
    static void restart() throws Exception {
        // On the very first start there is no MIDlet or canvas yet, so there is nothing to
        // destroy.
        if (midlet() != null && canvas != null) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
        Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "--rms", "file",
                "--appclasspath", "target/classes", "main"});
        // Looked up again after every start, so that a class held from the previous run is never
        // read.
        canvas = midlet().getClass().getClassLoader().loadClass("InvadersCanvas");
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                // State 10 is the main menu; waiting for the moving item to stop means the first
                // key a test sends finds a settled menu.
                return state() == 10 && !(Boolean) call("hasMovingMenuItem");
            }
        }, 20000);
    }

    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static Object get(String name) throws Exception {
        return field(name).get(null);
    }

    static int getInt(String name) throws Exception {
        return ((Integer) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    static int state() throws Exception {
        return getInt("state");
    }

    /** Calls a method of the canvas class (target null) or of one of the MIDlet's objects. */
    static Object call(Object target, String name, Object... args) throws Exception {
        // A null target calls a static method of the canvas; a Class target calls a static method
        // of that class; anything else calls an instance method.
        Class<?> type = target == null ? canvas : target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : type.getDeclaredMethods()) {
            // Matched by name and argument count only, and the first declared match wins.
            // Inherited methods are not searched. invoke unboxes the arguments.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object call(String name) throws Exception {
        return call(null, name);
    }

    static String string(int index) throws Exception {
        return ((String[]) get("strings"))[index];
    }

    /** One of the game's classes, as the MIDlet's class loader holds it. */
    static Class<?> gameClass(String name) throws Exception {
        return canvas.getClassLoader().loadClass(name);
    }

    /** The rows of spriteList of one type that are in use. */
    static java.util.List<int[]> rows(int type) throws Exception {
        return rows("spriteList", type);
    }

    /** The rows of a pool (spriteList, effectSprites, enemySprites) of one type that are in use. */
    static java.util.List<int[]> rows(String pool, int type) throws Exception {
        java.util.List<int[]> found = new java.util.ArrayList<int[]>();
        for (int[] row : (int[][]) get(pool)) {
            // A free row has -1 in column 0; column 6 holds the row's type.
            if (row[0] > -1 && row[6] == type) {
                found.add(row);
            }
        }
        return found;
    }

    /** Waits until the menu title stands still, then reads its letters (type 230) left to right. */
    static String title() throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return rows(232).isEmpty() && rows(233).isEmpty() && !(Boolean) call("hasMovingMenuItem");
            }
        }, 10000);
        return letters(230);
    }

    /** The text of the letter rows of one type, read left to right. */
    static String letters(int type) throws Exception {
        java.util.List<int[]> letters = rows(type);
        java.util.Collections.sort(letters, new java.util.Comparator<int[]>() {
            public int compare(int[] a, int[] b) {
                // Sorted by x (column 2); column 11 holds each letter's character code.
                return a[2] - b[2];
            }
        });
        StringBuilder text = new StringBuilder();
        for (int[] letter : letters) {
            text.append((char) letter[11]);
        }
        return text.toString();
    }

    private static Field field(String name) throws Exception {
        Field f = canvas.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Holds a key for 150 ms, so that one tick reads it, then releases it. */
    static void press(int key) throws Exception {
        hold(key, 150);
        // The pause after the release keeps a following press from running into this one.
        Thread.sleep(100);
    }

    /**
     * Holds a key at least this long and until two ticks have run: a tick that waits on the host
     * (a sound player that cannot open) would otherwise miss it.
     */
    static void hold(int key, long millis) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        // Capped at 5 s, so a stalled game fails later in the caller's wait and not here.
        long end = System.currentTimeMillis() + 5000;
        int ticks = 0;
        // Read before the sleep: all ticks during the sleep count as one change at most, so at
        // least one more tick runs while the key is held.
        int frame = getInt("frameCounter");
        Thread.sleep(millis);
        while (ticks < 2 && System.currentTimeMillis() < end) {
            if (getInt("frameCounter") != frame) {
                frame = getInt("frameCounter");
                ++ticks;
            }
            Thread.sleep(5);
        }
        display.keyReleased(key);
    }

    static int[] player() throws Exception {
        return (int[]) get("playerState");
    }

    /** Keeps the ship blinking, as after a respawn, so that enemy fire cannot end a job under test. */
    static void shield() throws Exception {
        // 1 << 20 is 1048576. A value above 1 in column 0 reads as blinking, and 1 as a solid
        // ship.
        player()[0] = 1 << 20;
    }

    /** Types digits on the keypad, one press each. */
    static void type(String digits) throws Exception {
        for (int i = 0; i < digits.length(); ++i) {
            // The char goes as its code, such as 50 for '2', which is MIDP's KEY_NUM2.
            press(digits.charAt(i));
        }
    }

    /** Starts a new game from the main menu's new-game entry and waits for play. */
    static void newGame() throws Exception {
        title();
        // Entry 1 is new game. title() between presses lets each RIGHT land on a settled menu.
        while (getInt("menuIndex") != 1) {
            press(RIGHT);
            title();
        }
        press(FIRE);
        // 200 is play.
        waitState(200, 10000);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                // The state in the message shows where the game was stuck.
                throw new AssertionError("timed out in state " + state());
            }
            Thread.sleep(20);
        }
    }

    /** Waits for a state with the curtain open: while it moves, keys are dropped. */
    static void waitState(final int s, long millis) throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                // slideSpeed 0 means the curtain has stopped.
                return state() == s && getInt("slideSpeed") == 0;
            }
        }, millis);
    }
}

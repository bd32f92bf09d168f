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

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static Class<?> canvas;

    private Emulator() {
    }

    /** Record stores are files under target/rms, so that a restart finds what the last run stored. */
    private static final java.io.File HOME = new java.io.File("target/rms").getAbsoluteFile();

    static {
        System.setProperty("user.home", HOME.getPath());
    }

    /** Starts the MIDlet on an empty record store and waits until the main menu is up. */
    static void start() throws Exception {
        delete(HOME);
        restart();
    }

    private static void delete(java.io.File file) {
        java.io.File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; ++i) {
            delete(files[i]);
        }
        file.delete();
    }

    /** Ends a running MIDlet as the host does, then starts it again on the same record store. */
    static void restart() throws Exception {
        if (midlet() != null && canvas != null) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
        Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "--rms", "file",
                "--appclasspath", "target/classes", "main"});
        canvas = midlet().getClass().getClassLoader().loadClass("InvadersCanvas");
        waitFor(new Condition() {
            public boolean holds() throws Exception {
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
        for (Method m : (target == null ? canvas : target.getClass()).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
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

    /** The rows of spriteList of one type that are in use. */
    static java.util.List<int[]> rows(int type) throws Exception {
        java.util.List<int[]> found = new java.util.ArrayList<int[]>();
        for (int[] row : (int[][]) get("spriteList")) {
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
        java.util.List<int[]> letters = rows(230);
        java.util.Collections.sort(letters, new java.util.Comparator<int[]>() {
            public int compare(int[] a, int[] b) {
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
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(150);
        display.keyReleased(key);
        Thread.sleep(100);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + state());
            }
            Thread.sleep(20);
        }
    }

    static void waitState(final int s, long millis) throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return state() == s;
            }
        }, millis);
    }
}

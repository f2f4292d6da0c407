import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts RPGMIDlet the way MicroEmulator's Headless does and drives MainCanvas through its key
 * handlers. Private game state is read and set by reflection.
 */
final class Game {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static MainCanvas canvas;

    private Game() {
    }

    /** Starts the MIDlet once per JVM and returns its canvas. */
    static synchronized MainCanvas start() {
        if (canvas == null) {
            Headless.main(new String[] {"--appclassloader", "system", "RPGMIDlet"});
            waitFor("the canvas", () -> MainCanvas.activeCanvas != null);
            canvas = MainCanvas.activeCanvas;
        }
        return canvas;
    }

    /** Starts the game and waits for the title, then skips the dice intro. */
    static MainCanvas title() {
        start();
        waitScreen(11);
        waitFor("the splash key handled", () -> num("pendingKey") == -1000);
        if (num("animFrame") < 120) {
            press(FIRE);
        }
        return canvas;
    }

    /** From the title's first entry, the difficulty screen's FIRE starts a new game on the field. */
    static MainCanvas newGame() {
        title();
        press(FIRE);
        press(FIRE);
        waitScreen(1);
        waitFor("the entry dialog", () -> canvas.activeGroup == 0);
        settle();
        return canvas;
    }

    /**
     * Waits out the loop's idle pass that runs a newly entered map's triggers: a key pressed
     * during that pass would be cleared at its end.
     */
    static void settle() {
        waitFor("the first frame's triggers", () -> !((Boolean) get("firstFrame")).booleanValue());
        try {
            Thread.sleep(600);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A new game with the entry dialog paged through, and no random encounter for a while. */
    static MainCanvas field() {
        newGame();
        while (canvas.activeGroup >= 0) {
            press(FIRE);
        }
        set("stepCounter", Byte.valueOf((byte) -128));
        return canvas;
    }

    /**
     * A random encounter on scene 0 against one monster: from the title a new game first, from
     * the field one step.
     */
    static MainCanvas battle() {
        start();
        if (MainCanvas.screenId != 1) {
            field();
        }
        set("stepCounter", Byte.valueOf((byte) 100));
        press(canvas.playerY > 3 ? UP : DOWN);
        waitScreen(2);
        short[] stats = stats();
        stats[32] = -1;
        stats[42] = -1;
        set("monsterCount", Byte.valueOf((byte) 1));
        return canvas;
    }

    /** Walks a path of arrow keys. */
    static void walk(int... keys) {
        for (int key : keys) {
            press(key);
        }
    }

    static TileMap map() {
        return ((TileMap[]) get("tileMaps"))[num("currentMap")];
    }

    /** Presses and releases a key, then waits until the game loop has handled it. */
    static void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        waitFor("key " + key + " handled", () -> num("pendingKey") == -1000);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    static void waitScreen(int screenId) {
        waitFor("screen " + screenId, () -> MainCanvas.screenId == screenId);
    }

    static boolean midletDestroyed() {
        return MIDletBridge.getMIDletContext(RPGMIDlet.instance) == null;
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static Field field(String name) {
        try {
            Field f = MainCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    /** A MainCanvas field, static or of the running canvas. */
    static Object get(String name) {
        try {
            return field(name).get(canvas);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) {
        try {
            field(name).set(canvas, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static short[] stats() {
        return (short[]) get("stats");
    }

    /** Calls a MainCanvas method by name on the running canvas. */
    static Object call(String name, Object... args) {
        for (Method m : MainCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(canvas, args);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }
}

/*
 * Gives every test class the helpers it inherits. start() boots the MIDlet and records its class
 * loader, which each static read, write and call then goes through, so all of them see the
 * MIDlet's own copies of its classes. Input reaches the game only as key presses and releases on
 * the canvas, and results are read back by reflection from the current screen and the GameCanvas
 * statics. Waits poll a condition against a wall-clock deadline, and press() and waitFrames() pace
 * steps by the value frames() reads, so start() must run before any other helper.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the game as MicroEmulator runs it, without a window, and plays it: keys go to the MIDlet's display
// canvas, and the game's state is read through the class loader MicroEmulator gave the MIDlet.
public class Phone {
    /**
     * Passed unchanged as the key code of the canvas's keyPressed and keyReleased; the tests use
     * them by name only.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;
    /**
     * Set by start(). Every stat, setStat and callStatic lookup loads its class through it, so
     * calling them before start() throws a NullPointerException.
     */
    static ClassLoader midletLoader;

    // the MIDlet started, and its splash images shown: the title page is up
    public static void start() throws Exception {
        // The MIDlet and its loader are read back from MIDletBridge right after Headless.main
        // returns.
        Headless.main(new String[] {"GameMIDlet"});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        midletLoader = midlet.getClass().getClassLoader();
        // Page 0 alone is not enough: the canvas must also be shown and the frame value past 0, so
        // that later frame waits have frames to count.
        waitFor("the title page", 20000, new Condition() {
            public boolean holds() throws Exception {
                return menuPage() == 0 && ((Boolean) call(stat("canvas"), "isShown")).booleanValue() && frames() > 0;
            }
        });
    }

    // from the title page: the main menu, "play", and the story pages of a new game, to level 0
    public static Object playFromTitle() throws Exception {
        // The first FIRE leaves the title for the main menu, and the second picks its first entry,
        // play.
        press(FIRE);
        press(FIRE);
        waitFor("the story", 10000, new Condition() {
            public boolean holds() throws Exception {
                return on("GameScreen") && flag(screen(), "inIntro");
            }
        });
        return throughStory(2);
    }

    // level n, opened from the menu's level page as a player opens it once it is unlocked
    public static Object startLevel(int n) throws Exception {
        // The pause key is sent only once the level is neither dying nor in a transition. Three
        // DOWNs from the first pause entry then reach quit, which returns to the main menu.
        if (on("GameScreen")) {
            final Object level = screen();
            waitFor("a moment the game can be paused", 10000, new Condition() {
                public boolean holds() throws Exception {
                    return !flag(level, "dying") && !flag(level, "inTransition");
                }
            });
            press(RIGHT_SOFT);
            for (int i = 0; i < 3; i++) {
                press(DOWN);
            }
            press(FIRE);
        }
        // Right after start() the title page is up, and one FIRE opens the main menu; a quit from
        // a level already lands there.
        if (menuPage() == 0) {
            press(FIRE);
        }
        // Marks levels 0 to n completed in the game's own array, which lets n DOWNs from the top
        // of the level page reach level n. For n = 2, levels 0, 1 and 2 are marked, and two DOWNs
        // land on level 2.
        boolean[] unlocked = (boolean[]) stat("levelsCompleted");
        for (int i = 0; i <= n; i++) {
            unlocked[i] = true;
        }
        // The main menu's second entry opens the level page.
        press(DOWN);
        press(FIRE);
        for (int i = 0; i < n; i++) {
            press(DOWN);
        }
        press(FIRE);
        return levelLoaded();
    }

    // the level opened last, once it is loaded and ready
    public static Object levelLoaded() throws Exception {
        // The screen is read before the wait, so the returned object is the one current at the
        // call. The wait then needs a GameScreen, the static loadStep back at 0 and the level
        // reporting ready.
        final Object game = screen();
        waitFor("the level", 20000, new Condition() {
            public boolean holds() throws Exception {
                return on("GameScreen") && statNum("loadStep") == 0 && flag(game, "levelReady");
            }
        });
        return game;
    }

    // from the title page, level 0 played to its tally: straight right, by its gems, its coin and its enemy
    public static Object levelZeroToTally() throws Exception {
        final Object game = playFromTitle();
        // RIGHT stays held until levelComplete turns true, for up to holdUntil's 30 seconds.
        holdUntil(RIGHT, "the exit", isTrue(game, "levelComplete"));
        waitFor("the tally", 20000, new Condition() {
            public boolean holds() throws Exception {
                return num(game, "playState") == 2;
            }
        });
        return game;
    }

    // select through the story pages shown, to the level
    public static Object throughStory(int pages) throws Exception {
        final Object game = screen();
        for (int i = 0; i < pages; i++) {
            waitFor("a story page", 10000, new Condition() {
                public boolean holds() throws Exception {
                    // A page is ready to leave when introStep is 0 or introCountdown is 0 or -2;
                    // FIRE is sent only then, once per page.
                    int countdown = num(game, "introCountdown");
                    return num(game, "introStep") == 0 || countdown == 0 || countdown == -2;
                }
            });
            press(FIRE);
        }
        // After the last page, the same screen must leave its intro and report the level ready.
        waitFor("the level", 10000, new Condition() {
            public boolean holds() throws Exception {
                return !flag(game, "inIntro") && flag(game, "levelReady");
            }
        });
        return game;
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Reads the field on every check, so the condition follows the live value; the field must hold
     * a Boolean or the cast fails.
     */
    public static Condition isTrue(final Object object, final String name) {
        return new Condition() {
            public boolean holds() throws Exception {
                return flag(object, name);
            }
        };
    }

    /**
     * The negation of isTrue, read the same way on every check.
     */
    public static Condition isFalse(final Object object, final String name) {
        return new Condition() {
            public boolean holds() throws Exception {
                return !flag(object, name);
            }
        };
    }

    // a key held down until the condition holds
    public static void holdUntil(int keyCode, String what, Condition condition) throws Exception {
        hold(keyCode);
        waitFor(what, 30000, condition);
        release(keyCode);
    }

    public static void waitFor(String what, long millis, Condition condition) throws Exception {
        // The condition is checked before the deadline, so one that is already true returns at
        // once whatever millis is. Otherwise it is polled every 5 ms, and an AssertionError naming
        // what was awaited is thrown once the wall clock passes the end.
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    public static long frames() throws Exception {
        // frameTime is cast to Long, so the field must hold a long.
        return ((Long) stat("frameTime")).longValue();
    }

    public static void waitFrames(int count) throws Exception {
        // The target counts from the current value, and the time allowed grows with the count: 30
        // frames get 10000 + 3000 = 13000 ms.
        final long end = frames() + count;
        waitFor(count + " frames", 10000 + count * 100, new Condition() {
            public boolean holds() throws Exception {
                return frames() >= end;
            }
        });
    }

    public static void hold(int keyCode) throws Exception {
        // The int key code is boxed for call(), and Method.invoke unboxes it for the canvas's
        // keyPressed.
        call(stat("canvas"), "keyPressed", keyCode);
    }

    public static void release(int keyCode) throws Exception {
        call(stat("canvas"), "keyReleased", keyCode);
    }

    // a short press: down for three frames, then three more for the game to act on it
    public static void press(int keyCode) throws Exception {
        hold(keyCode);
        waitFrames(3);
        release(keyCode);
        waitFrames(3);
    }

    public static Object stat(String name) throws Exception {
        return stat("GameCanvas", name);
    }

    public static Object stat(String className, String name) throws Exception {
        // The null instance limits this to static fields, and the class is loaded from the
        // MIDlet's loader rather than the test's.
        return field(midletLoader.loadClass(className), null, name).get(null);
    }

    public static void setStat(String className, String name, Object value) throws Exception {
        field(midletLoader.loadClass(className), null, name).set(null, value);
    }

    public static void callStatic(String className, String name) throws Exception {
        // getMethod finds only public methods, and here only one that takes no arguments.
        midletLoader.loadClass(className).getMethod(name).invoke(null);
    }

    public static int statNum(String name) throws Exception {
        return ((Number) stat(name)).intValue();
    }

    public static boolean statFlag(String name) throws Exception {
        return ((Boolean) stat(name)).booleanValue();
    }

    public static void setStat(String name, Object value) throws Exception {
        setStat("GameCanvas", name, value);
    }

    public static Object screen() throws Exception {
        return stat("screen");
    }

    public static boolean on(String screenClass) throws Exception {
        // The screen's class name is compared in full, so a class in a package would need its
        // qualified name.
        return screen() != null && screen().getClass().getName().equals(screenClass);
    }

    // the menu's page, or -1 off the menu
    public static int menuPage() throws Exception {
        return on("MenuScreen") ? ((Integer) get(screen(), "page")).intValue() : -1;
    }

    public static Object get(Object object, String name) throws Exception {
        // The search starts at the object's runtime class, so a field in a subclass is found
        // before one with the same name higher up.
        return field(object.getClass(), object, name).get(object);
    }

    public static int num(Object object, String name) throws Exception {
        return ((Number) get(object, name)).intValue();
    }

    public static boolean flag(Object object, String name) throws Exception {
        return ((Boolean) get(object, name)).booleanValue();
    }

    public static void set(Object object, String name, Object value) throws Exception {
        field(object.getClass(), object, name).set(object, value);
    }

    private static Field field(Class type, Object object, String name) throws Exception {
        // Walks from the given class up through its superclasses and returns the first field with
        // that name, made accessible so that private fields can be read and written. If no class
        // declares it, NoSuchFieldException is thrown.
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // declared higher up
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static Object call(Object object, String name, Object... args) throws Exception {
        // Picks the first declared method, from the runtime class upward, whose name and parameter
        // count match. Parameter types are not compared, so among overloads with the same count
        // the order getDeclaredMethods returns decides. Primitive results come back boxed.
        for (Class c = object.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(object, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Runs the game's MIDlet in MicroEmulator for the tests: headless, in this JVM, through the emulator's
 * MIDlet class loader (so the game's classes and resources are joined as on a phone), and drives it
 * with key presses. The game's classes are reached by reflection through that loader.
 */
public class Emu {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7,
            STAR = 42, POUND = 35;
    static ClassLoader loader;
    static DisplayAccess display;

    /**
     * Starts the MIDlet Main and waits until its canvas is the display's current one (setCurrent takes effect
     * later, on the emulator's event thread), so the screen can be read. MicroEmulator joins a MIDlet through its own
     * class loader only once per JVM, so each test class (a JVM of its own) starts the game once.
     */
    public static void start() throws Exception {
        Thread t = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] { "--logCallLocation", "false", "--device",
                        "org/microemu/device/large/device.xml", "--rms", "memory", "Main" });
            }
        };
        t.setDaemon(true);
        t.start();
        for (int i = 0; i < 300 && MIDletBridge.getCurrentMIDlet() == null; i++) {
            Thread.sleep(100);
        }
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        waitFor("the canvas shown", new Cond() {
            boolean ok() { Object c = get("GameCanvas", "instance"); return c != null && display.getCurrent() == c; }
        }, 20000);
    }

    public static Class cls(String name) {
        try {
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    static Field field(Class c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new RuntimeException("no field " + name);
    }

    /** A static field of a game class. */
    public static Object get(String c, String name) {
        try {
            return field(cls(c), name).get(null);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** A field of a game object. */
    public static Object get(Object o, String name) {
        try {
            return field(o.getClass(), name).get(o);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public static int num(Object v) {
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    public static int num(String c, String name) {
        return num(get(c, name));
    }

    public static int num(Object o, String name) {
        return num(get(o, name));
    }

    public static void set(String c, String name, Object v) {
        set(null, field(cls(c), name), v);
    }

    public static void set(Object o, String name, Object v) {
        set(o, field(o.getClass(), name), v);
    }

    static void set(Object o, Field f, Object v) {
        try {
            Class t = f.getType();
            if (v instanceof Number) {
                Number n = (Number) v;
                v = t == byte.class ? (Object) new Byte(n.byteValue()) : t == short.class ? (Object) new Short(n.shortValue())
                        : t == long.class ? (Object) new Long(n.longValue()) : t == int.class ? (Object) new Integer(n.intValue()) : v;
            }
            f.set(o, v);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public static Object elem(Object array, int i) {
        return Array.get(array, i);
    }

    /** Calls a method of a game object (or a static one, with a class name as target) by name and arity. */
    public static Object call(Object target, String name, Object[] args) {
        Class c = target instanceof String ? cls((String) target) : target.getClass();
        Object self = target instanceof String ? null : target;
        for (; c != null; c = c.getSuperclass()) {
            Method[] ms = c.getDeclaredMethods();
            for (int i = 0; i < ms.length; i++) {
                if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length) {
                    try {
                        ms[i].setAccessible(true);
                        return ms[i].invoke(self, args);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new RuntimeException("no method " + name);
    }

    public static Object call(Object target, String name) {
        return call(target, name, new Object[0]);
    }

    /** Presses and releases a key, long enough for the game's 50 ms ticks to see both. */
    public static void press(int key) {
        display.keyPressed(key);
        sleep(150);
        display.keyReleased(key);
        sleep(250);
    }

    public static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Holds a key down for the given time. */
    public static void hold(int key, int ms) {
        display.keyPressed(key);
        sleep(ms);
        display.keyReleased(key);
        sleep(150);
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public abstract static class Cond {
        abstract boolean ok();
    }

    /** Waits until the condition holds; fails the test with what it waited for after the time. */
    public static void waitFor(String what, Cond c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            try {
                if (c.ok()) {
                    return;
                }
            } catch (RuntimeException e) {
            }
            sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The screen as the game paints it now, as 0xRRGGBB pixels. */
    public static int[] screen() {
        Image img = Image.createImage(240, 320);
        display.paint(img.getGraphics());
        int[] px = new int[240 * 320];
        img.getRGB(px, 0, 240, 0, 0, 240, 320);
        return px;
    }
}

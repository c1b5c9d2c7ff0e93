import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Starts the real MIDlet once in the test's JVM under MicroEmulator's Headless launcher and
 * hands tests its GameCanvas, with reflection helpers for the canvas's private members.
 */
public final class GameHarness {
    private static GameCanvas canvas;

    private GameHarness() {
    }

    public static synchronized GameCanvas start() throws Exception {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Normal"});
            long end = System.currentTimeMillis() + 10000;
            while ((Normal.instance == null || Normal.instance.canvas == null) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            canvas = Normal.instance.canvas;
        }
        return canvas;
    }

    /** Waits up to timeoutMillis for the named int field of the canvas to hold value. */
    public static boolean waitFor(String field, int value, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            if (((Number) get(canvas, field)).intValue() == value) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** A key press as the phone gives it: pressed, held until a frame takes it, released. */
    public static void press(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        waitFor("command", 8888, 3000);
        canvas.keyReleased(keyCode);
    }

    /** True when the named field of the canvas reads as value. */
    public static boolean is(String field, Object value) throws Exception {
        return String.valueOf(get(canvas, field)).equals(String.valueOf(value));
    }

    /** Waits up to 8 s for the named field to read as value, and fails the test if it does not. */
    public static void await(String field, Object value) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (!is(field, value)) {
            org.junit.Assert.assertTrue(field + " never became " + value, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Presses key until field reads as value: a key pressed while a dialog's frame is drawn is lost, as on the phone. */
    public static void key(int code, String field, Object value) throws Exception {
        for (int i = 0; i < 20 && !is(field, value); i++) {
            press(code);
            for (int t = 0; t < 30 && !is(field, value); t++) {
                Thread.sleep(10);
            }
        }
        await(field, value);
    }

    public static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    public static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Object target, String name) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}

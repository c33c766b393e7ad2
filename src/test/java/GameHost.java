import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet GloftDEHO on MicroEmulator's headless host, as README's start command does, and plays it
 * with key presses through the host's display. The game runs in the host's MIDlet class loader, so its
 * static fields are read through that loader.
 */
final class GameHost {
    static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26;
    static final int KEY_0 = '0', STAR = '*', POUND = '#';

    private static Class<?> game;

    /** Starts the MIDlet once per test JVM (surefire forks one for each test class). */
    static synchronized void start() throws Exception {
        if (game != null) return;
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--device", "device/device.xml", "--rms", "memory", "--appclasspath",
                "target/classes", "GloftDEHO", "--propertiesjad", "GloftDEHO.jad"});
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) Thread.sleep(20);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null) throw new AssertionError("the MIDlet did not start");
        game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
    }

    /** Starts the MIDlet again on the same host after it ended: a new class loader, the same record store. */
    static void restart() throws Exception {
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        long end = System.currentTimeMillis() + 20000;
        while (!MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftDEHO")) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not start again");
            Thread.sleep(20);
        }
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas");
    }

    static Object get(String name) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int intOf(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Calls one of GameCanvas's static methods by name (the first one of that name). */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : game.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static long frame() throws Exception {
        return ((Number) get("frameCount")).longValue();
    }

    static String where() throws Exception {
        return "state " + intOf("state") + ", subState " + intOf("subState") + ", frame " + frame();
    }

    /**
     * Lets n frames of the game loop pass. frameCount counts a frame when its paint begins, so the n-th frame
     * has run only once the paint is over as well.
     */
    static void frames(int n) throws Exception {
        long end = frame() + n, deadline = System.currentTimeMillis() + 10000 + 200L * n;
        while (frame() < end || (Boolean) get("painting")) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("the game loop stopped at " + where());
            Thread.sleep(5);
        }
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Waits up to maxFrames frames for the check to hold. */
    static void await(String what, int maxFrames, Check check) throws Exception {
        long end = frame() + maxFrames;
        while (!check.holds()) {
            if (frame() > end) throw new AssertionError(what + " not reached; now at " + where());
            frames(1);
        }
    }

    static void awaitState(int state, int subState, int maxFrames) throws Exception {
        await("state " + state + " sub " + subState, maxFrames,
                () -> intOf("state") == state && intOf("subState") == subState);
    }

    /** From the sound prompt (48/103): answers it, passes the title (104) and waits for the main menu (106). */
    static void passTitle() throws Exception {
        press(FIRE);
        awaitState(48, 104, 100);
        frames(20);
        press(FIRE);
        awaitState(48, 106, 300);
    }

    /** Presses FIRE on a yes that ends the MIDlet, and waits until the host no longer runs it. */
    static void pressAndAwaitEnd() throws Exception {
        MIDlet game = MIDletBridge.getCurrentMIDlet();
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(FIRE);
        Thread.sleep(300);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(FIRE);
        // notifyDestroyed: the headless host drops the MIDlet and starts its launcher; the JVM goes on.
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getCurrentMIDlet() == game && System.currentTimeMillis() < end) Thread.sleep(20);
        if (MIDletBridge.getCurrentMIDlet() == game) throw new AssertionError("the MIDlet did not end");
    }

    /** One key press: down for two frames, then up, through the host's display. */
    static void press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        frames(2);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        frames(2);
    }
}

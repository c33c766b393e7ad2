import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The pause menu (state 49: 113 Resume / main menu / Options / Quit, 167 options, 168
 * yes/no), the cheat code with its level list (state 50) and board cheats, and suspend/resume
 * through the host. One MIDlet serves all tests; they run in name order and Quit game comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

    /** To the main menu (48/106): from boot, or from a running level through the pause menu. */
    private static void menu() throws Exception {
        GameHost.start();
        GameHost.await("a menu or a level", 800, () -> GameHost.intOf("state") == 8 && GameHost.intOf("subState") == 1
                || GameHost.intOf("state") == 34 || GameHost.intOf("state") == 48 && (GameHost.intOf("subState") == 103
                || GameHost.intOf("subState") == 106));
        if (GameHost.intOf("state") == 48 && GameHost.intOf("subState") == 103) {
            GameHost.passTitle();
        } else if (GameHost.intOf("state") != 48) {
            GameHost.frames(5);
            pause();
            row(1);
            GameHost.awaitState(49, 168, 20);
            GameHost.press(GameHost.LEFT);
            GameHost.press(GameHost.FIRE);                  // yes
        }
        GameHost.awaitState(48, 106, 300);
    }

    /** To the board (state 8, sub 1), starting a new game from the main menu if none runs. */
    private static void board() throws Exception {
        GameHost.start();
        if (GameHost.intOf("state") == 8 && GameHost.intOf("subState") == 1) return;
        menu();
        for (int i = 0; i < 6 && GameHost.intOf("cellRow") > 0; i++) GameHost.press(GameHost.UP);
        GameHost.press(GameHost.FIRE);
        GameHost.await("a new game", 20, () -> GameHost.intOf("state") != 48 || GameHost.intOf("subState") != 106);
        if (GameHost.intOf("state") == 48) {              // 165 or 172: asked about the saved progress
            GameHost.press(GameHost.LEFT);
            GameHost.press(GameHost.FIRE);
        }
        GameHost.awaitState(8, 1, 300);
        GameHost.frames(5);
    }

    private static void pause() throws Exception {
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.awaitState(49, 113, 50);
    }

    /** From screen 113: moves down to the row and chooses it. */
    private static void row(int n) throws Exception {
        for (int i = 0; i < n; i++) GameHost.press(GameHost.DOWN);
        assertEquals(n, GameHost.intOf("cellRow"));
        GameHost.press(GameHost.FIRE);
    }

    /** A static of another game class (GloftDEHO, GameData): a method's result or a field. */
    private static Object other(String cls, String name, Object... args) throws Exception {
        Class<?> c = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(cls);
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Whether sound channel 0 plays. */
    private static boolean playing() throws Exception {
        return (Boolean) other("GloftDEHO", "isPlaying", 0);
    }

    @Test
    public void a_optionsThenResumeRestoresPlayAndMusic() throws Exception {
        board();
        pause();
        row(2);
        GameHost.awaitState(49, 167, 20);
        boolean on = (Boolean) GameHost.get("soundEnabled");
        GameHost.press(GameHost.RIGHT);                   // sound switch
        assertEquals(!on, GameHost.get("soundEnabled"));
        if (on) GameHost.press(GameHost.LEFT);
        assertTrue((Boolean) GameHost.get("soundEnabled"));
        GameHost.press(GameHost.DOWN);
        int hints = ((int[]) GameHost.get("flags"))[1];
        GameHost.press(GameHost.LEFT);                    // tutorial hints
        assertEquals(1 - hints, ((int[]) GameHost.get("flags"))[1]);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);                    // back resumes the game, not screen 113
        GameHost.awaitState(8, 1, 20);

        other("GloftDEHO", "playSound", 7, 0, -1);                            // the level music plays on channel 0
        int started = GameHost.intOf("lastStateTime");
        pause();
        assertFalse(playing());
        assertEquals(7, GameHost.intOf("savedIndex"));
        GameHost.frames(20);
        GameHost.press(GameHost.UP);                      // rows wrap
        assertEquals(3, GameHost.intOf("cellRow"));
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);                    // Resume
        GameHost.awaitState(8, 1, 20);
        int paused = GameHost.intOf("pauseClock") - GameHost.intOf("pauseStart");
        assertTrue(paused > 0);
        assertEquals(started + paused, GameHost.intOf("lastStateTime"));
        assertTrue(playing());
    }

    @Test
    public void b_hideAndShowThroughTheHostPauseTheGame() throws Exception {
        board();
        other("GloftDEHO", "playSound", 7, 0, -1);
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Displayable canvas = display.getCurrent();
        display.setCurrent(new Form("call"));             // another screen hides the canvas
        Thread.sleep(300);
        long frame = GameHost.frame();
        Thread.sleep(300);
        assertEquals(frame, GameHost.frame());            // the game loop stands still
        assertFalse(playing());
        display.setCurrent(canvas);
        GameHost.awaitState(49, 113, 20);                 // shown again: it runs, in the pause menu
        GameHost.press(GameHost.FIRE);
        GameHost.awaitState(8, 1, 20);
        assertTrue(playing());

        MIDletBridge.getMIDletAccess().pauseApp();         // what the host does when its window is iconified
        Thread.sleep(300);
        frame = GameHost.frame();
        Thread.sleep(300);
        assertEquals(frame, GameHost.frame());
        MIDletBridge.getMIDletAccess().startApp();
        GameHost.awaitState(49, 113, 20);
        GameHost.frames(10);                              // and it keeps running
        GameHost.press(GameHost.FIRE);
        GameHost.awaitState(8, 1, 20);
    }

    @Test
    public void c_quitToMainMenuAsksFirst() throws Exception {
        board();
        pause();
        row(1);
        GameHost.awaitState(49, 168, 20);
        assertEquals(1, GameHost.intOf("menuCursor"));
        GameHost.press(GameHost.FIRE);                    // no
        GameHost.awaitState(49, 113, 20);
        row(1);
        GameHost.awaitState(49, 168, 20);
        GameHost.press(GameHost.LEFT);
        GameHost.press(GameHost.FIRE);                    // yes
        GameHost.awaitState(48, 106, 300);
    }

    private static void cheatCode() throws Exception {
        int[] keys = {GameHost.UP, '0', '0', GameHost.RIGHT, GameHost.DOWN, '0'};
        for (int k : keys) GameHost.press(k);
        assertEquals(6, GameHost.intOf("cheatStep"));
    }

    @Test
    public void d_cheatCodeOpensLevelListAndBoardCheats() throws Exception {
        menu();
        cheatCode();
        GameHost.press('0');
        assertTrue((Boolean) GameHost.get("cheatsOn"));
        GameHost.press(GameHost.LEFT);
        GameHost.awaitState(50, 106, 20);
        for (int i = 0; i < 5; i++) GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.FIRE);                    // level 5 of the list
        GameHost.awaitState(8, 1, 300);
        assertEquals(4, other("GameData", "level"));

        GameHost.frames(5);
        for (int i = 0; i < 3; i++) GameHost.press('9');
        GameHost.press('#');
        assertTrue((Boolean) GameHost.get("isCounter"));
        GameHost.press(GameHost.FIRE);
        GameHost.awaitState(8, 6, 100);
        GameHost.frames(5);
        GameHost.press(GameHost.FIRE);                    // throw: the die shows 3
        GameHost.await("the throw", 40, () -> GameHost.intOf("dieFace") == 3);
        GameHost.frames(5);
        GameHost.press('*');
        GameHost.awaitState(34, 80, 40);                  // level end
    }

    @Test
    public void z_quitGameAsksThenEndsTheMidlet() throws Exception {
        board();
        pause();
        row(3);
        GameHost.awaitState(49, 168, 20);
        assertEquals(-2, GameHost.intOf("cellRow"));
        GameHost.press(GameHost.FIRE);                    // no
        GameHost.awaitState(49, 113, 20);
        row(3);
        GameHost.awaitState(49, 168, 20);
        GameHost.press(GameHost.LEFT);
        GameHost.pressAndAwaitEnd();
    }
}

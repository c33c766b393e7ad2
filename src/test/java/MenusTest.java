/*
 * Drives the main menu with key presses through GameHost and reads the game's fields by name to
 * check each item: the Options switches, Help's page bounds, About's credit pages, More games, New
 * game over saved progress or a stored game, and Exit. menu() brings the one shared MIDlet back to
 * screen 106 with the cursor on row 0, whether it stands on the title, on a sub-screen or in a
 * running level. row() then walks down to an item and fires it. The tests depend on their name
 * order, since e, f and g leave a level running for the next menu() to quit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The main menu's items (state 48, screen 106). Row 3 is Options (110), row 4 Help (112),
 * row 5 About (111), row 2 More games (158), row 6 Exit (165). One MIDlet serves all tests, so
 * they run in name order and Exit, which ends the MIDlet, comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

    /** To the main menu from wherever the last test left the game (boot, or the board via pause). */
    private static void menu() throws Exception {
        GameHost.start();
        int sub = GameHost.intOf("subState");
        // && binds tighter than ||, so screen 158 gets SOFT_RIGHT in any state, while 110 to 112
        // count only in state 48; this backs out of Options, About, Help or More games.
        if (GameHost.intOf("state") == 48 && sub >= 110 && sub <= 112 || sub == 158) GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.await("a menu or the board", 800, () -> GameHost.intOf("state") == 8 && GameHost.intOf("subState") == 1
                || GameHost.intOf("state") == 48 && (GameHost.intOf("subState") == 103 || GameHost.intOf("subState") == 106));
        // A level left running by an earlier test is quit through pause row 1 and its yes/no box.
        if (GameHost.intOf("state") == 8) {
            GameHost.frames(5);
            GameHost.press(GameHost.SOFT_RIGHT);        // pause menu
            GameHost.awaitState(49, 113, 50);
            GameHost.press(GameHost.DOWN);              // "main menu"
            GameHost.press(GameHost.FIRE);
            GameHost.awaitState(49, 168, 50);
            choose(0);
            GameHost.press(GameHost.FIRE);
        } else if (GameHost.intOf("subState") == 103) {
            GameHost.passTitle();
        }
        GameHost.awaitState(48, 106, 300);
        // At most six presses, so a cursor that stops moving cannot loop forever.
        for (int i = 0; i < 6 && GameHost.intOf("cellRow") > 0; i++) GameHost.press(GameHost.UP);
    }

    private static void row(int n) throws Exception {
        // Also bounded at six presses; the assert then catches a cursor that never reached row n.
        for (int i = 0; i < 6 && GameHost.intOf("cellRow") < n; i++) GameHost.press(GameHost.DOWN);
        assertEquals(n, GameHost.intOf("cellRow"));
        GameHost.press(GameHost.FIRE);
    }

    /** Moves a yes (0) / no (1) box to the answer. */
    private static void choose(int answer) throws Exception {
        GameHost.frames(2);                         // the box's first frame puts the cursor on "no"
        // Starting from "no" (1), one LEFT reaches "yes" (0); choose(1) presses nothing.
        if (GameHost.intOf("menuCursor") != answer) GameHost.press(GameHost.LEFT);
        assertEquals(answer, GameHost.intOf("menuCursor"));
    }

    private static void back() throws Exception {
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.awaitState(48, 106, 50);
    }

    @Test
    public void a_optionsSwitchSoundAndTips() throws Exception {
        menu();
        row(3);
        GameHost.awaitState(48, 110, 20);
        boolean sound = (Boolean) GameHost.get("soundEnabled");
        GameHost.press(GameHost.RIGHT);
        assertEquals(!sound, GameHost.get("soundEnabled"));
        GameHost.press(GameHost.LEFT);
        assertEquals(sound, GameHost.get("soundEnabled"));
        GameHost.press(GameHost.DOWN);
        assertEquals(1, GameHost.intOf("menuPick"));
        // flags[1] holds tips as 0 or 1, and 1 - tips flips it: 0 gives 1, 1 gives 0.
        int tips = ((int[]) GameHost.get("flags"))[1];
        GameHost.press(GameHost.RIGHT);
        assertEquals(1 - tips, ((int[]) GameHost.get("flags"))[1]);
        // Sound unchanged shows that RIGHT on row 1 acts on the tips switch only.
        assertEquals(sound, GameHost.get("soundEnabled"));
        GameHost.press(GameHost.UP);
        assertEquals(0, GameHost.intOf("menuPick"));
        back();
    }

    @Test
    public void b_helpPagesStopAtBothEndsAndOpenOnTheFirst() throws Exception {
        menu();
        row(4);
        GameHost.awaitState(48, 112, 20);
        assertEquals(0, GameHost.intOf("menuPick"));
        GameHost.press(GameHost.LEFT);
        assertEquals(0, GameHost.intOf("menuPick"));
        // Four RIGHT presses from page 0 end on page 3, so the fourth press, past the last page,
        // is ignored.
        for (int i = 0; i < 4; i++) GameHost.press(GameHost.RIGHT);
        assertEquals(3, GameHost.intOf("menuPick"));
        GameHost.press(GameHost.LEFT);
        assertEquals(2, GameHost.intOf("menuPick"));
        back();
        for (int n = 4; n >= 3; n--) {                  // Help, then Options: their first page and row again
            row(n);
            GameHost.awaitState(48, n == 4 ? 112 : 110, 20);
            // Waiting for ready means menuPick is read after the screen's first frame has reset
            // it.
            GameHost.await("the screen's first frame", 20, () -> (Boolean) GameHost.get("ready"));
            assertEquals(0, GameHost.intOf("menuPick"));
            back();
        }
    }

    @Test
    public void c_aboutCyclesCreditPages() throws Exception {
        menu();
        row(5);
        GameHost.awaitState(48, 111, 20);
        GameHost.frames(2);
        assertEquals(47, GameHost.intOf("creditPage"));
        GameHost.await("credit page 48 (with MIDlet-Version)", 100, () -> GameHost.intOf("creditPage") == 48);
        GameHost.await("credit page 49", 100, () -> GameHost.intOf("creditPage") == 49);
        back();
    }

    @Test
    public void d_moreGamesPageReturnsToMenu() throws Exception {
        menu();
        row(2);
        GameHost.awaitState(48, 158, 20);
        GameHost.frames(5);
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.awaitState(48, 106, 50);           // through the title (105), menu art loaded again
        GameHost.press(GameHost.DOWN);
        assertEquals(2, GameHost.intOf("cellRow"));
    }

    @Test
    public void e_newGameOverSavedProgressAsksFirst() throws Exception {
        menu();
        ((byte[]) GameHost.get("levelRanks"))[0] = 2;   // level 0 done, stored through the game's save
        // Writes the changed rank through the game's own settings save, so New game finds stored
        // progress.
        GameHost.call("accessSettings", true);
        row(0);
        GameHost.awaitState(48, 165, 20);
        // nextState 0 here marks the New game box; the Exit box shows -1.
        assertEquals(0, GameHost.intOf("nextState"));
        // The cursor starts on "no", so the FIRE below answers no.
        assertEquals(1, GameHost.intOf("menuCursor"));
        GameHost.press(GameHost.FIRE);              // no: back to the menu, progress kept
        GameHost.awaitState(48, 106, 50);
        assertEquals(2, ((byte[]) GameHost.get("levelRanks"))[0]);
        menu();
        row(0);
        GameHost.awaitState(48, 165, 20);
        choose(0);
        GameHost.press(GameHost.FIRE);              // yes: progress reset, level 0 loads
        GameHost.awaitState(8, 1, 300);
        assertEquals(1, ((byte[]) GameHost.get("levelRanks"))[0]);
    }

    /** Level 2 stored as a running game by the game's save (the part storeRunningGame writes), then level 0 again. */
    private static void storeGame() throws Exception {
        // finished and level 2 must be set before accessRecordStore writes them; resetting level
        // to 0 afterwards lets the load in f show that 2 came from the record.
        GameHost.set("finished", true);
        level(2);
        GameHost.call("accessRecordStore", true, true, true);
        level(0);
    }

    private static int level(int set) throws Exception {
        java.lang.reflect.Field f = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader()
                .loadClass("GameData").getDeclaredField("level");
        f.setAccessible(true);
        // A negative argument only reads the field, as in level(-1).
        if (set >= 0) f.setInt(null, set);
        return f.getInt(null);
    }

    @Test
    public void f_newGameContinuesStoredGame() throws Exception {
        menu();
        storeGame();
        row(0);
        GameHost.awaitState(48, 172, 20);
        choose(0);
        GameHost.press(GameHost.FIRE);
        GameHost.awaitState(8, 1, 300);
        assertTrue((Boolean) GameHost.get("finished"));
        assertEquals(2, level(-1));                 // the stored game's level
    }

    @Test
    public void g_newGameDropsStoredGame() throws Exception {
        menu();
        storeGame();
        row(0);
        GameHost.awaitState(48, 172, 20);
        choose(1);
        GameHost.press(GameHost.FIRE);
        GameHost.awaitState(8, 1, 300);
        assertFalse((Boolean) GameHost.get("finished"));
        assertEquals(0, level(-1));                 // a new game
        assertFalse((Boolean) GameHost.call("checkStoredGame"));   // the record no longer holds a game
        level(0);                                   // (checkStoredGame read the record's level)
    }

    @Test
    public void z_exitAsksThenEndsTheMidlet() throws Exception {
        menu();
        row(6);
        GameHost.awaitState(48, 165, 20);
        assertEquals(-1, GameHost.intOf("nextState"));
        GameHost.press(GameHost.FIRE);              // no
        GameHost.awaitState(48, 106, 50);
        menu();
        row(6);
        GameHost.awaitState(48, 165, 20);
        choose(0);
        // The MIDlet ends here, so this test must run last.
        GameHost.pressAndAwaitEnd();
    }
}

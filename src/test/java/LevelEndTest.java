import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Level end, grade, unlock, save, Continue and the episode list. The tests run in order on one
 * host and one record store; the MIDlet is quit through the game's own exit and started again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelEndTest {
    /** Boots to the main menu: the first time, or after the MIDlet ended, in a new start of it. */
    static void boot(boolean again) throws Exception {
        GameHost.start();
        if (again) GameHost.restart();
        GameHost.awaitState(48, 103, 600);
        GameHost.passTitle();
    }

    static int rank(int episode) throws Exception {
        return ((byte[]) GameHost.get("levelRanks"))[episode - 1];
    }

    static Field gameField(String cls, String name) throws Exception {
        Field f = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Field money() throws Exception {
        return gameField("Unit", "money");
    }

    static Object firstPlayer() throws Exception {
        return Array.get(GameHost.get("units"), GameHost.intOf("attackerIndex"));
    }

    @Test
    public void a_finishedEpisodeShowsResultsGradeAndUnlocksTheNext() throws Exception {
        boot(false);
        GameHost.set("cheatsOn", true);                 // board cheats on
        GameHost.press(GameHost.FIRE);                  // new game
        GameHost.awaitState(8, 1, 300);
        GameHost.press(GameHost.STAR);                  // the level is won
        GameHost.awaitState(34, 80, 50);                // percentages and points
        GameHost.press(GameHost.FIRE);
        GameHost.awaitState(34, 85, 50);                // new total
        GameHost.press(GameHost.FIRE);
        GameHost.awaitState(48, 169, 100);              // the finished episode and its grade
        GameHost.await("grade shown", 300, () -> (Boolean) GameHost.get("flashDone"));
        assertTrue(rank(1) >= 2);
        GameHost.press(GameHost.FIRE);
        GameHost.awaitState(48, 163, 50);               // unlocked: episode 2
        assertEquals(2, ((byte[]) GameHost.get("unlockCodes"))[0]);
        assertEquals(1, rank(2));
        GameHost.await("unlock page ready", 300, () -> (Boolean) GameHost.get("ready"));
        GameHost.press(GameHost.FIRE);
        GameHost.awaitState(48, 109, 50);               // the episode list
    }

    /** From the episode list: back to the main menu, Exit, and the MIDlet started again. */
    static void exitAndStartAgain() throws Exception {
        GameHost.press(GameHost.SOFT_RIGHT);            // back to the main menu
        GameHost.awaitState(48, 106, 50);
        while (GameHost.intOf("cellRow") < 6) GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);                  // exit
        GameHost.awaitState(48, 165, 20);
        GameHost.frames(2);                             // the box's first frame puts the cursor on "no"
        GameHost.press(GameHost.LEFT);                  // yes
        GameHost.pressAndAwaitEnd();
        boot(true);
    }

    @Test
    public void b_afterRestartContinueOpensTheEpisodeListAndStartsTheChosenEpisode() throws Exception {
        exitAndStartAgain();
        assertTrue(rank(1) >= 2);                       // read back from the record store
        assertEquals(1, rank(2));
        assertEquals(1, GameHost.intOf("cellRow"));     // Continue
        GameHost.press(GameHost.FIRE);
        GameHost.awaitState(48, 109, 50);               // no stored game: the episode list
        GameHost.frames(5);
        GameHost.press(GameHost.FIRE);                  // the cursor starts on the playable episode 2
        GameHost.awaitState(8, 1, 300);
        assertEquals(1, gameField("GameData", "level").getInt(null));
    }

    @Test
    public void c_aLevelLeftThroughThePauseMenuIsOfferedByContinue() throws Exception {
        money().setInt(firstPlayer(), 77);
        gameField("Unit", "cluesFound").setInt(firstPlayer(), 2);
        GameHost.press(GameHost.SOFT_RIGHT);            // pause
        GameHost.awaitState(49, 113, 50);
        for (int i = 0; i < 3; i++) GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);                  // quit the game
        GameHost.awaitState(49, 168, 50);
        GameHost.frames(2);
        GameHost.press(GameHost.LEFT);                  // yes
        GameHost.pressAndAwaitEnd();
        boot(true);
        GameHost.press(GameHost.FIRE);                  // Continue
        GameHost.awaitState(48, 172, 50);               // the stored game is offered
        while (GameHost.intOf("menuCursor") != 0) GameHost.press(GameHost.LEFT);
        GameHost.press(GameHost.FIRE);                  // yes
        GameHost.awaitState(8, 1, 300);
        GameHost.frames(2);                             // the last load step sets state 8 before it ends
        assertEquals(1, gameField("GameData", "level").getInt(null));
        assertEquals(77, money().getInt(firstPlayer()));
        assertEquals(2, gameField("Unit", "cluesFound").getInt(firstPlayer()));   // the clues found
    }

    @Test
    public void d_aLostEpisodeIsNotGradedAndUnlocksNothing() throws Exception {
        byte[] ranks = ((byte[]) GameHost.get("levelRanks")).clone();
        BoardTest.playUntil("the person's throw", 300, () -> GameHost.intOf("subState") == 6);
        Board.roll(1);                                  // one square, onto an event square
        BoardTest.playUntil("the computer's turn", 1500, Board.computersTurn());
        GameHost.press(GameHost.STAR);                  // the computer finds its last clue
        GameHost.awaitState(34, 80, 50);
        GameHost.press(GameHost.FIRE);
        GameHost.awaitState(34, 85, 50);
        GameHost.press(GameHost.FIRE);
        GameHost.await("the episode list", 100, () -> GameHost.intOf("state") == 48
                && GameHost.intOf("subState") >= 109 && GameHost.intOf("subState") != 146);
        GameHost.frames(2);
        assertEquals(109, GameHost.intOf("subState"));  // no grade (169) and no unlock (162, 163)
        assertArrayEquals(ranks, (byte[]) GameHost.get("levelRanks"));
        exitAndStartAgain();
        assertArrayEquals(ranks, (byte[]) GameHost.get("levelRanks"));
        GameHost.press(GameHost.FIRE);                  // Continue: no stored game, the episode list
        GameHost.awaitState(48, 109, 50);
        GameHost.frames(5);
        GameHost.press(GameHost.FIRE);                  // episode 2 again, for the next test
        GameHost.awaitState(8, 1, 300);
    }

    @Test
    public void e_aLockedEpisodeWonThroughTheDebugListStillLeavesItsGradeScreen() throws Exception {
        GameHost.set("cheatsOn", true);
        gameField("GameData", "level").setInt(null, 5); // episode 6, still locked (rank 0)
        GameHost.press(GameHost.STAR);
        GameHost.awaitState(34, 80, 50);
        GameHost.press(GameHost.FIRE);
        GameHost.awaitState(34, 85, 50);
        GameHost.press(GameHost.FIRE);
        GameHost.awaitState(48, 169, 100);
        GameHost.frames(2);                             // the screen's first frame clears flashDone
        GameHost.await("grade shown", 60, () -> (Boolean) GameHost.get("flashDone"));
        assertTrue(rank(6) >= 2);
        GameHost.press(GameHost.FIRE);
        GameHost.await("left screen 169", 20, () -> GameHost.intOf("subState") != 169);
    }
}

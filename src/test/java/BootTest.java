import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The MIDlet boots on the headless host to the main menu, and a player moves through it. */
public class BootTest {
    @Test
    public void bootsThroughSplashAndSoundPromptToMainMenu() throws Exception {
        GameHost.start();
        GameHost.awaitState(48, 103, 600);          // splash pages 160, 161 passed; "enable sound?" asked
        GameHost.press(GameHost.FIRE);              // the highlighted answer (row 1: no sound)
        GameHost.awaitState(48, 104, 100);          // title: press a key
        GameHost.frames(20);
        GameHost.press(GameHost.FIRE);
        GameHost.awaitState(48, 106, 200);          // main menu
        assertEquals(0, GameHost.intOf("cellRow"));
        GameHost.press(GameHost.DOWN);              // no saved game: Continue (row 1) is skipped
        assertEquals(2, GameHost.intOf("cellRow"));
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.UP);                // and skipped again on the way up
        assertEquals(0, GameHost.intOf("cellRow"));
    }
}

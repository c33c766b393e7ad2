/*
 * Puts the board's hand-overs into effect by writing game fields directly, through board() or
 * queueRedirect calls. It then plays each tick state or minigame with keys until state 8 returns.
 * atRoll is the common start: it boots and passes the title when needed, then steps frames and
 * answers the person's board dialogs until the person waits for the die. challenge() and
 * wonChallenge() frame the state 51 games, and story() and play() frame the story minigames. No
 * method order is fixed, and every test begins through atRoll, directly or through challenge() or
 * story().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The tick states (33, 46, 51, 24; BoardTest plays 44, 57 and the lunge) and the story
 * minigames (pipes 9-14, lane run 21-23, saloon 58-60), each entered the way the board enters it,
 * played with the keys, and back on the board.
 */
public class TickTest {
    /** The person's turn on the board, waiting for the die (state 8 sub 6). */
    static void atRoll() throws Exception {
        GameHost.start();
        // In states 48, 0 and 4 no level runs yet: it waits for the title, passes it and starts a
        // new game with FIRE.
        if (GameHost.intOf("state") == 48 || GameHost.intOf("state") == 0 || GameHost.intOf("state") == 4) {
            GameHost.awaitState(48, 103, 600);
            GameHost.passTitle();
            GameHost.press(GameHost.FIRE);
        }
        // Each pass presses a key or steps one frame, for at most 3000 passes, so the computer's
        // turns run by frames alone; failure reports where the game stands.
        for (int i = 0; i < 3000; i++) {
            int s = GameHost.intOf("state"), sub = GameHost.intOf("subState");
            boolean person = GameHost.intOf("turnPlayer") == 1;
            if (s == 8 && sub == 6 && person) return;
            // FIRE is pressed only on the person's turn, in substate 1 or while a dialog is open;
            // anything else just advances a frame.
            if (s == 8 && person && (sub == 1 || (Boolean) GameHost.get("dialogOpen"))) GameHost.press(GameHost.FIRE);
            else GameHost.frames(1);
        }
        throw new AssertionError("no roll of the person; now at " + GameHost.where());
    }

    /** What the board's substate sets before it hands over: ready cleared, subState and nextState. */
    static void board(int state, int sub) throws Exception {
        GameHost.set("ready", false);
        GameHost.set("nextState", -1);
        GameHost.set("subState", sub);
        // state is written last, after the substate and flags that the new state reads.
        GameHost.set("state", state);
    }

    static void awaitBoard(int frames) throws Exception {
        GameHost.await("back on the board", frames, () -> GameHost.intOf("state") == 8);
    }

    @Test
    public void attackScene46AndNeighbourChoiceScene() throws Exception {
        atRoll();
        GameHost.set("attackPending", true);
        // attackPending with board substate 4 leads into scene 46/16, as the awaitState below
        // checks.
        board(8, 4);
        GameHost.awaitState(46, 16, 20);
        GameHost.await("the roll after the scene", 300, () -> GameHost.intOf("state") == 8 && GameHost.intOf("subState") == 6);
        Object u = ((Object[]) GameHost.get("units"))[1];
        Field money = u.getClass().getDeclaredField("money");
        money.setAccessible(true);
        money.set(u, 100);
        GameHost.set("headerIconFrame", -1);
        board(45, 156);
        GameHost.frames(10);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.DOWN);
        // Two DOWN presses from the first choice select index 2.
        GameHost.press(GameHost.FIRE);              // choice 2: scene 17, then back through screen 157
        GameHost.awaitState(46, 17, 20);
        GameHost.awaitState(8, 53, 300);
    }

    @Test
    public void introCluesAndComputerClueScenes() throws Exception {
        atRoll();
        // GameData is loaded through the loader of the game's own objects, because the game
        // classes live in the MIDlet's class loader.
        Class<?> data = ((Object[]) GameHost.get("units"))[1].getClass().getClassLoader().loadClass("GameData");
        Field ids = data.getDeclaredField("scenarioIds");
        ids.setAccessible(true);
        ((byte[]) ids.get(null))[0] = 1;            // level 0 gets an intro scenario
        GameHost.set("finished", false);
        // With finished false, setState 6 reloads the level, and the scenario id set above gives
        // it the intro.
        GameHost.call("setState", 6);
        GameHost.awaitState(33, 39, 300);
        ((byte[]) ids.get(null))[0] = 0;
        GameHost.frames(10);
        GameHost.press(GameHost.FIRE);              // its one line
        GameHost.awaitState(8, 1, 50);
        atRoll();
        GameHost.set("dialogId", 151);
        GameHost.set("hasSlot", false);
        board(33, 88);                              // a computer player found a clue
        GameHost.awaitState(8, 151, 400);
        atRoll();
        GameHost.set("hasSlot", true);
        GameHost.set("pendingCode", 46);
        GameHost.call("findEntry", 0, 5);
        GameHost.call("advanceEntry");
        board(33, 173);                             // the story lines of a clue found
        GameHost.frames(10);
        GameHost.press(GameHost.FIRE);
        GameHost.awaitState(8, 151, 50);
    }

    /** The board's hand-over to state 51 (queueRedirect, as substates 58 and 63 call it) with game choice. */
    static void challenge(int choice) throws Exception {
        atRoll();
        GameHost.set("choiceIndex", choice);
        // choiceIndex picks the state 51 game: 0 the quiz, 1 memory pairs, 2 slot reels, 3 the
        // maze, going by the tests that use them.
        GameHost.call("queueRedirect", 53, 53, 116, 51, true, true);
        GameHost.awaitState(51, 116, 20);
        GameHost.frames(5);
    }

    static void wonChallenge() throws Exception {
        // A win comes back on board substate 49 with challengeWon set and pendingAction 3.
        GameHost.awaitState(8, 49, 200);
        assertTrue((Boolean) GameHost.get("challengeWon"));
        assertEquals(3, GameHost.intOf("pendingAction"));
    }

    @Test
    public void quizAndSlotReels() throws Exception {
        challenge(0);
        GameHost.press(GameHost.FIRE);              // the first answer is the right one
        wonChallenge();
        challenge(2);
        for (int i = 0; i < 3; i++) GameHost.press(GameHost.FIRE);
        GameHost.awaitState(51, 133, 20);
        GameHost.awaitState(8, 49, 200);
        // The reels' outcome is not fixed, so this checks only that pendingAction agrees with
        // challengeWon.
        assertEquals(GameHost.intOf("pendingAction") > 0, (Boolean) GameHost.get("challengeWon"));
    }

    @Test
    public void memoryPairsWonByTurningEveryPair() throws Exception {
        challenge(1);
        byte[] cards = (byte[]) GameHost.get("cardValues");
        int n = GameHost.intOf("slotCount");
        int[] values = new int[n];
        // A copy, so taken pairs can be marked -1 without writing into the game's array.
        for (int i = 0; i < n; i++) values[i] = cards[i];
        for (int a = 0; a < n; a++) {
            for (int b = a + 1; b < n; b++) {
                // Skips unequal pairs and cards already taken.
                if (values[a] != values[b] || values[a] < 0) continue;
                for (int c : new int[] {a, b}) {
                    while (GameHost.intOf("gridCursor") != c) {
                        // The cursor moves one index per LEFT or RIGHT press until it reaches card
                        // c.
                        GameHost.press(GameHost.intOf("gridCursor") < c ? GameHost.RIGHT : GameHost.LEFT);
                    }
                    GameHost.press(GameHost.FIRE);
                }
                values[a] = values[b] = -1;
                // Waiting until substate 132 is left keeps the next pair's presses from reaching
                // the screen too early.
                GameHost.await("the pair taken off", 40, () -> GameHost.intOf("subState") != 132);
            }
        }
        wonChallenge();
    }

    static final char[] STEP = {'3', '1', '7', '9'};  // row + 1, col - 1, row - 1, col + 1

    /**
     * Depth-first walk: for each unvisited path cell (grid value not 0) beside it, it presses the
     * step key, recurses, then presses the opposite key STEP[(d + 2) % 4] to come back. The walker
     * therefore visits every reachable cell and ends where it began; for example d 0 goes with '3'
     * to row + 1 and returns with '7'.
     */
    static void walk(int[][] grid, boolean[][] seen, int row, int col) throws Exception {
        seen[row][col] = true;
        int[] dr = {1, 0, -1, 0}, dc = {0, -1, 0, 1};
        for (int d = 0; d < 4; d++) {
            int r = row + dr[d], c = col + dc[d];
            // The maze is 6 by 6, indices 0 to 5.
            if (r < 0 || r > 5 || c < 0 || c > 5 || grid[r][c] == 0 || seen[r][c]) continue;
            GameHost.press(STEP[d]);
            walk(grid, seen, r, c);
            GameHost.press(STEP[(d + 2) % 4]);
        }
    }

    @Test
    public void mazeWonByWalkingEveryPathCell() throws Exception {
        challenge(3);
        int[][] grid = (int[][]) GameHost.get("roomGrid");
        // >> 6 divides by 64, so cells are 64 pixels: mapPixelX 192 gives cell 3, minus mapCellX.
        // The row uses the opposite order of subtraction.
        int col = (GameHost.intOf("mapPixelX") >> 6) - GameHost.intOf("mapCellX");
        int row = GameHost.intOf("mapCellY") - (GameHost.intOf("mapPixelY") >> 6);
        walk(grid, new boolean[6][6], row, col);
        wonChallenge();
    }

    /** The board's hand-over to a story minigame: the transition 29/31 goes to hintValue. */
    static int story(int hint) throws Exception {
        atRoll();
        GameHost.set("hintValue", hint);
        GameHost.call("queueRedirect", 0, -1, -1, 29, false, true);
        // Only 9, 21 and 58 are accepted as the three story minigames' entry states.
        GameHost.await("a story minigame", 100, () -> {
            int s = GameHost.intOf("state");
            return s == 9 || s == 21 || s == 58;
        });
        return GameHost.intOf("state");
    }

    static void play(int game) throws Exception {
        GameHost.frames(25);                        // message 52 for a second, then the instructions
        GameHost.press(GameHost.FIRE);
        if (game == 9) {
            GameHost.await("pipe round", 20, () -> GameHost.intOf("state") == 10);
            pauseAndResume(10);
            GameHost.set("clock", ((Number) GameHost.get("clock")).longValue() + 60000);  // 50 s pass
            GameHost.await("pipe result", 100, () -> GameHost.intOf("state") == 11);
            pauseAndResume(11);
            GameHost.frames(40);
            GameHost.press(GameHost.DOWN);            // quit rather than retry
            GameHost.press(GameHost.FIRE);
        } else if (game == 21) {
            GameHost.await("run", 20, () -> GameHost.intOf("state") == 22);
            // Backdates the state's start by 31000 clock units, so the run is past its time
            // without being played.
            GameHost.set("lastStateTime", (int) (((Number) GameHost.get("clock")).longValue() - 31000));
            GameHost.await("run result", 100, () -> GameHost.intOf("runPhase") != 0);
            GameHost.frames(60);
            GameHost.press(GameHost.FIRE);
        } else {
            GameHost.await("saloon rules", 20, () -> GameHost.intOf("state") == 59);
            GameHost.press(GameHost.FIRE);            // no push: the balance is lost
            GameHost.awaitState(59, 149, 400);
            GameHost.frames(20);
            GameHost.press(GameHost.FIRE);
        }
        // After a minigame the level is reloaded through state 6 or 7 before the board returns.
        GameHost.await("level reloaded", 400, () -> GameHost.intOf("state") == 6 || GameHost.intOf("state") == 7);
        awaitBoard(300);
    }

    /** The right soft key pauses (49/113), Resume goes back: the minigame's screen comes again. */
    static void pauseAndResume(int state) throws Exception {
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.awaitState(49, 113, 50);
        GameHost.press(GameHost.FIRE);
        // The paused check keeps the wait from passing on a frame where the state matches but the
        // game still stands paused.
        GameHost.await("state " + state + " again", 300, () -> GameHost.intOf("state") == state
                && !(Boolean) GameHost.get("paused"));
    }

    static Field unitField(String name) throws Exception {
        Field f = ((Object[]) GameHost.get("units"))[1].getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    public void pipesResumeAndBringBackTheStoredGame() throws Exception {
        atRoll();
        Object person = ((Object[]) GameHost.get("units"))[1];
        unitField("money").setInt(person, 7);
        ((byte[]) unitField("cards").get(person))[0] = 3;
        unitField("cluesFound").setInt(person, 1);
        BoardTest.lowDraws(true);                   // state 24 draws the first of the three: the pipes
        assertEquals(9, story(24));
        // Switched off at once, so only the first draw is forced.
        BoardTest.lowDraws(false);
        play(9);
        // Read again after the reload, so the checks apply to whatever object units[1] holds now.
        person = ((Object[]) GameHost.get("units"))[1];
        assertEquals(7, unitField("money").getInt(person));
        assertEquals(3, ((byte[]) unitField("cards").get(person))[0]);
        assertEquals(1, unitField("cluesFound").getInt(person));   // the clues found
    }

    @Test
    public void laneRun() throws Exception {
        assertEquals(21, story(21));
        play(21);
    }

    /**
     * Held RIGHT keeps the runner at the stop near x 40 while the target (chaseTargetX) closes in
     * on it; FIRE jumps each ground item (types 0, 1, 4, 5 of itemQueue) as it comes near. The
     * jump does not clear type 2, which costs one of the three lives.
     */
    @Test
    public void laneRunWonByJumpingTheGroundItems() throws Exception {
        assertEquals(21, story(21));
        // At most 50 FIRE presses to get through the message and instructions until state 21 is
        // left.
        for (int i = 0; i < 50 && GameHost.intOf("state") == 21; i++) GameHost.press(GameHost.FIRE);
        DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // keyPressed on DisplayAccess holds RIGHT down across frames until keyReleased.
        keys.keyPressed(GameHost.RIGHT);
        while (GameHost.intOf("runPhase") == 0) {
            int x = GameHost.intOf("runnerX");
            boolean near = false;
            for (int item : (int[]) GameHost.get("itemQueue")) {
                // The type sits in the low 8 bits and x in bits 16 to 31 (>> binds before &):
                // 0x00500001 is type 1 at x 80.
                int type = item & 255, itemX = item >> 16 & 0xffff;
                // An item counts as near when it overlaps the band from x - 8 to x + 28; with
                // runnerX 40, itemX 33 to 67 qualify.
                near |= item != -1 && type != 2 && type != 3 && itemX < x + 28 && itemX + 8 > x;
            }
            // No new jump while one is in the air.
            if (near && !(Boolean) GameHost.get("runnerJumping")) {
                keys.keyReleased(GameHost.RIGHT);       // a held RIGHT hides FIRE from the run
                GameHost.press(GameHost.FIRE);
                keys.keyPressed(GameHost.RIGHT);
            } else {
                GameHost.frames(1);
            }
        }
        keys.keyReleased(GameHost.RIGHT);
        assertEquals("phase 1: the runner caught up", 1, GameHost.intOf("runPhase"));
        // Waits until the dialog has run past frame 40 before FIRE dismisses it.
        GameHost.await("the text after the win", 60, () -> GameHost.intOf("dialogFrame") > 40);
        GameHost.press(GameHost.FIRE);
        GameHost.await("level reloaded", 400, () -> GameHost.intOf("state") == 6 || GameHost.intOf("state") == 7);
        awaitBoard(300);
    }

    @Test
    public void saloonBalance() throws Exception {
        assertEquals(58, story(58));
        play(58);
    }
}

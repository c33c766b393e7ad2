import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * A level loads and the board (state 8) runs: both players take turns, a fork is chosen, a card is
 * played, the map view opens and closes, and each square type's event runs and hands back to the board.
 * The die is fixed through the game's own cheat fields (cheatsOn, cheatRoll) and the pawn is set on a square
 * of the example board (MakePacks.tables()) where walking there would take long.
 */
public class BoardTest {
    /** Starts a new game once and waits for the person's turn (unit 1, sub 6). */
    static void humanTurn() throws Exception {
        Board.newGame();
        GameHost.set("cheatsOn", false);
        playUntil("the person's turn", 1500, () -> GameHost.intOf("state") == 8 && GameHost.intOf("subState") == 6
                && GameHost.intOf("turnPlayer") == 1);
    }

    static List<String> seen = new ArrayList<String>();

    /**
     * Plays on (FIRE now and then, the left soft key in the neighbour's visit, state 45, which an event's walk
     * may reach) until the check holds; records the states.
     */
    static void playUntil(String what, int maxFrames, GameHost.Check check) throws Exception {
        seen.clear();
        long end = GameHost.frame() + maxFrames;
        int n = 0;
        while (!check.holds()) {
            if (GameHost.frame() > end) throw new AssertionError(what + " not reached; now at " + GameHost.where()
                    + ", seen " + seen);
            if (Board.answer()) continue;
            int state = GameHost.intOf("state");
            boolean human = state != 8 || GameHost.intOf("turnPlayer") == 1;
            boolean key = ++n % 6 == 0 && human && !(state == 8 && GameHost.intOf("subState") == 6);
            int code = state == 45 ? GameHost.SOFT_LEFT : GameHost.FIRE;
            if (key) MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
            for (int i = 0; i < (key ? 4 : 1); i++) {         // a press: down two frames, up two, as GameHost.press
                if (i == 2) MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
                long next = GameHost.frame() + 1;
                do {                                            // every millisecond: state 44 lasts one frame
                    String s = GameHost.intOf("state") + "/" + GameHost.intOf("subState");
                    if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(s)) seen.add(s);
                    Thread.sleep(1);
                } while (GameHost.frame() < next);
            }
        }
    }

    @Test
    public void bothPlayersTakeATurn() throws Exception {
        land(0, 0, 3);                                      // both from the start square (4,4): the person onto
                                                            // (10,4), plain, past the event and card squares that
                                                            // could trap the computer's pawn
        int start = 4 * 64 + 4;
        assertNotEquals(start, Board.cell(1)[0] * 64 + Board.cell(1)[1]);
        assertTrue(((boolean[]) GameHost.get("cpuControlled"))[GameHost.intOf("turnPlayer") - 1]);
        playUntil("the person's turn again", 3000, () -> GameHost.intOf("state") == 8
                && GameHost.intOf("turnPlayer") == 1 && GameHost.intOf("subState") == 6);
        assertNotEquals(start, Board.cell(2)[0] * 64 + Board.cell(2)[1]);
    }

    @Test
    public void forkChoiceTakesTheChosenPathToSquareTen() throws Exception {
        humanTurn();
        Board.placePawn(2, 0, 0);                           // the computer's pawn off square ten
        Board.placePawn(1, 0, 2);
        Board.roll(2);                                      // one square to the fork at (10,4), then one more
        GameHost.await("the fork", 600, () -> GameHost.get("atFork").equals(Boolean.TRUE));
        GameHost.press(GameHost.RIGHT);                     // the second branch: path 2
        assertEquals(1, GameHost.intOf("forkBranch"));
        GameHost.press(GameHost.FIRE);
        playUntil("back on the board", 1500, Board.computersTurn());
        assertTrue(seen.toString(), seen.indexOf("44/75") < seen.indexOf("8/53"));
        assertEquals(2, Board.field(Board.unit(1), "anim").getInt(Board.unit(1)));
        assertEquals(10, Board.cell(1)[0]);
        assertEquals(6, Board.cell(1)[1]);
    }

    /** Lands the person's pawn `steps` squares on from square k of path p and plays to the computer's turn. */
    static void land(int p, int k, int steps) throws Exception {
        humanTurn();
        Board.placePawn(2, 0, 0);                           // the computer's pawn out of the way, on (4,4)
        Board.placePawn(1, p, k);
        Board.roll(steps);
        List<String> before = new ArrayList<String>();
        while (true) {                                      // a won encounter on a plain square throws again
            GameHost.await("the die", 300, () -> GameHost.intOf("subState") != 6);
            playUntil("the computer's turn", 900, () -> Board.computersTurn().holds()
                    || GameHost.intOf("state") == 8 && GameHost.intOf("subState") == 6);
            if (Board.computersTurn().holds()) break;
            before.addAll(seen);
            GameHost.press(GameHost.FIRE);                  // the die is still loaded
        }
        seen.addAll(0, before);
    }

    @Test
    public void eventSquaresRunSubstate55() throws Exception {
        land(0, 0, 1);                                      // (6,4) type 0
        assertTrue(seen.toString(), seen.contains("8/55"));
        land(0, 1, 1);                                      // (8,4) type 1
        assertTrue(seen.toString(), seen.contains("8/55"));
        humanTurn();
        lowDraws(true);                                     // the event's draw 0 leaves the pawn on its square
        try {
            land(3, 7, 1);                                  // (4,4), path 3's end, is the computer's: the pawn
                                                                                                                // goes on over the link to path 4, onto (6,4)
        } finally {
            lowDraws(false);
        }
        assertEquals(6, Board.cell(1)[0]);
        assertEquals(4, Board.cell(1)[1]);
        assertTrue(seen.toString(), seen.contains("8/55"));
    }

    @Test
    public void plainSquareEndsTheTurn() throws Exception {
        land(2, 1, 1);                                      // (10,8) plain
        assertTrue(seen.toString(), seen.contains("8/53"));
    }

    @Test
    public void neighbourVisitOpensState45() throws Exception {
        land(1, 1, 1);                                      // (14,4) type 8; the left soft key leaves
        assertTrue(seen.toString(), seen.contains("45/156") || seen.contains("45/157"));
    }

    /** GloftDEHO's draws all 0 (a plain square always meets an encounter, a challenge is the quiz), or back. */
    static void lowDraws(boolean on) throws Exception {
        Field rng = Board.unit(1).getClass().getClassLoader().loadClass("GloftDEHO").getDeclaredField("rng");
        rng.setAccessible(true);
        if (on) {
            random = (Random) rng.get(null);
            rng.set(null, new Random() {
                public int nextInt(int n) {
                    return 0;
                }
            });
        } else {
            rng.set(null, random);
        }
    }

    static Random random;

    @Test
    public void challengeAndEncounterPlayTheQuizAndComeBack() throws Exception {
        for (int p = 0; p < 2; p++) {
            humanTurn();
            Board.placePawn(2, 0, 0);
            Board.placePawn(1, p, p == 0 ? 2 : 0);            // onto (10,4) plain, or (12,4) the challenge
            lowDraws(true);
            Board.roll(1);
            playUntil("the quiz", 900, () -> GameHost.intOf("state") == 51);
            lowDraws(false);
            assertTrue(seen.toString(), seen.contains(p == 0 ? "8/58" : "8/63"));
            assertEquals(0, GameHost.intOf("choiceIndex"));
            playUntil("the board", 900, () -> GameHost.intOf("state") == 8 && GameHost.intOf("subState") == 49);
            assertTrue(seen.toString(), seen.contains("51/133"));   // FIRE gave the first answer, the right one
        }
        playUntil("another throw", 600, () -> GameHost.intOf("subState") == 6);
    }

    /**
     * Lets the computer's pawn go one square on from square k of path p, after the person's short turn. The
     * pawn is set while the person's event waits for a key, once the person's first walk of the level has
     * put the computer's pawn on the start square; the die is fixed again until the pawn walks, since the
     * end of the person's turn clears it, and a trap that the event may set on the pawn is lifted.
     */
    static void computerLands(int p, int k) throws Exception {
        humanTurn();
        Board.placePawn(1, 0, 0);
        Board.roll(1);                                  // one square: the person onto (6,4), type 0
        GameHost.await("the person's event", 300, () -> GameHost.intOf("subState") == 55);
        Board.placePawn(2, p, k);
        int[] from = Board.cell(2);
        playUntil("the computer's walk", 900, () -> {
            GameHost.set("cheatRoll", 1);
            Board.field(Board.unit(2), "dying").setBoolean(Board.unit(2), false);
            return !Arrays.equals(from, Board.cell(2));
        });
        playUntil("the person's turn", 1500, () -> GameHost.intOf("state") == 8 && GameHost.intOf("turnPlayer") == 1);
    }

    @Test
    public void computerOnChallengeTypeTenAndLungeSquares() throws Exception {
        computerLands(1, 0);                            // (12,4) challenge: state 57
        assertTrue(seen.toString(), seen.contains("57/-1") && seen.contains("8/49"));
        computerLands(2, 0);                            // (10,6) type 10: state 44 ends the move
        assertTrue(seen.toString(), seen.contains("8/53") && !seen.contains("8/55"));
        assertEquals(10, Board.cell(2)[0]);
        assertEquals(6, Board.cell(2)[1]);
        computerLands(1, 3);                            // (14,8) lunge: scene 46/26 and back to 59
        assertTrue(seen.toString(), seen.contains("46/26") && seen.contains("8/59"));
    }

    @Test
    public void lungeSquarePlaysScene46() throws Exception {
        land(1, 3, 1);                                      // (14,6) to (14,8), type 9
        assertTrue(seen.toString(), seen.indexOf("46/26") < seen.lastIndexOf("8/59") && seen.contains("8/53"));
        // down until its next turn pulls it up
        assertEquals(4, Board.field(Board.unit(1), "phase").getInt(Board.unit(1)));
        humanTurn();                                        // the lost turn passed
        assertEquals(0, Board.field(Board.unit(1), "phase").getInt(Board.unit(1)));
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issues 9, 10 (J15e, J19): the person's pawn stops on the goal (type 5), the clue sequence asks its question,
 * the right answer finds a clue, the goal moves to the next goal spot, and the last clue ends the level (state
 * 34, then the menus) without the cheat. Example board (MakePacks.tables()): the first goal is (10,12), square 3 of
 * path 3; the next goal spots are (14,6), (8,4), (10,8). The die is fixed through the game's cheat fields.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClueTest {
    static List<String> seen = new ArrayList<String>();

    /** Starts a new game once and waits for the person's turn (unit 1, sub 6). */
    static void humanTurn() throws Exception {
        Board.newGame();
        GameHost.set("isLoaded", false);
        play("the person's turn", 3000, -1, () -> GameHost.intOf("state") == 8 && GameHost.intOf("subState") == 6
                && GameHost.intOf("resultKind") == 1);
    }

    /**
     * Plays on until the check holds: FIRE every 12 frames where the person is asked; on the answer list
     * (gameState 6) `answer` DOWN presses and one FIRE (-1: FIRE only). Records the state/sub changes.
     */
    static void play(String what, int maxFrames, int answer, GameHost.Check check) throws Exception {
        seen.clear();
        long end = GameHost.frame() + maxFrames;
        int n = 0;
        boolean answered = false;
        while (!check.holds()) {
            if (GameHost.frame() > end) throw new AssertionError(what + " not reached; now at " + GameHost.where()
                    + ", seen " + seen);
            int state = GameHost.intOf("state"), sub = GameHost.intOf("subState");
            String s = state + "/" + sub + (state == 8 ? "r" + GameHost.intOf("resultKind") : "");
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(s)) seen.add(s);
            if ((Boolean) GameHost.get("isEnding") && GameHost.intOf("gameState") == 6 && !answered && answer >= 0) {
                answered = true;
                GameHost.frames(10);
                for (int i = 0; i < answer; i++) GameHost.press(GameHost.DOWN);
                GameHost.press(GameHost.FIRE);
                GameHost.await("the answer checked", 200, () -> GameHost.intOf("gameState") != 6);
            } else if (++n % 12 == 0 && (state != 8 || GameHost.intOf("resultKind") == 1 && sub != 6)) {
                GameHost.press(GameHost.FIRE);
            } else {
                GameHost.frames(1);
            }
        }
    }

    /** GameData.cellAt(col, row), read from its table (the square type, 5 = the goal). */
    static int cellAt(int col, int row) throws Exception {
        Field types = Board.data().getDeclaredField("cellTypes"), width = Board.data().getDeclaredField("mapWidth");
        types.setAccessible(true);
        width.setAccessible(true);
        return ((byte[]) types.get(null))[col + row * width.getInt(null)];
    }

    static int clues() throws Exception {
        return Board.field(Board.unit(1), "releaseCount").getInt(Board.unit(1));
    }

    /** From square k of path p one square on to the goal; answers the question with `answer` DOWN presses. */
    static void toGoal(int p, int k, int answer, String what, GameHost.Check check) throws Exception {
        humanTurn();
        Board.placePawn(1, p, k);
        Board.roll(1);
        play(what, 3000, answer, check);
    }

    @Test
    public void a_rightAnswerFindsAClueAndTheGoalMoves() throws Exception {
        toGoal(3, 2, 1, "the computer's turn", Board.computersTurn());
        assertTrue(seen.toString(), seen.contains("47/97") && seen.contains("33/173") && seen.contains("8/151r1"));
        assertEquals(1, clues());
        assertEquals(-1, cellAt(10, 12));                   // the goal moved on to the next goal spot
        assertEquals(5, cellAt(14, 6));
    }

    /** The grade of the level just played (0 locked, 1 open, 2..4 graded). */
    static int rank() throws Exception {
        Field level = Board.data().getDeclaredField("level");
        level.setAccessible(true);
        return ((byte[]) GameHost.get("menuState"))[level.getInt(null)];
    }

    /** {path, square} of the square before the goal. */
    static int[] beforeGoal() throws Exception {
        Field paths = Board.data().getDeclaredField("levelPaths");
        paths.setAccessible(true);
        short[][] rows = (short[][]) paths.get(null);
        for (int p = 0; p < rows.length; p++)
            for (int k = 1; k < rows[p].length; k++)
                if (cellAt(rows[p][k] >> 10 & 63, rows[p][k] >> 4 & 63) == 5) return new int[] {p, k - 1};
        throw new AssertionError("no goal on the board");
    }

    @Test
    public void b_computersLastClueEndsTheLevel() throws Exception {
        humanTurn();
        Board.placePawn(1, 0, 0);
        Board.roll(1);                                      // (6,4): an event square; then the computer's turn
        play("the end of the turn", 3000, -1, () -> GameHost.intOf("state") == 8 && GameHost.intOf("subState") == 14);
        GameHost.set("faceTimer", 5);                       // slow frames: the pawn is set as the turn passes
        GameHost.await("the computer's turn", 20, () -> GameHost.intOf("resultKind") == 2
                && GameHost.intOf("subState") != 14);
        int[] at = beforeGoal();
        Board.placePawn(2, at[0], at[1]);
        Board.field(Board.unit(2), "releaseCount").setInt(Board.unit(2), GameHost.intOf("bannerY") - 1);
        GameHost.set("isLoaded", true);
        GameHost.set("rageLevel", 1);
        GameHost.set("faceTimer", 50);
        play("the level's end", 1500, -1, () -> GameHost.intOf("state") == 34);
        assertTrue(seen.toString(), seen.contains("33/88"));
        play("the menus", 1500, -1, () -> GameHost.intOf("state") == 48 && GameHost.intOf("subState") == 169);
        assertTrue(rank() < 2);                             // the person lost: no grade
    }

    @Test
    public void c_lastClueEndsTheLevelWithoutTheCheat() throws Exception {
        humanTurn();
        int needed = GameHost.intOf("bannerY");
        while (clues() < needed - 1) {
            int[] at = beforeGoal();
            toGoal(at[0], at[1], 1, "the computer's turn", Board.computersTurn());
        }
        int[] at = beforeGoal();
        toGoal(at[0], at[1], 1, "the level's end", () -> GameHost.intOf("state") == 34);
        assertEquals(needed, clues());
        assertEquals(80, GameHost.intOf("subState"));
        play("the menus", 1500, -1, () -> GameHost.intOf("state") == 48 && GameHost.intOf("subState") == 169);
        GameHost.frames(2);                                 // the screen's first frame clears flashDone
        GameHost.await("grade shown", 300, () -> (Boolean) GameHost.get("flashDone"));
        assertTrue(rank() >= 2);                            // the episode is graded
    }
}

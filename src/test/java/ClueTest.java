import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The person's pawn stops on the goal (type 5), the clue sequence asks its question,
 * the right answer finds a clue, the goal moves to the next goal spot, and the last clue ends the level (state
 * 34, then the menus) without the cheat. Example board (MakePacks.tables()): the first goal is (10,12), square 3 of
 * path 3; the next goal spots are (14,6), (8,4), (10,8). The die is fixed through the game's cheat fields.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClueTest {
    static List<String> seen = new ArrayList<String>();

    /** Starts a new game once and waits for the person's turn (unit 1, sub 6); a fixed die stays fixed. */
    static void humanTurn() throws Exception {
        Board.newGame();
        play("the person's turn", 3000, -1, () -> GameHost.intOf("state") == 8 && GameHost.intOf("subState") == 6
                && GameHost.intOf("turnPlayer") == 1);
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
            String s = state + "/" + sub + (state == 8 ? "r" + GameHost.intOf("turnPlayer") : "");
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(s)) seen.add(s);
            if ((Boolean) GameHost.get("isEnding") && GameHost.intOf("gameState") == 6 && !answered && answer >= 0) {
                answered = true;
                GameHost.frames(10);
                for (int i = 0; i < answer; i++) GameHost.press(GameHost.DOWN);
                GameHost.press(GameHost.FIRE);
                GameHost.await("the answer checked", 200, () -> GameHost.intOf("gameState") != 6);
            } else if (++n % 12 == 0 && (state != 8 || GameHost.intOf("turnPlayer") == 1 && sub != 6)) {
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
        return Board.field(Board.unit(1), "cluesFound").getInt(Board.unit(1));
    }

    /**
     * From the square before the goal one square on to it; answers the question with `answer` DOWN presses.
     * The computer's pawn goes back to the start square, away from the goal the person walks to.
     */
    static void toGoal(int answer, String what, GameHost.Check check) throws Exception {
        humanTurn();
        int[] at = beforeGoal();
        Board.placePawn(2, 0, 0);
        Board.placePawn(1, at[0], at[1]);
        Board.roll(1);
        play(what, 3000, answer, check);
    }

    @Test
    public void a_rightAnswerFindsAClueAndTheGoalMoves() throws Exception {
        toGoal(1, "the computer's turn", Board.computersTurn());   // from (3,2)
        assertTrue(seen.toString(), seen.contains("47/97") && seen.contains("33/173") && seen.contains("8/151r1"));
        assertEquals(1, clues());
        assertEquals(-1, cellAt(10, 12));                   // the goal moved on to the next goal spot
        assertEquals(5, cellAt(14, 6));
    }

    /** The grade of the level just played (0 locked, 1 open, 2..4 graded). */
    static int rank() throws Exception {
        Field level = Board.data().getDeclaredField("level");
        level.setAccessible(true);
        return ((byte[]) GameHost.get("levelRanks"))[level.getInt(null)];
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

    /** The computer's pawn one square before the goal with `found` clues; the person throws first. */
    static void computerBeforeGoal(int found) throws Exception {
        humanTurn();
        Board.placePawn(1, 0, 0);
        int[] at = beforeGoal();
        Board.placePawn(2, at[0], at[1]);
        Board.field(Board.unit(2), "cluesFound").setInt(Board.unit(2), found);
        Board.roll(1);                                  // the person onto (6,4); the computer's throw then
                                                        // takes its pawn onto the goal
        play("the computer's turn", 1500, -1, () -> {
            Board.field(Board.unit(2), "dying").setBoolean(Board.unit(2), false);   // a trap the event may set
            return Board.computersTurn().holds();
        });
    }

    static Object goalData(String name) throws Exception {
        Field f = Board.data().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void b_computersClueMovesTheGoal() throws Exception {
        computerBeforeGoal(0);
        int[] at = beforeGoal();
        short goal = ((short[][]) goalData("levelPaths"))[at[0]][at[1] + 1];
        byte[] next = ((byte[][]) goalData("moveTable"))[(Integer) goalData("moveIndex")];
        play("the computer's clue", 3000, -1, () -> seen.contains("33/88") && GameHost.intOf("state") == 8);
        assertEquals(1, Board.field(Board.unit(2), "cluesFound").getInt(Board.unit(2)));
        assertEquals(-1, cellAt(goal >> 10 & 63, goal >> 4 & 63));
        assertEquals(5, cellAt(next[0], next[1]));
    }

    @Test
    public void c_computersLastClueEndsTheLevel() throws Exception {
        computerBeforeGoal(GameHost.intOf("cluesNeeded") - 1);
        play("the level's end", 3000, -1, () -> GameHost.intOf("state") == 34);
        assertTrue(seen.toString(), seen.contains("33/88"));
        play("the menus", 1500, -1, () -> GameHost.intOf("state") == 48 && GameHost.intOf("subState") == 109);
        assertEquals(1, rank());                        // the person lost: no grade
    }

    @Test
    public void d_lastClueEndsTheLevelWithoutTheCheat() throws Exception {
        humanTurn();
        int needed = GameHost.intOf("cluesNeeded");
        while (clues() < needed - 1) toGoal(1, "the computer's turn", Board.computersTurn());
        toGoal(1, "the level's end", () -> GameHost.intOf("state") == 34);
        assertEquals(needed, clues());
        assertEquals(80, GameHost.intOf("subState"));
        play("the menus", 1500, -1, () -> GameHost.intOf("state") == 48 && GameHost.intOf("subState") == 169);
        GameHost.frames(2);                                 // the screen's first frame clears flashDone
        GameHost.await("grade shown", 300, () -> (Boolean) GameHost.get("flashDone"));
        assertTrue(rank() >= 2);                            // the episode is graded
    }

    /** Card 12's scene (21) takes a clue from the other pawn. */
    @Test
    public void e_cardTwelveTakesAClueFromTheOtherPawn() throws Exception {
        humanTurn();
        Object computer = Board.unit(2);
        Board.field(computer, "cluesFound").setInt(computer, 0);
        assertFalse(BoardHandTest.play(12));                // the other pawn holds no clue
        assertEquals(294, GameHost.intOf("errorCode"));
        GameHost.awaitState(8, 6, 100);
        Board.field(computer, "cluesFound").setInt(computer, 2);
        assertTrue(BoardHandTest.play(12));
        play("card 12's scene", 300, -1, () -> GameHost.intOf("state") == 46 && GameHost.intOf("subState") == 21);
        assertEquals(1, Board.field(computer, "cluesFound").getInt(computer));
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The item hand and the map view on the board (state 8). A level deals no hand: the person's cards
 * come from the card square (type 1: a random card, played at once or kept), the neighbour's shop and a saved
 * game. Key 0 in the turn (sub 6) opens the hand (subs 3, 2), the left soft key opens the map view (40, 41).
 */
public class BoardHandTest {
    /** Starts a new game once and waits for the person's turn (unit 1, sub 6). */
    static void humanTurn() throws Exception {
        Board.newGame();
        GameHost.set("cheatsOn", false);
        playUntil("the person's turn", 3000, () -> turn(6));
    }

    static boolean turn(int sub) throws Exception {
        return GameHost.intOf("state") == 8 && GameHost.intOf("subState") == sub && GameHost.intOf("turnPlayer") == 1;
    }

    /** Plays on, FIRE now and then on the person's screens but not in the turn (sub 6), until the check holds. */
    static void playUntil(String what, int maxFrames, GameHost.Check check) throws Exception {
        long end = GameHost.frame() + maxFrames;
        for (int n = 0; !check.holds(); n++) {
            if (GameHost.frame() > end) throw new AssertionError(what + " not reached; now at " + GameHost.where());
            if (Board.answer()) continue;
            int state = GameHost.intOf("state");
            if (n % 6 == 5 && (state != 8 || GameHost.intOf("turnPlayer") == 1) && !turn(6)) {
                GameHost.press(GameHost.FIRE);
            } else {
                GameHost.frames(1);
            }
        }
    }

    static Object of(Object o, String name) throws Exception {
        return Board.field(o, name).get(o);
    }

    static int data(String name) throws Exception {
        Field f = Board.data().getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(null)).intValue();
    }

    static int cards(int unit) throws Exception {
        int n = 0;
        for (byte c : (byte[]) of(Board.unit(unit), "cards")) if (c != 0) n++;
        return n;
    }

    @Test
    public void cardSquareDealsACardAndTheHandPlaysOne() throws Exception {
        humanTurn();
        assertEquals(0, cards(1));                          // a new level deals no hand: key 0 opens nothing
        GameHost.press('0');
        assertEquals(6, GameHost.intOf("subState"));
        Board.placePawn(1, 0, 0);
        GameHost.set("cheatsOn", true);
        GameHost.set("cheatRoll", 2);                       // two squares on: (8,4), the card square
        GameHost.press(GameHost.FIRE);
        GameHost.await("the die", 300, () -> GameHost.intOf("subState") != 6);
        GameHost.set("cheatRoll", 1);                       // the computer then goes to (6,4): no card for it
        playUntil("the card square", 1500, () -> turn(53));
        GameHost.await("the card offered", 300, () -> GameHost.intOf("phase") == 2
                && (!GameHost.get("drawnCardUsable").equals(Boolean.TRUE) || GameHost.get("scrollDone").equals(Boolean.TRUE)));
        assertEquals(1, cards(1));
        GameHost.press(GameHost.DOWN);                      // "no": keep it in the hand
        GameHost.press(GameHost.FIRE);
        playUntil("the person's next turn", 3000, () -> turn(1) || turn(6));   // sub 1 may last one frame
        ((byte[]) of(Board.unit(1), "cards"))[0] = 3;       // a known card for the effect: card 3, 12 squares
        playUntil("the roll", 300, () -> turn(6));
        assertEquals(1, GameHost.intOf("itemCount"));
        Board.placePawn(1, 3, 4);                           // (8,12): 12 squares on is (14,10), a plain square
        GameHost.press('0');
        GameHost.awaitState(8, 2, 100);
        GameHost.press(GameHost.FIRE);                      // plays it through useCard's rules
        assertEquals(0, cards(1));
        assertEquals(12, GameHost.intOf("fixedMove"));
        GameHost.press('0');                                // closes the hand: the turn goes on, no die
        GameHost.await("the walk of 12 squares", 200, () -> GameHost.intOf("stepsToGo") == 24);
        // The walk's end: the computer's turn, or another throw when the plain square's encounter was won.
        GameHost.Check turnOver = () -> GameHost.intOf("state") == 8 && (GameHost.intOf("turnPlayer") != 1 || turn(6));
        playUntil("the walk's end", 1500, turnOver);
        int[] pos = (int[]) of(Board.unit(1), "position");
        assertEquals(14 * 64 + 10, (pos[0] >> 6) * 64 + (pos[1] >> 6));
        while (turn(6)) {                                   // on to the computer's turn, as the next test expects
            Board.roll(1);
            playUntil("the walk's end", 1500, turnOver);
        }
    }

    /**
     * In the person's turn (sub 6): `card` into the hand, counted as the turn's sub 1 does, played from it (key 0,
     * FIRE) and the hand closed. True when useCard took it; a refused card is taken out of the hand again.
     */
    static boolean play(int card) throws Exception {
        byte[] hand = (byte[]) of(Board.unit(1), "cards");
        hand[0] = (byte) card;
        GameHost.call("tidyHand", 1);
        GameHost.press('0');
        GameHost.awaitState(8, 2, 100);
        GameHost.press(GameHost.FIRE);
        boolean played = hand[0] == 0;
        hand[0] = 0;
        GameHost.press('0');
        return played;
    }

    @Test
    public void cardEighteenTakesMoneyAndASunkPawnRefusesAttacks() throws Exception {
        humanTurn();
        Object computer = Board.unit(2);
        Board.field(computer, "money").setInt(computer, 0);
        assertFalse(play(18));                              // no money to take
        assertEquals(295, GameHost.intOf("errorCode"));
        Board.placePawn(1, 0, 0);
        Board.placePawn(2, 1, 3);                           // (14,6): one square before the lunge square
        Board.roll(1);
        BoardTest.playUntil("the computer's turn", 2000, Board.computersTurn());
        GameHost.set("cheatRoll", 1);
        BoardTest.playUntil("the person's turn", 3000, () -> turn(6));
        assertEquals(4, of(computer, "phase"));             // sunk in its lunge until its next turn
        Board.field(computer, "money").setInt(computer, 7);
        assertFalse(play(11));
        assertEquals(314, GameHost.intOf("errorCode"));
        assertTrue(play(18));
        GameHost.await("card 18's scene", 300, () -> GameHost.intOf("state") == 46 && GameHost.intOf("subState") == 23);
        GameHost.await("the board", 300, () -> GameHost.intOf("state") == 8);
        assertEquals(2, of(computer, "money"));             // card 18 takes 5
        playUntil("the person's throw", 300, () -> turn(6));
    }

    @Test
    public void mapViewOpensScrollsJumpsToTheGoalAndReturns() throws Exception {
        humanTurn();
        GameHost.press(GameHost.SOFT_LEFT);
        GameHost.awaitState(41, 6, 50);
        GameHost.await("the help dialog closed", 300, () -> {   // first time only: it takes the keys
            if (GameHost.get("introPlaying").equals(Boolean.TRUE)) GameHost.press(GameHost.FIRE);
            return GameHost.get("introPlaying").equals(Boolean.FALSE);
        });
        int x = data("cameraX"), y = data("cameraY");
        GameHost.press(GameHost.RIGHT);
        assertTrue(data("cameraX") > x);
        x = data("cameraX");
        GameHost.press('7');                                // keypad 7: down and left
        assertTrue(data("cameraX") < x && data("cameraY") > y);
        x = data("cameraX");
        y = data("cameraY");
        GameHost.press('3');                                // keypad 3: up and right
        assertTrue(data("cameraX") > x && data("cameraY") < y);
        GameHost.press(GameHost.FIRE);                      // to the goal: the first type-5 square, (10,12) at
        int gx = data("cameraX"), gy = data("cameraY");     // first; a clue found in an earlier test moves it
        GameHost.press(GameHost.FIRE);                      // and back to the pawn
        int[] pos = (int[]) of(Board.unit(1), "position");
        byte[] goal = new byte[2];
        GameHost.call("findStartPosition", goal);           // the first type-5 square, as the jump takes it
        int wx = goal[0] * 64 + 32, wy = goal[1] * 64 + 32; // map pixels (GameData.project): the camera moved as far
        assertEquals(((wx - wy) * 10 >> 6) - ((pos[0] - pos[1]) * 10 >> 6), gx - data("cameraX"));
        assertEquals(((wx + wy) * 5 >> 6) - ((pos[0] + pos[1]) * 5 >> 6), gy - data("cameraY"));
        GameHost.press(GameHost.SOFT_LEFT);
        GameHost.awaitState(8, 6, 50);
    }
}

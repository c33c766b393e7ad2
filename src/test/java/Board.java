import java.lang.reflect.Array;
import java.lang.reflect.Field;

import org.microemu.MIDletBridge;

/**
 * The board tests' shared moves: a new game, a pawn set on a square of the example board (MakePacks.tables(),
 * the path cursor as Unit's header says) and a die fixed through the game's own cheat fields (cheatsOn, cheatRoll).
 */
final class Board {
    private static boolean inGame;

    /** Boots to the main menu once and starts a new game (states 6, 7, then the board). */
    static void newGame() throws Exception {
        GameHost.start();
        if (inGame) return;
        inGame = true;
        GameHost.awaitState(48, 103, 600);
        GameHost.passTitle();
        GameHost.press(GameHost.FIRE);
        GameHost.await("the board", 400, () -> GameHost.intOf("state") == 8);
    }

    static Object unit(int i) throws Exception {
        return Array.get(GameHost.get("units"), i);
    }

    static Field field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Class<?> data() throws Exception {
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameData");
    }

    static int[] cell(int i) throws Exception {
        int[] p = (int[]) field(unit(i), "position").get(unit(i));
        return new int[] {p[0] >> 6, p[1] >> 6};
    }

    /** Puts unit i's pawn on square k of path p. */
    static void placePawn(int i, int p, int k) throws Exception {
        Object u = unit(i);
        Field paths = data().getDeclaredField("levelPaths");
        paths.setAccessible(true);
        short[] row = ((short[][]) paths.get(null))[p];
        int v = row[k];
        ((int[]) field(u, "position").get(u))[0] = ((v >> 10 & 63) << 6) + 32;
        ((int[]) field(u, "position").get(u))[1] = ((v >> 4 & 63) << 6) + 32;
        field(u, "anim").setInt(u, p);
        field(u, "frame").setInt(u, p);
        field(u, "stepsLeft").setInt(u, 2 * (row.length - 1 - k));
        field(u, "dir").setInt(u, 0);
        field(u, "dying").setBoolean(u, false);            // a lunge would skip the pawn's next turn
    }

    /** Throws the die with a fixed result of `steps` squares. */
    static void roll(int steps) throws Exception {
        GameHost.set("cheatsOn", true);
        GameHost.set("cheatRoll", steps);
        GameHost.press(GameHost.FIRE);
    }

    /** A pawn that walks onto or past the goal is asked the clue's question (gameState 6): DOWN and FIRE answer it. */
    static boolean answer() throws Exception {
        if (!(Boolean) GameHost.get("isEnding") || GameHost.intOf("gameState") != 6) return false;
        GameHost.frames(10);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        GameHost.await("the answer checked", 200, () -> GameHost.intOf("gameState") != 6);
        return true;
    }

    static GameHost.Check computersTurn() {
        return () -> GameHost.intOf("state") == 8 && GameHost.intOf("turnPlayer") != 1;
    }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level module: the current level and its tables, the board built from the /35 level tables
 * (paths of squares with forks, as tools/MakePacks.java's tables() writes them), the camera and the isometric
 * projection, and the level objects with their sprites.
 */
class GameData {

    // The current level 0..23: set by the menus, read by the level loader.
    static int level;
    // The level whose /35 tables were read at level-load step 4, and the index of the per-level
    // tables.
    static int areaIndex;
    static byte[] levelParams = new byte[8];
    static byte[] levelRow;
    static byte[][] levelLayout;
    static byte[][] levelObjects;
    static short[][] levelPaths;
    // Per level: 0 starts the level in play at once, any other value plays its intro scenario
    // first.
    static byte[] scenarioIds = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1
    };
    // 1-based numbers of the bonus levels (none).
    static byte[] bonusLevels = {};
    static boolean bonusLevel;
    static int eventIndex;
    // Levels (areaIndex values) with the special difficulty rule of rollMinigame (none).
    static byte[] specialAreas = {};
    static int stageType;
    static boolean levelWon;
    static boolean compactScore;
    static int turn;
    static boolean testMode;
    static boolean bannerVisible;
    static boolean focusToggled;

    // The map: mapWidth is the row stride of the per-cell arrays.
    static int mapWidth;
    static int mapHeight;
    // Per cell: the level object standing there, as index + 1 (0 = none).
    static short[] tileMap;
    // Per cell: one 4-bit field per side (directions 0, 2, 4, 6 of a path step), non-zero where a
    // path leaves or enters the cell on that side.
    static int[] sideMasks;
    // The board squares, (col << 8) | row each.
    static int[] cellData;
    // Per path: the paths that may follow it (the levelLayout rows).
    static byte[][] pathLinks;
    static int cursorCellX;
    static int cursorCellY;
    // The next goal squares {col, row}, cycled by moveIndex.
    static byte[][] moveTable;
    static int moveIndex;
    static Font[] tileSets;
    static byte[] tileData;
    static int tileDataOffset;
    // Square type per cell, NONE for cells that are no square.
    private static byte[] cellTypes;
    // Every cell of the board (squares and the passages between them), (col << 8) | row each.
    private static int[] boardCells;
    private static Sprite[] tileSprites;
    private static final int NONE = -2;

    // The camera: top-left of the 132x148 view in map pixels.
    static int cameraX;
    static int cameraY;
    static int offsetX;
    static int offsetY;
    static boolean redraw;
    // The view as last painted (148x164, the view plus a margin).
    static Image background;

    // Sprites of the level objects (0..objectCount-1), then five more from spriteBase on; the one
    // at playerIndex follows the current player's pawn (view coordinates, 8.8 fixed point).
    static Sprite[] actorSprites;
    static int spriteBase;
    static int playerIndex;
    // Per object: [0] type, [1] [2] map pixel x, y, [3] animation, [5] [6] cell, [10] slot flag.
    static short[][] actorInfo;
    static int[][] objectBounds;
    static int objectCount;

    static int glyphWidth;

    // Freed on unload; nothing else uses them.
    static Object auxData;
    static Object levelData;
    static Object frames;
    static Object flags;
    static Object flagsAf;
    static Object spawnTable;
    static Object spawnTable2;
    static Object palettes;
    static Object paletteIndex;
    static Object extraA;
    static Object extraB;
    static Object colors;
    static Object titleData;
    static Object titleStrings;

    /**
     * Builds the board of the level from the tables read at level-load step 4: cell types, sides,
     * squares, links, goal list, level objects and the map art of pack "/28" + level / 6. No
     * behaviour is known for the two flags (the loader passes false, false).
     */
    GameData(int level, boolean restore, boolean edit) throws Exception {
        GameData.level = level;
        int cells = mapWidth * mapHeight;
        cellTypes = new byte[cells];
        for (int i = 0; i < cells; i++) {
            cellTypes[i] = NONE;
        }
        sideMasks = new int[cells];
        tileMap = new short[cells];
        pathLinks = levelLayout;

        int squares = 0;
        for (int p = 0; p < levelPaths.length; p++) {
            squares += levelPaths[p].length;
        }
        int[] list = new int[squares];
        int[] all = new int[2 * squares];
        int n = 0;
        int m = 0;
        int goal = -1;
        for (int p = 0; p < levelPaths.length; p++) {
            short[] path = levelPaths[p];
            for (int k = 0; k < path.length; k++) {
                int col = path[k] >> 10 & 0x3F;
                int row = path[k] >> 4 & 0x3F;
                int type = path[k] & 0xF;
                if (type == 15) {
                    type = -1;
                }
                int cell = col + row * mapWidth;
                if (cellTypes[cell] == NONE) {
                    cellTypes[cell] = (byte) type;
                    list[n++] = col << 8 | row;
                    all[m++] = col << 8 | row;
                    if (type == 5 && goal == -1) {
                        goal = col << 8 | row;
                    }
                }
                if (k > 0) {
                    int prevCol = path[k - 1] >> 10 & 0x3F;
                    int prevRow = path[k - 1] >> 4 & 0x3F;
                    int midCol = (prevCol + col) / 2;
                    int midRow = (prevRow + row) / 2;
                    int dir = direction(col - prevCol, row - prevRow);
                    int back = (dir + 4) % 8;
                    markSide(prevCol, prevRow, dir);
                    markSide(midCol, midRow, back);
                    markSide(midCol, midRow, dir);
                    markSide(col, row, back);
                    int mid = midCol << 8 | midRow;
                    boolean known = false;
                    for (int i = 0; i < m; i++) {
                        if (all[i] == mid) {
                            known = true;
                        }
                    }
                    if (!known) {
                        all[m++] = mid;
                    }
                }
            }
        }
        cellData = new int[n];
        System.arraycopy(list, 0, cellData, 0, n);
        boardCells = new int[m];
        System.arraycopy(all, 0, boardCells, 0, m);
        packSquares();

        // Level objects: type, col, row, anim, slot.
        objectCount = levelObjects.length;
        int goals = 0;
        for (int i = 0; i < objectCount; i++) {
            if (levelObjects[i][0] == 5) {
                goals++;
            }
        }
        actorInfo = new short[objectCount + 5][];
        objectBounds = new int[objectCount + 5][];
        moveTable = new byte[goals > 0 ? goals : 1][];
        goals = 0;
        int[] pos = new int[2];
        for (int i = 0; i < actorInfo.length; i++) {
            short[] info = new short[11];
            if (i < objectCount) {
                byte[] object = levelObjects[i];
                info[0] = object[0];
                info[5] = (short) (object[1] & 0xFF);
                info[6] = (short) (object[2] & 0xFF);
                info[3] = object[3];
                info[10] = object[4];
                project((info[5] << 6) + 32, (info[6] << 6) + 32, pos);
                info[1] = (short) pos[0];
                info[2] = (short) pos[1];
                tileMap[info[5] + info[6] * mapWidth] = (short) (i + 1);
                if (info[0] == 5) {
                    moveTable[goals++] = new byte[] { object[1], object[2] };
                }
            } else {
                info[0] = -1;
                info[1] = -1000;
                info[2] = -1000;
            }
            actorInfo[i] = info;
            objectBounds[i] = new int[] { info[1] - 10, info[2] - 5, info[1] + 10, info[2] + 5 };
        }
        if (goals == 0) {
            moveTable[0] = new byte[] { (byte) (goal >> 8), (byte) (goal & 0xFF) };
        }
        moveIndex = 0;
        spriteBase = objectCount;
        playerIndex = spriteBase + 1;
        actorSprites = new Sprite[objectCount + 5];

        // The maze room tiles are the level's row of /35 table 8.
        tileData = levelRow;
        tileDataOffset = 0;

        // The map art: tile k of the set is square type k - 1 (k = 0 plain), 16 a passage.
        GloftDEHO.openPack(new StringBuffer().append("/").append(String.valueOf(28 + level / 6)).toString());
        tileSets = new Font[] { new Font(GloftDEHO.readData(level % 6), 2) };
        GloftDEHO.closePack();
        tileSprites = new Sprite[1];
        GameCanvas.createSprite(0, 0, tileSets, tileSprites);

        background = Image.createImage(148, 164);
        redraw = true;
    }

    // The direction 0..7 of a step (searchPath's numbering: 0 is +col, 2 is -row, 4 is -col, 6 is
    // +row).
    private static int direction(int dCol, int dRow) {
        if (dRow == 0) {
            return dCol > 0 ? 0 : 4;
        }
        if (dRow < 0) {
            return dCol > 0 ? 1 : dCol == 0 ? 2 : 3;
        }
        return dCol < 0 ? 5 : dCol == 0 ? 6 : 7;
    }

    private static void markSide(int col, int row, int dir) {
        int shift = dir / 2 * 4;
        int cell = col + row * mapWidth;
        if ((sideMasks[cell] >> shift & 0xF) < 15) {
            sideMasks[cell] += 1 << shift;
        }
    }

    /** Resets the level state before a level is built (level-load step 5). */
    static void reset() {
        cameraX = 0;
        cameraY = 0;
        moveIndex = 0;
        cursorCellX = 0;
        cursorCellY = 0;
        levelWon = false;
        stageType = 0;
        turn = 0;
        focusToggled = false;
        bannerVisible = false;
        redraw = true;
    }

    /** Frees the board and the level objects (unload). */
    static void clear() {
        levelLayout = null;
        levelObjects = null;
        levelRow = null;
        pathLinks = null;
        cellData = null;
        sideMasks = null;
        cellTypes = null;
        boardCells = null;
        moveTable = null;
        tileData = null;
        tileSprites = null;
        actorSprites = null;
        actorInfo = null;
        objectBounds = null;
        objectCount = 0;
        background = null;
    }

    /** Starts the encounter of unit #scene: with show set, the view centres on its pawn. */
    static void centerOnUnit(int scene, boolean show) {
        if (show) {
            GameCanvas.focusActor(scene);
        }
    }

    /** The square type at cell (col, row): -1 plain, 0..14; NONE (-2) where there is no square. */
    static int cellAt(int col, int row) {
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight) {
            return NONE;
        }
        return cellTypes[col + row * mapWidth];
    }

    /**
     * Moves the goal: the square (fromCol, fromRow), if it is the goal, becomes plain, and the
     * square (toCol, toRow), if it is a square, becomes the goal. A cell that is no square (e.g.
     * (0, 1)) leaves that side unchanged.
     */
    static void moveGoal(int fromCol, int fromRow, boolean flag, int toCol, int toRow) {
        if (cellAt(fromCol, fromRow) == 5) {
            cellTypes[fromCol + fromRow * mapWidth] = -1;
        }
        if (cellAt(toCol, toRow) != NONE) {
            cellTypes[toCol + toRow * mapWidth] = 5;
        }
        packSquares();
        redraw = true;
    }

    // GameCanvas.kernelShorts: every square as col << 10 | row << 4 | type (scrollToTileOfType).
    private static void packSquares() {
        GameCanvas.kernelShorts = new short[cellData.length];
        for (int i = 0; i < cellData.length; i++) {
            int col = cellData[i] >> 8 & 0xFF;
            int row = cellData[i] & 0xFF;
            GameCanvas.kernelShorts[i] = (short) (col << 10 | row << 4 | cellAt(col, row) & 0xF);
        }
    }

    /** True when another pawn stands on the cell of unit #u's pawn, so its move goes on. */
    static boolean isCellShared(int u) {
        Unit[] units = GameCanvas.units;
        int col = units[u].position[0] >> 6;
        int row = units[u].position[1] >> 6;
        for (int i = 1; i <= GameCanvas.unitCount; i++) {
            if (i != u && units[i] != null && units[i].visible && units[i].position[0] >> 6 == col
                    && units[i].position[1] >> 6 == row) {
                return true;
            }
        }
        return false;
    }

    /** At a fork: turns unit #u's pawn toward the path that forkBranch picks. */
    static void turnToBranch(int u) {
        Unit unit = GameCanvas.units[u];
        byte[] links = pathLinks[unit.anim];
        int next = links[GameCanvas.forkBranch < 0 ? 0 : GameCanvas.forkBranch % links.length];
        short[] path = levelPaths[next];
        unit.dir = direction((path[1] >> 10 & 0x3F) - (path[0] >> 10 & 0x3F), (path[1] >> 4 & 0x3F) - (path[0] >> 4 & 0x3F));
    }

    /**
     * Puts unit #u's path cursor on the square (col, row): the path that leaves from it, or else
     * one that ends on it. With place set the pawn also stands on the square's centre.
     */
    static void moveUnit(int u, int col, int row, boolean place, boolean keep) {
        Unit unit = GameCanvas.units[u];
        int endPath = -1;
        for (int p = 0; p < levelPaths.length; p++) {
            short[] path = levelPaths[p];
            for (int k = 0; k < path.length; k++) {
                if ((path[k] >> 10 & 0x3F) == col && (path[k] >> 4 & 0x3F) == row) {
                    if (k < path.length - 1) {
                        unit.anim = p;
                        unit.frame = p;
                        unit.stepsLeft = 2 * (path.length - 1 - k);
                        endPath = -2;
                        break;
                    }
                    endPath = p;
                }
            }
            if (endPath == -2) {
                break;
            }
        }
        if (endPath >= 0) {
            unit.anim = endPath;
            unit.frame = endPath;
            unit.stepsLeft = 0;
        }
        if (place) {
            unit.setPosition((col << 6) + 32, (row << 6) + 32);
        }
    }

    /** Unit #u stopped on the square (col, row) part-way through its steps: it is put on it. */
    static void snapToCell(int u, int col, int row, boolean place, boolean b, boolean c) {
        moveUnit(u, col, row, place, false);
    }

    /** The index in cellData of the square of the type nearest to (col, row), or -1. */
    static int findCell(int type, int col, int row) {
        int best = -1;
        int bestDistance = 0;
        for (int i = 0; i < cellData.length; i++) {
            int c = cellData[i] >> 8 & 0xFF;
            int r = cellData[i] & 0xFF;
            if (cellAt(c, r) == type) {
                int distance = Math.abs(c - col) + Math.abs(r - row);
                if (best == -1 || distance < bestDistance) {
                    best = i;
                    bestDistance = distance;
                }
            }
        }
        return best;
    }

    /** A random level object of the type other than #except, or -1. */
    static int randomObject(int type, int except) {
        int count = 0;
        for (int i = 0; i < objectCount; i++) {
            if (actorInfo[i][0] == type && i != except) {
                count++;
            }
        }
        if (count == 0) {
            return -1;
        }
        int pick = GloftDEHO.random(0, count);
        for (int i = 0; i < objectCount; i++) {
            if (actorInfo[i][0] == type && i != except) {
                if (pick-- == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The first level object of the type from index start on (a negative start = 0), or -1. */
    static int findActor(int type, int start) {
        for (int i = start < 0 ? 0 : start; i < objectCount; i++) {
            if (actorInfo[i][0] == type) {
                return i;
            }
        }
        return -1;
    }

    /** Writes the world position (the cell centre, 64 units per cell) of object #id into out. */
    static void getTarget(int id, int[] out) {
        out[0] = (actorInfo[id][5] << 6) + 32;
        out[1] = (actorInfo[id][6] << 6) + 32;
    }

    /** World units (64 per cell) to map pixels: a cell is a 20x10 diamond. */
    static void project(int x, int y, int[] out) {
        out[0] = (x - y) * 10 >> 6;
        out[1] = (x + y) * 5 >> 6;
    }

    /** World units to view coordinates (map pixels minus the camera; add 14 for the screen). */
    static void toScreen(int x, int y, int[] out) {
        project(x, y, out);
        out[0] -= cameraX;
        out[1] -= cameraY;
    }

    /** Whether rectangle (left, top, right, bottom) overlaps rectangle (x, y, width, height). */
    static boolean rectOverlaps(int left, int top, int right, int bottom, int x, int y, int width, int height) {
        return left < x + width && right > x && top < y + height && bottom > y;
    }

    /** Measures frame f of the sprite's sheet: its width goes to glyphWidth. */
    static void measureGlyph(Sprite sprite, int f) {
        glyphWidth = sprite.data.getWidth(f);
    }

    /**
     * Paints the map into the play area (0, 14, 132, 148): the board tiles (redrawn into
     * background when the camera moved or redraw is set), the level objects, the pawns; then puts
     * the player marker on the current pawn. While the camera follows a move (actionFlag) it is
     * centred on the current pawn first.
     */
    static void paintMap(Graphics g) {
        Unit[] units = GameCanvas.units;
        int current = GameCanvas.turnPlayer;
        if (GameCanvas.actionFlag && units != null && units[current] != null) {
            GameCanvas.focusActor(current);
        }
        int[] pos = new int[2];
        if (redraw || cameraX != GameCanvas.paintedCameraX || cameraY != GameCanvas.paintedCameraY) {
            Graphics buffer = background.getGraphics();
            buffer.setColor(0);
            buffer.fillRect(0, 0, 148, 164);
            for (int i = 0; i < boardCells.length; i++) {
                int col = boardCells[i] >> 8 & 0xFF;
                int row = boardCells[i] & 0xFF;
                toScreen((col << 6) + 32, (row << 6) + 32, pos);
                if (pos[0] > -20 && pos[0] < 168 && pos[1] > -10 && pos[1] < 174) {
                    int type = cellAt(col, row);
                    GameCanvas.drawSprites(buffer, 0, type == NONE ? 16 : type + 1, pos[0], pos[1], tileSprites, true);
                }
            }
            GameCanvas.paintedCameraX = cameraX;
            GameCanvas.paintedCameraY = cameraY;
            redraw = false;
        }
        g.setClip(0, 14, 132, 148);
        g.drawImage(background, 0, 14, Graphics.TOP | Graphics.LEFT);

        // Objects keep map pixels in their sprites.
        g.translate(-cameraX, 14 - cameraY);
        for (int i = 0; i < objectCount; i++) {
            if (actorSprites[i] != null) {
                actorSprites[i].paint(g);
            }
        }
        g.translate(cameraX, cameraY - 14);

        if (units != null) {
            for (int i = 1; i <= GameCanvas.unitCount; i++) {
                Unit unit = units[i];
                if (unit != null && unit.visible) {
                    Sprite sprite = GameCanvas.sprites[unit.spriteIds[0]];
                    if (sprite != null) {
                        // While a lunge holds the sprite off its square (unit.phase above 0, see the board's
                        // substates 59 and 1), the board moves the sprite itself.
                        if (unit.phase <= 0) {
                            toScreen(unit.position[0], unit.position[1], pos);
                            sprite.posX = pos[0] << 8;
                            sprite.posY = pos[1] + 14 << 8;
                        }
                        sprite.paint(g);
                    }
                }
            }
            if (units[current] != null && actorSprites[playerIndex] != null) {
                toScreen(units[current].position[0], units[current].position[1], pos);
                actorSprites[playerIndex].posX = pos[0] << 8;
                actorSprites[playerIndex].posY = pos[1] << 8;
            }
        }
        g.setClip(0, 0, 132, 176);
    }
}

/**
 * One unit (player pawn, neighbour or special actor): the element of GameCanvas.units.
 * The board mini-games all keep their per-unit state here.
 *
 * World positions use 64 units per map cell (position >> 6 is the cell); screenPos is the
 * same point on screen, valid after updateScreenPos.
 *
 * A unit walks the board one step (one cell, 64 units) at a time; its path cursor is laid down
 * in these fields: anim = frame = the path it walks (a row of
 * GameData.levelPaths, whose links row is GameData.pathLinks[anim]), stepsLeft = the cells left
 * on it, dir = the direction of the step (0 = +col, counting round to 7 = +col +row, as
 * searchPath reads it), flip = set at a path end.
 */
class Unit {

    // Step offsets of the eight directions, in cells.
    static final int[] DIR_X = {1, 1, 0, -1, -1, -1, 0, 1};
    static final int[] DIR_Y = {0, -1, -1, -1, 0, 1, 1, 1};
    // World units walked per applySpeed call; a step is 64.
    static final int STEP_SPEED = 16;

    int[] position = new int[2];
    int[] screenPos = new int[2];
    byte[] spriteIds = new byte[1];

    // the portrait in the turn banner and the top bar: face and label
    int spriteId;
    int baseFrame;
    int faceId;
    boolean labelSet;
    int rank;
    int typeIndex;
    int maxAmmo;

    boolean visible;
    int delay;
    int sequence;
    int kind;

    // board path
    int anim;
    boolean flip;
    int frame;
    int stepsLeft;
    int dir;
    // world units walked into the current step
    int stepOffset;

    // board turn and action scenes. activeEffect is the effect a card, the shop or a lunge put on
    // the unit (0 none), cardIcon the card icon by its portrait (-1 none); queuedEffect and
    // queuedIcon keep them over a guard card. phase is 0 while the pawn stands on its square
    // and runs 1..4 while a lunge sinks it until its next turn: then the other pawn's cards 7-11
    // and shop rows 2 and 4 are refused and drawPair leaves it out. cluesFound is the clues
    // found (saved at bytes 80/84).
    int cardIcon = -1;
    int activeEffect;
    int queuedEffect;
    int queuedIcon = -1;
    int moveSquares;
    int frameTarget;
    int phase;
    int cluesFound;
    int[] screenBounds = new int[4];
    int hitTimer;
    boolean moving;
    boolean dying;
    boolean knockedBack;
    boolean boosted;
    boolean keepPose;
    boolean lungeActive;
    boolean pendingShield;
    boolean pendingRage;
    boolean spawned;
    boolean idle;
    int eventId;

    // what the unit did in its turn, for the computer's choice (resetBattle clears it)
    boolean acted;
    boolean moved;
    boolean defended;
    boolean countered;
    boolean usedItem;
    int actionId = -1;
    int actionState;

    // the hand (card ids, 0 an empty slot), the money the shop and cards take and give, the score
    byte[] cards = new byte[3];
    int money;
    int specialCharge;
    int itemsCollected;
    int score;
    boolean marked;
    boolean cardElevenActive;
    boolean cardSeventeenActive;

    /** Sets the world position. */
    final void setPosition(int x, int y) {
        position[0] = x;
        position[1] = y;
    }

    /**
     * Recomputes screenPos from the world position and the camera, and screenBounds from the unit's
     * sprite: its screen bounds {left, top, right, bottom} (the sprite's anchor is its bottom).
     */
    final void updateScreenPos() {
        GameData.toScreen(position[0], position[1], screenPos);
        screenPos[1] += 14;
        Sprite sprite = GameCanvas.sprites[spriteIds[0]];
        if (sprite != null) {
            int[] bounds = sprite.getBounds();
            for (int i = 0; i < 4; i++) {
                screenBounds[i] = bounds[i] >> 8;
            }
        }
    }

    /**
     * The path cursor before a step. At the end of path anim (stepsLeft 0) the unit goes on along
     * the path of its links row that GameCanvas.forkBranch picks (-1: the first): anim = frame = that
     * path, stepsLeft = its cells. Then dir is set to the direction of the next cell of the path
     * (cell 2k is square k, cell 2k + 1 the passage after it). The position is left alone; with
     * move set the chosen key is used up.
     */
    final void advance(boolean move) {
        if (stepsLeft == 0) {
            byte[] links = GameData.pathLinks[anim];
            int key = GameCanvas.forkBranch < 0 || GameCanvas.forkBranch >= links.length ? 0 : GameCanvas.forkBranch;
            anim = links[key];
            frame = anim;
            stepsLeft = 2 * (GameData.levelPaths[anim].length - 1);
            flip = false;
            if (move) {
                GameCanvas.forkBranch = -1;
            }
        }
        int cell = 2 * (GameData.levelPaths[anim].length - 1) - stepsLeft;
        int[] from = cellOf(anim, cell);
        int[] to = cellOf(anim, cell + 1);
        int dx = to[0] - from[0];
        int dy = to[1] - from[1];
        for (int d = 0; d < 8; d++) {
            if (DIR_X[d] == dx && DIR_Y[d] == dy) {
                dir = d;
            }
        }
    }

    /** Cell {col, row} number c of path p: square c / 2, or the passage after it for odd c. */
    static final int[] cellOf(int p, int c) {
        short[] path = GameData.levelPaths[p];
        int k = c / 2;
        int col = path[k] >> 10 & 0x3F;
        int row = path[k] >> 4 & 0x3F;
        if (c % 2 == 1) {
            col = (col + (path[k + 1] >> 10 & 0x3F)) / 2;
            row = (row + (path[k + 1] >> 4 & 0x3F)) / 2;
        }
        int[] cell = {col, row};
        return cell;
    }

    /**
     * Starts the walk of GameCanvas.stepsToGo steps. At the end of a path that forks, the first
     * call only stops the unit for the choice (GameCanvas.atFork); the call after the choice
     * takes the branch forkBranch picks.
     */
    final void startMoving() {
        stepOffset = 0;
        if (stepsLeft == 0 && GameData.pathLinks[anim].length > 1 && !GameCanvas.atFork) {
            GameCanvas.atFork = true;
            return;
        }
        GameCanvas.atFork = false;
        advance(true);
    }

    /** Sets the steps to walk (GameCanvas.stepsToGo counts them down); restart drops a part step. */
    final void setSteps(int steps, boolean restart) {
        GameCanvas.stepsToGo = steps;
        if (restart) {
            stepOffset = 0;
        }
    }

    /**
     * Walks one frame in direction d. Each finished step (one cell) takes one from stepsLeft and
     * from GameCanvas.stepsToGo and puts the unit on the cell centre; while steps remain the
     * unit goes on, and at the end of a path that forks it stops for the choice.
     */
    final void applySpeed(int d) {
        if (GameCanvas.stepsToGo <= 0 || GameCanvas.atFork) {
            return;
        }
        // A step starts on a cell centre by turning toward the next cell, also when the board added
        // steps after the walk had stopped (a square another pawn holds), at a path end too.
        if (stepOffset == 0) {
            if (stepsLeft == 0 && GameData.pathLinks[anim].length > 1) {
                // The choice starts on the first branch, so the first LEFT/RIGHT goes to the next one.
                GameCanvas.atFork = true;
                GameCanvas.forkBranch = 0;
                return;
            }
            advance(true);
            d = dir;
        }
        position[0] += DIR_X[d] * STEP_SPEED;
        position[1] += DIR_Y[d] * STEP_SPEED;
        stepOffset += STEP_SPEED;
        if (stepOffset < 64) {
            return;
        }
        stepOffset = 0;
        stepsLeft--;
        GameCanvas.stepsToGo--;
        // The pawn is on a new cell in this frame, before the board's substate 9 reads it; walkSteps
        // keeps checkPawnStep from announcing the same cell again after the substate switch.
        GameCanvas.isMoving = true;
        GameCanvas.walkSteps = GameCanvas.stepsToGo;
        int[] cell = cellOf(anim, 2 * (GameData.levelPaths[anim].length - 1) - stepsLeft);
        setPosition((cell[0] << 6) + 32, (cell[1] << 6) + 32);
        if (stepsLeft == 0) {
            flip = true;
        }
    }

    /** Ends any walk and puts the unit's sprite back into its idle pose. */
    final void resetPose() {
        moving = false;
        idle = true;
        Sprite sprite = GameCanvas.sprites[spriteIds[0]];
        if (sprite != null) {
            sprite.setAnimation(0);
        }
    }

    /** Clears the portrait record before an animation: no expression or label. */
    final void reset() {
        faceId = 0;
        labelSet = false;
    }

    /** The point steps ahead on the path, as an offset on screen from the unit (or, world, in world units). */
    final int[] getPoint(int steps, boolean world) {
        return getPartPoint(steps, world, -1);
    }

    /**
     * The point steps ahead on the path, taking branch at the first path end (-1: the branch
     * GameCanvas.forkBranch picks); later path ends take their first branch. The unit is left as
     * it was.
     */
    final int[] getPartPoint(int steps, boolean world, int branch) {
        int savedAnim = anim;
        int savedFrame = frame;
        int savedSteps = stepsLeft;
        int savedDir = dir;
        boolean savedFlip = flip;
        int savedKey = GameCanvas.forkBranch;

        int x = position[0];
        int y = position[1];
        if (branch >= 0) {
            GameCanvas.forkBranch = branch;
        }
        for (int i = 0; i < steps; i++) {
            boolean pathEnd = stepsLeft == 0;
            advance(false);
            if (pathEnd) {
                GameCanvas.forkBranch = -1;
            }
            x += DIR_X[dir] << 6;
            y += DIR_Y[dir] << 6;
            stepsLeft--;
        }

        anim = savedAnim;
        frame = savedFrame;
        stepsLeft = savedSteps;
        dir = savedDir;
        flip = savedFlip;
        GameCanvas.forkBranch = savedKey;

        int[] point = {x, y};
        if (world) {
            return point;
        }
        int[] from = {0, 0};
        GameData.toScreen(position[0], position[1], from);
        GameData.toScreen(x, y, point);
        point[0] -= from[0];
        point[1] -= from[1];
        return point;
    }
}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏主场景
 */
public final class GameCanvas extends Canvas implements Runnable {
    // 颜色
    static int[] palette;
    static int state;
    static int frameCounter;
    // 暂停
    static boolean paused;
    static boolean dirty;
    // 单位
    static Unit[] units;
    static Sprite[] sprites;
    static boolean soundOn;
    static int lives;
    static int timer;
    static boolean isLoaded;
    static int cameraX;
    static int cameraY;
    static Font[] backgroundLayers;
    static Font[] buttons;
    static Font[] buttonPanels;
    static Font[] labelFonts;
    static Sprite[] hudSprites;
    static Font[] iconSprites;
    static int spawnX;
    static int spawnY;
    static int bonus;
    static int fadeTime;
    static boolean confirmed;
    static boolean menuReturn;
    static boolean hideClock;
    static boolean levelUnlocked;
    static int areaTier;
    static short[] tileTable;
    static boolean blinkState;
    static int actionFlag;
    static int hintLevel;
    static boolean cursorVisible;
    static int comboCount;
    static boolean typewriterDone;
    static int aimRow;
    static int aimColumn;
    static int hitCount;
    static int angleUnit;
    static int levelExperience;
    static int damageCount;
    static boolean bannerTrans = false;
    static boolean runStarted = false;
    // 7 x 4 的格子, 每格为方向位: 1 下, 2 左, 4 上, 8 右
    static byte[] boardGrid;
    // 已访问 / 已点亮的格子
    static boolean[] visited;
    static int elapsedTime;
    static int stageIndex;
    // 粒子: x(8 位) | 相位(8 位) | 高度(8 位) | 大小(8 位)
    static int[] particles;
    static int gridMode;
    static int currentPiece;
    static int pathLength;
    // 路径方向序列
    static byte[] pathDirs;
    static int tileCol;
    static int tileRow;
    static int tileDir;
    static int startTime4;
    static int achievementStage;
    static boolean timerRunning;
    static boolean actionPending;
    static boolean dialogSkippable;
    static int dialogMsgId;
    static int scrollX;
    static int waveOffset;
    static int waveIndex;
    static int waveBaseY;
    static boolean hitPending;
    static int flashOffset;
    static int highScore;
    static int highScoreTime;
    static boolean walkerStepPending;
    static int walkerFrame;
    static int runCounter;
    static int runSpeed;
    static int patternIndex;
    static int patternStep;
    static byte[][] patterns;
    static int runLives;
    static boolean runActive;
    static int spawnDelay;
    static int obstacleX;
    static int runnerY;
    static int runnerX;
    static int runnerBaseY;
    static int runLane;
    static int laneOffset;
    static int runScore;
    static boolean runFinished;
    static boolean runPaused;
    static int targetIndex;
    static int runStartTime;
    static int[] slotList;
    // 游戏绘制对象
    static Graphics g;
    static long clock;

    /**
     * 构建网格
     */
    static final void buildLevelGrid() {
        if (boardGrid != null) {
            boardGrid = null;
        }
        boardGrid = new byte[28];
        if (visited != null) {
            visited = null;
        }
        visited = new boolean[28];
        if (pathDirs != null) {
            pathDirs = null;
        }
        // At most 20 entries are used: the entry step, up to 18 search steps, and the exit step.
        pathDirs = new byte[21];
        if (gridMode == 0) {
            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < 7; col++) {
                    // Every cell starts random, so cells off the path act as decoys. The path
                    // cells are overwritten below.
                    boardGrid[row * 7 + col] = randomTileBits();
                }
            }
            pathLength = 0;
            // Entry into (0,0) moving down, so the first cell gets an opening at the top.
            pathDirs[pathLength++] = 1;
            solvePath(0, 0, pathLength, 6, 3);
            // Exit from (6,3) downward, matching where startWalker begins.
            pathDirs[pathLength++] = 1;
            int x = 0;
            int y = 0;
            for (int i = 1; i < pathLength; i++) {
                // 入口方向 (上一步反向) + 出口方向
                int v = rotateBits(pathDirs[i - 1], 2) | pathDirs[i];
                boardGrid[y * 7 + x] = (byte) v;
                // The cell is written before moving, so index i describes the cell reached after
                // i-1 moves.
                if (pathDirs[i] == 2) {
                    x--;
                } else if (pathDirs[i] == 8) {
                    x++;
                } else if (pathDirs[i] == 4) {
                    y--;
                } else if (pathDirs[i] == 1) {
                    y++;
                }
            }
            // solvePath left the route marked in visited. That array also means lit cells for
            // drawing and stops the walker, so it must be emptied here.
            clearVisited();
            // Each cell gets a random quarter turn, so the solved route is hidden but still
            // solvable by rotation.
            rotateAllCells();
            return;
        }
        if (gridMode == 1) {
            rollCurrentPiece();
        }
    }

    /**
     * 随机深度优先搜索一条到终点的路径
     */
    static final boolean solvePath(int x, int y, int depth, int toCol, int toRow) {
        // The depth cap keeps pathDirs in bounds. The shortest route from (0,0) to (6,3) is 9
        // moves, found at depth 10, so a path always fits under 20.
        if (depth >= 20) {
            return false;
        }
        if (x >= 0 && x < 7 && y >= 0 && y < 4) {
            if (visited[y * 7 + x]) {
                return false;
            }
            if (x == toCol && y == toRow) {
                pathLength = depth;
                return true;
            }
            // A random first direction, then the other three in turn, so every direction is still
            // tried.
            byte dir = (byte) (1 << GloftDEHO.random(0, 4));
            // Marked before recursing so the path cannot cross itself, and unmarked on failure so
            // other branches may pass through this cell.
            visited[y * 7 + x] = true;
            for (int i = 0; i < 4; i++) {
                switch (dir) {
                    case 1:
                        if (solvePath(x, y + 1, depth + 1, toCol, toRow)) {
                            // Directions are recorded while unwinding, at the depth of this cell,
                            // so pathDirs[1..pathLength-1] holds the route in order.
                            pathDirs[depth] = dir;
                            return true;
                        }
                        break;
                    case 2:
                        if (solvePath(x - 1, y, depth + 1, toCol, toRow)) {
                            pathDirs[depth] = dir;
                            return true;
                        }
                        break;
                    case 4:
                        if (solvePath(x, y - 1, depth + 1, toCol, toRow)) {
                            pathDirs[depth] = dir;
                            return true;
                        }
                        break;
                    case 8:
                        if (solvePath(x + 1, y, depth + 1, toCol, toRow)) {
                            pathDirs[depth] = dir;
                            return true;
                        }
                        break;
                    default:
                        break;
                }
                dir = rotateBits(dir, 1);
            }
            visited[y * 7 + x] = false;
            return false;
        }
        return false;
    }

    /**
     * 取得 index
     */
    static final int tileImageIndex(int v) {
        int dstIndex = -1;
        // Only the six two-opening masks have art, in groups of 4 frames. Any other value gives -1
        // and is not drawn.
        if (v == 5) {
            dstIndex = 0;
        } else if (v == 10) {
            dstIndex = 4;
        } else if (v == 3) {
            dstIndex = 8;
        } else if (v == 9) {
            dstIndex = 12;
        } else if (v == 12) {
            dstIndex = 16;
        } else if (v == 6) {
            dstIndex = 20;
        }
        return dstIndex;
    }

    static final void setCellPiece(int col, int row) {
        boardGrid[row * 7 + col] = (byte) currentPiece;
    }

    /**
     * 随机 1 个
     */
    static final void rollCurrentPiece() {
        currentPiece = randomTileBits();
    }

    /**
     * 标题栏
     */
    static final void drawHeader2(boolean drawCursorOnly, boolean pause) throws Exception {
        if (drawCursorOnly) {
            g.setClip(0, 9, 132, 34);
        } else {
            g.setClip(0, 0, 132, 176);
        }
        fillRectColored(0, 0, 132, 9, 11131647);
        fillRectColored(0, 9, 132, 167, 15850714);
        drawLineColored(0, 9, 132, 9, 7693410);
        drawLineColored(0, 43, 132, 43, 16710392);
        if (actionPending && pause) {
            g.setClip(0, 9, 132, 44);
        }
        g.setClip(0, 0, 132, 176);
        fillRectColored(0, 10, 132, 43, 15850714);
        g.setClip(4, 10, 124, 43);
        drawSprites(g, 4, 0, 0, 10, hudSprites, true);
        g.setClip(0, 0, 132, 176);
        if (actionPending && pause) {
            drawDialog();
        }
        if (!drawCursorOnly) {
            iconSprites[0].drawText(g, GloftDEHO.text(100), 66, 7, 3, 0, true);
            drawLineColored(0, 53, 132, 53, 8418933);
            drawLineColored(0, 136, 132, 136, 8418933);
            // 棋盘背景
            fillRectColored(0, 54, 132, 82, 13033946);
            fillRectColored(6, 57, 116, 68, 15850714);
            fillRectColored(7, 58, 114, 66, 0);
            // 分割线
            fillRectColored(0, 137, 107, 2, 12951232);
            if (stageIndex <= -1) {
                iconSprites[0].drawText(g, GloftDEHO.text(142), 35, 141, 20, 0, true);
            }
            drawMenuItem(false, 18);
        }
    }

    static final void drawPanel(int selected, boolean selected1) {
        if (!selected1) {
            g.setColor(16112053);
        } else {
            g.setColor(13978633);
        }
        g.fillRect(8, 59, 112, 64);
        // 分割线
        for (int i = 0; i < 4; i++) {
            // Lines every 16 px match the cell origin at (8, 59) used by drawCell.
            drawLineColored(9, 58 + (i + 1) * 16, 119, 58 + (i + 1) * 16, 16102297);
        }
        // 分割线
        for (int i = 0; i < 6; i++) {
            drawLineColored(7 + (i + 1) * 16, 60, 7 + (i + 1) * 16, 122, 15787728);
        }
    }

    /**
     * 可以填充单格
     */
    static final void drawCell(int row, int col, boolean selected) {
        // The cell origin is 8 + col*16, 59 + row*16, the same mapping used by every cell drawer.
        int x = 8 + col * 16;
        int y = 59 + row * 16;
        if (selected) {
            g.setColor(6998697);
            g.fillRect(x, y + 1, 14, 14);
            g.setColor(4887612);
            g.drawRect(x, y + 1, 14, 14);
            g.setColor(12910438);
            g.drawRect(x + 1, y, 14, 14);
            return;
        }
        g.setColor(16112053);
        g.fillRect(x, y, 16, 16);
        g.setColor(16102297);
        g.drawLine(x, y + 16 - 1, x + 16, y + 16 - 1);
        g.setColor(15787728);
        g.drawLine(x + 16 - 1, y, x + 16 - 1, y + 16);
    }

    static final void drawAllCells(boolean selected) {
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 7; col++) {
                if (visited[row * 7 + col]) {
                    drawCell(row, col, true);
                } else if (selected) {
                    drawCell(row, col, false);
                }
            }
        }
    }

    /**
     * 某一个格子
     */
    static final void drawCellSprite(int row, int col) {
        drawSprites(g, 0, 28, 8 + col * 16, 59 + row * 16, hudSprites, true);
    }

    static final void drawGrid(int marketType) {
        int index = 0;
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 7; col++) {
                // index runs row-major, equal to row*7+col.
                drawCellIcon(row, col, boardGrid[index]);
                index++;
            }
        }
    }

    /**
     * 剩余时间
     */
    static final void drawTimerGauge(int time) {
        g.setColor(12951232);
        g.fillRect(106, 123, 12, 23);
        int offsetH;
        if (time < 12500) {
            offsetH = 0;
        } else {
            // From 12500 upward the gauge jitters sideways by a random offset.
            offsetH = GloftDEHO.random(0, 3) - 1;
        }
        drawSprites(g, 47, 24, 8, -4, hudSprites, true);
        drawSprites(g, 46, 27, offsetH + 8, 34, hudSprites, true);
        g.setClip(106, 123, 12, 23);
        g.setColor(6336728);
        // Time 0..50000 maps to 0..23 px of fill, for example 25000 rises 11 px from y 146.
        g.fillRect(106 + offsetH + 3, 146 - time * 23 / 50000, 6, 23);
        g.setColor(11591928);
        g.fillRect(106 + offsetH + 4, 146 - time * 23 / 50000, 4, 23);
        drawSprites(g, 1, 29, 106 + offsetH + 3, 146 - time * 23 / 50000, hudSprites, true);
    }

    /**
     * 4 位方向掩码循环左移
     */
    static final byte rotateBits(int mask, int n) {
        int shifted;
        // n % 4 binds before the shift, so n is reduced to 0..3 first. Bits pushed past bit 3 wrap
        // back to the low end. For example, 8 (right) turned by 2 gives 32, which folds back to 2
        // (left), and 3 turned by 1 gives 6.
        return (byte) ((shifted = mask << n % 4) & 0xf | shifted >> 4 & 0xf);
    }

    static final void rotateAllCells() {
        for (int i = 0; i < 28; i++) {
            boardGrid[i] = rotateBits(boardGrid[i], GloftDEHO.random(0, 4));
        }
    }

    static final void clearVisited() {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 7; j++) {
                visited[i * 7 + j] = false;
            }
        }
    }

    static final boolean walkPath(int startCol, int startRow, int startMask, int targetCol, int targetRow, int targetMask) {
        resetWalker(startCol, startRow, startMask);
        while (stepWalker()) {}
        // Success means the walk stopped on the target cell, leaving through targetMask. For
        // example, the cell (6,3) with mask 1 is exited downward, off the board.
        if (tileCol == targetCol && tileRow == targetRow && tileDir == targetMask) {
            return true;
        }
        return false;
    }

    static final void resetWalker(int col, int row, int mask) {
        tileCol = col;
        tileRow = row;
        tileDir = mask;
    }

    /**
     * 沿当前格子的另一出口走一步
     */
    static final boolean stepWalker() {
        // The walker arrives with tileDir set to the side it entered from, and it only moves if
        // the cell has an opening on that side.
        int idx = tileRow * 7 + tileCol;
        if ((boardGrid[idx] & tileDir) != 0) {
            // Removing the entry bit leaves the other exit, which assumes a two-opening cell. With
            // more openings, no case matches, the walker stays put, and the next step stops on the
            // visited cell.
            tileDir = boardGrid[idx] & ~tileDir;
            // A cell already lit ends the walk, so visited must be cleared before a walk starts.
            if (visited[idx]) {
                return false;
            }
            visited[idx] = true;
            switch (tileDir) {
                case 1:
                    // Leaving the board ends the walk with tileDir still holding the outgoing
                    // exit. walkPath relies on this to match a target exit on the edge.
                    if (tileRow < 3) {
                        tileRow++;
                        break;
                    }
                    return false;
                case 2:
                    if (tileCol > 0) {
                        tileCol--;
                        break;
                    }
                    return false;
                case 4:
                    if (tileRow > 0) {
                        tileRow--;
                        break;
                    }
                    return false;
                case 8:
                    if (tileCol < 6) {
                        tileCol++;
                        break;
                    }
                    return false;
                default:
                    break;
            }
            // An exit becomes the entry side of the next cell, for example leaving right (8) means
            // entering from the left (2).
            tileDir = rotateBits(tileDir, 2);
            return true;
        }
        return false;
    }

    static final void drawMenuButtons() {
        fillRectColored(31, 151, 76, 11, 15850714);
        fillRectColored(0, 151, 66, 11, 15850714);
    }

    static final void drawProgressBar(int timeLeft) throws Exception {
        int jumpY = GloftDEHO.fromFixed(1 * GloftDEHO.sin(128 * timeLeft / 500));
        fillRectColored(33, 153, 71, 7, 15850714);
        fillRectColored(34, 154 + jumpY, 70, 5 - 2 * jumpY, 0);
        fillRectColored(35, 155 + jumpY, 68, 3 - 2 * jumpY, 10375710);
        // The filled part shrinks as time grows, for example 68 - 68*25000/50000 = 34 px.
        fillRectColored(35, 155 + jumpY, 68 - 68 * timeLeft / 50000, 3 - 2 * jumpY, 2752256);
    }

    static final void drawCellAt(int row, int col) {
        drawCell(row, col, visited[row * 7 + col]);
        drawCellIcon(row, col, boardGrid[row * 7 + col]);
    }

    static final void drawCellIcon(int row, int col, int v) {
        int index;
        if ((index = tileImageIndex(v)) >= 0) {
            drawSprites(g, 2, index, 8 + col * 16, 59 + row * 16, hudSprites, false);
        }
    }

    static final void checkAchievements() {
        // This message shows once. Stage 3 also blocks the two time-based messages.
        if (stageIndex == -1 && achievementStage != 3) {
            startDialog(147, false);
            achievementStage = 3;
            return;
        }
        if (elapsedTime > 25000 && achievementStage == 0) {
            startDialog(143, false);
            achievementStage++;
        }
        // Both checks run in the same call, so if time already passed 37500 at stage 0, dialog 144
        // replaces 143 at once.
        if (elapsedTime > 37500 && achievementStage == 1) {
            startDialog(144, false);
            achievementStage++;
        }
    }

    static final void startDialog(int msgId, boolean skippable) {
        // Here timerRunning false means the dialog is still in its opening animation.
        timerRunning = false;
        resetSpriteFrame(31);
        actionPending = true;
        dialogSkippable = skippable;
        dialogMsgId = msgId;
    }

    /**
     * 对话框: 弹出, 显示文字, 收起
     */
    static final void drawDialog() throws Exception {
        g.setClip(0, 9, 132, 44);
        if (!timerRunning) {
            drawSprites(g, 31, 11, 152, 53, hudSprites, true);
            if (isSpriteDone(31)) {
                resetSpriteFrame(31);
                timerRunning = true;
                startTime4 = (int) clock;
            }
        } else if (elapsedSince(startTime4) >= 2000 && !dialogSkippable) {
            drawSprites(g, 31, 12, 152, 53, hudSprites, true);
            if (isSpriteDone(31)) {
                resetSpriteFrame(31);
                actionPending = false;
            }
        } else {
            drawSprites(g, 31, 13, 152, 53, hudSprites, true);
            int textHeight = measureWrappedText(0, GloftDEHO.text(dialogMsgId), 96, false);
            fillRectColored(1, 9, 102, textHeight + 1, 16777215);
            fillTriangleColored(103, 9 + textHeight + 1, 96, 9 + textHeight + 1, 105, 9 + textHeight + 1 + 5, 16777215);
            iconSprites[0].drawGlyphs(g, wrapText(0, GloftDEHO.text(dialogMsgId), 96, false), 4, 12, 20, 0);
        }
        g.setClip(0, 9, 132, 34);
    }

    static final void initWave() {
        waveOffset = GloftDEHO.random(0, 180);
        waveBaseY = 176;
        hitPending = false;
        flashOffset = 0;
        highScore = 0;
        highScoreTime = 0;
    }

    static final void drawWaveTransition() throws Exception {
        // 幅度
        int rY = GloftDEHO.fromFixed(GloftDEHO.cos(waveIndex) * 6);
        g.setClip(0, 0, 132, 176);
        if (!hitPending) {
            waveIndex += 5;
            scrollX = waveOffset;
            for (int i = 0; i < 132; i++) {
                if (i % 5 == 0) {
                    int shiftY = GloftDEHO.fromFixed(GloftDEHO.sin(scrollX) * rY);
                    fillRectColored(i, waveBaseY + shiftY, 5, 176 - (waveBaseY + shiftY), 10795763);
                    drawLineColored(i, waveBaseY + shiftY, i + 5, waveBaseY + shiftY, 16777215);
                    scrollX += 12;
                    if (scrollX > 180) {
                        waveIndex++;
                        rY = GloftDEHO.fromFixed(GloftDEHO.cos(waveIndex) * 5 + 1);
                        scrollX %= 180;
                    }
                    int count = GloftDEHO.random(1, 5);
                    // 水渍
                    for (int st = 0; st < count; st++) {
                        int p = GloftDEHO.random(4, 8);
                        drawArcColored(GloftDEHO.random(i - p, i + 5 - p), waveBaseY + shiftY + st * 3, p, p, 0, 360, 16777215);
                    }
                }
            }
            waveOffset += 10;
            waveOffset %= 256;
            // The water rises 15 px per frame from 176, so it passes the top after 12 frames (176
            // - 180 = -4).
            waveBaseY -= 15;
            if (waveBaseY < 0) {
                hitPending = true;
                startDialog(146, true);
            }
        } else {
            fillRectColored(0, 0, 132, 176, 10795763);
        }
        // Here highScore holds the delay before the next particle, a multiple of 100 ms, and
        // highScoreTime holds when the last one spawned.
        if (elapsedSince(highScoreTime) > highScore) {
            highScore = GloftDEHO.random(3, 10) * 100;
            highScoreTime = (int) clock;
            spawnParticle();
        }
        updateParticles();
        if (hitPending) {
            drawCurtain();
        }
        if (actionPending) {
            drawDialog();
        }
    }

    static final void spawnParticle() {
        for (int i = 0; i < particles.length; i++) {
            // A value of 0 marks a free slot. When every slot is used, no particle spawns.
            if (particles[i] == 0) {
                particles[i] = (GloftDEHO.random(0, 11) & 0xff) << 24 | (GloftDEHO.random(0, 256) & 0xff) << 16 | 0
                        | GloftDEHO.random(0, 5) & 0xff;
                return;
            }
        }
    }

    static final void updateParticles() throws Exception {
        g.setClip(0, 0, 132, 176);
        for (int i = 0; i < particles.length; i++) {
            if (particles[i] != 0) {
                int x = particles[i] >> 24 & 0xff;
                int r = particles[i] >> 16 & 0xff;
                int y = particles[i] >> 8 & 0xff;
                int rx = particles[i] & 0xff;
                // x 0..10 spreads across the 132 px width, and height is a percentage of 176
                // measured up from the bottom.
                drawArcColored(132 * x / 10 + GloftDEHO.fromFixed(GloftDEHO.cos(r) * (5 + rx)), 176 - 176 * y / 100, 4 + 2 * rx, 4 + 2 * rx,
                        0, 360, 16777215);
                // Larger bubbles rise faster, for example size 2 climbs 6 per frame and is freed
                // after passing 100.
                int nextY = y + (4 + rx * 1);
                int nextR = (r + 30) % 256;
                if (nextY > 100) {
                    particles[i] = 0;
                } else {
                    particles[i] = (x & 0xff) << 24 | (nextR & 0xff) << 16 | (nextY & 0xff) << 8 | rx & 0xff;
                }
            }
        }
    }

    static final void drawCurtain() throws Exception {
        g.setClip(0, 0, 132, 88);
        iconSprites[0].drawText(g, GloftDEHO.text(139), 66, 88 - flashOffset, 17, 1, true);
        flashOffset++;
        g.setClip(0, 0, 132, 176);
        // The spray shows only for the first 20 frames of the curtain.
        if (flashOffset < 20) {
            // 随机喷泉
            for (int i = 0; i < 15; i++) {
                drawArcColored(66 + GloftDEHO.random(-20, 20) - 3, 88 + GloftDEHO.random(-1, 2) - 3, 6, 6, 0, 360, 16777215);
            }
        }
    }

    static final void closeCurtain() throws Exception {
        g.setClip(0, 10, 132, 17);
        iconSprites[0].drawText(g, GloftDEHO.text(141), 66, 26 - flashOffset, 17, 0, true);
        flashOffset++;
        // The text scrolls up 15 px and then holds. The message depends on whether stageIndex is
        // -1 or below.
        if (flashOffset > 15) {
            flashOffset = 15;
            timerRunning = false;
            if (stageIndex <= -1) {
                startDialog(148, true);
                return;
            }
            startDialog(145, true);
        }
    }

    /**
     * 从右下角开始沿路径行走
     */
    static final void startWalker() {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 7; j++) {
                visited[i * 7 + j] = false;
            }
        }
        clearVisited();
        // The walk starts on the bottom-right cell, entering from below, and so traces the route
        // backwards.
        resetWalker(6, 3, 1);
        walkerFrame = walkerFrameOffset(tileCol, tileRow, tileDir);
        walkerStepPending = false;
        hudSprites[3].play(1);
    }

    /**
     * 返回 true 表示路径走完
     */
    static final boolean updateWalker() {
        // The walker advances only after the previous step's animation finished. A failed step
        // reports the walk as over.
        if (walkerStepPending) {
            if (!stepWalker()) {
                return true;
            }
            walkerFrame = walkerFrameOffset(tileCol, tileRow, tileDir);
            walkerStepPending = false;
        }
        drawSprites(g, 3, tileImageIndex(boardGrid[tileRow * 7 + tileCol]) + walkerFrame, 8 + tileCol * 16, 59 + tileRow * 16, hudSprites, false);
        if (hudSprites[3].isFinished()) {
            walkerStepPending = true;
        }
        return false;
    }

    static final int walkerFrameOffset(int col, int row, int dir) {
        byte cell;
        int frame;
        // Frame 2 or 3 within the cell's 4-frame group, depending on whether the entry bit is
        // below the exit bit, so the flow animates in the travel direction.
        if (dir < ((cell = boardGrid[row * 7 + col]) & ~dir)) {
            frame = 2;
        } else {
            frame = 3;
        }
        return frame;
    }

    static final void drawTimeBar(int time) throws Exception {
        int jumpY = GloftDEHO.fromFixed(1 * GloftDEHO.sin(128 * time / 500));
        fillRectColored(19, 23 + jumpY, 94, 5 - 2 * jumpY, 0);
        fillRectColored(20, 24 + jumpY, 92, 3 - 2 * jumpY, 10375710);
        // Full at 0 and empty at 12000, for example 6000 leaves 46 px.
        fillRectColored(20, 24 + jumpY, 92 - 92 * time / 12000, 3 - 2 * jumpY, 2752256);
    }

    static final void initRun() throws Exception {
        runCounter = 0;
        runnerX = 136;
        runScore = 0;
        runFinished = false;
        runSpeed = 7;
        patternStep = 0;
        patternIndex = GloftDEHO.random(0, patterns.length);
        runActive = true;
        runLane = 1;
        laneOffset = 0;
        g.setClip(0, 0, 132, 176);
        fillRectColored(0, 0, 132, 176, 0);
        drawMenuItem(false, 18);
        runLives = 3;
        spawnDelay = 30;
        obstacleX = 136;
        runnerY = 92;
        targetIndex = GloftDEHO.random(0, 22);
        runLane = 1;
        if (slotList != null) {
            slotList = null;
        }
        slotList = new int[10];
        // -1 marks an empty slot.
        fillArray(slotList, -1);
        runStartTime = (int) clock;
        runStarted = true;
        runnerBaseY = 92;
        runPaused = false;
    }

    /**
     * 三层横向循环背景
     */
    static final void drawParallaxLayers(int farX, int midX, int nearX) {
        int x = farX;
        for (int i = 0; i < 3; i++) {
            // Each layer repeats three copies and skips a copy whose left edge is past these
            // bounds.
            if (x >= -102 && x <= 132) {
                drawSprites(g, 63, 5, x, 93, hudSprites, true);
            }
            x += 170;
        }
        x = midX;
        for (int i = 0; i < 3; i++) {
            if (x >= -52 && x <= 132) {
                drawSprites(g, 63, 6, x, 103, hudSprites, true);
            }
            x += 95;
        }
        x = nearX;
        for (int i = 0; i < 3; i++) {
            if (x >= -47 && x <= 132) {
                drawSprites(g, 63, 4, x, 113, hudSprites, true);
            }
            x += 100;
        }
    }
}

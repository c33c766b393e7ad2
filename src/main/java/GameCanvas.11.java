import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    static int[] palette;
    static int gameState;
    static int frameCounter;
    static Unit[] units;
    static Sprite[] sprites;
    static boolean soundOn;
    static int subState;
    static int nextState;
    static int lastKey2 = -1;
    static int selectedIndex3 = -1;
    static int loadStep2;
    static boolean isLoaded;
    static int lives;
    static int timer;
    static Font[] fonts2;
    static Font[] backgroundLayers;
    static Font[] effectSets;
    static Font[] bars;
    static Sprite[] hudSprites;
    static Font[] fonts;
    static int levelIndex;
    static boolean ready;
    static boolean hasChanged;
    static int autoMove;
    static short[] kernelShorts;
    static boolean confirmed2;
    static int stepCounter;
    static int fadeTime;
    static boolean canDraw;
    static int stepValue;
    static boolean stepFlag;
    static int bonus;
    static int aimRow;
    static boolean bossAlive;
    static int cursorRow;
    static int activeIndex;
    static boolean optionFlag;
    static boolean[] optionFlags;
    static boolean initialized = false;
    static boolean blinkState = false;
    static boolean[] levelUnlocked = new boolean[8];
    static int dataPos;
    static boolean allowSelect;
    static int shakeStart;
    static int shakeDuration;
    static int pendingAction;
    static int fadeStep;
    static int lastFocus;
    static int barWidth;
    static boolean bonusFlag;
    static int animFrame;
    static int animCount;
    static int animDir;
    static boolean[] levelCleared;
    static boolean[] enemyAlive;
    static boolean[] eventFlag;
    static short[] objectIds;
    static int[][] eventActions;
    static int[][][] eventData;
    static int[][] eventRanges;
    static boolean[] eventFired;
    static byte[] eventActionCounts;
    static int eventCount;
    static int choiceIndex;
    static int cursorDX;
    static int cursorDY;
    static int gridCursor;
    static int pairsLeft;
    static boolean needSave;
    static int lastLoadCount;
    static int slotCount;
    static int columns;
    static int gridOffsetX;
    static int gridOffsetY;
    static int activeSlot;
    static byte[] gridCells;
    static byte[] pairSymbols;
    static byte[] symbolPool;
    static byte[] reelTargets;
    static byte[] reelOffsets;
    static byte[][] reelSymbols;
    static byte[] selectedCells;
    static int playTime;
    static int menuTitleY;
    static boolean shakeDone;
    static boolean hintFlag;
    static int resultText;
    static boolean isAltPath;
    static Graphics graphics;
    static byte[] keyStates;
    static long clock;

    static final void preActionTile(int unit) {
        // Both tile actions mark the object active; only enemyAlive differs.
        enemyAlive[unit] = true;
        setActive(objectIds[unit], true);
    }

    static final void actionTile(int unit) {
        enemyAlive[unit] = false;
        setActive(objectIds[unit], true);
    }

    static final void placeUnit(int unit) {
        int unit2 = unit;
        short shortId = objectIds[unit];
        Object unusedA = null;
        Object unusedB = null;
        short[] data = GameData.objectData[shortId];
        int tileIdx = unit2;
        // This seeds the last position in 1/64 tile, so the first moveUnit delta starts at the
        // object's tile; tile (3, 5) gives (192, 320).
        eventActions[tileIdx][0] = data[5] << 6;
        eventActions[tileIdx][1] = data[6] << 6;
    }

    static final void moveUnit(int i1, int i2, int i3) {
        // Positions are in 1/64 tile. y is shifted by one tile before use, and the shifted value
        // is what gets stored at the end.
        i3 += 64;
        int unit = i1;
        short shortId = objectIds[i1];
        Object unusedA = null;
        Object unusedB = null;
        Sprite sprite = GameData.objectSprites[shortId];
        short[] data = GameData.objectData[shortId];
        int dx = i2 - eventActions[unit][0];
        int dy = i3 - eventActions[unit][1];
        short saved = GameData.tileMap[data[5] + data[6] * GameData.mapWidth];
        // The old cell is cleared before the new one is written, so a move inside the same tile
        // keeps its entry.
        GameData.tileMap[data[5] + data[6] * GameData.mapWidth] = 0;
        // The byte cast limits tile coordinates to -128..127.
        data[5] = (short) (byte) (i2 >> 6);
        data[6] = (short) (byte) (i3 >> 6);
        GameData.tileMap[data[5] + data[6] * GameData.mapWidth] = (short) saved;
        // This is the isometric projection of the move. One tile step along x (dx = 64, dy = 0)
        // gives sx = 64 * 20 / 2 << 2 = 2560 and sy = -1280, so posX grows by 2560 and posY by
        // 1280.
        int sx = (-dy + dx) * 20 / 2 << 2;
        int sy = (-dy - dx) * 10 / 2 << 2;
        sprite.posX += sx;
        sprite.posY -= sy;
        // The bounds are taken from the moved sprite and stored >> 8, so the cached table follows
        // the new position.
        int[] angles = sprite.getBounds();
        GameData.objectBounds[shortId] = null;
        GameData.objectBounds[shortId] = new int[4];
        GameData.objectBounds[shortId][0] = angles[0] >> 8;
        GameData.objectBounds[shortId][1] = angles[1] >> 8;
        GameData.objectBounds[shortId][2] = angles[2] >> 8;
        GameData.objectBounds[shortId][3] = angles[3] >> 8;
        // This is stored after the delta is taken, so the next call measures from here.
        eventActions[unit][0] = i2;
        eventActions[unit][1] = i3;
    }

    static final void preActionUnit(int i1) {
        eventFlag[i1] = true;
    }

    static final void actionUnit(int i1) {
        eventFlag[i1] = false;
    }

    static final void renderUnit(int i1, int i2, int i3, int i4) {
        Sprite sprite;
        (sprite = sprites[units[i1].spriteIndices[0]]).setAnimation(i2);
        units[i1].setPosition(i3, i4);
    }

    static final void focusUnit(int i1, int i2) {
        scrollToTile(i1, i2, 0);
    }

    /**
     * Reads the event block with the given index from the data stream,
     * skipping the blocks before it, and fills the event tables.
     *
     * @param i1 Zero-based index of the block to read.
     * @throws Exception if reading fails.
     */
    static final void preActionEvent(int i1) throws Exception {
        int cmd = 0;
        int prevMarker = 0;
        int depth = 0;
        int spare = 0;
        int eventIdx = 0;
        // Every call reads from the start of the data, so all blocks before i1 are read and
        // skipped each time.
        dataPos = 0;
        while (cmd != 255) {
            cmd = readSmallIntFromData();
            // A 0 right after a 254 starts a block, and depth counts these starts, so block i1 is
            // the (i1+1)-th such pair. A 255 ends the scan, and if there are fewer blocks the
            // event tables keep their old contents.
            if (prevMarker != 0 && cmd == 0) {
                if (depth == i1) {
                    int count;
                    eventCount = count = readSmallIntFromData();
                    if (eventData != null) {
                        eventData = (int[][][]) null;
                    }
                    eventData = new int[count][][];
                    if (eventRanges != null) {
                        eventRanges = (int[][]) null;
                    }
                    eventRanges = new int[count][2];
                    if (eventFired != null) {
                        eventFired = null;
                    }
                    eventFired = new boolean[count];
                    if (eventActionCounts != null) {
                        eventActionCounts = null;
                    }
                    eventActionCounts = new byte[count];
                    for (int slot = 0; slot < count; slot++) {
                        eventFired[slot] = false;
                    }
                    // Each event record starts with the pair 254, 1, and the first value that
                    // breaks the pair ends the list. Because && short-circuits, a first value
                    // other than 254 uses up only one read.
                    while (readSmallIntFromData() == 254 && readSmallIntFromData() == 1) {
                        int slot = 0;
                        int actionCount = readSmallIntFromData();
                        eventActionCounts[eventIdx] = (byte) actionCount;
                        if (eventData[eventIdx] != null) {
                            eventData[eventIdx] = (int[][]) null;
                        }
                        eventData[eventIdx] = new int[actionCount][];
                        // Ranges are stored as the read value × 300; for example, 2 gives 600.
                        int dxTiles = readSmallIntFromData() * 3;
                        int dyTiles = readSmallIntFromData() * 3;
                        eventRanges[eventIdx][0] = dxTiles * 100;
                        eventRanges[eventIdx][1] = dyTiles * 100;
                        while (true) {
                            int tagA = readSmallIntFromData();
                            int typeId = readSmallIntFromData();
                            // Every action begins with a tag and a type. The pair 254, 101 closes
                            // the current event instead.
                            if (tagA == 254 && typeId == 101) {
                                eventIdx++;
                                break;
                            }
                            // The type sets how many values follow: one for 2, 3, 5 and 6, five
                            // for 4, six for 7 and two for 8. Other types read nothing more and
                            // take no slot, so slot can end below actionCount.
                            switch (typeId) {
                                case 2:
                                case 3:
                                case 5:
                                case 6:
                                    if (eventData[eventIdx][slot] != null) {
                                        eventData[eventIdx][slot] = null;
                                    }
                                    eventData[eventIdx][slot] = new int[2];
                                    eventData[eventIdx][slot][0] = typeId;
                                    eventData[eventIdx][slot][1] = readSmallIntFromData();
                                    slot++;
                                    continue;
                                case 4:
                                    if (eventData[eventIdx][slot] != null) {
                                        eventData[eventIdx][slot] = null;
                                    }
                                    eventData[eventIdx][slot] = new int[6];
                                    eventData[eventIdx][slot][0] = typeId;
                                    for (int k = 1; k < 6; k++) {
                                        eventData[eventIdx][slot][k] = readSmallIntFromData();
                                    }
                                    slot++;
                                    continue;
                                case 7:
                                    if (eventData[eventIdx][slot] != null) {
                                        eventData[eventIdx][slot] = null;
                                    }
                                    eventData[eventIdx][slot] = new int[7];
                                    eventData[eventIdx][slot][0] = typeId;
                                    for (int k = 1; k < 7; k++) {
                                        eventData[eventIdx][slot][k] = readSmallIntFromData();
                                    }
                                    slot++;
                                    continue;
                                case 8:
                                    if (eventData[eventIdx][slot] != null) {
                                        eventData[eventIdx][slot] = null;
                                    }
                                    eventData[eventIdx][slot] = new int[3];
                                    eventData[eventIdx][slot][0] = typeId;
                                    eventData[eventIdx][slot][1] = readSmallIntFromData();
                                    eventData[eventIdx][slot][2] = readSmallIntFromData();
                                    slot++;
                                    continue;
                                default:
                                    continue;
                            }
                        }
                    }
                    return;
                }
                depth++;
            }
            prevMarker = cmd == 254 ? 1 : 0;
        }
    }

    /**
     * Draws a dialog panel with a title, a body text, up to two icons with
     * captions, and then the footer bar.
     *
     * @param firstText String ID of the title.
     * @param secondText String ID of the body text.
     * @param iconA Icon frame shown before the first caption (-1 = none).
     * @param thirdText String ID of the first caption.
     * @param iconB Icon frame shown before the second caption (-1 = none).
     * @param fourthText String ID of the second caption (-1 = none).
     * @throws Exception if string loading fails.
     */
    static final void drawDialog(int firstText, int secondText, int iconA, int thirdText, int iconB, int fourthText) throws Exception {
        // Content is clipped to y 22..111. The full-screen clip is restored before the footer at y
        // = 124, which lies outside that range.
        graphics.setClip(0, 22, 132, 90);
        drawSprites(graphics, 64, 4, 17, 22, hudSprites, true);
        fillRectColored(17, 35, 100, 3, 8899839);
        fonts[0].drawString(graphics, GloftDEHO.getString(firstText), 115, 27, 24, 1);
        fonts[0].drawWrappedString(graphics, wrapText(0, GloftDEHO.getString(secondText), 99, false), 17, 40, 20, 0, 1);
        if (iconA != -1) {
            if (iconA == 12) {
                // Icon 12 gets a narrower caption (72 instead of 84) that starts further right.
                // Without a second row, the first row moves 5 pixels down.
                drawSprites(graphics, 36, iconA, 26, 69 + (iconB == -1 ? 5 : 0), hudSprites, true);
            } else {
                drawSprites(graphics, 36, iconA, 21, 69 + (iconB == -1 ? 5 : 1), hudSprites, true);
            }
        }
        if (iconA == 12) {
            fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getString(thirdText), 72, false), 47, 68 + (iconB == -1 ? 5 : 0), 6, 0);
        } else {
            fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getString(thirdText), 84, false), 33, 68 + (iconB == -1 ? 5 : 0), 6, 0);
        }
        if (iconB != -1) {
            drawSprites(graphics, 36, iconB, 21, 91, hudSprites, true);
        }
        if (fourthText != -1) {
            fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getString(fourthText), 79, false), 38, 91, 6, 0);
        }
        graphics.setClip(0, 0, 132, 176);
        drawFooterMenu(220, 16777215);
    }

    /**
     * Draws a scrolled text list inside the content area, optionally with the
     * panel frame on top, and then the footer bar.
     *
     * @throws Exception if string loading fails.
     */
    static final void drawInfoPanel(int i1, int i2, int i3, boolean z1) throws Exception {
        // The list is clipped to y 14..161, which includes the footer.
        graphics.setClip(0, 14, 132, 148);
        drawScrollList(148, i3, i1, z1);
        if (z1) {
            drawSprites(graphics, 64, 4, 17, 22, hudSprites, true);
        }
        drawFooterMenu(-1, 16777215);
        graphics.setClip(0, 0, 132, 176);
    }

    /**
     * Draws the layered footer bar at y=124 with an optional centered label.
     *
     * @param i1 String ID of the label (-1 = none).
     * @param i2 Color of the inner bar (0xRRGGBB).
     * @throws Exception if string loading fails.
     */
    static final void drawFooterMenu(int i1, int i2) throws Exception {
        // The three stacked fills give a black line, a white line and a 7-pixel inner bar in i2.
        fillRectColored(0, 124, 132, 11, 0);
        fillRectColored(0, 125, 132, 9, 16777215);
        fillRectColored(0, 126, 132, 7, i2);
        if (i1 != -1) {
            fonts[0].drawString(graphics, GloftDEHO.getString(i1), 66, 128, 17, 0);
        }
    }

    /**
     * Draws three numbered choices with the highlight behind the selected one;
     * the selected choice is only drawn while blinkState is set.
     *
     * @throws Exception if string loading fails.
     */
    static final void drawSettingsMenu(boolean z1, boolean z2) throws Exception {
        if (z1) {
            toggleByTimer(150);
        }
        advanceMenuSelection(true, true, z2, menuTitleY);
        for (int i1 = 0; i1 < 3; i1++) {
            // The selected entry is drawn only while blinkState is set, so it flashes.
            if (i1 != animCount || blinkState) {
                fonts[0].drawStyledString(graphics, "" + (i1 + 1), 20, 39 + i1 * 18 + 12, 20, 0, true);
                // Each page uses four string entries starting at 2; for example, animFrame 1 and
                // entry 2 read entry 8.
                fonts[0].drawStyledString(graphics, wrapText(0, GloftDEHO.getStringPart(2 + 4 * animFrame + i1, 1), 81, i1 == animCount), 30, 52 + i1 * 18 + 1 + 2, 2, i1 == animCount ? 1 : 0, i1 == animCount);
            }
        }
    }

    /**
     * Computes the grid size and layout from lastLoadCount and fills all
     * cells with 99.
     *
     * @param z1 Whether to reallocate the grid arrays.
     */
    static final void initPuzzleGrid(boolean z1) {
        // Each lastLoadCount adds two cells; 0 gives 8 cells and 3 gives 14.
        slotCount = 8 + lastLoadCount * 2;
        int shrink;
        // This picks the widest column count from 5 downward whose last row is full or one short:
        // 8 slots give 4 columns, 14 give 5, and 18 give 3. slotCount is always even, so the loop
        // stops at 2 columns at the latest.
        for (shrink = 0; slotCount % (5 - shrink) < 5 - shrink - 1 && slotCount % (5 - shrink) > 0; shrink++) {
        }
        columns = 5 - shrink;
        // Cells are 18 × 25 with 4 and 3 pixel gaps, matching the 22 and 28 pixel pitch used when
        // drawing. For example, 4 columns and 8 slots give an 84 × 56 block placed at (8, 17) in
        // the 100 × 90 area.
        int cellW = columns * 18 + (columns - 1) * 4;
        int cellH = (slotCount / columns + (slotCount % columns != 0 ? 1 : 0)) * 25 + (slotCount / columns + (slotCount % columns != 0 ? 1 : 0)) * 3;
        gridOffsetX = (100 - cellW) / 2;
        gridOffsetY = (90 - cellH) / 2;
        if (z1) {
            if (gridCells != null) {
                gridCells = null;
            }
            gridCells = new byte[slotCount];
            if (pairSymbols != null) {
                pairSymbols = null;
            }
            pairSymbols = new byte[slotCount / 2];
            if (symbolPool != null) {
                symbolPool = null;
            }
            // shufflePuzzle takes each pair's symbol from these 7 without repeats, so slotCount /
            // 2 must not exceed 7.
            symbolPool = new byte[7];
            if (selectedCells != null) {
                selectedCells = null;
            }
            selectedCells = new byte[2];
        }
        // This runs even without reallocation, so when z1 is false the arrays must already fit the
        // current slotCount.
        fillBytes(gridCells, 99);
    }

    /**
     * Resets the three slot reels.
     *
     * @param z1 Whether to reallocate the reel arrays.
     */
    static final void initSlotReels(boolean z1) {
        if (z1) {
            if (reelTargets != null) {
                reelTargets = null;
            }
            reelTargets = new byte[3];
            if (reelOffsets != null) {
                reelOffsets = null;
            }
            reelOffsets = new byte[3];
            if (reelSymbols != null) {
                reelSymbols = (byte[][]) null;
            }
            reelSymbols = new byte[3][7];
        }
        fillBytes(reelTargets, 99);
        fillBytes(reelOffsets, 0);
        for (int i1 = 0; i1 < 3; i1++) {
            for (int i2 = 0; i2 < 7; i2++) {
                reelSymbols[i1][i2] = (byte) i2;
            }
        }
    }

    /**
     * Applies the pending cursor movement, skipping removed cells (125),
     * then draws the grid cells and the cursor.
     */
    static final void updateGridCursor() {
        if (cursorDX != 0) {
            int prevCursor = gridCursor;
            // cursorDX moves by whole rows and wraps in the same column. With 8 slots and 4
            // columns, cell 1 moves up to 5 and cell 5 moves down to 1.
            gridCursor += cursorDX * columns;
            if (gridCursor < 0) {
                gridCursor = slotCount - (columns - prevCursor);
            } else if (gridCursor > slotCount - 1) {
                gridCursor = prevCursor + columns - slotCount;
            }
        }
        if (cursorDY != 0) {
            int scanIndex = 0;
            // This steps until it reaches a cell other than 125, so at least one such cell must
            // remain.
            while (scanIndex == 0) {
                gridCursor = clampValue(gridCursor, cursorDY, 0, slotCount - 1, false);
                if (gridCells[gridCursor] != 125) {
                    scanIndex = 1;
                }
            }
        }
        cursorDY = 0;
        cursorDX = 0;
        for (int i1 = 0; i1 < slotCount; i1++) {
            if (gridCells[i1] != 125) {
                // Values of 50 and above are face-up symbols (value − 50), and lower values are
                // drawn as face-down cards. The two selected cells flash with blinkState.
                if (gridCells[i1] >= 50) {
                    if (i1 != selectedCells[0] && i1 != selectedCells[1] || (i1 == selectedCells[0] || i1 == selectedCells[1]) && blinkState) {
                        drawSprites(graphics, 64, 7, 17 + gridOffsetX + 22 * (i1 % columns), 22 + gridOffsetY + 28 * (i1 / columns), hudSprites, true);
                        drawSprites(graphics, 67, 7 + (gridCells[i1] - 50), 17 + gridOffsetX + 22 * (i1 % columns) + 9 - 3, 22 + gridOffsetY + 28 * (i1 / columns) + 12 - 2, hudSprites, true);
                    }
                } else {
                    drawSprites(graphics, 64, 6, 17 + gridOffsetX + 22 * (i1 % columns), 22 + gridOffsetY + 28 * (i1 / columns), hudSprites, true);
                }
            }
        }
        if (subState != 132) {
            drawSprites(graphics, 11, 6, 17 + gridOffsetX + 22 * (gridCursor % columns) + 18, 22 + gridOffsetY + 28 * (gridCursor / columns) + 25, hudSprites, true);
        }
    }

    /**
     * Draws the three slot reels and scrolls those that have not stopped.
     * A reel stops once the symbol in row 1 matches its target.
     */
    static final void updateSlotReels() {
        for (int i1 = 0; i1 < 3; i1++) {
            if (i1 == activeSlot) {
                drawSprites(graphics, 67, 14, 38 + i1 * 19, 37, hudSprites, true);
                fillArcColored(38 + i1 * 19 + 6 - 5, 69, 10, 22, 0, 360, 16777215);
                drawSprites(graphics, 36, 2, 38 + i1 * 19 + 6, 80, hudSprites, true);
            }
            drawSprites(graphics, 64, 3, 38 + i1 * 19, 37, hudSprites, true);
            // Each reel is clipped to its 11 × 24 window.
            graphics.setClip(38 + i1 * 19, 37, 11, 24);
            // A target of 50 or more means the reel has stopped. It is then drawn without the
            // scroll offset, and its middle row blinks while hintFlag is set.
            if (reelTargets[i1] != 99 && reelTargets[i1] >= 50) {
                // Rows are 20 pixels apart going up from y = 71, and drawing stops at the first
                // row above y = 27.
                for (int row = 0; row < 7 && 71 - row * 20 + reelOffsets[i1] >= 27; row++) {
                    if (row != 1 || !hintFlag || row == 1 && hintFlag && blinkState) {
                        drawSprites(graphics, 67, 0 + reelSymbols[i1][row], 38 + i1 * 19 + 6, 71 - row * 20, hudSprites, true);
                    }
                }
            } else {
                // The reel stops when its target is in row 1 and the offset has passed 5, and
                // adding 50 marks it stopped. A target of 99 never equals a symbol 0..6, so that
                // reel keeps spinning.
                if (reelSymbols[i1][1] == reelTargets[i1] && reelOffsets[i1] > 5) {
                    reelOffsets[i1] = 5;
                    reelTargets[i1] += 50;
                }
                for (int row = 0; row < 7 && 71 - row * 20 + reelOffsets[i1] >= 27; row++) {
                    drawSprites(graphics, 67, 0 + reelSymbols[i1][row], 38 + i1 * 19 + 6, 71 - row * 20 + reelOffsets[i1], hudSprites, true);
                }
                // Reels advance 6 pixels per frame. After 20 pixels the symbols shift one row and
                // the offset drops by 20, so the picture moves on without a jump.
                reelOffsets[i1] += 6;
                if (reelOffsets[i1] >= 20) {
                    reelOffsets[i1] -= 20;
                    rotateSlot(i1);
                }
            }
            // This restores the content-area clip, not the full screen.
            graphics.setClip(7, 22, 120, 90);
        }
    }

    /**
     * Returns the symbol of the given reel that is nearest to the center line
     * (y=50), or 0 if none qualifies.
     *
     * @param i1 Reel index (0-2).
     */
    static final int findClosestSlot(int i1) {
        byte bestValue = 0;
        int bestDist = 16777215;
        for (int i3 = 0; i3 < 7; i3++) {
            int diff;
            // With offset 0, row 1 is at y = 51 and is chosen at distance 1. Rows whose y − 5
            // reaches 50 are ignored, and bestDist starts above any possible distance.
            if ((diff = 71 - i3 * 20 + reelOffsets[i1]) - 5 < 50 && Math.abs(diff - 50) < bestDist) {
                bestDist = Math.abs(diff - 50);
                bestValue = reelSymbols[i1][i3];
            }
        }
        return bestValue;
    }

    /**
     * Shifts the symbols of a reel by one position; the first one wraps to the end.
     *
     * @param i1 Reel index (0-2).
     */
    static final void rotateSlot(int i1) {
        // Row 0 wraps to row 6 and every other symbol drops one row index, which is 20 pixels
        // lower on screen.
        byte first = reelSymbols[i1][0];
        for (int i2 = 0; i2 < 7; i2++) {
            if (i2 < 6) {
                reelSymbols[i1][i2] = reelSymbols[i1][i2 + 1];
            } else {
                reelSymbols[i1][i2] = (byte) first;
            }
        }
    }

    /**
     * Scores the stopped reels, sets resultText to the matching message ID
     * and returns the reward.
     */
    static final int evaluateSlots() {
        int zeroCount = 0;
        int allSame = 1;
        int allSmall = 1;
        // 65 stays as the message when nothing pays.
        resultText = 65;
        // All three reels are expected to be stopped, so each target holds symbol + 50.
        int firstVal = reelTargets[0] - 50;
        int lastVal = -1;
        for (int k = 0; k < 3; k++) {
            lastVal = reelTargets[k] - 50;
            if (firstVal != lastVal) allSame = 0;
            if (lastVal == 0) zeroCount++;
            if (lastVal != 1 && lastVal != 3 && lastVal != 2) allSmall = 0;
        }
        // The checks run in this order. Three symbols from 1..3 that are not all equal pay 8, and
        // three equal ones pay 15. Three equal 4, 5 or 6 pay 5, and three 0 pay 10. Otherwise each
        // 0 pays 2, so 0, 0, 4 pays 4. After the loop lastVal is reel 2, which equals every reel
        // when allSame is set.
        if (allSmall != 0 && allSame == 0) {
            resultText = 61;
            return 8;
        }
        if (allSame != 0) {
            if (allSmall != 0) {
                resultText = 62;
                return 15;
            }
            if (lastVal == 4) {
                resultText = 60;
                return 5;
            }
            if (lastVal == 5) {
                resultText = 64;
                return 5;
            }
            if (lastVal == 6) {
                resultText = 63;
                return 5;
            }
            if (lastVal == 0) {
                resultText = 59;
                return 10;
            }
        } else if (zeroCount != 0) {
            resultText = 59;
            return zeroCount * 2;
        }
        return 0;
    }

    /**
     * Draws a label followed by a two-digit number.
     *
     * @param i1 Number to display (0-99).
     * @param i2 Label X position.
     * @param i3 Label Y position.
     * @param i4 Number X position.
     * @param i5 Number Y position.
     * @throws Exception if string loading fails.
     */
    static final void drawNumber2(int i1, int i2, int i3, int i4, int i5) throws Exception {
        int fontId = 1;
        if (gameState == 54) fontId = 0;
        fonts[0].drawStyledString(graphics, GloftDEHO.getString(54), i2, i3 - 1, 20, fontId, true);
        // Digits use frames 52 + digit, so the value must be in 0..99.
        drawSprites(graphics, 5, 52 + i1 / 10, i4, i5, hudSprites, true);
        drawSprites(graphics, 5, 52 + i1 % 10, i4 + 9, i5, hudSprites, true);
    }

    /**
     * Clears the grid, picks distinct random symbols for the pairs and places
     * each symbol twice at random empty cells.
     */
    static final void shufflePuzzle() {
        // Every cell is marked empty (125) first, because placeTile only fills empty cells.
        for (int i1 = 0; i1 < gridCells.length; i1++) {
            gridCells[i1] = 125;
        }
        for (int i1 = 0; i1 < 7; i1++) {
            symbolPool[i1] = (byte) i1;
        }
        for (int i1 = 0; i1 < slotCount / 2; i1++) {
            int placed = 0;
            while (placed == 0) {
                int a1 = GloftDEHO.randomInt(0, 7);
                // Used symbols are marked 99, so each pair gets a different symbol.
                if (symbolPool[a1] != 99) {
                    pairSymbols[i1] = symbolPool[a1];
                    symbolPool[a1] = 99;
                    placed = 1;
                }
            }
        }
        // Each symbol is placed twice, and since slotCount is even this fills every cell. Symbols
        // 0..6 are below 50, so all cards start face-down.
        for (int i1 = 0; i1 < slotCount / 2; i1++) {
            placeTile(i1);
            placeTile(i1);
        }
        pairsLeft = slotCount / 2;
        needSave = true;
    }

    /**
     * Places the symbol of the given pair at a random empty cell.
     *
     * @param i1 Pair index.
     */
    static final void placeTile(int i1) {
        int placed = 0;
        while (placed == 0) {
            int a1 = GloftDEHO.randomInt(0, slotCount);
            // Only an empty cell takes a symbol, so at least one cell must still be 125.
            if (gridCells[a1] == 125) {
                gridCells[a1] = pairSymbols[i1];
                placed = 1;
            }
        }
    }

    /**
     * Applies the pending selection move among three entries and, if requested,
     * fills the highlight bar behind the selected entry.
     *
     * @param showText Whether to draw the highlight bar.
     * @param color Highlight color (-1 = default).
     * @throws Exception if string loading fails.
     */
    static final void advanceMenuSelection(boolean showText, boolean wrapFlag, boolean resetFlag, int color) throws Exception {
        // animCount stays in 0..2, and animDir is cleared so each move is applied once.
        animCount = clampValue(animCount, animDir, 0, 2, false);
        animDir = 0;
        if (showText) {
            int textWidth = measureWrappedText(0, GloftDEHO.getStringPart(2 + 4 * animFrame + animCount, 1), 68, true);
            int i2 = 0;
            int height = 18;
            int offset = 0;
            // When the wrapped text is taller than one 18-pixel row, the highlight takes its
            // height minus 1 and moves up 1 pixel.
            if (textWidth > 18) {
                height = textWidth - 1;
                offset = 1;
            }
            fillRectColored(27, 52 + animCount * 18 + 1 - offset - 8, 84, height, color == -1 ? 16751816 : color);
        }
    }

    /**
     * Jitters the graphics origin while a shake is active and ends the shake
     * once its duration has passed.
     */
    static final void shakeScreen() {
        if (allowSelect) {
            // allowSelect marks a shake in progress. When shakeDuration has passed, the shake ends
            // and shakeDone is set.
            if (elapsedSince(shakeStart) > shakeDuration) {
                allowSelect = false;
                graphics.translate(graphics.getTranslateX(), graphics.getTranslateY());
                shakeDone = true;
                return;
            }
            graphics.translate((-1 + GloftDEHO.randomInt(0, 2) * 2) * GloftDEHO.randomInt(0, 2), (-1 + GloftDEHO.randomInt(0, 2) * 2) * GloftDEHO.randomInt(0, 2));
        }
    }

    /**
     * Draws a filled panel with a light top line and a dark bottom edge.
     *
     * @param i1 Panel left X position.
     * @param i2 Panel top Y position.
     * @param i3 Panel width in pixels.
     * @param i4 Panel height in pixels.
     * @param i5 Fill color (0xRRGGBB).
     */
    static final void drawPanel(int i1, int i2, int i3, int i4, int i5) {
        fillRectColored(i1, i2, i3, i4, i5);
        fillRectColored(i1, i2, i3, 1, 12632256);
        // The dark edge lies below the panel, so the drawn height is i4 + 2.
        fillRectColored(i1, i2 + i4, i3, 2, 0);
    }

    /**
     * Draws the result banner and message; when z1 is set, leaves the screen
     * once keyStates[5] is negative or 2500 ms have passed.
     *
     * @param i1 Action passed on to resetGame.
     * @param z1 Whether to check for leaving the screen.
     * @throws Exception if string loading fails.
     */
    static final void drawResultScreen(int i1, boolean z1) throws Exception {
        drawPanel(0, 45, 176, 15, isAltPath ? 2932886 : 12594220);
        fonts[0].drawStyledString(graphics, GloftDEHO.getString(isAltPath ? 210 : 211), 66, 52, 17, 1, true);
        drawMarker(isAltPath ? 9 : 4, 66, 98);
        fonts[0].drawStyledString(graphics, GloftDEHO.getString(isAltPath ? 47 : 49), 66, (14 + fadeStep) / 2 + 1 - 2 + 1, 3, 0, true);
        // The screen is left on a negative keyStates[5] or 2500 ms after playTime.
        if (z1 && (keyStates[5] < 0 || elapsedSince(playTime) > 2500)) {
            resetGame(i1);
        }
    }

    /**
     * Marks the chosen level as unlocked, switches to state 8, clears the
     * per-level flags and focuses the current level.
     */
    static final void resetGame(int action) {
        // Choice 3 and negative choices unlock nothing; any other choice unlocks level
        // choiceIndex.
        if (choiceIndex != 3 && choiceIndex >= 0) {
            levelUnlocked[0 + choiceIndex] = true;
        }
        gameState = 8;
        initialized = false;
        nextState = -1;
        subState = 49;
        ready = false;
        fadeTime = (int) clock;
        hasChanged = false;
        bonusFlag = false;
        // levelIndex counts from 1 here, so it must be at least 1.
        if (!levelCleared[levelIndex - 1]) {
            focusActor(levelIndex);
        } else {
            scrollToActor(levelIndex, 54, 66);
        }
        pendingAction = action;
        clearDialog();
    }

    /**
     * Draws one option card; the selected one also shows its item icon and a
     * marker, and a bobbing card gets a pointer below it.
     *
     * @param i1 Card center X position.
     * @param i2 Card Y position.
     * @param z1 Whether the card bobs and shows the pointer.
     * @param i3 Frame of this card.
     * @param selectedId Frame of the selected card.
     * @param value Item index shown on the selected card (negative = 0).
     * @param doReset Whether to restart sprite 12 when the selection changes.
     * @throws Exception if string loading fails.
     */
    static final void drawOption(int i1, int i2, boolean z1, int i3, int selectedId, int value, boolean doReset) throws Exception {
        int shiftedY = i2;
        // A negative item is shown as item 0.
        if (value < 0) value = 0;
        if (z1) {
            // shiftedY comes from the unchanged i2, so the pointer bobs half as far as the card.
            shiftedY = i2 - GloftDEHO.fixedToInt(GloftDEHO.sin(128 + barWidth) * 2);
            i2 -= GloftDEHO.fixedToInt(GloftDEHO.sin(128 + barWidth) * 4);
        }
        // i1 arrives as the card centre and becomes its left edge.
        i1 -= 11;
        drawSprites(graphics, 12, i3, i1, i2, hudSprites, true);
        if (i3 == selectedId) {
            drawItemIcon(i1, i2, value);
            drawSprites(graphics, 67, 15 + ageGroup(value), i1, i2, hudSprites, true);
        }
        // Sprite 12 restarts only after its current run ends. lastFocus records the selection so
        // the restart happens once per change.
        if (doReset && lastFocus != selectedId && isSpriteDone(12)) {
            resetSpriteFrame(12);
            lastFocus = selectedId;
        }
        if (z1) {
            drawSprites(graphics, 11, 6, i1 + 22, shiftedY + 32, hudSprites, true);
        }
    }

    /**
     * Draws the icon of an item inside a clipped frame.
     *
     * @param i1 Icon X position.
     * @param i2 Icon Y position.
     * @param i3 Item index.
     * @throws Exception if string loading fails.
     */
    static final void drawItemIcon(int i1, int i2, int i3) throws Exception {
        graphics.setClip(i1 + 3, i2 + 3, 18, 28);
        drawSprites(graphics, 67, 19 + i3, i1 + 11, i2 + 16, hudSprites, true);
        // Only the listed items get an overlay; all others show just the icon.
        switch (i3 + 1) {
            case 1:
                drawSprites(graphics, 5, 66, i1, i2, hudSprites, true);
                break;
            case 2:
                drawSprites(graphics, 5, 67, i1, i2, hudSprites, true);
                break;
            case 3:
                fonts[0].drawStyledString(graphics, GloftDEHO.getString(169), i1 + 11, i2 + 1 + 25 + 2, 3, 1, true);
                break;
            case 6:
                drawSprites(graphics, 5, 69, i1, i2, hudSprites, true);
                break;
            case 9:
                drawLineColored(i1 + 11 - 7, i2 + 2 + 16, i1 + 11 + 7, i2 + 2 + 16, 0);
                drawSprites(graphics, 5, 68, i1, i2, hudSprites, true);
                break;
            case 10:
                drawSprites(graphics, 52, 4, i1, i2, hudSprites, true);
                break;
            case 11:
                drawSprites(graphics, 52, 5, i1, i2, hudSprites, true);
                break;
            case 12:
                drawSprites(graphics, 5, 70, i1, i2, hudSprites, true);
                break;
            case 13:
                fonts[0].drawStyledString(graphics, "?", i1 + 11 + 2, i2 + 1 + 6, 20, 0, true);
                break;
            case 16:
                drawSprites(graphics, 5, 71, i1, i2, hudSprites, true);
                break;
            case 17:
                drawSprites(graphics, 52, 6, i1, i2, hudSprites, true);
                break;
            case 18:
                drawSprites(graphics, 52, 7, i1, i2, hudSprites, true);
        }
        // The full-screen clip is restored for the caller.
        graphics.setClip(0, 0, 132, 176);
    }

}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static int[] palette;
    static int state;
    static int frameCounter;
    static boolean paused;
    static boolean loadFailed;
    static Unit[] units;
    static Sprite[] sprites;
    static boolean dirty;
    static int screenId;
    static int nextState;
    static int lastKey2 = -1;
    static int selectedIndex3 = -1;
    static int animStep = 0;
    static int loadStep2;
    static boolean inMenu;
    static int lives;
    static int timer;
    static Sprite[] hudSprites;
    static Image[] images2;
    static int cellSize;
    static int unitIndex;
    static int unitCount;
    static boolean ready;
    static short[] kernelShorts;
    static boolean bossAlive;
    static int cursorRow;
    static int activeIndex;
    static boolean attackStarted;
    static boolean[] awaitingRecovery;
    static boolean allReady;
    static int comboCount = 0;
    static int loadStep = 0;
    static int menuIndex = 0;
    static int cursorY = 0;
    static boolean blinkState = false;
    static int blinkTime = 0;
    static boolean confirmed3;
    static int savedState;
    static int targetState;
    static int moveSteps;
    static int stepCount;
    static int bannerId;
    static int layoutScale = 1;
    static boolean debugMode;
    static int hintIndex;
    static int elapsedTime = 120;
    static int deathCount = 0;
    static int deathLimit;
    static byte[] levelBytes;
    static byte[] itemCounts;
    static int baseScore = 0;
    static int bonusLevel = 0;
    static int[] bonusThresholds = { 1500, 4500, 9300, 16300 };
    static boolean fastLoad;
    static int[] scoreTable = { 0, 0, 0, 0, 0, 0, 0, 0 };
    static int difficulty;
    static boolean clearFlag = true;
    static int endingType;
    static boolean autoPlay;
    static int slotMask;
    static int lastSlot;
    static boolean hasSlot;
    static boolean allowSelect;
    static int shakeStart;
    static int shakeDuration;
    static boolean dialogOpen2;
    static byte[] saveBuffer;
    static byte[] levelBlock3;
    static byte[] levelBlock4;
    static byte[] levelBlock5;
    static byte[] levelBlock2;
    static int attackerIndex;
    static int[] colorBuf;
    static boolean isInputLocked;
    static boolean isTransitionDone;
    static int transitionType;
    static boolean hardMode;
    static int damageBase;
    static int halfCellY;
    static int slotIndex;
    static int bannerY;
    static boolean[] cleared2;
    static int choiceIndex;
    static int cellCount;
    static Graphics graphics;
    static long clock;

    static final void drawDirectionArrow(int x, int y, int direction, int extra) {
        int offset = 0;

        // The arrow tip sits at (x, y) with its 13-pixel base behind it. Direction 0 points right,
        // 1 up, 2 left and 3 down. Drawing is clipped to the play area and the full 132x176 clip
        // is restored afterwards.
        graphics.setClip(0, 14, 132, 148);
        switch (direction) {
            case 0:
                graphics.setColor(16773096);
                graphics.fillTriangle(x, y, x - 13, y + 13, x - 13, y - 13);
                graphics.setColor(16486715);
                graphics.fillTriangle(x - 2, y, x - 2 - 9, y + 9, x - 2 - 9, y - 9);
                graphics.setColor(5117222);
                graphics.drawLine(x - 13 - 1, y - 13, x - 13 - 1, y + 13);
                graphics.drawLine(x - 13 - 2, y - 12, x - 13 - 2, y + 12);
                drawSprites(graphics, 5, 74, x - 13 - 3, y, hudSprites, true);
                break;
            case 1:
                graphics.setColor(16773096);
                graphics.fillTriangle(x, y, x - 13, y + 13, x + 13, y + 13);
                graphics.setColor(16486715);
                graphics.fillTriangle(x, y + 2, x - 9, y + 2 + 9, x + 9, y + 2 + 9);
                graphics.setColor(5117222);
                graphics.drawLine(x - 13, y + 13 + 1, x + 13, y + 13 + 1);
                graphics.drawLine(x - 12, y + 13 + 2, x + 12, y + 13 + 2);
                drawSprites(graphics, 5, 74, x, y + 13 + 3, hudSprites, true);
                break;
            case 2:
                graphics.setColor(16773096);
                graphics.fillTriangle(x, y, x + 13, y + 13, x + 13, y - 13);
                graphics.setColor(16486715);
                graphics.fillTriangle(x + 2, y, x + 2 + 9, y + 9, x + 2 + 9, y - 9);
                graphics.setColor(5117222);
                graphics.drawLine(x + 13 + 1, y - 13, x + 13 + 1, y + 13);
                graphics.drawLine(x + 13 + 2, y - 12, x + 13 + 2, y + 12);
                drawSprites(graphics, 5, 74, x + 13 + 3, y, hudSprites, true);
                break;
            case 3:
                graphics.setColor(16773096);
                graphics.fillTriangle(x, y, x - 13, y - 13, x + 13, y - 13);
                graphics.setColor(16486715);
                graphics.fillTriangle(x, y - 2, x - 9, y - 2 - 9, x + 9, y - 2 - 9);
                graphics.setColor(5117222);
                graphics.drawLine(x - 13, y - 13 - 1, x + 13, y - 13 - 1);
                graphics.drawLine(x - 12, y - 13 - 2, x + 12, y - 13 - 2);
                drawSprites(graphics, 5, 74, x, y - 13 - 3, hudSprites, true);
            default:
                break;
        }

        graphics.setClip(0, 0, 132, 176);
    }

    static final void setTransitionState(int type) {
        transitionType = type;
        isInputLocked = true;
        isTransitionDone = false;
    }

    static final void startTransition(boolean open, int startValue) {
        comboCount = (open ? 0 : 132);
        loadStep = (int) clock;
        menuIndex = startValue;
    }

    static final boolean updateSlideIn() throws Exception {
        // Width grows linearly to the full 132 pixels over 500 clock units measured from loadStep.
        // Example: 250 units in gives 66.
        comboCount = (132) * ((int) clock - loadStep) / 500;
        fillRectColored(0, 14, comboCount, 148, 0x000000);
        cursorY = (0);

        // wavy edge drawn as 2-pixel strips
        for (int i = 14; i < 150; i += 2) {
            int stripX = comboCount;
            int stripY = i;
            int stripWidth = 6 + GloftDEHO.scaled(GloftDEHO.waveAt(cursorY) * 6);
            int stripHeight = 2;
            int stripColor = 0;
            fillRectColored(stripX, stripY, stripWidth, stripHeight, stripColor);
            int wavePeriod = (255);
            cursorY = (cursorY + 12) % wavePeriod;
        }

        if (comboCount >= 132) {
            return true;
        } else {
            return false;
        }
    }

    static final boolean updateSlideOut() throws Exception {
        // The extra 6 pixels per cycle let the wavy edge leave the area as well. Example: 250
        // clock units in gives 132 - 69 = 63. Completion needs comboCount <= -12, reached at 522
        // units. MIDP draws nothing for a non-positive width.
        comboCount = 132 - (132 + 6) * ((int) clock - loadStep) / 500;
        fillRectColored(132 - comboCount, 14, comboCount, 148, 0x000000);
        cursorY = 0;

        for (int i = 14; i < 150; i += 2) {
            int stripX = 132 - comboCount - 6 - GloftDEHO.scaled(GloftDEHO.waveAt(cursorY) * 6);
            int stripY = i;
            int stripWidth = 6 + GloftDEHO.scaled(GloftDEHO.waveAt(cursorY) * 6);
            int stripHeight = 2;
            int stripColor = 0x000000;
            fillRectColored(stripX, stripY, stripWidth, stripHeight, stripColor);
            int wavePeriod = 255;
            cursorY = (cursorY + 12) % wavePeriod;
        }

        if (comboCount + 12 <= 0) {
            return true;
        } else {
            return false;
        }
    }

    static final void enterArea(int banner, int target, int steps) throws Exception {
        if (target != 2) {
            beginCharacterMove(banner, target, steps, -1);
        } else {
            beginCharacterMove(banner, target, steps, -1);
        }
    }

    static final void beginCharacterMove(int banner, int target, int steps, int slot) throws Exception {
        // A slot of -1 skips the event. enterArea always passes -1.
        if (slot != -1) {
            maybeSendEvent(slot, 0, 1);
        }

        stepCount = 0;
        moveSteps = steps;
        bannerId = banner;
        confirmed3 = true;
        targetState = target;
        Sprite sprite;
        // Remembers the unit's current animation so updateMove or restoreSprite can put it back
        // after the move.
        savedState = (sprite = sprites[units[banner].spriteIds[0]]).animId;
    }

    static final void restoreSprite(int index) {
        Sprite sprite;
        (sprite = sprites[units[index].spriteIds[0]]).setAnim(savedState);
        confirmed3 = false;
    }

    static final void updateMove(int index) {
        if (confirmed3) {
            Sprite sprite;
            if ((sprite = sprites[units[index].spriteIds[0]]).animId != targetState) {
                sprite.setAnim(targetState);
            }

            int[] bounds = {
                    0, 0, 0, 0
            };
            Object unused = null;
            int[] raw = sprite.rawBounds();
            int[] shifted = raw;
            // The raw bounds carry 8 fractional bits. Shifting writes back into the array
            // rawBounds returned.
            shifted[0] = shifted[0] >> 8;
            shifted[1] = shifted[1] >> 8;
            shifted[2] = shifted[2] >> 8;

            shifted[3] = shifted[3] >> 8;
            // a step counts when the animation ends or the sprite leaves the play area
            if ((sprite.finished()) || (!GameData.rectOverlaps(shifted[0], shifted[1], shifted[2], shifted[3], 0, 14, 132, 148))) {
                stepCount += 1;
            }

            // The move ends exactly on the moveSteps-th counted step. It is then restored to the
            // animation saved by beginCharacterMove, so the same unit index must be passed to
            // both.
            if (stepCount == moveSteps) {
                sprite.setAnim(savedState);
                confirmed3 = false;
            }
        }
    }

    static final void updateAnimation() {
        Sprite sprite;
        if ((sprite = sprites[units[activeIndex].spriteIds[0]]) == null) {
            return;
        } else {
            if ((!attackStarted) && (bossAlive) && (cursorRow - (halfCellY * 2 - cellSize) <= 3)) {
                attackStarted = true;
                // awaitingRecovery[j] belongs to units[j + 1], so unit 0 has no entry and
                // activeIndex must be at least 1 here.
                awaitingRecovery[activeIndex - 1] = true;
                switch (units[activeIndex].kind) {
                    case 0:
                    case 4:
                        sprite.setAnim(9);
                        break;
                    case 2:
                    case 6:
                        sprite.setAnim(11);
                        break;
                    default:
                        break;
                }
            }

            int i;
            // Positions use 64 units per map cell, and the cell index is column + row * mapWidth.
            // Example: position (200, 130) gives cell 3 + 2 * mapWidth.
            i = (units[activeIndex].position[0] >> 6) + (units[activeIndex].position[1] >> 6) * GameData.mapWidth;
            if (countFilledSides(i) == 2) {
                allReady = true;
            }

            for (int j = 0; j < unitCount; j++) {
                Sprite sprite2 = sprites[units[(j + 1)].spriteIds[0]];
                if (sprite2 != null) {
                    if ((awaitingRecovery[j]) && (allReady)) {
                        int k = (units[(j + 1)].position[0] >> 6) + (units[(j + 1)].position[1] >> 6) * GameData.mapWidth;
                        if (countFilledSides(k) == 1) {
                            awaitingRecovery[j] = false;
                            // The recovery animation is picked from the active unit's kind, not
                            // from units[j + 1]'s kind. Kinds 0 and 4 recover with 10, kinds 2 and
                            // 6 with 12.
                            switch (units[activeIndex].kind) {
                                case 0:
                                case 4:
                                    sprite2.setAnim(10);
                                    break;
                                case 2:
                                case 6:
                                    sprite2.setAnim(12);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        // Once a recovery animation (10 or 12) finishes, the sprite goes back to
                        // animation 0.
                        if ((sprite2.animId == 10) || (sprite2.animId == 12)) {
                            if (sprite2.finished()) {
                                sprite2.setAnim(0);
                            }
                        }
                    }
                }
            }
        }
    }

    static final int countFilledSides(int cell) {
        int count = 0;

        for (int i = 0; i < 4; i++) {
            int bits;
            // Each cell packs one 4-bit field per side. A cell of 0x0301 has two non-zero sides,
            // so it counts 2.
            if ((bits = GameData.sideMasks[cell] >> i * 4 & 0xF) != 0) {
                count++;
            }
        }

        return count;
    }

    static final void resetSlots() {
        slotIndex = -1;
        slotMask = 0;
        lastSlot = (bannerY - 1);
        hasSlot = true;
    }

    static final void pushSlot(boolean flag) {
        units[unitIndex].releaseCount += 1;
        if (!flag) {
            slotMask |= 1 << slotIndex;
            slotIndex += 1;
        }

        // A slot is available while slotIndex stays at or below lastSlot, which is bannerY - 1.
        if (slotIndex <= lastSlot) {
            hasSlot = true;
        } else {
            hasSlot = false;
        }
    }

    static final void popSlot(int index, boolean flag) {
        // releaseCount never goes below 0.
        if (units[index].releaseCount > 0) {
            units[index].releaseCount -= 1;
        }
        if (!flag) {
            slotIndex -= 1;
        }

        if (slotIndex <= lastSlot) {
            hasSlot = true;
        } else {
            hasSlot = false;
        }

        // While a slot remains, the next tile from moveTable is placed, and moveIndex wraps around
        // the table.
        if (hasSlot) {
            byte byte0 = GameData.moveTable[GameData.moveIndex][0];
            byte byte1 = GameData.moveTable[GameData.moveIndex][1];
            GameData.moveIndex = ((GameData.moveIndex + 1) % GameData.moveTable.length);
            GameData.placeTile(0, 1, false, byte0, byte1);
        }
    }

    static final void useObjectOfType(int type, int arg) {
        for (int i = 0; i < kernelShorts.length; i++) {
            if ((kernelShorts[i] & 0xF) == type) {
                // Each kernel short packs the type in bits 0-3, the second coordinate in bits 4-9
                // and the first in bits 10-15. Example: 0x1455 is type 5 at (5, 5). Only the first
                // entry of the matching type is used.
                scrollToTile(kernelShorts[i] >> 10 & 0x3F, kernelShorts[i] >> 4 & 0x3F, arg);
                return;
            }
        }
    }

    /**
     * Type 5 marks the start position. If no entry has it, pos is left unchanged.
     */
    static final void findStartPosition(byte[] pos) {
        for (int i = 0; i < kernelShorts.length; i++) {
            if ((kernelShorts[i] & 0xF) == 5) {
                pos[0] = (byte) (kernelShorts[i] >> 10 & 0x3F);
                pos[1] = (byte) (kernelShorts[i] >> 4 & 0x3F);
                return;
            }
        }
    }

    static final void startTimer(int duration) {
        // While allowSelect is set, later calls are ignored, so the first start time and duration
        // stand.
        if (!allowSelect) {
            shakeStart = ((int) clock);
            shakeDuration = duration;
            allowSelect = true;
        }
    }

    static final void showDialog(int scene) {
        dialogOpen2 = true;
        GameData.loadScene(scene, true);
    }

    static final void clearDialog() {
        dialogOpen2 = false;
    }

    // reads five 253-terminated byte blocks for the given level; 254 marks a level header, 255 the end
    static final void loadLevelData(int level) throws Exception {
        GloftDEHO.openEntry("/1");
        GloftDEHO.openStream(3 + level);
        int value = 0;
        while (value != 255) {
            value = readSmallInt();
            if (value == 254) {
                value = readSmallInt();
                if (value == level) {
                    attackerIndex = readSmallInt();
                    int sized = 0;
                    int pos = 0;
                    while (value != 253) {
                        value = readSmallInt();
                        if (sized == 0) {
                            if (saveBuffer != null) {
                                saveBuffer = null;
                            }
                            saveBuffer = new byte[value];
                            sized = 1;
                        } else if (value != 253) {
                            saveBuffer[pos] = (byte) value;
                            pos++;
                        }

                    }

                    int value2 = 0;
                    int pos2 = 0;
                    int sized2 = 0;
                    while (value2 != 253) {
                        value2 = readSmallInt();
                        if (sized2 == 0) {
                            if (levelBlock2 != null) {
                                levelBlock2 = null;
                            }
                            levelBlock2 = new byte[value2];
                            sized2 = 1;
                        } else if (value2 != 253) {
                            levelBlock2[pos2] = (byte) value2;
                            pos2++;
                        }
                    }

                    int value3 = 0;
                    int pos3 = 0;
                    int sized3 = 0;
                    while (value3 != 253) {
                        value3 = readSmallInt();
                        if (sized3 == 0) {
                            if (levelBlock3 != null) {
                                levelBlock3 = null;
                            }
                            levelBlock3 = new byte[value3];
                            sized3 = 1;
                        } else if (value3 != 253) {
                            levelBlock3[pos3] = (byte) value3;
                            pos3++;
                        }

                    }

                    int value4 = 0;
                    int sized4 = 0;
                    int pos4 = 0;
                    while (value4 != 253) {
                        value4 = readSmallInt();
                        if (sized4 == 0) {
                            if (levelBlock4 != null) {
                                levelBlock4 = null;
                            }
                            levelBlock4 = new byte[value4];
                            sized4 = 1;
                        } else if (value4 != 253) {
                            levelBlock4[pos4] = (byte) value4;
                            pos4++;
                        }

                    }

                    value = 0;
                    int sized5 = 0;
                    int pos5 = 0;
                    // Unlike the first four blocks, the fifth block is ended by 255, which closes
                    // the stream and returns at once.
                    while (value != 253) {
                        value = readSmallInt();
                        if (sized5 == 0) {
                            if (levelBlock5 != null) {
                                levelBlock5 = null;
                            }
                            levelBlock5 = new byte[value];
                            sized5 = 1;
                        } else {
                            if (value == 255) {
                                GloftDEHO.closeStream();
                                return;
                            }

                            levelBlock5[pos5] = (byte) value;
                            pos5++;
                        }
                    }
                }
            }
        }

        GloftDEHO.closeStream();
    }

    /**
     * Returns true for an empty array.
     */
    static final boolean notContains(byte[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (value == values[i]) {
                return false;
            }
        }

        return true;
    }

    static final void computeLayout(int size) {
        if (size > 0) {
            // damageBase keeps half the unscaled size. layoutScale applies to one call only and is
            // then reset to 1. Example: size 5 with scale 2 gives damageBase 5, cellSize 20 and
            // halfCellY 10.
            cellSize = 2 * size;
        } else {
            // A non-positive size takes the size from cellCount, which planMove is expected to
            // set.
            planMove(false, cleared2[(unitIndex - 1)], true);
            cellSize = 2 * cellCount;
        }

        damageBase = cellSize / 2;
        cellSize *= layoutScale;
        halfCellY = cellSize / 2;
        layoutScale = 1;
    }

    static final void rollDifficulty() {
        int[] easyLimits = { 50, 60, 70, 85, 100 };
        int[] hardLimits = { 50, 65, 80, 100, 100 };
        // From difficulty 92 on, step 0 can only be rolled at 0 or below, and step 1's limit is
        // halved (60 to 30, 65 to 32).
        if (difficulty >= 92) {
            hardLimits[0] = 0;
            easyLimits[0] = 0;
            easyLimits[1] /= 2;
            hardLimits[1] /= 2;
        }

        int special = 0;
        for (int i = 0; i < GameData.specialAreas.length; i++) {
            if (GameData.areaIndex == GameData.specialAreas[i]) {
                special = 1;
            }
        }

        int roll = GloftDEHO.randomInt(0, 101);
        int chosen = -1;
        // The limits are cumulative, and the first step whose limit is at or above the roll wins.
        // Example: roll 55 in a normal area picks step 1. Only step 0 raises difficulty.
        for (int step = 0; step < easyLimits.length; step++) {
            if (roll <= (special != 0 ? hardLimits[step] : easyLimits[step])) {
                chosen = step;

                if (step == 0) {
                    difficulty += 1;
                }

                break;
            }
        }

        // A roll above every limit falls back to step 0.
        if ((chosen < 0) || (chosen > 4)) {
            chosen = 0;
        }

        choiceIndex = chosen;
        hintIndex = 51;

        // Step 4 sets no choice and uses hint 24 instead of 51.
        if (chosen == 4) {
            choiceIndex = -1;
            hintIndex = 24;
        }
    }

    static final void maybeSendEvent(int type, int first, int second) throws Exception {
        if (debugMode) {
            GloftDEHO.sendEvent(type, first, second);
        }
    }

    /**
     * Format: one skipped byte, an int entry count, then per entry an int length and that many
     * values. Zero-length entries stay null. Any exception is swallowed, so the result may be null
     * or partly filled.
     */
    static final short[][] readShortTable(int index) {
        short[][] table = (short[][])null;

        try {
            GloftDEHO.openStream(index);
            GloftDEHO.readByte();
            table = new short[GloftDEHO.readInt()][];

            for (int i = 0; i < table.length; i++) {
                int len = GloftDEHO.readInt();
                if (len != 0) {
                    table[i] = new short[len];

                    for (int j = 0; j < len; j++) {
                        table[i][j] = (short)GloftDEHO.readShort();
                    }
                }
            }
        } catch (Exception ioexception) {
        }

        return table;
    }

    static final byte[] readByteArray(int index) {
        byte[] data = null;

        try {
            GloftDEHO.openStream(index);
            GloftDEHO.readByte();
            data = new byte[GloftDEHO.readInt()];

            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) GloftDEHO.readByte();
            }
        } catch (Exception ioexception) {
        }

        return data;
    }

    static final byte[][] readByteTable(int index) {
        byte[][] table = (byte[][])null;

        try {
            GloftDEHO.openStream(index);
            GloftDEHO.readByte();
            table = new byte[GloftDEHO.readInt()][];

            for (int i = 0; i < table.length; i++) {
                int len = GloftDEHO.readInt();
                if (len != 0) {
                    table[i] = new byte[len];

                    for (int j = 0; j < len; j++) {
                        table[i][j] = (byte) GloftDEHO.readByte();
                    }
                }
            }
        } catch (Exception ioexception) {
        }

        return table;
    }

    static final void initLevel() throws Exception {
        state = 48;
        if (hudSprites != null) {
            hudSprites = null;
        }

        hudSprites = new Sprite[74];
        GloftDEHO.openEntry("/27", 0, false);
        GloftDEHO.openEntry("/27", 3, 1, true);
        frameCounter = 0;

        GloftDEHO.openEntry("/0", 0, 1, 2);
        ready = false;

        // Ending type 1 switches to hard mode and a different next state.
        if (endingType != 1) {
            nextState = 169;
        } else {
            hardMode = true;
            nextState = 109;
        }

        fastLoad = false;
        autoPlay = true;
        screenId = 102;
        clearFlag = false;
    }

    static final void computeScores() {
        int score = 0;

        int i;
        // Par time is levelBytes[area] * 30. Each unit over par costs one point, with a floor of
        // 0. Example: par 120 and elapsed 150 give 70.
        if (elapsedTime <= levelBytes[GameData.areaIndex] * 30) {
            i = 100;
        } else {
            i = 100 - (elapsedTime - levelBytes[GameData.areaIndex] * 30) / 1;
            if (i < 0) {
                i = 0;
            }
        }

        scoreTable[0] = (byte) i;
        // The time bonus is paid only within par, in tenths of the time left. Example: par 120 and
        // elapsed 80 give 4.
        scoreTable[1] = (i >= 100 ? (levelBytes[GameData.areaIndex] * 30 - elapsedTime) / 10 : 0);

        // A zero item count is replaced, and stored back, as 10 so the percentage below never
        // divides by zero.
        if ((itemCounts[GameData.areaIndex] & 0xFF) == 0) {
            itemCounts[GameData.areaIndex] = 10;
        }

        if ((i = 100 * (units[unitIndex].itemsCollected & 0xFF) / (itemCounts[GameData.areaIndex] & 0xFF)) > 100) {
            i = 100;
        } else if (i < 0) {
            i = 0;
        }

        scoreTable[2] = (byte) i;
        scoreTable[3] = (i >= 100 ? units[unitIndex].itemsCollected - itemCounts[GameData.areaIndex] : 0);

        // deathLimit 0 is replaced by 3 for the same reason.
        if (deathLimit == 0) {
            deathLimit = 3;
        }

        if ((i = 100 * deathCount / deathLimit) > 100) {
            i = 100;
        } else if (i < 0) {
            i = 0;
        }

        scoreTable[4] = (byte) i;

        // With compactScore the death percentage is left out of the average.
        if (!GameData.compactScore) {
            scoreTable[5] = (byte) ((scoreTable[0] + scoreTable[2] + scoreTable[4]) / 3);
        } else {
            scoreTable[5] = (byte) ((scoreTable[0] + scoreTable[2]) / 2);
        }

        scoreTable[6] = bonusLevel;
        // Example: base 0, average 80, time bonus 3 and item bonus 2 give 800 + 60 + 40 = 900.
        i = baseScore + scoreTable[5] * 10 + scoreTable[1] * 10 * 2 + scoreTable[3] * 20;
        // The bonus level rises at most one step per call and never past 4. The bonusLevel < 4
        // guard keeps the threshold index inside the table. bonusLevel itself is not changed here,
        // only scoreTable[6].
        if ((bonusLevel < 4) && (i >= bonusThresholds[bonusLevel])) {
            scoreTable[6] += 1;
            if (scoreTable[6] > 4) {
                scoreTable[6] = 4;
            }
        }

        scoreTable[7] = i;
    }

    static final void drawOverlay() {
        if (!canStartGame()) {
            return;
        }

        // The full-screen clip lets the corner sprite at (132, 176) draw even if an earlier call
        // left the play-area clip set.
        graphics.setClip(0, 0, 132, 176);
        drawSprites(graphics, 39, 19, 132, 176, hudSprites, true);
    }

    static final void fillRectColored(int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    static final void drawLineColored(int x1, int y1, int x2, int y2, int color) {
        graphics.setColor(color);
        graphics.drawLine(x1, y1, x2, y2);
    }

    static final void drawRectColored(int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.drawRect(x, y, width, height);
    }

    static final void fillArcColored(int x, int y, int width, int height, int startAngle, int arcAngle, int color) {
        graphics.setColor(color);
        graphics.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    static final void drawArcColored(int x, int y, int width, int height, int startAngle, int arcAngle, int color) {
        graphics.setColor(color);
        graphics.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    static final void fillTriangleColored(int x1, int y1, int x2, int y2, int x3, int y3, int color) {
        graphics.setColor(color);
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static final void fillBytes(byte[] bytes, int value) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) value;
        }
    }

    static final void fillInts(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            values[i] = value;
        }
    }

    static final void resetSpriteFrame(int index) {
        hudSprites[index].frame = 0;
    }

    static final boolean isSpriteDone(int index) {
        return hudSprites[index].finished();
    }

    static final int interpolateColor(int startTime, int duration, int fromR, int fromG, int fromB, int toR, int toG, int toB) {
        colorBuf[2] = toR;
        colorBuf[1] = toG;
        colorBuf[0] = toB;

        if ((int) clock - startTime < duration) {
            // Each channel is interpolated linearly until duration has elapsed, then held at the
            // target. Example: black to (255, 128, 0) over 1000 units, read at 500, gives
            // 0x7F4000.
            colorBuf[2] = fromR + (toR - fromR) * ((int) clock - startTime) / duration;
            colorBuf[1] = fromG + (toG - fromG) * ((int) clock - startTime) / duration;
            colorBuf[0] = fromB + (toB - fromB) * ((int) clock - startTime) / duration;
        }

        return (colorBuf[2] & 0xFF) << 16 | (colorBuf[1] & 0xFF) << 8 | colorBuf[0] & 0xFF;
    }

    static final int elapsedSince(int time) {
        return (int) clock - time;
    }

    static final void setToggle(boolean value) {
        blinkState = value;
        blinkTime = (int) clock;
    }

    static final boolean toggleByTimer(int interval) {
        // Flips at most once per call, so a long gap between calls does not catch up on missed
        // toggles.
        if (elapsedSince(blinkTime) > interval) {
            blinkState = !blinkState;
            blinkTime = (int) clock;
        }

        return blinkState;
    }

    /**
     * The wrap flag reads inverted. With wrap false, a value below low becomes high and one above
     * high becomes low, so it wraps around. With wrap true it is clamped to the nearest bound.
     * Example: 4 + 1 in [0, 4] gives 0 with wrap false and 4 with wrap true.
     */
    static final int clampValue(int base, int offset, int low, int high, boolean wrap) {
        int value;

        if ((value = base + offset) < low) {
            if (!wrap) {
                value = high;
            } else {
                value = low;
            }
        } else if (value > high) {
            if (wrap) {
                value = high;
            } else {
                value = low;
            }
        }

        return value;
    }

    static final int drawNumber(int value, int spacing, int index, int digitBase, int trailing) {
        int total = 0;

        // The do-while draws at least one digit, so 0 prints "0". Digits go out least significant
        // first. Example: 305 with glyphWidth 6 and spacing 1 returns 21, or 28 with a trailing
        // glyph.
        do {
            GameData.drawGlyph(hudSprites[index], digitBase + value % 10);
            total += GameData.glyphWidth + spacing;
        } while ((value /= 10) != 0);

        if (trailing != -1) {
            GameData.drawGlyph(hudSprites[index], trailing);
            total += GameData.glyphWidth + spacing;
        }

        return total;
    }

}

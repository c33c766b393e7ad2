import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    static int[] valueTable;
    static int gameState;
    static int previousState;
    static boolean paused;
    static boolean loadFailed;
    static Entity[] stageViews;
    static boolean dirty;
    static int screenId;
    static boolean running;
    static int frameCount;
    static int frameDelay;
    static Font[] menuSprites;
    static SpriteSheet[] iconSheets;
    static Font[] labelSprites;
    static boolean inputLocked;
    static int selectedItem;
    static int itemCount;
    static boolean stateChanged;
    static boolean stateEntered;
    static boolean stateLeaving;
    static boolean stateReady;
    static boolean stateBusy;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static int viewCol;
    static int viewRow;
    static int holdStart;
    static boolean optionToggle;
    static int menuIndex;
    static byte[][] stageLayouts = {{3, 18, 17, 99}, {3, 13, 15, 13}, {4, 16, 15, 13, 16}, {3, 98, 97, 13}};
    static int firstPlayable;
    static int playStep;
    static byte[] playOrder = {0, 0, 0, 0, 0};
    static byte[][] linkGraph;
    static int progressPercent;
    static int[] optionValues;
    static int scrollX;
    static int scrollY;
    static int waveOffset;
    static int stageStartTime;
    static int pageIndex;
    static byte cellRow;
    static int cellCol;
    static int activeRow;
    static boolean timing;
    static byte[] cellActive;
    static byte[] groupDone;
    static byte[][] cellGroups;
    static boolean introStarted;
    static boolean introDone;
    static int introX;
    static int introY;
    static int introStartTime;
    static int[] sprites;
    static int spriteCount;
    static int[] effects;
    static boolean anySpritePending;
    static boolean fastMode;
    static boolean anyEffect;
    static boolean slowMode;
    static int waveAngle;
    static int waveAngle2;
    static int waveAmp;
    static boolean waveDone;
    static int waveShift;
    static int waveStartTime;
    static Graphics graphics;
    static byte[] keyState;
    static long nowMillis;

    static final void drawSettingsPage() throws Exception {
        boolean flag = false;
        boolean flag1 = false;
        // A negative keyState entry counts as a press. Only one of the two keys applies per frame.
        if (keyState[1] < 0)
            flag = true;
        else
        if (keyState[2] < 0)
            flag1 = true;
        // No wrap: the highlight stops at 0 and at 1.
        menuIndex = clampValue(menuIndex, flag1 ? 1 : flag ? -1 : 0, 0, 1, false);
        if (keyState[4] < 0 || keyState[3] < 0)
            if (menuIndex == 0) {
                optionToggle = !optionToggle;
                if (optionToggle)
                    maybeSendEvent(0, 0, 1);
                else
                    GloftDEHO.stopSound();
            } else {
                // Flips between 0 and 1.
                optionValues[1] = (optionValues[1] + 1) % 2;
            }
        drawPanelSimple(true, 11);
        drawTabBackdrop(88, 58, 2);
        // Everything below is drawn 8 pixels lower, and the translate must be undone before
        // drawMenu.
        graphics.translate(0, 8);
        // The bar top is 73 + 14 * menuIndex - 7, i.e. 66 for the first row and 80 for the second.
        fillRectColored(0, 73 + menuIndex * 14 - 5 - 1 - 1, 132, 10, 0xf58db3);
        drawSprites(graphics, 68, 5, 68, 73 + menuIndex * 14 - 2, iconSheets, true);
        drawSprites(graphics, 68, 6, 104, 73 + menuIndex * 14 - 2, iconSheets, true);
        labelSprites[0].drawLabel(graphics, GloftDEHO.getString(289), 64, 73, 10, menuIndex != 0 ? 0 : 1, menuIndex == 0);
        labelSprites[0].drawLabel(graphics, GloftDEHO.getString(optionToggle ? 156 : 157), 76 + (menuIndex != 0 ? 0 : 10), 73, 3, menuIndex != 0 ? 0 : 1, menuIndex != 0);
        labelSprites[0].drawLabel(graphics, GloftDEHO.getString(290), 64, 88, 10, menuIndex != 1 ? 0 : 1, menuIndex == 1);
        labelSprites[0].drawLabel(graphics, GloftDEHO.getString(optionValues[1] != 1 ? 157 : 156), 76 + (menuIndex != 1 ? 0 : 10), 88, 3, menuIndex != 1 ? 0 : 1, menuIndex != 1);
        graphics.translate(0, -8);
        drawMenu(true);
    }

    static final void drawPageTitle() throws Exception {
        // Only screen 106 has a title. All others draw nothing.
        switch (screenId) {
        case 106:
            fillRectColored(0, 164, 12, 15, 0x471a1f);
            labelSprites[0].drawLabel(graphics, GloftDEHO.getString(303), 1, 175, 36, 1, true);
            break;

        default:
            break;
        }
    }

    static final void drawStageSelect() throws Exception {
        if (paused || loadFailed)
            dirty = true;
        boolean flag = false;
        boolean flag1 = false;
        if (keyState[3] < 0) {
            flag = true;
            dirty = true;
        } else
        if (keyState[4] < 0) {
            flag1 = true;
            dirty = true;
        }
        // Wraps around at both ends, unlike the settings menu.
        menuIndex = clampValue(menuIndex, flag1 ? 1 : flag ? -1 : 0, 0, stageLayouts.length - 1, true);
        byte byte0 = stageLayouts[menuIndex][0];
        // Each layout row is a count followed by that many entry codes, and owns count + 1
        // consecutive strings: a title, then one per entry. The loop skips the strings of earlier
        // rows, e.g. menuIndex 2 gives 272 + 4 + 4 = 280, so its entries read strings 281 to 284.
        int i = 0;
        for (int j = 0; j < menuIndex; j++)
            i += stageLayouts[j][0] + 1;

        int k = 272 + i;
        int l = 0;
        int i1 = 0;
        // Without dirty only the top 44 rows are repainted, and the entry list from the last full
        // draw stays on screen. A page change, pause or load failure sets dirty.
        if (!dirty)
            graphics.setClip(0, 0, 132, 44);
        drawPanel(true, 81, 0);
        graphics.setClip(0, 0, 132, 176);
        int j1;
        int k1;
        int l1;
        // l1 runs from 0 to 254 once per second. The arrows bob by the absolute sine of three
        // times that value. k1 is then reused below as an entry x offset.
        k1 = GloftDEHO.abs(GloftDEHO.sin((l1 = (255 * elapsedSince(stageStartTime)) / 1000 % 255) * 3));
        if (menuIndex > 0)
            drawSprites(graphics, 68, 5, 16 + k1, 34, iconSheets, true);
        if (menuIndex < stageLayouts.length - 1)
            drawSprites(graphics, 68, 6, 115 - k1, 34, iconSheets, true);
        labelSprites[0].drawLabel(graphics, GloftDEHO.getString(k), 66, 36, 3, 0, true);
        if (dirty) {
            drawTabBackdrop(94, 100, 2);
            // Entries share 110 pixels of height, e.g. three entries are spaced 27 apart.
            int i3 = 110 / (byte0 + 1);
            for (int j2 = 0; j2 < byte0; j2++) {
                j1 = 0;
                k1 = 0;
                if (menuIndex == 0) {
                    j1 = -15;
                    k1 = -10;
                } else
                if (menuIndex == 3) {
                    j1 = -8;
                    k1 = -4;
                } else {
                    j1 = -4;
                    k1 = -5;
                }
                // Codes 97 and 98 draw framed panels and 99 an animated sprite. Any other code is
                // a frame index in sheet 36. A zero code draws no icon but the entry text is still
                // drawn.
                if (stageLayouts[menuIndex][j2 + 1] != 0)
                    switch (stageLayouts[menuIndex][j2 + 1]) {
                    case 97:
                        drawPanelWithFooter(false, 25, 22 + j1 + 1, (44 + (j2 + 1) * i3 - 4 - 5) - 2, true);
                        break;

                    case 98:
                        drawPanelWithFooter(false, 304, 22 + j1 + 1, (44 + (j2 + 1) * i3 - 4 - 5) - 2, true);
                        break;

                    case 99:
                        playAnimation(12, 2, menuSprites);
                        drawSprites(graphics, 72, 0, 22 + k1, 44 + (j2 + 1) * i3 - 5, iconSheets, true);
                        break;

                    default:
                        drawSprites(graphics, 36, stageLayouts[menuIndex][j2 + 1], (22 + k1) + 3, 44 + (j2 + 1) * i3 - 5, iconSheets, true);
                        break;
                    }
                labelSprites[0].drawText(graphics, wrapText(0, GloftDEHO.getString(k + j2 + 1), 83 - j1, false), 44 + j1, (44 + (j2 + 1) * i3 - 5) + 3, 6, 0);
            }

        }
        // Cleared every frame, so the entry list is redrawn only on frames that asked for it.
        dirty = false;
        drawMenu(true);
    }

    static final void drawCredits() throws Exception {
        drawPanelSimple(true, 13);
        drawTabBackdrop(88, 68, 2);
        String s = GloftDEHO.getText(pageIndex, 1);
        // Page 48 also shows the MIDlet-Version property from the application descriptor.
        if (pageIndex == 48)
            s = s + "\n" + ((MIDlet)GloftDEHO.instance).getAppProperty("MIDlet-Version");
        labelSprites[0].drawTextBlock(graphics, s, 66, 88, 3, 0, 1);
        labelSprites[0].prepareText(s);
        // Each page holds for 2000 ms plus 100 times the line height divided by 3 before its
        // transition starts, e.g. 2400 ms at a 12-pixel line height.
        if (elapsedSince(stageStartTime) > 2000 + (100 * Font.lineHeight) / 3) {
label0:
            {
                // holdStart is taken once per transition, so the animation runs from the end of
                // the hold.
                if (!timing) {
                    holdStart = (int)nowMillis;
                    timing = true;
                }
                if (!animateTransition(0, 88 - Font.lineHeight / 2, 132, Font.lineHeight + 2, 8, holdStart, -1, 0xf8f8f8, true, 2, false))
                    break label0;
                timing = false;
                stageStartTime = (int)nowMillis;
                pageIndex++;
                // After the last page the cycle restarts at 47, so pages 47 to 72 repeat.
                if (pageIndex == 73)
                    pageIndex = 47;
            }
        }
        drawMenu(true);
    }

    /**
     * Queues every node of rank 0 whose linked nodes, ignoring -1, all have rank 2 or more. Node
     * ids are 1-based, so 0 in playOrder marks an empty slot. playOrder has five slots, so at most
     * five nodes may qualify per call. firstPlayable is set only while it is -1.
     */
    static final void planPlayOrder() {
        fillBytes(playOrder, 0);
        int i = 0;
        for (int j = 0; j < linkGraph.length; j++)
            if (getRank(j + 1) == 0) {
                boolean flag = true;
                for (int k = 0; k < linkGraph[j].length; k++)
                    if (linkGraph[j][k] != -1 && getRank(linkGraph[j][k]) < 2) {
                        flag = false;
                        break;
                    }

                if (flag) {
                    markGroupDone(j + 1);
                    resetRank(j + 1);
                    if (firstPlayable == -1) {
                        firstPlayable = j + 1;
                        locateCell(firstPlayable);
                    }
                    playOrder[i] = (byte)(j + 1);
                    i++;
                }
            }

        playStep = 0;
    }

    /**
     * Marks only the first not-yet-done group holding id i. An id listed in two groups needs two
     * calls.
     */
    static final void markGroupDone(int i) {
        for (int j = 0; j < cellGroups.length; j++) {
            if (groupDone[j] == 1)
                continue;
            for (int k = 0; k < cellGroups[j].length; k++)
                if (cellGroups[j][k] == i) {
                    groupDone[j] = 1;
                    return;
                }

        }

    }

    /**
     * Takes the first match in row order. If i is in no group, cellRow and cellCol keep their old
     * values.
     */
    static final void locateCell(int i) {
        for (int j = 0; j < cellGroups.length; j++)
            for (int k = 0; k < cellGroups[j].length; k++)
                if (cellGroups[j][k] == i) {
                    cellRow = (byte)j;
                    cellCol = k;
                    return;
                }

    }

    static final boolean groupHasPlayable(int i) {
        for (int j = 0; j < cellGroups[i].length; j++)
            if (isInPlayOrder(cellGroups[i][j]))
                return true;

        return false;
    }

    /**
     * Empty slots hold 0, so asking for 0 returns true whenever fewer than five nodes are queued.
     */
    static final boolean isInPlayOrder(int i) {
        for (int j = 0; j < playOrder.length; j++)
            if (playOrder[j] == i)
                return true;

        return false;
    }

    /**
     * Picks the first cell of rank 1 and falls back to row 0, column 0 when there is none.
     */
    static final void selectFirstCell() {
        for (int i = 0; i < cellGroups.length; i++) {
            for (int j = 0; j < cellGroups[i].length; j++)
                if (getRank(cellGroups[i][j]) == 1) {
                    cellRow = (byte)i;
                    cellCol = j;
                    activeRow = 0;
                    // activeRow follows cellRow except that row 4 maps to 3, keeping activeRow
                    // within 0 to 3.
                    if (cellRow == 4)
                        activeRow = cellRow - 1;
                    else
                    if (cellRow > 0)
                        activeRow = cellRow;
                    return;
                }

        }

        activeRow = 0;
        cellRow = 0;
        cellCol = 0;
    }

    /**
     * A result of 0 means either the first cell has rank 1 or no cell does.
     */
    static final int firstCellIndex(int i) {
        for (int j = 0; j < cellGroups[i].length; j++)
            if (getRank(cellGroups[i][j]) == 1)
                return j;

        return 0;
    }

    static final void drawPageDots() {
        for (int i = 0; i < 5; i++)
            if (i == cellRow) {
                fillRectColored(3 + i * 7, 18, 5, 5, 0);
                fillRectColored(3 + i * 7 - 1, 17, 5, 5, 0xf5e000);
            } else {
                drawRectColored(3 + i * 7, 18, 3, 3, 0xb7b7b7);
                fillRectColored(3 + i * 7, 18, 3, 3, 0x84cdff);
            }

    }

    static final void updateProgress() {
        int i = 0;
        for (int j = 0; j < cellActive.length; j++)
            if (getRank(j + 1) >= 2)
                i++;

        // The divisor is fixed at 24, not cellActive.length, e.g. 7 finished cells give 29.
        progressPercent = (i * 100) / 24;
    }

    static final void drawEffects() {
        int i = 0;
        // Outside fastMode up to two new effects are tried per frame, before drawing, so they show
        // their frame 0 in this same frame.
        if (!fastMode)
            for (int j = 0; j < 2; j++)
                addEffect();

        for (int k = 0; k < effects.length; k++) {
            // A zero word marks a free slot, so an effect packed as all zeros counts as empty.
            if (effects[k] == 0 || effects[k] == 0)
                continue;
            // each entry is packed as x << 24 | y << 16 | kind << 8 | frame
            int l = (effects[k] >> 24) & 0xff;
            int i1 = (effects[k] >> 16) & 0xff;
            int k1 = (effects[k] >> 8) & 0xff;
            int i2 = effects[k] & 0xff;
            switch (k1) {
            case 0:
                drawSprites(graphics, 15, 0 + i2, l, i1, iconSheets, true);
                break;

            case 1:
                drawSprites(graphics, 15, 5 + i2, l, i1, iconSheets, true);
                break;

            case 2:
                // Kind 2 is an ellipse centred on x, y, twice as wide as tall and growing with the
                // frame. At frame 0 it has no size.
                drawArcColored(l - (2 * i2) / 2, i1 - (1 * i2) / 2, 2 * i2, 1 * i2, 0, 360, 0xc6dbe9);
                break;
            }
            // Each effect lives five frames, 0 to 4, then frees its slot.
            if (++i2 >= 5) {
                effects[k] = 0;
                continue;
            }
            // Every field is kept to 8 bits, so x and y must stay within 0 to 255.
            effects[k] = ((l & 0xff) << 24) | ((i1 & 0xff) << 16) | ((k1 & 0xff) << 8) | (i2 & 0xff);
        }

    }

    static final void addEffect() {
        // 99 means no free slot, so effects must have fewer than 100 entries.
        int i = 99;
        for (int j = 0; j < effects.length; j++)
            if (effects[j] == 0) {
                i = j;
                break;
            }

        if (i != 99) {
            short aword0[] = null;
            boolean flag = false;
            int l = 0;
            int ai[] = null;
            int k = GloftDEHO.random(0, 132);
            int j1 = GloftDEHO.random(14, 148);
            // no effect is spawned on top of an object of type 2
            for (int l1 = 0; l1 < GameData.sprites.length; l1++) {
                if ((aword0 = GameData.objectInfo[l1])[0] + 1 != 3)
                    continue;
                ai = GameData.objectBounds[l1];
                // Object bounds are shifted by the camera and the 14-pixel top offset so they
                // compare in the same screen space as k and j1.
                if (k < ai[0] - GameData.cameraX || k > ai[2] - GameData.cameraX || j1 < (ai[1] - GameData.cameraY) + 14 || j1 > (ai[3] - GameData.cameraY) + 14)
                    continue;
                flag = true;
                break;
            }

            // A blocked spot leaves l at 0, so the slot stays free and is tried again on a later
            // call.
            if (!flag)
                l = ((k & 0xff) << 24) | ((j1 & 0xff) << 16) | ((GloftDEHO.random(0, 3) & 0xff) << 8) | 0;
            effects[i] = l;
        }
    }

    static final int buildSpriteCode(int i) throws Exception {
        int j = 0;
        int k = 0;
        int l = 0;
        if ((j = GloftDEHO.random(0, 5)) <= 3) {
            k = GloftDEHO.random(0, 67);
            l = 3;
        } else {
            k = GloftDEHO.random(0, 89);
            l = 4;
        }
        k &= 0xff;
        j = 0;
        // Side 0 keeps kind i and side 1 adds 3, e.g. kind 2 on side 1 packs as 5. Readers split
        // it with / 3 and % 3.
        l = i + 3 * (l - 3);
        // A negative slant keeps only its low 8 bits, e.g. -3 is stored as 253.
        int j1 = GloftDEHO.random(-10, 11) & 0xff;
        // packed as start << 24 | slant << 16 | progress << 8 | (kind + 3 * side)
        return (k << 24) | (j1 << 16) | (0 << 8) | (l & 0xff);
    }

    static final void queueSprite(int i) throws Exception {
        // At most 40 live streaks, and none are added while fastMode drains them. spriteCount
        // grows only when a free slot is found.
        if (spriteCount >= 40 || fastMode)
            return;
        int j = buildSpriteCode(i);
        for (int k = 0; k < sprites.length; k++)
            if (sprites[k] == 0) {
                sprites[k] = j;
                spriteCount++;
                return;
            }

    }

    static final void updateSprites() throws Exception {
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] == 0)
                continue;
            int j = (sprites[i] >> 24) & 0xff;
            int l = (sprites[i] >> 16) & 0xff;
            int i1 = (l + 30) - 0;
            int k1 = (sprites[i] >> 8) & 0xff;
            int i2 = (sprites[i] & 0xff) / 3;
            int k2 = (sprites[i] & 0xff) % 3;
            int k = 0;
            int j1 = 0;
            int l1 = 0;
            int j2 = 0;
            // A side 0 streak runs from (2 * start, 0) to the bottom edge, ending slant + 30
            // pixels further left. A side 1 streak starts on the right edge at height 2 * start
            // and ends 176 lower, shifted by the same amount.
            if (i2 == 0) {
                k = (j << 1) - 0;
                j1 = 0;
                l1 = k - i1;
                j2 = 0 + 176 - 0;
            } else {
                k = (132 - (132 / 100) * 0) - 0;
                j1 = (j << 1) - 0;
                l1 = k - i1;
                j2 = j1 + 176 - 0;
            }
            int l2 = 0;
            int i3 = 0;
            // l2 is the streak length as a percentage of the path length, so i3 and j3 are the
            // streak's x and y extents. With slant 0 and kind 0 the path is sqrt(900 + 30976) =
            // 178, l2 = 3000 / 178 = 16, and the streak is 4 wide and 28 tall.
            l2 = ((30 + k2 * 10) * 100) / GloftDEHO.sqrt((long) (i1 * i1 + 176 * 176));
            l2 += 0;
            i3 = (l2 * i1) / 100;
            i3 += 0;
            int j3 = (l2 * 176) / 100;
            j3 += 0;
            // Progress k1, from 0 to 100, places the streak between path start and end.
            int k3 = k - (((k - l1) * k1) / 100);
            int l3 = j1 - (((j1 - j2) * k1) / 100);
            switch (k2) {
            case 0:
                drawLineColored(k3, l3, k3 + i3, l3 - j3, 0x6c97b6);
                break;

            case 1:
                drawLineColored(k3, l3, k3 + i3, l3 - j3, 0x87b2d0);
                break;

            case 2:
                drawLineColored(k3, l3, k3 + i3, l3 - j3, 0xc6dbe9);
                break;
            }
            // Speed grows with kind: 7, 9 or 11 percent per frame. Kind 0 is drawn 15 times before
            // it passes 100 and is freed.
            k1 += 7 + 2 * k2;
            if (k1 > 100) {
                spriteCount--;
                sprites[i] = 0;
                continue;
            }
            sprites[i] = ((j & 0xff) << 24) | ((l & 0xff) << 16) | ((k1 & 0xff) << 8) | ((k2 + 3 * i2) & 0xff);
        }

        // In fastMode, anySpritePending reports whether any streak is still alive after this
        // frame, so callers can wait for the streaks to drain.
        if (fastMode) {
            anySpritePending = false;
            for (int j2 = 0; j2 < sprites.length; j2++)
                if (sprites[j2] != 0) {
                    anySpritePending = true;
                    return;
                }

        }
    }

    static final void queueSpriteLow() throws Exception {
        // A lower cap of 25 and its own gate, slowMode, with a random kind.
        if (spriteCount >= 25 || slowMode)
            return;
        int i = buildSpriteCode(GloftDEHO.random(0, 3));
        for (int j = 0; j < sprites.length; j++)
            if (sprites[j] == 0) {
                sprites[j] = i;
                spriteCount++;
                return;
            }

    }

    static final void clearSprites() {
        for (int i = 0; i < sprites.length; i++)
            sprites[i] = 0;

        // Clears anyEffect, the slowMode drain flag. anySpritePending is left unchanged.
        anyEffect = false;
        spriteCount = 0;
    }

    /**
     * Uses the same sprites array and packing as updateSprites, with the path end a further 20
     * pixels left. flag sets the play-area clip before drawing and flag1 restores the full-screen
     * clip afterwards. They are separate so a caller can keep one clip across several calls.
     */
    static final void drawParticles(boolean flag, int i, boolean flag1) throws Exception {
        if (flag)
            graphics.setClip(0, 14, 132, 148);
        for (int j = 0; j < sprites.length; j++) {
            if (sprites[j] == 0)
                continue;
            int k = (sprites[j] >> 24) & 0xff;
            int l = (sprites[j] >> 16) & 0xff;
            int k2 = (l + 30) - 0;
            k2 += 20 - 0;
            int j1 = (sprites[j] >> 8) & 0xff;
            int i2 = (sprites[j] & 0xff) / 3;
            int j2 = (sprites[j] & 0xff) % 3;
            int l1 = 0;
            int k1 = 0;
            int i3 = 0;
            int l2 = 0;
            if (i2 == 0) {
                l1 = (k << 1) - 0;
                k1 = 0;
                i3 = l1 - k2;
                l2 = 0 + 176 - 0;
            } else {
                l1 = (132 - (132 / 100) * 0) - 0;
                k1 = (k << 1) - 0;
                i3 = l1 - k2;
                l2 = k1 + 176 - 0;
            }
            l1 -= ((l1 - i3) * j1) / 100;
            k1 -= ((k1 - l2) * j1) / 100;
            // Kinds 0, 1 and 2 scatter 1, 3 or 5 specks within 5 pixels of the path point.
            for (int i1 = 0; i1 < j2 * 2 + 1; i1++) {
                int j3 = l1 + GloftDEHO.random(-5, 6);
                int k3 = k1 + GloftDEHO.random(-5, 6);
                switch (GloftDEHO.random(0, 6)) {
                case 0:
                    fillRectColored(j3, k3, GloftDEHO.random(1, 3), GloftDEHO.random(1, 3), 0xf8e048);
                    break;

                case 1:
                    fillRectColored(j3, k3, GloftDEHO.random(1, 3), GloftDEHO.random(1, 3), 0xd078f8);
                    break;

                case 2:
                    fillRectColored(j3, k3, GloftDEHO.random(1, 3), GloftDEHO.random(1, 3), 0xf86080);
                    break;

                case 3:
                    fillRectColored(j3, k3, GloftDEHO.random(1, 3), GloftDEHO.random(1, 3), 0x58e0e0);
                    break;

                case 4:
                    fillRectColored(j3, k3, GloftDEHO.random(1, 3), GloftDEHO.random(1, 3), 0xf8f8d0);
                    break;

                case 5:
                    fillRectColored(j3, k3, 2, 2, 0xd078f8);
                    fillRectColored(j3 + 1, k3 + 1, 2, 2, 0xd078f8);
                    break;
                }
            }

            j1 += 3;
            // A particle is freed once progress passes 100 or its y goes below i.
            if (j1 > 100 || k1 > i) {
                spriteCount--;
                sprites[j] = 0;
                continue;
            }
            sprites[j] = ((k & 0xff) << 24) | ((l & 0xff) << 16) | ((j1 & 0xff) << 8) | ((j2 + 3 * i2) & 0xff);
        }

        if (flag1)
            graphics.setClip(0, 0, 132, 176);
        if (slowMode) {
            anyEffect = false;
            for (int l2 = 0; l2 < sprites.length; l2++)
                if (sprites[l2] != 0) {
                    anyEffect = true;
                    return;
                }

        }
    }

    /**
     * i == 1 starts at amplitude 0 and any other value at 70. drawWave must then get the matching
     * direction, -1 to shrink.
     */
    static final void resetWave(int i) {
        waveAngle = GloftDEHO.random(0, 179);
        waveAngle2 = waveAngle;
        waveStartTime = (int)nowMillis;
        if (i == 1)
            waveAmp = 0;
        else
            waveAmp = 70;
        waveDone = false;
    }

    /**
     * Copies a 2-pixel-high strip of GameData.background at row i, shifted right by j. The image
     * is tiled every 148 pixels across and 164 down, so each strip is drawn from the two tiles
     * either side of the seam at 148 - scrollX. Anchor 20 is TOP | LEFT.
     */
    static final void drawWaveLine(int i, int j) {
        // Rows from 164 - scrollY on come from the tile 164 pixels lower, and there the clip
        // starts one row higher.
        if (i - 14 < 164 - scrollY) {
            graphics.setClip(0, i, (148 - scrollX) + j, 2);
            graphics.drawImage(GameData.background, (-scrollX) + j, 14 - scrollY, 20);
            graphics.setClip(j + (148 - scrollX), i, scrollX + 2 * j, 2);
            graphics.drawImage(GameData.background, (148 - scrollX) + j, 14 - scrollY, 20);
        } else {
            graphics.setClip(0, i - 1, (148 - scrollX) + j, 2);
            graphics.drawImage(GameData.background, (-scrollX) + j, 30 + (148 - scrollY), 20);
            graphics.setClip(j + (148 - scrollX), i - 1, scrollX + 2 * j, 2);
            graphics.drawImage(GameData.background, (148 - scrollX) + j, 30 + (148 - scrollY), 20);
        }
    }

    static final void drawWave(int i) throws Exception {
        for (int j = 14 + waveOffset; j <= 162; j += 2) {
            drawWaveLine(j, waveShift);
            // The shift is updated after drawing, so each row uses the previous row's shift. The
            // first row uses the last shift of the previous frame. Phase advances 32 degrees per
            // row and 30 per frame.
            waveShift = (GloftDEHO.sin(waveAngle2) * waveAmp) >> 8;
            waveAngle2 = (waveAngle2 + 32) % 360;
        }

        waveAngle = (waveAngle + 30) % 360;
        waveAngle2 = waveAngle;
        // Amplitude changes linearly over 1500 ms, e.g. 35 at 750 ms. -1 shrinks it from 70 and
        // any other value grows it from 0.
        if (i == -1)
            waveAmp = 70 - (70 * elapsedSince(waveStartTime)) / 1500;
        else
            waveAmp = (70 * elapsedSince(waveStartTime)) / 1500;
        // Set once the amplitude leaves 0 to 70, just after 1500 ms.
        if (waveAmp > 70 || waveAmp < 0)
            waveDone = true;
        // drawWaveLine leaves a 2-pixel clip behind.
        graphics.setClip(0, 0, 132, 176);
    }

    /**
     * Setup runs once until the caller clears introStarted. The sprite starts at the tile's screen
     * position and rises 50 pixels per second. It returns true once above y 0, e.g. after about 2
     * s from y 100. introDone is cleared here but never set.
     */
    static final boolean runIntro(int i, int j) {
        if (!introStarted) {
            introDone = false;
            introStartTime = (int)nowMillis;
            int ai[] = { 0, 0 };
            GameData.worldToScreen(i << 6, j << 6, ai);
            introX = ai[0] - 0;
            introY = (ai[1] - 0) + 14;
            GameData.sprites[GameData.spriteBase + 3].frameIndex = 0;
            introStarted = true;
        }
        int k;
        int l = introY - (50 * elapsedSince(introStartTime)) / 1000;
        k = l;
        graphics.setClip(0, 14, 132, 148);
        drawSprites(graphics, GameData.spriteBase + 3, 17, introX, k, GameData.sprites, true);
        graphics.setClip(0, 0, 132, 176);
        if (l < 0)
            return true;
        return false;
    }

    /**
     * Falls from y 0 at 50 pixels per second and returns true on reaching the tile's screen y.
     * introDone is left untouched.
     */
    static final boolean runIntroRise(int i, int j) {
        if (!introStarted) {
            introStartTime = (int)nowMillis;
            int ai[] = { 0, 0 };
            GameData.worldToScreen(i << 6, j << 6, ai);
            introX = ai[0] - 0;
            introY = (ai[1] - 0) + 14;
            GameData.sprites[GameData.spriteBase + 3].frameIndex = 0;
            introStarted = true;
        }
        int k = (50 * elapsedSince(introStartTime)) / 1000;
        graphics.setClip(0, 14, 132, 148);
        drawSprites(graphics, GameData.spriteBase + 3, 17, introX, k, GameData.sprites, true);
        graphics.setClip(0, 0, 132, 176);
        if (k >= introY)
            return true;
        return false;
    }

    /**
     * The first call only sets up and draws nothing. The sprite starts 15 pixels above the view's
     * screen position, rises 50 pixels per second, and sets introDone once above y 0.
     */
    static final boolean runIntroPan(int i) {
        if (!introStarted) {
            introDone = false;
            introStartTime = (int)nowMillis;
            stageViews[i].updateScreenPosition();
            introX = stageViews[i].screenPosition[0] - 0;
            introY = (stageViews[i].screenPosition[1] - 0) - 15;
            GameData.sprites[GameData.spriteBase + 3].frameIndex = 0;
            introStarted = true;
        } else {
            graphics.setClip(0, 14, 132, 148);
            int j = introY - (50 * elapsedSince(introStartTime)) / 1000;
            drawSprites(graphics, GameData.spriteBase + 3, 17, introX, j, GameData.sprites, false);
            graphics.setClip(0, 0, 132, 176);
            if (j < 0) {
                introDone = true;
                return true;
            }
        }
        return false;
    }
}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static int[] valueTable;
    static int stateCode;
    static int frameCounter;
    static boolean fullRedraw;
    static boolean stateFlag;
    static Unit[] units;
    static Sprite[] sprites;
    static boolean updateFlag;

    static int lastKey2 = -1;

    static int selectedIndex3 = -1;

    static int animStep = 0;
    static int loadStep2;
    static int scrollOffset;
    static int tickCount;
    static Font[] fonts2;
    static Font[] buttons;
    static Font[] buttonPanels;
    static Font[] iconSprites;
    static Font[] effectSets;
    static Font[] bars;
    static Font[] panels;
    static Sprite[] animations;

    static Sprite[] hudSprites;

    static Font[] fonts;

    static Image[] images;
    static Image[] images2;

    static boolean hasFocus;
    static boolean infoShown;
    static int lastKey;
    static boolean hasFocus2;

    static int stageIndex;
    static int opponentIndex;
    static int unitCount;
    static int actionType;
    static boolean overlayShown;

    static int timerStart;

    static boolean blinkState = false;

    static boolean dialogOpen = false;
    static boolean needsRedraw;
    static boolean dialogShown;
    static boolean dialogClosing;
    static boolean dialogActive;
    static int dialogStart;
    static int dialogTicks;
    static boolean dialogHasPrev;
    static int dialogKind;
    static int dialogMax;
    static int dialogBase;
    static int dialogIcon;
    static int dialogWidth;
    static int dialogHeight;
    static int dialogType;
    static int blockTime;
    static boolean blocked;

    static boolean bonusUnlocked = false;

    static int baseScore = 0;

    static int bonusLevel = 0;

    static int[] bonusThresholds =
            new int[]{
                1500, 4500, 9300, 16300
            };

    static byte[] iconMap =
            new byte[]{
                4, 0, 2, 1, 0, 0, 0, 1, 3, 1, 1, 2, 3, 4, 4, 1, 2, 0, 2, 2, 3, 3, 3, 2
            };

    static boolean clearFlag = true;

    static int[] priceLevels =
            new int[]{
                10, 15, 20, 25, 30, 0
            };
    static byte[] unitFlags;
    static int[] flags;

    static boolean deathPending;

    static int hoverIndex;

    static boolean hasLink;
    static boolean fade;
    static int labelWidth;

    static int clipInset;

    static int menuCursor;

    static int lastPressTime;

    static byte cursorRow2;

    static byte[] menuState;

    static int barCounter;

    static int titleIndex;
    static boolean dirtyText;
    static boolean bonusFlag;
    static int panelX;
    static int panelY;
    static boolean hasReload;

    static int listHeight;
    static int listBase;

    static int listCount;

    static int currentStage;
    static int lastStage;

    static int listTop;

    static boolean listLocked;
    static boolean isUnitMoving;
    static int hoverIndex2;
    static int damageBase;
    static int entryStart;

    static int cursorIndex2;

    static int indicatorCount;

    static int waveX;
    static int waveY;

    static Graphics graphics;
    static byte[] keyStates;

    static long clock;

    static final void openDialog(
            int bW1, int bX1, int bY1, int bV1, int cb1)
        throws Exception
    {
        // With flags[1] at 0, a type 1 dialog is never opened and closeDialog runs instead.
        if (flags[1] == 0 && cb1 == 1) {
            closeDialog();
            return;
        }

        dialogOpen = true;
        dialogClosing = false;
        dialogShown = false;

        dialogTicks = 0;

        dialogActive = true;

        dialogStart = (int) clock;
        dialogMax = bW1;
        dialogBase = bX1;
        dialogKind = bV1;
        // Kind 99 means there is no portrait page. For any other kind, tick 0 shows the portrait
        // and from tick 1 on the text at dialogBase + tick - 1 is shown, so dialogBase's text is
        // on the second page.
        dialogHasPrev = (bV1 != 99);
        dialogType = cb1;
        dialogIcon = bY1;

        if (dialogType == 1) {
            dialogWidth = 100;
            dialogHeight = 64;
        } else if (dialogType == 2 || dialogType == 4
            || dialogType == 5) {
            dialogWidth = 100;
            // The height is measured once, here, with dialogTicks at 0. The width of 92 is the
            // same dialogWidth - 8 the text is wrapped to when drawn, and 12 is added to the
            // result.
            dialogHeight =
                measureWrappedText(
                    0, GloftDEHO.getText(dialogBase + dialogTicks
                            - (dialogHasPrev ? 1 : 0)),
                    92, false)
                    + 12;
        } else if (dialogType == 3) {
            dialogWidth = 100;
            // Type 3 text wraps at 60 pixels, the width it is drawn at beside the marker on the
            // right. The height is at least 40.
            dialogHeight =
                measureWrappedText(
                    0, GloftDEHO.getText(dialogBase), 60, false) + 12;
            if (dialogHeight < 40) {
                dialogHeight = 40;
            }
        }
    }

    static final void closeDialog() {
        resetQueue(true);
        // Restarting dialogStart times the close from now.
        dialogStart = (int) clock;
        dialogClosing = true;
    }

    static final boolean updateDialog() {
        // Type 1 pages advance on keyStates[5] or [2]. Types 2, 4 and 5 advance after 2500 ms and
        // type 3 after 2000 ms. The method returns true only once the dialog has closed.
        if (dialogOpen) {
            if (dialogType == 1 && (keyStates[5] < 0 || keyStates[2] < 0)
                || dialogType == 2
                    && elapsedSince(dialogStart) > 2500
                || dialogType == 4
                    && elapsedSince(dialogStart) > 2500
                || dialogType == 5
                    && elapsedSince(dialogStart) > 2500
                || dialogType == 3
                    && elapsedSince(dialogStart) > 2000) {

                // dialogStart is not reset here. Once a timed dialog's delay has passed, every
                // later call adds another tick until drawDialog2 starts the close.
                dialogTicks++;
            }
        } else {
            dialogActive = false;
            return true;
        }

        return false;
    }

    static final void drawDialog2() throws Exception {
        // Ticks run from 0 to dialogMax - 1. Moving past the last page starts the close, and only
        // once.
        if (dialogTicks > dialogMax - 1 && !dialogClosing) {
            closeDialog();
        }

        prepareDialog();
        if (dialogShown && !dialogClosing) {
            if (dialogIcon != -1) {
                fonts[0].drawString(graphics, GloftDEHO.getText(dialogIcon), 66,
                    43, 17, 1);
            }

            if (dialogTicks == 0 && dialogHasPrev) {
                toggleByTimer(500);
                if (blinkState) {
                    drawSprites(graphics, GameData.spriteSetBase
                            + 2, dialogKind, 66, 70,
                        GameData.portraitSprites, false);
                }
            } else if (dialogType == 1) {
                fonts[0].drawString(graphics, wrapText(0, GloftDEHO
                    .getText(dialogBase + dialogTicks
                            - (dialogHasPrev ? 1 : 0)), dialogWidth - 8,
                    false), 66 - dialogWidth / 2 + 4, 70
                    - dialogHeight / 2 + 20, 20, 0);
            } else if (dialogType == 2 || dialogType == 4
                || dialogType == 5) {
                fonts[0].drawString(graphics, wrapText(0, GloftDEHO
                    .getText(dialogBase + dialogTicks
                            - (dialogHasPrev ? 1 : 0)), dialogWidth - 8,
                    false), 66 - dialogWidth / 2 + 4, 70
                    - dialogHeight / 2 + 6, 20, 0);
            } else if (dialogType == 3) {
                fonts[0].drawString(graphics, wrapText(0, GloftDEHO
                    .getText(dialogBase + dialogTicks
                            - (dialogHasPrev ? 1 : 0)), 60, false),
                    66 - dialogWidth / 2 + 4, 70, 6, 0);

                drawMarker(units[stageIndex].markerType, 66
                    + dialogWidth / 2 - 4 - 14, 70);
            }

            // Frame 20 is shown while pages remain after the current one.
            if (dialogMax > 1 && dialogTicks < dialogMax - 1) {
                drawSprites(graphics, 39, 20, 66, 105,
                    hudSprites, true);
            }
        }
    }

    static final void prepareDialog() {
        if (!dialogShown) {
            // The first draw of a dialog restarts the blink toggle.
            dialogShown = true;
            setToggle(true);
        }

        if (!dialogClosing) {
            int index = 0;
            int variant = 0;

            if (dialogType != 2) {
                // Type 2 uses panel variant 0, type 4 uses variant 4, and every other type uses
                // variant 3.
                variant = (dialogType == 4) ? 4 : 3;
            }

            drawPanel(66, 70, dialogWidth,
                dialogHeight, true, false, 0, variant);
        } else {
            // The closing pass draws nothing and only clears dialogOpen, so the next updateDialog
            // call reports the dialog as finished.
            dialogOpen = false;
        }
    }

    static final void clearScreen() throws Exception {
        clearFlag = false;
        // 132 by 176 is the full drawing area used throughout, and the text is centred at 66, 88.
        graphics.setClip(0, 0, 132, 176);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 132, 176);

        fonts[0].drawText(graphics, GloftDEHO
                .getText(96), 66, 88, 3, 1, true);
    }

    static final
            void drawHeader(boolean hasSecond, boolean hasThird)
        throws Exception {
        // The fixed part of the header is drawn only until dirtyText is set. After that, only
        // fullRedraw repaints it.
        if (!dirtyText || fullRedraw) {
            drawPanelSimple(false, -1);

            fillRectColored(0, 0, 132, 56, 16777215);

            fillRectColored(0, 43, 132, 2, 8899839);

            drawLineColored(0, 56, 132, 56, 6328552);
            drawLineColored(0, 56 + 1, 132, 56
                    + 1, 0);

            if (!hasSecond && !hasThird) {
                fonts[0].drawText(graphics, GloftDEHO
                    .getText(96), 66, 37, 17, 0, true);
            } else {
                fonts[0].drawText(graphics, GloftDEHO
                    .getText(96), 128, 37, 24, 0, true);
            }

            if (hasSecond
                && hudSprites[19 + iconMap[GameData.levelIndex]] != null) {
                drawSprites(graphics, 19 + iconMap[GameData.levelIndex], 0, 0,
                    42, hudSprites, true);
            }

            dirtyText = true;
        }

        fillRectColored(8, 164, 116, 6, 16777215);

        // A barCounter of 10 or more fills the whole 114 pixels. A barCounter of 5 gives 5 * 114 /
        // 10 = 57 pixels.
        int barWidth = barCounter * 114 / 10;
        if (barWidth > 114) {
            barWidth = 114;
        }
        fillRectColored(9, 164 + 1, barWidth, 4,
            13373970);

        // titleIndex is reset whenever barCounter is a multiple of 11, including 0. It is refilled
        // with 115 + levelIndex in the same call, so it is never -1 when it is used.
        if (barCounter % 11 == 0) {
            titleIndex = -1;
        }

        if (titleIndex == -1) {
            titleIndex = 115
                + GameData.levelIndex;
        }

        String titleText = null;
        int titleWidth = 0;
        int titleHeight = 0;

        if (hasSecond) {
            titleText = wrapText(0, GloftDEHO.getText(titleIndex), 128,
                false);

            // measureWrappedText returns the value that dialogs use as a height. Here it moves the
            // second line vertically.
            titleWidth = measureWrappedText(0, GloftDEHO
                .getText(titleIndex), 128, false);
            titleHeight =
                fonts[0].getBaseHeight()
                    + (fonts[0].metrics[0] & 255)
                    + 1;
        }

        if (hasSecond) {
            drawTabBackdrop(88, 72, 1);
        }

        if (hasSecond && titleIndex != -1) {
            fonts[0].drawString(graphics, titleText, 66,
                90 - titleHeight / 2 + 1, 3, 0);

            fonts[0].drawString(graphics, GloftDEHO.getText(26
                    + iconMap[GameData.levelIndex]), 110, 90
                    + titleWidth / 2 - titleHeight / 2 + 1, 24, 1);
        }
    }

    static final void setPanel(
            int x1, int y1, int panelX1, int panelY1,
            boolean reload1, boolean hasReload1) {
        panelX = panelX1;
        panelY = panelY1;
        hasReload = hasReload1;

        bonusFlag = true;
    }

    static final void drawKeypad(boolean simple) throws Exception {
        drawRectColored(4, 18, 123, 139, 16777215);

        if (!simple) {
            graphics.setColor(16270370);
            graphics.fillRect(1, 82 + 1, 9, 9);
            graphics.fillRect(123, 82 + 1, 8, 9);
            graphics.fillRect(61 + 1, 15, 9, 8);
            graphics.fillRect(61 + 1, 153, 9, 8);

            // Each digit is drawn twice: first one pixel over with mode 0, then at its own spot
            // with mode 1. Anchors 6, 10, 17 and 33 match the MIDP values LEFT|VCENTER,
            // RIGHT|VCENTER, HCENTER|TOP and HCENTER|BOTTOM, one for each edge.
            fonts[0].drawText(graphics, "4", 3, 88 + 1, 6, 0, true);
            fonts[0].drawText(graphics, "6", 129 + 1, 88 + 1, 10, 0, true);
            fonts[0].drawText(graphics, "2", 66 + 1, 16 + 1, 17, 0, true);
            fonts[0].drawText(graphics, "8", 66 + 1, 162 + 1, 33, 0, true);

            fonts[0].drawText(graphics, "4", 2, 88, 6, 1, true);
            fonts[0].drawText(graphics, "6", 129, 88, 10, 1, true);
            fonts[0].drawText(graphics, "2", 66, 16, 17, 1, true);
            fonts[0].drawText(graphics, "8", 66, 162, 33, 1, true);
        }

        graphics.setClip(0, 0, 132, 176);
        // The bottom strip is cleared once for each needsRedraw request.
        if (needsRedraw) {
            needsRedraw = false;
            fillRectColored(0, 162, 132, 14, 0);
        }
    }

    static final void drawMenu(boolean withItems) throws Exception {
        drawMenuItem(withItems, 25);
    }

    static final void drawMenuItem(boolean withItems, int textId) throws Exception {
        drawLabel(withItems, textId, 3, 166, false);
    }

    static final void drawLabel(
            boolean compact, int textId, int x1, int y1, boolean centered)
        throws Exception
    {
        if (compact) {
            fonts[0].drawText(graphics, GloftDEHO
                .getText(textId), 130, 173, 40, 0, true);
        } else {
            // measure sets Font.textWidth, so it must run before labelWidth is computed.
            fonts[0].measure(GloftDEHO.getText(textId));
            labelWidth = Font.textWidth + 4;

            int offset = 0;
            if (centered) {
                offset = labelWidth / 2;
            }

            drawRectColored(x1 + 1 - offset, y1,
                labelWidth - 3, 9, 0);
            fillRectColored(x1 - offset, y1, labelWidth,
                9, 15677029);

            fonts[0].drawText(graphics, GloftDEHO
                    .getText(textId), x1 + 2 - offset,
                y1 + 2 + 1, 20, 1, true);
        }
    }

    static final void drawProgress() {
        if (hasFocus2) {
            return;
        }

        if (units[stageIndex].specialCharge > 0) {
            fillArcColored(136, 146, 36, 36, 0,
                360, 16777215);
            fillArcColored(137, 147, 34, 34, 0, 360, 1089535);
            fillArcColored(140, 150, 28, 28, 0, 360, 16777215);

            // This is the sprite set that is reset below when no charge remains. A damageBase of 1
            // selects frame 7.
            drawSprites(graphics, 12 + 1, 7
                    + (damageBase - 1), 153, 132, hudSprites, true);
        } else {
            resetSpriteFrame(13);
            fade = false;
        }
    }

    static final void drawBarSimple(int y1) {
        drawBarAt(y1, 0);
    }

    static final void drawBarAt(int y1, int height) {
        drawBanner(y1, height, 12);
    }

    static final
            void drawBanner(int y1, int y2, int h1) {
        // y2 raises the whole banner. The h1-pixel band is centred on y 155 - y2.
        fillRectColored(0, 144 - y2, 132, 2, 16777215);

        fillRectColored(0, 146 - y2, 132, 17 + 1, 0);
        fillRectColored(0, 155 - h1 / 2 - y2, 132,
            h1, 11450620);

        drawSprites(graphics, 34 + 1, y1, 0, 176
                - y2 - 4,
            hudSprites, true);
    }

    static final void drawScrollList(int height, int base, int color, boolean wrap)
        throws Exception {
        boolean done = false;

        waveX = 0;
        // Columns are 5 pixels apart and each one starts a pixel lower, wrapping after 8. Columns
        // run at x = 0, 5 ... 130.
        waveY = (176 - height) / 2;

        int shift = 0;

        fillRectColored(0, (176 - height) / 2, 132,
            height, color);

        while (!done) {
            int rowX = waveX;
            for (int colY = waveY;
                colY <= (176 - height) / 2 + height; colY += 8) {
                // With wrap set, the central area is left free
                if (!wrap || rowX <= 17 || rowX >= 117
                    || colY <= 22 || colY >= 112) {

                    drawSprites(graphics, 64 + 1, 0,
                        rowX, colY, hudSprites, true);
                }
            }

            waveX += 5;
            waveY++;
            if (waveY - (176 - height) / 2 >= 8) {
                waveY = (176 - height) / 2;
            }

            done = waveX > 132;
        }
    }

    static final void layoutText(int textId) throws Exception {
        listHeight = 0;
        findEntry(textId, 19);

        advanceEntry();
        // listBase and listCount are read from entryStart and cursorIndex2 only after findEntry
        // and advanceEntry have run.
        listBase = entryStart;
        listCount = cursorIndex2;

        // The total is the wrapped height of each entry, plus 8 pixels between entries, plus 16.
        // Three entries 10 pixels high give 30 + 16 + 16 = 62.
        for (int index = 0; index < listCount; index++) {
            listHeight +=
                measureWrappedText(0, GloftDEHO.getPackText(listBase
                    + index, 2), 113, false);
        }

        listHeight += (cursorIndex2 - 1) * 8 + 16;
    }

    static final boolean handleSelector(boolean confirmOnly)
        throws Exception {
        if (keyStates[1] < 0 && !listLocked
            && !confirmOnly) {
            currentStage--;
            if (currentStage < 0) {
                currentStage = 0;
            }

            if (currentStage < 2) {
                listTop = 0;
            }

        } else if (keyStates[2] < 0 && !listLocked
            && !confirmOnly) {
            currentStage++;
            if (currentStage > listCount - 1) {
                currentStage = listCount - 1;
            }

            // Only two rows are shown. Moving down from stage 2 on sets listTop one row above the
            // selection. Moving up resets listTop to 0 only when the selection drops below 2.
            if (currentStage >= 2) {
                listTop = currentStage - 1;
            }

        } else if (keyStates[5] < 0) {
            if (confirmOnly) {
                return true;
            }

            listLocked = true;
            setToggle(true);
            timerStart = (int) clock;
        }

        // While listLocked, up and down are ignored, the row blinks every 200 ms, and true is
        // returned once more than 1050 ms have passed. Pressing confirm again restarts timerStart.
        // In confirmOnly mode the confirm key returns true at once.
        if (listLocked && !confirmOnly) {
            toggleByTimer(200);
            if (elapsedSince(timerStart) > 1050) {
                return true;
            }
        }

        if (confirmOnly) {
            drawTabBackdrop(88, 38, 2);
        } else {
            drawTabBackdrop(88, 77, 2);
            drawLineColored(15, 88, 128, 88, 13025986);
        }

        if (confirmOnly) {
            drawSprites(graphics, 5, 40 + lastStage,
                5, 88, hudSprites, true);

            fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getPackText(
                listBase + lastStage, 2), 113, false), 15, 88,
                6, 0);
        } else {
            for (int row = 0; row < 2; row++) {
                if (row == currentStage - listTop
                    && (!listLocked || (listLocked && blinkState))) {

                    // Row centres are 88 - 19 = 69 and 88 + 19 = 107, because Java truncates -77/4
                    // to -19. The 34-pixel highlight starts 17 above each centre, at 52 and 90.
                    fillRectColored(0, 88 + (-1 + 2 * row)
                            * 77 / 4 - 17, 132, 34, 11131647);
                }

                if (row != currentStage - listTop
                    || !listLocked || (listLocked && blinkState)) {

                    drawSprites(graphics, 5, 40
                            + (row + listTop), 5, 88
                            + (-1 + 2 * row) * 77 / 4 + 3, hudSprites, true);
                }

                fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getPackText(
                    listBase + listTop + row, 2), 113, false),
                    15, 88 + (-1 + 2 * row) * 77 / 4
                            + 2, 6, 0);
            }

            if (listCount > 2 && toggleByTimer(500)
                && !listLocked) {
                // While the list is at the top, frame 20 is drawn below the rows. Otherwise frame
                // 21 is drawn above them.
                if (listTop == 0) {
                    drawSprites(graphics, 39, 20, 66, 127,
                        hudSprites, true);
                } else {
                    drawSprites(graphics, 39, 21, 66, 49 + 1,
                        hudSprites, true);
                }
            }
        }

        return false;
    }

    static final void setPending(int unitIndex, int value) {
        // Both this method and clearPending set deathPending. clearPending uses -1 for no unit and
        // leaves hasLink unchanged.
        deathPending = true;
        hoverIndex2 = unitIndex;
        hoverIndex = value;
        hasLink = false;
    }

    static final void clearPending() {
        deathPending = true;
        hoverIndex2 = -1;
        hoverIndex = -1;
    }

    static final void drawSlot(boolean visible, boolean selected, int slot)
        throws Exception {
        int unused = 0;
        // Slots are 17 pixels apart starting at y 58, and slot n uses text 244 + n.
        int y1 = 58 + slot * 17;

        if (visible) {
            fillRectColored(0, y1, 132, 10 + 1,
                7383280);

            fonts[0].drawText(graphics, GloftDEHO
                .getText(244 + slot), 7, y1 + 2 + 2, 20, 1, true);
        }
    }

    static final void drawResults(
            int score, boolean showBonus, boolean showNext,
            boolean showTotal, boolean showLink, int labelId,
            int valueId)
        throws Exception
    {
        int secondColumnX = 0;

        fillRectColored(0, 139 + 1, 132, 7 + 1,
            11131647);

        // bonusThresholds has four entries, so at bonusLevel 4 no threshold is shown.
        if (showBonus && bonusLevel < 4) {
            // measure sets Font.textWidth, which sizes the white strip behind the text.
            fonts[0].measure(GloftDEHO
                .getText(265)
                + " "
                + bonusThresholds[bonusLevel]);

            fillRectColored(0, 139 + 1, Font.textWidth
                    + 2, 8 + 1, 16777215);

            fonts[0].drawString(graphics, GloftDEHO
                .getText(265)
                + " "
                + bonusThresholds[bonusLevel], 1,
                143, 20, 0);
        }

        if (labelId == -1 && valueId == -1) {
            fillRectColored(0, 127, 132,
                11 + 1, -5645569);
        } else {
            fillRectColored(0, 127, 132,
                11 + 1, -5645569);

            fonts[0].drawString(graphics, GloftDEHO.getText(labelId) + ": +"
                    + valueId, 66, 133, 20, 0);
        }

        if (!showTotal) {
            fonts[0].drawString(graphics, GloftDEHO.getText(259), 10,
                164, 6, 1);
        } else {
            if (toggleByTimer(500)) {
                fonts[0].drawText(graphics, GloftDEHO
                    .getText(9), 10, 164, 6, 1, true);
            }
        }

        if (showLink) {
            drawCentered(baseScore, 99, 156, showNext);
        }
    }

    static final void drawUnits(int offsetY) throws Exception {
        fonts[0].drawText(graphics, GloftDEHO
            .getText(257), 66, 100 - offsetY, 17, 1, false);

        // Indicators are 19 pixels wide with 1-pixel gaps. Four of them give 4 * 19 + 3 = 79, and
        // each one is drawn at its centre, 9 pixels in.
        int totalWidth = indicatorCount * 19 + (indicatorCount - 1);

        // blinkState is only advanced during the 2000 ms after a press.
        if (elapsedSince(lastPressTime) < 2000) {
            toggleByTimer(200);
        }

        for (int index = 0; index < indicatorCount; index++) {
            // Slots below filledSlots use frame 17 and slots after filledSlots use frame 18. The
            // slot at filledSlots switches between 17 and 18 with blinkState for 2000 ms after
            // lastPressTime, then stays on frame 17.
            if (index >= units[stageIndex].filledSlots
                && (index != units[stageIndex].filledSlots
                    || (elapsedSince(lastPressTime) >= 2000 || !blinkState)
                        && elapsedSince(lastPressTime) <= 2000)) {
                drawSprites(graphics, 39, 18, 66
                        - totalWidth / 2 + index * 20
                            + 9, 122 - offsetY, hudSprites, true);
            } else {
                drawSprites(graphics, 39, 17, 66
                        - totalWidth / 2 + index * 20
                            + 9, 122 - offsetY, hudSprites, true);
            }
        }
    }

    static final void drawPurchase(boolean canAfford) throws Exception {
        int index = 0;
        // The copy is what gets edited, so setting entries 2 and 4 to -1 leaves the shared
        // priceLevels table unchanged.
        int[] options = new int[priceLevels.length];
        for (index = 0; index < options.length; index++) {
            options[index] = priceLevels[index];
        }

        if (units[opponentIndex].state != 0) {
            options[2] = -1;
            options[4] = -1;
        }

        if (!blocked) {
            // options[0] is the cheapest price, 10. If a unit cannot pay it and canAfford is
            // false, it gets text 256 and the cursor is forced onto entry 5, whose price is 0.
            if (units[stageIndex].credits < options[0] && !canAfford) {
                menuCursor = 5;
                drawOptionList(256, true,
                    249, 6,
                    menuCursor, -1, 0, 30, 132,
                    true, 0, true, options, false, true);
            } else {
                drawOptionList(248, true,
                    249, 6,
                    menuCursor, -1, 0, 30, 132,
                    true, 0, true, options, false, true);
            }
        } else {
            // The message stays up for 2000 ms after blockTime. The first draw after that only
            // clears blocked, and the list comes back on the next call.
            if ((int) (clock - blockTime) <= 2000) {
                drawMessage(255, 0);
            } else {
                blocked = false;
            }
        }
    }

    static final int getPrice(int unitIndex, int level) {
        // This table repeats priceLevels, and the two must hold the same values. level must be
        // 0..5. Credits of 18 at level 2 (price 20) return -1, and level 5 always returns 0.
        int[] levels = {10, 15, 20, 25, 30, 0};

        if (units[unitIndex].credits < levels[level]) {
            return -1;
        }

        return levels[level];
    }

    static final void drawCentered(
            int value, int x1, int y1, boolean selected) {
        // The number is shifted by half the width measureNumber reports, so both calls must pass
        // the same format arguments.
        drawNumber(x1 + measureNumber(value, 0, 5, 51 + 1, -1) / 2, y1,
            value, 0, 5, 51 + 1, -1, selected);
    }

    static final void drawTitle(int color) {
        fillRectColored(0, 149, 132, 22, 16777215);

        // Rows run white from 149 to 171, the colour band from 151 to 169, and black from 171 to
        // 174.
        fillRectColored(0, 149 + 1 + 1, 132, 16 + 1
                + 1, color);

        fillRectColored(0, 168 + 1 + 1 + 1, 132, 2
            + 1, 0);
    }

    static final void drawBadge(int level) {
        if (level > 0 && !isUnitMoving && !overlayShown) {
            drawPanel(98, 134, 22 + 1, 17 + 1, false,
                false, 0, 1);

            drawSprites(graphics, 36 + 1, 11, 120
                    + 1, 152, hudSprites, true);

            int formX = 0;
            int formY = 0;
            int pairOffsetX = 0;
            int formOffsetY = 0;

            fillRectColored(101, 139, 6 + 1, 8 + 1,
                16777215);

            drawLineColored(102, 139, 106, 139, 12695729);

            drawLineColored(101, 139 + 1, 102 - 1, 146
                    + 1, 12695729);

            drawLineColored(101, 147, 107, 147, 12695729);

            drawLineColored(102, 147, 106, 147, 5832774);

            drawLineColored(107, 140, 107, 146, 7696750);

            fonts[0].drawText(graphics, "?", 104, 144, 3, 0, true);

            // A level of 3 shows "X3".
            fonts[0].drawText(graphics, "X" + level, 111,
                139, 20, 0, true);
        }
    }

    static final void drawPair() throws Exception {
        graphics.setClip(0, clipInset, 132, 176
            - 2 * clipInset);

        // Collects the first two units whose flag is not set
        int count = 0;
        byte[] picked = {0, 0};

        for (int index = 0; index < unitCount; index++) {
            // Indices are stored plus one, so units are read from index 1 upward. If fewer than
            // two units qualify, the unfilled entries stay 0 and units[0] is used for them.
            if (!findEntryFlag(unitFlags, index)) {
                if (count <= 1) {
                    picked[count] = (byte) (index + 1);
                    count++;
                }
            }
        }

        Sprite amount = sprites[units[picked[0]].spriteIds[0]];
        Sprite basePriceAdjustment = sprites[units[picked[1]].spriteIds[0]];

        int[] pos = {0, 0};
        GameData.toScreen(units[picked[0]].position[0], units[picked[0]].position[1], pos);
        // Sprite positions are 8.8 fixed point, so screen x 40 becomes 10240. The 14 places the
        // sprite 14 pixels below the point toScreen returns.
        amount.posX = ((pos[0] + 0) << 8);
        amount.posY =
            ((pos[1] + 14 + 0) << 8);

        GameData.toScreen(units[picked[1]].position[0], units[picked[1]].position[1], pos);
        basePriceAdjustment.posX = ((pos[0] + 0) << 8);
        basePriceAdjustment.posY =
            ((pos[1] + 14 + 0) << 8);

        graphics.setClip(0, clipInset, 132, 176
            - 2 * clipInset);

        // The unit placed higher on screen is painted first
        if (basePriceAdjustment.posY < amount.posY) {
            if (units[picked[1]].state == 0) {
                basePriceAdjustment.paint(graphics);
            }

            if (units[picked[0]].state == 0) {
                amount.paint(graphics);
            }
        } else {
            // When posY is equal, the first picked unit is painted first. In both orders a unit is
            // painted only while its state is 0.
            if (units[picked[0]].state == 0) {
                amount.paint(graphics);
            }

            if (units[picked[1]].state == 0) {
                basePriceAdjustment.paint(graphics);
            }
        }

        graphics.setClip(0, 0, 132, 176);
    }

    static final void drawOptions(boolean showTitle) throws Exception {
        if (showTitle) {
            graphics.setColor(4659743);
            graphics.fillRect(0, 5, 132, 26 + 1);

            drawSprites(graphics, 68 + 1, 0, 66, 15,
                hudSprites, true);
        }

        // When menuState[0] is below 2, row 1 is hidden and the panel is shortened by one text
        // line plus 4 pixels.
        int variant = menuState[0] >= 2 ? 1 : 0;

        int height =
            (variant != 0) ? 91 : 91 - (Font.textHeight + 4);

        fillRectColored(21, 58, 90 / 1, height, 4659743);
        drawRectColored(21, 58, 90 / 1, height,
            13571840);

        for (int index = 0; index < 6 + 1; index++) {
            // slot closes the gaps left by hidden rows. With rows 1 and 2 both hidden, row 3 takes
            // slot 1 at y 60 + 12 + 10 = 82.
            int slot = index;
            if (variant == 0) {
                if (index == 1) {
                    continue;
                }
                if (index > 1) {
                    slot--;
                }
            }
            if (!GloftDEHO.extraItemEnabled) {
                if (index == 2) {
                    continue;
                }
                if (index > 2) {
                    slot--;
                }
            }

            // measure has to run first, because rowH reads the Font.textHeight it sets.
            fonts[0].measure(GloftDEHO.getPackText(
                8 + index, 1));

            int unusedA = 0;
            int rowH = Font.textHeight;
            int unusedB = 0;
            int rowY = 60 + slot * 12 + 10;

            if (index == cursorRow2) {
                int unusedC = 0;
                int highlightY = rowY - 3 - rowH / 2;
                int unusedD = 0;
                fillRectColored(21, highlightY, 90 / 1,
                    rowH + 3 + 1, 13571840);
            }

            int textId = 8 + index;
            boolean selected = index == cursorRow2;
            int mode = 1;

            if (index == 2) {
                mode = 2;
            }

            if (menuState[0] < 2 && index == 1) {
                fillRectColored(22, rowY - 4 - rowH / 2
                        + 9 + 1, 90 / 1 - 1, rowH + 3
                        + 1, 0);
            }

            fonts[0].drawText(graphics, GloftDEHO.getPackText(
                textId, 1), 66, rowY, 3, mode, selected);
        }

        if (!bonusUnlocked && GloftDEHO.extraItemEnabled
            && toggleByTimer(500)) {
            // The marker sits on the row of entry 2, 2 pixels higher, and blinks until
            // bonusUnlocked is set.
            drawSprites(graphics, 68, 9, 113, 60 + (2 - (variant == 0 ? 1
                    : 0)) * 12 - 2 + 10, hudSprites, true);
        }
    }

    static final void drawFooter() throws Exception {
        drawPanelFrameNone(300);
    }
}

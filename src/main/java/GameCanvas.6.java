import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static int[] intTable;
    static int state;
    static int frameCounter;
    static boolean paused;
    static boolean dirty2;
    static int subState;
    static int loadStep2;
    static boolean isLoaded;
    static int lives;
    static int timer;
    static Font[] buttons;
    static Font[] bars;
    static Sprite[] hudSprites;
    static Font[] fonts;
    static Image[] images;
    static Image[] images2;
    static boolean hasFocus;
    static int lastKey;
    static int cellSize;
    static boolean gameOver;
    static boolean isMoving;
    static boolean confirmed;
    static boolean isSelected;
    static int scoreValue;
    static boolean ready;
    static boolean isEnding;
    static int lastTick;
    static boolean blinkState = false;
    static boolean debugMode;
    static int bonusLevel = 0;
    static boolean actionDone;
    static int previousRank;
    static int currentRank;
    static boolean flashing;
    static boolean effectPending;
    static boolean flashDone;
    static int coinCount;
    static boolean finished;
    static boolean exitFlag;
    static int[] flags;
    static int lastTick2;
    static int currentCmd;
    static int[] cmdQueue;
    static int coinCount2;
    static boolean coinPending;
    static int iconOffset;
    static int entryCount2;
    static boolean busy2;
    static int menuCursor;
    static int startStamp;
    static int confirmStamp;
    static byte cursorRow2;
    static byte pendingRow;
    static int cursorCol;
    static int scrollRow;
    static int scrollDir;
    static boolean fullScreenRequested;
    static boolean menuReady;
    static boolean hardMode;
    static boolean panelHidden;
    static byte[] menuState;
    static byte[] gameFlags;
    static byte[][] cellIds;
    static byte[][] rowSpans;
    static int[] menuEntry;
    static int savedIndex;
    static byte hintCode;
    static Graphics graphics;
    static byte[] keyStates;
    static long clock;

    static final void showConfirmDialog(int textId) throws Exception {
        // The header is repainted once per request and never in state 49, which also uses a black
        // box.
        if (state != 49) {
            if (fullScreenRequested) {
                fullScreenRequested = false;
                GameCanvas.playAnimation(2, 0, bars);
                GameCanvas.drawSprites(graphics, 71, 0, 0, 0, hudSprites, true);
                graphics.setColor(4659743);
                graphics.fillRect(0, 5, 132, 27);
                GameCanvas.drawSprites(graphics, 69, 0, 66, 15, hudSprites, true);
            }
        }
        int width = 0x5A;
        fonts[0].measure(GloftDEHO.getString(textId));
        // The box is at least 90 wide, or else the text width plus 2 px each side, centred on
        // x=66. Text 100 wide gives a 104-wide box starting at x=14.
        if (Font.textWidth + 4 > width) {
            width = Font.textWidth + 4;
        }
        if (state != 49) {
            graphics.setColor(4659743);
        } else {
            graphics.setColor(0);
        }
        graphics.fillRect(66 - width / 2, 71, width, 0x23);
        graphics.setColor(13571840);
        graphics.drawRect(66 - width / 2, 71, width - 1, 0x22);
        fonts[0].drawText(graphics, GloftDEHO.getString(textId), 66, 75, 0x11, 1, true);
        fonts[0].drawText(graphics, GloftDEHO.getString(301), 31, 103, 0x24, 1, menuCursor == 0);
        fonts[0].drawText(graphics, GloftDEHO.getString(302), 100, 103, 0x28, 1, menuCursor == 1);
        fonts[0].measure(GloftDEHO.getString(menuCursor == 0 ? 301 : 302));
        // The left option starts at x=31. The right option ends at x=100, so it starts at 100
        // minus its width. The arrows sit just outside both ends.
        int arrowX = menuCursor == 0 ? 31 : 100 - Font.textWidth;
        GloftDEHO.drawArrow(graphics, arrowX - 6, 102 - fonts[0].heights[0] + 3, 6, 0xFFFFFF, false, true);
        GloftDEHO.drawArrow(graphics, arrowX + Font.textWidth - 1 + 6, 102 - fonts[0].heights[0] + 3, 6, 0xFFFFFF, false, false);
        // Input is read after drawing, so the highlight shows the cursor from the previous call.
        // Each key moves between 0 and 1 with wrap.
        if (keyStates[3] < 0) {
            --menuCursor;
            if (menuCursor < 0) {
                menuCursor = 1;
            }
        } else {
            if (keyStates[4] < 0) {
                ++menuCursor;
                menuCursor %= 2;
            }
        }
    }

    static final void drawMenuList() throws Exception {
        graphics.setClip(0, 0x2a, 132, 0x5b);
        int startId = 77;
        int count = 4;
        if (subState == 167) {
            startId = 289;
            count = 3;
        }
        if (paused) {
            GameCanvas.fillRectColored(0, 0x2A, 0x84, 0x5B, 0);
            GameCanvas.drawLineColored(0, 0x2a, 0x84, 0x2a, 13571840);
            GameCanvas.drawLineColored(0, 0x84, 0x84, 0x84, 13571840);
        }
        int rowId;
        for (rowId = 0; rowId < count; ++rowId) {
            int id = startId + rowId;
            int valueId = -1;
            if (subState == 167) {
                if (rowId == 2) {
                    id = 25;
                }
                if (rowId == 0) {
                    // Either keyStates[3] or keyStates[4] flips the cursor row's value. Switching
                    // debugMode on plays sound 2; switching it off stops sound.
                    if (keyStates[4] < 0 || keyStates[3] < 0) {
                        if (rowId == cursorRow2) {
                            pendingRow = -1;
                            debugMode = !debugMode;
                            if (!debugMode) {
                                GloftDEHO.stopSound();
                            } else {
                                GloftDEHO.playSound(2, 0, 1);
                            }
                        }
                    }
                    valueId = debugMode ? 156 : 157;
                }

                if (rowId == 1) {
                    if (keyStates[4] < 0 || keyStates[3] < 0) {
                        if (rowId == cursorRow2) {
                            pendingRow = -1;
                            flags[1] = (1 + flags[1]) % 2;
                        }
                    }
                    valueId = flags[1] == 1 ? 156 : 157;
                }

            }
            String label = GloftDEHO.getString(id);
            // The label is measured with three spaces, before the value is appended. The arrows
            // below use this width.
            fonts[0].measure(new StringBuffer().append(label).append("   ").toString());
            int labelWidth = Font.textWidth;
            if (valueId != -1) {
                label = new StringBuffer().append(label).append(":    ").append(GloftDEHO.getString(valueId)).toString();
            }

            fonts[0].measure(label);
            // The band from y=42 to y=133 is split into fifths, with rows on the four inner lines:
            // y = 60, 78, 96, 114.
            int rowY = 0x2A + (rowId + 1) * 0x5B / 5;
            // Outside the paused full redraw, only changed rows are repainted. The cursor row is
            // highlighted and pendingRow is wiped to black. Setting pendingRow to -1 forces this
            // after a value toggle.
            int changed = pendingRow != cursorRow2 ? 1 : 0;
            if (rowId == cursorRow2 && (paused || changed != 0)) {
                GameCanvas.fillRectColored(0, rowY - Font.textHeight / 2 - 1, 0x84, Font.textHeight + 1, 13571840);
            }

            if (changed != 0 && rowId == pendingRow) {
                GameCanvas.fillRectColored(0, 0x2A + (pendingRow + 1) * 91 / 5 - Font.textHeight / 2 - 2, 0x84, Font.textHeight + 2, 0);
            }

            if (paused || changed != 0 && (rowId == pendingRow || rowId == cursorRow2)) {
                fonts[0].drawText(graphics, label, 99, rowY + 2, 10, 1, rowId == cursorRow2);
            }

            if (subState == 167) {
                if (rowId != 2) {
                    if (paused || changed != 0) {
                        // Font.textWidth now holds the full label width. So the left arrow lands
                        // at 99 - full width + labelWidth + 1, and the right arrow always at 106.
                        GloftDEHO.drawArrow(graphics, 99 - Font.textWidth + 4 + labelWidth - 3, rowY + 2 - 3 + 1, 6, 0xFFFFFF, false, true);
                        GloftDEHO.drawArrow(graphics, 99 - Font.textWidth + 4 + labelWidth + (Font.textWidth - labelWidth) + 3, rowY + 2 - 3 + 1, 6, 0xFFFFFF, false, false);
                    }
                }
            }
        }
        graphics.setClip(0, 0, 132, 176);
    }

    static final boolean canStartGame() {
        // This returns false in state 49, so a second saveAndStart cannot overwrite the saved
        // menuEntry. It also waits until sprite 39's frames exist.
        if (subState != 46 && subState != 173 && subState != 47 && subState != 48) {
            if (state != 9 && state != 21 && state != 58 && state != 49 && !isEnding && !busy2) {
                if (hudSprites != null && hudSprites[39] != null && hudSprites[39].data != null
                        && hudSprites[39].data.frames != null) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    static final void saveAndStart(int previousState, int previousSubState) throws Exception {
        if (!GameCanvas.canStartGame()) {
            return;
        }
        menuEntry[0] = previousState;
        menuEntry[1] = previousSubState;
        menuEntry[2] = ready ? 1 : 0;
        menuEntry[3] = cursorRow2;
        hintCode = -100;
        state = 49;
        ready = false;
        cursorRow2 = 0;
        subState = 113;
        // This is queried before stop(0), so the id recorded is the one that was playing. -1 means
        // channel 0 was idle.
        if (GloftDEHO.isPlaying(0)) {
            savedIndex = GloftDEHO.playingIds[0];
        } else {
            savedIndex = -1;
        }
        GloftDEHO.stop(0);
    }

    static final boolean isReady(boolean alwaysTrue) {
        // The argument is ignored; this always returns true.
        return true;
    }

    static final boolean animateTransition(int x, int y, int width, int height, int numSteps, int elapsedValue, int img, int color, boolean reverse, int mode, boolean centered) {
        int stripHeight = height / numSteps;
        int strip;
        // The loop always runs ten strips; numSteps only sets the strip height.
        for (strip = 0; strip < 10; ++strip) {
            int order;
            if (!reverse) {
                order = strip;
                graphics.setClip(0, y - (centered ? height / 2 : 0) + strip * stripHeight, 132, stripHeight);
            } else {
                order = 10 - strip;
                graphics.setClip(0, y - (centered ? height / 2 : 0) + strip * stripHeight, 132, 0);
            }

            // Strip n starts 50*n ms after elapsedValue and takes 300 ms. Non-reverse strips
            // shrink from full height. Reverse strips grow from zero, in the opposite order.
            if (elapsedSince(elapsedValue) > order * 50) {
                int visible = reverse
                        ? stripHeight * (elapsedSince(elapsedValue) - order * 50) / 300
                        : stripHeight - stripHeight * (elapsedSince(elapsedValue) - order * 50) / 300;
                graphics.setClip(0, y - (centered ? height / 2 : 0) + (strip + 1) * stripHeight - visible, 132, visible);
            }

            // Each strip redraws the whole content under its own clip. In mode 0, color is the
            // image anchor. In mode 1, color is the sprite id and img the frame. In mode 2, color
            // is the fill color.
            if (mode == 0) {
                graphics.drawImage(images[img], x, y, color);
            } else {
                if (mode == 1) {
                    GameCanvas.drawSprites(graphics, color, img, x, y, hudSprites, true);
                } else {
                    if (mode == 2) {
                        GameCanvas.fillRectColored(x, y, width, height, color);
                    }

                }
            }
        }
        graphics.setClip(0, 0, 132, 176);
        // Reverse strip 0 has order 10, so it finishes at 10*50+300 = 800 ms, the point reported
        // as done.
        return elapsedSince(elapsedValue) > 800;
    }

    static final void drawPanel(boolean visible, int titleId, int layout) throws Exception {
        drawPanelBody(visible, titleId, 25, true, layout);
    }

    static final void drawPanelSimple(boolean visible, int titleId) throws Exception {
        drawPanelBody(visible, titleId, 25, true, 1);
    }

    static final void drawPanelWithFooter(boolean visible, int titleId, int footerHeight, boolean showArrow) throws Exception {
        drawPanelBody(visible, titleId, footerHeight, showArrow, 1);
    }

    static final void drawPanelBody(boolean visible, int titleId, int footerHeight, boolean showArrow, int style) throws Exception {
        // The top band is footerHeight tall, followed by a 2 px black line and the body. The
        // stripe at y=12..14 is painted over the top band. With showArrow, a bar fills y=160..174.
        GameCanvas.fillRectColored(0, 0, 132, footerHeight, 16777215);
        GameCanvas.fillRectColored(0, footerHeight, 132, 2, 0);
        GameCanvas.fillRectColored(0, footerHeight + 2, 132, 149, 11131647);
        GameCanvas.fillRectColored(0, 12, 132, 3, 8703487);
        if (showArrow) {
            GameCanvas.fillRectColored(0, 160, 132, 13, 16777215);
            GameCanvas.fillRectColored(0, 0xA2, 0x84, 9, 6328552);
            GameCanvas.fillRectColored(0, 173, 132, 2, 0);
        }
        if (visible) {
            if (showArrow) {
                GameCanvas.drawSprites(graphics, 53, 3, 0, 162, hudSprites, true);
            }
            if (titleId != -1) {
                // The title goes at x=66, at half the top band height minus 4.
                fonts[0].drawText(graphics, GloftDEHO.getText(titleId, style), 66, footerHeight / 2 - 4, 3, 0, true);
            }
        }
    }

    static final void cycleEntryDisplay() throws Exception {
        // An entry's 2000 ms count from the first call after it became current, not from the
        // advance itself.
        if (coinPending) {
            coinPending = false;
            lastTick2 = (int) clock;
        }
        currentCmd = cmdQueue[coinCount2];
        if (currentCmd != 0) {
            // packed entry: first icon, second icon (99 = none), text id
            int left = currentCmd & 255;
            // Example: 0x0A6305 gives left 5, right 99 and text 10, so one icon is drawn at x=21.
            // With two icons they sit at x=16 and x=26.
            int right = currentCmd >> 8 & 255;
            int textId = currentCmd >> 16 & 255;
            iconOffset = right != 99 ? 5 : 0;
            GameCanvas.drawSprites(graphics, 36, left, 21 - iconOffset, 166, hudSprites, true);
            if (right != 99) {
                GameCanvas.drawSprites(graphics, 36, right, 21 + iconOffset, 166, hudSprites, true);
            }
            fonts[0].drawTextPlain(graphics, GloftDEHO.getText(textId, 1), 46, 166, 6, 0);
            if (elapsedSince(lastTick2) > 2000) {
                // The index wraps on equality, so entryCount2 must be at least 1 and coinCount2
                // must start below it. It advances only inside the nonzero branch, so a zero entry
                // stays current with nothing drawn.
                ++coinCount2;
                if (coinCount2 == entryCount2) {
                    coinCount2 = 0;
                }
                coinPending = true;
            }
        }
    }

    static final boolean handleRankMenu(boolean active, int selectedId, boolean focused) throws Exception {
        int slide = 0;
        if (active && !panelHidden && selectedId == -1) {
            if (keyStates[1] < 0) {
                scrollDir = -1;
                hardMode = false;
                setToggle(true);
                // From the last row with the view at its limit, the cursor steps up without a
                // slide. The mirror case for down is below.
                if (cursorRow2 == 4 && scrollRow == 3) {
                    scrollDir = 0;
                    cursorRow2 = (byte) (cursorRow2 - 1);
                    cursorCol = GameCanvas.defaultColumn(cursorRow2);
                    menuReady = false;
                    hardMode = true;
                } else {
                    // An upward move lowers scrollRow at once, so its slide starts one row above.
                    // A downward move raises scrollRow only when the slide ends.
                    scrollRow = scrollRow - 1;
                    if (scrollRow < 0) {
                        scrollRow = 0;
                    }
                }

            } else {
                if (keyStates[2] < 0) {
                    scrollDir = 1;
                    hardMode = false;
                    setToggle(true);
                    if (cursorRow2 < 4 && scrollRow == 3) {
                        scrollDir = 0;
                        cursorRow2 = (byte) (cursorRow2 + 1);
                        cursorCol = GameCanvas.defaultColumn(cursorRow2);
                        menuReady = false;
                        hardMode = true;
                    }
                }
            }

            if (keyStates[3] < 0 && gameFlags[cursorRow2] != 0) {
                cursorCol = cursorCol - 1;
                setToggle(true);
            } else {
                if (keyStates[4] < 0 && gameFlags[cursorRow2] != 0) {
                    cursorCol = cursorCol + 1;
                    setToggle(true);
                }
            }

            // Moving past row 0 or row 4 is cancelled: scrollDir is cleared and no slide starts.
            if (cursorRow2 + scrollDir < 0 || cursorRow2 + scrollDir > 4) {
                menuReady = true;
                hardMode = true;
                scrollDir = 0;
            }

            if (cursorCol < 0 || cursorCol > cellIds[cursorRow2].length - 1) {
                cursorCol = cursorCol < 0 ? 0 : cellIds[cursorRow2].length - 1;
            }

            // Item ids are 1-based. cursorCol is reused to hold the item id, and selectedItem gets
            // the 0-based index: id 7 gives 6.
            if (keyStates[5] < 0 && getRank(cellIds[cursorRow2][cursorCol]) != 0) {
                cursorCol = cellIds[cursorRow2][cursorCol];
                GameData.selectedItem = cursorCol - 1;
                return true;
            }

            // hardMode is still false only when an up or down move was accepted this frame. That
            // hides the panel and stamps the slide start.
            if (!hardMode) {
                panelHidden = true;
                hardMode = true;
                confirmStamp = (int) clock;
            }
        }

        if (panelHidden) {
            // While sliding, painting is clipped to y 28..109, so only the row area changes.
            graphics.setClip(0, 28, 0x84, 82);
        } else {
            graphics.setClip(0, 0, 132, 176);
        }
        if (selectedId == -1) {
            GameCanvas.drawPanelSimple(true, 15);
        } else {
            GameCanvas.drawPanelSimple(true, -1);
        }
        if (selectedId == -1) {
            GameCanvas.fillRectColored(109, 14, 23, 11, 1599728);
            GameCanvas.drawSprites(graphics, 53, 6, 132, 14, hudSprites, true);
            GameCanvas.drawLineColored(0, 14, 0x84, 14, 8703487);
            fonts[0].drawText(graphics, new StringBuffer().append("").append(coinCount).toString(), 124, 17, 0x18, 1, true);
            fonts[0].drawText(graphics, "%", 125, 17, 20, 1, false);
        }
        if (active) {
            if (selectedId == -1) {
                // rows slide by one row height (42) while scrolling
                if (scrollDir != 0) {
                    if (scrollDir == 1) {
                        // A downward slide runs from 0 to -42 over 300 ms. An upward slide runs
                        // from -42 to 0, because scrollRow was already lowered at the key press.
                        // At 150 ms both give -21.
                        slide = -1 * scrollDir * 42 * elapsedSince(confirmStamp) / 300;
                    } else {
                        slide = -42 + -1 * scrollDir * 42 * elapsedSince(confirmStamp) / 300;
                    }

                    if (Math.abs(slide) > 42 || scrollDir == -1 && slide > 0) {
                        slide = 0;
                        cursorRow2 = (byte) (cursorRow2 + scrollDir);
                        cursorCol = GameCanvas.defaultColumn(cursorRow2);
                        menuReady = false;
                        panelHidden = false;
                        if (scrollDir == 1) {
                            if (cursorRow2 < 3) {
                                scrollRow = cursorRow2;
                            } else {
                                scrollRow = 3;
                            }
                        }
                        scrollDir = 0;
                    }
                }
                // Rows sit 42 px apart from y=30. The third row (y=114) lies below the 30..110
                // clip, so it is drawn only while sliding.
                for (int row = 0; row < 3; ++row) {
                    if (panelHidden || row < 2) {
                        GameCanvas.drawRankRow(row, row + scrollRow == cursorRow2, -1, slide, false);
                    }
                }
            } else {
                // The selected item is shown in the middle row by moving the cursor onto it with
                // selectCell. The cursor is restored afterwards.
                byte prevRow = cursorRow2;
                int prevCol = cursorCol;
                selectCell(selectedId);
                scrollRow = cursorRow2 - 1;
                if (!focused) {
                    GameCanvas.drawRankRow(1, true, cursorCol, 0, false);
                } else {
                    // setRank leaves the rank from before the update in currentRank and the new
                    // one in previousRank. Until the reveal point, the old rank is written back
                    // for display. The reveal point is when the rank-1 sprite has finished, or
                    // 1000 ms past lastTick for higher ranks. After it, the new rank is written
                    // back, and the event fires once (guarded by actionDone), and only if the rank
                    // really changed.
                    if (currentRank == 1 && flashing || currentRank > 1 && elapsedSince(lastTick) > 1000) {
                        if (!actionDone && previousRank != currentRank) {
                            actionDone = true;
                            maybeSendEvent(6, 0, 1);
                            effectPending = true;
                        }
                        menuState[selectedId - 1] = (byte) previousRank;
                        flashDone = true;
                    } else {
                        menuState[selectedId - 1] = (byte) currentRank;
                        effectPending = false;
                    }
                    GameCanvas.drawRankRow(1, true, -1, 0, true);
                }

                cursorRow2 = (byte) prevRow;
                cursorCol = (byte) prevCol;
            }
        }
        if (active && selectedId == -1 && !panelHidden) {
            // Cells are 16 px apart from x=28, and rows 42 px apart from y=30. The marker goes at
            // cell offset (14, 24).
            GameCanvas.drawSprites(graphics, 68, 4, 28 + cursorCol * 16 + 14, 30 + (cursorRow2 - scrollRow) * 42 + 14 + 10, hudSprites, true);
        }
        if (!panelHidden) {
            GameCanvas.drawTabBackdrop(127, 26, 2);
        }
        if (active) {
            if (!panelHidden) {
                if (gameFlags[cursorRow2] == 1) {
                    byte savedRow = 0;
                    int savedCol = 0;
                    if (selectedId != -1) {
                        savedRow = cursorRow2;
                        savedCol = cursorCol;
                    }
                    selectCell(selectedId);
                    if (selectedId == -1) {
                        fonts[0].drawText(graphics, new StringBuffer().append("#").append(cellIds[cursorRow2][cursorCol]).toString(), 2, 119, 20, 0, false);
                    } else {
                        fonts[0].drawText(graphics, new StringBuffer().append("#").append(selectedId).toString(), 2, 119, 20, 0, false);
                    }

                    if (GameCanvas.isCellMarked(cellIds[cursorRow2][cursorCol])) {
                        GameCanvas.drawSprites(graphics, 68, 10, 2, 127, hudSprites, true);
                    }
                    if (getRank(cellIds[cursorRow2][cursorCol]) != 0) {
                        if (selectedId == -1) {
                            // The description text id is 20 + item id, so item 1 uses text 21.
                            fonts[0].drawText(graphics, GameCanvas.wrapText(0, GloftDEHO.getText(21 + cellIds[cursorRow2][cursorCol] - 1, 1), 0x50, false), 0x7A, 0x88, 0x28, 0, true);
                        } else {
                            fonts[0].drawText(graphics, GameCanvas.wrapText(0, GloftDEHO.getText(0x15 + selectedId - 1, 1), 0x50, false), 0x7A, 0x88, 0x28, 0, true);
                        }

                    } else {
                        fonts[0].drawText(graphics, GloftDEHO.getText(6, 1), 0x7A, 0x83, 0x28, 0, false);
                    }

                    if (selectedId != -1) {
                        cursorRow2 = (byte) savedRow;
                        cursorCol = (byte) savedCol;
                    }

                } else {
                    fonts[0].drawText(graphics, GloftDEHO.getText(6, 1), 66, 131, 33, 0, false);
                }

            }

        }
        if (!panelHidden) {
            if (selectedId == -1) {
                fonts[0].drawText(graphics, GloftDEHO.getText(45, 1), 39, 165, 24, 0, false);
                fonts[0].drawText(graphics, GloftDEHO.getString(266 + bonusLevel), 42, 165, 20, 1, false);
            } else {
                fonts[0].drawText(graphics, GloftDEHO.getString(303), 1, 165, 20, 1, true);
            }

        }
        if (!panelHidden) {
            GameCanvas.cycleEntryDisplay();
        }
        if (!panelHidden) {
            if (selectedId == -1) {
                GameCanvas.drawMenu(true);
            }
        }
        graphics.setClip(0, 0, 132, 176);
        if (selectedId == -1) {
            // Rows run 0 to 4; each arrow shows only when a row exists beyond the cursor in that
            // direction.
            if (cursorRow2 < 4) {
                GameCanvas.drawSprites(graphics, 68, 7, 66, 138, hudSprites, true);
            }
            if (cursorRow2 > 0) {
                GameCanvas.drawSprites(graphics, 68, 8, 66, 28, hudSprites, true);
            }

            GameCanvas.drawRankOverlay();
        }
        return false;
    }

    static final void drawRankRow(int rowOnScreen, boolean active, int selectedId, int slide, boolean placeMode) throws Exception {
        // Clearing menuReady, as every cursor row change does, restarts the slide-in timer below.
        if (!menuReady) {
            menuReady = true;
            startStamp = (int) clock;
        }
        // A gameFlags value of 0 means locked: lock sprite, no icon and no cells. rowSpans[row]
        // holds the icon sprite and the cell count.
        boolean locked = gameFlags[rowOnScreen + scrollRow] == 0;
        byte iconIndex = rowSpans[rowOnScreen + scrollRow][0];
        byte cellCount = rowSpans[rowOnScreen + scrollRow][1];
        int y = 30 + rowOnScreen * 42 + slide;
        graphics.setClip(0, 30, 132, 80);
        GameCanvas.fillRectColored(0, y, 132, 36, 16777215);
        GameCanvas.fillRectColored(0, y + 36, 0x84, active ? 4 : 1, 0);
        GameCanvas.fillRectColored(0, y + 11, 0x84, 21, active ? 16092595 : 8703487);
        if (active) {
            GameCanvas.fillRectColored(0, y - 1, 0x84, 11, 16113664);
            GameCanvas.fillRectColored(0, y + 36 - 4 + 1, 0x84, 3, 16113664);
            GameCanvas.drawLineColored(0, y + 36, 0x84, y + 36, 6328552);
        }
        if (GameCanvas.isRowMarked(rowOnScreen + scrollRow)) {
            GameCanvas.drawSprites(graphics, 68, 10, 150, y - 8 - 1, hudSprites, true);
        }
        if (!active) {
            GameCanvas.playAnimation(3, 0, bars);
            GameCanvas.drawSprites(graphics, 53, 5, 0, y + 11, hudSprites, true);
            if (!locked) {
                int clipHeight = y + 36 - 28;
                // The icon clip stops at y=110 (28 + 82), the bottom of the row area.
                if (y + 36 > 110) {
                    clipHeight = 82;
                }
                graphics.setClip(0, 28, 132, clipHeight);
                GameCanvas.drawSprites(graphics, iconIndex, 0, -8, y + 36 + 12 - 10, hudSprites, true);
                graphics.setClip(0, 30, 132, 80);
            }
        } else {
            // selected tab slides in from the left
            int xDelta = 20 * elapsedSince(startStamp) / 150;
            // xDelta reaches 20 after 150 ms; at 75 ms it is 10.
            if (xDelta > 20) {
                xDelta = 20;
            }
            GameCanvas.fillRectColored(0 + xDelta - 21, y + 11, 21, 21, 15816848);
            GameCanvas.playAnimation(3, 1, bars);
            GameCanvas.drawSprites(graphics, 53, 5, 0 + xDelta, y + 11, hudSprites, true);
            if (!locked) {
                graphics.setClip(0, 28, 132, y + 36 - 28 + 1);
                GameCanvas.drawSprites(graphics, iconIndex, 0, -9, y + 36 + 12 - 10, hudSprites, true);
                graphics.setClip(0, 30, 132, 80);
            }
        }
        if (locked) {
            GameCanvas.drawSprites(graphics, 68, 3, 66, y + 10 + 11 + 1, hudSprites, true);
            graphics.setClip(0, 30, 132, 80);
        }
        fonts[0].drawText(graphics, GloftDEHO.getText(16 + (rowOnScreen + scrollRow), 1), 123, y + 3, 24, 0, active);
        if (!locked) {
            for (int col = cellCount - 1; col >= 0; --col) {
                int rank = getRank(cellIds[rowOnScreen + scrollRow][col]);
                // When active, a cursor cell with a nonzero rank is skipped here and drawn last.
                boolean isCursor = col == cursorCol && rowOnScreen + scrollRow == cursorRow2 && rank != 0;
                if (!isCursor || !active) {
                    GameCanvas.drawCell(col, rowOnScreen + scrollRow, y + 3, rank, active, isCursor && selectedId == -1, selectedId == col);
                }
            }
            // the cursor cell is drawn last so it stays on top
            if (active) {
                if (getRank(cellIds[rowOnScreen + scrollRow][cursorCol]) >= 1) {
                    GameCanvas.drawCell(cursorCol, rowOnScreen + scrollRow, y + 3, getRank(cellIds[rowOnScreen + scrollRow][cursorCol]), true, selectedId == -1, selectedId == cursorCol);
                }
            }
        }
        GameCanvas.playAnimation(3, 0, bars);
        if (!panelHidden) {
            graphics.setClip(0, 0, 132, 176);
        }
    }

    static final void setRank(int item, int idle, boolean background) {
        int curmask = getRank(item);
        if (background) {
            // With background set, currentRank keeps the rank from before this update for the
            // reveal in handleRankMenu.
            currentRank = curmask;
        }
        // The rank only rises. It becomes 2 below 75, 3 for 75 to 89 and 4 from 90, and only when
        // the stored rank is not above that target. A stored 3 with 60 stays 3.
        if (idle < 75 && curmask <= 2) {
            menuState[item - 1] = 2;
        } else if (idle >= 75 && idle < 90 && curmask <= 3) {
            menuState[item - 1] = 3;
        } else if (idle >= 90 && curmask <= 4) {
            menuState[item - 1] = 4;
        }
        exitFlag = false;
        finished = false;
        saveGameSlot(true, true);
        // This is read after the save, so previousRank holds the updated rank.
        previousRank = getRank(item);
    }

    static final void resetRank(int item) {
        menuState[item - 1] = 1;
        saveGame(true);
    }

    /**
     * Item ids are 1-based, so item 0 indexes -1 and throws ArrayIndexOutOfBoundsException.
     */
    static final int getRank(int item) {
        return menuState[item - 1];
    }

    static final void drawCell(int col, int row, int y, int rank, boolean active, boolean highlight, boolean selected) throws Exception {
        if (selected) {
            // A selected cell is not drawn at all while blinkState is false. The period passed
            // switches between 750 and 500 with the phase.
            GameCanvas.toggleByTimer(blinkState ? 750 : 500);
        }
        if (selected) {
            if (!blinkState) {
                return;
            }
        }
        GameCanvas.fillRectColored(28 + col * 16 - 2, y + 11, 18, 16, 0xffffff);
        int fillColor = 12040119;
        if (GameCanvas.getRank(cellIds[row][col]) != 0) {
            if (!active) {
                fillColor = highlight ? 16777215 : 8703487;
            } else {
                fillColor = highlight ? 16777215 : 16092595;
            }
        }
        GameCanvas.fillRectColored(28 + col * 16, y + 11 + 1, 14, 14, fillColor);
        if (GameCanvas.getRank(cellIds[row][col]) >= 1) {
            int inset;
            if (highlight) {
                inset = 0;
            } else {
                inset = 1;
            }
            // Rank-1 cells get a white 18 px square with a border, inset by 1 unless highlighted.
            if (GameCanvas.getRank(cellIds[row][col]) == 1) {
                GameCanvas.drawRectColored(28 + col * 16 - 2, y + 11 - 1, 18, 18, 0);
                GameCanvas.fillRectColored(28 + col * 16 - 2, y + 11 - 1, 18, 18, 16777215);
                GameCanvas.drawRectColored(28 + col * 16 - 2 + inset, y + 11 - 1 + inset, 18 - 2 * inset - 1, 18 - 2 * inset - 1, 16113664);
            } else {
                if (highlight) {
                    GameCanvas.drawRectColored(28 + col * 16 - 1, y + 11, 15, 15, 16113664);
                }
            }
        }

        if (rank == 0) {
            GameCanvas.drawSprites(graphics, 68, 3, 28 + col * 16 + 7, y + 11 - 1 + 7 + 3, hudSprites, true);
            return;
        }
        if (rank == 1) {
            GameCanvas.drawSprites(graphics, highlight ? 70 : 68, highlight ? 2 : 1, 28 + col * 16 + 7, y + 11 - 1 + 7 + 4, hudSprites, true);
            // Once the rank-1 sprite has finished, flashing lets handleRankMenu reveal the new
            // rank. A pending effect draws one 30 px white disc on the cell and skips the rest.
            if (GameCanvas.isSpriteDone(highlight ? 70 : 68)) {
                flashing = true;
                if (effectPending) {
                    effectPending = false;
                    GameCanvas.fillArcColored(28 + col * 16 + 7 - 15, y + 11 - 1 + 7 - 15, 30, 30, 0, 360, 0xffffff);
                    return;
                }
            }
        } else {
            // Ranks 2 to 4 pick animation frames 0 to 2.
            GameCanvas.playAnimation(12, rank - 2, bars);
            GameCanvas.drawSprites(graphics, 73, 1, 28 + col * 16 + 7 - 2, y + 11 + 7 + 2 - 2, hudSprites, true);
            // effectPending is cleared after one disc, so the flash lasts a single draw.
            if (effectPending) {
                flashing = true;
                effectPending = false;
                GameCanvas.fillArcColored(28 + col * 16 + 7 - 15, y + 11 - 1 + 7 - 15, 30, 30, 0, 360, 0xffffff);
            }
        }
    }
}

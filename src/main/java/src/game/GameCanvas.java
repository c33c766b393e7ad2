import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    private static final int ANIM_BANNER = 12;
    private static final int OPT_MULTI = 5;
    private static final int META_NONE = -1;
    private static final int ANI_SCALE = 1000;
    private static final int LAYOUT_HUD_Y = 160;
    private static final int RES_TEXT_LVUP = 305;
    private static final int RES_BTN_OK = 96;

    static int[] palette;
    static int state;
    static int frameCounter;
    static boolean paused;
    static Unit[] units;
    static Sprite[] sprites;
    static boolean isEquipped;
    static int subState;
    static int nextState2;
    static int loadStep2;
    static int lives2;
    static int timer2;
    static Font[] fonts2;
    static Font[] backgroundLayers;
    static Font[] iconSprites;
    static Font[] effectSets;
    static Font[] objects;
    static Font[] panels;
    static Sprite[] mapSprites;
    static Sprite[] hudSprites;
    static Font[] fonts;
    static int playerIndex;
    static int x_targetIndex;
    static int actionType;
    static boolean ready;
    static int fadeTime;
    static int areaTier2;
    static int angleUnit;
    static int timerStart;
    static boolean blinkState = false;
    static boolean animating;
    static boolean needsRedraw;
    static boolean scrollDone;
    static boolean bossMode;
    static int ammoCount;
    static boolean hasItem;
    static boolean canRetry2;
    static boolean deathPending;
    static boolean dirtyCache;
    static boolean clearFlag2;
    static int headerColor;
    static int fadeStep;
    static int headerFrame;
    static int hoverIndex2;
    static boolean confirmed4;
    static boolean doneB;
    static boolean doneC;
    static int lastFocus;
    static int startIndex;
    static int startTime2;
    static int[] intsFa;
    static boolean blink;
    static int originX;
    static int originY;
    static int phase;
    static int slideOffset;
    static int frameIndex;
    static int phaseStart;
    static int lastTick2;
    static int currentCmd;
    static int[] cmdQueue;
    static int coinCount2;
    static int animTicks;
    static boolean coinPending;
    static int iconOffset;
    static int blinkStart;
    static boolean redrawAll;
    static boolean queueEmpty;
    static int entryCount2;
    static int argR;
    static int introStart;
    static boolean introDone2;
    static int clipInset;
    static int fadeTop;
    static int fadeBottom;
    static boolean busy2;
    static int gameState;
    static int introTick2;
    static boolean introFlag;
    static int clipBase;
    static int introYStart;
    static boolean gameOver2;
    static int menuCursor;
    static boolean isMapReady;
    static int hoverIndex;
    static int cursorIndex2;
    static int animFrameB;
    static boolean isFlipped;
    static boolean waiting;
    static boolean hasMenu2;
    static int focusIndex;
    static Graphics g;
    static byte[] keyStates;
    static byte[] keyBuf2;
    static long clock;

    static final boolean updateBannerIntro(int unit) throws Exception {
        // Limits banner drawing to rows 14..161, between the header and the bottom strip at 162.
        // Every exit restores the full 132x176 clip, because g is shared.
        g.setClip(0, 14, 132, 148);
        if (phase == 1) {
            drawRadar(originX, originY, elapsedSince(startTime2), 1500, 42);
            if (elapsedSince(startTime2) >= 1000 && elapsedSince(startTime2) <= 1500) {
                // Only out[1] is scaled, so the banner rises 0 to 45 px between 1000 and 1500 ms
                // and then holds at 45.
                interpolateInto(elapsedSince(startTime2), 1000, 1500, 0, 45, true, false, intsFa);
                drawSprites(g, 11, 13, originX, originY - intsFa[1], hudSprites, true);
            } else if (elapsedSince(startTime2) > 1500) {
                drawSprites(g, 11, 13, originX, originY - 45, hudSprites, true);
            }
            if (elapsedSince(startTime2) > 1750) {
                lastFocus = 0;
                resetSpriteFrame(ANIM_BANNER);
                phaseStart = (int) clock;
                startTimer(800);
                // chooseType's result is kept 0-based here; later calls pass startIndex + 1 back.
                startIndex = chooseType(unit, false, META_NONE) - 1;
                gameOver2 = false;
                scrollDone = false;
                waiting = isActionAvailable(startIndex);
                if (!bossMode) {
                    chooseType(unit, true, startIndex + 1);
                }
                phase = 2;
            }
        } else if (phase == 2) {
            drawOption(originX, originY - 45 - 33, false, lastFocus, OPT_MULTI, startIndex, true);
            if (waiting) {
                drawResultPanel(startIndex + 1);
                if (elapsedSince(phaseStart) > 1200) {
                    // Runs once per entry to phase 2. It clears slot 5 in both key buffers so an
                    // earlier press of that key is not carried into the menu.
                    if (!scrollDone) {
                        scrollDone = true;
                        keyStates[5] = 0;
                        keyBuf2[5] = 0;
                        menuCursor = 0;
                    }
                    if (drawMenuPage(startIndex, true, false, false)) {
                        setToggle(true);
                        phase = 3;
                        phaseStart = (int) clock;
                    }
                    dirtyCache = true;
                }
            } else {
                drawMenuPage(startIndex, true, false, true);
                int limit = 1000;
                if (bossMode) {
                    limit = 4000;
                }
                // Without a menu, this advances on timeout (1000 ms, or 4000 in boss mode) or when
                // key 5 reads negative. menuCursor 1 makes phase 3 skip the move.
                if (elapsedSince(phaseStart) > limit || keyStates[5] < 0) {
                    menuCursor = 1;
                    phase = 3;
                    phaseStart = (int) clock;
                }
                dirtyCache = true;
            }
        } else if (phase == 3) {
            timer(150);
            drawOption(originX, originY - 45 - 33, false, lastFocus, OPT_MULTI, startIndex, true);
            drawMenuPage(startIndex, blinkState, true, !waiting);
            if (elapsedSince(phaseStart) > 1000) {
                // Any cursor other than 1 applies the move and ends the banner. Cursor 1 slides
                // the banner away in phase 4 instead.
                if (menuCursor != 1) {
                    if (bossMode) {
                        // Boss mode passes the 1-based choice as is; otherwise it is mapped
                        // through indexOfValue first.
                        applyMove(unit, startIndex + 1, x_targetIndex, false);
                    } else {
                        applyMove(unit, indexOfValue(unit, startIndex + 1), x_targetIndex, true);
                    }
                    hoverIndex = -1;
                    hoverIndex2 = -1;
                    deathPending = true;
                    resetAnim(ANIM_BANNER);
                    ready = false;
                    isFlipped = true;
                    nextState2 = -1;
                    subState = animFrameB;
                    bossMode = false;
                    g.setClip(0, 0, 132, 176);
                    return true;
                }
                resetSpriteFrame(ANIM_BANNER);
                slideOffset = 0;
                phase = 4;
                phaseStart = (int) clock;
                dirtyCache = true;
            }
        } else if (phase == 4) {
            g.setClip(0, 14, 132, 162);
            int baseY = originY - 45 - 33;
            int drawY = baseY + GloftDEHO.fromFixed(GloftDEHO.sin(slideOffset) * 15);
            if (slideOffset < 128) {
                // Linear 0 to 128 over 600 ms, for example 64 at 300 ms. A late frame can
                // overshoot 128; the else branch clamps it on the next call.
                slideOffset = 128 * elapsedSince(phaseStart) / 600;
                drawOption(originX, drawY, false, lastFocus, OPT_MULTI, startIndex, true);
            } else {
                frameIndex = 33;
                slideOffset = 128;
                // phaseStart is not reset when slideOffset reaches 128, so the rise is timed from
                // the start of phase 4. At 600 ms the banner is already 48 px up (88 * 600 /
                // 1100).
                int y = drawY - 88 * elapsedSince(phaseStart) / 1100;
                drawSprites(g, 12, frameIndex, originX - 11, y - 16, hudSprites, true);
                if (elapsedSince(phaseStart) > 1100) {
                    resetAnim(ANIM_BANNER);
                    g.setClip(0, 0, 132, 176);
                    dirtyCache = true;
                    return true;
                }
            }
            g.setClip(0, 0, 132, 176);
        }
        g.setClip(0, 0, 132, 176);
        return false;
    }

    static final boolean updateBannerSlide(int unit) throws Exception {
        g.setClip(0, 14, 132, 148);
        int y = originY - 45;
        int visible = 1;
        if (phase == 1) {
            // Uses slideOffset from the previous call before updating it, so the drawn height lags
            // the timer by one frame.
            y -= GloftDEHO.fromFixed(GloftDEHO.sin(slideOffset) * 30);
            // 0 to 96 over 400 ms; clamped to 96 below, which ends phase 1.
            slideOffset = 96 * elapsedSince(phaseStart) / 400;
            if (slideOffset >= 96) {
                slideOffset = 96;
                phase = 2;
                resetSpriteFrame(12);
                frameIndex = 1;
                phaseStart = (int) clock;
            }
        } else if (phase == 2) {
            slideOffset = 96;
            y -= GloftDEHO.fromFixed(GloftDEHO.sin(slideOffset) * 30);
            if (elapsedSince(phaseStart) > 500) {
                planMove(false, true, true);
                if (hasMenu2) {
                    planMove(true, true, false);
                    // META_NONE means nothing was focused, so there is no menu to show.
                    if (focusIndex == META_NONE) {
                        hasMenu2 = false;
                    } else {
                        // actions holds 1-based values, while isActionAvailable takes them
                        // 0-based.
                        hasMenu2 = isActionAvailable(units[unit].actions[focusIndex] - 1);
                    }
                }
                if (!hasMenu2) {
                    resetSpriteFrame(ANIM_BANNER);
                    slideOffset = 0;
                    frameIndex = 1;
                    animating = false;
                    phase = 3;
                    phaseStart = (int) clock;
                } else {
                    lastFocus = 1;
                    doneB = false;
                    confirmed4 = false;
                    phase = 4;
                }
            }
            dirtyCache = true;
        } else if (phase == 3) {
            // Starts from the height held in phases 1 and 2 (sin(96) * 30), then adds a dip of up
            // to 15 px as slideOffset grows.
            y = y - GloftDEHO.fromFixed(GloftDEHO.sin(96) * 30) + GloftDEHO.fromFixed(GloftDEHO.sin(slideOffset) * 15);
            if (slideOffset < 128) {
                slideOffset = 128 * elapsedSince(phaseStart) / 600;
            } else {
                frameIndex = 33;
                slideOffset = 128;
                y -= 88 * elapsedSince(phaseStart) / 1100;
                if (elapsedSince(phaseStart) > 1100) {
                    resetAnim(ANIM_BANNER);
                    g.setClip(0, 0, 132, 176);
                    dirtyCache = true;
                    return true;
                }
            }
        } else if (phase == 4) {
            visible = 0;
            doneC = true;
            // Phase 4 hides the banner and stays here until confirmed4 becomes true.
            if (confirmed4) {
                hoverIndex = -1;
                hoverIndex2 = -1;
                deathPending = true;
                applyMove(unit, focusIndex, x_targetIndex, true);
                isFlipped = true;
                ready = false;
                nextState2 = -1;
                subState = animFrameB;
                resetAnim(ANIM_BANNER);
                g.setClip(0, 0, 132, 176);
                dirtyCache = true;
                return true;
            }
        }
        if (visible != 0) {
            drawSprites(g, 12, frameIndex, originX - 11, y - 16, hudSprites, true);
        }
        g.setClip(0, 0, 132, 176);
        dirtyCache = true;
        return false;
    }

    static final boolean updateBannerFade(int unit) {
        units[unit].updatePosition();
        originX = units[unit].position[0];
        originY = units[unit].position[1] - 45;
        int drawY = originY;
        if (phase == 1) {
            frameIndex = 1;
            if (elapsedSince(phaseStart) > 500) {
                phaseStart = (int) clock;
                phase++;
            }
        } else if (phase == 2) {
            frameIndex = 33;
            // Moves up twice originY per 500 ms. For example, with originY 100 it is 0 at 250 ms
            // and -300 when the phase ends at 1000 ms.
            drawY = originY - 2 * originY * elapsedSince(phaseStart) / 500;
            if (elapsedSince(phaseStart) > 1000) {
                dirtyCache = true;
                return true;
            }
        }
        g.setClip(0, 14, 132, 148);
        drawSprites(g, ANIM_BANNER, frameIndex, originX - 11, drawY - 32, hudSprites, true);
        g.setClip(0, 0, 132, 176);
        return false;
    }

    static final void drawLevelBadge(int unit, int count) throws Exception {
        // A pending item consumes the flag and hands the count to damageUnit instead of drawing.
        if (hasItem) {
            hasItem = false;
            canRetry2 = false;
            damageUnit(unit, count, false);
            return;
        }
        units[unit].updatePosition();
        int x = units[unit].position[0];
        int y = units[unit].position[1];
        // The shown count never exceeds ammoCount. Zero or less shows text 291 instead of a
        // number.
        if (count > ammoCount) {
            count = ammoCount;
        }
        if (count > 0) {
            drawNumber(x, y - 40, count, 1, 5, 52, 63, true);
            return;
        }
        // Drawn twice, the second copy one pixel right and down in another style, for a layered
        // look.
        fonts[0].drawTextStyled(g, GloftDEHO.getText(291), x, y - 40, 3, 1, true);
        fonts[0].drawTextStyled(g, GloftDEHO.getText(291), x + 1, y - 40 + 1, 3, 0, true);
    }

    static final void resetAnim(int index) {
        resetSpriteFrame(index);
    }

    // Scales fromA/fromB by the progress of value through [from, to] unless fixed; returns false outside the range.
    static final boolean interpolateInto(int value, int from, int to, int fromA, int fromB,
            boolean fixedA, boolean fixedB, int[] out) {
        if (value >= from && value <= to) {
            // This reduces to (value - from) * 1000 / (to - from). For example, value 1250 in
            // [1000, 1500] gives 500, so fromB 45 yields 22. The range must not be empty (to !=
            // from), or an in-range value divides by zero.
            int ratio = (to - from - (to - value)) * ANI_SCALE / (to - from);
            if (fixedA) {
                out[0] = fromA;
            } else {
                out[0] = fromA * ratio / ANI_SCALE;
            }
            if (fixedB) {
                out[1] = fromB;
            } else {
                out[1] = fromB * ratio / ANI_SCALE;
            }
            return true;
        }
        out[1] = 0;
        out[0] = 0;
        return false;
    }

    static final void drawEnergyBar(boolean full, boolean flag) throws Exception {
        // The text slides from x 0 to 146 over 400 ms; full skips the slide.
        if (elapsedSince(fadeTime) < 400 && !full) {
            fonts[0].drawText(g, GloftDEHO.getText(headerFrame), 146 * elapsedSince(fadeTime) / 400, 14, 10, 0);
            return;
        }
        fonts[0].drawText(g, GloftDEHO.getText(headerFrame), 146, 14, 10, 0);
    }

    static final void showMessageBox(String text, boolean withIcon) throws Exception {
        g.setClip(0, 0, 132, 176);
        fillRectColored(0, 0, 132, 176, 0);
        fonts[0].drawText(g, text, 66, 88, 3, 0);
        fadeStep = 0;
        if (withIcon) {
            // fadeStep is 7 only when the header icon is drawn, otherwise 0.
            fadeStep = 7;
            fillRectColored(0, 15, 132, 3, headerColor);
            drawSprites(g, 53, 0, 0, 7, hudSprites, true);
        }
    }

    static final void drawDialogPanel(int title, int top, int body, int x, int y, int icon, boolean showIcon, int bodyKey) throws Exception {
        if (showIcon) {
            drawPanelBody(true, top, 25, false, 0);
            fonts[0].drawText(g, drawLabel(0, GloftDEHO.getText(title), 114, true), 66, 36, 17, 1);
            drawTabBackdrop(83, 33, 2);
            drawSprites(g, 36, body, 33, 83, hudSprites, true);
            fonts[0].drawText(g, drawLabel(0, GloftDEHO.getText(x), 66, false), 61, 83, 6, 0);
            // -1 means there is no second row.
            if (y != -1) {
                drawTabBackdrop(127, 33, 2);
                drawSprites(g, 36, y, 33, 127, hudSprites, true);
                fonts[0].drawText(g, drawLabel(0, GloftDEHO.getText(icon), 66, false), 61, 127, 6, 0);
            }
            fonts[0].drawTextStyled(g, GloftDEHO.getText(RES_BTN_OK), 5, LAYOUT_HUD_Y + 10, 6, 1, true);
            blinkStart = (int) clock;
            blink = true;
        } else {
            g.setClip(0, LAYOUT_HUD_Y, 132, 16);
            drawPanelSimple(false, 52);
            // Only the bottom strip is redrawn, and the text toggles every 200 ms. The showIcon
            // branch restarts this timer.
            if (blink) {
                fonts[0].drawTextStyled(g, GloftDEHO.getText(bodyKey), 66, 168, 3, 1, false);
            }
            if ((int) clock - blinkStart > 200) {
                blink = !blink;
                blinkStart = (int) clock;
            }
        }
        g.setClip(0, 0, 132, 176);
    }

    static final void drawCurrentCommand() throws Exception {
        drawCommandQueue(false, true);
    }

    static final void drawCommandQueue(boolean flag, boolean draw) throws Exception {
        currentCmd = cmdQueue[coinCount2];
        if (currentCmd != 0) {
            // A zero entry is skipped entirely. Kind 4 draws a fixed prompt raised by argR and
            // returns without advancing the queue.
            int kind = currentCmd >> 24 & 0xff;
            int frame = currentCmd & 0xff;
            int alt = currentCmd >> 8 & 0xff;
            int text = currentCmd >> 16 & 0xff;
            if (kind == 4) {
                dirtyCache = true;
                clearFlag2 = false;
                needsRedraw = true;
                fonts[0].drawTextStyled(g, GloftDEHO.getText(12), 82, 168 - argR + 1, 10, 1, true);
                drawSprites(g, 36, 0, 94, 165 - argR, hudSprites, true);
                drawSprites(g, 41, 1, 127, 168 - argR, hudSprites, true);
                return;
            }
            // Kinds 0 and 2 use frames shifted by 2; kinds 2 and 3 are drawn 3 px lower.
            int frameOffset = kind != 0 && kind != 2 ? 0 : 2;
            int frameOffsetY = kind != 2 && kind != 3 ? 0 : 3;
            iconOffset = 0;
            // 99 marks an entry without a second icon
            if (alt != 99) {
                iconOffset = 11;
            }
            // For 400 ms after lastTick2, kind 1 only draws growing white ovals. For example, at
            // 200 ms each is about 14 px wide. The icons appear once this ends.
            if (kind == 1 && (int) clock - lastTick2 < 400) {
                fillArcColored(66 - 14 * ((int) clock - lastTick2) / 400 - iconOffset,
                        166 - 14 * ((int) clock - lastTick2) / 400, 29 * ((int) clock - lastTick2) / 400,
                        28 * ((int) clock - lastTick2) / 400, 0, 360, 16777215);
                if (alt != 99) {
                    fillArcColored(66 - 14 * ((int) clock - lastTick2) / 400 + iconOffset,
                            166 - 14 * ((int) clock - lastTick2) / 400,
                            29 * ((int) clock - lastTick2) / 400, 28 * ((int) clock - lastTick2) / 400, 0, 360, 16777215);
                }
                coinPending = true;
                redrawAll = true;
                dirtyCache = true;
                needsRedraw = true;
                return;
            }
            coinPending = false;
            if (draw) {
                if (!flag) {
                    // The bar is 44 px wide with two icons and 30 px with one.
                    drawBar(alt != 99 ? 44 : 30);
                } else if (redrawAll) {
                    fillRectColored(0, 162, 132, 14, 0);
                } else {
                    fillRectColored(66 - (alt != 99 ? 44 : 30) / 2, 162, alt != 99 ? 44 : 30, 14, 0);
                }
            }
            if (text != 0 && redrawAll) {
                redrawAll = false;
                fonts[0].drawTextStyled(g, GloftDEHO.getText(text), 77 + (alt != 99 ? 11 : 4), 167, 20, 1, true);
            }
            drawSprites(g, 36, frame + frameOffset, 66 - iconOffset, 166 + frameOffsetY, hudSprites, true);
            if (alt != 99) {
                if (frameOffset == 0) {
                    // The second icon's frame is shifted by at least 1.
                    frameOffset = 1;
                }
                drawSprites(g, 37, alt + frameOffset, 66 + iconOffset, 166 + frameOffsetY, hudSprites, true);
            }
            // animTicks >= 1 means the queue advances on the first call after sprite 36 finishes.
            if (hudSprites[36].isDone()) {
                animTicks++;
                if (animTicks >= 1) {
                    animTicks = 0;
                    int prev = coinCount2;
                    coinCount2++;
                    // This loop always ends: the slot just shown is non-zero, so stepping round
                    // the four slots reaches it again at the latest. With one entry, coinCount2
                    // comes back to prev and nothing is reset.
                    while (cmdQueue[coinCount2 % 4] == 0) {
                        coinCount2++;
                    }
                    // Keeps coinCount2 in 0..3, because line 429 indexes cmdQueue with it
                    // directly.
                    coinCount2 %= 4;
                    if (coinCount2 != prev) {
                        // Rewinds the icon sprites and restarts the 400 ms intro timer for the new
                        // entry.
                        resetQueue(false);
                        redrawAll = true;
                    }
                }
            }
        }
    }

    static final void queueCommand(int slot) {
        setCommand(slot, 0);
    }

    static final void setCommand(int slot, int rank) {
        redrawAll = true;
        queueEmpty = false;
        argR = rank;
        writeCommandSlot(slot, 99, 99, 0, 4);
    }

    // Packs kind, text id, second icon and first icon into one queue entry.
    static final void writeCommandSlot(int slot, int firstIcon, int secondIcon, int textId, int kind) {
        // entryCount2 records one past the last slot written, not a count of non-zero slots.
        entryCount2 = slot + 1;
        queueEmpty = false;
        cmdQueue[slot] = 0;
        // Entry layout: bits 24-31 kind, 16-23 text id, 8-15 second icon, 0-7 first icon. For
        // example, setCommand writes (4, 0, 99, 99), which gives 0x04006363. Each field is masked
        // to 8 bits, so values above 255 lose their high bits.
        cmdQueue[slot] = (kind & 0xff) << 24 | (textId & 0xff) << 16 | (secondIcon & 0xff) << 8 | firstIcon & 0xff;
    }

    static final void resetQueue(boolean clear) {
        if (clear) {
            // clear also restarts reading at slot 0; the sprite rewind and timer restart happen
            // either way.
            clearCommandQueue();
            coinCount2 = 0;
        }
        resetSpriteFrame(36);
        resetSpriteFrame(37);
        resetSpriteFrame(41);
        animTicks = 0;
        lastTick2 = (int) clock;
    }

    static final void clearCommandQueue() {
        // queueEmpty skips repeated clears. Every write resets it to false.
        if (!queueEmpty) {
            for (int i = 0; i < cmdQueue.length; i++) {
                cmdQueue[i] = 0;
            }
            dirtyCache = true;
            queueEmpty = true;
        }
    }

    static final void drawPanel(int top, int bottom, int height, boolean flag) throws Exception {
        drawPanelFrame(top, bottom, height, flag, true);
    }

    static final void drawPanelFrame(int top, int bottom, int height, boolean flag, boolean flag2) throws Exception {
        fillRectColored(0, 0, 132, top, bottom);
        // The bottom band starts at 176 - top and is 20 high, so it always reaches the screen
        // edge.
        fillRectColored(0, 176 - top, 132, 20, bottom);
        // The title is never drawn in Game.mode 23, nor when flag2 is false.
        if (flag2 && Game.mode != 23) {
            fonts[0].drawTextStyled(g, GloftDEHO.getText(RES_TEXT_LVUP), 66, top / 2, 3, 1, false);
        }
        if (flag) {
            fillRectColored(0, 8 + (top - 14), 132, 3, height);
            fillRectColored(0, 176 - top + 2, 132, 9, height);
        }
    }

    static final void startIntro() {
        introStart = (int) clock;
        introDone2 = false;
        busy2 = true;
        gameState = 0;
        introTick2 = gameState;
        timerStart = 0;
        clipBase = 0;
        introFlag = true;
        clipInset = 20;
        fadeTop = 0;
        fadeBottom = 0;
        findEntry(0, 4);
        findEntry(units[playerIndex].typeId, 4);
        advanceEntry();
        introYStart = cursorIndex2;
        isMapReady = true;
    }

    static final void updateIntro(boolean draw, int height) throws Exception {
        int unused = 0;
        if ((int) clock - introStart < 800) {
            fadeTop = interpolateColor(introStart, 800, 0, 0, 0, 255, 255, 255);
            fadeBottom = interpolateColor(introStart, 800, 0, 0, 0, 135, 204, 255);
            // The inset shrinks from 14 + height to 14 over 800 ms. For example, height 20 gives
            // 24 at 400 ms.
            clipInset = 14 + height - height * ((int) clock - introStart) / 800;
        } else {
            fadeTop = 16777215;
            fadeBottom = 1089535;
            clipInset = 14;
        }
        if (draw) {
            drawPanelFrame(clipInset, fadeTop, fadeBottom, true, false);
        }
    }
}

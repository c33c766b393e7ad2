import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static int[] palette;
    static int state;
    static int frameCounter;
    static boolean paused;
    static boolean dirty2;
    static Unit[] units;
    static Sprite[] sprites;
    static boolean soundOn;
    static int subState;
    static int nextState;
    static int selectedIndex3 = -1;
    static int animStep = 0;
    static int loadStep2;
    static boolean cheatsEnabled;
    static int targetCol;
    static int targetRow;
    static Font[] fonts2;
    static Font[] backgroundLayers;
    static Font[] buttons;
    static Font[] buttonPanels;
    static Font[] iconSprites;
    static Font[] effectSets;
    static Font[] menuSprites;
    static Font[] panels;
    static Sprite[] animations;
    static Sprite[] hudSprites;
    static Font[] fonts;
    static Image[] images;
    static boolean hasFocus;
    static boolean infoShown;
    static int lastKey;
    static int cellSize;
    static boolean gameOver;
    static boolean hasFocus2;
    static boolean isMoving;
    static boolean confirmed;
    static boolean isSelected;
    static int scoreValue;
    static int selectedUnit;
    static int opponentIndex;
    static int unitCount;
    static int currentTurn;
    static int effectCount;
    static boolean cameraLocked;
    static boolean flagX;
    static int cursorX;
    static int comboCount2;
    static boolean actionFlag;
    static int actionType;
    static boolean ready;
    static boolean flagAf;
    static boolean dirty;
    static int autoMove;
    static boolean confirmed2;
    static int flagAl;
    static int fadeTime;
    static boolean canDraw;
    static int bonus;
    static int aimRow;
    static int aimColumn;
    static int angleUnit;
    static boolean cursorVisible2 = false;
    static boolean autoAdvance;
    static boolean mapY;
    static boolean isSpawning;
    static boolean cursorVisible;
    static boolean eventsEnabled;
    static boolean collisionFlag;
    static boolean editMode;
    static boolean busy;
    static boolean coinCollected;
    static int lifeCount;
    static boolean renderPending;
    static boolean bossAlive;
    static int activeIndex;
    static boolean flagAL;
    static boolean[] flagsAM;
    static boolean[] flagsN;
    static boolean allReady;
    static boolean isEnding;
    static boolean hasEnded;
    static int timerStart;
    static int lastTick;
    static boolean fireDown;
    static boolean isLoading = false;
    static int cursorX2 = 0;
    static boolean isReturning = false;
    static boolean initialized = false;
    static boolean confirmed3;
    static int bannerId;
    static int targetX;
    static int targetY;
    static int mode = 0;
    static int lastMode = 0;
    static int dialogTimer = 0;
    static boolean isFlashing;
    static boolean animating;
    static boolean debugMode;
    static boolean hasSavedGame;
    static boolean alarmOn;
    static boolean showBanner;
    static boolean canRetry = true;
    static boolean canMove = true;
    static boolean autoSaveEnabled = true;
    static boolean canSpecial = true;
    static boolean isShieldUp;
    static boolean isRageUp;
    static int moveStartTime;
    static int startX;
    static int startY;
    static int currentX;
    static int currentY;
    static boolean dialogOpen = false;
    static boolean dialogActive;
    static boolean debugOverlay = false;
    static boolean mustRedraw;
    static int hintIndex;
    static boolean canRevive;
    static boolean hasMenu;
    static int pendingState;
    static int pendingArg;
    static int chargeTime;
    static boolean actionDone;
    static int rageLevel;
    static boolean isCounter;
    static int cooldown;
    static boolean isDodging;
    static int movingUnit;
    static boolean autoAdvance2;
    static boolean bossMode;
    static int menuDepth;
    static boolean initialized2;
    static boolean hasHealed;
    static boolean isAiming;
    static boolean isDrawingMap;
    static boolean hintShown;
    static int pendingCode = -1;
    static boolean isRanged;
    static boolean isStarted;
    static int startTime;
    static int bestScore;
    static int pauseClock;
    static boolean hasSlot;
    static boolean hasUndo;
    static byte[] saveBuffer;
    static byte[] bytesEh;
    static boolean isRecording;
    static int[] flags;
    static int pendingAction;
    static int actionType2;
    static boolean deathPending;
    static boolean dirtyCache;
    static int headerColor;
    static boolean introDone;
    static int fadeStep;
    static int hoverIndex;
    static int itemCount;
    static int cursorY2;
    static int cursorYOffset;
    static int cursorIndex;
    static int attackStep;
    static int errorCode;
    static boolean confirmed4;
    static boolean doneB;
    static boolean doneC;
    static int lastFocus;
    static boolean dropPending;
    static boolean flagB;
    static boolean flagC;
    static boolean needsRefresh;
    static boolean isTransit;
    static boolean canTransit;
    static int timerStart2;
    static int hitTime;
    static boolean isSwapping;
    static boolean isHit;
    static boolean flag;
    static boolean hasLink;
    static boolean fieldsReady;
    static boolean fadeOut;
    static boolean needsBottomPanel;
    static int dialogId;
    static boolean boostActive;
    static boolean cheatUsed;
    static boolean listVisible;
    static int lastTick2;
    static int currentCmd;
    static int[] cmdQueue;
    static int introStart;
    static int clipInset;
    static boolean busy2;
    static int gameState;
    static int itemIndex;
    static boolean finalStage;
    static boolean gameOver2;
    static int waitStart;
    static boolean isMenuOpen;
    static boolean isInputLocked;
    static boolean isTransitionDone;
    static int nextAction;
    static int transitionType;
    static boolean bonusFlag;
    static int panelX;
    static int panelY;
    static boolean hasReload;
    static int interactTarget;
    static boolean isMapReady;
    static boolean useAltSprite;
    static boolean showSelection;
    static boolean hasRangeDisplay;
    static boolean showRangeHint;
    static boolean isUnitMoving;
    static boolean hasTimer;
    static boolean showOverlay;
    static boolean inEvent;
    static boolean eventDone;
    static int activeIndex2;
    static int actionCount;
    static boolean scrollEnabled;
    static int hintValue;
    static int hoverIndex2;
    static boolean isCancelled;
    static int holdStart;
    static int lastHoldTime;
    static int halfCellY;
    static int bannerY;
    static boolean[] cleared2;
    static int choiceIndex;
    static boolean isAltPath;
    static int pendingMusic;
    static int animFrameA;
    static boolean isFlipped;
    static boolean isEvading;
    static int evadeStart;
    static boolean canCounterAttack;
    static int bonusA;
    static int bonusB;
    static boolean hasPendingA;
    static boolean attackPending;
    static boolean defendPending;
    static boolean hasPendingD;
    static boolean buffPending;
    static boolean isMusicOn;

    // Per-frame update and drawing of the board screen.
    final void updateGame() throws Exception {
        // Within this state each substate uses ready as a first-frame flag: its setup block runs
        // while ready is false and then sets it. Every transition clears ready so that the next
        // substate runs its own setup.
        switch (state) {
            case 8:
                // dirtyCache and deathPending are one-shot redraw requests, consumed and cleared
                // near the end of the frame by drawFrame and drawTopBar. A pause or dirty2
                // requests both.
                if (paused || dirty2) {
                    dirtyCache = true;
                    deathPending = true;
                }
                // While isEnding is set, the frame runs only this end sequence and returns early.
                // The substate machine, the nextState commit and the frame counters below are all
                // skipped.
                if (isEnding) {
                    if (!isMapReady) {
                        if (boostActive) {
                            isDrawingMap = false;
                        }
                        GameMap.drawMap(g);
                        g.setClip(0, 0, 132, 176);
                        isDrawingMap = true;
                    }
                    updateMove(bannerId);
                    if (!boostActive) {
                        g.setClip(0, 0, 132, 176);
                        drawPanelFrame(20, 0, 0, false, false);
                        if (!ready) {
                            focusActor(selectedUnit);
                            ready = true;
                            aiState[12] = 1;
                            renderPending = true;
                        } else {
                            isEnding = false;
                            ready = false;
                            forceAttack = false;
                            actionType = 9;
                            subState = 88;
                            setState(33);
                            cheatUsed = false;
                            if (GameMap.testMode) {
                                dialogId = 155;
                            } else if (units[selectedUnit].progress == bannerY - 1) {
                                dialogId = 153;
                            } else {
                                dialogId = 151;
                            }
                            pushSlot(true);
                        }
                    } else {
                        paintFrame();
                        // gameState 0 means not started; the first frame here moves it to 1 and
                        // stamps timerStart. The sequence then waits for gameState 17 before
                        // deciding the outcome.
                        if (gameState == 0) {
                            gameState = 1;
                            timerStart = (int) nowMillis;
                            gameState = 1;
                        }
                        if (gameState == 17) {
                            if (finalStage) {
                                hasEnded = true;
                                renderPending = false;
                                busy2 = false;
                                if (!ready && hasSlot && !autoAdvance2) {
                                    ready = true;
                                    aiState[12] = 1;
                                }
                                if (!GameMap.testMode) {
                                    units[selectedUnit].moving = false;
                                    units[selectedUnit].frameTicks = 0;
                                    listVisible = false;
                                }
                                isEnding = false;
                                ready = false;
                                coinCollected = false;
                                gameState = 0;
                                introStart = (int) nowMillis;
                                if (GameMap.testMode) {
                                    actionType = 9;
                                } else {
                                    actionType = 64;
                                }
                                if (hasSlot) {
                                    subState = 173;
                                    pendingCode = 46;
                                    renderPending = true;
                                    setState(33);
                                    findEntry(units[selectedUnit].progress, 5);
                                    advanceEntry();
                                    cheatUsed = false;
                                    if (autoAdvance2) {
                                        ready = false;
                                        isRanged = true;
                                        pendingCode = 48;
                                    }
                                } else if (units[selectedUnit].progress >= bannerY) {
                                    autoAdvance2 = false;
                                    resetQueue(true);
                                    setState(34);
                                    nextState = 80;
                                    subState = 80;
                                }
                            } else {
                                units[selectedUnit].moving = false;
                                units[selectedUnit].frameTicks = 0;
                                isEnding = false;
                                listVisible = false;
                                busy2 = true;
                                gameState = -1;
                                renderPending = false;
                                nextState = 151;
                                subState = 151;
                            }
                        }
                    }
                    drawCommandQueue(boostActive, true);
                    return;
                }
                // Runs once, since flagX is set here and blocks both this block and the autoMove
                // counting at the end of the frame.
                if (autoMove == 2 && !flagX) {
                    flagX = true;
                    centerCamera(4, false);
                }
                // These keys act only while animStep is below 24. Keys 11, 12 and 10 need
                // cheatsEnabled, a key counts as pressed when its keyState entry is negative, and
                // rageLevel stops at 6.
                if (animStep < 24) {
                    if (keyState[14] < 0) {
                        saveAndStart(8, subState);
                    } else if (keyState[11] < 0 && cheatsEnabled) {
                        autoAdvance2 = false;
                        setState(34);
                        ready = false;
                        subState = 80;
                    } else if (keyState[12] < 0 && cheatsEnabled) {
                        isCounter = true;
                    } else if (keyState[10] < 0 && cheatsEnabled && rageLevel < 6) {
                        rageLevel++;
                    }
                }
                // Speed is applied only while the unit moves, outside substates 60 and 61, with
                // hasFocus2 clear and a non-zero first entry in its animTable row.
                if (subState != 61 && subState != 60 && units[selectedUnit].moving && !hasFocus2
                        && GameMap.animTable[units[selectedUnit].animId][0] != 0) {
                    units[selectedUnit].applySpeed(units[selectedUnit].speed);
                }
                currentCmd = 0;
                confirmed2 = GameMap.isCellFree(selectedUnit);
                updateMove(bannerId);
                // Units marked in flagsAM skip the animation step.
                if (!flagsAM[selectedUnit - 1]) {
                    updateAnimation();
                }
                switch (subState) {
                    case 1:
                        {
                            isDrawingMap = true;
                            if (!ready) {
                                if (!isHit) {
                                    // lastTick2 is backdated by 800 ms, so any wait of up to 800
                                    // ms measured from it has already passed.
                                    lastTick2 = (int) nowMillis - 800;
                                    drawLabel(0, 0, 99, 20, 1);
                                }
                                // actionCount grows once per entry into substate 1. The HUD check
                                // below ends the event once actionCount / 2 reaches 2, that is
                                // from the fourth entry on, on activeIndex2's turn.
                                actionCount++;
                                ready = true;
                                if (cleared2[selectedUnit - 1]) {
                                    hitTime = (int) nowMillis;
                                }
                                deathPending = true;
                                if (!isStarted) {
                                    startTime = (int) nowMillis;
                                    bestScore = 0;
                                    isStarted = true;
                                }
                            }
                            collisionFlag = true;
                            needsRefresh = true;
                            isCancelled = false;
                            hasFocus2 = false;
                            isShieldUp = false;
                            isRageUp = false;
                            isUnitMoving = false;
                            if (!units[selectedUnit].spawned) {
                                drawOptionList(selectedUnit);
                            }
                            if (keyState[5] < 0) {
                                isHit = true;
                                hitTime = (int) nowMillis;
                                flag = true;
                                resetQueue(true);
                            }
                            // An unmarked unit waits here until isHit is set, for example by key
                            // 5. A marked unit also proceeds once dirty is set and more than 1000
                            // ms have passed since hitTime.
                            if (!isHit && (!cleared2[selectedUnit - 1] || !dirty || elapsedSince(hitTime) <= 1000)) {
                                break;
                            }
                            confirmed = false;
                            needsRefresh = false;
                            Unit unit;
                            // Phase 2 advances to 3 unless the unit is dying, and phase 4 pulls
                            // the sprite back. Any other phase ends the hit and may start the
                            // counter pose.
                            if ((unit = units[selectedUnit]).phase == 2 && !units[selectedUnit].dying) {
                                unit.phase = 3;
                            } else if (unit.phase == 4) {
                                Sprite sprite = sprites[unit.spriteIds[0]];
                                unit.lungeActive = false;
                                // Steps the sprite back by 1024 per frame, which is 4 whole units
                                // of its 8-bit fixed point position. Once the whole part reaches
                                // stats[3] it is clamped there so it never ends past the rest
                                // point, and the phase returns to 0.
                                sprite.posFp -= 1024;
                                if (sprite.posFp >> 8 <= unit.stats[3]) {
                                    sprite.posFp = unit.stats[3] << 8;
                                    unit.phase = 0;
                                }
                            } else {
                                isHit = false;
                                if (canCounterAttack && activeIndex2 != selectedUnit && !units[selectedUnit].dying) {
                                    units[selectedUnit].knockedBack = true;
                                    units[selectedUnit].animMode = 1;
                                    units[selectedUnit].animSeq = 9;
                                }
                            }
                            // A dying unit goes through the pose wait in substate 11, which then
                            // continues at animFrameA, here 53.
                            if (units[selectedUnit].dying) {
                                pickAround(selectedUnit, 20);
                                units[selectedUnit].animMode = 3;
                                animFrameA = 53;
                                ready = false;
                                if (units[selectedUnit].knockedBack) {
                                    units[selectedUnit].knockedBack = false;
                                }
                                units[selectedUnit].dying = false;
                                nextState = 11;
                                isEvading = false;
                                setUnitEquip(selectedUnit, 4);
                                hasLink = true;
                                fieldsReady = true;
                                fadeOut = true;
                                isMusicOn = true;
                                if (units[selectedUnit].keepPose) {
                                    units[selectedUnit].keepPose = false;
                                }
                            } else if (units[selectedUnit].phase == 0) {
                                if (cleared2[selectedUnit - 1]) {
                                    startBattle(true, true, true);
                                }
                                if (cleared2[selectedUnit - 1] && focusIndex != -1) {
                                    doneC = true;
                                    confirmed4 = false;
                                    doneB = true;
                                    fieldsReady = true;
                                    hasLink = false;
                                    nextState = 3;
                                    ready = false;
                                    if (cleared2[selectedUnit - 1]) {
                                        cursorIndex = 0;
                                        chargeTime = (int) nowMillis;
                                        attackStep = 0;
                                        lastFocus = 1;
                                        // A marked unit with a focus ends at substate 155,
                                        // overriding the 3 set above. 155 waits for confirmed4
                                        // from animateSelect instead of taking keys.
                                        nextState = 155;
                                        recenterOnActor(selectedUnit);
                                        doneB = false;
                                    } else {
                                        cursorIndex = 0;
                                    }
                                } else {
                                    if (!cleared2[selectedUnit - 1]) {
                                        resetQueue(true);
                                    } else {
                                        needsBottomPanel = true;
                                    }
                                    doneC = false;
                                    hasLink = true;
                                    fieldsReady = true;
                                    fadeOut = true;
                                    deathPending = true;
                                    subState = 5;
                                }
                            }
                            mapY = cleared2[selectedUnit - 1];
                            break;
                        }
                    case 2:
                        if (!isInputLocked) {
                            if (cleared2[selectedUnit - 1]) {
                                attackStep = 0;
                                // For a marked unit the cursor advances one step every 500 ms,
                                // stamping chargeTime each time, and confirms with 99 once
                                // cursorIndex reaches focusIndex.
                                if (elapsedSince(chargeTime) >= 500) {
                                    if (cursorIndex == focusIndex) {
                                        attackStep = 99;
                                    } else {
                                        attackStep = 1;
                                        chargeTime = (int) nowMillis;
                                    }
                                }
                            } else {
                                // attackStep is a one-frame command that is reset to 0 every
                                // frame: 1 and -1 come from keys 3 and 4, 99 from key 5, 98 from
                                // key 6.
                                attackStep = 0;
                                if (keyState[3] < 0) {
                                    attackStep = 1;
                                } else if (keyState[4] < 0) {
                                    attackStep = -1;
                                } else if (keyState[5] < 0) {
                                    attackStep = 99;
                                } else if (keyState[6] < 0) {
                                    attackStep = 98;
                                } else if (keyState[13] < 0) {
                                    doneC = true;
                                    confirmed4 = false;
                                    doneB = true;
                                    nextAction = 3;
                                    resetQueue(true);
                                    isDodging = false;
                                    setState(40);
                                }
                            }
                        }
                        if (confirmed4) {
                            attackStep = 0;
                            isFlipped = false;
                            ready = false;
                            clearCommandQueue();
                            doneC = false;
                            hasLink = true;
                            fadeOut = true;
                            deathPending = true;
                            // With no pending action the turn continues at 5; otherwise substate 4
                            // handles the pending flags first. Substate 155 ends the same way.
                            if (!hasPendingA && !defendPending && !attackPending && !hasPendingD) {
                                nextState = 5;
                                break;
                            }
                            nextState = 4;
                        }
                        break;
                    case 3:
                        // The first frame of 3 sets doneB. The draw step near the end of the frame
                        // keeps doneB true until pressButton reports done, and only then does this
                        // move to 2.
                        if (!ready) {
                            pickAround(selectedUnit, 20);
                            drawTopBar(true, false);
                            hasLink = false;
                            ready = true;
                            actionDone = true;
                            showRangeHint = false;
                            confirmed4 = false;
                            doneB = true;
                            errorCode = -1;
                            break;
                        }
                        doneC = true;
                        if (!doneB) {
                            if (!cleared2[selectedUnit - 1]) {
                                drawLabel(0, 0, 99, 16, 1);
                                drawLabel(1, 9, 99, 19, 1);
                            }
                            clearKeys();
                            nextState = 2;
                        }
                        break;
                    case 4:
                        // Handles one kind of pending action per visit. hasPendingA and
                        // defendPending are both dropped together and lead to the pose wait in 11.
                        // attackPending is served before hasPendingD, and each switches to state
                        // 46 with substate 16 or 27.
                        if (!hasPendingA && !defendPending) {
                            if (attackPending) {
                                attackPending = false;
                                setState(46);
                                pendingMusic = 46;
                                nextState = -1;
                                subState = 16;
                                break;
                            }
                            if (hasPendingD) {
                                hasPendingD = false;
                                setState(46);
                                pendingMusic = 46;
                                nextState = -1;
                                subState = 27;
                            }
                            break;
                        }
                        hasPendingA = false;
                        defendPending = false;
                        nextState = 11;
                        break;
                    case 5:
                        dialogActive = false;
                        ready = false;
                        nextState = 11;
                        // A pending shield or rage is moved off the unit into isShieldUp or
                        // isRageUp, so it is used once. The pose wait in 11 then continues at 7.
                        if (!units[selectedUnit].pendingShield && !units[selectedUnit].pendingRage) {
                            if (bonusB > 0) {
                                rollDice(bonusB);
                                bonusB = 0;
                                // bonusB is consumed once by rollDice and cleared. Backdating
                                // lastHoldTime by 2000 ms puts the 500 ms and 1000 ms checks of
                                // substate 8 already past, should it be reached.
                                lastHoldTime = (int) nowMillis - 2000;
                                break;
                            }
                            nextState = 7;
                            break;
                        }
                        isShieldUp = units[selectedUnit].pendingShield;
                        isRageUp = units[selectedUnit].pendingRage;
                        units[selectedUnit].pendingShield = false;
                        units[selectedUnit].pendingRage = false;
                        animFrameA = 7;
                        break;
                    case 6:
                        if (!isInputLocked) {
                            // Keys 13 and 6 act only while no hold is running. Key 6 opens the
                            // item selection only for an unmarked unit that has at least one item
                            // and is not moving.
                            if (keyState[13] < 0 && !isCancelled) {
                                resetQueue(true);
                                nextAction = 7;
                                isDodging = false;
                                setState(40);
                            } else if (keyState[6] < 0 && !busy && !isCancelled && !cleared2[selectedUnit - 1]) {
                                if (itemCount != 0 && !cleared2[selectedUnit - 1] && !isUnitMoving) {
                                    fieldsReady = true;
                                    hasLink = false;
                                    nextState = 3;
                                    ready = false;
                                    cursorIndex = 0;
                                    resetQueue(true);
                                    editMode = false;
                                }
                            } else if (cleared2[selectedUnit - 1]) {
                                if (!cameraLocked) {
                                    collisionFlag = false;
                                    cameraLocked = true;
                                    showRangeHint = false;
                                    hasRangeDisplay = false;
                                    deathPending = true;
                                    if (!cheatsEnabled) {
                                        rollDice(0);
                                    } else {
                                        rollDice(rageLevel);
                                    }
                                    prepareMove(selectedUnit);
                                    busy = false;
                                    editMode = false;
                                    hasTimer = false;
                                }
                            } else if (keyState[5] < 0 && !isCancelled) {
                                isAiming = true;
                                if (!cleared2[selectedUnit - 1]) {
                                    maybeSendEvent(3, 0, 1);
                                }
                            } else if (isAiming) {
                                collisionFlag = false;
                                cameraLocked = true;
                                showRangeHint = false;
                                hasRangeDisplay = false;
                                deathPending = true;
                                if (!cheatsEnabled) {
                                    rollDice(0);
                                } else {
                                    rollDice(rageLevel);
                                }
                                clearPending();
                                prepareMove(selectedUnit);
                                busy = false;
                                editMode = false;
                                hasTimer = false;
                                isAiming = false;
                            }
                        }
                        // During a hold, stepPath gets the time held so far. After 2000 ms the
                        // unit goes to substate 8, with lastHoldTime stamped so that 8 can time
                        // its own waits.
                        if (isCancelled && !cleared2[selectedUnit - 1]) {
                            stepPath(elapsedSince(holdStart));
                            if (elapsedSince(holdStart) >= 2000) {
                                if (debugMode) {
                                    GloftDEHO.vibrate(0);
                                }
                                lastHoldTime = (int) nowMillis;
                                animating = false;
                                nextState = 8;
                            }
                            clearCommandQueue();
                            break;
                        }
                        // Sprites in animation 9 or 11 switch to their follow-ups 10 or 12, and
                        // substate 62 waits for those to finish; any other animation goes straight
                        // to 10. Substate 8 uses the same mapping, so both must stay in step.
                        if (cleared2[selectedUnit - 1] && subState != 155) {
                            if (flagsAM[selectedUnit - 1]) {
                                nextState = 60;
                            } else {
                                Sprite sprite;
                                if ((sprite = sprites[units[selectedUnit].spriteIds[0]]).animation != 9
                                        && sprite.animation != 11) {
                                    nextState = 10;
                                } else {
                                    if (sprite.animation == 9) {
                                        sprite.setAnimation(10);
                                    } else {
                                        sprite.setAnimation(12);
                                    }
                                    nextState = 62;
                                }
                            }
                            clearCommandQueue();
                        }
                        break;
                    case 7:
                        if (!ready && !cleared2[selectedUnit - 1]) {
                            centerCamera(4, false);
                            resetCameraToSpawn();
                            resetQueue(true);
                            showBanner = false;
                            ready = true;
                        }
                        if (canCounterAttack && activeIndex2 != selectedUnit) {
                            isEvading = false;
                            units[selectedUnit].knockedBack = true;
                            units[selectedUnit].animMode = 1;
                            units[selectedUnit].animSeq = 9;
                        }
                        collisionFlag = true;
                        isSpawning = false;
                        editMode = true;
                        drawTopBar(true, fadeOut);
                        flagAL = false;
                        allReady = false;
                        bossAlive = false;
                        if (!cleared2[selectedUnit - 1]) {
                            hasRangeDisplay = true;
                            showRangeHint = true;
                        }
                        drawLabel(0, 0, 99, 13, 1);
                        isAiming = false;
                        nextState = 6;
                        break;
                    case 8:
                        // The move begins 1000 ms after lastHoldTime, through 60, 62 or 10. At 500
                        // ms the dialog list is shown and frameTicks is preset once, guarded by
                        // animating.
                        if (elapsedSince(lastHoldTime) >= 1000) {
                            if (flagsAM[selectedUnit - 1]) {
                                nextState = 60;
                                break;
                            }
                            Sprite sprite;
                            if ((sprite = sprites[units[selectedUnit].spriteIds[0]]).animation != 9
                                    && sprite.animation != 11) {
                                nextState = 10;
                                break;
                            }
                            if (sprite.animation == 9) {
                                sprite.setAnimation(10);
                            } else {
                                sprite.setAnimation(12);
                            }
                            nextState = 62;
                            break;
                        }
                        if (elapsedSince(lastHoldTime) >= 500 && !animating) {
                            animating = true;
                            listVisible = true;
                            units[selectedUnit].frameTicks = cellSize / 2;
                            units[selectedUnit].frameTarget = units[selectedUnit].frameTicks;
                            hasHealed = true;
                        }
                        break;
                    case 9:
                        if (cleared2[selectedUnit - 1]) {
                            cooldown--;
                            if (cooldown <= 0 || doneC) {
                                cooldown = 0;
                                mapY = false;
                            }
                        }
                        // && binds first, so this branch runs when hasFocus is clear, or for an
                        // unmarked unit while key 5 is not pressed.
                        if (keyState[5] >= 0 && !cleared2[selectedUnit - 1] || !hasFocus) {
                            if (hasFocus) {
                                if (cellSize == 0) {
                                    Unit unit = units[selectedUnit];
                                    units[selectedUnit].frameTarget = 1;
                                    unit.frameTicks = 1;
                                }
                                if (keyState[3] < 0 || keyState[4] < 0) {
                                    // lastKey cycles through the entries of the unit's animTable
                                    // row; with 3 entries, 2 wraps to 0.
                                    lastKey = (lastKey + 1) % GameMap.animTable[units[selectedUnit].animId].length;
                                    GameMap.updateCell(selectedUnit);
                                }
                                if (keyState[13] < 0) {
                                    nextAction = 9;
                                    resetQueue(true);
                                    isDodging = true;
                                    setState(40);
                                }
                            } else if (cellSize == 0) {
                                // Positions are in map units with 64 per cell, so >> 6 gives the
                                // cell. A cell of type 5 cancels bonusA.
                                if (GameMap.cellAt(units[selectedUnit].position[0] >> 6,
                                        units[selectedUnit].position[1] >> 6) == 5) {
                                    bonusA = 0;
                                }
                                // confirmed2 comes from the cell-free check at the start of the
                                // frame; while it holds, the step count grows by 2 and the move
                                // goes on. Otherwise bonusA decides: 0 ends the move through 53,
                                // and any other value starts a new count of bonusA * 2 (3 gives 6)
                                // through the pose wait.
                                if (confirmed2) {
                                    cellSize += 2;
                                    Unit unit = units[selectedUnit];
                                    units[selectedUnit].frameTarget = 1;
                                    unit.frameTicks = 1;
                                } else if (bonusA == 0) {
                                    if (!units[selectedUnit].keepPose) {
                                        units[selectedUnit].animSeq = 0;
                                        units[selectedUnit].animMode = -1;
                                        isMusicOn = false;
                                    }
                                    dirtyCache = true;
                                    dialogTimer = (int) nowMillis;
                                    nextState = 53;
                                } else {
                                    coinCollected = false;
                                    units[selectedUnit].setSteps(cellSize, true);
                                    cellSize = bonusA * 2;
                                    bonusA = 0;
                                    isMoving = false;
                                    ready = false;
                                    dialogActive = false;
                                    nextState = 11;
                                    units[selectedUnit].animMode = 0;
                                    units[selectedUnit].animSeq = 1;
                                }
                            }
                        } else {
                            // Marked units get their path from the search, take the result count
                            // as lastKey, and get at least 2 steps.
                            if (cleared2[selectedUnit - 1]) {
                                Unit unit = units[selectedUnit];
                                searchPathPreserved(unit, unit.animId, unit.kind, unit.variant, unit.position[0] >> 6,
                                        unit.position[1] >> 6, unit.facing, unit.speed, 64, 1, null);
                                lastKey = myCount;
                                if (cellSize == 0) {
                                    cellSize = 2;
                                }
                            }
                            infoShown = false;
                            clearCommandQueue();
                            units[selectedUnit].moving = true;
                            units[selectedUnit].startMoving();
                            confirmed = false;
                            coinCollected = false;
                            units[selectedUnit].setSteps(cellSize, true);
                        }
                        if (confirmed) {
                            drawLabel(0, 3, 6, 14, 1);
                            drawLabel(1, 0, 99, 15, 1);
                        } else {
                            clearCommandQueue();
                        }
                        if (isMoving && !confirmed2) {
                            if (flagsAM[opponentIndex - 1]) {
                                // The relocated unit is placed at the centre of a random cell.
                                // getTarget's coordinates become cells with >> 6 and come back
                                // with << 6 plus 32, so coordinate 200 lands on 3 * 64 + 32 = 224.
                                int[] target = new int[2];
                                GameMap.getTarget(GameMap.randomCell(30, -1), target);
                                target[0] >>= 6;
                                target[1] >>= 6;
                                GameMap.cursorCellX = target[0];
                                GameMap.cursorCellY = target[1];
                                units[opponentIndex].setPosition((GameMap.cursorCellX << 6) + 32,
                                        (GameMap.cursorCellY << 6) + 32);
                            }
                            // The cell type under the unit where the move stopped picks the next
                            // substate. -1 leads to 58 or an event, 0 and 1 to 55, 2 to 63, 8 to
                            // substate 156 in state 45, 9 to 59, 10 to 75 in state 44, and 5 ends
                            // the board through isEnding.
                            int cellType = GameMap.cellAt(units[selectedUnit].position[0] >> 6,
                                    units[selectedUnit].position[1] >> 6);
                            isMoving = false;
                            // These outcomes are skipped while isCounter is set or while steps
                            // remain.
                            if (!isCounter && cellSize == 0) {
                                if (cellType == -1) {
                                    if (!cleared2[selectedUnit - 1]) {
                                        // Only a low draw leads to substate 58. Other draws send
                                        // event 2 and, with a shield or rage up, go to 13 after
                                        // entering the matching area.
                                        if (GloftDEHO.random(0, 10) < 2) {
                                            ready = false;
                                            subState = 58;
                                            nextState = 58;
                                        } else {
                                            maybeSendEvent(2, 0, 1);
                                            if (isShieldUp || isRageUp) {
                                                enterArea(selectedUnit, isShieldUp ? 20 : 2, isShieldUp ? 1 : 2);
                                                subState = 13;
                                                nextState = 13;
                                            }
                                        }
                                    } else if (forceAttack) {
                                        ready = false;
                                        subState = 58;
                                        nextState = 58;
                                    }
                                } else if (cellType != 0 && cellType != 1) {
                                    if (cellType == 2) {
                                        maybeSendEvent(5, 0, 1);
                                        ready = false;
                                        subState = 63;
                                        nextState = 63;
                                    } else if (cellType == 8) {
                                        ready = false;
                                        setState(45);
                                        nextState = -1;
                                        playTrack(298, 19);
                                        hoverIndex = -1;
                                        subState = 156;
                                    } else if (cellType == 9) {
                                        canRevive = false;
                                        ready = false;
                                        subState = 59;
                                        nextState = 59;
                                    } else if (cellType == 10) {
                                        ready = false;
                                        subState = 75;
                                        nextState = 75;
                                        setState(44);
                                    }
                                } else {
                                    maybeSendEvent(6, 0, 1);
                                    // actionType2 keeps the cell type, 0 or 1, for substate 55,
                                    // which uses it to pick its dialog and its track.
                                    pendingAction = 5;
                                    actionType2 = cellType;
                                    ready = false;
                                    subState = 55;
                                    nextState = 55;
                                }
                            }
                            // && binds first, so this runs on a type 5 cell, or when isCounter is
                            // set with no steps left. An odd remaining step count also clears the
                            // cell.
                            if (cellType == 5 || isCounter && cellSize == 0) {
                                if (cellSize % 2 == 1) {
                                    GameMap.clearCell(selectedUnit, units[selectedUnit].position[0] >> 6,
                                            units[selectedUnit].position[1] >> 6, true, false, true);
                                }
                                isCounter = false;
                                sprites[units[selectedUnit].spriteIds[0]].setAnimation(0);
                                isFlashing = true;
                                if (!units[selectedUnit].keepPose) {
                                    units[selectedUnit].animSeq = 0;
                                    units[selectedUnit].animMode = -1;
                                    isMusicOn = false;
                                }
                                if (!cleared2[selectedUnit - 1]) {
                                    gameState = 1;
                                    timerStart = (int) nowMillis;
                                }
                                ready = false;
                                // For an unmarked unit, boostActive makes the end sequence draw
                                // through paintFrame and the gameState path. A marked unit takes
                                // the drawPanelFrame path instead.
                                boostActive = !cleared2[selectedUnit - 1];
                                isEnding = true;
                                renderPending = true;
                                fieldsReady = false;
                            }
                            // halfCellY * 2 is the step count recorded in substate 10, made even,
                            // and subtracting the current cellSize gives the difference since
                            // then. Example: halfCellY 4 and cellSize 2 give 6, so lifeCount 10
                            // leaves 4, which requests the intro draw.
                            if (coinCollected && lifeCount - (halfCellY * 2 - cellSize) <= 4
                                    && !cleared2[selectedUnit - 1]) {
                                renderPending = true;
                                fieldsReady = false;
                            }
                        }
                        break;
                    case 10:
                        // flagsAM is cleared when the move starts, so the animation step at the
                        // top of the frame runs for this unit again.
                        flagsAM[selectedUnit - 1] = false;
                        actionFlag = true;
                        flagAl = (int) nowMillis;
                        editMode = false;
                        busy = false;
                        // A marked unit keeps mapY on for a cooldown of 8 frames of substate 9, or
                        // 0 when doneC is already set.
                        if (cleared2[selectedUnit - 1]) {
                            mapY = true;
                            if (doneC) {
                                cooldown = 0;
                            } else {
                                cooldown = 8;
                            }
                        }
                        // A knocked-back or boosted unit does not move now. Its step count is
                        // adjusted, and it goes through the pose wait in 11, coming back here via
                        // animFrameA = 10.
                        if (!units[selectedUnit].knockedBack && !units[selectedUnit].boosted) {
                            nextState = 9;
                            if (!infoShown) {
                                // frameTicks and frameTarget start at half of cellSize, so 8 gives
                                // 4. A count of 1 selects equip 4 and 6 selects equip 3; other
                                // counts keep the current equip.
                                units[selectedUnit].frameTicks = cellSize / 2;
                                units[selectedUnit].frameTarget = units[selectedUnit].frameTicks;
                                if (units[selectedUnit].frameTicks == 1) {
                                    setUnitEquip(selectedUnit, 4);
                                }
                                if (units[selectedUnit].frameTicks == 6) {
                                    setUnitEquip(selectedUnit, 3);
                                }
                            }
                            infoShown = false;
                            units[selectedUnit].moving = true;
                            units[selectedUnit].startMoving();
                            coinCollected = false;
                            renderPending = false;
                            hasEnded = false;
                            units[selectedUnit].setSteps(cellSize, true);
                            break;
                        }
                        animFrameA = 10;
                        ready = false;
                        nextState = 11;
                        if (units[selectedUnit].knockedBack) {
                            // Knockback halves the steps and rounds down to even when they are
                            // above 2: 10 gives 4, 6 gives 2, 3 gives 0, and 2 or less stays.
                            // Boost doubles them. halfCellY records the result for the check in
                            // substate 9.
                            if (cellSize > 2) {
                                cellSize /= 2;
                                if (cellSize % 2 == 1) {
                                    cellSize--;
                                }
                            }
                            units[selectedUnit].knockedBack = false;
                        } else if (units[selectedUnit].boosted) {
                            cellSize *= 2;
                            units[selectedUnit].boosted = false;
                        }
                        halfCellY = cellSize / 2;
                        break;
                    case 11:
                        // First half of the pose wait. resetPose runs once, guarded by showStats,
                        // and the second half starts once the unit's hitTimer is more than 1800 ms
                        // old.
                        if (!ready) {
                            if (!showStats) {
                                units[selectedUnit].resetPose();
                                showStats = true;
                                gameOver2 = false;
                                listVisible = false;
                            }
                            if (elapsedSince(units[selectedUnit].hitTimer) > 1800) {
                                if (isEvading) {
                                    setUnitEquip(selectedUnit, 3);
                                }
                                isEvading = true;
                                ready = true;
                                evadeStart = (int) nowMillis;
                                isMusicOn = true;
                                showStats = false;
                                units[selectedUnit].idle = false;
                            }
                            break;
                        }
                        focusActor(selectedUnit);
                        if (buffPending) {
                            units[selectedUnit].animSeq = 0;
                            buffPending = false;
                        }
                        // A pending state switch wins over the normal exit and moves to substate
                        // 16 of that state.
                        if (pendingMusic != -1) {
                            ready = false;
                            setState(pendingMusic);
                            nextState = -1;
                            subState = 16;
                            startTransition(true, pendingMusic);
                            listVisible = true;
                            break;
                        }
                        // 800 ms after the wait started, and once confirmed3 is clear, this
                        // continues at animFrameA. That is the substate chosen by whoever entered
                        // 11: 53, 7 or 10.
                        if (elapsedSince(evadeStart) > 800 && !confirmed3) {
                            units[selectedUnit].keepPose = false;
                            nextState = animFrameA;
                            listVisible = true;
                        }
                        break;
                    case 13:
                        if (!confirmed3) {
                            dialogTimer = (int) nowMillis;
                            ready = false;
                            nextState = 53;
                        }
                        break;
                    case 14:
                        if (cheatsEnabled) {
                            rageLevel = 0;
                        }
                        if (menuDepth < 2) {
                            menuDepth++;
                        }
                        // Reduces to this rule: a unit marked in cleared2 waits here until
                        // elapsedSince(flagAl) turns positive, and an unmarked unit passes at
                        // once. flagAl is stamped in substate 10.
                        if (cleared2[selectedUnit - 1] && (!cleared2[selectedUnit - 1] || elapsedSince(flagAl) <= 0)) {
                            break;
                        }
                        // isLoading splits this substate into two halves. The first pass hands the
                        // turn to the next unit and sets isLoading. Later passes toggle mode once
                        // and wait for canTransit. Substate 53 clears isLoading before entering 14
                        // again.
                        if (!isLoading) {
                            if (cleared2[selectedUnit - 1]) {
                                timerStart2 = (int) nowMillis - 500;
                                lastMode = mode;
                            }
                            if (!units[selectedUnit].keepPose) {
                                units[selectedUnit].animSeq = 0;
                                units[selectedUnit].animMode = -1;
                                isMusicOn = false;
                            }
                            if (hintShown) {
                                if (units[selectedUnit].queuedAnim != 0) {
                                    units[selectedUnit].animSeq = units[selectedUnit].queuedAnim;
                                }
                                if (units[selectedUnit].queuedDir != -1) {
                                    units[selectedUnit].animMode = units[selectedUnit].queuedDir;
                                }
                                units[selectedUnit].queuedAnim = 0;
                                units[selectedUnit].queuedDir = -1;
                                hintShown = false;
                            }
                            cameraLocked = false;
                            // The unit whose turn just ended is kept in opponentIndex before
                            // selectedUnit advances. Substate 9 later relocates that unit when
                            // flagsAM marks it.
                            opponentIndex = selectedUnit;
                            // Player indices run 1..unitCount, so the modulo wraps the last back
                            // to the first: with unitCount 4, 4 becomes 1 and 2 becomes 3.
                            // Per-unit flag arrays such as cleared2 and flagsAM are 0-based and
                            // are read at selectedUnit - 1. At least one unit must be unmarked in
                            // bytesEh, or the skip loop below does not end.
                            selectedUnit = selectedUnit % unitCount + 1;
                            // skip players marked in bytesEh
                            while (isBitSet(bytesEh, selectedUnit - 1)) {
                                selectedUnit = selectedUnit % unitCount + 1;
                            }
                            clearCommandQueue();
                            resetScreen(true, selectedUnit);
                            needsRefresh = true;
                            dirty = false;
                            ready = false;
                            isLoading = true;
                            dirtyCache = true;
                            break;
                        }
                        if (!ready) {
                            // mode alternates 0, 1, 0, ... on every turn change and picks the
                            // effect font set and header colour used for the new turn.
                            mode = (mode + 1) % 2;
                            loadFontSet(5, mode, effectSets);
                            headerColor = mode == 0 ? 1089535 : 16751816;
                            needsBottomPanel = cleared2[selectedUnit - 1];
                            dirtyCache = true;
                            deathPending = true;
                            ready = true;
                        }
                        // canTransit is cleared in substate 53. This waits until it is set again
                        // before starting the new turn at substate 1.
                        if (!canTransit) {
                            break;
                        }
                        resetQueue(true);
                        hasLink = false;
                        fieldsReady = false;
                        fadeOut = false;
                        busy2 = false;
                        renderPending = false;
                        ready = false;
                        nextState = 1;
                        hasFocus = false;
                        gameOver = false;
                        timerStart2 = 0;
                        hudSprites[8].frame = 0;
                        hudSprites[units[selectedUnit].coordBase].frame = 0;
                        break;
                    case 49:
                        if (!ready) {
                            isTransit = false;
                            initialized = false;
                            alarmOn = isAltPath;
                            units[selectedUnit].updateScreenPos();
                            showBanner = cleared2[selectedUnit - 1];
                            if (alarmOn) {
                                setUnitEquip(selectedUnit, 3);
                                enterArea(selectedUnit, 2, 2);
                            } else {
                                setUnitEquip(selectedUnit, 4);
                                enterArea(selectedUnit, 20, 1);
                            }
                            ready = true;
                            break;
                        }
                        if (!confirmed3) {
                            showBanner = false;
                            if (!initialized && alarmOn) {
                                initialized = true;
                                drawDialog(selectedUnit, 0, true);
                                drawOptionList(selectedUnit);
                                break;
                            }
                            if (!dropPending) {
                                isTransit = false;
                                ready = false;
                                hoverIndex2 = -1;
                                hoverIndex = -1;
                                if (alarmOn) {
                                    subState = 64;
                                } else {
                                    subState = 65;
                                }
                                // pauseClock is stamped in substates 58 and 63 and marks when that
                                // wait began, with 0 meaning none is running. The time since then
                                // is added to bestScore once.
                                if (pauseClock > 0) {
                                    bestScore += elapsedSince(pauseClock);
                                    pauseClock = 0;
                                }
                            }
                        }
                        break;
                    case 50:
                        hasLink = true;
                        fadeOut = true;
                        if (!ready) {
                            ready = true;
                            alarmOn = hasSavedGame;
                            showBanner = cleared2[selectedUnit - 1];
                            units[selectedUnit].updateScreenPos();
                            if (alarmOn) {
                                setUnitEquip(selectedUnit, 3);
                                enterArea(selectedUnit, 2, 2);
                                break;
                            }
                            setUnitEquip(selectedUnit, 4);
                            enterArea(selectedUnit, 20, 1);
                            break;
                        }
                        if (!confirmed3) {
                            deathPending = true;
                            hoverIndex2 = -1;
                            ready = false;
                            fadeStep = 0;
                            showBanner = false;
                            if (alarmOn) {
                                subState = 64;
                            } else {
                                subState = 65;
                            }
                            if (pauseClock > 0) {
                                bestScore += elapsedSince(pauseClock);
                                pauseClock = 0;
                            }
                        }
                        break;
                    case 53:
                        if (!cleared2[selectedUnit - 1]) {
                            if (!isTransit) {
                                isHit = true;
                                // An unmarked unit waits 1250 ms after dialogTimer, with no drop
                                // or flagC pending, then starts the transit with isTransit while
                                // isHit stays set. A marked unit clears isHit itself after the
                                // same wait.
                                if (elapsedSince(dialogTimer) > 1250 && !dropPending && !flagC) {
                                    timerStart2 = (int) nowMillis;
                                    isTransit = true;
                                    canTransit = false;
                                    fadeStep = 0;
                                    clearPendingAll();
                                }
                            }
                        } else {
                            isHit = true;
                            if (elapsedSince(dialogTimer) > 1250 && !flagC && !dropPending) {
                                isHit = false;
                                clearPendingAll();
                            }
                        }
                        // Once isHit is clear, substate 14 is entered with its flags reset, so its
                        // first half runs again.
                        if (!isHit) {
                            canTransit = false;
                            isTransit = false;
                            isLoading = false;
                            isSwapping = false;
                            subState = 14;
                        }
                        break;
                    case 54:
                        {
                            Sprite sprite = sprites[units[movingUnit].spriteIds[0]];
                            if (!ready) {
                                ready = true;
                                showBanner = false;
                                startX = units[movingUnit].position[0];
                                startY = units[movingUnit].position[1];
                                currentX = startX;
                                currentY = startY;
                                int cellIndex;
                                // Looks first for a type 2 cell at the unit's current cell, then
                                // for type 3. One of them must exist, because an index of -1 would
                                // be used directly on cellData below.
                                if ((cellIndex = GameMap.findCell(2, startX >> 6, startY >> 6)) == -1) {
                                    cellIndex = GameMap.findCell(3, startX >> 6, startY >> 6);
                                }
                                // cellData packs a column in bits 8..15 and a row in bits 0..7, so
                                // 0x0305 gives column 3, row 5. The pixel target is the cell
                                // centre: cells are 64 wide, so column 3 gives 3 * 64 + 32 = 224.
                                targetCol = GameMap.cellData[cellIndex] >> 8 & 0xff;
                                targetRow = GameMap.cellData[cellIndex] & 0xff;
                                targetX = ((GameMap.cellData[cellIndex] >> 8 & 0xff) << 6) + 32;
                                targetY = ((GameMap.cellData[cellIndex] & 0xff) << 6) + 32;
                                flagAf = false;
                                break;
                            }
                            // The start time is stamped on the frame after setup, not during it.
                            // The 2000 ms glide therefore begins with elapsed near 0, and the
                            // setup frame does not count as travel.
                            if (!flagAf) {
                                moveStartTime = (int) nowMillis;
                                flagAf = true;
                                break;
                            }
                            int elapsed;
                            // Linear glide over 2000 ms. Multiplying before dividing keeps
                            // precision: from x = 100 to 292 at 500 ms gives 100 + 192 * 500 /
                            // 2000 = 148. Once past 2000 ms the unit is placed on the target cell
                            // instead of interpolated.
                            if ((elapsed = (int) nowMillis - moveStartTime) <= 2000) {
                                currentX = startX + (targetX - startX) * elapsed / 2000;
                                currentY = startY + (targetY - startY) * elapsed / 2000;
                                if (startX == targetX && startY > targetY) {
                                    sprite.setAnimation(8);
                                } else if (startX == targetX && startY < targetY) {
                                    sprite.setAnimation(1);
                                } else if (startX > targetX && startY == targetY) {
                                    sprite.setAnimation(6);
                                } else if (startX < targetX && startY == targetY) {
                                    sprite.setAnimation(4);
                                } else if (startX > targetX && startY > targetY) {
                                    sprite.setAnimation(1);
                                } else if (startX > targetX && startY < targetY) {
                                    sprite.setAnimation(8);
                                } else if (startX < targetX && startY > targetY) {
                                    sprite.setAnimation(6);
                                } else if (startX < targetX && startY < targetY) {
                                    sprite.setAnimation(4);
                                }
                                units[movingUnit].setPosition(currentX, currentY);
                                break;
                            }
                            // After the glide, the map move commits the unit to the target cell.
                            // pendingState picks the substate that follows, and 53 is used when
                            // nobody set one. pendingArg, if not -1, switches the outer state
                            // first. Both are reset to -1 so the next glide starts without a
                            // leftover.
                            GameMap.moveUnit(movingUnit, targetCol, targetRow, true, false);
                            isTransit = false;
                            if (pendingState == -1) {
                                pendingState = 53;
                            }
                            if (pendingArg != -1) {
                                setState(pendingArg);
                            }
                            ready = false;
                            subState = pendingState;
                            pendingState = -1;
                            pendingArg = -1;
                            units[movingUnit].animMode = units[opponentIndex].queuedDir;
                            units[movingUnit].queuedDir = -1;
                            sprite.setAnimation(0);
                            break;
                        }
                    case 55:
                        if (!ready) {
                            // flags[1] == 0 turns off both first-time dialogs and the dialog
                            // overlay.
                            if (flags[1] == 0) {
                                autoSaveEnabled = false;
                                canSpecial = false;
                                dialogOpen = false;
                            }
                            // Each first-time dialog is shown until hasTimer2 reports true, and
                            // its flag is then cleared so it does not appear again. Type 0 and
                            // type 1 cells have one each.
                            if (autoSaveEnabled && actionType2 == 0 && !cleared2[selectedUnit - 1] && !debugOverlay) {
                                if (!dialogActive) {
                                    openDialog(3, 91, 90, 2, 1);
                                }
                                if (hasTimer2()) {
                                    autoSaveEnabled = false;
                                }
                                break;
                            }
                            if (canSpecial && actionType2 == 1 && !cleared2[selectedUnit - 1] && !debugOverlay) {
                                if (!dialogActive) {
                                    openDialog(3, 94, 93, 1, 1);
                                }
                                if (hasTimer2()) {
                                    canSpecial = false;
                                }
                                break;
                            }
                            if (actionType2 == 0) {
                                recenterOnActor(selectedUnit);
                            } else {
                                recenterOnActor(selectedUnit);
                            }
                            ready = true;
                            // Track and panel follow actionType2: 0 gives playTrack(43, 2) and
                            // panel 43, and 1 gives playTrack(44, 1) and panel 44.
                            playTrack(43 + actionType2, 2 - actionType2);
                            setPanel(43 + actionType2, -1, -1, -1, false, false);
                            break;
                        }
                        if (!bonusFlag) {
                            if (cleared2[selectedUnit - 1] && actionType2 == 1) {
                                chooseType(selectedUnit, true, -1);
                            }
                            drawDialog(selectedUnit, 0 + actionType2, false);
                            subState = 53;
                        }
                        break;
                    case 56:
                        needsRefresh = false;
                        isReturning = true;
                        itemIndex = 2;
                        boostActive = true;
                        break;
                    case 57:
                        hasLink = false;
                        if (elapsedSince(lastTick) > 800) {
                            isReturning = false;
                            resetScreen(true, selectedUnit);
                            resetQueue(true);
                            cursorVisible2 = false;
                            ready = false;
                            subState = 1;
                        }
                        break;
                    case 58:
                        if (!ready) {
                            choiceIndex = 0;
                            dirtyCache = true;
                            deathPending = true;
                            hasUndo = false;
                            lastTick = (int) nowMillis;
                            cursorVisible2 = false;
                            ready = true;
                            dialogActive = false;
                            // Timeline from lastTick: while canRetry holds, a retry dialog opens
                            // after 1500 ms. After 3100 ms a marked unit picks an action and an
                            // unmarked unit gets the panel.
                            startTimer(2500);
                            if (flags[1] == 0) {
                                canRetry = false;
                                dialogOpen = false;
                            }
                            if (canRetry) {
                                resetQueue(true);
                            }
                            pauseClock = (int) nowMillis;
                        }
                        if (canRetry && !cleared2[selectedUnit - 1]) {
                            if (elapsedSince(lastTick) > 1500 && !dialogActive) {
                                openDialog(2, 83, 82, 99, 1);
                            }
                            if (elapsedSince(lastTick) > 1500 && hasTimer2()) {
                                canRetry = false;
                                startTimer(2500);
                            }
                            break;
                        }
                        if (!hasUndo) {
                            hasUndo = true;
                            playTrack(53, 0);
                            startTimer(2500);
                            lastTick = (int) nowMillis;
                            showDialog(selectedUnit);
                            enterArea(selectedUnit, 19, 1);
                        }
                        if (elapsedSince(lastTick) > 3100) {
                            if (cleared2[selectedUnit - 1]) {
                                // pathCodes holds two values per entry, read at aiState[5] * 2 and
                                // the index after it. isAltPath then selects action 3 or action 0.
                                int chance = computeChance(pathCodes[aiState[5] * 2 + 0], pathCodes[aiState[5] * 2 + 1]);
                                isAltPath = GloftDEHO.random(0, 101) <= chance;
                                selectAction(isAltPath ? 3 : 0);
                                if (isAltPath) {
                                    cameraLocked = false;
                                }
                                break;
                            }
                            setPanel(53, 53, 116, 51, true, true);
                        }
                        break;
                    case 59:
                        {
                            Unit unit = units[selectedUnit];
                            if (!ready) {
                                if (!canRevive) {
                                    if (unit.phase <= 0) {
                                        playTrack(299, 24);
                                        unit.phase = 1;
                                        unit.updateScreenPos();
                                    }
                                    byte spriteId = unit.spriteIds[0];
                                    Sprite sprite;
                                    // posFp carries 8 fraction bits, so posFp >> 8 is the whole
                                    // position. Each frame adds 2048, that is 8 whole units, until
                                    // the sprite reaches stats[3] plus the gap stats[3] -
                                    // stats[1]. The next line then snaps it exactly onto that
                                    // point.
                                    if ((sprite = sprites[spriteId]).posFp >> 8 < unit.stats[3] + (unit.stats[3] - unit.stats[1])) {
                                        sprite.posFp += 2048;
                                        break;
                                    }
                                    // The addition binds before the shift, so the whole sum
                                    // becomes fixed point. With stats[3] = 40 and stats[1] = 30
                                    // the end point is 50, stored as 50 << 8 = 12800, which
                                    // matches the >> 8 test above.
                                    sprite.posFp = unit.stats[3] + (unit.stats[3] - unit.stats[1]) << 8;
                                    unit.lungeActive = true;
                                    startTimer(200);
                                    hasMenu = true;
                                    isMusicOn = false;
                                    unit.dying = true;
                                    unit.animSeq = 8;
                                    unit.animMode = 3;
                                    unit.keepPose = true;
                                    subState = 26;
                                    setState(46);
                                    canRevive = true;
                                    break;
                                }
                                ready = true;
                                break;
                            }
                            hasMenu = false;
                            ready = false;
                            subState = 53;
                            break;
                        }
                    case 60:
                        {
                            int[] target = {0, 0};
                            GameMap.getTarget(GameMap.randomCell(30, -1), target);
                            targetX = target[0];
                            targetY = target[1];
                            nextState = 61;
                            break;
                        }
                    case 61:
                        nextState = 10;
                        break;
                    case 62:
                        {
                            Sprite sprite;
                            if ((sprite = sprites[units[activeIndex].spriteIds[0]]).isAnimationDone()) {
                                flagsN[selectedUnit - 1] = false;
                                nextState = 10;
                                sprite.setAnimation(0);
                            }
                            break;
                        }
                    case 63:
                        if (!ready) {
                            if (canMove && !cleared2[selectedUnit - 1]) {
                                if (!dialogActive) {
                                    openDialog(2, 89, 88, 0, 1);
                                }
                                if (hasTimer2()) {
                                    canMove = false;
                                }
                            } else {
                                playTrack(0, 0);
                                ready = true;
                                nextState = -1;
                                units[selectedUnit].updateScreenPos();
                                enterArea(selectedUnit, 17, 1);
                                rollDifficulty();
                                pauseClock = (int) nowMillis;
                            }
                        }
                        if (!confirmed3 && ready) {
                            if (!cleared2[selectedUnit - 1]) {
                                hintValue = hintIndex;
                                if (choiceIndex == -1) {
                                    setPanel(0, -1, -1, 29, false, true);
                                    break;
                                }
                                setPanel(53, 53, 116, 51, true, true);
                                break;
                            }
                            hintValue = 57;
                            setPanel(0, -1, -1, 57, false, true);
                        }
                        break;
                    case 64:
                    case 65:
                        // Substates 64 and 65 share this code and leave on the frame they are
                        // entered. alarmOn decides between 7 and the glide in 54.
                        if (!ready) {
                            fadeTime = (int) nowMillis;
                            ready = true;
                            dialogActive = true;
                            cursorVisible2 = false;
                        }
                        if (!dialogActive) {
                            if (alarmOn) {
                                openDialog(1, useAltSprite ? 213 : 50, -1, 99, 4);
                            } else {
                                openDialog(1, useAltSprite ? 214 : 51, -1, 99, 5);
                            }
                        }
                        useAltSprite = false;
                        ready = false;
                        if (alarmOn) {
                            maybeSendEvent(2, 0, 1);
                            busy = true;
                            nextState = 7;
                            break;
                        }
                        ready = false;
                        movingUnit = selectedUnit;
                        subState = 54;
                        break;
                    case 78:
                        if (!ready) {
                            waitStart = (int) nowMillis;
                            ready = true;
                            if (interactTarget != -1) {
                                units[selectedUnit].updateScreenPos();
                                enterArea(selectedUnit, 17, 1);
                            }
                            break;
                        }
                        // Without an interaction target this waits 300 ms and returns to 53. With
                        // one, it goes to 79 once confirmed3 clears.
                        if (interactTarget == -1 && elapsedSince(waitStart) > 300) {
                            isTransit = false;
                            subState = 53;
                        }
                        if (interactTarget != -1 && !confirmed3) {
                            ready = false;
                            subState = 79;
                        }
                        break;
                    case 79:
                        if (!ready) {
                            focusActor(selectedUnit);
                            units[selectedUnit].updateScreenPos();
                            enterArea(selectedUnit, 17, 1);
                            ready = true;
                            break;
                        }
                        if (!confirmed3) {
                            isTransit = false;
                            subState = 53;
                        }
                        break;
                    case 151:
                        ready = false;
                        nextState = -1;
                        movingUnit = selectedUnit;
                        subState = 54;
                        busy2 = true;
                        // Chains into the glide, so that when substate 54 finishes it goes to 152
                        // instead of the default 53.
                        pendingState = 152;
                        break;
                    case 152:
                        if (!ready) {
                            enterArea(selectedUnit, 20, 1);
                            ready = true;
                            introStart = (int) nowMillis;
                            busy2 = false;
                            showSelection = true;
                            break;
                        }
                        if (!confirmed3) {
                            showSelection = false;
                            isTransit = false;
                            subState = 53;
                        }
                        break;
                    case 155:
                        {
                            if (!confirmed4) {
                                break;
                            }
                            applyMove(selectedUnit, focusIndex, -1, true);
                            attackStep = 0;
                            isFlipped = false;
                            ready = false;
                            clearCommandQueue();
                            doneC = false;
                            hasLink = true;
                            fadeOut = true;
                            deathPending = true;
                            if (!hasPendingA && !defendPending && !attackPending && !hasPendingD) {
                                nextState = 5;
                                break;
                            }
                            nextState = 4;
                            break;
                        }
                    default:
                        break;
                }
                // Precedence reads (!needsRefresh && !doneC) || autoMove < 2, and the other two
                // tests must also hold. autoMove stays below 2 only on the first frames, so during
                // those frames the call runs whatever the refresh flags say.
                if ((!needsRefresh && !doneC || autoMove < 2) && !mustRedraw && units[selectedUnit].phase <= 0) {
                    setState2(1, selectedUnit);
                }
                if (!cleared2[selectedUnit - 1]) {
                    mapY = false;
                }
                // The spawn marker shows for an unmarked unit in substate 6, or in substate 8
                // during the first 500 ms after lastHoldTime, while collisionFlag is clear.
                if (!collisionFlag && !cleared2[selectedUnit - 1]
                        && (subState == 6 || subState == 8 && (int) (nowMillis - lastHoldTime) <= 500)) {
                    isSpawning = true;
                } else {
                    isSpawning = false;
                }
                if (cmdQueue[0] != 0 && !cleared2[selectedUnit - 1]) {
                    cursorVisible = true;
                } else {
                    cursorVisible = false;
                }
                eventsEnabled = true;
                // Without canDraw the frame ends here, before any drawing. The nextState commit at
                // the end is skipped too, so requested substate changes wait for a drawing frame.
                if (!canDraw) {
                    return;
                }
                GameMap.drawMap(g);
                if (!cleared2[selectedUnit - 1]) {
                    if (isSpawning) {
                        drawMarker();
                    } else if (editMode) {
                        if (busy) {
                            drawMessage(233, 0);
                        }
                        drawButtons();
                    }
                }
                if (inEvent) {
                    // Clip 0, 14, 132, 148 leaves the 14-pixel bands at the top and bottom of the
                    // 132x176 screen untouched, since 14 + 148 = 162.
                    g.setClip(0, 14, 132, 148);
                    if (!eventDone) {
                        drawHudSlot(2);
                        drawHudSlot(1);
                        drawHudSlot(0);
                    }
                    drawHud();
                    drawTimerHud();
                    // Once actionCount reaches 4, so 4 / 2 = 2, on activeIndex2's turn, the event
                    // is marked done and no more counter attacks start.
                    if (actionCount / 2 >= 2 && selectedUnit == activeIndex2) {
                        eventDone = true;
                        canCounterAttack = false;
                    }
                }
                if (scrollEnabled) {
                    drawBottomHud();
                    drawBottomBar(true, 176, true);
                }
                g.setClip(0, 0, 132, 176);
                if (isTransit) {
                    drawPresent();
                }
                if (showOverlay) {
                    g.setClip(0, 14, 132, 148);
                    drawCentered(clipInset, 0, 0, true);
                    g.setClip(0, 0, 132, 176);
                }
                if (dirtyCache) {
                    dirtyCache = false;
                    drawFrame(!introDone);
                }
                if (deathPending) {
                    deathPending = false;
                    drawTopBar(!introDone, fadeOut);
                }
                if (needsBottomPanel) {
                    // The two 15-pixel bands at y 14 and 147 are blanked before the button bar.
                    // The bar itself is skipped while the intro draw is pending.
                    fillBox(0, 14, 132, 15, 0);
                    fillBox(0, 147, 132, 15, 0);
                    if (!renderPending) {
                        drawButtonBar();
                    }
                }
                if (bonusFlag) {
                    if (hasReload) {
                        ready = false;
                        // hasReload redirects: panelX becomes both the current and the next
                        // substate, and panelY the outer state. Either way bonusFlag lasts only
                        // this one frame.
                        nextState = subState = panelX;
                        setState(panelY);
                        bonusFlag = false;
                    } else {
                        bonusFlag = false;
                    }
                }
                // needsRefresh draws the full result once, with dirty latching it. On later frames
                // it draws the compact view unless flag or mapY is set.
                if (needsRefresh) {
                    if (!dirty) {
                        drawResult(selectedUnit, true);
                        if (units[selectedUnit].dying) {
                            pickAround(selectedUnit, 20);
                        } else {
                            centerCamera(4, false);
                            resetCameraToSpawn();
                            actionFlag = false;
                        }
                        dirty = true;
                    } else if (!flag && !mapY) {
                        drawCompact(selectedUnit, !cleared2[selectedUnit - 1]);
                    }
                } else if (eventsEnabled && !introDone && !isInputLocked) {
                    if (hasLink) {
                        hasLink = false;
                        drawLevelBadge(selectedUnit, true);
                    }
                    // By precedence, confirmed alone also triggers the steering. The other tests
                    // apply only all together.
                    if (!cleared2[selectedUnit - 1] && !needsRefresh && hasSlot && !isRecording && subState == 6 || confirmed) {
                        steerTowardTarget();
                    }
                    if (!cleared2[selectedUnit - 1] && editMode && GameMap.testMode) {
                        // measure must run first, because it leaves the width in Font.textWidth,
                        // which sizes the box. The box is centred on x = 66, half the screen
                        // width, with 3 pixels each side: text 40 wide gives x = 43 and width 46.
                        fonts[0].measure(GloftDEHO.getString(313));
                        fillBox(66 - (Font.textWidth + 6) / 2, 50, Font.textWidth + 6, 9, 1089535);
                        fonts[0].drawText(g, GloftDEHO.getString(313), 66, 57, 3, 1, true);
                    }
                    if (fieldsReady) {
                        drawSprites(selectedUnit, 0, 0, cleared2[selectedUnit - 1], true, cleared2[selectedUnit - 1]);
                        if (cleared2[selectedUnit - 1]) {
                            drawSpritesAt(g, 39, 19, 132, 176, hudSprites, true);
                        }
                    }
                    if ((hasRangeDisplay || hasFocus) && keyState[14] >= 0) {
                        drawMenuItem(false, 304);
                    }
                    if (showRangeHint) {
                        drawMarkerAt(itemCount);
                    }
                }
                if (showBanner) {
                    g.setClip(0, 14, 132, 148);
                    // Each banner line is drawn twice, first one pixel right and down in style 0,
                    // then in place in style 1, so the first copy shows as a shadow under the
                    // second. Both sit 50 pixels above the unit's screen position.
                    if (!alarmOn) {
                        fonts[0].drawText(g, GloftDEHO.getString(140), units[selectedUnit].screenPos[0] + 1,
                                units[selectedUnit].screenPos[1] - 50 + 1, 3, 0, true);
                        fonts[0].drawText(g, GloftDEHO.getString(140), units[selectedUnit].screenPos[0],
                                units[selectedUnit].screenPos[1] - 50, 3, 1, true);
                    } else {
                        fonts[0].drawText(g, GloftDEHO.getString(141), units[selectedUnit].screenPos[0] + 1,
                                units[selectedUnit].screenPos[1] - 50 + 1, 3, 0, true);
                        fonts[0].drawText(g, GloftDEHO.getString(141), units[selectedUnit].screenPos[0],
                                units[selectedUnit].screenPos[1] - 50, 3, 1, true);
                    }
                    g.setClip(0, 0, 132, 176);
                }
                // A pending drop or flagC enters an area once per request, with flagB marking it
                // done. When confirmed3 clears, all three flags are reset.
                if (!isRecording && (flagC || dropPending)) {
                    if (!flagB && (flagC && !cleared2[selectedUnit - 1] && checkA(selectedUnit)
                            || flagC && cleared2[selectedUnit - 1] && checkB(selectedUnit)
                            || dropPending && !cleared2[selectedUnit - 1] && checkC(selectedUnit, pendingAction)
                            || dropPending && cleared2[selectedUnit - 1] && checkD(selectedUnit, pendingAction))) {
                        if (!isFlipped && !bossMode) {
                            enterArea(selectedUnit, 2, 2);
                        } else if (bossMode) {
                            enterArea(selectedUnit, 20, 1);
                        }
                        bossMode = false;
                        flagB = true;
                    }
                    if (flagB && !confirmed3) {
                        flagC = false;
                        dropPending = false;
                        flagB = false;
                    }
                }
                if (cursorVisible && !isInputLocked) {
                    updatePlayerHitbox();
                }
                if (doneC) {
                    units[selectedUnit].updateScreenPos();
                    // doneB holds until pressButton returns true. After that, unmarked units draw
                    // the selector and marked ones animate until animateSelect sets confirmed4.
                    if (doneB) {
                        doneB = !pressButton(units[selectedUnit].screenPos[0], units[selectedUnit].screenPos[1], cursorY2);
                    } else if (!confirmed4) {
                        units[selectedUnit].updateScreenPos();
                        if (!cleared2[selectedUnit - 1]) {
                            drawSelector(66, 114, selectedUnit, cursorYOffset);
                        } else {
                            confirmed4 = animateSelect(selectedUnit, units[selectedUnit].screenPos[0],
                                    units[selectedUnit].screenPos[1], focusIndex);
                        }
                    }
                }
                // Draws one 5x5 square per rageLevel, 10 pixels apart from x = 10. At the cap of 6
                // the last square starts at x = 60.
                if (cheatsEnabled && rageLevel != 0) {
                    g.setColor(16711680);
                    for (int square = 0; square < rageLevel; square++) {
                        g.fillRect(10 + square * 10, 20, 5, 5);
                    }
                }
                if (renderPending && !busy2) {
                    startIntro();
                }
                if (busy2 && !hasEnded) {
                    paintFrame();
                }
                if (showSelection) {
                    drawIntroCheck(true, 6);
                }
                if (dialogOpen) {
                    updateDialog();
                }
                if (listVisible) {
                    drawDialog2();
                }
                // Transition type 1 starts a fade, then when it is done opens state 36 and fades
                // back. Type 2 unlocks once stepTransition reports done. Input stays locked
                // throughout.
                if (isInputLocked) {
                    if (transitionType == 1) {
                        if (!isTransitionDone) {
                            startTransition(true, 8);
                            nextState = -1;
                            isTransitionDone = true;
                        } else if (isFadeDone()) {
                            isMenuOpen = false;
                            setState(36);
                            startTransition(false, 8);
                            isInputLocked = false;
                        }
                    } else if (transitionType == 2 && stepTransition()) {
                        isInputLocked = false;
                    }
                } else if (isReturning) {
                    if (subState == 56) {
                        subState = cursorX2;
                        lastTick = (int) nowMillis;
                        ready = false;
                        actionFlag = true;
                    } else {
                        isReturning = false;
                    }
                }
                loadStep2++;
                // Substate changes requested through nextState take effect only here, after the
                // frame has been drawn with the old substate, and -1 means no change. loadStep2
                // counts frames in the current substate and restarts at 0 on every change made
                // through nextState.
                if (nextState >= 0) {
                    subState = nextState;
                    nextState = -1;
                    loadStep2 = 0;
                }
                // autoMove counts frames until flagX is set. Reaching 2 triggers the one-time
                // camera centring at the top of the board update, which also sets flagX and stops
                // the count.
                if (!flagX) {
                    autoMove++;
                }
                // One-time pass on the first board frame: every unit whose bit in saveBuffer is
                // clear gets animation 0. Bit index i belongs to units[i + 1].
                if (!initialized2) {
                    initialized2 = true;
                    for (int index = 0; index < unitCount; index++) {
                        if (!isBitSet(saveBuffer, index)) {
                            sprites[units[index + 1].spriteIds[0]].setAnimation(0);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
}

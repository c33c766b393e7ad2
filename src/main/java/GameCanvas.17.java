import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas whose game state lives entirely in static fields, so every update and drawing path reads
 * and writes one shared set. Drawing assumes a 132 by 176 screen, and full-screen clips are reset
 * to that size throughout.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static String currentText;
    static int textLength;
    static int[] textOffsets;
    static int state;
    static int loadStep;
    static boolean needsRedraw;
    static boolean repaintAll;
    static Actor[] actors;
    static Sprite[] sprites;
    static boolean optionsOpened;
    static int screenId;
    static int nextState;
    static int markerX = -1;
    static int markerY = -1;
    static int pauseCount = 0;
    static int questStep;
    static boolean cheatActive;
    static int stepCount;
    static int turnCount;
    static Font[] smallFonts;
    static Font[] largeFonts;
    static Font[] dialogFonts;
    static Font[] numberFonts;
    static Font[] hudFonts;
    static Font[] titleParts;
    static Sprite[] hudSprites;
    static Sprite[] menuSprites;
    static Font[] fonts;
    static Image[] images;
    static boolean hudVisible;
    static boolean inputEnabled;
    static int scrollX;
    static int scrollY;
    static boolean layoutChanged;
    static boolean mapLoaded;
    static boolean npcMoving;
    static boolean playerMoving;
    static int currentNpc;
    static int partnerIndex;
    static int actorCount;
    static int viewWidth;
    static int viewHeight;
    static boolean choiceCursorShown;
    static boolean exitRequested;
    static int frameCount;
    static int lastFrameCount;
    static int messageIndex;
    static int messageTime;
    static int savedScreenId;
    static boolean screenReady;
    static boolean keyRepeat;
    static boolean keyHeld;
    static boolean introShown;
    static short[] tileData;
    static int tileCount;
    static int menuEnterTime;
    static boolean scriptRunning;
    static int stateEnterTime;
    static boolean assetsLoaded;
    static int scriptIndex;
    static int scriptTimer;
    static int scriptStep;
    static boolean messageWaiting = false;
    static boolean hintVisible;
    static boolean[] itemsFound;
    static int selectedItem;
    static boolean inventoryOpen = false;
    static int levelScreenTime;
    static boolean shaking = false;
    static boolean transitionPending = false;
    static boolean blinkVisible = false;
    static int dialogEndTime = 0;
    static boolean solvedShown;
    static boolean soundEnabled;
    static boolean shopOpened;
    static int noticeTime;
    static boolean noticeShown;
    static boolean choiceConfirmed = false;
    /**
     * Saloon balance round state, by index: 0 points, 1 round time in ms, 2 balance offset clamped
     * to -127..127, 5 drift direction +1 or -1, 6 intro sub-step, 7 drift clamped to -10..10, 8
     * push clamped to -15..15, 9 tick accumulator in ms, 10 time the drift has followed its
     * direction, 11 fall timer clamped to -1000..1000, 12 tick interval in ms.
     */
    static int[] minigameState = new int[13];
    static long minigameTime;
    static boolean inMoreGames = false;
    static int savedScore = 0;
    static int savedLives = 0;
    static int choiceTime;
    static boolean unlockMusicPlayed;
    static int cheatStep;
    static int levelSelect;
    static int currentLevel;
    static int unlockPage;
    static byte[] unlockedLevels = {0, 0, 0, 0, 0};
    static boolean levelScreenDone;
    static boolean levelScreenReady;
    static boolean showSplash;
    static int[] saveData = {0, 0, 0, 0, 0, 0, 0, 0};
    static boolean fullRepaint = true;
    static int retryCount;
    static boolean showLoadingBar;
    static boolean firstLoad;
    static boolean continueGame;
    static int savePromptTarget;
    static int playTime;
    static int playTimeStart;
    static byte[] actorFlags;
    static int pipeBonus;
    static int dialogMode;
    static boolean topBarHidden;
    static int fadeStep;
    static boolean topBarHighlighted;
    static int[] menuOffsets;
    static boolean overlayShown;
    static int listScroll;
    static boolean listDirty;
    static int gameMode;
    static int loadTime;
    static int bannerFrame;
    static boolean popupVisible;
    static int choice;
    static int menuTime;
    static int scrollPos;
    static byte menuIndex;
    static byte previousMenuIndex;
    static int pauseTime;
    static int totalScore;
    static int pageIndex;
    static boolean menuDirty;
    static boolean subMenuActive;
    static boolean menuEnabled;
    static boolean menuLocked;
    static byte[] progress;
    /**
     * Where a pause menu resumes to: 0 the state, 1 the screenId, 2 screenReady stored as 1 for
     * true, 3 the menuIndex.
     */
    static int[] resumeInfo;
    static int loadingPercent;
    static boolean loadingDrawn;
    static boolean bonusShown;
    static int levelSound;
    static int[] hintData;
    static boolean textBoxVisible;
    static boolean transitionDone;
    static int targetState;
    static int targetScreen;
    static int hintIndex;
    static byte unloadStage;
    static byte[] pipeGrid;
    static boolean keyLocked;
    static int keyLockTime;
    static int cursorRow;
    static int cursorCol;
    static int prevCursorRow;
    static int prevCursorCol;
    static boolean refreshGrid;
    static boolean refreshPanel;
    static boolean panelNormal;
    static boolean timerWarning;
    static boolean refreshNextPiece;
    static int pipeElapsed;
    static int pipeStartTime;
    static int pipeMode;
    static int nextPiece;
    static int pipeMoves;
    static boolean flowStarted;
    static boolean retryRequested;
    static int resultTime;
    static boolean pipeSolved;
    static int timerStart;
    static boolean[] autoDialog;
    static int tomPhase;
    static int tomResult;
    static int tomFrame;
    static int textColumns;
    static int tomStartTime;
    static int bannerY;
    static int tomY;
    static int tomX;
    static int textRows;
    static boolean[] enemyFlags;
    static boolean[] triggerFlags;
    static int callbackState;
    static int callbackScreen;
    static int autoChoice;
    static Graphics graphics;
    static byte[] keyStates;
    static long frameDelta;
    static long clock;

    // Per-frame update and drawing of the minigame, menu and dialog states.
    final void updateScreen() throws Exception {
        // Dispatches on state. Several states branch again on screenId. Most screens use
        // screenReady as a first-frame flag: the frame that finds it false initialises and then
        // sets it. One-shot actions test keyStates below zero, and held movement tests above zero.
        switch (GameCanvas.state) {
            case 9:
                // States 9 and 21 show the message box for the first second after stateEnterTime,
                // which state 31 stamps when a transition ends. introShown is cleared on each of
                // those frames so the intro panel is drawn in full once the second has passed.
                if (this.elapsedSince(GameCanvas.stateEnterTime) < 1000) {
                    this.showMessageBox(GloftDEHO.getString(52), true);
                    GameCanvas.introShown = false;
                    return;
                }
                if (GameCanvas.needsRedraw) {
                    GameCanvas.introShown = false;
                }
                // The full panel draw takes a frame of its own, and asset loading waits for the
                // next one.
                if (!GameCanvas.introShown) {
                    this.drawDialogPanel(97, 231, 12, 98, 13, 99, true, 9);
                    GameCanvas.introShown = true;
                    return;
                }
                // Assets load once per visit. assetsLoaded is cleared on leaving for state 10, so
                // a later visit loads again.
                if (!GameCanvas.assetsLoaded) {
                    this.loadPipeAssets();
                    System.gc();
                    GameCanvas.pipeMode = 0;
                    this.resetPipeBoard();
                    // The cursor starts at the bottom-right cell. The board is 4 rows by 7
                    // columns, stored row by row in pipeGrid, so row 3, column 6 is index 3 * 7 +
                    // 6 = 27, the last of 28 cells.
                    GameCanvas.cursorRow = 3;
                    GameCanvas.cursorCol = 6;
                    GameCanvas.prevCursorRow = 3;
                    GameCanvas.prevCursorCol = 6;
                    // clearVisited comes before each pair of findPath calls in this method. The
                    // two calls take mirrored end points, and only the first one's result decides
                    // whether the board is solved.
                    this.clearVisited();
                    this.findPath(6, 3, 1, 0, 0, 4);
                    this.findPath(0, 0, 4, 6, 3, 1);
                    GameCanvas.assetsLoaded = true;
                    DebugLog.log("**** AFTER LOADING MIKE MINIGAME ****");
                }
                this.drawDialogPanel(97, 231, 12, 98, 13, 99, false, 9);
                // Confirm starts the round. State 10 redraws only parts flagged as dirty, so the
                // whole board, cursor and progress bar are drawn here once, and the pipe timer
                // starts from the current clock.
                if (GameCanvas.keyStates[5] < 0 && GameCanvas.assetsLoaded) {
                    this.setState(10);
                    GameCanvas.introShown = false;
                    GameCanvas.assetsLoaded = false;
                    GameCanvas.refreshGrid = true;
                    GameCanvas.refreshPanel = false;
                    GameCanvas.flowStarted = false;
                    GameCanvas.keyLocked = false;
                    GameCanvas.pipeBonus = 0;
                    GameCanvas.pipeMoves = 0;
                    GameCanvas.pipeStartTime = (int) GameCanvas.clock;
                    this.drawHeader(false, false);
                    this.drawPanel(0, false);
                    this.drawAllCells(false);
                    this.drawGrid(0);
                    this.drawCursor(GameCanvas.cursorRow, GameCanvas.cursorCol);
                    this.drawProgressBar(0);
                    // In placing mode the next-piece preview is drawn at the (-1, 1) cell
                    // position, outside the board.
                    if (GameCanvas.pipeMode == 1) {
                        this.drawCell(-1, 1, false);
                        this.drawCellIcon(-1, 1, GameCanvas.nextPiece);
                    }
                    this.initWave();
                    GameCanvas.fullRepaint = false;
                    return;
                }
                break;
            case 10:
                // A redraw request marks the panel and grid dirty, so both are repainted further
                // down in this frame.
                if (GameCanvas.needsRedraw) {
                    this.drawHeader(false, false);
                    GameCanvas.refreshPanel = true;
                    GameCanvas.refreshGrid = true;
                }
                // A pipeStartTime of -1 or below means the timer is stopped, which a retry sets.
                // Cancel then leaves through state 14.
                if (GameCanvas.pipeStartTime <= -1 && GameCanvas.keyStates[13] < 0) {
                    GameCanvas.introShown = false;
                    this.setState(14);
                }
                // Elapsed round time in ms. Resuming from the pause menu moves pipeStartTime
                // forward by the pause length.
                GameCanvas.pipeElapsed = (int) (GameCanvas.clock - GameCanvas.pipeStartTime);
                // A move or confirm locks keys for 300 ms, which gives one step per 300 ms while a
                // direction is held.
                if (GameCanvas.keyLocked && (int) (GameCanvas.clock - GameCanvas.keyLockTime) >= 300) {
                    GameCanvas.keyLocked = false;
                }
                // After 25 seconds the timer panel blinks at the start of each second.
                if (GameCanvas.pipeStartTime != -1 && GameCanvas.pipeStartTime >= 0 && GameCanvas.pipeElapsed % 1000 < 100
                        && GameCanvas.pipeElapsed > 25000) {
                    GameCanvas.refreshPanel = true;
                    GameCanvas.panelNormal = false;
                    GameCanvas.timerWarning = true;
                } else if (!GameCanvas.panelNormal) {
                    GameCanvas.refreshPanel = true;
                    GameCanvas.panelNormal = true;
                    GameCanvas.timerWarning = false;
                }
                // A panel repaint also redraws every cell and the grid with the current elapsed
                // time.
                if (GameCanvas.refreshPanel) {
                    this.drawPanel(GameCanvas.pipeElapsed, GameCanvas.timerWarning);
                    this.drawAllCells(false);
                    this.drawGrid(GameCanvas.pipeElapsed);
                    GameCanvas.refreshPanel = false;
                }
                if (GameCanvas.refreshGrid) {
                    this.drawAllCells(true);
                    this.drawGrid(GameCanvas.pipeElapsed);
                    GameCanvas.refreshGrid = false;
                }
                // The move handlers store the old position in prev before moving the cursor. Here,
                // one frame later, the old cell is redrawn to erase the cursor, and prev catches
                // up so the erase happens only once.
                if (GameCanvas.prevCursorCol != GameCanvas.cursorCol || GameCanvas.prevCursorRow != GameCanvas.cursorRow) {
                    this.drawCellAt(GameCanvas.prevCursorRow, GameCanvas.prevCursorCol);
                    GameCanvas.prevCursorCol = GameCanvas.cursorCol;
                    GameCanvas.prevCursorRow = GameCanvas.cursorRow;
                }
                this.checkAchievements();
                if (GameCanvas.flowStarted) {
                    this.drawHeader(true, true);
                    if (GameCanvas.pipeMode == 1) {
                        GameCanvas.refreshNextPiece = true;
                    }
                }
                // Clip back to the whole screen, since the draws above can leave a narrower clip.
                GameCanvas.graphics.setClip(0, 0, 132, 176);
                if (GameCanvas.refreshNextPiece) {
                    this.drawCell(-1, 1, false);
                    this.drawCellIcon(-1, 1, GameCanvas.nextPiece);
                    GameCanvas.refreshNextPiece = false;
                }
                // The cell under the cursor is redrawn before the cursor, so the cursor stays on
                // top.
                this.drawCellAt(GameCanvas.cursorRow, GameCanvas.cursorCol);
                this.drawCursor(GameCanvas.cursorRow, GameCanvas.cursorCol);
                // The progress bar is drawn only while the timer start is a positive value.
                if (GameCanvas.pipeStartTime != -1 && GameCanvas.pipeStartTime > 0) {
                    this.drawProgressBar(GameCanvas.pipeElapsed);
                }
                this.drawTimerGauge(GameCanvas.pipeElapsed);
                // Cursor limits are columns 0..6 and rows 0..3. The key lock is set even at an
                // edge where the cursor does not move.
                if (!GameCanvas.keyLocked) {
                    if (GameCanvas.keyStates[4] > 0) {
                        if (GameCanvas.cursorCol < 6) {
                            GameCanvas.prevCursorCol = GameCanvas.cursorCol;
                            GameCanvas.cursorCol++;
                        }
                        GameCanvas.keyLocked = true;
                        GameCanvas.keyLockTime = (int) GameCanvas.clock;
                    } else if (GameCanvas.keyStates[3] > 0) {
                        if (GameCanvas.cursorCol > 0) {
                            GameCanvas.prevCursorCol = GameCanvas.cursorCol;
                            GameCanvas.cursorCol--;
                        }
                        GameCanvas.keyLocked = true;
                        GameCanvas.keyLockTime = (int) GameCanvas.clock;
                    } else if (GameCanvas.keyStates[1] > 0) {
                        if (GameCanvas.cursorRow > 0) {
                            GameCanvas.prevCursorRow = GameCanvas.cursorRow;
                            GameCanvas.cursorRow--;
                        }
                        GameCanvas.keyLocked = true;
                        GameCanvas.keyLockTime = (int) GameCanvas.clock;
                    } else if (GameCanvas.keyStates[2] > 0) {
                        if (GameCanvas.cursorRow < 3) {
                            GameCanvas.prevCursorRow = GameCanvas.cursorRow;
                            GameCanvas.cursorRow++;
                        }
                        GameCanvas.keyLocked = true;
                        GameCanvas.keyLockTime = (int) GameCanvas.clock;
                    } else if (GameCanvas.keyStates[5] < 0) {
                        // Rotation mode turns the piece in place. Placing mode puts the queued
                        // piece on the cell and rolls a new one for the preview.
                        if (GameCanvas.pipeMode == 0) {
                            GameCanvas.pipeGrid[GameCanvas.cursorRow * 7 + GameCanvas.cursorCol] =
                                    this.rotatePiece(GameCanvas.pipeGrid[GameCanvas.cursorRow * 7 + GameCanvas.cursorCol], 1);
                        } else if (GameCanvas.pipeMode == 1) {
                            this.setCellPiece(GameCanvas.cursorCol, GameCanvas.cursorRow);
                            this.rollCurrentPiece();
                            GameCanvas.refreshNextPiece = true;
                        }
                        // The board is checked after every change. A connected path marks it
                        // solved, stamps resultTime for the result screen and moves to state 12.
                        this.clearVisited();
                        if (this.findPath(6, 3, 1, 0, 0, 4)) {
                            GameCanvas.pipeSolved = true;
                            GameCanvas.resultTime = (int) GameCanvas.clock;
                            this.drawCellAt(GameCanvas.cursorRow, GameCanvas.cursorCol);
                            this.drawTimerGauge(0);
                            this.setState(12);
                        }
                        GameCanvas.keyLocked = true;
                        GameCanvas.keyLockTime = (int) GameCanvas.clock;
                        this.findPath(0, 0, 4, 6, 3, 1);
                        GameCanvas.refreshGrid = true;
                    }
                }
                if (GameCanvas.keyStates[13] < 0) {
                    GameCanvas.introShown = false;
                    this.setState(14);
                }
                // Time limit: 50 seconds of running timer ends the round unsolved. The panel
                // warning starts at 25 seconds.
                if (GameCanvas.pipeElapsed > 50000 && GameCanvas.pipeStartTime != -1 && GameCanvas.pipeStartTime > 0) {
                    GameCanvas.pipeSolved = false;
                    this.setState(12);
                }
                this.drawOverlay();
                return;
            case 11: {
                if (GameCanvas.needsRedraw) {
                    // A redraw request rebuilds the scene and skips the rest of the frame.
                    this.initLevel();
                    if (!GameCanvas.pipeSolved) {
                        this.initWave();
                    }
                    return;
                }
                int choiceShown = 0;
                // resultTime is taken on the first frame. For a failed round, the choice box
                // appears 2000 ms after it.
                if (!GameCanvas.screenReady) {
                    GameCanvas.screenReady = true;
                    GameCanvas.resultTime = (int) GameCanvas.clock;
                }
                if (GameCanvas.pipeSolved) {
                    this.drawHeader(true, true);
                    GameCanvas.graphics.setClip(1, 11, 130, 43);
                    this.drawFooter();
                    this.drawPanelWithFooter(false, 43, false);
                    if (!GameCanvas.solvedShown) {
                        GameCanvas.solvedShown = true;
                    }
                    if (!GameCanvas.flowStarted) {
                        this.closeCurtain();
                    } else {
                        this.drawCurrentCommand();
                    }
                    // pipeBonus is set to 10 on every frame that shows the solved result.
                    GameCanvas.pipeBonus = 10;
                    if (GameCanvas.keyStates[13] < 0) {
                        GameCanvas.introShown = false;
                        this.setState(14);
                    }
                } else {
                    this.drawWaveTransition();
                    if (this.elapsedSince(GameCanvas.resultTime) > 2000) {
                        GameCanvas.keyLocked = false;
                        choiceShown = 1;
                        GameCanvas.graphics.setClip(0, 0, 132, 176);
                        this.drawChoiceBox(215, true, 156, 2, GameCanvas.choice, -1, 24, 108, 84, true, 0);
                        // The two-entry choice wraps: up from 0 goes to 1, and down from 1 goes to
                        // 0.
                        if (GameCanvas.keyStates[1] < 0) {
                            GameCanvas.choice--;
                            if (GameCanvas.choice < 0) {
                                GameCanvas.choice = 1;
                            }
                        } else if (GameCanvas.keyStates[2] < 0) {
                            GameCanvas.choice = (GameCanvas.choice + 1) % 2;
                        }
                        this.drawCommandQueue(false, false);
                    }
                }
                GameCanvas.graphics.setClip(0, 0, 132, 176);
                if (GameCanvas.pipeSolved) {
                    this.fillRectColored(55, 159, 22, 17, 15850714);
                    this.drawCommandQueue(false, false);
                }
                // Confirm counts only once the choice box is visible, or right away when the board
                // is solved.
                if (GameCanvas.keyStates[5] < 0 && (!GameCanvas.pipeSolved && choiceShown != 0 || GameCanvas.pipeSolved)) {
                    // Choice 0 after a failed round restarts the board. With pipeStartTime at -1,
                    // the state-10 checks for the timer blink, the progress bar and the 50-second
                    // limit all stay off for the retry.
                    if (!GameCanvas.pipeSolved && GameCanvas.choice != 1) {
                        GameCanvas.pipeStartTime = -1;
                        GameCanvas.flowStarted = false;
                        this.setState(10);
                        this.clearVisited();
                        this.findPath(6, 3, 1, 0, 0, 4);
                        this.findPath(0, 0, 4, 6, 3, 1);
                        this.drawHeader(false, false);
                        this.drawPanel(0, false);
                        this.drawAllCells(false);
                    } else {
                        this.clearCommandQueue();
                        GameCanvas.graphics.translate(GameCanvas.graphics.getTranslateX(), GameCanvas.graphics.getTranslateY());
                        this.setState(14);
                    }
                }
                this.drawOverlay();
                return;
            }
            case 12: {
                // State 12 runs for a single frame. It shows the board after revealSolution,
                // paints a fixed two-tone strip and moves on to state 13.
                this.revealSolution();
                this.findPath(0, 0, 4, 6, 3, 1);
                this.drawAllCells(false);
                this.drawGrid(GameCanvas.pipeElapsed);
                this.drawMenuButtons();
                this.clearCommandQueue();
                this.startEffect(0, 0, 99, 0, 3);
                this.drawMenuItem(false, 18);
                GameCanvas.solvedShown = false;
                GameCanvas.flowStarted = false;
                GameCanvas.popupVisible = false;
                GameCanvas.graphics.setClip(106, 123, 12, 23);
                GameCanvas.graphics.setColor(6336728);
                GameCanvas.graphics.fillRect(110, 122, 4, 23);
                GameCanvas.graphics.setColor(11591928);
                GameCanvas.graphics.fillRect(111, 122, 2, 23);
                GameCanvas.graphics.setClip(0, 0, 132, 176);
                this.clearVisited();
                this.setState(13);
                this.drawOverlay();
                return;
            }
            case 13:
                if (GameCanvas.needsRedraw) {
                    this.initLevel();
                    return;
                }
                if (GameCanvas.pipeSolved) {
                    // updateSpinner returns true when it is finished. A second fixed strip is
                    // painted before the switch to the result screen.
                    if (this.updateSpinner()) {
                        GameCanvas.graphics.setColor(6336728);
                        GameCanvas.graphics.fillRect(14, 50, 4, 13);
                        GameCanvas.graphics.setColor(11591928);
                        GameCanvas.graphics.fillRect(15, 50, 2, 13);
                        this.setState(11);
                    }
                    if (GameCanvas.keyStates[13] < 0) {
                        GameCanvas.introShown = false;
                        this.setState(14);
                    }
                } else {
                    this.drawWaveTransition();
                    // A failed round waits on retryRequested, which is set outside this method. It
                    // then opens the result screen with choice 0 preselected and the panel marked
                    // for a redraw.
                    if (GameCanvas.retryRequested) {
                        GameCanvas.pipeSolved = false;
                        GameCanvas.resultTime = (int) GameCanvas.clock;
                        GameCanvas.choice = 0;
                        GameCanvas.panelNormal = false;
                        this.setState(11);
                    }
                }
                this.drawOverlay();
                return;
            case 14:
                GameCanvas.fullRepaint = false;
                // The first frame only draws the loading screen and returns, so the loading screen
                // is visible before the blocking unload below.
                if (!GameCanvas.introShown) {
                    GameCanvas.graphics.setClip(0, 0, 132, 176);
                    GameCanvas.loadingDrawn = false;
                    GameCanvas.loadingPercent = 1;
                    this.drawLoadingScreen(false, false);
                    GameCanvas.introShown = true;
                    return;
                }
                GameCanvas.unloadStage = 0;
                // unloadStep must eventually set unloadStage to -1; until it does, this loop holds
                // the frame.
                while (GameCanvas.unloadStage != -1) {
                    this.unloadStep(false);
                }
                DebugLog.log("AFTER MASSIVE UNLOADING AFTER PIPE GAME");
                this.returnToMap();
                return;
            case 21:
                if (GameCanvas.repaintAll) {
                    GameCanvas.introShown = false;
                }
                if (this.elapsedSince(GameCanvas.stateEnterTime) < 1000) {
                    this.showMessageBox(GloftDEHO.getString(52), true);
                    GameCanvas.introShown = false;
                    return;
                }
                if (!GameCanvas.introShown) {
                    this.drawDialogPanel(101, 230, 15, 102, 13, 103, true, 9);
                    GameCanvas.introShown = true;
                    return;
                }
                if (!GameCanvas.assetsLoaded) {
                    this.loadTomAssets();
                    System.gc();
                    GameCanvas.assetsLoaded = true;
                }
                this.drawDialogPanel(101, 230, 15, 102, 13, 103, false, 9);
                if (GameCanvas.keyStates[5] < 0 && GameCanvas.assetsLoaded) {
                    this.setState(22);
                    // Phase 0 of state 22 measures play from tomStartTime, which resuming from the
                    // pause menu also moves forward.
                    GameCanvas.startTomGame();
                    GameCanvas.tomStartTime = (int) GameCanvas.clock;
                    GameCanvas.fullRepaint = false;
                    return;
                }
                break;
            case 22: {
                if (GameCanvas.tomPhase == 0) {
                    this.updatePlayer(this.elapsedSince(GameCanvas.tomStartTime));
                    this.drawScene(this.elapsedSince(GameCanvas.tomStartTime), true);
                    GameCanvas.graphics.setClip(0, 0, 132, 176);
                    this.drawLives();
                    this.drawTomProgress(this.elapsedSince(GameCanvas.tomStartTime));
                } else if (GameCanvas.tomPhase == 1) {
                    GameCanvas.bannerY = 136;
                    GameCanvas.blinkVisible = true;
                    GameCanvas.graphics.setClip(0, 0, 132, 176);
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 0, 132, 176);
                    this.drawScene(GameCanvas.tomResult, false);
                    GameCanvas.graphics.setClip(0, 0, 132, 176);
                    // Phase 1 counts frames. Frames 0 to 40 show the result sprite and text, and
                    // later frames show the message with a confirm prompt.
                    if (GameCanvas.tomFrame <= 40) {
                        GameCanvas.textRows = 9;
                        GameCanvas.textColumns = 10;
                        this.drawSprites(GameCanvas.graphics, 26, 3, 0, 176, GameCanvas.menuSprites, true);
                        this.drawTextLine(105, 0, 0, true);
                        GameCanvas.textBoxVisible = true;
                        GameCanvas.messageWaiting = false;
                    } else {
                        GameCanvas.messageWaiting = false;
                        this.drawMessage(108, 0);
                        if (GameCanvas.keyStates[5] < 0) {
                            GameCanvas.introShown = false;
                            this.setState(23);
                        }
                        GameCanvas.fonts[0].drawString(GameCanvas.graphics, GloftDEHO.getString(9), 66, 166, 3, 1, true);
                    }
                    this.drawMenuItem(false, 18);
                    GameCanvas.tomFrame++;
                } else if (GameCanvas.tomPhase == 2) {
                    GameCanvas.bannerY = 136;
                    GameCanvas.blinkVisible = true;
                    GameCanvas.graphics.setClip(0, 0, 132, 176);
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 0, 132, 176);
                    this.drawScene(GameCanvas.tomResult, false);
                    GameCanvas.graphics.setClip(0, 0, 132, 176);
                    // Shake sideways first, then let the figure drop down.
                    if (GameCanvas.tomFrame <= 2) {
                        // The shake moves -30, +20, -20, +30 pixels over frames 0 to 9 (three,
                        // two, two and three frames of 10 pixels), so tomX ends where it started.
                        GameCanvas.tomX -= 10;
                    } else if (GameCanvas.tomFrame <= 4) {
                        GameCanvas.tomX += 10;
                    } else if (GameCanvas.tomFrame <= 6) {
                        GameCanvas.tomX -= 10;
                    } else if (GameCanvas.tomFrame <= 9) {
                        GameCanvas.tomX += 10;
                    } else if (GameCanvas.tomY <= 142) {
                        GameCanvas.tomY += 4;
                    } else if (GameCanvas.tomFrame <= 50) {
                        GameCanvas.textRows = 9;
                        GameCanvas.textColumns = 10;
                        this.drawSprites(GameCanvas.graphics, 26, 4, 0, 176, GameCanvas.menuSprites, true);
                        this.drawTextLine(106, 0, 0, true);
                        GameCanvas.messageWaiting = false;
                    } else {
                        this.drawMessage(107, 0);
                        if (GameCanvas.keyStates[5] < 0) {
                            GameCanvas.introShown = false;
                            this.setState(23);
                        }
                        GameCanvas.fonts[0].drawString(GameCanvas.graphics, GloftDEHO.getString(9), 66, 166, 3, 1, true);
                    }
                    this.drawMenuItem(false, 18);
                    GameCanvas.tomFrame++;
                }
                if (GameCanvas.textBoxVisible) {
                    this.drawFooter();
                    this.drawPanelWithFooter(true, 176, true);
                }
                if (GameCanvas.keyStates[13] < 0) {
                    GameCanvas.introShown = false;
                    this.setState(14);
                    return;
                }
                break;
            }
            case 23:
                GameCanvas.fullRepaint = false;
                if (!GameCanvas.introShown) {
                    GameCanvas.graphics.setClip(0, 0, 132, 176);
                    GameCanvas.loadingDrawn = false;
                    GameCanvas.loadingPercent = 0;
                    this.drawLoadingScreen(false, false);
                    GameCanvas.introShown = true;
                    return;
                }
                // State 23 runs updateSlideIn before unloading, as state 60 does.
                this.updateSlideIn();
                GameCanvas.unloadStage = 0;
                while (GameCanvas.unloadStage != -1) {
                    this.unloadStep(false);
                }
                DebugLog.log("AFTER MASSIVE UNLOADING AFTER TOM GAME");
                this.returnToMap();
                return;
            case 29:
                GameCanvas.hintIndex = -1;
                // States 29 and 30 spend one frame starting a transition, in direction 1 or -1.
                // States 31 and 32 then step it until transitionDone.
                this.beginTransition(1);
                if (!GameCanvas.transitionDone) {
                    this.stepTransition(1);
                }
                this.drawTopBar(true, false);
                this.drawFrame(true);
                this.setState(31);
                return;
            case 30:
                this.beginTransition(-1);
                GameCanvas.overlayShown = false;
                GameCanvas.bonusShown = false;
                if (!GameCanvas.screenReady) {
                    GameCanvas.screenReady = true;
                    GameData.paintMap(GameCanvas.graphics);
                }
                if (!GameCanvas.transitionDone) {
                    this.stepTransition(-1);
                }
                GameCanvas.fadeStep = 0;
                this.drawTopBar(true, GameCanvas.topBarHighlighted);
                this.drawFrame(true);
                this.setState(32);
                return;
            case 31:
                if (!GameCanvas.transitionDone) {
                    this.stepTransition(1);
                    // While the transition runs, the top bar is redrawn clipped to the right half
                    // of the 14-pixel strip, and the frame to the left half.
                    GameCanvas.graphics.setClip(66, 0, 66, 14);
                    this.drawTopBar(false, GameCanvas.topBarHighlighted);
                    GameCanvas.graphics.setClip(0, 0, 66, 14);
                    this.drawFrame(false);
                    return;
                }
                // stateEnterTime is stamped here. States 9 and 21 count their 1000 ms message from
                // it.
                GameCanvas.stateEnterTime = (int) GameCanvas.clock;
                GameCanvas.fadeStep = 0;
                this.setState(GameCanvas.targetState);
                return;
            case 32:
                if (!GameCanvas.screenReady) {
                    GameCanvas.screenReady = true;
                    GameData.paintMap(GameCanvas.graphics);
                }
                if (!GameCanvas.transitionDone) {
                    this.stepTransition(-1);
                    GameCanvas.graphics.setClip(66, 0, 66, 14);
                    this.drawTopBar(false, GameCanvas.topBarHighlighted);
                    GameCanvas.graphics.setClip(0, 0, 66, 14);
                    this.drawFrame(false);
                    return;
                }
                GameCanvas.graphics.setClip(0, 14, 132, 148);
                this.setState(GameCanvas.targetState);
                GameCanvas.transitionPending = false;
                GameCanvas.screenReady = false;
                // When the transition completes, screenId takes targetScreen and nextState is
                // cleared to -1.
                GameCanvas.screenId = GameCanvas.targetScreen;
                GameCanvas.nextState = -1;
                GameCanvas.menuEnterTime = (int) GameCanvas.clock;
                GameCanvas.introShown = false;
                return;
            case 45: {
                // autoDialog is indexed by currentNpc - 1, so currentNpc must be 1 or more.
                boolean autoMode = GameCanvas.autoDialog[GameCanvas.currentNpc - 1];
                switch (GameCanvas.screenId) {
                    case 156: {
                        if (!GameCanvas.screenReady) {
                            GameCanvas.messageWaiting = false;
                            GameCanvas.popupVisible = false;
                            GameCanvas.screenReady = true;
                            GameCanvas.choice = 0;
                            this.setToggle(true);
                            GameCanvas.choiceTime = (int) GameCanvas.clock;
                            GameCanvas.autoChoice = -1;
                        }
                        GameData.paintMap(GameCanvas.graphics);
                        GameCanvas.graphics.setClip(0, 0, 132, 176);
                        this.drawTopBar(true, GameCanvas.topBarHighlighted);
                        this.drawFrame(true);
                        if (GameCanvas.autoDialog[GameCanvas.currentNpc - 1]) {
                            this.fillRectColored(0, 14, 132, 15, 0);
                            this.fillRectColored(0, 147, 132, 15, 0);
                            this.drawLetterbox();
                        }
                        this.drawActors();
                        this.drawPortrait(GameCanvas.currentNpc, true);
                        this.drawDialog(GameCanvas.currentNpc, 0, 0, GameCanvas.autoDialog[GameCanvas.currentNpc - 1], true,
                                GameCanvas.autoDialog[GameCanvas.currentNpc - 1]);
                        if (!GameCanvas.autoDialog[GameCanvas.currentNpc - 1] && GameCanvas.keyStates[14] >= 0) {
                            this.drawHint(false);
                        }
                        boolean confirmed = false;
                        int cancelled = 0;
                        // In scripted mode the cursor walks toward autoChoice one step per 500 ms
                        // tick and confirms on the tick where they match. Example: choice 0 and
                        // autoChoice 3 take three moves and confirm at about 2000 ms. An
                        // autoChoice still at -1 on a tick cancels.
                        if (autoMode) {
                            if (GameCanvas.autoChoice == -1) {
                                this.showChoiceCursor(true, true, true);
                                GameCanvas.choiceCursorShown = false;
                            }
                            // Scripted dialogs move the cursor one step every half second.
                            if ((int) (GameCanvas.clock - GameCanvas.choiceTime) >= 500) {
                                if (GameCanvas.autoChoice == -1) {
                                    cancelled = 1;
                                } else if (GameCanvas.autoChoice > GameCanvas.choice) {
                                    GameCanvas.choice++;
                                } else if (GameCanvas.autoChoice < GameCanvas.choice) {
                                    GameCanvas.choice--;
                                } else {
                                    confirmed = true;
                                }
                                GameCanvas.choiceTime = (int) GameCanvas.clock;
                            }
                        } else if (GameCanvas.keyStates[1] < 0 && GameCanvas.choice > 0) {
                            GameCanvas.choice--;
                        } else if (GameCanvas.keyStates[2] < 0 && GameCanvas.choice < 5) {
                            GameCanvas.choice++;
                        } else {
                            confirmed = GameCanvas.keyStates[5] < 0;
                            cancelled = GameCanvas.keyStates[13] < 0 ? 1 : 0;
                        }
                        if (confirmed) {
                            int closeDialog = 1;
                            // A cost of -1 shows the notice and keeps the dialog open.
                            if (this.getChoiceCost(GameCanvas.currentNpc, GameCanvas.choice) == -1) {
                                GameCanvas.noticeShown = true;
                                GameCanvas.noticeTime = (int) GameCanvas.clock;
                                closeDialog = 0;
                            } else {
                                switch (GameCanvas.choice) {
                                    case 0:
                                        this.setState(8);
                                        GameCanvas.dialogMode = 1;
                                        GameCanvas.screenReady = false;
                                        GameCanvas.choiceConfirmed = true;
                                        GameCanvas.screenId = 55;
                                        GameCanvas.nextState = 55;
                                        this.recordChoice(GameCanvas.currentNpc, 10, false);
                                        break;
                                    case 1:
                                        this.selectItem(4, false);
                                        GameCanvas.shopOpened = true;
                                        this.setState(8);
                                        GameCanvas.screenId = 64;
                                        GameCanvas.screenReady = false;
                                        this.recordChoice(GameCanvas.currentNpc, 15, true);
                                        break;
                                    case 2:
                                        // Choices 2 and 4 need the partner actor in state 0.
                                        // Otherwise the dialog stays open, and no notice is shown.
                                        if (GameCanvas.actors[GameCanvas.partnerIndex].state == 0) {
                                            this.setActorAction(GameCanvas.partnerIndex, 20);
                                            this.setState(46);
                                            GameCanvas.screenId = 17;
                                            GameCanvas.screenReady = false;
                                            GameCanvas.actors[GameCanvas.partnerIndex].scripted = true;
                                            GameCanvas.actors[GameCanvas.partnerIndex].action = 8;
                                            GameCanvas.actors[GameCanvas.partnerIndex].actionParam = 3;
                                            // callbackState and callbackScreen name state 45,
                                            // screen 157 as the place to come back to.
                                            GameCanvas.callbackState = 45;
                                            GameCanvas.callbackScreen = 157;
                                            this.recordChoice(GameCanvas.currentNpc, 20, true);
                                            break;
                                        }
                                        closeDialog = 0;
                                        break;
                                    case 3:
                                        this.prepareEvent(5, 0);
                                        this.setState(46);
                                        GameCanvas.screenId = 22;
                                        GameCanvas.screenReady = false;
                                        GameCanvas.callbackState = 45;
                                        GameCanvas.callbackScreen = 157;
                                        this.recordChoice(GameCanvas.currentNpc, 25, true);
                                        break;
                                    case 4:
                                        if (GameCanvas.actors[GameCanvas.partnerIndex].state == 0) {
                                            this.setState(46);
                                            GameCanvas.screenId = 170;
                                            GameCanvas.screenReady = false;
                                            GameCanvas.callbackState = 45;
                                            GameCanvas.callbackScreen = 157;
                                            this.recordChoice(GameCanvas.currentNpc, 30, true);
                                            break;
                                        }
                                        closeDialog = 0;
                                        break;
                                    case 5:
                                        GameCanvas.screenId = 157;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (closeDialog != 0) {
                                this.closeDialog();
                            }
                        } else if (cancelled != 0) {
                            GameCanvas.screenId = 157;
                        }
                        this.updateDialogCursor(confirmed);
                        return;
                    }
                    case 157:
                        // Screen 157 takes two frames: closeDialog runs on the first, and the
                        // return to state 8 on the second.
                        if (!GameCanvas.screenReady) {
                            GameCanvas.screenReady = true;
                            this.closeDialog();
                            return;
                        }
                        this.drawFrame(true);
                        this.setState(8);
                        GameCanvas.dialogEndTime = (int) GameCanvas.clock;
                        GameCanvas.screenId = 53;
                        GameCanvas.screenReady = false;
                        return;
                    default:
                        return;
                }
            }
            case 48:
                switch (GameCanvas.screenId) {
                    case 101:
                        if (!GameCanvas.screenReady) {
                            GameCanvas.graphics.setClip(0, 0, 132, 176);
                            this.fillRectColored(0, 0, 132, 176, 0);
                            GameCanvas.graphics.drawImage(GameCanvas.images[0], 66, 88, 3);
                            if (GameCanvas.titleParts != null) {
                                GameCanvas.titleParts = null;
                            }
                            GameCanvas.titleParts = new Font[13];
                            GloftDEHO.loadPack("/27", 0, false);
                            GloftDEHO.loadPackImages("/27", 3, 1, true);
                            GameCanvas.menuTime = (int) GameCanvas.clock;
                            GameCanvas.screenReady = false;
                            GameCanvas.loadStep = 0;
                            GameCanvas.showLoadingBar = false;
                            GameCanvas.firstLoad = true;
                            GameCanvas.screenId = 102;
                        }
                        break;
                    case 102:
                        if (GameCanvas.repaintAll && GameCanvas.showLoadingBar) {
                            GameCanvas.loadingDrawn = true;
                        }
                        try {
                            // Menu loading is spread over frames, one step per frame. loadStep++
                            // sits inside the try, so a step that throws is tried again on the
                            // next frame rather than skipped.
                            switch (GameCanvas.loadStep) {
                                case 0:
                                    this.loadMenuAssets();
                                    this.loadFont(0, 4);
                                    this.buildGlyphMap(0, GameCanvas.fonts[0]);
                                    break;
                                case 1:
                                    this.loadImage("/6", 2, false);
                                    if (GameCanvas.menuOffsets != null) {
                                        GameCanvas.menuOffsets = null;
                                    }
                                    GameCanvas.menuOffsets = new int[3];
                                    if (GameCanvas.showSplash) {
                                        this.loadImage("/6", 3, false);
                                        this.loadImage("/6", 4, true);
                                    } else {
                                        GloftDEHO.openPack("/33");
                                        GloftDEHO.loadSound(0);
                                        GloftDEHO.loadSound(6);
                                        GloftDEHO.closePack();
                                        System.gc();
                                    }
                                    GloftDEHO.closePack();
                                    GameCanvas.menuIndex = 0;
                                    DebugLog.log("MAIN MENU LOAD ENDED");
                                    break;
                                default:
                                    break;
                            }
                            GameCanvas.loadStep++;
                        } catch (Exception ex) {}
                        if (GameCanvas.showLoadingBar) {
                            // Integer progress: loadStep 1 gives 100 * 1 / 2 / 10 = 5, and
                            // loadStep 2 gives 10.
                            GameCanvas.loadingPercent = 100 * GameCanvas.loadStep / 2 / 10;
                            GameCanvas.graphics.setClip(0, 0, 132, 176);
                            this.drawLoadingScreen(false, false);
                        } else if (GameCanvas.repaintAll) {
                            GameCanvas.graphics.setClip(0, 0, 132, 176);
                            this.fillRectColored(0, 0, 132, 176, 0);
                            GameCanvas.graphics.drawImage(GameCanvas.images[0], 66, 88, 3);
                        }
                        // loadStep reaches 3 one frame after the last real step. With the splash
                        // on, this screen also stays until 3000 ms have passed since menuTime.
                        if (GameCanvas.loadStep >= 3 && (!GameCanvas.showSplash || GameCanvas.clock - GameCanvas.menuTime >= 3000L)) {
                            GameCanvas.screenReady = false;
                            if (GameCanvas.showSplash) {
                                GameCanvas.screenId = 160;
                                GameCanvas.choiceTime = (int) GameCanvas.clock;
                            } else {
                                GameCanvas.screenId = GameCanvas.nextState;
                                if (GameCanvas.screenId == 106) {
                                    this.playMusic(0, 0, 1);
                                }
                                if (GameCanvas.screenId == 109) {
                                    this.prepareLevelList();
                                }
                            }
                        }
                        GameCanvas.fullRepaint = false;
                        break;
                    case 103:
                        if (GameCanvas.repaintAll) {
                            GameCanvas.screenReady = false;
                        }
                        if (!GameCanvas.screenReady) {
                            this.fillRectColored(0, 0, 132, 176, 0);
                            GameCanvas.fonts[0].drawString(GameCanvas.graphics, GloftDEHO.getMenuString(1, 1), 66, 38, 3, 1, true);
                            // Highlight x is 132 * (1 + menuIndex) / 3 - 2, which is 42 for entry
                            // 0 and 86 for entry 1, next to the labels centred at 44 and 88.
                            GameCanvas.graphics.drawImage(GameCanvas.images[2], 132 * (1 + GameCanvas.menuIndex) / 3 - 2, 159, 10);
                            GameCanvas.fonts[0].drawString(GameCanvas.graphics, GloftDEHO.getMenuString(2, 1), 44, 161, 3, 1,
                                    GameCanvas.menuIndex == 0);
                            GameCanvas.fonts[0].drawString(GameCanvas.graphics, GloftDEHO.getMenuString(3, 1), 88, 161, 3, 1,
                                    GameCanvas.menuIndex == 1);
                            GameCanvas.screenReady = true;
                            GameCanvas.flushScreen();
                        }
                        // Left or right toggles between the two entries. Key 5 or 14 takes the
                        // choice, and entry 0 turns sound on.
                        if (GameCanvas.keyStates[3] < 0 || GameCanvas.keyStates[4] < 0) {
                            GameCanvas.menuIndex = (byte) ((GameCanvas.menuIndex + 1) % 2);
                            GameCanvas.screenReady = false;
                        }
                        if (GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[14] >= 0) {
                            break;
                        }
                        this.setToggle(true);
                        GameCanvas.soundEnabled = GameCanvas.menuIndex == 0;
                        this.playMusic(0, 0, 1);
                        GameCanvas.screenReady = false;
                        GameCanvas.screenId = 104;
                        break;
                    case 104: {
                        if (!GameCanvas.screenReady) {
                            this.setToggle(true);
                            GameCanvas.screenReady = true;
                        }
                        GameCanvas.graphics.setClip(0, 0, 132, 176);
                        this.playAnimation(2, 0, GameCanvas.titleParts);
                        this.drawSprites(GameCanvas.graphics, 71, 0, 0, 0, GameCanvas.menuSprites, true);
                        // + binds tighter than &, so the mask applies to metrics[0] plus 2.
                        // Example: a metrics[0] of 10 gives a line height of 12.
                        int lineHeight = 2 + GameCanvas.fonts[0].metrics[0] & 0xff;
                        GameCanvas.graphics.setClip(0, 0, 132, 176);
                        this.drawSprites(GameCanvas.graphics, 69, 0, 66, 78, GameCanvas.menuSprites, true);
                        GameCanvas.menuDirty = false;
                        // Until a confirm or cancel key is pressed, the prompt blinks on a 500 ms
                        // timer.
                        if (GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[13] >= 0) {
                            this.toggleByTimer(500);
                        } else {
                            GameCanvas.blinkVisible = false;
                            GameCanvas.screenReady = false;
                            GameCanvas.screenId = 105;
                        }
                        if (GameCanvas.blinkVisible) {
                            this.fillRectColored(33, 123, 66, lineHeight, 0);
                            GameCanvas.fonts[0].drawString(GameCanvas.graphics, GloftDEHO.getMenuString(5, 1), 66, 134, 33, 1, true);
                        }
                        break;
                    }
                    case 105:
                        if (!GameCanvas.screenReady) {
                            GameCanvas.choice = 0;
                            GameCanvas.menuTime = (int) GameCanvas.clock;
                            GameCanvas.screenReady = true;
                            break;
                        }
                        GameCanvas.graphics.setClip(0, 71, 132, 35);
                        this.playAnimation(2, 0, GameCanvas.titleParts);
                        this.drawSprites(GameCanvas.graphics, 71, 0, 0, 0, GameCanvas.menuSprites, true);
                        GameCanvas.graphics.setClip(0, 0, 132, 176);
                        if (this.isReady(false)) {
                            // The menu opens on entry 1 when progress[0] is 2 or more, and on
                            // entry 0 otherwise.
                            if (GameCanvas.progress[0] >= 2) {
                                GameCanvas.menuIndex = 1;
                            } else {
                                GameCanvas.menuIndex = 0;
                            }
                            GameCanvas.menuLocked = false;
                            GameCanvas.menuEnabled = true;
                            GameCanvas.screenReady = false;
                            GameCanvas.screenId = 106;
                            this.playMusic(0, 0, 1);
                        }
                        break;
                    case 106: {
                        if (GameCanvas.repaintAll) {
                            GameCanvas.screenReady = false;
                        }
                        if (!GameCanvas.screenReady) {
                            GameCanvas.flushScreen();
                            GameCanvas.graphics.setClip(0, 0, 132, 176);
                            GameCanvas.menuDirty = true;
                            GameCanvas.screenReady = true;
                        } else {
                            GameCanvas.graphics.setClip(0, 35, 132, 176);
                        }
                        int hasSave = GameCanvas.progress[0] >= 2 ? 1 : 0;
                        int nextScreen = -1;
                        this.drawSprites(GameCanvas.graphics, 71, 0, 0, 0, GameCanvas.menuSprites, true);
                        // Entries that are not available are skipped while moving through the menu.
                        if (GameCanvas.keyStates[1] < 0) {
                            // Up skips entry 2 and then entry 1, in that order, so one press can
                            // pass both. From 3 with neither available, the cursor lands on 0.
                            // Down checks them in the reverse order. Both ends clamp, at 0 and 6,
                            // without wrapping.
                            GameCanvas.menuIndex--;
                            if (!GloftDEHO.moreGamesEnabled && GameCanvas.menuIndex == 2) {
                                GameCanvas.menuIndex--;
                            }
                            if (hasSave == 0 && GameCanvas.menuIndex == 1) {
                                GameCanvas.menuIndex--;
                            }
                            if (GameCanvas.menuIndex < 0) {
                                GameCanvas.menuIndex = 0;
                            }
                        } else if (GameCanvas.keyStates[2] < 0) {
                            GameCanvas.menuIndex++;
                            if (hasSave == 0 && GameCanvas.menuIndex == 1) {
                                GameCanvas.menuIndex++;
                            }
                            if (!GloftDEHO.moreGamesEnabled && GameCanvas.menuIndex == 2) {
                                GameCanvas.menuIndex++;
                            }
                            if (GameCanvas.menuIndex > 6) {
                                GameCanvas.menuIndex = 6;
                            }
                        } else if (GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[13] < 0) {
                            switch (GameCanvas.menuIndex) {
                                case 0:
                                    // With progress[0] at 2 or more, a new game asks for
                                    // confirmation on screen 165. nextState 0 there means starting
                                    // over instead of quitting.
                                    if (GameCanvas.progress[0] >= 2) {
                                        GameCanvas.choice = 1;
                                        GameCanvas.screenReady = false;
                                        GameCanvas.screenId = 165;
                                        GameCanvas.nextState = 0;
                                    } else {
                                        // Without a stored game, the new game starts at once:
                                        // score and level reset, the loading screen is drawn, and
                                        // resources are released before state 6.
                                        if (!this.hasSavedGame()) {
                                            GameCanvas.continueGame = false;
                                            GameCanvas.totalScore = 0;
                                            GameData.levelIndex = 0;
                                            GameCanvas.loadStep = 0;
                                            GameCanvas.loadingDrawn = false;
                                            GameCanvas.graphics.setClip(0, 0, 132, 176);
                                            GameCanvas.loadingPercent = 0;
                                            this.drawLoadingScreen(true, true);
                                            GameCanvas.loadingDrawn = false;
                                            GloftDEHO.releaseResources();
                                            System.gc();
                                            System.gc();
                                            this.setState(6);
                                            return;
                                        }
                                        GameCanvas.savePromptTarget = 0;
                                        nextScreen = 172;
                                    }
                                    GameCanvas.continueGame = false;
                                    break;
                                case 1:
                                    if (this.hasSavedGame()) {
                                        GameCanvas.savePromptTarget = 1;
                                        nextScreen = 172;
                                        break;
                                    }
                                    GameCanvas.continueGame = false;
                                    nextScreen = 109;
                                    // Going to the level list reads the save. Score and lives come
                                    // from saveData[7] and saveData[6] unless this is the first
                                    // load.
                                    this.loadSaveData();
                                    if (!GameCanvas.firstLoad) {
                                        GameCanvas.savedScore = GameCanvas.saveData[7];
                                        GameCanvas.savedLives = GameCanvas.saveData[6];
                                    }
                                    break;
                                case 2:
                                    if (GloftDEHO.moreGamesEnabled) {
                                        // More-games replaces the title and menu sprite arrays
                                        // with empty ones of the same sizes before handing over to
                                        // screen 158.
                                        if (GameCanvas.titleParts != null) {
                                            GameCanvas.titleParts = null;
                                        }
                                        GameCanvas.titleParts = new Font[13];
                                        if (GameCanvas.menuSprites != null) {
                                            GameCanvas.menuSprites = null;
                                        }
                                        GameCanvas.menuSprites = new Sprite[74];
                                        GloftDEHO.startMoreGames(GloftDEHO.getString(96), 0);
                                        GameCanvas.screenId = 158;
                                        GameCanvas.inMoreGames = true;
                                        GloftDEHO.releaseResources();
                                        System.gc();
                                    }
                                    break;
                                case 3:
                                    nextScreen = 110;
                                    break;
                                case 4:
                                    nextScreen = 112;
                                    GameCanvas.optionsOpened = true;
                                    break;
                                case 5:
                                    nextScreen = 111;
                                    break;
                                // Entry 6 opens the same confirm screen with nextState -1, where
                                // yes ends the application.
                                case 6:
                                    GameCanvas.screenReady = false;
                                    GameCanvas.choice = 1;
                                    GameCanvas.screenId = 165;
                                    GameCanvas.nextState = -1;
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Screen 158 draws itself, so the main menu options are not drawn over it.
                        if (GameCanvas.screenId != 158) {
                            this.drawOptions(GameCanvas.menuDirty);
                        }
                        if (GameCanvas.menuDirty) {
                            GameCanvas.menuDirty = false;
                        }
                        if (nextScreen != -1) {
                            GameCanvas.screenReady = false;
                            GameCanvas.screenId = nextScreen;
                            // Leaving the main menu stops sound slot 0, except when going to help
                            // (110).
                            if (GameCanvas.soundEnabled && GameCanvas.screenId != 110) {
                                GloftDEHO.stopSound(0);
                                System.gc();
                            }
                            if (GameCanvas.screenId == 109) {
                                // The level list frees font pages 2 and 3 before it is built.
                                GameCanvas.fonts[0].pageImages[2] = null;
                                GameCanvas.fonts[0].pageImages[3] = null;
                                System.gc();
                                this.prepareLevelList();
                            }
                            GameCanvas.menuTime = (int) GameCanvas.clock;
                        }
                        break;
                    }
                    case 108:
                        // Screen 108 returns to the main menu over two frames: restoreMenu runs
                        // first, then the font is reloaded and screen 106 is set.
                        if (!GameCanvas.screenReady) {
                            GameCanvas.menuTime = (int) GameCanvas.clock;
                            GameCanvas.screenReady = true;
                            this.restoreMenu();
                            break;
                        }
                        if (GameCanvas.progress[0] >= 2) {
                            GameCanvas.menuIndex = 1;
                        } else {
                            GameCanvas.menuIndex = 0;
                        }
                        this.loadFont(0, 4);
                        this.buildGlyphMap(0, GameCanvas.fonts[0]);
                        GameCanvas.screenReady = false;
                        GameCanvas.menuDirty = true;
                        GameCanvas.screenId = 106;
                        this.playMusic(0, 0, 1);
                        break;
                    case 109:
                        if (!GameCanvas.screenReady) {
                            this.setToggle(true);
                            GameCanvas.listScroll = 0;
                            GameCanvas.listDirty = true;
                            GameCanvas.screenReady = true;
                            this.initLevelSelect();
                        }
                        if (GameCanvas.keyStates[14] < 0) {
                            GameCanvas.subMenuActive = false;
                            GameCanvas.screenReady = false;
                            GameCanvas.screenId = 108;
                        }
                        // drawLevelList returns true once a level is chosen, and loading then
                        // starts in state 6.
                        if (this.drawLevelList(true, -1, false)) {
                            GameCanvas.loadStep = 0;
                            GameCanvas.loadingDrawn = false;
                            this.setState(6);
                        }
                        break;
                    case 110:
                        if (!GameCanvas.screenReady) {
                            GameCanvas.menuIndex = 0;
                            GameCanvas.pageIndex = 0;
                            GameCanvas.screenReady = true;
                        }
                        this.updateHelp();
                        if (GameCanvas.keyStates[14] < 0) {
                            this.restoreMenu();
                            GameCanvas.subMenuActive = false;
                            GameCanvas.screenReady = false;
                            GameCanvas.screenId = 108;
                        }
                        break;
                    case 111:
                        if (!GameCanvas.screenReady) {
                            GameCanvas.screenReady = true;
                            GameCanvas.scrollPos = 47;
                            GameCanvas.menuTime = (int) GameCanvas.clock;
                            GameCanvas.subMenuActive = false;
                        }
                        this.updateAbout();
                        if (GameCanvas.keyStates[14] < 0) {
                            this.restoreMenu();
                            GameCanvas.subMenuActive = false;
                            GameCanvas.screenReady = false;
                            GameCanvas.screenId = 108;
                        }
                        break;
                    case 112:
                        if (!GameCanvas.screenReady) {
                            GameCanvas.menuIndex = 0;
                            GameCanvas.pageIndex = 0;
                            GameCanvas.screenReady = true;
                        }
                        this.updateOptions();
                        if (GameCanvas.keyStates[14] < 0) {
                            this.restoreMenu();
                            GameCanvas.subMenuActive = false;
                            GameCanvas.screenReady = false;
                            GameCanvas.screenId = 108;
                        }
                        break;
                    case 158: {
                        int key = 0;
                        // Keys are mapped to codes for the more-games screen: 5 for confirm or
                        // cancel, 1 to 4 for directions, and 6 for key 14. A true return leaves
                        // for screen 105.
                        if (GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[13] >= 0) {
                            if (GameCanvas.keyStates[3] < 0) {
                                key = 3;
                            } else if (GameCanvas.keyStates[4] < 0) {
                                key = 4;
                            } else if (GameCanvas.keyStates[2] < 0) {
                                key = 2;
                            } else if (GameCanvas.keyStates[1] < 0) {
                                key = 1;
                            } else if (GameCanvas.keyStates[14] < 0) {
                                key = 6;
                            }
                        } else {
                            key = 5;
                        }
                        if (GloftDEHO.moreGamesInput(key)) {
                            GameCanvas.screenReady = false;
                            GameCanvas.screenId = 105;
                            System.gc();
                            break;
                        }
                        GloftDEHO.paintMoreGames(GameCanvas.graphics);
                        break;
                    }
                    case 160:
                        this.fillRectColored(0, 0, 132, 176, 0);
                        GameCanvas.graphics.drawImage(GameCanvas.images[3], 68, 65, 3);
                        GameCanvas.graphics.drawImage(GameCanvas.images[4], 66, 58 + GameCanvas.images[3].getHeight() + 7, 17);
                        // Each splash page stays for at least 1000 ms. After that, confirm skips
                        // it, and at 3000 ms it moves on by itself.
                        if (GameCanvas.clock - GameCanvas.choiceTime < 3000L
                                && (GameCanvas.keyStates[5] >= 0 || GameCanvas.clock - GameCanvas.choiceTime < 1000L)) {
                            break;
                        }
                        GameCanvas.choiceTime = (int) GameCanvas.clock;
                        GameCanvas.screenId = 161;
                        GameCanvas.flushScreen();
                        break;
                    case 161:
                        this.fillRectColored(0, 0, 132, 176, 0);
                        GameCanvas.fonts[0].drawString(GameCanvas.graphics,
                                this.wrapText(0, GloftDEHO.getMenuString(46, 1), 116, false), 66, 88, 3, 1, false);
                        if (GameCanvas.clock - GameCanvas.choiceTime < 3000L
                                && (GameCanvas.keyStates[5] >= 0 || GameCanvas.clock - GameCanvas.choiceTime < 1000L)) {
                            break;
                        }
                        // The splash images are dropped once both pages have been shown.
                        GameCanvas.images[0] = null;
                        GameCanvas.images[3] = null;
                        GameCanvas.images[4] = null;
                        GameCanvas.screenId = 103;
                        GameCanvas.screenReady = false;
                        GameCanvas.menuIndex = 1;
                        GameCanvas.flushScreen();
                        break;
                    case 162:
                        GameCanvas.currentLevel = -1;
                        this.loadSaveData();
                        // When loadSaveData leaves currentLevel at -1, the level list opens
                        // directly. Otherwise the unlock pages are shown first.
                        if (GameCanvas.currentLevel != -1) {
                            GameCanvas.bannerFrame = 2;
                            GameCanvas.unlockMusicPlayed = false;
                            this.startSlide(35);
                            GameCanvas.screenId = 163;
                        } else {
                            this.prepareLevelList();
                            GameCanvas.screenId = 109;
                        }
                        GameCanvas.screenReady = false;
                        break;
                    case 163: {
                        this.drawLevelList(GameCanvas.screenReady, GameCanvas.unlockedLevels[GameCanvas.unlockPage], false);
                        this.drawBanner(GameCanvas.bannerFrame, 103, 17);
                        this.fillRectColored(0, 62, 132, 2, 16777215);
                        if (GameCanvas.screenReady) {
                            GameCanvas.fonts[0].drawString(GameCanvas.graphics,
                                    this.wrapText(0, GloftDEHO.getMenuString(7, 1), 96, false), 35, 55, 6, 0, false);
                        }
                        if (!GameCanvas.screenReady) {
                            if (this.isSlideDone(35)) {
                                GameCanvas.screenReady = true;
                                GameCanvas.bannerFrame = 0;
                                GameCanvas.menuTime = (int) GameCanvas.clock;
                                if (!GameCanvas.unlockMusicPlayed) {
                                    GameCanvas.unlockMusicPlayed = true;
                                    this.playMusic(6, 0, 1);
                                }
                            }
                            break;
                        }
                        if (GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[13] >= 0) {
                            break;
                        }
                        // unlockedLevels has 5 entries. Paging stops after the last one or at the
                        // first zero entry.
                        GameCanvas.unlockPage++;
                        if (GameCanvas.unlockPage > GameCanvas.unlockedLevels.length - 1
                                || GameCanvas.unlockedLevels[GameCanvas.unlockPage] == 0) {
                            this.prepareLevelList();
                            GameCanvas.screenId = 109;
                        }
                        GameCanvas.screenReady = false;
                        break;
                    }
                    case 165:
                        if (GameCanvas.repaintAll) {
                            GameCanvas.screenReady = false;
                            GameCanvas.choice = 1;
                        }
                        if (!GameCanvas.screenReady) {
                            GameCanvas.screenReady = true;
                            GameCanvas.menuDirty = true;
                        }
                        this.drawExitConfirm();
                        // choice defaults to 1, and only choice 0 acts.
                        if (GameCanvas.keyStates[5] < 0) {
                            if (GameCanvas.choice == 0) {
                                // nextState -1 means quit. Any other value starts a new game with
                                // progress reset.
                                if (GameCanvas.nextState != -1) {
                                    GameCanvas.totalScore = 0;
                                    GameData.levelIndex = 0;
                                    GameCanvas.loadStep = 0;
                                    GameCanvas.loadingDrawn = false;
                                    GameCanvas.graphics.setClip(0, 0, 132, 176);
                                    GameCanvas.loadingPercent = 0;
                                    this.drawLoadingScreen(true, true);
                                    GameCanvas.loadingDrawn = false;
                                    GloftDEHO.releaseResources();
                                    System.gc();
                                    this.resetProgress();
                                    System.gc();
                                    System.gc();
                                    GameCanvas.state = 6;
                                    return;
                                }
                                GloftDEHO.instance.destroyApp(true);
                                break;
                            }
                            GameCanvas.screenReady = false;
                            GameCanvas.screenId = 108;
                        }
                        break;
                    case 169: {
                        if (!GameCanvas.screenReady) {
                            GameCanvas.currentLevel = GameData.levelIndex;
                            this.showLevel(GameCanvas.currentLevel + 1);
                            GameCanvas.screenReady = true;
                            GameCanvas.levelScreenDone = false;
                            GameCanvas.levelScreenTime = (int) GameCanvas.clock;
                            GameCanvas.menuLocked = false;
                            GameCanvas.menuEnabled = true;
                            GameCanvas.levelScreenReady = false;
                            this.clearCommandQueue();
                        }
                        this.drawLevelList(GameCanvas.screenReady, GameCanvas.currentLevel + 1, true);
                        // The same text is drawn twice, one pixel apart, as shadow and face.
                        GameCanvas.fonts[0].drawString(GameCanvas.graphics, GloftDEHO.getString(297), 67, 50, 17, 0, true);
                        GameCanvas.fonts[0].drawString(GameCanvas.graphics, GloftDEHO.getString(297), 66, 49, 17, 1, true);
                        // Leaving needs both levelScreenReady, which is set outside this method,
                        // and a confirm or cancel press.
                        if (GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[13] >= 0 || !GameCanvas.levelScreenReady) {
                            break;
                        }
                        GameCanvas.screenId = 162;
                        break;
                    }
                    case 172:
                        if (GameCanvas.repaintAll) {
                            GameCanvas.screenReady = false;
                            GameCanvas.choice = 1;
                        }
                        if (!GameCanvas.screenReady) {
                            GameCanvas.screenReady = true;
                            GameCanvas.menuDirty = true;
                        }
                        this.drawConfirm(316);
                        if (GameCanvas.keyStates[5] < 0) {
                            if (GameCanvas.choice == 0) {
                                // Choice 0 continues the stored game. Any other choice clears the
                                // game state and goes on by savePromptTarget: 1 leads to the level
                                // list, and anything else to a new game from level 0.
                                GameCanvas.continueGame = true;
                                GameCanvas.loadStep = 0;
                                GameCanvas.loadingDrawn = false;
                                this.setState(6);
                                break;
                            }
                            this.resetGameState();
                            GameCanvas.continueGame = false;
                            if (GameCanvas.savePromptTarget == 1) {
                                GameCanvas.screenReady = false;
                                GameCanvas.screenId = 109;
                                this.loadSaveData();
                                if (!GameCanvas.firstLoad) {
                                    GameCanvas.savedScore = GameCanvas.saveData[7];
                                    GameCanvas.savedLives = GameCanvas.saveData[6];
                                }
                                if (GameCanvas.soundEnabled) {
                                    GloftDEHO.stopSound(0);
                                    GloftDEHO.unloadSound(0);
                                    GloftDEHO.unloadSound(6);
                                    System.gc();
                                }
                                GameCanvas.fonts[0].pageImages[2] = null;
                                GameCanvas.fonts[0].pageImages[3] = null;
                                System.gc();
                                this.prepareLevelList();
                                GameCanvas.menuTime = (int) GameCanvas.clock;
                                break;
                            }
                            GameCanvas.totalScore = 0;
                            GameData.levelIndex = 0;
                            GameCanvas.loadStep = 0;
                            GameCanvas.loadingDrawn = false;
                            GameCanvas.graphics.setClip(0, 0, 132, 176);
                            GameCanvas.loadingPercent = 0;
                            this.drawLoadingScreen(true, true);
                            GameCanvas.loadingDrawn = false;
                            GloftDEHO.releaseResources();
                            System.gc();
                            this.setState(6);
                        }
                        break;
                    default:
                        break;
                }
                this.drawSoftkeys();
                // Key sequence on the menus that opens the level select screen.
                if (GameCanvas.keyStates[1] < 0 && GameCanvas.cheatStep == 0 || GameCanvas.keyStates[6] < 0 && GameCanvas.cheatStep == 1
                        || GameCanvas.keyStates[6] < 0 && GameCanvas.cheatStep == 2 || GameCanvas.keyStates[4] < 0 && GameCanvas.cheatStep == 3
                        || GameCanvas.keyStates[2] < 0 && GameCanvas.cheatStep == 4 || GameCanvas.keyStates[6] < 0 && GameCanvas.cheatStep == 5) {
                    // The sequence is keys 1, 6, 6, 4, 2, 6. A wrong key does not reset it; only
                    // key 11 does. At step 6, key 3 opens the level select and key 6 sets
                    // cheatActive.
                    GameCanvas.cheatStep++;
                    return;
                }
                if (GameCanvas.keyStates[3] < 0 && GameCanvas.cheatStep == 6) {
                    GameCanvas.levelSelect = 0;
                    this.setState(50);
                    return;
                }
                if (GameCanvas.keyStates[6] < 0 && GameCanvas.cheatStep == 6) {
                    GameCanvas.cheatActive = true;
                    return;
                }
                if (GameCanvas.keyStates[11] < 0) {
                    GameCanvas.cheatStep = 0;
                    return;
                }
                break;
            case 49:
                if (GameCanvas.repaintAll) {
                    // On a full repaint, the map and bars are drawn behind the pause screens only
                    // when resuming to state 8. Otherwise the screen is cleared to black.
                    if (GameCanvas.resumeInfo[0] == 8) {
                        GameData.paintMap(GameCanvas.graphics);
                        this.drawFrame(!GameCanvas.topBarHidden);
                        this.drawTopBar(!GameCanvas.topBarHidden, GameCanvas.topBarHighlighted);
                    } else {
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.graphics.setClip(0, 0, 132, 176);
                        GameCanvas.graphics.fillRect(0, 0, 132, 176);
                    }
                }
                switch (GameCanvas.screenId) {
                    case 113:
                        if (!GameCanvas.screenReady) {
                            // Entering the pause menu stamps pauseTime and folds a running play
                            // time (playTimeStart above 0) into playTime.
                            GameCanvas.pauseTime = (int) GameCanvas.clock;
                            if (GameCanvas.playTimeStart > 0) {
                                GameCanvas.playTime += this.elapsedSince(GameCanvas.playTimeStart);
                                GameCanvas.playTimeStart = 0;
                            }
                            GameCanvas.needsRedraw = true;
                            GameCanvas.menuIndex = 0;
                            GameCanvas.screenReady = true;
                            GameCanvas.needsRedraw = true;
                        }
                        this.drawPauseMenu();
                        GameCanvas.previousMenuIndex = GameCanvas.menuIndex;
                        if (GameCanvas.keyStates[1] < 0) {
                            GameCanvas.menuIndex--;
                            if (GameCanvas.menuIndex < 0) {
                                GameCanvas.menuIndex = 3;
                            }
                            GameCanvas.needsRedraw = true;
                            break;
                        }
                        if (GameCanvas.keyStates[2] < 0) {
                            GameCanvas.menuIndex = (byte) ((GameCanvas.menuIndex + 1) % 4);
                            GameCanvas.needsRedraw = true;
                            break;
                        }
                        if (GameCanvas.keyStates[5] < 0) {
                            switch (GameCanvas.menuIndex) {
                                case 0:
                                    GameCanvas.screenReady = false;
                                    // Resume restores state, screen, screenReady and menuIndex
                                    // from resumeInfo.
                                    GameCanvas.menuIndex = (byte) GameCanvas.resumeInfo[3];
                                    GameCanvas.screenReady = GameCanvas.resumeInfo[2] == 1;
                                    GameCanvas.screenId = GameCanvas.resumeInfo[1];
                                    this.setState(GameCanvas.resumeInfo[0]);
                                    GameCanvas.flushScreen();
                                    GameCanvas.needsRedraw = true;
                                    // Resuming into state 35 starts at screen 91 with all trigger
                                    // and enemy flags cleared, and retryCount is reduced by one if
                                    // it is above 0.
                                    if (GameCanvas.state == 35) {
                                        GameCanvas.screenId = 91;
                                        for (int i = 0; i < GameCanvas.triggerFlags.length; i++) {
                                            GameCanvas.triggerFlags[i] = false;
                                        }
                                        for (int i = 0; i < GameCanvas.enemyFlags.length; i++) {
                                            GameCanvas.enemyFlags[i] = false;
                                        }
                                        if (GameCanvas.retryCount > 0) {
                                            GameCanvas.retryCount--;
                                        }
                                    }
                                    if (GameCanvas.soundEnabled) {
                                        System.err.println("====" + GloftDEHO.playingSounds[0] + "   " + GameCanvas.levelSound);
                                        // Sound slot 0 is resumed only if it still holds the
                                        // level's sound.
                                        if (GloftDEHO.playingSounds[0] == GameCanvas.levelSound && GameCanvas.levelSound != -1) {
                                            GloftDEHO.resumeSound(0);
                                            System.err.println("INGAME_MENU.ACTION_RESUME");
                                        }
                                    }
                                    // Time spent in the pause menu does not count for the running timers.
                                    GameCanvas.playTime += this.elapsedSince(GameCanvas.pauseTime);
                                    GameCanvas.playTimeStart = (int) GameCanvas.clock;
                                    // Timer starts move forward by the pause length. Example:
                                    // after a 4000 ms pause, a running pipeStartTime moves 4000
                                    // later and pipeElapsed carries on from where it stopped.
                                    GameCanvas.tomStartTime += this.elapsedSince(GameCanvas.pauseTime);
                                    GameCanvas.pipeStartTime += this.elapsedSince(GameCanvas.pauseTime);
                                    GameCanvas.timerStart += this.elapsedSince(GameCanvas.pauseTime);
                                    return;
                                case 1:
                                    // Actors whose bit in actorFlags is clear get their first
                                    // sprite reset to animation 0. Flag bit i belongs to actors[i
                                    // + 1].
                                    if (GameCanvas.actorFlags != null) {
                                        for (int i = 0; i < GameCanvas.actorCount; i++) {
                                            if (!this.isBitSet(GameCanvas.actorFlags, i)) {
                                                Sprite sprite;
                                                (sprite = GameCanvas.sprites[GameCanvas.actors[i + 1].spriteIndices[0]]).setAnimation(0);
                                            }
                                        }
                                    }
                                    GameCanvas.choice = 1;
                                    // menuIndex -1 and -2 tell screen 168 what a yes means: -1
                                    // returns to the main menu, and -2 quits.
                                    GameCanvas.menuIndex = -1;
                                    GameCanvas.screenId = 168;
                                    break;
                                case 2:
                                    GameCanvas.screenReady = false;
                                    GameCanvas.screenId = 167;
                                    break;
                                case 3:
                                    GameCanvas.menuIndex = -2;
                                    GameCanvas.choice = 1;
                                    GameCanvas.screenId = 168;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 114:
                        if (!GameCanvas.screenReady) {
                            this.beginTransition(1);
                            GameCanvas.screenReady = true;
                            GameCanvas.transitionDone = false;
                        }
                        if (!GameCanvas.transitionDone) {
                            this.stepTransition(1);
                            GameCanvas.graphics.setClip(0, 0, 132, 176);
                            this.drawTopBar(false, GameCanvas.topBarHighlighted);
                            this.drawFrame(false);
                            break;
                        }
                        GameCanvas.screenReady = false;
                        GameCanvas.screenId = 113;
                        break;
                    case 167:
                        if (!GameCanvas.screenReady) {
                            GameCanvas.menuIndex = 0;
                            GameCanvas.pageIndex = 0;
                            GameCanvas.screenReady = true;
                            GameCanvas.needsRedraw = true;
                        }
                        this.drawPauseMenu();
                        GameCanvas.previousMenuIndex = GameCanvas.menuIndex;
                        if (GameCanvas.keyStates[1] < 0) {
                            GameCanvas.menuIndex--;
                            if (GameCanvas.menuIndex < 0) {
                                GameCanvas.menuIndex = 2;
                            }
                            break;
                        }
                        if (GameCanvas.keyStates[2] < 0) {
                            GameCanvas.menuIndex = (byte) ((GameCanvas.menuIndex + 1) % 3);
                            break;
                        }
                        if (GameCanvas.keyStates[5] < 0 && GameCanvas.menuIndex == 2) {
                            GameCanvas.screenReady = false;
                            GameCanvas.menuIndex = (byte) GameCanvas.resumeInfo[3];
                            GameCanvas.screenReady = GameCanvas.resumeInfo[2] == 1;
                            GameCanvas.screenId = GameCanvas.resumeInfo[1];
                            this.setState(GameCanvas.resumeInfo[0]);
                            GameCanvas.flushScreen();
                            GameCanvas.needsRedraw = true;
                            if (GameCanvas.soundEnabled) {
                                // If the level sound is no longer in slot 0, sound 7 is started
                                // again, but only for the listed states and screens.
                                int resumedState = GameCanvas.resumeInfo[0];
                                if (GloftDEHO.playingSounds[0] == GameCanvas.levelSound && GameCanvas.levelSound != -1) {
                                    GloftDEHO.resumeSound(0);
                                } else if (resumedState == 35 || resumedState == 8 && GameCanvas.gameMode == 9
                                        || resumedState == 33 && GameCanvas.screenId != 39 && GameCanvas.screenId != 46
                                        && GameCanvas.screenId != 99 && GameCanvas.screenId != 100 && GameCanvas.screenId != 47
                                        && GameCanvas.screenId != 48 && GameCanvas.screenId != 88 && GameCanvas.screenId != 90
                                        && GameCanvas.screenId != 89
                                        || resumedState == 34 && GameCanvas.screenId != 153 && GameCanvas.screenId != 154
                                        && GameCanvas.screenId != 85 && GameCanvas.screenId != 86 && GameCanvas.screenId != 146) {
                                    GloftDEHO.playSound(7, 0, 1000);
                                }
                            }
                            GameCanvas.playTime += this.elapsedSince(GameCanvas.pauseTime);
                            GameCanvas.playTimeStart = (int) GameCanvas.clock;
                            GameCanvas.tomStartTime += this.elapsedSince(GameCanvas.pauseTime);
                            GameCanvas.pipeStartTime += this.elapsedSince(GameCanvas.pauseTime);
                            GameCanvas.timerStart += this.elapsedSince(GameCanvas.pauseTime);
                        }
                        break;
                    case 168:
                        if (GameCanvas.repaintAll) {
                            GameCanvas.choice = 1;
                        }
                        this.drawExitConfirm();
                        if (GameCanvas.keyStates[5] < 0) {
                            if (GameCanvas.choice == 0) {
                                if (GameCanvas.menuIndex == -1) {
                                    GameCanvas.graphics.setClip(0, 0, 132, 176);
                                    GameCanvas.loadingDrawn = false;
                                    GameCanvas.loadingPercent = 0;
                                    this.drawLoadingScreen(false, false);
                                    // When unloadStage is already -1, this press only sets it to
                                    // 0, and the unload runs on a later confirm.
                                    if (GameCanvas.unloadStage == -1) {
                                        GameCanvas.unloadStage = 0;
                                        break;
                                    }
                                    // Unload stages 0 to 7 run in order, and the loading screen is
                                    // redrawn after each one.
                                    for (int stage = 0; stage <= 7; stage++) {
                                        GameCanvas.unloadStage = (byte) stage;
                                        this.unloadStep(false);
                                        this.drawLoadingScreen(false, false);
                                    }
                                    GloftDEHO.loadPack("/27", 0, false);
                                    GloftDEHO.loadPackImages("/27", 3, 1, true);
                                    GameCanvas.showSplash = false;
                                    GameCanvas.screenReady = false;
                                    GameCanvas.showLoadingBar = true;
                                    GameCanvas.loadStep = 0;
                                    // The main menu is reloaded through screen 102 with the
                                    // loading bar shown, and screen 106 opens afterwards.
                                    GameCanvas.nextState = 106;
                                    GameCanvas.screenId = 102;
                                    this.clearCommandQueue();
                                    if (GameCanvas.hintData != null) {
                                        this.updateSlideIn();
                                    }
                                    this.setState(48);
                                    GameCanvas.levelSelect = -1;
                                    GameCanvas.cheatStep = 0;
                                    return;
                                }
                                GloftDEHO.instance.destroyApp(true);
                                break;
                            }
                            GameCanvas.screenId = 113;
                            GameCanvas.menuIndex = 0;
                            GameCanvas.screenReady = false;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 50:
                GameCanvas.graphics.setColor(16777215);
                GameCanvas.graphics.setClip(0, 0, 132, 176);
                GameCanvas.graphics.fillRect(0, 0, 132, 176);
                GameCanvas.fonts[0].drawText(GameCanvas.graphics, "SELECT THE LEVEL", 66, 0, 17, 0);
                // 24 levels are shown in two columns of 12, 8 pixels apart. Example: level index
                // 12 is drawn at x 76, y 10.
                for (int level = 0; level < 24; level++) {
                    int x;
                    int y;
                    if (level < 12) {
                        x = 10;
                        y = 10 + level * 8;
                    } else {
                        x = 76;
                        y = 10 + (level - 12) * 8;
                    }
                    if (level == GameCanvas.levelSelect) {
                        GameCanvas.fonts[0].drawText(GameCanvas.graphics, "LEVEL " + String.valueOf(level + 1), x, y, 20, 2);
                    } else {
                        GameCanvas.fonts[0].drawText(GameCanvas.graphics, "LEVEL " + String.valueOf(level + 1), x, y, 20, 0);
                    }
                }
                if (GameCanvas.keyStates[1] < 0 && GameCanvas.levelSelect > 0) {
                    GameCanvas.levelSelect--;
                    return;
                }
                if (GameCanvas.keyStates[2] < 0 && GameCanvas.levelSelect < 23) {
                    GameCanvas.levelSelect++;
                    return;
                }
                // Confirm starts the selected level with the game state reset.
                if (GameCanvas.keyStates[5] < 0) {
                    GameCanvas.continueGame = false;
                    this.resetGameState();
                    GameCanvas.loadStep = 0;
                    GameData.levelIndex = GameCanvas.levelSelect;
                    GameCanvas.loadingDrawn = false;
                    this.setState(6);
                    return;
                }
                break;
            case 58: {
                int showIntro = 0;
                if (GameCanvas.repaintAll) {
                    GameCanvas.introShown = false;
                }
                if (!GameCanvas.introShown) {
                    this.drawDialogPanel(217, 229, 15, 218, -1, -1, true, 9);
                    GameCanvas.introShown = true;
                } else {
                    if (!GameCanvas.assetsLoaded) {
                        this.loadSaloonAssets(24);
                        // The current screenId is kept in savedScreenId before the round takes
                        // screenId over.
                        GameCanvas.savedScreenId = GameCanvas.screenId;
                        GameCanvas.assetsLoaded = true;
                        GameCanvas.screenId = 147;
                        GameCanvas.minigameState[0] = 0;
                        GameCanvas.minigameState[1] = 0;
                        GameCanvas.minigameState[6] = 0;
                    } else {
                        showIntro = 1;
                    }
                    if (GameCanvas.assetsLoaded && GameCanvas.keyStates[5] < 0) {
                        this.setState(59);
                        GameCanvas.introShown = false;
                        GameCanvas.screenReady = false;
                        GameCanvas.markerX = -10000;
                        GameCanvas.markerY = -10000;
                        this.initSaloonScene(0);
                        showIntro = 0;
                        GameCanvas.fullRepaint = false;
                    }
                }
                if (showIntro != 0) {
                    this.drawDialogPanel(217, 229, 15, 218, -1, -1, false, 9);
                    GameCanvas.minigameState[1] += 16;
                    return;
                }
                break;
            }
            case 59: {
                GameCanvas.fullRepaint = false;
                if (GameCanvas.minigameState[6] > 0) {
                    this.fillRectColored(0, 0, 132, 176, 0);
                }
                GameCanvas.graphics.translate(0, -14);
                GameCanvas.graphics.setClip(0, 0, 132, 176);
                int baseIndex = GameData.findActor(1, 0);
                Sprite baseSprite = GameData.actorSprites[baseIndex];
                int topIndex = GameData.findActor(2, 0);
                Sprite topSprite = GameData.actorSprites[topIndex];
                int extraIndex = GameData.findActor(3, 0);
                Sprite extraSprite = GameData.actorSprites[extraIndex];
                if (GameCanvas.minigameState[6] > 0) {
                    GameData.paintMap(GameCanvas.graphics);
                    GameCanvas.fullRepaint = true;
                }
                GameCanvas.graphics.translate(0, -14);
                // Meter position from the balance offset: -127..127 maps to 1..127, because Java
                // division truncates (-127 / 2 = -63, +64 gives 1), and an offset of 0 sits at the
                // centre, 64.
                int meterPos = GameCanvas.minigameState[2] / 2 + 64;
                switch (GameCanvas.screenId) {
                    case 147: {
                        if (GameCanvas.minigameState[6] <= 2) {
                            // Intro sub-steps in minigameState[6]: 0 resets the round and lines
                            // the top and extra sprites up with the base, 1 waits a frame, 2 shows
                            // the rules until confirm, and 3 and up run the countdown.
                            if (GameCanvas.minigameState[6] == 0) {
                                GameCanvas.messageWaiting = false;
                                GameCanvas.minigameState[1] = 0;
                                GameCanvas.minigameState[0] = 0;
                                GameCanvas.minigameState[2] = 0;
                                GameCanvas.minigameState[5] = 1;
                                GameCanvas.minigameState[7] = 0;
                                GameCanvas.minigameState[8] = 0;
                                GameCanvas.minigameState[9] = 0;
                                GameCanvas.minigameState[12] = 200;
                                GameCanvas.textBoxVisible = false;
                                GameData.cameraX = -1000;
                                GameData.cameraY = -1000;
                                baseSprite.setAnimation(1);
                                topSprite.setAnimation(baseSprite.animation + 3);
                                topSprite.posX = baseSprite.posX;
                                topSprite.posY = baseSprite.posY;
                                GameData.actorInfo[topIndex][1] = GameData.actorInfo[baseIndex][1];
                                GameData.actorInfo[topIndex][2] = GameData.actorInfo[baseIndex][2];
                                extraSprite.setAnimation(baseSprite.animation);
                                extraSprite.posX = baseSprite.posX;
                                extraSprite.posY = baseSprite.posY;
                                GameData.actorInfo[extraIndex][1] = GameData.actorInfo[baseIndex][1];
                                GameData.actorInfo[extraIndex][2] = GameData.actorInfo[baseIndex][2];
                                GameCanvas.minigameState[6]++;
                                break;
                            }
                            if (GameCanvas.minigameState[6] == 1) {
                                GameCanvas.minigameState[6]++;
                                break;
                            }
                            GameCanvas.messageWaiting = false;
                            this.drawMessage(220, 0);
                            if (GameCanvas.keyStates[5] < 0) {
                                GameCanvas.minigameState[6]++;
                                GameCanvas.minigameTime = GameCanvas.clock;
                            }
                            break;
                        }
                        // Countdown captions before the round starts.
                        int step = GameCanvas.minigameState[6] - 1;
                        GameCanvas.messageWaiting = false;
                        this.drawCaption(221 + step - 2, 0, 0, true);
                        long elapsed = GameCanvas.clock - GameCanvas.minigameTime;
                        // With minigameState[6] at 3 or more, step is 2 or more, so each caption
                        // lasts 700 ms. Captions 221 to 223 show in turn, and step 5 draws 224 on
                        // the frame that starts the round.
                        if (step != 1 && elapsed >= 700L || elapsed >= 1500L) {
                            GameCanvas.minigameState[6]++;
                            GameCanvas.minigameTime = GameCanvas.clock;
                        }
                        if (step > 4) {
                            GameCanvas.screenId = 150;
                        }
                        break;
                    }
                    case 148:
                    case 149:
                        if (GameCanvas.screenId == 148) {
                            GameCanvas.textBoxVisible = true;
                        } else {
                            GameCanvas.textBoxVisible = false;
                        }
                        if (GameCanvas.clock - GameCanvas.minigameTime > 1000L) {
                            GameCanvas.messageWaiting = false;
                            if (GameCanvas.screenId == 149) {
                                this.drawMessage(226, 0);
                            } else {
                                this.drawMessage(225, 0);
                            }
                            if (GameCanvas.keyStates[5] < 0) {
                                this.setState(60);
                            }
                        }
                        if (GameCanvas.screenId == 148) {
                            this.copySpriteState(baseSprite, topSprite, extraSprite, baseIndex, topIndex);
                        }
                        break;
                    case 150: {
                        // The pace rises after 15 and 30 seconds.
                        if (GameCanvas.minigameState[1] < 15000) {
                            // Before 15 s, ticks come every 200 ms. From 15 s they come every 150
                            // ms, switched once the current base animation ends.
                            baseSprite.setAnimation(1);
                            GameCanvas.minigameState[12] = 200;
                        } else if (GameCanvas.minigameState[1] < 30000) {
                            if (baseSprite.isAnimationDone()) {
                                baseSprite.setAnimation(2);
                                GameCanvas.minigameState[12] = 150;
                            }
                        } else if (baseSprite.isAnimationDone()) {
                            baseSprite.setAnimation(3);
                            GameCanvas.minigameState[12] = 100;
                        }
                        GameData.actorInfo[baseIndex][3] = (short) baseSprite.animation;
                        // The pace warning flashes for two seconds after each rise, 250 ms on and
                        // 250 ms off.
                        if ((GameCanvas.minigameState[1] >= 15000 && GameCanvas.minigameState[1] <= 17000
                                || GameCanvas.minigameState[1] >= 30000 && GameCanvas.minigameState[1] <= 32000)
                                && GameCanvas.clock % 500L < 250L) {
                            GameCanvas.fonts[0].drawString(GameCanvas.graphics, this.wrapText(0, GloftDEHO.getString(227), 114, true),
                                    66, 117, 17, 1, true);
                        }
                        // 0: balanced, 1: leaning, 2: falling off.
                        int zone = 0;
                        // Meter zones: 43 to 84 balanced, 18 to 42 and 85 to 109 leaning, 17 or
                        // less and 110 or more falling. Example: an offset of -50 gives -25 + 64 =
                        // 39, which is leaning.
                        if (meterPos > 17 && meterPos < 110) {
                            if (meterPos <= 42 || meterPos >= 85) {
                                zone = 1;
                            }
                        } else {
                            zone = 2;
                        }
                        if (GameCanvas.minigameState[11] <= -1000) {
                            topSprite.setAnimation(8);
                        } else if (zone == 0) {
                            topSprite.setAnimation(baseSprite.animation + 3);
                        } else if (zone == 1) {
                            topSprite.setAnimation(6);
                        } else if (zone == 2) {
                            topSprite.setAnimation(7);
                        }
                        extraSprite.setAnimation(baseSprite.animation);
                        this.copySpriteState(baseSprite, topSprite, extraSprite, baseIndex, topIndex);
                        // minigameState[11] rises with frame time while falling and drops while
                        // balanced, capped at 1000 either way; leaning resets it to 0. At -1000,
                        // one second balanced, each tick scores 20 instead of 10. At 1000, one
                        // second in the falling zone, the round ends.
                        if (zone == 2) {
                            GameCanvas.minigameState[11] += (int) GameCanvas.frameDelta;
                            if (GameCanvas.minigameState[11] > 1000) {
                                GameCanvas.minigameState[11] = 1000;
                            }
                        } else if (zone == 0) {
                            GameCanvas.minigameState[11] -= (int) GameCanvas.frameDelta;
                            if (GameCanvas.minigameState[11] < -1000) {
                                GameCanvas.minigameState[11] = -1000;
                            }
                        } else {
                            GameCanvas.minigameState[11] = 0;
                        }
                        // Right pushes -4 and left pushes +4 per tick. With no key held, the push
                        // shrinks by 4 per tick and snaps to 0 once it is within 3 of zero.
                        int push = 0;
                        if (GameCanvas.keyStates[4] > 0) {
                            push = -4;
                        } else if (GameCanvas.keyStates[3] > 0) {
                            push = 4;
                        } else if (GameCanvas.minigameState[8] >= 4) {
                            push = -4;
                        } else if (GameCanvas.minigameState[8] <= -4) {
                            push = 4;
                        } else {
                            GameCanvas.minigameState[8] = 0;
                        }
                        // Balance physics runs on fixed ticks of minigameState[12] ms. The
                        // interval is subtracted rather than the accumulator being reset, so spare
                        // frame time carries into the next tick and the tick rate does not depend
                        // on frame length.
                        if (GameCanvas.minigameState[9] >= GameCanvas.minigameState[12]) {
                            if (zone == 0) {
                                if (GameCanvas.minigameState[11] <= -1000) {
                                    GameCanvas.minigameState[0] += 20;
                                } else {
                                    GameCanvas.minigameState[0] += 10;
                                }
                            } else if (zone == 1) {
                                GameCanvas.minigameState[0] += 2;
                            } else if (zone == 2) {
                                GameCanvas.minigameState[0] += 0;
                            }
                            int roll;
                            // After at least 500 ms drifting one way, a pushing player outside the
                            // falling zone can flip the drift direction on a roll of 10 or less.
                            if (GameCanvas.minigameState[10] >= 500 && (zone == 0 || zone == 1) && push != 0
                                    && (roll = GloftDEHO.random(0, 101)) <= 10) {
                                GameCanvas.minigameState[5] *= -1;
                                GameCanvas.minigameState[10] = 0;
                            }
                            GameCanvas.minigameState[9] -= GameCanvas.minigameState[12];
                            // Drift changes by 2 per tick toward the current direction, so from 0
                            // it reaches the ±10 limit after five ticks.
                            int drift = 2 * GameCanvas.minigameState[5];
                            GameCanvas.minigameState[7] += drift;
                            GameCanvas.minigameState[7] = GloftDEHO.clamp(GameCanvas.minigameState[7], -10, 10);
                            GameCanvas.minigameState[8] += push;
                            GameCanvas.minigameState[8] = GloftDEHO.clamp(GameCanvas.minigameState[8], -15, 15);
                            GameCanvas.minigameState[2] += GameCanvas.minigameState[7] + GameCanvas.minigameState[8];
                            GameCanvas.minigameState[2] = GloftDEHO.clamp(GameCanvas.minigameState[2], -127, 127);
                        }
                        GameCanvas.minigameState[1] += (int) GameCanvas.frameDelta;
                        GameCanvas.minigameState[9] += (int) GameCanvas.frameDelta;
                        if (GameCanvas.minigameState[7] >= 0 && GameCanvas.minigameState[5] > 0
                                || GameCanvas.minigameState[7] <= 0 && GameCanvas.minigameState[5] < 0) {
                            GameCanvas.minigameState[10] += (int) GameCanvas.frameDelta;
                        }
                        // Lasting 30 s wins (screen 148). A fall timer that reaches 1000 before
                        // then loses (screen 149); the top sprite is then placed on the base, and
                        // the extra sprite's position is set to -1000, -1000.
                        if (GameCanvas.minigameState[1] >= 30000) {
                            topSprite.setAnimation(8);
                            GameCanvas.screenId = 148;
                        }
                        if (GameCanvas.minigameState[11] >= 1000) {
                            topSprite.setAnimation(9);
                            topSprite.posX = baseSprite.posX;
                            topSprite.posY = baseSprite.posY;
                            GameData.actorInfo[topIndex][1] = GameData.actorInfo[baseIndex][1];
                            GameData.actorInfo[topIndex][2] = GameData.actorInfo[baseIndex][2];
                            GameData.actorInfo[extraIndex][1] = -1000;
                            GameData.actorInfo[extraIndex][2] = -1000;
                            if (GameCanvas.minigameState[1] >= 30000) {
                                GameCanvas.screenId = 148;
                            } else {
                                GameCanvas.screenId = 149;
                            }
                            GameCanvas.minigameTime = GameCanvas.clock;
                        }
                        break;
                    }
                    default:
                        break;
                }
                GameCanvas.graphics.setClip(0, 0, 132, 176);
                if (GameCanvas.screenId != 147 || GameCanvas.minigameState[6] > 1) {
                    this.drawBalanceMeter(GameCanvas.graphics, meterPos, 41, 130);
                    // Arrows on both sides, drawn first as shadow and then in colour.
                    for (int layer = 1; layer >= 0; layer--) {
                        GameCanvas.graphics.setColor(layer == 0 ? 16742400 : 0);
                        GameCanvas.graphics.fillTriangle(37 + layer, 142 + layer + 25 - 12, 37 + layer, 130 + layer + 25 - 12, 31 + layer,
                                136 + layer + 25 - 12);
                        GameCanvas.graphics.fillTriangle(97 + layer, 142 + layer + 25 - 12, 97 + layer, 130 + layer + 25 - 12, 103 + layer,
                                136 + layer + 25 - 12);
                    }
                }
                if (GameCanvas.minigameState[6] > 1) {
                    GameCanvas.graphics.setClip(0, 0, 132, 324);
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 162, 132, 324);
                    this.fillRectColored(0, 162, 132, 10, 6381921);
                    if (GameCanvas.minigameState[1] < 30000 || GameCanvas.screenId == 148 || GameCanvas.screenId == 149
                            || GameCanvas.minigameState[1] % 500 < 250) {
                        // Time bar width is 130 * elapsed / 30000: 65 px at 15 s, and the full 130
                        // px at 30 s.
                        this.fillRectColored(1, 163, 130 * GameCanvas.minigameState[1] / 30000, 8, 65280);
                    }
                }
                GameCanvas.graphics.translate(0, 14);
                if (GameCanvas.textBoxVisible) {
                    this.drawFooter();
                    this.drawPanelWithFooter(true, 176, true);
                }
                if ((GameCanvas.screenId == 149 || GameCanvas.screenId == 149) && this.toggleByTimer(500) && GameCanvas.keyStates[14] >= 0) {
                    GameCanvas.fonts[0].drawString(GameCanvas.graphics, GloftDEHO.getString(9), 66, 175, 33, 1, true);
                }
                if (GameCanvas.minigameState[6] > 1 && GameCanvas.keyStates[14] >= 0) {
                    this.drawMenuItem(false, 18);
                }
                // Cancel leaves through state 14, the same unload path the pipe round uses.
                if (GameCanvas.keyStates[13] < 0) {
                    this.setState(14);
                    return;
                }
                break;
            }
            case 60:
                GameCanvas.fullRepaint = false;
                // Same unload sequence as state 23, with the loading screen drawn on the first
                // frame.
                if (!GameCanvas.introShown) {
                    GameCanvas.graphics.setClip(0, 0, 132, 176);
                    GameCanvas.loadingDrawn = false;
                    GameCanvas.loadingPercent = 0;
                    this.drawLoadingScreen(false, false);
                    GameCanvas.introShown = true;
                    return;
                }
                this.updateSlideIn();
                GameCanvas.unloadStage = 0;
                while (GameCanvas.unloadStage != -1) {
                    this.unloadStep(false);
                }
                DebugLog.log("AFTER MASSIVE UNLOADING AFTER SALOON GAME");
                this.returnToMap();
                return;
            default:
                break;
        }
    }
}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is kept in static fields, so every method reads and writes the same single game.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static int[] scratchValues;
    static int gameState;
    static int loadStep;
    static boolean paused;
    static Unit[] units;
    static Sprite[] unitSprites;
    static boolean keyLocked;
    static int menuId;
    static int selectedUnit;
    static int pendingUnit = -1;
    static int targetUnit = -1;
    static int currentLevel = 0;
    static boolean redrawAll;
    static int frameCounter;
    static Font[] unitAnims;
    static Font[] effectAnims;
    static Font[] cursorAnims;
    static Font[] arrowAnims;
    static Font[] objectAnims;
    static Font[] panelAnims;
    static Font[] levelAnims;
    static Font[] menuAnims;
    static Sprite[] menuSprites;
    static Sprite[] sprites;
    static Font[] loaderAnims;
    static Image[] images;
    static Image[] backgroundImages;
    static boolean hudHidden;
    static boolean alertActive;
    static boolean bonusTaken;
    static boolean bonusShown;
    static int playerUnit;
    static int secondUnit;
    static int unitCount;
    static int npcCount;
    static int specialCount;
    static boolean allSelected;
    static boolean optionSet;
    static int focusedSlot;
    static boolean menuOpen;
    static boolean alertShown;
    static boolean screenDrawn;
    static int scrollOffset;
    static boolean canMove;
    static int cameraX;
    static int cameraY;
    static int cursorX;
    static int cursorY;
    static boolean zoomActive = false;
    static boolean mapOpen;
    static boolean leftHeld;
    static boolean rightHeld;
    static boolean fireHeld;
    static boolean eventPending;
    static boolean eventRunning;
    static boolean dialogOpen;
    static boolean missionFailed;
    static boolean[] unitActive;
    static boolean[] unitDone;
    static boolean timerRunning;
    static boolean missionComplete;
    static int messageTimer;
    static int scoreValue = 0;
    static boolean cameraLocked = false;
    static boolean demoMode = false;
    static boolean alarmTriggered;
    static int turnCount = 0;
    static byte[] unitStates;
    static boolean objectiveMet;
    static boolean firstTurn;
    static boolean escapeOpen;
    static boolean exitReached = false;
    static boolean autoScroll;
    static int timeLeft = 120;
    static int timeElapsed = 0;
    static int moveCount = 0;
    static int stepCount = 0;
    static byte[] introTable;
    static byte[] outroTable;
    static int carriedScore = 0;
    static int carriedItems = 0;
    static int pathStart;
    static int pathEnd;
    static int menuIndex;
    static int menuSelection;
    static byte[][] levelMatrix;
    static boolean dataLoaded;
    static boolean cheatUsed;
    static int[] levelStats = {0, 0, 0, 0, 0, 0, 0, 0};
    static int alertLevel;
    static boolean doorOpen;
    static boolean keyFound;
    static int exitMode;
    static boolean showTips;
    static int dialogStep;
    static boolean scrolling;
    static boolean hasKey;
    static boolean hasCode;
    static boolean levelStarting;
    static boolean trapArmed;
    static int lastChoice;
    static boolean mapShown;
    static boolean hintEnabled;
    static boolean skipIntro;
    static boolean introSeen;
    static boolean introSkipped;
    static int bonusCount;
    static int penaltyCount;
    static int specialAnimIndex = -1;
    static byte[] hiddenUnits;
    static byte[] hiddenProps;
    static byte[] blockedUnits;
    static int startUnit;
    static int altUnit;
    static boolean introDone;
    static boolean introClosed;
    static int highlightColor;
    static int messageIndex;
    static int hoverUnit;
    static boolean gameOver;
    static byte[] inventory;
    static int[] scoreParts;
    static boolean warningShown;
    static boolean warningDone;
    static boolean levelEnded;
    static boolean dragging;
    static boolean panelOpen;
    static boolean listOpen;
    static boolean infoOpen;
    static boolean playerHidden;
    static boolean showObjectives;
    static boolean spotted;
    static int[] menuValues;
    static boolean pauseRequested;
    static int colorIndex;
    static boolean busy;
    static byte[] levelProgress;
    static byte[] unlockedModes;
    static int highestLevel;
    static int loadPercent;
    static boolean headerVisible;
    static boolean alarmSounded;
    static byte[] actionQueue;
    static boolean hidingSpotUsed;
    static boolean doorLocked;
    static boolean camerasOff;
    static boolean lightsOff;
    static boolean guardAlerted;
    static int[] pathBuffer;
    static int pathLength;
    static int[] recentMoves;
    static boolean confirmOpen;
    static boolean confirmShown;
    static boolean rewardShown;
    static int hoverObject;
    static byte unloadPhase;
    static boolean introPlaying;
    static int[] slotValues;
    static boolean[] unitHidden;
    static byte[] levelScript;
    static boolean helpShown;
    static int helpPage;
    static boolean itemUsed;
    static byte[] saveData;
    static byte[] gradeTable;
    static byte[] bonusTable;
    static byte[] costTable;
    static byte[] speedTable;
    static byte[] rangeTable;
    static byte[] limitTable;
    static boolean introStarted;
    static Graphics graphics;

    /**
     * This advances the game by one step of its state machine. State 0 goes to 4, and state 4
     * loads the shared tables, sounds and save data. State 5 unloads after the minigame, 6
     * prepares and falls into 7, and 7 loads a level step by step. State 1 runs the game.
     */
    final void updateState() throws Exception {
        switch (gameState) {
            case 0:
                introStarted = false;
                setGameState(4);
                return;
            case 1:
                updateGame();
                return;
            case 4:
                {
                    GameData.level = 0;
                    GloftDEHO.openPack("/35");
                    speedTable = readByteArray(9);
                    costTable = readByteArray(10);
                    rangeTable = readByteArray(11);
                    limitTable = readByteArray(12);
                    gradeTable = readByteArray(13);
                    bonusTable = readByteArray(14);
                    introTable = readByteArray(15);
                    outroTable = readByteArray(16);
                    levelMatrix = readByteTable(17);
                    GloftDEHO.closePack();
                    // The area cleared before the loading screen is 250 pixels tall. The clip is
                    // set back to 132 by 176 after the data tables have loaded.
                    graphics.setClip(0, 0, 132, 250);
                    fillArea(0, 0, 132, 250, 0);
                    GloftDEHO.updateLoading(9, 250);
                    GloftDEHO.openPack("/33");
                    GloftDEHO.loadSound(0);
                    GloftDEHO.closePack();
                    System.gc();
                    GloftDEHO.loadPackImages("/0", 0, 1, 2);
                    // The old array is dropped before the new one is allocated, so it can be
                    // collected if that allocation needs memory. The same pattern is used for
                    // every array that is rebuilt below.
                    if (images != null) {
                        images = null;
                    }
                    images = new Image[14];
                    if (backgroundImages != null) {
                        backgroundImages = null;
                    }
                    backgroundImages = new Image[1];
                    loadImage("/6", 0, true);
                    if (sprites != null) {
                        sprites = null;
                    }
                    sprites = new Sprite[74];
                    if (loaderAnims != null) {
                        loaderAnims = null;
                    }
                    loaderAnims = new Font[1];
                    setGameState(48);
                    menuId = 101;
                    menuOpen = false;
                    loadStep = 0;
                    loadDataTable();
                    dataLoaded = true;
                    graphics.setClip(0, 0, 132, 176);
                    fillArea(0, 0, 132, 176, 0);
                    if (menuValues != null) {
                        menuValues = null;
                    }
                    menuValues = new int[4];
                    if (levelProgress != null) {
                        levelProgress = null;
                    }
                    levelProgress = new byte[24];
                    if (unlockedModes != null) {
                        unlockedModes = null;
                    }
                    unlockedModes = new byte[5];
                    // When saveGame(false) succeeds, saveData is read with byte 9 as the highest
                    // level and bytes 14 to 37 as the 24 level progress entries.
                    if (saveGame(false)) {
                        for (int i = 0; i < 24; i++) {
                            levelProgress[i] = saveData[14 + i];
                        }
                        highestLevel = saveData[9];
                    } else {
                        // no save yet: unlock the first level and write a fresh save
                        unlockedModes[0] = 1;
                        levelProgress[0] = 1;
                        highestLevel = 1;
                        saveGame(true);
                    }
                    menuIndex = 0;
                    menuSelection = -1;
                    lastChoice = -1;
                    redrawAll = false;
                    return;
                }
            // This state drops the assets of the inter-level minigame. It only leaves the loop
            // once unloadStep has set unloadPhase to -1.
            case 5:
                if (paused) {
                    graphics.setClip(0, 0, 132, 176);
                    headerVisible = false;
                    drawHeader(false, exitMode == 2);
                    screenDrawn = true;
                }
                DebugLog.log("(2) AFTER INTER-LEVEL MINIGAME FULLY UNLOADED");
                unloadPhase = 0;
                while (unloadPhase != -1) {
                    unloadStep(false);
                }
                DebugLog.log("AFTER MASSIVE UNLOADING AFTER TOM GAME");
                // Only exitMode 2 goes on to load the next level through state 6. Every other mode
                // hands over to continueAfterUnload.
                if (exitMode != 2) {
                    continueAfterUnload();
                    return;
                }
                GloftDEHO.loadSpriteSet("/27", 0, false);
                GloftDEHO.loadSpriteFrames("/27", 3, 1, true);
                loadStep = 0;
                headerVisible = false;
                GloftDEHO.releaseSprites();
                System.gc();
                System.gc();
                setGameState(6);
                return;
            // This state releases two loader frames and the title data, saves, and unloads the
            // sounds. It then falls through so that level loading begins in the same frame.
            case 6:
                {
                    // Frames 2 and 3 are freed only when the loader animation and its frames
                    // exist.
                    if (loaderAnims[0] != null && loaderAnims[0].frameImages != null) {
                        loaderAnims[0].frameImages[2] = null;
                        loaderAnims[0].frameImages[3] = null;
                        System.gc();
                    }
                    saveGame(true);
                    images[2] = null;
                    images[1] = null;
                    GameData.titleData = null;
                    GameData.titleStrings = null;
                    GloftDEHO.unloadSounds();
                    DebugLog.log("***** AFTER unload any existing sound");
                    GloftDEHO.updateLoading(9, 250);
                    System.gc();
                    setGameState(7);
                }
                // falls through into the level loading state
            case 7:
                // A pause during loading rewinds to state 6 at step 0. The next frame runs state 6
                // again, saves again and falls through to step 0 of state 7.
                if (paused) {
                    loadStep = 0;
                    setGameState(6);
                    return;
                }
                // The load bar runs from 0 to 10 and integer division goes left to right. For
                // example, step 4 gives 400 / 9 = 44, then 44 / 10 = 4, and step 9 gives exactly
                // 10.
                loadPercent = 100 * loadStep / 9 / 10;
                // Before the first step, the menu animations and sprites are dropped so that the
                // level sprite set and image "/7" have room.
                if (loadStep == 0) {
                    menuAnims = null;
                    menuSprites = null;
                    System.gc();
                    GloftDEHO.loadSpriteSet("/27", 0, true);
                    System.gc();
                    loadImage("/7", 0, true);
                    System.gc();
                }
                drawHeader(true, true);
                try {
                    // one loading step per frame
                    switch (loadStep) {
                        case 0:
                            if (levelAnims != null) {
                                levelAnims = null;
                            }
                            levelAnims = new Font[13];
                            if (sprites != null) {
                                sprites = null;
                            }
                            sprites = new Sprite[74];
                            break;
                        case 1:
                            levelEnded = false;
                            exitMode = 0;
                            dialogOpen = false;
                            dialogStep = 0;
                            screenDrawn = false;
                            introPlaying = false;
                            firstTurn = true;
                            bonusTaken = false;
                            bonusShown = false;
                            turnCount = 0;
                            highlightColor = 1089535;
                            unitCount = 16;
                            specialCount = 1;
                            npcCount = 4;
                            focusedSlot = -1;
                            GameData.eventIndex = 0;
                            loadLevelSetup(GameData.level);
                            playerUnit = startUnit;
                            secondUnit = playerUnit;
                            // pick the next unit that is neither blocked nor the player
                            while (contains(blockedUnits, secondUnit - 1) || secondUnit == playerUnit) {
                                // This wraps round inside 1..unitCount. With 16 units, unit 16
                                // goes to 1 and unit 5 goes to 6.
                                secondUnit = secondUnit % unitCount + 1;
                            }
                            altUnit = secondUnit;
                            alertActive = false;
                            alertShown = false;
                            eventPending = false;
                            eventRunning = false;
                            canMove = true;
                            missionComplete = false;
                            missionFailed = false;
                            timerRunning = false;
                            alarmTriggered = false;
                            objectiveMet = false;
                            alarmSounded = false;
                            spotted = false;
                            mapOpen = false;
                            helpShown = false;
                            escapeOpen = false;
                            doorLocked = false;
                            camerasOff = false;
                            lightsOff = false;
                            cheatUsed = false;
                            timeLeft = 120;
                            timeElapsed = 0;
                            moveCount = 0;
                            stepCount = 0;
                            pathStart = -1;
                            pathEnd = -1;
                            alertLevel = 0;
                            GameData.bonusLevel = false;
                            // bonusLevels holds 1-based level numbers, so the 0-based level is
                            // compared after adding one.
                            for (int i = 0; i < GameData.bonusLevels.length; i++) {
                                if (GameData.bonusLevels[i] == GameData.level + 1) {
                                    GameData.bonusLevel = true;
                                    break;
                                }
                            }
                            guardAlerted = false;
                            gameOver = false;
                            warningDone = false;
                            warningShown = false;
                            doorOpen = false;
                            helpPage = 0;
                            pathLength = 0;
                            confirmShown = false;
                            confirmOpen = false;
                            pauseRequested = false;
                            showTips = true;
                            itemUsed = false;
                            dragging = false;
                            hoverUnit = -1;
                            hoverObject = -1;
                            hasKey = false;
                            rewardShown = false;
                            hasCode = false;
                            keyFound = false;
                            trapArmed = false;
                            mapShown = false;
                            hintEnabled = true;
                            exitReached = false;
                            introSeen = false;
                            introSkipped = false;
                            bonusCount = 0;
                            penaltyCount = 0;
                            showObjectives = true;
                            hidingSpotUsed = false;
                            // Score and item count carried over from earlier play are put back
                            // into the last two stats slots at the start of each level.
                            levelStats[7] = carriedScore;
                            levelStats[6] = carriedItems;
                            break;
                        case 2:
                            if (unitStates != null) {
                                unitStates = null;
                            }
                            // These arrays are sized from unitCount, which step 1 sets. Step 2
                            // must therefore always run after step 1.
                            unitStates = new byte[unitCount];
                            if (scoreParts != null) {
                                scoreParts = null;
                            }
                            scoreParts = new int[2];
                            if (recentMoves != null) {
                                recentMoves = null;
                            }
                            recentMoves = new int[10];
                            if (pathBuffer != null) {
                                pathBuffer = null;
                            }
                            pathBuffer = new int[40];
                            if (inventory != null) {
                                inventory = null;
                            }
                            inventory = new byte[3];
                            if (slotValues != null) {
                                slotValues = null;
                            }
                            slotValues = new int[5];
                            if (unitActive != null) {
                                unitActive = null;
                            }
                            unitActive = new boolean[unitCount];
                            if (unitDone != null) {
                                unitDone = null;
                            }
                            unitDone = new boolean[unitCount];
                            if (actionQueue != null) {
                                actionQueue = null;
                            }
                            actionQueue = new byte[8];
                            // mapWidth stays 0 from here until step 4 has read the level tables
                            // and sets it to 148.
                            GameData.mapWidth = 0;
                            fillArray(pathBuffer, 0);
                            if (sprites != null) {
                                sprites = null;
                            }
                            sprites = new Sprite[74];
                            if (units != null) {
                                units = null;
                            }
                            // There is one slot beyond the units, NPCs and specials, so 1 + 16 + 4
                            // + 1 = 22 with the step 1 counts. The loop in step 9 uses only
                            // indices 1..unitCount for the units.
                            units = new Unit[1 + unitCount + npcCount + specialCount];
                            if (unitAnims != null) {
                                unitAnims = null;
                            }
                            unitAnims = new Font[1 + unitCount + npcCount + specialCount];
                            unitSprites = new Sprite[1 + unitCount + npcCount + specialCount];
                            resetUnits(true);
                            resetUnitAnims(true);
                            GloftDEHO.loadSpriteFrames("/27", 1, 1, true);
                            // Levels are packed six to a file. For example, level 7 reads pack
                            // "/29" at entry 1, and level 0 reads "/28" at entry 0.
                            GloftDEHO.loadSpriteFrames(new StringBuffer().append("/").append(String.valueOf(28 + GameData.level / 6)).toString(),
                                    GameData.level % 6, 2, true);
                            if (effectAnims != null) {
                                effectAnims = null;
                            }
                            effectAnims = new Font[7];
                            if (objectAnims != null) {
                                objectAnims = null;
                            }
                            objectAnims = new Font[17];
                            if (panelAnims != null) {
                                panelAnims = null;
                            }
                            panelAnims = new Font[6];
                            if (cursorAnims != null) {
                                cursorAnims = null;
                            }
                            cursorAnims = new Font[3];
                            if (arrowAnims != null) {
                                arrowAnims = null;
                            }
                            arrowAnims = new Font[2];
                            break;
                        case 3:
                            {
                                GloftDEHO.openPack("/20");
                                // Animations are loaded for unit slots 0 to 15, skipping those
                                // listed in hiddenUnits. Slots 12 and 13 use mode 2 and set
                                // specialAnimIndex, so if both are present the later one, slot 13,
                                // decides its value.
                                for (int i = 0; i < 16; i++) {
                                    if (!contains(hiddenUnits, i)) {
                                        if (i == 12) {
                                            specialAnimIndex = 0;
                                            loadAnimation(12, 0, unitAnims, "/20", 2, false, false, true);
                                            resetAnimation(12, 0, unitAnims);
                                        } else if (i == 13) {
                                            specialAnimIndex = 1;
                                            loadAnimation(13, 0, unitAnims, "/20", 2, false, false, true);
                                            resetAnimation(13, 1, unitAnims);
                                        } else {
                                            loadAnimation(0 + i, 0, unitAnims, "/20", 1, false, false, true);
                                        }
                                    }
                                }
                                // Prop 0 goes into animation slot 20 unless it is listed in
                                // hiddenProps.
                                if (!contains(hiddenProps, 0)) {
                                    loadAnimation(20, 0, unitAnims, "/20", 1, false, false, true);
                                }
                                GloftDEHO.closePack();
                                break;
                            }
                        case 4:
                            {
                                GloftDEHO.openPack("/35");
                                GameData.levelIndex = GameData.level;
                                // Tables 0 to 7 each hold one byte per level, and this loop picks
                                // out the current level's column from each.
                                for (int i = 0; i < 8; i++) {
                                    byte[] column = readByteArray(0 + i);
                                    GameData.levelParams[i] = column[GameData.levelIndex];
                                }
                                byte[][] rows;
                                GameData.levelRow = (rows = readByteTable(8))[GameData.levelIndex];
                                // The per-level tables are laid out in blocks of 24, one entry per
                                // level: layouts start at 18, objects at 42 and paths at 66. For
                                // example, level 5 reads tables 23, 47 and 71.
                                GameData.levelLayout = readByteTable(18 + GameData.levelIndex);
                                GameData.levelObjects = readByteTable(42 + GameData.levelIndex);
                                GameData.levelPaths = readShortTable(66 + GameData.levelIndex);
                                GloftDEHO.closePack();
                                GameData.mapWidth = 148;
                                GameData.mapHeight = 164;
                                break;
                            }
                        case 5:
                            GameData.reset();
                            break;
                        case 6:
                            currentLevel = GameData.level;
                            // Only the constructor's side effects are needed here, so the new
                            // object is not kept.
                            new GameData(currentLevel, false, false);
                            break;
                        case 7:
                            initLevelObjects();
                            break;
                        // Step 8 has no case of its own, so it passes through default as a frame
                        // that does no loading.
                        case 9:
                            {
                                levelStarting = true;
                                GameData.scrollX = 0;
                                GameData.scrollY = 0;
                                scrolling = false;
                                if (unitHidden != null) {
                                    unitHidden = null;
                                }
                                unitHidden = new boolean[unitCount];
                                allSelected = false;
                                // Only startUnit, stored 1-based, starts visible. Every unit is
                                // marked active and not done.
                                for (int i = unitCount - 1; i >= 0; i--) {
                                    if (i == startUnit - 1) {
                                        unitHidden[i] = false;
                                    } else {
                                        unitHidden[i] = true;
                                    }
                                    unitActive[i] = true;
                                    unitDone[i] = false;
                                }
                                panelOpen = false;
                                listOpen = false;
                                infoOpen = false;
                                zoomActive = false;
                                // playerUnit was set to startUnit in step 1, so this reads the one
                                // entry left unhidden above.
                                playerHidden = unitHidden[playerUnit - 1];
                                selectedUnit = -1;
                                // With -1 here, the increment at the end of the state makes
                                // loadStep 0 again and also triggers the "load ended" log.
                                loadStep = -1;
                                busy = false;
                                menuId = 39;
                                menuOpen = false;
                                setGameState(33);
                                clearKeys();
                                resetSlots();
                                // A scenario id of 0 sends the level straight into play. Any other
                                // value runs scenario 0 first and records whether an intro plays.
                                if (GameData.scenarioIds[GameData.level] == 0) {
                                    cameraLocked = false;
                                    loadEntries(GameData.level);
                                    selectUnit(true, playerUnit);
                                    enterPlayMode(true);
                                    menuOpen = false;
                                    menuId = 1;
                                    setGameState(8);
                                } else {
                                    GloftDEHO.closePack();
                                    DebugLog.log("***** BEFORE INIT SCENARIO");
                                    loadEntries(GameData.level);
                                    playScenario(0, 7);
                                    introPlaying = hasIntro();
                                }
                                DebugLog.log("***** AFTER INIT SCENARIO");
                                // The script uses the same six-levels-per-pack split, starting at
                                // pack "/2". For example, level 7 reads entry 1 of "/3".
                                GloftDEHO.openPack(new StringBuffer().append("/").append(String.valueOf(2 + GameData.level / 6))
                                        .toString());
                                levelScript = GloftDEHO.readData(GameData.level % 6);
                                GloftDEHO.closePack();
                                DebugLog.log("***** BEFORE INIT CG ==> Scene 0");
                                initCutscene(0);
                                DebugLog.log("***** AFTER INIT CG");
                                buildInterface();
                                DebugLog.log("INTERFACE_ALL_2_INTERFACE BUILDED");
                                // Units 1..unitCount start visible with their delay and sequence
                                // reset to zero.
                                for (int i = 1; i <= unitCount; i++) {
                                    units[i].visible = true;
                                    units[i].delay = 0;
                                    units[i].sequence = 0;
                                }
                                hudHidden = false;
                                System.gc();
                                refreshView(true);
                                centerView();
                                messageIndex = 0;
                                resetTimers();
                                updateHud(false);
                                DebugLog.log("***** BEFORE LOADING SOUNDS Snd_init");
                                GloftDEHO.openPack("/33");
                                // Each sound has its own try block, so one that fails to load is
                                // skipped without stopping the rest or the level.
                                for (int i = 1; i < 8; i++) {
                                    try {
                                        GloftDEHO.loadSound(0 + i);
                                        DebugLog.log(new StringBuffer().append("***** AFTER LOADING SOUND ").append(i)
                                                .toString());
                                    } catch (Exception ex) {}
                                }
                                GloftDEHO.closePack();
                                DebugLog.log("***** AFTER CLOSING ANY OPENED PACK ");
                                // Level 23, the last of the 24 progress slots, always plays its
                                // cutscene even when skipIntro is set.
                                if (skipIntro && GameData.level != 23) {
                                    skipCutscene();
                                    introSkipped = true;
                                    cameraLocked = false;
                                    selectUnit(true, playerUnit);
                                    alertShown = false;
                                    enterPlayMode(true);
                                    introDone = true;
                                    introClosed = true;
                                    autoScroll = false;
                                    menuOpen = false;
                                    menuId = 1;
                                    setGameState(8);
                                }
                                break;
                            }
                        default:
                            break;
                    }
                } catch (Throwable ex) {
                    // show the failing load step on screen
                    graphics.setClip(0, 0, 132, 176);
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, 132, graphics.getFont().getHeight());
                    graphics.setColor(255, 255, 255);
                    graphics.drawString(new StringBuffer().append("").append(loadStep).toString(), 10, 10, 0);
                }
                if (loadStep == -1) {
                    DebugLog.log(new StringBuffer().append("LEVEL LOAD ENDED s_game_state=").append(gameState).toString());
                }
                loadStep++;
                break;
            default:
                break;
        }
    }
}

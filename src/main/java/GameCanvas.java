import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A final Canvas that also implements Runnable. Nearly all of its state is static, so every
 * instance shares one set of game fields, and the archive loader below works without an instance.
 */
public final class GameCanvas extends Canvas
  implements Runnable {
  /**
   * Archive state is filled by loadArchive and reset by releaseArchive. archivePath holds the last
   * path asked for, entryCount the number of entries, entryOffsets one offset per entry, and
   * cachedFrames the bytes of each entry when they were read.
   */
  static String archivePath; static int entryCount; static int[] entryOffsets; static byte[][] cachedFrames;
  static int state; static int frameCounter; static boolean paused; static boolean justResumed; static Unit[] units; static Sprite[] sprites; static boolean listDirty; static int subState; static int nextState;
  /**
   * Several fields start at -1 rather than 0, so a real index or key code of 0 can be told apart
   * from "nothing yet".
   */
  static int paintedCameraX = -1; static int paintedCameraY = -1; static int loadedLevel = 0; static int subStateFrames; static boolean cheatsOn; static int glideCol; static int glideRow;
  static Font[] actorAnims; static Font[] backgroundLayers; static Font[] buttons; static Font[] buttonPanels; static Font[] iconSprites; static Font[] effectSets; static Font[] bars; static Font[] panels; static Sprite[] animations;
  static Sprite[] hudSprites; static Font[] fonts; static Image[] images; static Image[] levelImages; static boolean atFork; static boolean infoShown; static int forkBranch;
  static int stepsToGo; static boolean gameOver; static boolean hasFocus2; static boolean isMoving; static boolean confirmed; static boolean isSelected;
  static int scoreValue; static int turnPlayer; static int opponentIndex; static int unitCount; static int npcCount; static int effectCount; static boolean cameraLocked;
  static boolean highlightOn; static int cameraX; static int cameraY; static int cursorX;
  static int creditWipeStart; static boolean actionFlag; static int actionType; static boolean ready;
  static boolean effectFlag; static boolean dirty; static boolean hasChanged; static int boardFrames;
  static short[] kernelShorts; static boolean cellOccupied; static int moveStartTime; static int fadeTime; static boolean canDraw;
  static int stateStartTime; static boolean autoPause; static int bonus; static int aimRow;
  static int aimColumn; static int areaTier; static int textBoxHeight; static int hitCount;
  static boolean bubbleHeightKnown = false; static boolean autoAdvance; static boolean skipTurnBanner; static boolean isSpawning;
  static boolean cursorVisible; static boolean eventsEnabled; static boolean collisionFlag; static boolean editMode;
  static boolean busy; static boolean coinCollected; static int lifeCount;
  static boolean renderPending; static boolean bossAlive; static int cursorRow;
  static boolean selectionLocked; static boolean[] slotFlags; static boolean[] recoveryPending;
  static boolean allReady; static int aiTimer;
  static boolean aiFlip = false; static boolean isEnding; static boolean hasEnded;
  static int timerStart; static int lastTick; static boolean fireDown; static boolean turnPassed = false; static int slideWidth = 0; static int slideStartTime = 0;
  static int menuIndex = 0; static int returnSubState = 0; static boolean isReturning = false; static int slideWaveAngle = 0;
  static boolean initialized = false; static boolean blinkState = false;
  static int blinkTime = 0; static boolean characterMoving; static int preMoveAnim; static int moveAnim; static int moveSteps;
  static int stepCount; static int movingUnit; static int targetX; static int targetY;
  static int mode = 0; static int lastMode = 0; static int layoutScale = 1;
  static int dialogTimer = 0; static byte[] stateBytes;
  static boolean isFlashing; static boolean animating; static boolean soundEnabled;
  static boolean reloadPending = false; static boolean isMoving2;
  static boolean hasSavedGame; static boolean alarmOn; static boolean showBanner;
  static boolean canRetry = true; static boolean introPlaying = true;
  static boolean canMove = true;
  static boolean autoSaveEnabled = true; static boolean canSpecial = true; static boolean isShieldUp; static boolean isRageUp; static int startX;
  static int startY; static int fromX; static int fromY;
  static int glideStart; static boolean dialogOpen = false; static boolean needsRedraw; static boolean dialogShown;
  static boolean dialogClosing; static boolean dialogActive; static int dialogStart; static int dialogTicks; static boolean dialogHasPrev;
  static int dialogKind; static int dialogMax; static int dialogBase; static int dialogIcon; static int dialogWidth;
  static int dialogHeight; static int dialogType; static int blockTime;
  static boolean blocked; static boolean debugOverlay = false; static boolean mustRedraw; static boolean skipFrame;
  static int[] minigameState = new int[13]; static long minigameTime; static Sprite activeSprite; static int hintIndex;
  static int[] faceSlots = new int[11]; static Image[] faceImages; static int faceTimer = -1;
  static boolean canRevive; static boolean hasMenu;
  static int targetCol; static int targetRow; static boolean bonusUnlocked = false;
  static int battleStep; static int battleStart; static boolean stepLatched;
  static int elapsedTime = 120; static int deathCount = 0; static int deathCap;
  static int bonusPoints = 0; static int bonusBase = 0;
  static byte[] levelBytes; static byte[] itemCounts; static int baseScore = 0; static int scoreAcc = 0;
  /**
   * The four thresholds rise strictly: 1500, 4500, 9300, 16300.
   */
  static int scoreSaved = 0; static int bonusLevel = 0; static int[] bonusThresholds = {
    1500, 4500, 9300, 16300
  }; static int pendingState;
  static int pendingArg; static int chargeTime; static boolean actionDone;
  static int menuPick; static byte[][] stageLayouts = {{3, 18, 17, 99}, {3, 13, 15, 13}, {4, 16, 15, 13, 16}, {3, 98, 97, 13}};
  static int cheatStep; static int levelSelect; static int cheatRoll;
  static boolean isCounter; static int cooldown; static boolean isDodging; static int pickIndex;
  static int pickSlot; static byte[] unlockCodes = { 0, 0, 0, 0, 0 };
  static int newRank; static int oldRank; static boolean flashing;
  static boolean effectPending; static boolean flashDone; static byte[][] linkGraph;
  static boolean fastLoad; static int completionPercent; static boolean scrollDone;
  static boolean[] levelUnlocked = new boolean[8]; static int glideUnit;

  static boolean storySkipped; static int[] scoreTable = {
    0, 
    0, 0, 0, 0, 0, 0, 0
  }; static boolean bossMode;
  static int difficulty; static byte[] iconMap = {4, 0, 2, 1, 0, 0, 0, 1, 3, 1, 1, 2, 3, 4, 4, 1, 2, 0, 2, 2, 3, 3, 3, 2};
  static boolean clearFlag = true;
  static int optionIndex; static boolean forcedRetry; static boolean scoreSubmitted;
  static int endingType; static boolean forceMove; static int handoverCount;
  static boolean boardAnimsReset; static int[] priceLevels = {
    10, 
    15, 20, 25, 30, 0
  }; static boolean hasHealed;
  static boolean lastStageShown; static boolean isAiming; static boolean isDrawingMap;
  static boolean showLoadBar; static boolean newRecord; static byte dropCode;
  static int dropIndex; static boolean hintShown; static boolean lastStageConfirmed;
  static boolean finished; static boolean exitFlag; static int pendingCode = -1;
  static boolean isRanged; static int menuChoice; static boolean isStarted;
  static int startTime; static int pausedTime; static int pauseClock;
  static boolean musicReady; static int pendingFrame = -1; static boolean inStage = false;
  static byte[] charMap = {
    46, 44, 33, -95, 63, -65, 39, 34, 58, 59, 36, -64, 
    -63, -62, -60, -61, -56, -55, -54, -53, -52, -51, -50, -49, 
    -46, -45, -44, -42, -43, -39, -38, -37, -36, -57, 64, 45, 
    43, 47, -87, 40, 41, 35, 37, 38, 42, 60, 61, 62, 
    -33, -47
  }; static int dataPos;
  static byte[] tableData; static int slotMask; static int slotIndex;
  static boolean hasSlot; static boolean shakeActive; static int shakeStart;
  static int shakeDuration; static boolean encounterActive; static boolean hasUndo; static byte[] levelUnits;
  static byte[] levelSetIds; static byte[] levelPlayers; static byte[] rowBuffer; static byte[] columnBuffer; static int attackerIndex; static int defenderIndex; static boolean isRecording;
  static int[] flags = {0, 1};
  static int scrollX; static int scrollY; static int pendingAction; static int waveTopOffset; static int landedCellType; static int ammoCount = 0; static boolean hpChanged = false;
  static boolean hasItem = false; static int shakeAmount = 0;
  static int shakeTimer = 0; static boolean numberShakeStarted = false;
  static int shakeX = 0; static int shakeY = 0; static int numberShakeStart = 0;
  static boolean topBarDirty = true; static boolean dirtyCache = true;
  static boolean frameDrawn; static int headerColor = 0; static boolean introDone = false;
  static int headerExtra = 0; static int overlayTextId = 0; static int headerIconFrame = -1;
  static int itemCount = 0; static int cardCountFrame; static int selectorAnim; static int cursorIndex = 0; static int cardCommand = 0; static int errorCode = -1;
  static boolean cardPickDone = false; static boolean stepDone = false;
  static boolean phaseDone = false; static int lastFocus = 0; static int barWidth = 0;
  static int selectStart; static int selectedIndex = 0; static byte[] eventBytes; static int drawX; static int drawY;
  static int jitterStart = 0; static int battleAnimStart = 0; static int[] tweenPair;
  static boolean dropPending = false; static boolean altMode = false; static boolean splitMode = false; static boolean needsRefresh = false;
  static boolean isTransit = false; static boolean canTransit = false; static int turnBannerStart = 0;
  static int hitTime = 0; static boolean isSwapping = false; static boolean isHit = false; static boolean flag = false;
  static boolean counterDirty = false; static boolean fieldsReady = false; static boolean fadeOut = false;
  static boolean blink = false; static int[] colorBuf; static boolean needsBottomPanel = false; static boolean wasPressed = false; static boolean hasOverlay = false;
  static boolean overlayState = false; static int dialogId = 0; static boolean boostActive = true;
  static boolean cheatUsed; static int originX = 0; static int originY = 0; static int phase = 0;
  static int slideOffset = 0; static int frameIndex = 0; static int phaseStart = 0; static boolean listVisible;
  static int textWidth = -1; static int cmdShownAt; static int currentCmd; static int[] cmdQueue; static int cmdIndex; static int animTicks;
  static boolean entryTimerReset; static int iconOffset; static int blinkStart; static boolean redrawAll;
  static boolean queueEmpty; static int cmdQueueEnd; static int commandArg; static int introStart;
  static boolean letterboxDone = false; static int clipInset; static int fadeTop; static int fadeBottom;
  static boolean transitionActive = false; static int gameState = 0; static int introNextState = 0;
  static boolean introFlag = false; static boolean stateEntered = false; static int introTimeout = 0;
  static int itemIndex; static boolean entryDrawn; static int introTextId;
  static int playerIconX; static int playerIconY; static boolean iconPositioned;
  static boolean barShown; static int panelCenterX; static int panelCenterY;
  static boolean finalStage; static int bubbleTextHeight; static int bubbleWidth = 0;
  static int boxHeight = 0; static int boxOffset = 0; static boolean panelMeasured; static int gridHeight = 0;
  static int titleHeight = 0; static int waitStart = 0; static int menuCursor = 0;
  static boolean isMenuOpen = false; static boolean isInputLocked = false;
  static boolean isTransitionDone = false; static int nextAction = 0;
  static int transitionType = 0; static int gridHeightPx = 0; static int gridTop = 0;
  static int wipeWavePhase = 0; static int wipeStep = 0; static int stageMarkerX = 0; static int stageMarkerY = 0;
  static int highlightTargetX = 0; static int highlightTargetY = 0; static int lastPressTime = 0;
  static int startStamp; static int confirmStamp; static int creditPage;
  static byte cellRow; static byte lastDrawnRow;
  static int pendingRow; static int pauseStart; static int cursorCol;
  static int scrollRow; static boolean fullScreenRequested;
  static boolean menuReady; static boolean rowMoveHandled; static boolean panelHidden;
  static int currentLevel = 1;
  static byte[] levelRanks;
  static byte[] gameFlags; static int soundVolume;
  static byte[][] cellIds = {{1, 9, 15, 21}, {2, 6, 10, 14, 18, 22}, {3, 7, 17, 19}, {5, 12, 13, 23, 24},
    {4, 8, 11, 16, 20}};
  static byte[][] rowSpans = {{22, 4}, {19, 6}, {21, 4}, {25, 5}, {20, 5}};
  static int[] menuEntry = new int[6];
  static int loadProgress; static int loadTitleId; static boolean loadHeaderDrawn; static boolean panelPending;
  static byte[] menuLabels; static int redirectSubState; static int redirectState; static boolean hasRedirect;
  static int questionTextId; static int routeStartY; static int answerTextBase; static int answerCount;
  static int answerCursor; static int correctAnswer; static int answerScrollTop; static int routeLength;
  static boolean routeVisible; static boolean routeBlocked; static boolean routeLooped; static boolean routeFinished;
  static boolean routePaused; static boolean answerLocked; static boolean routeArrived; static boolean routeStarted;
  static boolean routeCancelled;
  static int savedIndex = -1;
  static boolean riseStarted = false; static boolean routeDone = false; static boolean routeActive;
  static int routeX = 0; static int routeY = 0; static int riseStartTime = 0; static int[] streakSlots;
  static int spriteCount = 0; static int[] effectSlots; static boolean inEvent = false;
  static boolean eventDone = false; static int eventOwner = 0;
  static int actionCount = 0; static boolean scrollEnabled = false;
  static boolean cleared = false;
  static int waveAngle;
  static int rowWaveAngle; static int waveAmp; static boolean drawReady = false;
  static int waveShift; static int hintValue; static int menuIconId;
  static int headerTextId = -1;
  static int waveStartTime; static byte unloadPhase;
  static int segmentCount; static int segmentIndex; static int pathStartX; static int pathStartY;
  static int pathEndX; static int pathEndY; static int controlStartX;
  static int controlStartY; static boolean throwRunning = false;
  static int[][] pathPoints;
  static int[][] pathControls; static int holdStart;
  static int lastHoldTime; static int pathX; static int pathY;
  static int pathPosX; static int pathPosY;
  static int dieFace; static int halfStepTotal;
  static byte[][] entryTable; static int entryIndex; static int entryValue; static int dialogueId;
  static int choiceId; static boolean canContinue = false; static int chargeLevel;
  static int cluesNeeded; static int entryTotal;
  static int saveVersion = 0;
  static byte[] boardGrid;
  static boolean[] visitedCells; static boolean moveLocked; static int moveCooldown; static int pipeCursorRow; static int pipeCursorCol;
  static int prevPipeRow; static int prevPipeCol; static boolean boardDirty;
  static boolean panelDirty; static boolean panelSteady; static boolean timerBlinkOn; static boolean previewDirty;
  static int pipeElapsedTime; static int pipeStartTime; static int[] bubbleSlots; static int gridMode;
  static int currentPiece; static int pathLength; static byte[] pieceQueue; static int walkerCol;
  static int walkerRow; static int cursorMask; static int dialogTextStart = 0;
  static int achievementStage = 0; static boolean timerStarted = false; static boolean actionPending = false; static boolean dialogPersistent = false;
  static int dialogMsgId = 0; static int waveOffset; static int waveIndex = 0;
  static int waveBaseY = 0; static int waveStep; static boolean floodDone; static int flashOffset;
  static int actionStamp; static boolean boardSolved;
  static int bubbleDelay; static int lastBubbleTime;
  static boolean walkerStepReady; static int spriteFrame;
  static byte[] animStepTable = {3, 3, 3, 3, 2, 1, 3, 3, 2, 2, 1, 2, 1, 3, 1, 2, 2, 2, 3, 2, 3, 2, 1, 1, 3, 3, 2, 2, 2, 1, 1, 1,
    3, 1, 2, 3, 3, 1, 3, 1, 2, 1, 2, 2, 1, 2, 2, 3, 2, 3, 2, 2, 3, 1, 3, 3, 2, 2, 3, 3, 2, 3, 3, 2, 2, 1, 2,
    1, 1, 1, 1, 1, 1, 3, 2, 1, 1, 3, 1, 3, 3, 3, 1, 1, 3, 1, 2, 3, 3, 3, 2, 1};
  static int quizPage = -1; static int animStart;
  static int animPhase; static int animKind; static int quizCursor = 0;
  static int animDir = 0; static boolean[] cpuControlled; static int runPhase;
  static int runDuration; static int dialogFrame; static int chaseTargetFrame;
  static int levelIndex;
  static int patternPos;
  static byte[][] levelData = {{0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5},
    {0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5}};
  static int livesLeft;
  static int lastHitTime; static boolean canHit; static int lastStateTime;
  static int runnerX; static int runnerY; static int chaseTargetX;
  static int chaseTargetY; static int chaseBaseX; static int playerFrame;
  static int moveDeltaX; static int rideDriftY; static int jumpVelocity = 0;
  static boolean jumpActive = false;
  static boolean reactionActive = false;
  static int jumpStartTime; static int landStartTime; static int jumpDuration; static int touchedItemSlot;
  static int fixedX; static boolean ridingItem; static boolean runnerJumping; static boolean hudAnimating;
  static int hudStartTime; static int hudX; static int bgScroll;
  static int spawnTime; static int[] itemQueue;
  static int hitboxX; static int hitboxY; static int hitboxW;
  static int hitboxH; static int playerHitX; static int playerHitY;
  static int pendingEvent; static int[][] roomGrid; static int facing;
  static int moveStart; static boolean isMovingTile;
  static int startRow; static int startCol; static int mapCellX;
  static int mapCellY; static int mapPixelX; static int mapPixelY; static int moveFromTime; static int targetX3;
  static int targetY3; static int startX2; static int startY2; static int roomIndex;
  static boolean hintDismissed; static int hintTime; static int carvedCells;
  static boolean needRoom; static int eventStart; static boolean[] enemyAlive; static boolean[] eventFlag;
  static short[] eventIds; static int onExitType; static int onExitState;
  static int[][] unitLastPos;
  static int[][][] eventData;
  static int[][] eventRanges;
  static boolean[] eventFired;
  static byte[] eventRepeats;
  static int eventCount;
  static boolean eventNow; static byte[] levelScript; static int waveX; static int waveY;
  static int choiceIndex; static int scoreDelta; static int cursorRowStep; static int cursorCellStep;
  static int gridCursor = 0;
  static int pairsLeft; static boolean lastWin; static boolean needSave = false;
  static int lastSavedCount = 0; static int extraPairs = 0; static int slotCount; static int columns;
  static int gridOffsetX; static int gridOffsetY; static int hitCount2; static int scoreStep; static boolean tieFlag;
  static int pairIndex; static int lockCount; static int activeSlot;
  static byte[] cardValues; static byte[] pairSymbols; static byte[] cardOrder; static byte[] reelTargets; static byte[] reelOffsets; static byte[][] reelSymbols; static byte[] cardBuffer;
  static int resultStart; static int quizHighlightColor; static int menuTitleX;
  static boolean shakeDone; static boolean hintTimerOn; static boolean showDebugInfo; static boolean hintFlag;
  static int resultTextId;
  static boolean challengeWon; static int pendingX;
  static int cardScene; static int queuedState; static int afterPoseState;
  static int afterCardState; static boolean bannerCardUsed = false;
  static boolean isEvading = true; static int evadeStart; static int evadeTick;
  static boolean canCounter;
  static boolean canCounterAttack; static int extraMove; static int fixedMove; static boolean hasPendingMove;
  static boolean attackPending; static boolean defendPending; static boolean hasPendingGuard;
  static boolean buffPending; static boolean specialPending; static boolean drawnCardUsable; static boolean showCardIcon = false;
  static boolean showStats; static byte[] cardUseFlags = {3, 2, 8, 4, 5, 9, 3, 3, 3, 5, 5, 9, 5, 5, 3, 5, 4, 3};
  static byte[] recordBuffer = null;
  static int[] aiState; static int[][] moveTables = {{2, 0, 1}, {2, 0, 1}, {3, 0, 1}, {4, 0, 1}, {3}};
  static byte[][] moveRanges = {{3, 1}, {3, 1}, {1, 3}, {1, 2}, {0, 0}, {0, 0}, {1, 1}, {0, 0}, {0, 0}, {1, 1}, {2, 1},
    {1, 2}};
  static byte[] baseWeights = {2, 2, 1, 3, 0, 3, 0, 2, 0, 0, 3, 1};
  static int[][] patterns = {{-1}, {0, 5, 2, 1, 25, 30, 2, 35, 50, 9, 0, 0, -1, 10, 1, 10, 25, 15, 8, 0, 0},
    {0, 20, 15, 1, 10, 15, 2, 5, 7, 9, 25, 12, -1, 30, 20, 10, 10, 20, 8, 0, 0},
    {0, 20, 15, 1, 5, 5, 2, 10, 5, 9, 25, 5, -1, 40, 20, 10, 10, 20, 8, 0, 5},
    {0, 20, 15, 1, 5, 0, 2, 10, 5, 9, 15, 40, -1, 40, 20, 10, 10, 20, 8, 0, 5}};
  static byte[] challengeOdds;
  static byte[] rangeTable;
  static byte[] hitRanges;
  static byte[] itemWeightRanges;
  static byte[] moveIds = {0, 1};
  static byte[] minRanges;
  static byte[] flagTable; static int[] moveScores = new int[6];
  static int bestOffset; static boolean forceAttack; static int levelTier;
  static boolean aiUsesCard; static int focusIndex; static int cellCount; static int fallbackIndex;
  static boolean pendingCommit; static int startTime5;
  private static String message; private static int messageY;
  static Graphics graphics = null; private long frameStartTime; static byte[] keyStates;
  static byte[] liveKeyStates; static boolean inBackground = false; static long now;
  private boolean started = false; static long frameCount = 0L; static long frameDelta = 0L;
  /**
   * Set once when the class is initialised, so the first frame delta is measured from class load,
   * not from the first paint.
   */
  private static long lastFrameTime = System.currentTimeMillis(); static long clock = 0L; static int lifecycleFlags = 0;
  static boolean engineInitialized = false; static boolean painting = false;

  static {
    // Table not referenced anywhere
    int[][] packedPairs = {{121372672, 12089424}, {175374336, 12089424}, {1182597120, 12089424}, {1530658816, 12089424},
      {-1774452736, 12089424}};
  }

  // Reads a resource pack: a little-endian entry count, an offset table and, if asked, every entry's bytes.
  static final boolean loadArchive(String path, boolean readEntries) {
    // Clearing first means offsets or bytes from an earlier pack are never mixed with the new one,
    // even when the new one has fewer entries.
    releaseArchive();
    // archivePath is set before anything is read, so it holds the path even when the load then fails
    // and returns false.
    archivePath = path;
    try {
      InputStream resourceAsStream;
      // The lookup goes through the String class's getResourceAsStream. If the resource is
      // missing, that returns null and the first read throws. The catch below turns that into a
      // false return.
      entryCount = (resourceAsStream = "a".getClass().getResourceAsStream(path)).read() & 0xff;
      // The entry count is a 16-bit little-endian value, low byte first, so it ranges from 0 to
      // 65535. For example, the bytes 0x05 0x01 give 5 + 1 * 256 = 261.
      entryCount += (resourceAsStream.read() & 0xff) << 8;
      // One slot per entry. A count of 0 leaves an empty array, and both loops below then do
      // nothing.
      entryOffsets = new int[entryCount];
      for (int i = 0; i < entryCount; i++) {
        // Each offset is a 32-bit little-endian value, low byte first. For example, the bytes 10
        // 00 00 00 give 10, and 00 01 00 00 give 256. A top byte of 0x80 or more makes the int
        // negative, because of the shift by 24.
        entryOffsets[i] = resourceAsStream.read() & 0xff;
        entryOffsets[i] += (resourceAsStream.read() & 0xff) << 8;
        entryOffsets[i] += (resourceAsStream.read() & 0xff) << 16;
        entryOffsets[i] += (resourceAsStream.read() & 0xff) << 24;
      }
      // Without readEntries, only the offset table is kept and cachedFrames stays null.
      if (readEntries) {
        cachedFrames = new byte[entryCount][];
        // The last entry has no following offset to measure against, so it is never read and its
        // slot stays null. Only entryCount - 1 entries can receive bytes.
        for (int i = 0; i < entryCount - 1; i++) {
          int size;
          // An entry's size is the next offset minus its own. A size of zero or less leaves the
          // slot null and reads nothing. For example, offsets {4, 10, 10, 30} give sizes 6 and 0
          // for the first two entries. Entry 1 then stays null, and entry 3 stays null because it
          // is last.
          if ((size = entryOffsets[i + 1] - entryOffsets[i]) > 0) {
            cachedFrames[i] = new byte[size];
            // Entries are read one after another straight from the current stream position,
            // starting right after the offset table. The stream is never moved to entryOffsets[i], so
            // only the differences between offsets decide how many bytes each entry takes. The
            // value of the first offset itself has no effect on where reading starts. Each entry
            // is read in full, even where the stream hands its bytes over in several reads.
            new DataInputStream(resourceAsStream).readFully(cachedFrames[i]);
          }
        }
      }
      // The stream is closed only on the success path.
      resourceAsStream.close();
      // This asks the VM to reclaim the arrays dropped by releaseArchive and the finished stream
      // before returning.
      System.gc();
      return true;
    } catch (Exception exception) {
      // Any exception during the load, whether a missing resource or a read error, gives false.
      // Fields already set before the failure keep their values.
      return false;
    }
  }

  /**
   * This resets all four archive fields together. A zero entryCount means loops bounded by it do
   * nothing after a release, even before the next load.
   */
  static final void releaseArchive() {
    archivePath = null;
    entryOffsets = null;
    cachedFrames = (byte[][]) null;
    entryCount = 0;
  }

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
        slideWidth = (open ? 0 : 132);
        slideStartTime = (int) clock;
        menuIndex = startValue;
    }

    static final boolean updateSlideIn() throws Exception {
        // Width grows linearly to the full 132 pixels over 500 clock units measured from slideStartTime.
        // Example: 250 units in gives 66.
        slideWidth = 132 * ((int) clock - slideStartTime) / 500;
        fillRectColored(0, 14, slideWidth, 148, 0x000000);
        slideWaveAngle = 0;

        // wavy edge drawn as 2-pixel strips
        for (int i = 14; i < 150; i += 2) {
            int stripWidth = 6 + GloftDEHO.fromFixed(GloftDEHO.sin(slideWaveAngle) * 6);
            int stripHeight = 2;
            int stripColor = 0;
            fillRectColored(slideWidth, i, stripWidth, stripHeight, stripColor);
            int wavePeriod = 255;
            slideWaveAngle = (slideWaveAngle + 12) % wavePeriod;
        }

        if (slideWidth >= 132) {
            return true;
        } else {
            return false;
        }
    }

    static final boolean updateSlideOut() throws Exception {
        // The extra 6 pixels per cycle let the wavy edge leave the area as well. Example: 250
        // clock units in gives 132 - 69 = 63. Completion needs slideWidth <= -12, reached at 522
        // units. MIDP draws nothing for a non-positive width.
        slideWidth = 132 - (132 + 6) * ((int) clock - slideStartTime) / 500;
        fillRectColored(132 - slideWidth, 14, slideWidth, 148, 0x000000);
        slideWaveAngle = 0;

        for (int i = 14; i < 150; i += 2) {
            int stripX = 132 - slideWidth - 6 - GloftDEHO.fromFixed(GloftDEHO.sin(slideWaveAngle) * 6);
            int stripWidth = 6 + GloftDEHO.fromFixed(GloftDEHO.sin(slideWaveAngle) * 6);
            int stripHeight = 2;
            int stripColor = 0x000000;
            fillRectColored(stripX, i, stripWidth, stripHeight, stripColor);
            int wavePeriod = 255;
            slideWaveAngle = (slideWaveAngle + 12) % wavePeriod;
        }

        if (slideWidth + 12 <= 0) {
            return true;
        } else {
            return false;
        }
    }

    static final void playUnitAnim(int unitIndex, int anim, int steps) throws Exception {
        if (anim != 2) {
            beginCharacterMove(unitIndex, anim, steps, -1);
        } else {
            beginCharacterMove(unitIndex, anim, steps, -1);
        }
    }

    static final void beginCharacterMove(int unitIndex, int anim, int steps, int soundId) throws Exception {
        // A soundId of -1 skips the event. playUnitAnim always passes -1.
        if (soundId != -1) {
            playSoundIfEnabled(soundId, 0, 1);
        }

        stepCount = 0;
        moveSteps = steps;
        movingUnit = unitIndex;
        characterMoving = true;
        moveAnim = anim;
        Sprite sprite;
        // Remembers the unit's current animation so updateMove or restoreSprite can put it back
        // after the move.
        preMoveAnim = (sprite = sprites[units[unitIndex].spriteIds[0]]).animation;
    }

    static final void restoreSprite(int index) {
        Sprite sprite;
        (sprite = sprites[units[index].spriteIds[0]]).setAnimation(preMoveAnim);
        characterMoving = false;
    }

    static final void updateMove(int index) {
        if (characterMoving) {
            Sprite sprite;
            if ((sprite = sprites[units[index].spriteIds[0]]).animation != moveAnim) {
                sprite.setAnimation(moveAnim);
            }

            int[] shifted = sprite.getBounds();
            // The raw bounds carry 8 fractional bits. Shifting writes back into the array
            // getBounds returned.
            shifted[0] = shifted[0] >> 8;
            shifted[1] = shifted[1] >> 8;
            shifted[2] = shifted[2] >> 8;

            shifted[3] = shifted[3] >> 8;
            // a step counts when the animation ends or the sprite leaves the play area
            if ((sprite.isAnimationDone()) || (!GameData.rectOverlaps(shifted[0], shifted[1], shifted[2], shifted[3], 0, 14, 132, 148))) {
                stepCount += 1;
            }

            // The move ends exactly on the moveSteps-th counted step. It is then restored to the
            // animation saved by beginCharacterMove, so the same unit index must be passed to
            // both.
            if (stepCount == moveSteps) {
                sprite.setAnimation(preMoveAnim);
                characterMoving = false;
            }
        }
    }

    static final void updateAnimation() {
        Sprite sprite;
        if ((sprite = sprites[units[turnPlayer].spriteIds[0]]) == null) {
            return;
        } else {
            if ((!selectionLocked) && (bossAlive) && (cursorRow - (halfStepTotal * 2 - stepsToGo) <= 3)) {
                selectionLocked = true;
                // recoveryPending[j] belongs to units[j + 1], so unit 0 has no entry and
                // turnPlayer must be at least 1 here.
                recoveryPending[turnPlayer - 1] = true;
                switch (units[turnPlayer].kind) {
                    case 0:
                    case 4:
                        sprite.setAnimation(9);
                        break;
                    case 2:
                    case 6:
                        sprite.setAnimation(11);
                        break;
                    default:
                        break;
                }
            }

            int i;
            // Positions use 64 units per map cell, and the cell index is column + row * mapWidth.
            // Example: position (200, 130) gives cell 3 + 2 * mapWidth.
            i = (units[turnPlayer].position[0] >> 6) + (units[turnPlayer].position[1] >> 6) * GameData.mapWidth;
            if (countFilledSides(i) == 2) {
                allReady = true;
            }

            for (int j = 0; j < unitCount; j++) {
                Sprite sprite2 = sprites[units[(j + 1)].spriteIds[0]];
                if (sprite2 != null) {
                    if ((recoveryPending[j]) && (allReady)) {
                        int k = (units[(j + 1)].position[0] >> 6) + (units[(j + 1)].position[1] >> 6) * GameData.mapWidth;
                        if (countFilledSides(k) == 1) {
                            recoveryPending[j] = false;
                            // The recovery animation is picked from the active unit's kind, not
                            // from units[j + 1]'s kind. Kinds 0 and 4 recover with 10, kinds 2 and
                            // 6 with 12.
                            switch (units[turnPlayer].kind) {
                                case 0:
                                case 4:
                                    sprite2.setAnimation(10);
                                    break;
                                case 2:
                                case 6:
                                    sprite2.setAnimation(12);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        // Once a recovery animation (10 or 12) finishes, the sprite goes back to
                        // animation 0.
                        if ((sprite2.animation == 10) || (sprite2.animation == 12)) {
                            if (sprite2.isAnimationDone()) {
                                sprite2.setAnimation(0);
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
        chargeLevel = -1;
        slotMask = 0;
        slotIndex = (cluesNeeded - 1);
        hasSlot = true;
    }

    static final void pushSlot(boolean flag) {
        units[turnPlayer].cluesFound += 1;
        if (!flag) {
            slotMask |= 1 << chargeLevel;
            chargeLevel += 1;
        }

        // A slot is available while chargeLevel stays at or below slotIndex, which is cluesNeeded - 1.
        if (chargeLevel <= slotIndex) {
            hasSlot = true;
        } else {
            hasSlot = false;
        }
    }

    static final void popSlot(int index, boolean flag) {
        // cluesFound never goes below 0.
        if (units[index].cluesFound > 0) {
            units[index].cluesFound -= 1;
        }
        if (!flag) {
            chargeLevel -= 1;
        }

        if (chargeLevel <= slotIndex) {
            hasSlot = true;
        } else {
            hasSlot = false;
        }

        // While a slot remains, the next tile from moveTable is placed, and moveIndex wraps around
        // the table.
        if (hasSlot) {
            byte goalCol = GameData.moveTable[GameData.moveIndex][0];
            byte goalRow = GameData.moveTable[GameData.moveIndex][1];
            GameData.moveIndex = ((GameData.moveIndex + 1) % GameData.moveTable.length);
            GameData.moveGoal(0, 1, false, goalCol, goalRow);
        }
    }

    static final void scrollToTileOfType(int type, int arg) {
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
        // While shakeActive is set, later calls are ignored, so the first start time and duration
        // stand.
        if (!shakeActive) {
            shakeStart = ((int) clock);
            shakeDuration = duration;
            shakeActive = true;
        }
    }

    static final void beginEncounter(int unitIndex) {
        encounterActive = true;
        GameData.centerOnUnit(unitIndex, true);
    }

    static final void endEncounter() {
        encounterActive = false;
    }

    // reads five 253-terminated byte blocks for the given level; 254 marks a level header, 255 the end
    static final void loadLevelData(int level) throws Exception {
        GloftDEHO.openPack("/1");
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
                            if (levelUnits != null) {
                                levelUnits = null;
                            }
                            levelUnits = new byte[value];
                            sized = 1;
                        } else if (value != 253) {
                            levelUnits[pos] = (byte) value;
                            pos++;
                        }

                    }

                    int value2 = 0;
                    int pos2 = 0;
                    int sized2 = 0;
                    while (value2 != 253) {
                        value2 = readSmallInt();
                        if (sized2 == 0) {
                            if (columnBuffer != null) {
                                columnBuffer = null;
                            }
                            columnBuffer = new byte[value2];
                            sized2 = 1;
                        } else if (value2 != 253) {
                            columnBuffer[pos2] = (byte) value2;
                            pos2++;
                        }
                    }

                    int value3 = 0;
                    int pos3 = 0;
                    int sized3 = 0;
                    while (value3 != 253) {
                        value3 = readSmallInt();
                        if (sized3 == 0) {
                            if (levelSetIds != null) {
                                levelSetIds = null;
                            }
                            levelSetIds = new byte[value3];
                            sized3 = 1;
                        } else if (value3 != 253) {
                            levelSetIds[pos3] = (byte) value3;
                            pos3++;
                        }

                    }

                    int value4 = 0;
                    int sized4 = 0;
                    int pos4 = 0;
                    while (value4 != 253) {
                        value4 = readSmallInt();
                        if (sized4 == 0) {
                            if (levelPlayers != null) {
                                levelPlayers = null;
                            }
                            levelPlayers = new byte[value4];
                            sized4 = 1;
                        } else if (value4 != 253) {
                            levelPlayers[pos4] = (byte) value4;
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
                            if (rowBuffer != null) {
                                rowBuffer = null;
                            }
                            rowBuffer = new byte[value];
                            sized5 = 1;
                        } else {
                            if (value == 255) {
                                GloftDEHO.closePack();
                                return;
                            }

                            rowBuffer[pos5] = (byte) value;
                            pos5++;
                        }
                    }
                }
            }
        }

        GloftDEHO.closePack();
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

    static final void applyRoll(int size) {
        if (size > 0) {
            // dieFace keeps half the unscaled size. layoutScale applies to one call only and is
            // then reset to 1. Example: size 5 with scale 2 gives dieFace 5, stepsToGo 20 and
            // halfStepTotal 10.
            stepsToGo = 2 * size;
        } else {
            // A non-positive size takes the size from cellCount, which planMove is expected to
            // set.
            planMove(false, cpuControlled[(turnPlayer - 1)], true);
            stepsToGo = 2 * cellCount;
        }

        dieFace = stepsToGo / 2;
        stepsToGo *= layoutScale;
        halfStepTotal = stepsToGo / 2;
        layoutScale = 1;
    }

    static final void rollMinigame() {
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

        int roll = GloftDEHO.random(0, 101);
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

    static final void playSoundIfEnabled(int type, int first, int second) throws Exception {
        if (soundEnabled) {
            GloftDEHO.playSound(type, first, second);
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

    static final void returnToMenus() throws Exception {
        state = 48;
        if (hudSprites != null) {
            hudSprites = null;
        }

        hudSprites = new Sprite[74];
        GloftDEHO.loadSpriteSet("/27", 0, false);
        GloftDEHO.loadSpriteFrames("/27", 3, 1, true);
        frameCounter = 0;

        GloftDEHO.loadTextTables("/0", 0, 1, 2);
        ready = false;

        // Ending type 1 sets rowMoveHandled and a different next state.
        if (endingType != 1) {
            nextState = 169;
        } else {
            rowMoveHandled = true;
            nextState = 109;
        }

        fastLoad = false;
        showLoadBar = true;
        subState = 102;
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

        if ((i = 100 * (units[turnPlayer].itemsCollected & 0xFF) / (itemCounts[GameData.areaIndex] & 0xFF)) > 100) {
            i = 100;
        } else if (i < 0) {
            i = 0;
        }

        scoreTable[2] = (byte) i;
        scoreTable[3] = (i >= 100 ? units[turnPlayer].itemsCollected - itemCounts[GameData.areaIndex] : 0);

        // deathCap 0 is replaced by 3 for the same reason.
        if (deathCap == 0) {
            deathCap = 3;
        }

        if ((i = 100 * deathCount / deathCap) > 100) {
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
        if (!canOpenPauseMenu()) {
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
        return hudSprites[index].isAnimationDone();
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
     * With clampAtEnds false, a value below low becomes high and one above high becomes low, so it
     * wraps around. With clampAtEnds true it is clamped to the nearest bound.
     * Example: 4 + 1 in [0, 4] gives 0 with clampAtEnds false and 4 with clampAtEnds true.
     */
    static final int clampValue(int base, int offset, int low, int high, boolean clampAtEnds) {
        int value;

        if ((value = base + offset) < low) {
            if (!clampAtEnds) {
                value = high;
            } else {
                value = low;
            }
        } else if (value > high) {
            if (clampAtEnds) {
                value = high;
            } else {
                value = low;
            }
        }

        return value;
    }

    static final int measureNumber(int value, int spacing, int index, int digitBase, int trailing) {
        int total = 0;

        // The do-while draws at least one digit, so 0 prints "0". Digits go out least significant
        // first. Example: 305 with glyphWidth 6 and spacing 1 returns 21, or 28 with a trailing
        // glyph.
        do {
            GameData.measureGlyph(hudSprites[index], digitBase + value % 10);
            total += GameData.glyphWidth + spacing;
        } while ((value /= 10) != 0);

        if (trailing != -1) {
            GameData.measureGlyph(hudSprites[index], trailing);
            total += GameData.glyphWidth + spacing;
        }

        return total;
    }

	static final void drawNumber(int x, int y, int num, int spacing, int idx, int offset, int suffixAnim, boolean shake) {
		if(shake) {
			// The shake start time is taken once. numberShakeStarted is never cleared here, so later shake
			// calls keep the first start time.
			if(!numberShakeStarted) {
				numberShakeStart = (int)clock;
				numberShakeStarted = true;
			}

			if(((int)clock - numberShakeStart) < 800) {
				// The shake fades from 4 px to 0 over 800 ms, e.g. 400 ms in gives 4 - 2 = 2.
				shakeX = (4 - ((4*((int)clock - numberShakeStart))/800));
				shakeY = (4 - ((4*((int)clock - numberShakeStart))/800));
			} else {
				shakeX = 0;
				shakeY = 0;
			}
		} else {
			shakeX = 0;
			shakeY = 0;
		}

		// Draws digits from right to left, so x is the right edge of the number. At least one
		// digit is always drawn, so 0 prints as "0".
		for(;;) {
			drawSprites(graphics, idx, offset + num%10, x + GloftDEHO.random(-shakeX, shakeX), y + GloftDEHO.random(-shakeY, shakeY), hudSprites, true);
			// Measures the next digit to the left, so x steps back by that digit's width plus the
			// spacing.
			GameData.measureGlyph(hudSprites[idx], offset + ((num/10)%10));

			x -= (GameData.glyphWidth + spacing);

			num /= 10;
			if(num == 0) {
				break;
			}
		}

		// After the loop, x sits left of the last digit, so this extra frame lands in front of the
		// number.
		if(suffixAnim != -1) drawSprites(graphics, idx, suffixAnim, x + GloftDEHO.random(-shakeX, shakeX), y + GloftDEHO.random(-shakeY, shakeY), hudSprites, true);
	}

	static final void drawMoneyCounter(int unit, boolean active) throws Exception {
		if(hpChanged) {
			hpChanged = false;
			shakeAmount = 6;
			shakeTimer = 0;
		}

		if(shakeAmount > 0) {
			topBarDirty = true;
			counterDirty = true;
			// The jitter fades with integer division. From 6: timer 0 keeps 6, timer 1 gives
			// 239/40 = 5, timer 2 gives 198/40 = 4. After 40 frames it is forced to 0.
			shakeAmount = (shakeAmount*40 - shakeTimer)/40;
			shakeTimer++;
			if(shakeTimer > 40) {
				shakeTimer = 0;
				shakeAmount = 0;
				topBarDirty = false;
			}
		}

		drawSprites(graphics, 52, 1, -46, -11, hudSprites, true);
		drawSprites(graphics, 5, 64, 88, 3, hudSprites, true);
		// Hundreds, tens and units digits. This assumes money is in 0..999, or the hundreds frame
		// runs past the digit frames.
		drawSprites(graphics, 5, 52 + units[unit].money/100, 98 + GloftDEHO.random(-shakeAmount, shakeAmount + 1), 1 + GloftDEHO.random(-shakeAmount, shakeAmount + 1), hudSprites, true);
		drawSprites(graphics, 5, 52 + units[unit].money%100/10, 105 + GloftDEHO.random(-shakeAmount, shakeAmount + 1), 1 + GloftDEHO.random(-shakeAmount, shakeAmount + 1), hudSprites, true);
		drawSprites(graphics, 5, 52 + units[unit].money%100%10, 112 + GloftDEHO.random(-shakeAmount, shakeAmount + 1), 1 + GloftDEHO.random(-shakeAmount, shakeAmount + 1), hudSprites, true);
	}

	static final void drawUnitSlots(int unit) {
		for(int i = 0; i < cluesNeeded; i++) {
			drawSprites(graphics, 39, i < units[unit].cluesFound ? 17 : 18, 15+i*17, 6, hudSprites, true);
		}
	}

	static final void adjustUnitStats(int unitIndex, int amount) {
		headerIconFrame = -1;

		counterDirty = true;
		// Both money and maxAmmo move, so the gain also raises the cap. hpChanged starts the
		// counter shake in drawMoneyCounter.
		units[unitIndex].money += amount;
		units[unitIndex].maxAmmo += amount;

		hpChanged = true;
	}

	static final void damageUnit(int unitIndex, int damage, boolean fromHit) {
		// The value before the hit is kept in ammoCount, and money is clamped at 0. Only hits
		// (fromHit) start the counter shake.
		ammoCount = units[unitIndex].money;

		units[unitIndex].money -= damage;
		if(units[unitIndex].money < 0) units[unitIndex].money = 0;

		hpChanged = fromHit;
		counterDirty = true;
	}

	static final void drawTopBar(boolean fullScreen, boolean transIn) throws Exception {
		// Clipped to the header height. The clip is restored to the full 132x176 screen at the
		// end.
		graphics.setClip(0, 0, 132, 14+headerExtra);
		fillRectColored(0, 0, 132, 14+headerExtra, 0xffffff);
		fillRectColored(0, 8+headerExtra+1, 132, 3, headerColor);

		if(fullScreen) drawSprites(
				graphics, 53, 0, 0, headerExtra+1, 
				hudSprites, true);

		if(transIn && headerTextId == -1) {
			drawUnitSlots(turnPlayer);
		} else if(headerTextId != -1) {
			if(headerIconFrame != -1) drawSprites(graphics, GameData.spriteBase+2,  
					headerIconFrame, 
					114, 7+headerExtra+1, 
					GameData.actorSprites, false);

			fonts[0].drawString(graphics, GloftDEHO.getString(headerTextId), 5, 3, 20, 1);
		}

		drawLineColored(0, 14+headerExtra-1, 132, 14+headerExtra-1, 15918579);

		if(hasOverlay) {
			drawOverlayText(overlayState, wasPressed);
		}

		if(headerIconFrame == -1) counterDirty = true;

		graphics.setClip(0, 0, 132, 176);
	}

	static final void drawBar(int width) {
		// Centered on x 66, half the 132 px width. The 2 + 9 + 3 rows fill y 162..175 at the
		// screen bottom.
		fillRectColored(66 - width/2, 162, width, 2, 16777215);
		fillRectColored(66 - width/2, 164, width, 9, headerColor);
		fillRectColored(66 - width/2, 173, width, 3, 15918579);
	}

	static final void drawFrame(boolean drawBody) {
		graphics.setClip(0, 0, 132, 176);

		drawBar(132);

		// On the first call only the bar is drawn. The body and corner sprites appear from the
		// second call on.
		if(frameDrawn) {
			if(drawBody) {
				drawSprites(graphics, 53, 1, 0, 0, hudSprites, true);
			}

			drawSprites(graphics, 39, 19, 132, 176, hudSprites, true);
		}

		frameDrawn = true;
		barShown = true;
	}

	static final void drawPointer(int x, int y, boolean flip, int color) {
		int dir = flip ? -1 : 1;
		int tipX = flip ? x + 4 : x - 4;

		// White outline first, then the colored fill on top
		fillTriangleColored(tipX - dir*25, y + 12, tipX - dir*12, y - 24, tipX + dir*25, y - 9, 16777215);
		fillTriangleColored(tipX + dir*1 - dir*26, y + dir*1 + 12, tipX + dir*1 + dir*11, y + dir*1 + 25, tipX + dir*1 + dir*24,
				y + 1 - 11, 16777215);
		fillTriangleColored(tipX - dir*19, y + 10, tipX - dir*10, y - 19, tipX + dir*20, y - 7, color);
		fillTriangleColored(tipX + dir*1 - dir*20, y + dir*1 + 10, tipX + dir*1 + dir*9, y + dir*1 + 19, tipX + dir*1 + dir*19,
				y + dir*1 - 9, color);
	}

	static final void drawUnit(int unit, int x, int y, boolean highlighted, boolean withPointer, boolean mirrored) throws Exception {
		if(gameOver) return;

		// A true mirrored draws the unit on the right side (132 - x) and uses the mirrored frames 6
		// higher. y is counted up from the bottom edge.
		drawX = (!mirrored) ? x : (132 - x);
		drawY = 176 - y;

		if(withPointer) {
			graphics.setClip(0, 0, 132, 176);

			if(!mirrored) {
				drawPointer(20 + x, 166 - y, mirrored, !highlighted ? 7647222 : 16285621);
			} else {
				drawPointer(110 + x, 166 - y, mirrored, !highlighted ? 7647222 : 16285621);
			}
		}

		drawX = (!mirrored) ? x : (132 - x);
		drawY = 176 - y;

		// Random jitter for 1000 ms after the jitterStart time. It is up to 3 px at first,
		// (1000+1)/333, and shrinks to 0.
		if(elapsedSince(jitterStart) < 1000) {
			drawX += (-1 + GloftDEHO.random(0, 2)*2)*(GloftDEHO.random(0, ((1000 - elapsedSince(jitterStart)) + 1))/333);
			drawY += (-1 + GloftDEHO.random(0, 2)*2)*(GloftDEHO.random(0, ((1000 - elapsedSince(jitterStart)) + 1))/333);
			dirtyCache = true;
		}

		drawSprites(graphics, units[unit].spriteId, units[unit].baseFrame + units[unit].faceId + (!mirrored ? 0 : 6), drawX, drawY, hudSprites, true);

		if(showCardIcon && units[unit].cardIcon != -1) {
			int x_1 = (units[unit].spriteId == 27 ? 20 : 0);

			int iconX = (!mirrored) ? (40 + x_1) : (132 - (40 + x_1));
			drawCardIcon(units[unit].cardIcon, iconX, 146);
		}

		if(showStats) {
			int shk = tierOf(units[unit].rank);
			int offY = 4;

			if(shk == 1) {
				offY = 3;
			}

			// rank is 1-based here, so rank 1 maps to string 170.
			drawMenuItem(170 + units[unit].rank-1, false, -1, -1, -1, -1, (!mirrored) ? 40 : 20, 123, 72, true, offY);
		}
	}

	static final void setUnitFace(int unitIndex, int face) {
		units[unitIndex].faceId = face;
		units[unitIndex].labelSet = true;
	}

	static final void clearUnitFace(int unitIndex) {
		units[unitIndex].faceId = 0;
		units[unitIndex].labelSet = false;

		jitterStart = 0;
	}

	static final void drawIntroBanner() throws Exception {
		if(!canTransit) {
			fillRectColored(0, 48, 132, 27, 16777215);
			fillRectColored(0, 75, 132, 2, 0);
			drawBand(true);
			fonts[0].drawText(graphics, GloftDEHO.getString(4), 66, 62, 3, 1, true);

			// This fires once: canTransit becomes true and the whole block is skipped after that.
			if(elapsedSince(turnBannerStart) > 1500) {
				canTransit = true;
				isSwapping = true;
				lastMode = mode;
				introDone = true;
				dirtyCache = true;
				isHit = false;
			}
		}
	}

	/**
	 * Fades over 1000 ms from start. Direction 0 goes from the first RGB triple to the second, and
	 * any other value goes back.
	 */
	static final void fadeHeaderColor(int start, int direction) {
		if(direction == 0) {
			headerColor = interpolateColor(start, 1000, 135, 204, 255, 255, 156, 200);
		} else {
			headerColor = interpolateColor(start, 1000, 255, 156, 200, 135, 204, 255);
		}

		dirtyCache = true;
		topBarDirty = true;
	}

	static final void resetScreen(boolean resetAll, int unitIndex) {
		canTransit = false;
		flag = false;
		isSwapping = resetAll;

		clearUnitFace(unitIndex);
	}

	static final void drawBand(boolean player) {
		fillRectColored(0, 51, 132, 21, player ? 1089535 : 16751816);
		drawSprites(graphics, 53, 2, 0, 0, hudSprites, true);
	}

	static final void drawTurnBanner(int unit, boolean player) throws Exception {
		// The slide-in branch is skipped because the banner is marked as shown right away
		canTransit = true;
		introDone = false;

		if(!canTransit) {
			if(!isSwapping) {
				turnBannerStart = (int)clock;
				isSwapping = true;
			} else {
				// Clamping the start time keeps the elapsed time at 500 or less, so the slide
				// freezes at its end pose.
				if(elapsedSince(turnBannerStart) > 500) {
					turnBannerStart = (int)clock - 500;
				}

				// The band grows to 27 px and the stripe to 21 px over 500 ms, e.g. at 250 ms they
				// are 13 and 10.
				int bandHeight = 27*elapsedSince(turnBannerStart)/500;
				int stripeHeight = 21*elapsedSince(turnBannerStart)/500;

				fillRectColored(0, 73 + 2*elapsedSince(turnBannerStart)/500, 132, 2, 0);
				fillRectColored(0, 75 - bandHeight, 132, bandHeight, 16777215);

				if(elapsedSince(turnBannerStart) < 500) {
					fillRectColored(0, 75 - bandHeight/2 - stripeHeight/2, 132, stripeHeight, player ? 1089535 : 16751816);
				}

				fadeHeaderColor(turnBannerStart, lastMode);
				drawFrame(false);
				drawTopBar(false, fadeOut);

				graphics.setClip(0, 0, 132, 75 - bandHeight/2 + stripeHeight/2);
				drawUnit(unit, 20, 27 + 73*elapsedSince(turnBannerStart)/500, false, false, false);

				if(elapsedSince(turnBannerStart) >= 500) {
					canTransit = true;
					introDone = false;
					headerColor = mode == 0 ? 1089535 : 16751816;
				}
			}
		} else {
			fillRectColored(0, 48, 132, 27, 16777215);
			fillRectColored(0, 75, 132, 2, 0);
			drawBand(player);

			graphics.setClip(0, 0, 132, 72);
			drawPointer(39, 62, false, player ? 7647222 : 16285621);
			drawUnit(unit, 20, 100, false, false, false);

			// Units 8 to 16 get no side badge.
			if(unit != 8 && unit != 9 && unit != 10 && unit != 11 && unit != 12 && unit != 13 && unit != 14 && unit != 15 && unit != 16) {
				drawSprites(graphics, 8, player ? 0 : 1, 56, 15, hudSprites, false);
			}

			if(!player) {
				fonts[0].drawText(graphics, GloftDEHO.getString(26 + units[unit].typeIndex), 74, 62, 6, 1, true);
			} else {
				fonts[0].drawText(graphics, GloftDEHO.getString(3), 74, 62, 6, 1, true);
			}
		}

		graphics.setClip(0, 0, 132, 176);
	}

	static final void drawHint() throws Exception {
		int height = Font.textHeight;
		int offset = 0;
		String text = GloftDEHO.getString(10);
		fonts[0].measure(text);
		int width = Font.textWidth;

		// A black copy offset 1 px right and down is drawn first, so it shows as a shadow behind
		// the hint box.
		fillRectColored(27, 163, width + 4 + 1, height + 2 + 1 + 1, 0);
		fillRectColored(26, 162, width + 4, height + 2, 16316664);
		drawRectColored(26, 162, width + 4 - 1, height + 2, 6328552);

		fonts[0].drawText(graphics, text, 28, 166, 20, 0, true);
		drawSprites(graphics, 41, 0, 10, 164, hudSprites, true);
	}

	static final void drawTabBackdrop(int centerY, int height, int bottom) {
		// Rounds an odd height up, so the box spans centerY - height/2 to centerY + height/2
		// evenly, e.g. 23 becomes 24, giving ±12.
		if(height%2 == 1) height++;

		fillRectColored(0, centerY - height/2, 132, height, 16316664);
		drawRectColored(-1, centerY - height/2 + 1, 134, height - 3, 6328552);
		fillRectColored(0, centerY + height/2, 132, bottom, 0);
	}

	static final void showTextBox(int textId, int table) throws Exception {
		drawTextBox(textId, table, null, 0, false);
	}

	static final void showTextBox(int textId, int table, int center, boolean wrapFull) throws Exception {
		drawTextBox(textId, table, null, center, wrapFull);
	}

	static final void drawTextBox(int textId, int table, String extra, int center, boolean wrapFull) throws Exception {
		String text = GloftDEHO.getText(textId, table);

		if(extra != null) {
			text = text + extra;
		}

		String str = wrapText(0, text, 116, wrapFull);
		// textBoxHeight holds the box height: the wrapped text height plus 10 px of padding.
		textBoxHeight = 10+measureWrappedText(0, str, 116, wrapFull);

		drawTabBackdrop(65 + center, textBoxHeight, 3);

		fonts[0].drawText(graphics, str, 66, 65-(textBoxHeight/2) + 5 + center + 3, 17, 0, wrapFull);
	}

	static final void drawBubble(int textId, int table, int style, boolean plain) throws Exception {
		drawBubble(textId, table, style, plain, 0);
	}

	static final void drawBubble(int textId, int table, int style, boolean plain, int lift) throws Exception {
		// The height is measured only on the first call and cached in bubbleTextHeight; later
		// calls reuse it, even with other text, until bubbleHeightKnown is cleared to false.
		if(!bubbleHeightKnown) {
			boolean bold = plain ? false : style == 1;
			bubbleTextHeight = measureWrappedText(0, GloftDEHO.getText(textId, table), 76, bold);
			bubbleHeightKnown = true;
		}

		bubbleWidth = 86;
		boxHeight = bubbleTextHeight + 10;
		boxOffset = 0;

		drawPanel(36, 150 - boxHeight - lift, bubbleWidth, boxHeight, false, true, boxOffset, 0);

		if(bubbleWidth >= 86) {
			if(!plain) {
				fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getText(textId, table), 76, style == 1), 41, 150 - (aimColumn + 5) - lift, 20, style);
				return;
			}

			fonts[0].drawWrappedString(graphics, wrapText(0, GloftDEHO.getText(textId, table), 76, false), 41, 150 - (aimColumn + 5) - lift, 20, style, 1);
		}
	}

	static final int countCards(int unitIndex) {
		int alive = 0;

		for(int k_1 = 0; k_1 < units[unitIndex].cards.length; k_1++) {
			if(units[unitIndex].cards[k_1] != 0) {
				alive++;
			}
		}

		return alive;
	}

	/**
	 * Shifts non-empty slots to the front and keeps their order, e.g. [0,3,0,5] becomes [3,5,0,0].
	 * A zero slot means empty.
	 */
	static final void compactCards(int from, boolean resetCursor) {
		for(int slot = 0; slot < units[from].cards.length; slot++) {
			if(units[from].cards[slot] == 0) {
				int next = slot;

				// The scan stops at the last slot. If every later slot is empty, the copy below
				// just moves a zero onto a zero.
				while(units[from].cards[next] == 0) {
					if(next >= units[from].cards.length - 1) {
						break;
					}
					next++;
				}

				if(next >= units[from].cards.length) {
					break;
				}

				units[from].cards[slot] = units[from].cards[next];
				units[from].cards[next] = 0;
			}
		}

		itemCount = countCards(from);
		if(resetCursor) {
			cardCountFrame = -1;
			selectorAnim = 0;
			if(itemCount != 0) {
				cardCountFrame = (7 + itemCount) - 1;
				selectorAnim = (10 + itemCount) - 1;
			}

			cursorIndex = 0;
		}
	}

	static final boolean playCardCountAnim(int x, int y, int anim) {
		drawSprites(graphics, 12, anim, x, y, hudSprites, true);

		// When sprite 12's animation ends, sprite 11 restarts and lastFocus drops to 1, so the
		// focus ramp up to 5 plays again.
		boolean ret = hudSprites[12].isAnimationDone();
		if(ret) {
			resetSpriteFrame(11);
			lastFocus = 1;
		}

		return ret;
	}

	static final void drawSelector(int k, int y, int i, int slotId) throws Exception {
		// cardCommand 99 tries the move at the cursor, but only while errorCode is -1, and skips
		// drawing if it succeeds. 98 confirms. Any other value moves the cursor within
		// 0..itemCount-1.
		if(cardCommand != 0) {
			if(cardCommand == 99) {
				if(errorCode == -1 && useCard(i, cursorIndex, -1, true)) {
					return;
				}
			} else if(cardCommand == 98) {
				cardPickDone = true;
			} else {
				cursorIndex = clampValue(cursorIndex, cardCommand, 0, itemCount-1, false);
				errorCode = -1;
			}
			// Any input restarts the timer, so the result bar grows again.
			selectStart = (int)clock;
		}

		hudSprites[11].setAnimation(slotId);
		int idx = getSpriteFrame(hudSprites[11]);

		if(lastFocus != 5) lastFocus++;

		for(int i_3 = 0; i_3 < itemCount; i_3++) {
			drawOption(
					k + hudSprites[11].data.getX(idx, i_3),
					y + hudSprites[11].data.getY(idx, i_3),
					i_3 == cursorIndex,
					lastFocus, OPT_MULTI, units[i].cards[i_3]-1, false);
		}

		// The bar grows to 127 px over 200 ms, e.g. 100 ms gives 63.
		barWidth = 127*elapsedSince(selectStart)/200;
		if(elapsedSince(selectStart) > 200)
			barWidth = 127;

		// This needs at least one item, or cursorIndex 0 reads an empty slot.
		drawCardInfo(units[i].cards[cursorIndex]);

		fonts[0].drawText(graphics, GloftDEHO.getString(44), 66, 3, 17, 0, true);
	}

	static final boolean animateSelect(int i, int k, int y, int slot) throws Exception {
		if(lastFocus != 5) {
			lastFocus++;
			shakeActive = false;
			// The 1000 ms wait counts from the frame where lastFocus reached 5, because the timer
			// restarts on every ramp frame.
			selectStart = (int)clock;
		} else {
			startTimer(200);

			fonts[0].drawText(graphics, GloftDEHO.getString(170 + units[i].cards[slot]-1), 66, 23, 3, 1, true);
		}

		drawOption(k, y - 50 - 33 + 10, false, lastFocus, OPT_MULTI, units[i].cards[slot]-1, false);

		if(elapsedSince(selectStart) > 1000) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the first slot holding val, or -1.
	 */
	static final int indexOfValue(int from, int val) {
		int ret = -1;

		for(int k_3 = 0; k_3 < units[from].cards.length; k_3++) {
			if(units[from].cards[k_3] == val) {
				ret = k_3;
				break;
			}
		}

		return ret;
	}

	static final void startBattle(int unitIndex, int battleResult, boolean equip) {
		stepLatched = false;
		battleAnimStart = (int)clock;
		phaseStart = (int)clock;
		altMode = false;

		units[unitIndex].reset();

		// The position is saved before the animation, which draws at this fixed origin.
		originX = units[unitIndex].position[0];
		originY = units[unitIndex].position[1];

		phase = 1;
		slideOffset = 0;

		frameIndex = 1;

		// Only 0 and 1 set a flag, and neither flag is cleared here.
		if(battleResult == 0) {
			dropPending = true;
		} else if(battleResult == 1) {
			splitMode = true;
		}

		setUnitFace(unitIndex, 3);
	}

	static final void drawRadar(int x, int y, int t, int tEnd, int yOffset) throws Exception {
		// tweenPair is shared scratch output, with [0] as the width and [1] as the height. Each call
		// overwrites it, so use it right after.
		interpolateInto(t, 830, 1105, 34, 22, false, false, tweenPair);
		fillArcColored(x-tweenPair[0]/2, y-tweenPair[1]/2, tweenPair[0], tweenPair[1], 0, 360, 16777215);
		interpolateInto(t, 750, 1100, 19, 29, false, true, tweenPair);
		fillRectColored(x-tweenPair[0]/2, y-tweenPair[1], tweenPair[0], tweenPair[1], 10079487);
		interpolateInto(t, 830, 1105, 14, 31, false, true, tweenPair);
		fillRectColored(x-tweenPair[0]/2, y+1-tweenPair[1], tweenPair[0], tweenPair[1], 13559807);
		interpolateInto(t, 920, 1100, 6, 33, false, true, tweenPair);
		fillRectColored(x-tweenPair[0]/2, y+2-tweenPair[1], tweenPair[0], tweenPair[1], 15529471);
		interpolateInto(t, 665, 920, 1, 36, true, false, tweenPair);
		fillRectColored(x-tweenPair[0]/2, y-tweenPair[1], tweenPair[0], tweenPair[1], 16777215);

		// The clip covers y 14..161, between the top bar and the bottom bar.
		graphics.setClip(0, 14, 132, 148);

		if(interpolateInto(t, tEnd, tEnd+250, 60, 60, false, false, tweenPair)) {
			fillArcColored(x-(60-tweenPair[0])/2, (y-(yOffset + 15))-(60-tweenPair[1])/2, 60-tweenPair[0], 60-tweenPair[1], 0, 360, 16777215);
		}

		if(interpolateInto(t, tEnd, tEnd+250, 60, 0, false, true, tweenPair)) {
			drawLineColored(x-tweenPair[0]/2, y-(yOffset + 15), x+tweenPair[0]/2, y-(yOffset + 15), 15529471);
		}

		graphics.setClip(0, 0, 132, 176);
	}

	static final boolean updateAttackAnim(int i, int bup) throws Exception {
		int y1 = originY;

		if(phase == 1) {
			drawRadar(originX, y1, elapsedSince(battleAnimStart), 1500, 40);

			if((elapsedSince(battleAnimStart)) >= 1000 && (elapsedSince(battleAnimStart)) < 1500) {
				interpolateInto((elapsedSince(battleAnimStart)), 1000, 1499, 0, 40, true, false, tweenPair);

				drawSprites(graphics, 51, 0, originX, y1 - tweenPair[1], hudSprites, true);
			}

			// Switching to phase 2 in the same frame applies the stat change exactly once. The
			// number then rises 12 px until 2750 ms.
			if((elapsedSince(battleAnimStart)) > 1750) {
				phase = 2;
				adjustUnitStats(i, bup);
			}
		} else if(phase == 2) { // Show damage
			if(((elapsedSince(battleAnimStart) - 1750)) > 1000) {
				resetAnim(51);
				return true;
			}

			interpolateInto((elapsedSince(battleAnimStart)), 1750, 2750, 0, 12, true, false, tweenPair);

			y1 = y1 - (40 + tweenPair[1]);
			drawNumber(originX, y1, bup, 1, 5, 52, 62, false);
		}

		return false;
	}

	static final boolean updateDefendAnim(int i, int bup) throws Exception {
		int y1 = originY - 40;

		if(phase == 1) {
			// Phases run one after another: a 400 ms wait, then an 800 ms 20 px rise, then a 1000
			// ms number. phaseStart restarts at each step, and the stats change once, at the end
			// of phase 2.
			if((elapsedSince(phaseStart)) > 400) {
				phase = 2;
				phaseStart = (int)clock;
			}
		} else if(phase == 2) {
			int y = y1+20 - (20*elapsedSince(phaseStart)/800);
			drawSprites(graphics, 51, 3, originX, y, hudSprites, true);

			if((elapsedSince(phaseStart)) > 800) {
				adjustUnitStats(i, bup);
				phase = 3;
				phaseStart = (int)clock;

				fillArcColored(originX-15, y-15, 30, 30, 0, 360, 16777215);
			}
		} else if(phase == 3) { // Dmg
			if((elapsedSince(phaseStart)) > 1000) {
				resetAnim(51);
				return true;
			}

			interpolateInto((elapsedSince(phaseStart)), 0, 1000, 0, 12, true, false, tweenPair);

			y1 = y1 - tweenPair[1];
			drawNumber(originX, y1, bup, 1, 5, 52, 62, false);
		}

		return false;
	}

	/**
	 * Draws the stage transition screens and advances their state machine.
	 */
	static final void paintFrame() throws Exception {
		fadeTop = 0;
		fadeBottom = 0;
		clipInset = 20;

		letterboxDone = elapsedSince(introStart) > 800;
		// The letterbox bars grow from 14 to 20 px during the first 800 ms of the intro; at 400 ms
		// the inset is 14 + 6 * 400 / 800 = 17.
		if (!letterboxDone)
			clipInset = 14 + ((6 * elapsedSince(introStart)) / 800);

		// State 6 paints its own letterbox bars when it redraws, so they are skipped here while it
		// runs unpaused.
		if ((paused | gameState != 6)) {
			graphics.setClip(0, 0, 132, 176);
			fillRectColored(0, 0, 132, clipInset, fadeTop);
			fillRectColored(0, 176 - clipInset, 132, clipInset, fadeTop);
		}

		if ((gameState >= 2) & (gameState < 9) && (gameState != 6 && gameState != 7)) {
			queueStreakCapped();
			graphics.setClip(0, clipInset, 132, 176 - (2 * clipInset));
			drawParticles(false, 176 - clipInset, true);
		}

		if ((stateEntered && gameState == 1) |
				((gameState == 2) | (gameState == 3) | (gameState == 14) | (gameState == 13) | (gameState == 16)) |
				((gameState == 4) | (gameState == 5) | (gameState == 15))) {

			// The icon position is taken once from the player sprite, dropping 8 fractional bits,
			// and placed 14 px lower; state 1 clears the flag on entry so it is retaken each
			// round.
			if (!iconPositioned) {
				playerIconX = GameData.actorSprites[GameData.playerIndex].posX >> 8;
				playerIconY = (GameData.actorSprites[GameData.playerIndex].posY >> 8) + 14;
				iconPositioned = true;
			}

			if (gameState == 1) {
				drawSprites(graphics, GameData.spriteBase + 3, 18, playerIconX, playerIconY, GameData.actorSprites, true);
				drawPair();
			} else if (gameState == 16) {
				drawSprites(graphics, GameData.spriteBase + 3, 16, playerIconX, playerIconY, GameData.actorSprites, true);
				drawPair();
			} else if (gameState == 15 && (gameState != 15 || stateEntered)) {
				if (stateEntered) {
					drawSprites(graphics, GameData.spriteBase + 3, 27, playerIconX, playerIconY, GameData.actorSprites, true);
					drawPair();
				}
			} else {
				drawSprites(graphics, GameData.spriteBase + 3, 14, playerIconX, playerIconY, GameData.actorSprites, true);
				drawPair();
			}

		}

		if ((gameState == 2) | ((gameState == 3) | (gameState == 4) | (gameState == 5) | (gameState == 14) | (gameState == 13))
				|
				(gameState == 15)) {
			if (gameState == 2) {
				drawSprites(graphics, 37, 22, playerIconX, playerIconY, hudSprites, true);
			} else if (gameState == 3 | gameState == 4 | gameState == 5) {
				drawSprites(graphics, 37, 23, playerIconX, playerIconY, hudSprites, true);
			} else if ((gameState == 14 | (gameState == 15 && !stateEntered))) {
				drawSprites(graphics, 37, 25, playerIconX, playerIconY, hudSprites, true);
			} else if (gameState == 13) {
				drawSprites(graphics, 37, 24, playerIconX, playerIconY, hudSprites, true);
			}
		}

		if ((gameState == 2) | ((gameState == 3) | (gameState == 4) | (gameState == 5)) | (gameState == 9)) {
			drawPair();
		}

		if ((stateEntered && gameState == 1) | (gameState == 3) | (gameState == 2)) {
			drawTextBox(150, 0, null, -15, false);
		}

		if (gameState == 3) {
			if (elapsedSince(timerStart) < 250 && gameState == 3) {
				// The panel slides in from the right edge over the first 250 ms; at 250 ms it
				// reaches 132 - 66 = 66 and 196 * 250 / 500 = 98, matching the resting centre, so
				// there is no jump.
				panelCenterX = 132 - ((132 * elapsedSince(timerStart)) / 500);
				panelCenterY = (196 * elapsedSince(timerStart)) / 500;
			} else {
				panelCenterX = 66;
				panelCenterY = 98;
			}
			fillTriangleColored(panelCenterX - 25, panelCenterY, panelCenterX - 25 + 33, panelCenterY - 21,
					panelCenterX + 25, panelCenterY, 0xFFFFFF);
			fillTriangleColored(panelCenterX - 25, panelCenterY, panelCenterX + 25, panelCenterY, panelCenterX - 25 + 16,
					panelCenterY + 21, 0xFFFFFF);
		}

		if (barShown && gameState == 3) {
			drawPanel(66, 98, 98, measureWrappedText(0, GloftDEHO.getText(introTextId, 2), 88, true) + 6, true, false,
					0, 4);
			fonts[0].drawText(graphics, wrapText(0, GloftDEHO.getText(introTextId, 2), 88, true), 66, 100,
					3, 0, true);
		}

		if (gameState == 4) {
			fonts[0].drawText(graphics, GloftDEHO.getText(introTextId, 2), 66, clipInset / 2, 3, 1, true);
		}

		if (gameState == 9) {
			fonts[0].drawText(graphics, GloftDEHO.getString(RES_TEXT_LVUP), 66, clipInset / 2, 3, 1, false);
		}

		switch (gameState) {
			case 1:
				introFlag = false;
				if (!stateEntered) {
					routeVisible = false;
					reloadPending = false;
					cleared = false;
					stateEntered = true;
					timerStart = (int) clock;
					scrollToTileOfType(5, 20);
					iconPositioned = false;

					Sprite leadSprite = null;
					leadSprite = sprites[units[turnPlayer].spriteIds[0]];
					leadSprite.setAnimation(21);
					GameData.actorSprites[GameData.spriteBase + 3].setAnimation(18);
					actionDone = false;
				} else {

					if (!actionDone) {
						actionDone = true;
						playSoundIfEnabled(1, 0, 1);
					}

					// State 2 waits on sprite 37, so it is reset here just before the switch.
					if (GameData.actorSprites[GameData.spriteBase + 3].isAnimationDone()) {
						GameData.actorSprites[GameData.spriteBase + 3].setAnimation(14);
						gameState = 2;
						resetSpriteFrame(37);
					}
				}

				break;

			case 2:
				if (isSpriteDone(37)) {
					barShown = false;
					gameState = 3;
					timerStart = (int) clock;
					resetSpriteFrame(35);
				}
				break;

			case 3:
				introFlag = true;
				introTimeout = 3500;
				introNextState = 4;
				if (elapsedSince(timerStart) > 250) {
					// barShown guards this so the timer starts on the first frame past 250 ms
					// only; state 2 clears it before entering state 3.
					if (!barShown)
						startTimer(200);

					barShown = true;
					if (interpolateInto(((int) clock), (timerStart + 250), (timerStart + 250) + 250, 60, 60, false,
							false, tweenPair)) {
						fillArcColored(66 - ((60 - tweenPair[0]) / 2), 98 - ((60 - tweenPair[1]) / 2),
								60 - tweenPair[0], 60 - tweenPair[1], 0, 360, 0xFFFFFF);
					}

					if (interpolateInto(((int) clock), (timerStart + 250), (timerStart + 250) + 250, 60, 0, false,
							true, tweenPair)) {
						drawLineColored(66 - (tweenPair[0] / 2), 98, 66 + (tweenPair[0] / 2), 98, 0xECF5FF);
					}

				}

				// Keys are ignored for the first 500 ms, until the tweens that start at 250 ms
				// have run.
				if (elapsedSince(timerStart) > 500) {
					if (keyStates[5] < 0) {
						timerStart = (int) clock;
						gameState = introNextState;
						stateEntered = false;
					}
				}
				break;

			case 4:
				introFlag = false;

				if (!stateEntered) {
					drawBarSimple(1);
					if (isSpriteDone(35)) {
						queueCommand(0);
						timerStart = (int) clock;
						stateEntered = true;
						bubbleHeightKnown = false;
						findEntry(units[turnPlayer].cluesFound,
								15);
						advanceEntry();
					}
				} else {
					drawBarSimple(0);
					drawBubble(entryValue, 2, 0, true);

					if (keyStates[5] < 0) {
						// This leads to state 5 unless the level is won, or the stage type is 22
						// and lastStageShown is set; state 14 sets lastStageShown on every frame.
						if (!GameData.levelWon && (GameData.stageType != 22 | !lastStageShown)) {
							gameState = 5;
						} else {
							resetQueue(true);
							alarmOn = true;
							gameState = 14;
							deathCount++;
							finalStage = answerCursor == correctAnswer;
							resetSpriteFrame(37);
						}
						stateEntered = false;
						bubbleHeightKnown = false;
					}
				}

				break;

			case 5:
				introFlag = false;

				// Three phases over successive frames: entry, a single queued command guarded by
				// entryDrawn, then waiting for the key.
				if (!stateEntered) {
					stateEntered = true;
					entryDrawn = false;
					timerStart = (int) clock;
					resetQueue(true);
				} else if (!entryDrawn) {
					entryDrawn = true;
					queueCommand(0);
				} else if (keyStates[5] < 0) {
					if (GameData.stageType == 22) {
						alarmOn = true;
						gameState = 14;
						deathCount++;
						finalStage = answerCursor == correctAnswer;
						resetSpriteFrame(37);
					} else {
						timerStart = (int) clock;
						gameState = 6;
						stateEntered = false;
						clearKeys();
					}
				}

				drawBarSimple(0);
				if (GameData.stageType == 22 && !lastStageShown)
					drawBubble(315, 0, 0, false);
				else
					drawBubble(212, 0, 1, false);

				break;

			case 6:
				if (justResumed)
					redrawAll = true;

				introFlag = false;
				if (!stateEntered) {
					clearKeys();
					findEntry(units[turnPlayer].cluesFound, 18);
					advanceEntry();
					questionTextId = entryValue;
					bubbleHeightKnown = false;
					answerCursor = 0;
					correctAnswer = dialogueId - 1;
					answerLocked = false;
					answerScrollTop = 0;

					// The list and header below are repainted only on entry or while paused; other
					// frames draw only the selector over them.
					layoutText(units[turnPlayer].cluesFound);
					fillRectColored(0, 176 - clipInset, 132, clipInset, fadeTop);
					resetQueue(true);
					redrawAll = true;
					writeCommandSlot(0, 0, 99, 23, 3);
					writeCommandSlot(1, 75, 75, 22, 3);
				}

				if ((!stateEntered || paused)) {
					routeVisible = true;
					graphics.setClip(0, 20, 132, 136);

					drawTiledBackdrop(148, 0, 0xA9DAFF, false);

					graphics.setClip(0, 0, 132, 176);
					fillRectColored(0, 0, 132, 30, 0);
					fillRectColored(0, 176 - clipInset, 132, clipInset, 0);
					fonts[0].drawText(graphics, wrapText(0, GloftDEHO.getText(questionTextId, 2),
							112, true), 66, 3,
							17, 1, true);
					stateEntered = true;
				}

				if (handleSelector(false)) {
					timerStart = (int) clock;
					gameState = 7;
					stateEntered = false;
				}

				// Clears a 44 px strip in the bottom bar, clipInset - 14 px high, 0 to 6 px as the
				// bars grow.
				fillRectColored(44, (176 - clipInset), 44, clipInset - 14, 0);
				break;

			case 7:
				// justResumed forces the entry branch to run again so the list and header are
				// repainted.
				if (justResumed)
					stateEntered = false;

				if (!stateEntered) {
					graphics.setClip(0, 20, 132, 136);
					drawTiledBackdrop(148, 0, 0xA9DAFF, false);
					graphics.setClip(0, 0, 132, 176);
					fillRectColored(0, 0, 132, 30, 0);
					setToggle(true);
					stateEntered = true;
					queueCommand(0);

					if (answerCursor == correctAnswer) {
						if (units[turnPlayer].cluesFound + 1 < cluesNeeded) {
							playSoundIfEnabled(6, 0, 1);
						} else {
							playSoundIfEnabled(5, 0, 1);
						}
					} else {
						playSoundIfEnabled(4, 0, 1);
					}
				} else {

					drawPanel(0, 64, 176, 15, answerCursor == correctAnswer ? 0x2CC096 : 0xC02C2C);

					toggleByTimer(500);

					fillRectColored(0, 0, 132, 30, 0);
					if (answerCursor == correctAnswer) {
						if (blinkState) {
							fonts[0].drawText(graphics, GloftDEHO.getString(208), 66, 15,
									3, 1, true);
						}
						if (units[turnPlayer].cluesFound + 1 < cluesNeeded) {
							fonts[0].drawText(graphics, GloftDEHO.getString(210), 66, 72,
									3, 1, true);
							drawCardIcon(9, 66, 110);
						} else {
							fonts[0].drawText(graphics, GloftDEHO.getString(296), 66, 75,
									3, 1, true);
						}
					} else {
						if (blinkState) {
							fonts[0].drawText(graphics, GloftDEHO.getString(209), 66, 15,
									3, 1, true);
						}
						fonts[0].drawText(graphics, GloftDEHO.getString(211), 66, 72,
								3, 1, true);
						drawCardIcon(4, 66, 108);
					}

					if (keyStates[5] < 0) {
						alarmOn = answerCursor == correctAnswer;
						stateEntered = false;
						routeVisible = false;
						if (answerCursor == correctAnswer) {
							gameState = 14;
							// deathCount counts only a repeated confirm on the last stage, since
							// lastStageConfirmed is cleared whenever another stage is confirmed.
							if (lastStageConfirmed)
								deathCount++;
							lastStageConfirmed = true;
						} else {
							gameState = 13;
							lastStageConfirmed = false;
						}
						finalStage = answerCursor == correctAnswer;
						resetSpriteFrame(37);
						resetQueue(true);
					}

				}
				break;

			case 9:
				introFlag = false;
				if (!stateEntered) {
					stateEntered = true;
					if (gameState == 9) {
						storySkipped = false;
						findEntry(units[turnPlayer].cluesFound, 8);
						playSoundIfEnabled(7, 0, 1000);
					} else if (gameState == 13) {
						findEntry(units[turnPlayer].cluesFound - 1, 13);
					} else {
						findEntry(0, 14);
					}
					resetQueue(true);
					queueCommand(0);
					autoAdvance = false;
					bubbleHeightKnown = false;
					canContinue = advanceEntry();
					// For dialogueId 99, setting entryDrawn here also skips the sprite draw and timer
					// reset further down.
					if (dialogueId == 99)
						entryDrawn = true;
					// The entry frame leaves here and draws nothing; the text first appears on the
					// next frame.
					break;
				} else {
					if (keyStates[6] < 0) {
						storySkipped = true;
						canContinue = true;
						if (GameData.levelWon)
							finalStage = true;
					}

					if ((entryDrawn && keyStates[5] < 0) | storySkipped == true) {
						if (canContinue) {
							if (gameState == 9) {
								stateEntered = false;
								canContinue = false;
								timerStart = (int) clock;
								pushSlot(false);
								if (units[turnPlayer].cluesFound < cluesNeeded && soundEnabled)
									GloftDEHO.vibrate(0);

								if (units[turnPlayer].cluesFound != cluesNeeded) {
									if (hasSlot) {
										byte moveX = GameData.moveTable[GameData.moveIndex][0];
										byte moveY = GameData.moveTable[GameData.moveIndex][1];
										// Move to next pattern index (wraps automatically)
										GameData.moveIndex = (GameData.moveIndex + 1) % GameData.moveTable.length;
										GameData.moveGoal(units[turnPlayer].position[0] >> 6,
												units[turnPlayer].position[1] >> 6, false,
												moveX, moveY);
									} else {
										GameData.moveGoal(units[turnPlayer].position[0] >> 6,
												units[turnPlayer].position[1] >> 6, false, 0, 1);
									}
								} else {
									GameData.moveGoal(units[turnPlayer].position[0] >> 6,
											units[turnPlayer].position[1] >> 6, false, 0, 1);
								}
								setToggle(true);
								isDrawingMap = true;
								gameState = 17;
							} else {
								if (gameState == 14) {
									hasSlot = false;
									units[turnPlayer].cluesFound = cluesNeeded;
								}
								gameState = 17;
							}
							autoAdvance = true;
							resetQueue(true);
						} else {
							bubbleHeightKnown = false;
							canContinue = advanceEntry();
							// Clearing entryDrawn makes the block further down redraw the sprite and
							// restart the timer on the next frame.
							entryDrawn = false;
							autoAdvance = false;
						}
					}
				}

				graphics.setClip(0, 0, 132, 176);

				if (!entryDrawn) {
					entryDrawn = true;
					bubbleHeightKnown = false;
					timerStart = (int) clock;
					drawSprites(graphics, dialogueId, 0, 0, 176, hudSprites, true);
				}

				if (!autoAdvance) {
					if (dialogueId == 99) {
						showTextBox(entryValue, 2);
					} else {
						drawBubble(entryValue, 2, 0, false);
						drawSprites(graphics, dialogueId, 0, 0, 176, hudSprites, true);
					}
				}

				break;

			case 10:
				introFlag = false;

				if (!stateEntered) {
					restoreSprite(turnPlayer);
					state = 47;
					subState = 97;
					ready = false;
					lastPressTime = (int) clock;
					cleared = true;
					animating = false;
					gameState = 9;
					// stateEntered stays false, so state 9 runs its entry branch on the next
					// frame.
					stateEntered = false;
					fieldsReady = true;
				}

				break;

			case 13:
				introFlag = false;

				if (isSpriteDone(37)) {
					gameState = 16;
					stateEntered = false;
				}

				break;

			case 14:
				introFlag = false;
				lastStageShown = true;

				if (isSpriteDone(37)) {
					gameState = 15;
					stateEntered = false;
				}

				break;

			case 15:
				introFlag = false;
				if (!stateEntered) {
					GameData.actorSprites[GameData.spriteBase + 3].setAnimation(27);
					stateEntered = true;
				} else {
					if (GameData.actorSprites[GameData.spriteBase + 3].isAnimationDone()) {
						GameData.actorSprites[GameData.spriteBase + 3].setAnimation(18);
						gameState = 10;
						stateEntered = false;
					}
				}

				break;

			case 16:
				introFlag = false;

				if (!stateEntered) {
					GameData.actorSprites[GameData.spriteBase + 3].setAnimation(16);
					stateEntered = true;
				} else {
					if (!characterMoving) {
						isFlashing = false;
						gameState = 17;
						stateEntered = false;
					}
				}

				break;
		}

		// Only state 3 sets introFlag, so only it falls through after introTimeout (3500 ms)
		// to nextState, the same move a key press makes there.
		if ((elapsedSince(timerStart) > introTimeout) & introFlag) {
			timerStart = (int) clock;
			gameState = introNextState;
			stateEntered = false;
		}
	}

	/**
	 * Corners are cut by drawing each border twice, once inset 3 px horizontally and once
	 * vertically; borderStyle 1 and 3 are red, 2 and 4 are green, any other value is blue, and
	 * only 1 and 2 get a tinted fill.
	 */
	static final void drawPanel(int panelX, int panelY, int panelWidth, int panelHeight, boolean centerPanel, boolean showArrow, int arrowOffset, int borderStyle) {
		if (centerPanel) {
			panelX = panelX - (panelWidth / 2);
			panelY = panelY - (panelHeight / 2);
		}

		// drop shadow
		fillRectColored(panelX + 3 + 2, panelY + 3, panelWidth - 6 + 1, panelHeight + 1, 0x000000);
		fillRectColored(panelX + 2, panelY + 3 + 3, panelWidth + 1, panelHeight - 6 + 1, 0x000000);

		// subState 165 and panels 6 px wide or less get no sprite decorations.
		if (panelWidth > 6 && subState != 165) {

			drawSprites(graphics, 11, 30, panelX + panelWidth + 2, panelY + 3 + 1, hudSprites, true);
			drawSprites(graphics, 11, 31, panelX + 2 + 1, panelY + panelHeight + 3 - 1, hudSprites, true);
			drawSprites(graphics, 11, 32, panelX + panelWidth + 2 - 1, panelY + panelHeight + 3 - 1, hudSprites,
					true);
		}

		int borderColor = 0x6090E8;
		if ((borderStyle == 3) || (borderStyle == 1))
			borderColor = 0xEF4671;
		else if ((borderStyle == 4) || (borderStyle == 2))
			borderColor = 0x33AA4D;
		drawRectColored(panelX + 3, panelY, panelWidth - 6, panelHeight, 0xFFFFFF);
		drawRectColored(panelX + 3, panelY + 1, panelWidth - 6, panelHeight - 2, borderColor);
		drawRectColored(panelX, panelY + 3, panelWidth, panelHeight - 6, 0xFFFFFF);
		drawRectColored(panelX + 1, panelY + 3, panelWidth - 2, panelHeight - 6, borderColor);

		if ((borderStyle == 2 || borderStyle == 1)) {
			fillRectColored(panelX + 2, panelY + 2, panelWidth - 4 + 1, panelHeight - 4 + 1,
					(borderStyle == 2) ? 0xE4F4E2 : 0xFFC9C9);
		} else {
			fillRectColored(panelX + 2, panelY + 2, panelWidth - 4 + 1, panelHeight - 4 + 1, 0xFFFFFF);
		}

		if (panelWidth > 6 && subState != 165) {
			// Styles 3 and 4 reuse the corner frames of 1 and 2, so style 0 uses frames 17, 20, 23
			// and 26, and styles 1 and 3 use 18, 21, 24 and 27.
			int hudFrameBase = ((borderStyle == 3) || (borderStyle == 4)) ? borderStyle - 2
					: borderStyle;
			drawSprites(graphics, 11, 17 + hudFrameBase, panelX + 1, panelY + 1, hudSprites, true);
			drawSprites(graphics, 11, 20 + hudFrameBase, panelX + panelWidth - 1, panelY + 1, hudSprites, true);
			drawSprites(graphics, 11, 23 + hudFrameBase, panelX + 1, panelY + panelHeight - 1, hudSprites, true);
			drawSprites(graphics, 11, 26 + hudFrameBase, panelX + panelWidth - 1, panelY + panelHeight - 1,
					hudSprites, true);
		}

		// The arrow sits 14 px from the left edge, less arrowOffset, so it needs a panel wider
		// than 14 px.
		if (showArrow & panelWidth > 14) {
			drawSprites(graphics, 11, 29, (panelX + 14) - arrowOffset,
					panelY + panelHeight, hudSprites, true);
		}
	}

	static final void drawMenuItem(int titleId, boolean showOptions, int firstOptionId, int optionCount, int selectedRow, int badgeRow,
			int x, int y, int w, boolean showSelectedLabel, int borderStyle) throws Exception {
		drawMenuItemWithValues(titleId, showOptions, firstOptionId, optionCount, selectedRow, badgeRow, x, y, w, showSelectedLabel, borderStyle, false,
				null);
	}

	static final void drawMenuItemWithValues(int titleId, boolean showOptions, int firstOptionId, int optionCount, int selectedRow,
			int badgeRow, int x, int y, int w, boolean showSelectedLabel, int borderStyle, boolean optionalValue, int[] numbValues)
			throws Exception {
		drawOptionList(titleId, showOptions, firstOptionId, optionCount, selectedRow, badgeRow, x, y, w, showSelectedLabel, borderStyle, optionalValue,
				numbValues, false, false);
	}

	static final void drawOptionList(int titleId, boolean showOptions, int firstOptionId, int optionCount, int selectedRow, int badgeRow,
			int x, int y, int w, boolean showSelectedLabel, int borderStyle, boolean optionalValue, int[] numbValues, boolean bodyBold,
			boolean bodyGlow) throws Exception {

		// measure the panel once, until the flag is cleared elsewhere
		if (!panelMeasured) {
			// The height is cached in statics, so panelMeasured must be cleared whenever the title
			// or the options change, or the panel keeps its old size.
			menuCursor = 0;
			titleHeight = 0;
			if (titleId != -1)
				titleHeight = measureWrappedText(0, GloftDEHO.getString(titleId), w - 8, bodyBold);

			gridHeight = bodyGlow ? 8 + titleHeight + 5
					: 8 + titleHeight + 5;

			if (showOptions) {
				for (int k = 0; k < optionCount; k++) {
					String optionText = GloftDEHO.getString(firstOptionId + k);
					gridHeight += 1 + measureWrappedText(0, optionText, w - 8, true);
				}
			}
			panelMeasured = true;
		}

		drawPanel(x, y, w, gridHeight, false, false, 0, borderStyle);

		toggleByTimer(500);

		if (titleId != -1)
			if (!bodyGlow || bodyGlow && blinkState)
				fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getString(titleId), w - 8, bodyBold), x + 4,
						y + 4, 20, bodyBold ? 1 : 0);

		if (showOptions) {
			for (int k = 0; k < optionCount; k++) {
				// The selected row's label is drawn only when showSelectedLabel is set, and then in style 1.
				if ((k == selectedRow && showSelectedLabel)
						|| k != selectedRow) {
					String optionText = GloftDEHO.getString(firstOptionId + k);
					// Rows are placed 10 px apart below the title: row 2 sits at y + 4 +
					// titleHeight + 3 + 18 + 2.
					fonts[0].drawString(graphics, optionText, x + 4
							+ ((titleId != -1) ? 14 : 0),
							y + 4 + titleHeight + (k + 1) * 1 + k * 9 + 2,
							20, (k == selectedRow) ? 1 : 0);
				}

				// With no values array, only the row at badgeRow gets a badge, and it shows 30.
				if (numbValues == null || numbValues[k] != 0) {

					if (optionalValue) {
						if (numbValues[k] != -1)
							drawNumberBadge(x + w - 20 + 3,
									y + 4 + titleHeight + (k + 1) * 1 + k * 9,
									numbValues[k]);
						else
							fonts[0].drawText(graphics, "X", x + w - 20 + 3,
									y + 4 + titleHeight + (k + 1) * 1 + k * 9 + 2,
									20, 0, true);
					} else if (k == badgeRow)
						drawNumberBadge(x + w - 20 + 3,
								y + 4 + titleHeight + (k + 1) * 1 + k * 9,
								30);
				}

			}

			// cursor next to the selected option
			if (subState != 165)
				drawSprites(graphics, 11, 16, x + 4
						+ ((titleId != -1) ? 14 : 0),
						y + 4 + titleHeight + (selectedRow + 1) * 1 + selectedRow * 9, hudSprites,
						true);
		}
	}

	static final void drawNumberBadge(int x, int y, int number) {
		fonts[0].drawText(graphics, "" + number, x, y + 2,
				24, 0, true);
		drawSprites(graphics, 52, 2, x + 8, y + 4, hudSprites, true);
	}

	static final void drawStageSlots(int slotTotal, boolean zoom, int index, int shiftX, boolean drawSprite)
			throws Exception {
		int spriteId = 0;
		int spriteWidth = 0;
		int spriteHeight = 0;
		// slots are 30 px apart, centred on the screen
		int baseX = 66 - (slotTotal - 1) * 30 / 2;

		for (int j = 0; j < 1; j++) {
			for (int i = 0; i < slotTotal; i++) {
				spriteId = GameData.spriteBase + 4;

				if (drawSprite)
					drawSprites(graphics, spriteId, 14, baseX + i * 30 + shiftX, 88 + j * 46, GameData.actorSprites,
							true);

				// index -1 highlights every slot, -2 the first cluesFound slots, 0 or more every
				// slot but that one, and when zoomed only that one.
				if (((!zoom && index == -1)
						|| (!zoom && index == -2 && i < units[turnPlayer].cluesFound)
						|| (!zoom && index >= 0 && index != i))
						|| (zoom && index == i)) {
					drawHighlight(baseX + i * 30 + shiftX, 88 + j * 46, true, 7, false);
				}

				// The cursor goes on the zoomed slot, or at index -2 on the slot just past the
				// first cluesFound.
				if ((zoom && i == index) || (!zoom && index == -2 && i == units[turnPlayer].cluesFound)) {
					stageMarkerX = baseX + i * 30 + shiftX;
					stageMarkerY = 88 + j * 46;
				}

			}
		}

		// wipeStageSlots scans rows from gridTop over gridHeightPx rows.
		gridHeightPx = 46;
		gridTop = 42;
	}

	/**
	 * Draws the stage slots with a wavy interlaced wipe; returns true once the wipe has finished.
	 */
	static final boolean wipeStageSlots(int focusSlot) throws Exception {
		int stripWidth = 3;
		int num = 0;
		int half = 15;

		for (int j = gridTop; j < gridTop + gridHeightPx; j++)
			if (j % 3 == 0) {
				graphics.setClip(0, j, 132, stripWidth);
				num = GloftDEHO.cos(wipeWavePhase);
				num = wipeStep * num;
				num = num / 2;
				num = GloftDEHO.fromFixed(num);
				// The parameter is passed here as the slot index, and the slot count comes from
				// cluesNeeded; num shifts the whole row sideways for this 3 px strip only.
				drawStageSlots(cluesNeeded, false, focusSlot, num, false);
				// wipeWavePhase is never reset here, so the wave phase carries over between frames
				// and keeps the strips moving; 15 per strip, wrapping at 255.
				wipeWavePhase = (wipeWavePhase + half) % 255;
				graphics.setClip(0, 0, 132, 176);
				// The black bar over each strip grows with time, centred on row j: elapsed 400 ms
				// gives 400 * 4 / 800 = 2 px, and 800 ms gives 4 px.
				num = elapsedSince(lastPressTime);
				num = num * 4;
				num = num / 800;
				fillRectColored(0, j - (num / 2), 132, num, 0);
			}

		drawStageSlots(cluesNeeded, true, focusSlot, 0, false);
		// wipeStep ramps from 0 to 12 over 800 ms (400 ms gives 6) and scales the wave for the
		// next frame; after 800 ms it is pinned at 12 and the wipe reports done.
		wipeStep = 12 * elapsedSince(lastPressTime);
		wipeStep = wipeStep / 800;

		if (elapsedSince(lastPressTime) > 800) {
			wipeStep = 12;
			return true;
		} else
			return false;
	}

	static final void drawHighlight(int x, int y, boolean tryAnim, int id, boolean drawSprite) throws Exception {
		// The frame is replaced by id unless tryAnim is false and id is -1, which keeps the
		// current frame.
		if ((tryAnim) || (!tryAnim & id != -1))
			GameData.actorSprites[GameData.spriteBase + 3].frame = id;

		drawSprites(graphics, GameData.spriteBase + 3, 17, x, y, GameData.actorSprites, true);
	}

    static final void openDialog(
            int pageCount, int firstTextId, int titleTextId, int bV1, int cb1)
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
        dialogMax = pageCount;
        dialogBase = firstTextId;
        dialogKind = bV1;
        // Kind 99 means there is no portrait page. For any other kind, tick 0 shows the portrait
        // and from tick 1 on the text at dialogBase + tick - 1 is shown, so dialogBase's text is
        // on the second page.
        dialogHasPrev = (bV1 != 99);
        dialogType = cb1;
        dialogIcon = titleTextId;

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
                    0, GloftDEHO.getString(dialogBase + dialogTicks
                            - (dialogHasPrev ? 1 : 0)),
                    92, false)
                    + 12;
        } else if (dialogType == 3) {
            dialogWidth = 100;
            // Type 3 text wraps at 60 pixels, the width it is drawn at beside the marker on the
            // right. The height is at least 40.
            dialogHeight =
                measureWrappedText(
                    0, GloftDEHO.getString(dialogBase), 60, false) + 12;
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

                // dialogStart restarts with each page, so a timed dialog's next page waits its
                // own delay.
                dialogTicks++;
                dialogStart = (int) clock;
            }
        } else {
            dialogActive = false;
            return true;
        }

        return false;
    }

    static final void drawPagedDialog() throws Exception {
        // Ticks run from 0 to dialogMax - 1. Moving past the last page starts the close, and only
        // once.
        if (dialogTicks > dialogMax - 1 && !dialogClosing) {
            closeDialog();
        }

        prepareDialog();
        if (dialogShown && !dialogClosing) {
            if (dialogIcon != -1) {
                fonts[0].drawString(graphics, GloftDEHO.getString(dialogIcon), 66,
                    43, 17, 1);
            }

            if (dialogTicks == 0 && dialogHasPrev) {
                toggleByTimer(500);
                if (blinkState) {
                    drawSprites(graphics, GameData.spriteBase
                            + 2, dialogKind, 66, 70,
                        GameData.actorSprites, false);
                }
            } else if (dialogType == 1) {
                fonts[0].drawString(graphics, wrapText(0, GloftDEHO
                    .getString(dialogBase + dialogTicks
                            - (dialogHasPrev ? 1 : 0)), dialogWidth - 8,
                    false), 66 - dialogWidth / 2 + 4, 70
                    - dialogHeight / 2 + 20, 20, 0);
            } else if (dialogType == 2 || dialogType == 4
                || dialogType == 5) {
                fonts[0].drawString(graphics, wrapText(0, GloftDEHO
                    .getString(dialogBase + dialogTicks
                            - (dialogHasPrev ? 1 : 0)), dialogWidth - 8,
                    false), 66 - dialogWidth / 2 + 4, 70
                    - dialogHeight / 2 + 6, 20, 0);
            } else if (dialogType == 3) {
                fonts[0].drawString(graphics, wrapText(0, GloftDEHO
                    .getString(dialogBase + dialogTicks
                            - (dialogHasPrev ? 1 : 0)), 60, false),
                    66 - dialogWidth / 2 + 4, 70, 6, 0);

                drawCardIcon(units[turnPlayer].cardIcon, 66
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
                .getString(96), 66, 88, 3, 1, true);
    }

    static final
            void drawLoadingScreen(boolean hasSecond, boolean hasThird)
        throws Exception {
        // The fixed part of the header is drawn only until loadHeaderDrawn is set. After that, only
        // paused repaints it.
        if (!loadHeaderDrawn || paused) {
            drawPanelSimple(false, -1);

            fillRectColored(0, 0, 132, 56, 16777215);

            fillRectColored(0, 43, 132, 2, 8899839);

            drawLineColored(0, 56, 132, 56, 6328552);
            drawLineColored(0, 56 + 1, 132, 56
                    + 1, 0);

            if (!hasSecond && !hasThird) {
                fonts[0].drawText(graphics, GloftDEHO
                    .getString(96), 66, 37, 17, 0, true);
            } else {
                fonts[0].drawText(graphics, GloftDEHO
                    .getString(96), 128, 37, 24, 0, true);
            }

            if (hasSecond
                && hudSprites[19 + iconMap[GameData.level]] != null) {
                drawSprites(graphics, 19 + iconMap[GameData.level], 0, 0,
                    42, hudSprites, true);
            }

            loadHeaderDrawn = true;
        }

        fillRectColored(8, 164, 116, 6, 16777215);

        // A loadProgress of 10 or more fills the whole 114 pixels. A loadProgress of 5 gives 5 * 114 /
        // 10 = 57 pixels.
        int barWidth = loadProgress * 114 / 10;
        if (barWidth > 114) {
            barWidth = 114;
        }
        fillRectColored(9, 164 + 1, barWidth, 4,
            13373970);

        // loadTitleId is reset whenever loadProgress is a multiple of 11, including 0. It is refilled
        // with 115 + GameData.level in the same call, so it is never -1 when it is used.
        if (loadProgress % 11 == 0) {
            loadTitleId = -1;
        }

        if (loadTitleId == -1) {
            loadTitleId = 115
                + GameData.level;
        }

        String titleText = null;
        int titleWidth = 0;
        int titleHeight = 0;

        if (hasSecond) {
            titleText = wrapText(0, GloftDEHO.getString(loadTitleId), 128,
                false);

            // measureWrappedText returns the value that dialogs use as a height. Here it moves the
            // second line vertically.
            titleWidth = measureWrappedText(0, GloftDEHO
                .getString(loadTitleId), 128, false);
            titleHeight =
                fonts[0].getBaseHeight()
                    + (fonts[0].metrics[0] & 255)
                    + 1;
        }

        if (hasSecond) {
            drawTabBackdrop(88, 72, 1);
        }

        if (hasSecond && loadTitleId != -1) {
            fonts[0].drawString(graphics, titleText, 66,
                90 - titleHeight / 2 + 1, 3, 0);

            fonts[0].drawString(graphics, GloftDEHO.getString(26
                    + iconMap[GameData.level]), 110, 90
                    + titleWidth / 2 - titleHeight / 2 + 1, 24, 1);
        }
    }

    static final void queueRedirect(
            int x1, int y1, int targetSubState, int targetState,
            boolean reload1, boolean redirect) {
        redirectSubState = targetSubState;
        redirectState = targetState;
        hasRedirect = redirect;

        panelPending = true;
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

    static final void drawMenu(boolean compact) throws Exception {
        drawMenuItem(compact, 25);
    }

    static final void drawMenuItem(boolean compact, int textId) throws Exception {
        drawLabel(compact, textId, 3, 166, false);
    }

    static final void drawLabel(
            boolean compact, int textId, int x1, int y1, boolean centered)
        throws Exception
    {
        if (compact) {
            fonts[0].drawText(graphics, GloftDEHO
                .getString(textId), 130, 173, 40, 0, true);
        } else {
            // measure sets Font.textWidth, so it must run before labelWidth is computed.
            fonts[0].measure(GloftDEHO.getString(textId));
            textWidth = Font.textWidth + 4;

            int offset = 0;
            if (centered) {
                offset = textWidth / 2;
            }

            drawRectColored(x1 + 1 - offset, y1,
                textWidth - 3, 9, 0);
            fillRectColored(x1 - offset, y1, textWidth,
                9, 15677029);

            fonts[0].drawText(graphics, GloftDEHO
                    .getString(textId), x1 + 2 - offset,
                y1 + 2 + 1, 20, 1, true);
        }
    }

    static final void drawProgress() {
        if (hasFocus2) {
            return;
        }

        if (units[turnPlayer].specialCharge > 0) {
            fillArcColored(136, 146, 36, 36, 0,
                360, 16777215);
            fillArcColored(137, 147, 34, 34, 0, 360, 1089535);
            fillArcColored(140, 150, 28, 28, 0, 360, 16777215);

            // This is the sprite set that is reset below when no charge remains. A dieFace of 1
            // selects frame 7.
            drawSprites(graphics, 12 + 1, 7
                    + (dieFace - 1), 153, 132, hudSprites, true);
        } else {
            resetSpriteFrame(13);
            cheatUsed = false;
        }
    }

    static final void drawBarSimple(int anim) {
        drawBarAt(anim, 0);
    }

    static final void drawBarAt(int anim, int lift) {
        drawBanner(anim, lift, 12);
    }

    static final
            void drawBanner(int anim, int y2, int bandHeight) {
        // y2 raises the whole banner. The bandHeight-pixel band is centred on y 155 - y2.
        fillRectColored(0, 144 - y2, 132, 2, 16777215);

        fillRectColored(0, 146 - y2, 132, 17 + 1, 0);
        fillRectColored(0, 155 - bandHeight / 2 - y2, 132,
            bandHeight, 11450620);

        drawSprites(graphics, 34 + 1, anim, 0, 176
                - y2 - 4,
            hudSprites, true);
    }

    static final void drawTiledBackdrop(int height, int base, int color, boolean skipCenter)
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
                // With skipCenter set, the central area is left free
                if (!skipCenter || rowX <= 17 || rowX >= 117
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

    static final void layoutText(int questionIndex) throws Exception {
        routeStartY = 0;
        findEntry(questionIndex, 19);

        advanceEntry();
        // answerTextBase and answerCount are read from entryIndex and entryValue only after findEntry
        // and advanceEntry have run.
        answerTextBase = entryIndex;
        answerCount = entryValue;

        // The total is the wrapped height of each entry, plus 8 pixels between entries, plus 16.
        // Three entries 10 pixels high give 30 + 16 + 16 = 62.
        for (int index = 0; index < answerCount; index++) {
            routeStartY +=
                measureWrappedText(0, GloftDEHO.getText(answerTextBase
                    + index, 2), 113, false);
        }

        routeStartY += (entryValue - 1) * 8 + 16;
    }

    static final boolean handleSelector(boolean confirmOnly)
        throws Exception {
        if (keyStates[1] < 0 && !answerLocked
            && !confirmOnly) {
            answerCursor--;
            if (answerCursor < 0) {
                answerCursor = 0;
            }

            if (answerCursor < 2) {
                answerScrollTop = 0;
            }

        } else if (keyStates[2] < 0 && !answerLocked
            && !confirmOnly) {
            answerCursor++;
            if (answerCursor > answerCount - 1) {
                answerCursor = answerCount - 1;
            }

            // Only two rows are shown. Moving down from stage 2 on sets answerScrollTop one row above the
            // selection. Moving up resets answerScrollTop to 0 only when the selection drops below 2.
            if (answerCursor >= 2) {
                answerScrollTop = answerCursor - 1;
            }

        } else if (keyStates[5] < 0) {
            if (confirmOnly) {
                return true;
            }

            answerLocked = true;
            setToggle(true);
            timerStart = (int) clock;
        }

        // While answerLocked, up and down are ignored, the row blinks every 200 ms, and true is
        // returned once more than 1050 ms have passed. Pressing confirm again restarts timerStart.
        // In confirmOnly mode the confirm key returns true at once.
        if (answerLocked && !confirmOnly) {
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
            drawSprites(graphics, 5, 40 + correctAnswer,
                5, 88, hudSprites, true);

            fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getText(
                answerTextBase + correctAnswer, 2), 113, false), 15, 88,
                6, 0);
        } else {
            for (int row = 0; row < 2; row++) {
                if (row == answerCursor - answerScrollTop
                    && (!answerLocked || (answerLocked && blinkState))) {

                    // Row centres are 88 - 19 = 69 and 88 + 19 = 107, because Java truncates -77/4
                    // to -19. The 34-pixel highlight starts 17 above each centre, at 52 and 90.
                    fillRectColored(0, 88 + (-1 + 2 * row)
                            * 77 / 4 - 17, 132, 34, 11131647);
                }

                if (row != answerCursor - answerScrollTop
                    || !answerLocked || (answerLocked && blinkState)) {

                    drawSprites(graphics, 5, 40
                            + (row + answerScrollTop), 5, 88
                            + (-1 + 2 * row) * 77 / 4 + 3, hudSprites, true);
                }

                fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getText(
                    answerTextBase + answerScrollTop + row, 2), 113, false),
                    15, 88 + (-1 + 2 * row) * 77 / 4
                            + 2, 6, 0);
            }

            if (answerCount > 2 && toggleByTimer(500)
                && !answerLocked) {
                // While the list is at the top, frame 20 is drawn below the rows. Otherwise frame
                // 21 is drawn above them.
                if (answerScrollTop == 0) {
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

    static final void setPending(int textId, int value) {
        // Both this method and clearPending set topBarDirty. clearPending uses -1 for no text and
        // leaves counterDirty unchanged.
        topBarDirty = true;
        headerTextId = textId;
        headerIconFrame = value;
        counterDirty = false;
    }

    static final void clearPending() {
        topBarDirty = true;
        headerTextId = -1;
        headerIconFrame = -1;
    }

    static final void drawSlot(boolean visible, boolean selected, int slot)
        throws Exception {
        // Slots are 17 pixels apart starting at y 58, and slot n uses text 244 + n.
        int y1 = 58 + slot * 17;

        if (visible) {
            fillRectColored(0, y1, 132, 10 + 1,
                7383280);

            fonts[0].drawText(graphics, GloftDEHO
                .getString(244 + slot), 7, y1 + 2 + 2, 20, 1, true);
        }
    }

    static final void drawResults(
            int score, boolean showBonus, boolean showNext,
            boolean blinkPrompt, boolean showBaseScore, int labelId,
            int pointsGained)
        throws Exception
    {
        int secondColumnX = 0;

        fillRectColored(0, 139 + 1, 132, 7 + 1,
            11131647);

        // bonusThresholds has four entries, so at bonusLevel 4 no threshold is shown.
        if (showBonus && bonusLevel < 4) {
            // measure sets Font.textWidth, which sizes the white strip behind the text.
            fonts[0].measure(GloftDEHO
                .getString(265)
                + " "
                + bonusThresholds[bonusLevel]);

            fillRectColored(0, 139 + 1, Font.textWidth
                    + 2, 8 + 1, 16777215);

            fonts[0].drawString(graphics, GloftDEHO
                .getString(265)
                + " "
                + bonusThresholds[bonusLevel], 1,
                143, 20, 0);
        }

        if (labelId == -1 && pointsGained == -1) {
            fillRectColored(0, 127, 132,
                11 + 1, -5645569);
        } else {
            fillRectColored(0, 127, 132,
                11 + 1, -5645569);

            fonts[0].drawString(graphics, GloftDEHO.getString(labelId) + ": +"
                    + pointsGained, 66, 133, 20, 0);
        }

        if (!blinkPrompt) {
            fonts[0].drawString(graphics, GloftDEHO.getString(259), 10,
                164, 6, 1);
        } else {
            if (toggleByTimer(500)) {
                fonts[0].drawText(graphics, GloftDEHO
                    .getString(9), 10, 164, 6, 1, true);
            }
        }

        if (showBaseScore) {
            drawCentered(baseScore, 99, 156, showNext);
        }
    }

    static final void drawClueSlots(int offsetY) throws Exception {
        fonts[0].drawText(graphics, GloftDEHO
            .getString(257), 66, 100 - offsetY, 17, 1, false);

        // Indicators are 19 pixels wide with 1-pixel gaps. Four of them give 4 * 19 + 3 = 79, and
        // each one is drawn at its centre, 9 pixels in.
        int totalWidth = cluesNeeded * 19 + (cluesNeeded - 1);

        // blinkState is only advanced during the 2000 ms after a press.
        if (elapsedSince(lastPressTime) < 2000) {
            toggleByTimer(200);
        }

        for (int index = 0; index < cluesNeeded; index++) {
            // Slots below cluesFound use frame 17 and slots after cluesFound use frame 18. The
            // slot at cluesFound switches between 17 and 18 with blinkState for 2000 ms after
            // lastPressTime, then stays on frame 17.
            if (index >= units[turnPlayer].cluesFound
                && (index != units[turnPlayer].cluesFound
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

    static final void drawPurchase(boolean justConfirmed) throws Exception {
        int index = 0;
        // The copy is what gets edited, so setting entries 2 and 4 to -1 leaves the shared
        // priceLevels table unchanged.
        int[] options = new int[priceLevels.length];
        for (index = 0; index < options.length; index++) {
            options[index] = priceLevels[index];
        }

        if (units[opponentIndex].phase != 0) {
            options[2] = -1;
            options[4] = -1;
        }

        if (!blocked) {
            // options[0] is the cheapest price, 10. If a unit cannot pay it and justConfirmed is
            // false, it gets text 256 and the cursor is forced onto entry 5, whose price is 0.
            if (units[turnPlayer].money < options[0] && !justConfirmed) {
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
                showTextBox(255, 0);
            } else {
                blocked = false;
            }
        }
    }

    static final int getPrice(int unitIndex, int level) {
        // This table repeats priceLevels, and the two must hold the same values. level must be
        // 0..5. Credits of 18 at level 2 (price 20) return -1, and level 5 always returns 0.
        int[] levels = {10, 15, 20, 25, 30, 0};

        if (units[unitIndex].money < levels[level]) {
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

    static final void drawBadge(int badgeCount) {
        if (badgeCount > 0 && !routeArrived && !busy) {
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

            // A badgeCount of 3 shows "X3".
            fonts[0].drawText(graphics, "X" + badgeCount, 111,
                139, 20, 0, true);
        }
    }

    static final void drawPair() throws Exception {
        graphics.setClip(0, clipInset, 132, 176
            - 2 * clipInset);

        // Collects the first two units listed in levelUnits
        int count = 0;
        byte[] picked = {0, 0};

        for (int index = 0; index < unitCount; index++) {
            // Indices are stored plus one, so units are read from index 1 upward. If fewer than
            // two units qualify, the unfilled entries stay 0 and units[0] is used for them.
            if (!notContains(levelUnits, index)) {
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
            if (units[picked[1]].phase == 0) {
                basePriceAdjustment.paint(graphics);
            }

            if (units[picked[0]].phase == 0) {
                amount.paint(graphics);
            }
        } else {
            // When posY is equal, the first picked unit is painted first. In both orders a unit is
            // painted only while its state is 0.
            if (units[picked[0]].phase == 0) {
                amount.paint(graphics);
            }

            if (units[picked[1]].phase == 0) {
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

        // When levelRanks[0] is below 2, row 1 is hidden and the panel is shortened by one text
        // line plus 4 pixels.
        int variant = levelRanks[0] >= 2 ? 1 : 0;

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
            if (!GloftDEHO.moreGamesEnabled) {
                if (index == 2) {
                    continue;
                }
                if (index > 2) {
                    slot--;
                }
            }

            // measure has to run first, because rowH reads the Font.textHeight it sets.
            fonts[0].measure(GloftDEHO.getText(
                8 + index, 1));

            int rowH = Font.textHeight;
            int rowY = 60 + slot * 12 + 10;

            if (index == cellRow) {
                int highlightY = rowY - 3 - rowH / 2;
                fillRectColored(21, highlightY, 90 / 1,
                    rowH + 3 + 1, 13571840);
            }

            int textId = 8 + index;
            boolean selected = index == cellRow;
            int mode = 1;

            if (index == 2) {
                mode = 2;
            }

            if (levelRanks[0] < 2 && index == 1) {
                fillRectColored(22, rowY - 4 - rowH / 2
                        + 9 + 1, 90 / 1 - 1, rowH + 3
                        + 1, 0);
            }

            fonts[0].drawText(graphics, GloftDEHO.getText(
                textId, 1), 66, rowY, 3, mode, selected);
        }

        if (!bonusUnlocked && GloftDEHO.moreGamesEnabled
            && toggleByTimer(500)) {
            // The marker sits on the row of entry 2, 2 pixels higher, and blinks until
            // bonusUnlocked is set.
            drawSprites(graphics, 68, 9, 113, 60 + (2 - (variant == 0 ? 1
                    : 0)) * 12 - 2 + 10, hudSprites, true);
        }
    }

    static final void queueParticle() throws Exception {
        queueStreak(300);
    }

    static final void showConfirmDialog(int textId) throws Exception {
        // The header is repainted once per request and never in state 49, which also uses a black
        // box.
        if (state != 49) {
            if (fullScreenRequested) {
                fullScreenRequested = false;
                GameCanvas.setPalettePage(2, 0, bars);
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
        GloftDEHO.drawArrow(graphics, arrowX - 6, 102 - fonts[0].metrics[0] + 3, 6, 0xFFFFFF, false, true);
        GloftDEHO.drawArrow(graphics, arrowX + Font.textWidth - 1 + 6, 102 - fonts[0].metrics[0] + 3, 6, 0xFFFFFF, false, false);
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
                    // soundEnabled on plays sound 2; switching it off stops sound.
                    if (keyStates[4] < 0 || keyStates[3] < 0) {
                        if (rowId == cellRow) {
                            lastDrawnRow = -1;
                            soundEnabled = !soundEnabled;
                            if (!soundEnabled) {
                                GloftDEHO.stopSound();
                            } else {
                                GloftDEHO.playSound(2, 0, 1);
                            }
                        }
                    }
                    valueId = soundEnabled ? 156 : 157;
                }

                if (rowId == 1) {
                    if (keyStates[4] < 0 || keyStates[3] < 0) {
                        if (rowId == cellRow) {
                            lastDrawnRow = -1;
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
            int changed = lastDrawnRow != cellRow ? 1 : 0;
            if (rowId == cellRow && (paused || changed != 0)) {
                GameCanvas.fillRectColored(0, rowY - Font.textHeight / 2 - 1, 0x84, Font.textHeight + 1, 13571840);
            }

            if (changed != 0 && rowId == lastDrawnRow) {
                GameCanvas.fillRectColored(0, 0x2A + (lastDrawnRow + 1) * 91 / 5 - Font.textHeight / 2 - 2, 0x84, Font.textHeight + 2, 0);
            }

            if (paused || changed != 0 && (rowId == lastDrawnRow || rowId == cellRow)) {
                fonts[0].drawText(graphics, label, 99, rowY + 2, 10, 1, rowId == cellRow);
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

    static final boolean canOpenPauseMenu() {
        // This returns false in state 49, so a second openPauseMenu cannot overwrite the saved
        // menuEntry. It also waits until sprite 39's frames exist.
        if (subState != 46 && subState != 173 && subState != 47 && subState != 48) {
            if (state != 9 && state != 21 && state != 58 && state != 49 && !isEnding && !transitionActive) {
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

    static final void openPauseMenu(int previousState, int previousSubState) throws Exception {
        if (!GameCanvas.canOpenPauseMenu()) {
            return;
        }
        menuEntry[0] = previousState;
        menuEntry[1] = previousSubState;
        menuEntry[2] = ready ? 1 : 0;
        menuEntry[3] = cellRow;
        unloadPhase = -100;
        state = 49;
        ready = false;
        cellRow = 0;
        subState = 113;
        // This is queried before stop(0), so the id recorded is the one that was playing. -1 means
        // channel 0 was idle.
        if (GloftDEHO.isPlaying(0)) {
            savedIndex = GloftDEHO.playingSounds[0];
        } else {
            savedIndex = -1;
        }
        GloftDEHO.stopSound(0);
    }

    static final boolean isReady(boolean alwaysTrue) {
        // The argument is ignored; this always returns true.
        return true;
    }

    static final boolean animateTransition(int x, int y, int width, int height, int numSteps, int wipeStart, int img, int color, boolean reverse, int mode, boolean centered) {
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

            // Strip n starts 50*n ms after wipeStart and takes 300 ms. Non-reverse strips
            // shrink from full height. Reverse strips grow from zero, in the opposite order.
            if (elapsedSince(wipeStart) > order * 50) {
                int visible = reverse
                        ? stripHeight * (elapsedSince(wipeStart) - order * 50) / 300
                        : stripHeight - stripHeight * (elapsedSince(wipeStart) - order * 50) / 300;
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
        return elapsedSince(wipeStart) > 800;
    }

    static final void drawPanel(boolean visible, int titleId, int layout) throws Exception {
        drawPanelBody(visible, titleId, 25, true, layout);
    }

    static final void drawPanelSimple(boolean visible, int titleId) throws Exception {
        drawPanelBody(visible, titleId, 25, true, 1);
    }

    static final void drawPanelWithFooter(boolean visible, int titleId, int headerHeight, boolean showArrow) throws Exception {
        drawPanelBody(visible, titleId, headerHeight, showArrow, 1);
    }

    static final void drawPanelBody(boolean visible, int titleId, int headerHeight, boolean showArrow, int style) throws Exception {
        // The top band is headerHeight tall, followed by a 2 px black line and the body. The
        // stripe at y=12..14 is painted over the top band. With showArrow, a bar fills y=160..174.
        GameCanvas.fillRectColored(0, 0, 132, headerHeight, 16777215);
        GameCanvas.fillRectColored(0, headerHeight, 132, 2, 0);
        GameCanvas.fillRectColored(0, headerHeight + 2, 132, 149, 11131647);
        GameCanvas.fillRectColored(0, 12, 132, 3, 8703487);
        if (showArrow) {
            GameCanvas.fillRectColored(0, LAYOUT_HUD_Y, 132, 13, 16777215);
            GameCanvas.fillRectColored(0, 0xA2, 0x84, 9, 6328552);
            GameCanvas.fillRectColored(0, 173, 132, 2, 0);
        }
        if (visible) {
            if (showArrow) {
                GameCanvas.drawSprites(graphics, 53, 3, 0, 162, hudSprites, true);
            }
            if (titleId != -1) {
                // The title goes at x=66, at half the top band height minus 4.
                fonts[0].drawText(graphics, GloftDEHO.getText(titleId, style), 66, headerHeight / 2 - 4, 3, 0, true);
            }
        }
    }

    static final void cycleEntryDisplay() throws Exception {
        // An entry's 2000 ms count from the first call after it became current, not from the
        // advance itself.
        if (entryTimerReset) {
            entryTimerReset = false;
            cmdShownAt = (int) clock;
        }
        currentCmd = cmdQueue[cmdIndex];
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
            fonts[0].drawString(graphics, GloftDEHO.getText(textId, 1), 46, 166, 6, 0);
            if (elapsedSince(cmdShownAt) > 2000) {
                // The index wraps on equality, so cmdQueueEnd must be at least 1 and cmdIndex
                // must start below it. It advances only inside the nonzero branch, so a zero entry
                // stays current with nothing drawn.
                ++cmdIndex;
                if (cmdIndex == cmdQueueEnd) {
                    cmdIndex = 0;
                }
                entryTimerReset = true;
            }
        }
    }

    static final boolean handleRankMenu(boolean active, int selectedId, boolean focused) throws Exception {
        int slide = 0;
        if (active && !panelHidden && selectedId == -1) {
            if (keyStates[1] < 0) {
                pendingRow = -1;
                rowMoveHandled = false;
                setToggle(true);
                // From the last row with the view at its limit, the cursor steps up without a
                // slide. The mirror case for down is below.
                if (cellRow == 4 && scrollRow == 3) {
                    pendingRow = 0;
                    cellRow = (byte) (cellRow - 1);
                    cursorCol = GameCanvas.firstCellIndex(cellRow);
                    menuReady = false;
                    rowMoveHandled = true;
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
                    pendingRow = 1;
                    rowMoveHandled = false;
                    setToggle(true);
                    if (cellRow < 4 && scrollRow == 3) {
                        pendingRow = 0;
                        cellRow = (byte) (cellRow + 1);
                        cursorCol = GameCanvas.firstCellIndex(cellRow);
                        menuReady = false;
                        rowMoveHandled = true;
                    }
                }
            }

            if (keyStates[3] < 0 && gameFlags[cellRow] != 0) {
                cursorCol = cursorCol - 1;
                setToggle(true);
            } else {
                if (keyStates[4] < 0 && gameFlags[cellRow] != 0) {
                    cursorCol = cursorCol + 1;
                    setToggle(true);
                }
            }

            // Moving past row 0 or row 4 is cancelled: pendingRow is cleared and no slide starts.
            if (cellRow + pendingRow < 0 || cellRow + pendingRow > 4) {
                menuReady = true;
                rowMoveHandled = true;
                pendingRow = 0;
            }

            if (cursorCol < 0 || cursorCol > cellIds[cellRow].length - 1) {
                cursorCol = cursorCol < 0 ? 0 : cellIds[cellRow].length - 1;
            }

            // Item ids are 1-based. cursorCol is reused to hold the item id, and GameData.level
            // gets the 0-based index: id 7 gives 6.
            if (keyStates[5] < 0 && getRank(cellIds[cellRow][cursorCol]) != 0) {
                cursorCol = cellIds[cellRow][cursorCol];
                GameData.level = cursorCol - 1;
                return true;
            }

            // rowMoveHandled is still false only when an up or down move was accepted this frame. That
            // hides the panel and stamps the slide start.
            if (!rowMoveHandled) {
                panelHidden = true;
                rowMoveHandled = true;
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
            fonts[0].drawText(graphics, new StringBuffer().append("").append(completionPercent).toString(), 124, 17, 0x18, 1, true);
            fonts[0].drawText(graphics, "%", 125, 17, 20, 1, false);
        }
        if (active) {
            if (selectedId == -1) {
                // rows slide by one row height (42) while scrolling
                if (pendingRow != 0) {
                    if (pendingRow == 1) {
                        // A downward slide runs from 0 to -42 over 300 ms. An upward slide runs
                        // from -42 to 0, because scrollRow was already lowered at the key press.
                        // At 150 ms both give -21.
                        slide = -1 * pendingRow * 42 * elapsedSince(confirmStamp) / 300;
                    } else {
                        slide = -42 + -1 * pendingRow * 42 * elapsedSince(confirmStamp) / 300;
                    }

                    if (Math.abs(slide) > 42 || pendingRow == -1 && slide > 0) {
                        slide = 0;
                        cellRow = (byte) (cellRow + pendingRow);
                        cursorCol = GameCanvas.firstCellIndex(cellRow);
                        menuReady = false;
                        panelHidden = false;
                        if (pendingRow == 1) {
                            if (cellRow < 3) {
                                scrollRow = cellRow;
                            } else {
                                scrollRow = 3;
                            }
                        }
                        pendingRow = 0;
                    }
                }
                // Rows sit 42 px apart from y=30. The third row (y=114) lies below the 30..110
                // clip, so it is drawn only while sliding.
                for (int row = 0; row < 3; ++row) {
                    if (panelHidden || row < 2) {
                        GameCanvas.drawRankRow(row, row + scrollRow == cellRow, -1, slide, false);
                    }
                }
            } else {
                // The selected item is shown in the middle row by moving the cursor onto it with
                // locateCell. The cursor is restored afterwards.
                byte prevRow = cellRow;
                int prevCol = cursorCol;
                locateCell(selectedId);
                scrollRow = cellRow - 1;
                if (!focused) {
                    GameCanvas.drawRankRow(1, true, cursorCol, 0, false);
                } else {
                    // setRank leaves the rank from before the update in oldRank and the new
                    // one in newRank. Until the reveal point, the old rank is written back
                    // for display. The reveal point is when the rank-1 sprite has finished, or
                    // 1000 ms past lastTick for the other ranks (0 when the debug level list
                    // played a locked episode). After it, the new rank is written
                    // back, and the event fires once (guarded by actionDone), and only if the rank
                    // really changed.
                    if (oldRank == 1 && flashing || oldRank != 1 && elapsedSince(lastTick) > 1000) {
                        if (!actionDone && newRank != oldRank) {
                            actionDone = true;
                            playSoundIfEnabled(6, 0, 1);
                            effectPending = true;
                        }
                        levelRanks[selectedId - 1] = (byte) newRank;
                        flashDone = true;
                    } else {
                        levelRanks[selectedId - 1] = (byte) oldRank;
                        effectPending = false;
                    }
                    GameCanvas.drawRankRow(1, true, -1, 0, true);
                }

                cellRow = prevRow;
                cursorCol = (byte) prevCol;
            }
        }
        if (active && selectedId == -1 && !panelHidden) {
            // Cells are 16 px apart from x=28, and rows 42 px apart from y=30. The marker goes at
            // cell offset (14, 24).
            GameCanvas.drawSprites(graphics, 68, 4, 28 + cursorCol * 16 + 14, 30 + (cellRow - scrollRow) * 42 + 14 + 10, hudSprites, true);
        }
        if (!panelHidden) {
            GameCanvas.drawTabBackdrop(127, 26, 2);
        }
        if (active) {
            if (!panelHidden) {
                if (gameFlags[cellRow] == 1) {
                    byte savedRow = 0;
                    int savedCol = 0;
                    if (selectedId != -1) {
                        savedRow = cellRow;
                        savedCol = cursorCol;
                    }
                    locateCell(selectedId);
                    if (selectedId == -1) {
                        fonts[0].drawText(graphics, new StringBuffer().append("#").append(cellIds[cellRow][cursorCol]).toString(), 2, 119, 20, 0, false);
                    } else {
                        fonts[0].drawText(graphics, new StringBuffer().append("#").append(selectedId).toString(), 2, 119, 20, 0, false);
                    }

                    if (GameCanvas.isNewlyUnlocked(cellIds[cellRow][cursorCol])) {
                        GameCanvas.drawSprites(graphics, 68, 10, 2, 127, hudSprites, true);
                    }
                    if (getRank(cellIds[cellRow][cursorCol]) != 0) {
                        if (selectedId == -1) {
                            // The description text id is 20 + item id, so item 1 uses text 21.
                            fonts[0].drawText(graphics, GameCanvas.wrapText(0, GloftDEHO.getText(21 + cellIds[cellRow][cursorCol] - 1, 1), 0x50, false), 0x7A, 0x88, 0x28, 0, true);
                        } else {
                            fonts[0].drawText(graphics, GameCanvas.wrapText(0, GloftDEHO.getText(0x15 + selectedId - 1, 1), 0x50, false), 0x7A, 0x88, 0x28, 0, true);
                        }

                    } else {
                        fonts[0].drawText(graphics, GloftDEHO.getText(6, 1), 0x7A, 0x83, 0x28, 0, false);
                    }

                    if (selectedId != -1) {
                        cellRow = savedRow;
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
            if (cellRow < 4) {
                GameCanvas.drawSprites(graphics, 68, 7, 66, 138, hudSprites, true);
            }
            if (cellRow > 0) {
                GameCanvas.drawSprites(graphics, 68, 8, 66, 28, hudSprites, true);
            }

            GameCanvas.drawPageDots();
        }
        return false;
    }

    static final void drawRankRow(int rowOnScreen, boolean active, int selectedCol, int slide, boolean placeMode) throws Exception {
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
        if (GameCanvas.groupHasNewUnlock(rowOnScreen + scrollRow)) {
            GameCanvas.drawSprites(graphics, 68, 10, 150, y - 8 - 1, hudSprites, true);
        }
        if (!active) {
            GameCanvas.setPalettePage(3, 0, bars);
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
            GameCanvas.setPalettePage(3, 1, bars);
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
                boolean isCursor = col == cursorCol && rowOnScreen + scrollRow == cellRow && rank != 0;
                if (!isCursor || !active) {
                    GameCanvas.drawCell(col, rowOnScreen + scrollRow, y + 3, rank, active, isCursor && selectedCol == -1, selectedCol == col);
                }
            }
            // the cursor cell is drawn last so it stays on top
            if (active) {
                if (getRank(cellIds[rowOnScreen + scrollRow][cursorCol]) >= 1) {
                    GameCanvas.drawCell(cursorCol, rowOnScreen + scrollRow, y + 3, getRank(cellIds[rowOnScreen + scrollRow][cursorCol]), true, selectedCol == -1, selectedCol == cursorCol);
                }
            }
        }
        GameCanvas.setPalettePage(3, 0, bars);
        if (!panelHidden) {
            graphics.setClip(0, 0, 132, 176);
        }
    }

    static final void setRank(int item, int scorePercent, boolean keepOldRank) {
        int curmask = getRank(item);
        if (keepOldRank) {
            // With keepOldRank set, oldRank keeps the rank from before this update for the
            // reveal in handleRankMenu.
            oldRank = curmask;
        }
        // The rank only rises. It becomes 2 below 75, 3 for 75 to 89 and 4 from 90, and only when
        // the stored rank is not above that target. A stored 3 with 60 stays 3.
        if (scorePercent < 75 && curmask <= 2) {
            levelRanks[item - 1] = 2;
        } else if (scorePercent >= 75 && scorePercent < 90 && curmask <= 3) {
            levelRanks[item - 1] = 3;
        } else if (scorePercent >= 90 && curmask <= 4) {
            levelRanks[item - 1] = 4;
        }
        exitFlag = false;
        finished = false;
        accessRecord(true, true);
        // This is read after the save, so newRank holds the updated rank.
        newRank = getRank(item);
    }

    static final void resetRank(int item) {
        levelRanks[item - 1] = 1;
        accessSettings(true);
    }

    /**
     * Item ids are 1-based, so item 0 indexes -1 and throws ArrayIndexOutOfBoundsException.
     */
    static final int getRank(int item) {
        return levelRanks[item - 1];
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
            GameCanvas.setPalettePage(12, rank - 2, bars);
            GameCanvas.drawSprites(graphics, 73, 1, 28 + col * 16 + 7 - 2, y + 11 + 7 + 2 - 2, hudSprites, true);
            // effectPending is cleared after one disc, so the flash lasts a single draw.
            if (effectPending) {
                flashing = true;
                effectPending = false;
                GameCanvas.fillArcColored(28 + col * 16 + 7 - 15, y + 11 - 1 + 7 - 15, 30, 30, 0, 360, 0xffffff);
            }
        }
    }

    static final void drawSettingsPage() throws Exception {
        boolean prevPressed = false;
        boolean nextPressed = false;
        // A negative keyStates entry counts as a press. Only one of the two keys applies per frame.
        if (keyStates[1] < 0)
            prevPressed = true;
        else
        if (keyStates[2] < 0)
            nextPressed = true;
        // No wrap: the highlight stops at 0 and at 1.
        menuPick = clampValue(menuPick, nextPressed ? 1 : prevPressed ? -1 : 0, 0, 1, false);
        if (keyStates[4] < 0 || keyStates[3] < 0)
            if (menuPick == 0) {
                soundEnabled = !soundEnabled;
                if (soundEnabled)
                    playSoundIfEnabled(0, 0, 1);
                else
                    GloftDEHO.stopSound();
            } else {
                // Flips between 0 and 1.
                flags[1] = (flags[1] + 1) % 2;
            }
        drawPanelSimple(true, 11);
        drawTabBackdrop(88, 58, 2);
        // Everything below is drawn 8 pixels lower, and the translate must be undone before
        // drawMenu.
        graphics.translate(0, 8);
        // The bar top is 73 + 14 * menuIndex - 7, i.e. 66 for the first row and 80 for the second.
        fillRectColored(0, 73 + menuPick * 14 - 5 - 1 - 1, 132, 10, 0xf58db3);
        drawSprites(graphics, 68, 5, 68, 73 + menuPick * 14 - 2, hudSprites, true);
        drawSprites(graphics, 68, 6, 104, 73 + menuPick * 14 - 2, hudSprites, true);
        fonts[0].drawText(graphics, GloftDEHO.getString(289), 64, 73, 10, menuPick != 0 ? 0 : 1, menuPick == 0);
        fonts[0].drawText(graphics, GloftDEHO.getString(soundEnabled ? 156 : 157), 76 + (menuPick != 0 ? 0 : 10), 73, 3, menuPick != 0 ? 0 : 1, menuPick != 0);
        fonts[0].drawText(graphics, GloftDEHO.getString(290), 64, 88, 10, menuPick != 1 ? 0 : 1, menuPick == 1);
        fonts[0].drawText(graphics, GloftDEHO.getString(flags[1] != 1 ? 157 : 156), 76 + (menuPick != 1 ? 0 : 10), 88, 3, menuPick != 1 ? 0 : 1, menuPick != 1);
        graphics.translate(0, -8);
        drawMenu(true);
    }

    static final void drawPageTitle() throws Exception {
        // Only screen 106 has a title. All others draw nothing.
        switch (subState) {
        case 106:
            fillRectColored(0, 164, 12, 15, 0x471a1f);
            fonts[0].drawText(graphics, GloftDEHO.getString(303), 1, 175, 36, 1, true);
            break;

        default:
            break;
        }
    }

    static final void drawHelpPages() throws Exception {
        if (paused || justResumed)
            listDirty = true;
        boolean prevPressed = false;
        boolean nextPressed = false;
        if (keyStates[3] < 0) {
            prevPressed = true;
            listDirty = true;
        } else
        if (keyStates[4] < 0) {
            nextPressed = true;
            listDirty = true;
        }
        // Wraps around at both ends, unlike the settings menu.
        menuPick = clampValue(menuPick, nextPressed ? 1 : prevPressed ? -1 : 0, 0, stageLayouts.length - 1, true);
        byte optionCount = stageLayouts[menuPick][0];
        // Each layout row is a count followed by that many entry codes, and owns count + 1
        // consecutive strings: a title, then one per entry. The loop skips the strings of earlier
        // rows, e.g. menuIndex 2 gives 272 + 4 + 4 = 280, so its entries read strings 281 to 284.
        int i = 0;
        for (int j = 0; j < menuPick; j++)
            i += stageLayouts[j][0] + 1;

        int k = 272 + i;
        int l = 0;
        int i1 = 0;
        // Without dirty only the top 44 rows are repainted, and the entry list from the last full
        // draw stays on screen. A page change, pause or load failure sets dirty.
        if (!listDirty)
            graphics.setClip(0, 0, 132, 44);
        drawPanel(true, 81, 0);
        graphics.setClip(0, 0, 132, 176);
        int textShiftX;
        int iconShiftX;
        int bobPhase;
        // bobPhase runs from 0 to 254 once per second. The arrows bob by up to 4 pixels, the absolute
        // sine of three times that value. iconShiftX is then reused below as an entry x offset.
        iconShiftX = GloftDEHO.abs(GloftDEHO.fromFixed(GloftDEHO.sin((bobPhase = (255 * elapsedSince(lastPressTime)) / 1000 % 255) * 3) * 4));
        if (menuPick > 0)
            drawSprites(graphics, 68, 5, 16 + iconShiftX, 34, hudSprites, true);
        if (menuPick < stageLayouts.length - 1)
            drawSprites(graphics, 68, 6, 115 - iconShiftX, 34, hudSprites, true);
        fonts[0].drawText(graphics, GloftDEHO.getString(k), 66, 36, 3, 0, true);
        if (listDirty) {
            drawTabBackdrop(94, 100, 2);
            // Entries share 110 pixels of height, e.g. three entries are spaced 27 apart.
            int optionSpacing = 110 / (optionCount + 1);
            for (int option = 0; option < optionCount; option++) {
                textShiftX = 0;
                iconShiftX = 0;
                if (menuPick == 0) {
                    textShiftX = -15;
                    iconShiftX = -10;
                } else
                if (menuPick == 3) {
                    textShiftX = -8;
                    iconShiftX = -4;
                } else {
                    textShiftX = -4;
                    iconShiftX = -5;
                }
                // Codes 97 and 98 draw framed panels and 99 an animated sprite. Any other code is
                // a frame index in sheet 36. A zero code draws no icon but the entry text is still
                // drawn.
                if (stageLayouts[menuPick][option + 1] != 0)
                    switch (stageLayouts[menuPick][option + 1]) {
                    case 97:
                        drawLabel(false, 25, 22 + textShiftX + 1, (44 + (option + 1) * optionSpacing - 4 - 5) - 2, true);
                        break;

                    case 98:
                        drawLabel(false, 304, 22 + textShiftX + 1, (44 + (option + 1) * optionSpacing - 4 - 5) - 2, true);
                        break;

                    case 99:
                        setPalettePage(12, 2, bars);
                        drawSprites(graphics, 72, 0, 22 + iconShiftX, 44 + (option + 1) * optionSpacing - 5, hudSprites, true);
                        break;

                    default:
                        drawSprites(graphics, 36, stageLayouts[menuPick][option + 1], (22 + iconShiftX) + 3, 44 + (option + 1) * optionSpacing - 5, hudSprites, true);
                        break;
                    }
                fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getString(k + option + 1), 83 - textShiftX, false), 44 + textShiftX, (44 + (option + 1) * optionSpacing - 5) + 3, 6, 0);
            }

        }
        // Cleared every frame, so the entry list is redrawn only on frames that asked for it.
        listDirty = false;
        drawMenu(true);
    }

    static final void drawCredits() throws Exception {
        drawPanelSimple(true, 13);
        drawTabBackdrop(88, 68, 2);
        String s = GloftDEHO.getText(creditPage, 1);
        // Page 48 also shows the MIDlet-Version property from the application descriptor.
        if (creditPage == 48)
            s = s + "\n" + ((MIDlet)GloftDEHO.instance).getAppProperty("MIDlet-Version");
        fonts[0].drawWrappedString(graphics, s, 66, 88, 3, 0, 1);
        fonts[0].measure(s);
        // Each page holds for 2000 ms plus 100 times the line height divided by 3 before its
        // transition starts, e.g. 2400 ms at a 12-pixel line height.
        if (elapsedSince(lastPressTime) > 2000 + (100 * Font.textHeight) / 3) {
label0:
            {
                // creditWipeStart is taken once per transition, so the animation runs from the end of
                // the hold.
                if (!menuReady) {
                    creditWipeStart = (int)clock;
                    menuReady = true;
                }
                if (!animateTransition(0, 88 - Font.textHeight / 2, 132, Font.textHeight + 2, 8, creditWipeStart, -1, 0xf8f8f8, true, 2, false))
                    break label0;
                menuReady = false;
                lastPressTime = (int)clock;
                creditPage++;
                // After the last page the cycle restarts at 47, so pages 47 to 72 repeat.
                if (creditPage == 73)
                    creditPage = 47;
            }
        }
        drawMenu(true);
    }

    /**
     * Queues every node of rank 0 whose linked nodes, ignoring -1, all have rank 2 or more. Node
     * ids are 1-based, so 0 in unlockCodes marks an empty slot. unlockCodes has five slots, so at most
     * five nodes may qualify per call. pickIndex is set only while it is -1.
     */
    static final void unlockReadyLevels() {
        fillBytes(unlockCodes, 0);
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
                    unlockGroup(j + 1);
                    resetRank(j + 1);
                    if (pickIndex == -1) {
                        pickIndex = j + 1;
                        locateCell(pickIndex);
                    }
                    unlockCodes[i] = (byte)(j + 1);
                    i++;
                }
            }

        pickSlot = 0;
    }

    /**
     * Marks only the first not-yet-done group holding id i. An id listed in two groups needs two
     * calls.
     */
    static final void unlockGroup(int i) {
        for (int j = 0; j < cellIds.length; j++) {
            if (gameFlags[j] == 1)
                continue;
            for (int k = 0; k < cellIds[j].length; k++)
                if (cellIds[j][k] == i) {
                    gameFlags[j] = 1;
                    return;
                }

        }

    }

    /**
     * Takes the first match in row order. If i is in no group, cellRow and cursorCol keep their old
     * values.
     */
    static final void locateCell(int i) {
        for (int j = 0; j < cellIds.length; j++)
            for (int k = 0; k < cellIds[j].length; k++)
                if (cellIds[j][k] == i) {
                    cellRow = (byte)j;
                    cursorCol = k;
                    return;
                }

    }

    static final boolean groupHasNewUnlock(int i) {
        for (int j = 0; j < cellIds[i].length; j++)
            if (isNewlyUnlocked(cellIds[i][j]))
                return true;

        return false;
    }

    /**
     * Empty slots hold 0, so asking for 0 returns true whenever fewer than five nodes are queued.
     */
    static final boolean isNewlyUnlocked(int i) {
        for (int j = 0; j < unlockCodes.length; j++)
            if (unlockCodes[j] == i)
                return true;

        return false;
    }

    /**
     * Picks the first cell of rank 1 and falls back to row 0, column 0 when there is none.
     */
    static final void selectFirstCell() {
        for (int i = 0; i < cellIds.length; i++) {
            for (int j = 0; j < cellIds[i].length; j++)
                if (getRank(cellIds[i][j]) == 1) {
                    cellRow = (byte)i;
                    cursorCol = j;
                    scrollRow = 0;
                    // scrollRow follows cellRow except that row 4 maps to 3, keeping scrollRow
                    // within 0 to 3.
                    if (cellRow == 4)
                        scrollRow = cellRow - 1;
                    else
                    if (cellRow > 0)
                        scrollRow = cellRow;
                    return;
                }

        }

        scrollRow = 0;
        cellRow = 0;
        cursorCol = 0;
    }

    /**
     * A result of 0 means either the first cell has rank 1 or no cell does.
     */
    static final int firstCellIndex(int i) {
        for (int j = 0; j < cellIds[i].length; j++)
            if (getRank(cellIds[i][j]) == 1)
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
        for (int j = 0; j < levelRanks.length; j++)
            if (getRank(j + 1) >= 2)
                i++;

        // The divisor is fixed at 24, not levelRanks.length, e.g. 7 finished cells give 29.
        completionPercent = (i * 100) / 24;
    }

    static final void drawEffects() {
        int i = 0;
        // While eventDone is clear, up to two new effects are tried per frame, before drawing, so
        // they show their frame 0 in this same frame.
        if (!eventDone)
            for (int j = 0; j < 2; j++)
                addEffect();

        for (int k = 0; k < effectSlots.length; k++) {
            // A zero word marks a free slot, so an effect packed as all zeros counts as empty.
            if (effectSlots[k] == 0 || effectSlots[k] == 0)
                continue;
            // each entry is packed as x << 24 | y << 16 | kind << 8 | frame
            int effectX = (effectSlots[k] >> 24) & 0xff;
            int effectY = (effectSlots[k] >> 16) & 0xff;
            int effectKind = (effectSlots[k] >> 8) & 0xff;
            int effectFrame = effectSlots[k] & 0xff;
            switch (effectKind) {
            case 0:
                drawSprites(graphics, 15, 0 + effectFrame, effectX, effectY, hudSprites, true);
                break;

            case 1:
                drawSprites(graphics, 15, 5 + effectFrame, effectX, effectY, hudSprites, true);
                break;

            case 2:
                // Kind 2 is an ellipse centred on x, y, twice as wide as tall and growing with the
                // frame. At frame 0 it has no size.
                drawArcColored(effectX - (2 * effectFrame) / 2, effectY - (1 * effectFrame) / 2, 2 * effectFrame, 1 * effectFrame, 0, 360, 0xc6dbe9);
                break;
            }
            // Each effect lives five frames, 0 to 4, then frees its slot.
            if (++effectFrame >= 5) {
                effectSlots[k] = 0;
                continue;
            }
            // Every field is kept to 8 bits, so x and y must stay within 0 to 255.
            effectSlots[k] = ((effectX & 0xff) << 24) | ((effectY & 0xff) << 16) | ((effectKind & 0xff) << 8) | (effectFrame & 0xff);
        }

    }

    static final void addEffect() {
        // 99 means no free slot, so effects must have fewer than 100 entries.
        int freeSlot = 99;
        for (int j = 0; j < effectSlots.length; j++)
            if (effectSlots[j] == 0) {
                freeSlot = j;
                break;
            }

        if (freeSlot != 99) {
            short info[] = null;
            boolean onObject = false;
            int effectCode = 0;
            int bounds[] = null;
            int spawnX = GloftDEHO.random(0, 132);
            int spawnY = GloftDEHO.random(14, 148);
            // no effect is spawned on top of an object of type 2
            for (int actor = 0; actor < GameData.actorSprites.length; actor++) {
                if ((info = GameData.actorInfo[actor])[0] + 1 != 3)
                    continue;
                bounds = GameData.objectBounds[actor];
                // Object bounds are shifted by the camera and the 14-pixel top offset so they
                // compare in the same screen space as spawnX and spawnY.
                if (spawnX < bounds[0] - GameData.cameraX || spawnX > bounds[2] - GameData.cameraX || spawnY < (bounds[1] - GameData.cameraY) + 14 || spawnY > (bounds[3] - GameData.cameraY) + 14)
                    continue;
                onObject = true;
                break;
            }

            // A blocked spot leaves effectCode at 0, so the slot stays free and is tried again on a
            // later call.
            if (!onObject)
                effectCode = ((spawnX & 0xff) << 24) | ((spawnY & 0xff) << 16) | ((GloftDEHO.random(0, 3) & 0xff) << 8) | 0;
            effectSlots[freeSlot] = effectCode;
        }
    }

    static final int packStreak(int i) throws Exception {
        int j = 0;
        int start = 0;
        int l = 0;
        if ((j = GloftDEHO.random(0, 5)) <= 3) {
            start = GloftDEHO.random(0, 67);
            l = 3;
        } else {
            start = GloftDEHO.random(0, 89);
            l = 4;
        }
        start &= 0xff;
        j = 0;
        // Side 0 keeps kind i and side 1 adds 3, e.g. kind 2 on side 1 packs as 5. Readers split
        // it with / 3 and % 3.
        l = i + 3 * (l - 3);
        // A negative slant keeps only its low 8 bits, e.g. -3 is stored as 253.
        int slant = GloftDEHO.random(-10, 11) & 0xff;
        // packed as start << 24 | slant << 16 | progress << 8 | (kind + 3 * side)
        return (start << 24) | (slant << 16) | (0 << 8) | (l & 0xff);
    }

    static final void queueStreak(int i) throws Exception {
        // At most 40 live streaks, and none are added while eventDone drains them. spriteCount
        // grows only when a free slot is found.
        if (spriteCount >= 40 || eventDone)
            return;
        int j = packStreak(i);
        for (int k = 0; k < streakSlots.length; k++)
            if (streakSlots[k] == 0) {
                streakSlots[k] = j;
                spriteCount++;
                return;
            }

    }

    static final void updateStreaks() throws Exception {
        for (int i = 0; i < streakSlots.length; i++) {
            if (streakSlots[i] == 0)
                continue;
            int start = (streakSlots[i] >> 24) & 0xff;
            int slant = (streakSlots[i] >> 16) & 0xff;
            int driftX = (slant + 30) - 0;
            int progress = (streakSlots[i] >> 8) & 0xff;
            int side = (streakSlots[i] & 0xff) / 3;
            int streakKind = (streakSlots[i] & 0xff) % 3;
            int beginX = 0;
            int beginY = 0;
            int endX = 0;
            int endY = 0;
            // A side 0 streak runs from (2 * start, 0) to the bottom edge, ending slant + 30
            // pixels further left. A side 1 streak starts on the right edge at height 2 * start
            // and ends 176 lower, shifted by the same amount.
            if (side == 0) {
                beginX = (start << 1) - 0;
                beginY = 0;
                endX = beginX - driftX;
                endY = 0 + 176 - 0;
            } else {
                beginX = (132 - (132 / 100) * 0) - 0;
                beginY = (start << 1) - 0;
                endX = beginX - driftX;
                endY = beginY + 176 - 0;
            }
            int lengthPct = 0;
            int streakWidth = 0;
            // lengthPct is the streak length as a percentage of the path length, so streakWidth and
            // streakHeight are the streak's x and y extents. With slant 0 and kind 0 the path is sqrt(900 + 30976) =
            // 178, lengthPct = 3000 / 178 = 16, and the streak is 4 wide and 28 tall.
            lengthPct = ((30 + streakKind * 10) * 100) / GloftDEHO.sqrt((long) (driftX * driftX + 176 * 176));
            lengthPct += 0;
            streakWidth = (lengthPct * driftX) / 100;
            streakWidth += 0;
            int streakHeight = (lengthPct * 176) / 100;
            streakHeight += 0;
            // The progress, from 0 to 100, places the streak between path start and end.
            int streakX = beginX - (((beginX - endX) * progress) / 100);
            int streakY = beginY - (((beginY - endY) * progress) / 100);
            switch (streakKind) {
            case 0:
                drawLineColored(streakX, streakY, streakX + streakWidth, streakY - streakHeight, 0x6c97b6);
                break;

            case 1:
                drawLineColored(streakX, streakY, streakX + streakWidth, streakY - streakHeight, 0x87b2d0);
                break;

            case 2:
                drawLineColored(streakX, streakY, streakX + streakWidth, streakY - streakHeight, 0xc6dbe9);
                break;
            }
            // Speed grows with kind: 7, 9 or 11 percent per frame. Kind 0 is drawn 15 times before
            // it passes 100 and is freed.
            progress += 7 + 2 * streakKind;
            if (progress > 100) {
                spriteCount--;
                streakSlots[i] = 0;
                continue;
            }
            streakSlots[i] = ((start & 0xff) << 24) | ((slant & 0xff) << 16) | ((progress & 0xff) << 8) | ((streakKind + 3 * side) & 0xff);
        }

        // While eventDone is set, inEvent reports whether any streak is still alive after this
        // frame, so callers can wait for the streaks to drain.
        if (eventDone) {
            inEvent = false;
            for (int i = 0; i < streakSlots.length; i++)
                if (streakSlots[i] != 0) {
                    inEvent = true;
                    return;
                }

        }
    }

    static final void queueStreakCapped() throws Exception {
        // A lower cap of 25 and its own gate, cleared, with a random kind.
        if (spriteCount >= 25 || cleared)
            return;
        int i = packStreak(GloftDEHO.random(0, 3));
        for (int j = 0; j < streakSlots.length; j++)
            if (streakSlots[j] == 0) {
                streakSlots[j] = i;
                spriteCount++;
                return;
            }

    }

    static final void clearStreaks() {
        for (int i = 0; i < streakSlots.length; i++)
            streakSlots[i] = 0;

        // Clears scrollEnabled. inEvent is left unchanged.
        scrollEnabled = false;
        spriteCount = 0;
    }

    /**
     * Uses the same sprites array and packing as updateStreaks, with the path end a further 20
     * pixels left. setPlayClip sets the play-area clip before drawing and restoreClip restores the
     * full-screen clip afterwards. They are separate so a caller can keep one clip across several
     * calls.
     */
    static final void drawParticles(boolean setPlayClip, int bottomY, boolean restoreClip) throws Exception {
        if (setPlayClip)
            graphics.setClip(0, 14, 132, 148);
        for (int j = 0; j < streakSlots.length; j++) {
            if (streakSlots[j] == 0)
                continue;
            int start = (streakSlots[j] >> 24) & 0xff;
            int slant = (streakSlots[j] >> 16) & 0xff;
            int driftX = (slant + 30) - 0;
            driftX += 20 - 0;
            int progress = (streakSlots[j] >> 8) & 0xff;
            int side = (streakSlots[j] & 0xff) / 3;
            int particleKind = (streakSlots[j] & 0xff) % 3;
            int pointX = 0;
            int pointY = 0;
            int endX = 0;
            int endY = 0;
            if (side == 0) {
                pointX = (start << 1) - 0;
                pointY = 0;
                endX = pointX - driftX;
                endY = 0 + 176 - 0;
            } else {
                pointX = (132 - (132 / 100) * 0) - 0;
                pointY = (start << 1) - 0;
                endX = pointX - driftX;
                endY = pointY + 176 - 0;
            }
            pointX -= ((pointX - endX) * progress) / 100;
            pointY -= ((pointY - endY) * progress) / 100;
            // Kinds 0, 1 and 2 scatter 1, 3 or 5 specks within 5 pixels of the path point.
            for (int speck = 0; speck < particleKind * 2 + 1; speck++) {
                int speckX = pointX + GloftDEHO.random(-5, 6);
                int speckY = pointY + GloftDEHO.random(-5, 6);
                switch (GloftDEHO.random(0, 6)) {
                case 0:
                    fillRectColored(speckX, speckY, GloftDEHO.random(1, 3), GloftDEHO.random(1, 3), 0xf8e048);
                    break;

                case 1:
                    fillRectColored(speckX, speckY, GloftDEHO.random(1, 3), GloftDEHO.random(1, 3), 0xd078f8);
                    break;

                case 2:
                    fillRectColored(speckX, speckY, GloftDEHO.random(1, 3), GloftDEHO.random(1, 3), 0xf86080);
                    break;

                case 3:
                    fillRectColored(speckX, speckY, GloftDEHO.random(1, 3), GloftDEHO.random(1, 3), 0x58e0e0);
                    break;

                case 4:
                    fillRectColored(speckX, speckY, GloftDEHO.random(1, 3), GloftDEHO.random(1, 3), 0xf8f8d0);
                    break;

                case 5:
                    fillRectColored(speckX, speckY, 2, 2, 0xd078f8);
                    fillRectColored(speckX + 1, speckY + 1, 2, 2, 0xd078f8);
                    break;
                }
            }

            progress += 3;
            // A particle is freed once progress passes 100 or its y goes below bottomY.
            if (progress > 100 || pointY > bottomY) {
                spriteCount--;
                streakSlots[j] = 0;
                continue;
            }
            streakSlots[j] = ((start & 0xff) << 24) | ((slant & 0xff) << 16) | ((progress & 0xff) << 8) | ((particleKind + 3 * side) & 0xff);
        }

        if (restoreClip)
            graphics.setClip(0, 0, 132, 176);
        if (cleared) {
            scrollEnabled = false;
            for (int n = 0; n < streakSlots.length; n++)
                if (streakSlots[n] != 0) {
                    scrollEnabled = true;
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
        rowWaveAngle = waveAngle;
        waveStartTime = (int)clock;
        if (i == 1)
            waveAmp = 0;
        else
            waveAmp = 70;
        drawReady = false;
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
        for (int j = 14 + waveTopOffset; j <= 162; j += 2) {
            drawWaveLine(j, waveShift);
            // The shift is updated after drawing, so each row uses the previous row's shift. The
            // first row uses the last shift of the previous frame. Phase advances 32 degrees per
            // row and 30 per frame.
            waveShift = (GloftDEHO.sin(rowWaveAngle) * waveAmp) >> 8;
            rowWaveAngle = (rowWaveAngle + 32) % 360;
        }

        waveAngle = (waveAngle + 30) % 360;
        rowWaveAngle = waveAngle;
        // Amplitude changes linearly over 1500 ms, e.g. 35 at 750 ms. -1 shrinks it from 70 and
        // any other value grows it from 0.
        if (i == -1)
            waveAmp = 70 - (70 * elapsedSince(waveStartTime)) / 1500;
        else
            waveAmp = (70 * elapsedSince(waveStartTime)) / 1500;
        // Set once the amplitude leaves 0 to 70, just after 1500 ms.
        if (waveAmp > 70 || waveAmp < 0)
            drawReady = true;
        // drawWaveLine leaves a 2-pixel clip behind.
        graphics.setClip(0, 0, 132, 176);
    }

    /**
     * Setup runs once until the caller clears riseStarted. The sprite starts at the tile's screen
     * position and rises 50 pixels per second. It returns true once above y 0, e.g. after about 2
     * s from y 100. introDone is cleared here but never set.
     */
    static final boolean runIntro(int i, int j) {
        if (!riseStarted) {
            routeDone = false;
            riseStartTime = (int)clock;
            int ai[] = { 0, 0 };
            GameData.toScreen(i << 6, j << 6, ai);
            routeX = ai[0] - 0;
            routeY = (ai[1] - 0) + 14;
            GameData.actorSprites[GameData.spriteBase + 3].frame = 0;
            riseStarted = true;
        }
        int k;
        int l = routeY - (50 * elapsedSince(riseStartTime)) / 1000;
        k = l;
        graphics.setClip(0, 14, 132, 148);
        drawSprites(graphics, GameData.spriteBase + 3, 17, routeX, k, GameData.actorSprites, true);
        graphics.setClip(0, 0, 132, 176);
        if (l < 0)
            return true;
        return false;
    }

    /**
     * Falls from y 0 at 50 pixels per second and returns true on reaching the tile's screen y.
     * introDone is left untouched.
     */
    static final boolean runIntroDrop(int i, int j) {
        if (!riseStarted) {
            riseStartTime = (int)clock;
            int ai[] = { 0, 0 };
            GameData.toScreen(i << 6, j << 6, ai);
            routeX = ai[0] - 0;
            routeY = (ai[1] - 0) + 14;
            GameData.actorSprites[GameData.spriteBase + 3].frame = 0;
            riseStarted = true;
        }
        int k = (50 * elapsedSince(riseStartTime)) / 1000;
        graphics.setClip(0, 14, 132, 148);
        drawSprites(graphics, GameData.spriteBase + 3, 17, routeX, k, GameData.actorSprites, true);
        graphics.setClip(0, 0, 132, 176);
        if (k >= routeY)
            return true;
        return false;
    }

    /**
     * The first call only sets up and draws nothing. The sprite starts 15 pixels above the view's
     * screen position, rises 50 pixels per second, and sets introDone once above y 0.
     */
    static final boolean runUnitRise(int i) {
        if (!riseStarted) {
            routeDone = false;
            riseStartTime = (int)clock;
            units[i].updateScreenPos();
            routeX = units[i].screenPos[0] - 0;
            routeY = (units[i].screenPos[1] - 0) - 15;
            GameData.actorSprites[GameData.spriteBase + 3].frame = 0;
            riseStarted = true;
        } else {
            graphics.setClip(0, 14, 132, 148);
            int j = routeY - (50 * elapsedSince(riseStartTime)) / 1000;
            drawSprites(graphics, GameData.spriteBase + 3, 17, routeX, j, GameData.actorSprites, false);
            graphics.setClip(0, 0, 132, 176);
            if (j < 0) {
                routeDone = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Releases one sprite slot and, if still loaded, the anim it was built from. Several sprites
     * share one anim (fonts[0] feeds sprites 13 and 14), so only the first call for that anim
     * resets it; later calls only clear their sprite slot.
     */
    static final void unloadSlotStep(int index, int slot, Font[] animArr, Sprite[] spriteArr, int palettePage) {
        spriteArr[slot] = null;

        if (animArr[index] != null) {
            // The palettePage value goes to setPalettePage before the reference is dropped. Only the unit
            // loop in unloadStep passes a non-zero palettePage.
            GameCanvas.setPalettePage(index, palettePage, animArr);
            animArr[index] = null;
        }
    }

    static final void unloadSlot(int index, int slot, Font[] animArr, Sprite[] spriteArr) {
        unloadSlotStep(index, slot, animArr, spriteArr, 0);
    }

    /**
     * Each call runs one unload stage selected by unloadPhase, then advances it. After stage 7 the
     * counter becomes -1. Stage 6 has no case and only collects and logs. Calling again at -1
     * matches no case and the increment wraps it back to 0, so the cycle starts over.
     */
    static final void unloadStep(boolean minigame) {
        int MAX_TYPE = 8;
        switch(unloadPhase) {
            case 0: {
                Font.glyphs = null;
                levelScript = null;
                stateBytes = null;
                tweenPair = null;
                effectSlots = null;
                eventBytes = null;
                slotFlags = null;
                recoveryPending = null;
                menuLabels = null;
                levelUnits = null;
                levelSetIds = null;
                levelPlayers = null;
                rowBuffer = null;
                columnBuffer = null;
                // A minigame keeps the kept* arrays alive across the unload.
                if (!minigame) {
                    streakSlots = null;
                    bubbleSlots = null;
                    boardGrid = null;
                    visitedCells = null;
                    pieceQueue = null;
                    enemyAlive = null;
                    eventFlag = null;
                    eventIds = null;
                }
                cardValues = null;
                pairSymbols = null;
                cardOrder = null;
                cardBuffer = null;
                reelTargets = null;
                reelOffsets = null;
                reelSymbols = null;
                cpuControlled = null;
                entryTable = null;
                // This runs in both modes, so eventIds is released even when minigame is true.
                eventIds = null;
                kernelShorts = null;
                GameData.auxData = null;
                break;
            }
            case 1: {
                if (actorAnims != null && sprites != null) {
                    // The bound is inclusive, so actorAnims, sprites and units (when present) need at
                    // least unitCount + npcCount + effectCount + 1 entries.
                    for (int i = 0; i <= unitCount + npcCount + effectCount; ++i) {
                        // Slot 13 is the only one reset with step 1.
                        if (i == 13) {
                            GameCanvas.unloadSlotStep(i, i, actorAnims, sprites, 1);
                        }
                        else {
                            GameCanvas.unloadSlot(i, i, actorAnims, sprites);
                        }
                        if (units != null) {
                            units[i] = null;
                        }
                    }
                }
                actorAnims = null;
                units = null;
                sprites = null;
                break;
            }
            case 2: {
                if (levelImages != null) {
                    for (int i = 0; i < levelImages.length; ++i) {
                        levelImages[i] = null;
                    }
                    levelImages = null;
                }
                if (images != null) {
                    for (int i = 0; i < images.length; ++i) {
                        images[i] = null;
                    }
                    images = null;
                }
                break;
            }
            case 3: {
                if (!minigame) {
                    GloftDEHO.cache1 = null;
                    GloftDEHO.cache2 = null;
                    GloftDEHO.cache3 = null;
                    GloftDEHO.cache4 = null;
                    GloftDEHO.cache5 = null;
                    GloftDEHO.cache6 = null;
                    GloftDEHO.cache7 = null;
                    GloftDEHO.cache8 = null;
                    GloftDEHO.cache9 = null;
                }
                break;
            }
            case 4: {
                if (!minigame) {
                    resetLevelArrays(true);
                    // Dropping each old array before System.gc() lets it be reclaimed before its
                    // replacement is allocated. The new sizes cover the highest index each loader
                    // writes (iconSprites up to 16, effectSets up to 5, hudSprites up to 73).
                    bars = null;
                    System.gc();
                    if (bars != null) {
                        bars = null;
                    }
                    bars = new Font[13];
                    System.gc();
                    if (hudSprites != null) {
                        hudSprites = null;
                    }
                    hudSprites = new Sprite[74];
                    if (backgroundLayers != null) {
                        backgroundLayers = null;
                    }
                    backgroundLayers = new Font[7];
                    if (iconSprites != null) {
                        iconSprites = null;
                    }
                    iconSprites = new Font[17];
                    if (effectSets != null) {
                        effectSets = null;
                    }
                    effectSets = new Font[6];
                    // buttons and buttonPanels are left null, not reallocated, so they must be
                    // recreated before the menu or HUD set loads again.
                    buttons = null;
                    buttonPanels = null;
                    break;
                }
                // These pairs mirror the createSprite calls in loadDefaultSetFor, loadLevelSetFor,
                // loadHudSetFor and loadMapSetFor. Add or remove a pair here whenever one of those
                // changes.
                GameCanvas.unloadSlot(0, 13, backgroundLayers, hudSprites);
                GameCanvas.unloadSlot(0, 14, backgroundLayers, hudSprites);
                GameCanvas.unloadSlot(4, 15, backgroundLayers, hudSprites);
                GameCanvas.unloadSlot(3, 51, backgroundLayers, hudSprites);
                GameCanvas.unloadSlot(3, 52, backgroundLayers, hudSprites);
                GameCanvas.unloadSlot(5, 65, backgroundLayers, hudSprites);
                GameCanvas.unloadSlot(1, 64, backgroundLayers, hudSprites);
                GameCanvas.unloadSlot(2, 67, backgroundLayers, hudSprites);
                GameCanvas.unloadSlot(6, 66, backgroundLayers, hudSprites);
                GameCanvas.unloadSlot(16, 35, iconSprites, hudSprites);
                GameCanvas.unloadSlot(3, 41, effectSets, hudSprites);
                GameCanvas.unloadSlot(5, 53, effectSets, hudSprites);
                GameCanvas.unloadSlot(12, 72, bars, hudSprites);
                GameCanvas.unloadSlot(12, 73, bars, hudSprites);
                break;
            }
            case 5: {
                GameData.clear();
                GameData.levelData = null;
                GameData.levelPaths = null;
                GameData.tileSets = null;
                GameData.tileMap = null;
                GameData.actorInfo = null;
                GameData.frames = null;
                GameData.flags = null;
                GameData.spawnTable = null;
                GameData.spawnTable2 = null;
                GameData.flagsAf = null;
                GameData.palettes = null;
                GameData.paletteIndex = null;
                GameData.extraA = null;
                GameData.extraB = null;
                GameData.colors = null;
                break;
            }
            case 7: {
                // An exception from closePack is swallowed so the image arrays below are still
                // reallocated.
                try {
                    GloftDEHO.closePack();
                }
                catch (final Exception e) {}
                Font.atlas = null;
                if (images != null) {
                    images = null;
                }
                images = new Image[14];
                if (levelImages != null) {
                    levelImages = null;
                }
                levelImages = new Image[1];
                break;
            }
        }
        System.gc();
        DebugLog.log("MASSIVE UNLOAD MINIGAME=" + minigame + " STEP " + unloadPhase);
        ++unloadPhase;
        if (unloadPhase == MAX_TYPE) {
            unloadPhase = -1;
        }
    }
    
    static final void loadDefaultSet() throws Exception {
    	
    	loadDefaultSetFor(true);
    }
        
    /**
     * Anims load whatever keepForMainMenu is; sprites are built into animations only when it is
     * true. This set makes no explicit openPack/closePack call. Its first load passes true in
     * the first flag and its last load passes true in the second.
     */
    static final void loadDefaultSetFor(boolean keepForMainMenu) throws Exception {

        loadAnimSet(0, 0, backgroundLayers, "/8", 1, true, false, keepForMainMenu);
        loadAnimSetSingle(1, 0, backgroundLayers, "/8", false, false, keepForMainMenu);
        loadAnimSetSingle(2, 0, backgroundLayers, "/8", false, false, keepForMainMenu);
        loadAnimSet(3, 0, backgroundLayers, "/8", 1, false, false, keepForMainMenu);
        loadAnimSet(4, 0, backgroundLayers, "/8", 1, false, false, keepForMainMenu);
        loadAnimSet(5, 0, backgroundLayers, "/8", 1, false, false, keepForMainMenu);
        loadAnimSet(6, 0, backgroundLayers, "/8", 1, false, true, keepForMainMenu);

        if (keepForMainMenu) {

            createSprite(0, 13, backgroundLayers, hudSprites);
            createSprite(0, 14, backgroundLayers, hudSprites);
            createSprite(4, 15, backgroundLayers, hudSprites);
            createSprite(3, 51, backgroundLayers, hudSprites);
            createSprite(3, 52, backgroundLayers, hudSprites);
            createSprite(5, 65, backgroundLayers, hudSprites);
            createSprite(1, 64, backgroundLayers, hudSprites);
            createSprite(2, 67, backgroundLayers, hudSprites);
            createSprite(6, 66, backgroundLayers, hudSprites);
        }

        System.gc();
    }
    
    static final void loadLevelSet() throws Exception {
        loadLevelSetFor(true);
    }

    static final void loadLevelSetFor(boolean keepForMainMenu) throws Exception {

        GloftDEHO.openPack("/13");

        // inStage is true only while the pack "/13" anims load in this loop.
        inStage = true;
        for (int i = 0; i < 16; ++i) {
            // Only the entries listed in levelSetIds are loaded.
            if (!notContains(levelSetIds, i)) {
                if (i == 11) {
                    // pendingFrame is set before the load to the same value that setPalettePage then
                    // receives (0 for 11, 1 for 13, 2 for 12 in loadHudSetFor). Keep the two in
                    // step.
                    pendingFrame = 0;
                    loadAnimSet(11, 0, iconSprites, "/13", 2, false, false, keepForMainMenu);
                    setPalettePage(11, 0, iconSprites);
                }
                else if (i == 13) {
                    pendingFrame = 1;
                    loadAnimSet(13, 0, iconSprites, "/13", 2, false, false, keepForMainMenu);
                    setPalettePage(13, 1, iconSprites);
                }
                else {
                    loadAnimSet(0 + i, 0, iconSprites, "/13", 1, false, false, keepForMainMenu);
                }
            }
        }
        loadAnimSet(16, 0, iconSprites, "/13", 1, false, false, keepForMainMenu);
        inStage = false;

        GloftDEHO.closePack();

        GloftDEHO.openPack("/14");
        
        loadAnimSet(0, 0, effectSets, "/14", 1, false, false, keepForMainMenu);
        loadAnimSetSingle(1, 0, effectSets, "/14", false, false, keepForMainMenu);
        loadAnimSet(2, 0, effectSets, "/14", 1, false, false, keepForMainMenu);
        loadAnimSet(3, 0, effectSets, "/14", 1, false, false, keepForMainMenu);
        loadAnimSet(5, 0, effectSets, "/14", 2, false, false, keepForMainMenu);

        GloftDEHO.closePack();
        
 
        if (keepForMainMenu) {
        	
        	createSprite(1, 11, effectSets, hudSprites); 
        	createSprite(1, 12, effectSets, hudSprites); 
        	
        	// Sprite slot 19 + i takes actorAnims[i]. loadMapSetFor refills slots 19 to 25 and 35 in
        	// the same pattern from pack12Anims.
        	for (int i = 0; i < 16; ++i) {
        		createSprite(0 + i, 19 + i, iconSprites, hudSprites);
        	}
        	 
        	
        	createSprite(16, 35, iconSprites, hudSprites);
        	createSprite(0, 8, effectSets, hudSprites);
        	createSprite(0, 9, effectSets, hudSprites);
        	createSprite(3, 41, effectSets, hudSprites);
        	createSprite(2, 36, effectSets, hudSprites);
        	createSprite(2, 37, effectSets, hudSprites);
        	createSprite(2, 39, effectSets, hudSprites);
        	createSprite(2, 10, effectSets, hudSprites);
        	createSprite(2, 5, effectSets, hudSprites);
        	createSprite(5, 53, effectSets, hudSprites);
        }  

        System.gc();
    }

    static final void resetLevelArrays(boolean minigame) {
        iconSprites = null;
        effectSets = null;
        System.gc();
        if (iconSprites != null) {
            iconSprites = null;
        }
        iconSprites = new Font[17];
        if (effectSets != null) {
            effectSets = null;
        }
        effectSets = new Font[6];
    }

    static final void loadMenuSet() throws Exception {
    	
    	loadMenuSetFor(true);
    }
        
    static final void loadMenuSetFor(boolean keepForMainMenu) throws Exception {

        loadAnimSet(0, 0, buttons, "/10", 1, true, false, keepForMainMenu);
        loadAnimSet(2, 0, buttons, "/10", 1, false, false, keepForMainMenu);
        loadAnimSetSingle(1, 0, buttons, "/10", false, true, keepForMainMenu);

        if (keepForMainMenu) {

            createSprite(0, 0, buttons, hudSprites);  
            createSprite(0, 1, buttons, hudSprites);
            createSprite(0, 2, buttons, hudSprites);
            createSprite(0, 3, buttons, hudSprites);
           
            createSprite(0, 46, buttons, hudSprites);  
            createSprite(0, 47, buttons, hudSprites);
            createSprite(2, 31, buttons, hudSprites);
            createSprite(1, 4, buttons, hudSprites);
          
        }

        System.gc();
    }

    static final void loadHudSet() throws Exception {
    	loadHudSetFor(true);
    }
        
    static final void loadHudSetFor(boolean keepForMainMenu) throws Exception {

        loadAnimSet(0, 0, buttonPanels, "/11", 1, true, false, keepForMainMenu);
        loadAnimSet(1, 0, buttonPanels, "/11", 1, false, true, keepForMainMenu);

        // Same pairing as in loadLevelSetFor: pendingFrame equals the setPalettePage argument.
        pendingFrame = 2;     
        loadAnimSet(12, 0, bars, "/12", 4, true, true, keepForMainMenu);
        setPalettePage(12, 2, bars);
        loadAnimSet(7, 0, iconSprites, "/13", 1, true, true, keepForMainMenu);
        
        if (keepForMainMenu) {
        	
        	 
            createSprite(0, 56, buttonPanels, hudSprites);         
            createSprite(0, 57, buttonPanels, hudSprites);
            createSprite(0, 58, buttonPanels, hudSprites);
            createSprite(1, 59, buttonPanels, hudSprites);
            createSprite(1, 60, buttonPanels, hudSprites);
            createSprite(1, 61, buttonPanels, hudSprites);
            createSprite(1, 62, buttonPanels, hudSprites);
            createSprite(1, 63, buttonPanels, hudSprites);  
            createSprite(12, 72, bars, hudSprites); 
            createSprite(7, 26, iconSprites, hudSprites);  
        }
               
        System.gc();
    }

    static final void loadMapSet() throws Exception {
    	loadMapSetFor(true);
    }
    
    static final void loadMapSetFor(boolean keepForMainMenu) throws Exception {
         
        /* pack 12 */

    	GloftDEHO.openPack("/12");
        loadAnimSet(0, 0, bars, "/12", 1, false, false, keepForMainMenu);
        loadAnimSet(1, 1, bars, "/12", 1, false, false, keepForMainMenu);
        loadAnimSet(2, 0, bars, "/12", 1, false, false, keepForMainMenu);
        loadAnimSet(3, 0, bars, "/12", 2, false, false, keepForMainMenu);
        loadAnimSet(12, 0, bars, "/12", 4, false, false, keepForMainMenu);
        GloftDEHO.closePack();
        
        /* pack 6 */
        panels = new Font[14];
        animations = new Sprite[14];
        loadAnimSet(5, 0, panels, "/6", 1, true, false, keepForMainMenu);    
        loadAnimSet(6, 0, panels, "/6", 1, false, false, keepForMainMenu); 
        createSprite(5, 5, panels, animations);  
        createSprite(6, 6, panels, animations);  
         
        
        // panels has 14 entries, but only indices 5 to 13 are loaded. Each sprite uses the
        // same index as its anim.
        for (int i = 0; i < 5; ++i) {
            loadAnimSet(7 + i, 0, panels, "/6", 1, false, false, keepForMainMenu);   //7-11  
            createSprite(7 + i, 7 + i, panels, animations); 
        }
        loadAnimSetSingle(12, 0, panels, "/6", false, false, keepForMainMenu);   //12   
        loadAnimSetSingle(13, 0, panels, "/6", false, false, keepForMainMenu);    //13       
        createSprite(12, 12, panels, animations);  //12  
        createSprite(13, 13, panels, animations);  //13  
        GloftDEHO.closePack();
       
        // Every panels anim loaded above gets the same reposition. Extend this list when a new
        // index is loaded.
        panels[5].reposition(0, 0, -1, -1);
        panels[6].reposition(0, 0, -1, -1);       
        panels[12].reposition(0, 0, -1, -1);
        panels[13].reposition(0, 0, -1, -1);
        for (int i = 0; i < 5; ++i) {
            panels[7 + i].reposition(0, 0, -1, -1);                      
        }  
    
        
    
        /// from Pack 14 other animsets
        GloftDEHO.openPack("/14");
        Font[] fonts4p14 = new Font[6];
        loadAnimSet(2, 0, fonts4p14, "/14", 1, false, false, keepForMainMenu);
        // pack12Anims slots 4 to 11 borrow anims loaded into temporary arrays from packs "/14" and
        // "/13". The temporary arrays are dropped, and only these references survive.
        bars[4] = fonts4p14[2];
        GloftDEHO.closePack();
 
        /// from Pack 13 other animsets
        GloftDEHO.openPack("/13");
        
        Font[] fonts2p13 = new Font[17];
        loadAnimSet(0, 0, fonts2p13, "/13", 1, false, false, keepForMainMenu);
        loadAnimSet(1, 0, fonts2p13, "/13", 1, false, false, keepForMainMenu);
        loadAnimSet(2, 0, fonts2p13, "/13", 1, false, false, keepForMainMenu);
        loadAnimSet(3, 0, fonts2p13, "/13", 1, false, false, keepForMainMenu);
        loadAnimSet(4, 0, fonts2p13, "/13", 1, false, false, keepForMainMenu);
        loadAnimSet(6, 0, fonts2p13, "/13", 1, false, false, keepForMainMenu);
        loadAnimSet(16, 0, fonts2p13, "/13", 1, false, false, keepForMainMenu);
        GloftDEHO.closePack();
    
        bars[5] = fonts2p13[0];
        bars[6] = fonts2p13[1];
        bars[7] = fonts2p13[2];
        bars[8] = fonts2p13[3];
        // Slot 10 takes fonts2p13[4] and slot 9 takes fonts2p13[6]. Sprites 23 and 25 below match
        // the level set's 19 + 4 and 19 + 6.
        bars[10] = fonts2p13[4];
        bars[9] = fonts2p13[6];
        bars[11] = fonts2p13[16];

        if (keepForMainMenu) {
            createSprite(0, 68, bars, hudSprites);
            createSprite(0, 70, bars, hudSprites);
            createSprite(1, 69, bars, hudSprites);
            createSprite(2, 71, bars, hudSprites);
            createSprite(3, 53, bars, hudSprites);
            createSprite(4, 36, bars, hudSprites);
            createSprite(4, 37, bars, hudSprites);
            createSprite(5, 19, bars, hudSprites); //5 
            createSprite(6, 20, bars, hudSprites); //6 
            createSprite(7, 21, bars, hudSprites); //7     
            createSprite(8, 22, bars, hudSprites); //8 
            createSprite(9, 25, bars, hudSprites); // 9   
            createSprite(10, 23, bars, hudSprites); //10
            createSprite(12, 72, bars, hudSprites); // 12     
            createSprite(12, 73, bars, hudSprites); // 12
            createSprite(11, 35, bars, hudSprites); // 11

        }      
        GloftDEHO.closePack();
    }

    static final void initThrowPath() throws Exception {

        holdStart = (int) clock;
        throwRunning = true;
        segmentCount = GloftDEHO.random(3, 5);
        int angle;

        // Both arrays are allocated once, on the first call, and zeroed on every call.
        if (pathPoints == null) {
        	if (pathPoints != null) {
        		pathPoints = (int[][])null;
        	}
            // pathPoints holds segmentCount - 1 rows and controls holds segmentCount rows. With
            // 3 and 4 rows, segmentCount must not exceed 4.
            pathPoints = new int[3][2];
            if (pathControls != null) {
            	pathControls = (int[][])null;
            }
            pathControls = new int[4][2];
        }

        for (int i = 0; i < 3; ++i) {
        	pathPoints[i][0] = 0;
        	pathPoints[i][1] = 0;
        }
        for (int i = 0; i < 4; ++i) {
        	pathControls[i][0] = 0;
        	pathControls[i][1] = 0;
        }

        pathStartX = 10;
        pathStartY = 146;
        controlStartX = 10;
        // Control points lie on a line starting 10 pixels above the path's start, which bends each
        // segment.
        controlStartY = 136;
        angle = GloftDEHO.random(5, 30); // angle in degrees
        pathEndX = pathStartX + (363 * GloftDEHO.cos(angle) >> 8); // right border
        pathEndY = pathStartY - (363 * GloftDEHO.sin(angle) >> 8); // top border
        pathEndX = (pathEndX > 124) ? 124 : pathEndX;
        pathEndY = (pathEndY < 25) ? 25 : pathEndY;

        // initial points excluding first and last one
        for (int i = 0; i < (segmentCount - 1); ++i) {
        	// Interior points are spaced evenly in x along the straight line to (pathEndX, pathEndY).
        	// With start 10, dash 124 and 3 points, x = 48 and 86.
        	pathPoints[i][0] = pathStartX + (pathEndX - pathStartX) * (i + 1) / segmentCount;
        	pathPoints[i][1] = interpolate(pathStartX, pathStartY, pathEndX, pathEndY, pathPoints[i][0]);
        }

        // control points
        for (int i = 0; i < segmentCount; ++i) {
        	// Each control sits half a step before its segment's midpoint. In the example above, x
        	// = 29, 67 and 105.
        	pathControls[i][0] = pathStartX + (pathPoints[0][0] - pathStartX) / 2 + (pathEndX - pathStartX) * i / segmentCount;
        	pathControls[i][1] = interpolate(controlStartX, controlStartY, pathEndX, pathEndY, pathControls[i][0]);
        }
    }

    /**
     * Maps elapsed time in 0..1999 onto the path. segmentIndex picks the segment and t runs 0..63
     * within it. With 3 points, segTime is 666, so time 1000 gives segment 1 and t = 64 * 334 /
     * 666 = 32. Time 2000 or more ends the path, clears throwRunning and returns -1.
     */
    static final int stepPath(int time) {
    	if (time >= 2000) {

    		throwRunning = false;
    		return -1;
    	}

    	int minTime = 2000;
    	segmentIndex = time * segmentCount / minTime;
    	int segTime = minTime / segmentCount;
    	int t = 64 * (time % segTime) / segTime;

    	// Segment k runs between consecutive path points and bends through controls[k].
    	// pathX/pathY hold the curved position, and pathPosX/pathPosY hold the straight chord at the
    	// same t.
    	if (segmentIndex == 0) {
    		// start
    		GloftDEHO.lerpPoints(pathStartX, pathStartY, pathControls[segmentIndex][0], pathControls[segmentIndex][1], pathPoints[segmentIndex][0], pathPoints[segmentIndex][1], t);
    		pathPosX = pathStartX + (pathPoints[segmentIndex][0] - pathStartX) * t / 64;
    		pathPosY = pathStartY + (pathPoints[segmentIndex][1] - pathStartY) * t / 64;
    	}
    	else if (segmentIndex == (segmentCount - 1)) {
    		// end
    		GloftDEHO.lerpPoints(pathPoints[segmentIndex - 1][0], pathPoints[segmentIndex - 1][1], pathControls[segmentIndex][0], pathControls[segmentIndex][1], pathEndX, pathEndY, t);
    		pathPosX = pathPoints[segmentIndex - 1][0] + (pathEndX - pathPoints[segmentIndex - 1][0]) * t / 64;
    		pathPosY = pathPoints[segmentIndex - 1][1] + (pathEndY - pathPoints[segmentIndex - 1][1]) * t / 64;
    	}
    	else {
    		// middle segment
    		GloftDEHO.lerpPoints(pathPoints[segmentIndex - 1][0], pathPoints[segmentIndex - 1][1], pathControls[segmentIndex][0], pathControls[segmentIndex][1], pathPoints[segmentIndex][0], pathPoints[segmentIndex][1], t);
    		pathPosX = pathPoints[segmentIndex - 1][0] + (pathPoints[segmentIndex][0] - pathPoints[segmentIndex - 1][0]) * t / 64;
    		pathPosY = pathPoints[segmentIndex - 1][1] + (pathPoints[segmentIndex][1] - pathPoints[segmentIndex - 1][1]) * t / 64;
    	}
    	pathX = GloftDEHO.resultX;
    	pathY = GloftDEHO.resultY;
    	return t;
    }
    
    static final void drawMarker() {
    	
    	// For the first 1200 clock units after initThrowPath, frame 0 is drawn. After that the frame
    	// equals damage, so damage must be at least 1.
    	if ((int) clock - holdStart <= 1200) { 		
             fillArcColored(pathPosX - 5, pathPosY + 3, 18, 8, 0, 360, 6831229); 
            GameCanvas.drawSprites(graphics, 13, 0, pathX, pathY, hudSprites, true);	 
    	}
    	else {
            fillArcColored(pathPosX - 5, pathPosY + 3, 18, 8, 0, 360, 6831229); 
    		GameCanvas.drawSprites(graphics, 13, 1  + (dieFace - 1), pathX, pathY, hudSprites, false);
    	} 
    }
        
    /**
     * Returns y at x on the line through (x0, y0) and (xEnd, yEnd), truncated toward zero. For a
     * vertical line it returns 0. Example: (10, 146) to (124, 25) at x = 48 gives -12046 / -114 =
     * 105.
     */
    static final int interpolate(int x0, int y0, int xEnd, int yEnd, int x) {

    	int denom = x0 - xEnd;
    	if (denom == 0) {
    		return 0;
    	}
    	return ((y0 - yEnd) * x + (x0 * yEnd - xEnd * y0)) / denom;
    }

    static final void drawDiePrompt() throws Exception {
        GameCanvas.drawSprites(graphics, 13, 0, 66, 136, hudSprites, true);

        // The text is drawn twice with a one-pixel offset. The first pass, at (72, 142), ends up
        // underneath.
        if (routeDone && toggleByTimer(500)) {
        	fonts[0].drawText(graphics, GloftDEHO.getString(149), 72, 142, 20, 0, true); 
        	fonts[0].drawText(graphics, GloftDEHO.getString(149), 71, 141, 20, 1, true);
        }
    }

    static final void centerCamera(int lookAhead, boolean betweenBranches) {
    	int[] undoOf = new int[]{0, 0};
    	int[] pass = {0,0};
    	int[] task = {0,0};
    	int margin;
    	GameData.project(units[turnPlayer].position[0], units[turnPlayer].position[1], undoOf);
    	undoOf[0] += GameData.offsetX;
    	// This +14 is subtracted again in every cameraY branch, so the net vertical shift is
    	// GameData.offsetY.
    	undoOf[1] += GameData.offsetY + 14;
    	if (!betweenBranches) {
    		task = units[turnPlayer].getPoint(2 * lookAhead, false);
    	}
    	else {
    		// With betweenBranches set, the target is the midpoint of part points 0 and 1.
    		task = units[turnPlayer].getPartPoint(2 * lookAhead, false, 0);
    		pass = units[turnPlayer].getPartPoint(2 * lookAhead, false, 1);
    		task[0] = (task[0] + pass[0]) / 2;
    		task[1] = (task[1] + pass[1]) / 2;
    	}
    	if (task[0] >= 0) {
    		// When the target offset leaves room, the margin splits it evenly. For task[0] = 20,
    		// margin = (132 - 20 - 80) / 2 = 16 and cameraX = x - 56. Past 52 pixels the margin
    		// goes negative, and the fixed position is used instead.
    		if ((margin = (132 - task[0] - 80) / 2) >= 0) {
    			cameraX = undoOf[0] - margin - (80/2);
    		}
    		else {
    			cameraX = undoOf[0] - (80/2);
    		}
    	}
    	else {
    		if ((margin = (132 + task[0] - 80) / 2) >= 0) {
    			cameraX = undoOf[0] + task[0] - margin - (80/2);
    		}
    		else {
    			cameraX = undoOf[0] + (80/2) - 132;
    		}
    	}
    	if (task[1] >= 0) {
    		if ((margin = (132 - task[1] - 80) / 2) >= 0) {
    			cameraY = (undoOf[1] - margin) - (80/2) - 14;
    		}
    		else {
    			cameraY = (undoOf[1]) - (80/2) - 14;
    		}
    	}
    	else {
    		if ((margin = (132 + task[1] - 80) / 2) >= 0) {
    			cameraY = undoOf[1] + task[1] - margin - (80/2) - 14;
    		}
    		else {
    			cameraY = undoOf[1] + (80/2) - 132 - 14;
    		}
    	}
    	// The camera is also copied into paintedCameraX and paintedCameraY.
    	paintedCameraX = cameraX;
    	paintedCameraY = cameraY;
    	hasFocus2 = false;
    	GameData.redraw = true;
    }

    // Reads the entry table of the given slot from pack "/1": a slot starts where a 0 follows a 0xFE marker.
    static final void loadEntries(int slot) throws Exception {

        targetRow = 0;
        GloftDEHO.openPack("/1");
        chargeLevel = 0; 
        int n = 0;
        int recog2 = 0;
        GloftDEHO.openStream(0);
        int temp2 = 0;
        // If slot is never reached before 0xFF, entryTable keeps its previous value.
        while (recog2 != 0xFF) {
            recog2 = readSmallInt();
            if (temp2 != 0 && recog2 == 0) {
                if (n == slot) {
                    int len = readSmallInt();
                    // The stored count is 2 more than the number of pairs that follow. A count
                    // below 2 makes the allocation throw.
                    len -= 2;
                    entryTable = null;
                    if (entryTable != null) {
                        entryTable = null;
                    }
                    entryTable = new byte[len][2];
                    for (int i = 0; i < len; ++i) {
                        entryTable[i][0] = (byte) (readSmallInt() & 0xFF);
                        entryTable[i][1] = (byte) (readSmallInt() & 0xFF);
                    }
                }
                n++;
            }
            if (recog2 == 0xFE) {
                temp2 = 1;
                continue;
            }
            temp2 = 0;
        }
        GloftDEHO.closePack();
        findEntry(0, 9);
        advanceEntry();
        cluesNeeded = entryValue; 
        targetCol = cluesNeeded;
        // Starting one below start makes slotIndex differ from cluesNeeded.
        slotIndex = cluesNeeded - 1;
        findEntry(0, 16);
        advanceEntry();
        entryTotal = entryValue;
    }

    /**
     * Walks the table as a flat byte stream, reading column 0 and then column 1 of each row. A
     * match is a byte equal to type right after 0xFE, and skip says how many matches to pass over.
     * entryIndex becomes the row of the matched byte. The table must contain 0xFF, or the walk
     * runs past its end.
     */
    static final boolean findEntry(int skip, int type) {
        int currentByte = 0;
        int i = 0;
        int numEntries = 0;
        boolean wasFE = false;
        boolean readingType = true;

        while (currentByte != 0xFF) {
            currentByte = entryTable[i][readingType ? 0 : 1] & 0xFF;
            if (wasFE && currentByte == type) {
                if (numEntries == skip) {
                    entryIndex = i;
                    return true;
                }
                ++numEntries;
            }
            if (currentByte == 0xFE) {
                wasFE = true;
            }
            else {
                wasFE = false;
            }
            if (!readingType) {
                ++i;
            }
            readingType = !readingType;
        }

        return false;
    }

    /**
     * Moves to the next row. Column 1 gives entryValue. Column 0 decodes as follows: 100 and up
     * sets choiceId to value - 100 and leaves dialogueId unchanged; 99 stays 99; 20 to 98 maps to
     * value - 20; 0 to 19 maps to 19 + value. So raw 39 and raw 0 both give 19.
     */
    static final boolean advanceEntry() {
        entryIndex++;

        entryValue = entryTable[entryIndex][1] & 0xFF;
        choiceId = -1;

        if ((entryTable[entryIndex][0] & 0xFF) >= 100) {
            choiceId = (entryTable[entryIndex][0] & 0xFF) - 100;
        }
        else {
            if ((entryTable[entryIndex][0] & 0xFF) == 99) {

                dialogueId = entryTable[entryIndex][0] & 0xFF;
            }
            else {
                if ((entryTable[entryIndex][0] & 0xFF) >= 20) {
                    dialogueId = (entryTable[entryIndex][0] & 0xFF) - 20;
                }
                else {
                    dialogueId = 19 + (entryTable[entryIndex][0] & 0xFF);
                }
            }
        }
        // Returns true when the next row starts with the 0xFE marker. A following row must
        // therefore exist.
        return(entryTable[entryIndex + 1][0] & 0xFF) == 0xFE;
    }

    final void redrawRoundEnd() throws Exception {

        moveLocked = true;
        boardDirty = false;
        actionPending = false;
        walkerStepReady = true;
        drawPipeScreen(false, false);
        drawPanel(0, false);
        drawAllCells(false);
        drawGrid(0);
        // The clip is reset to the full 132 x 176 screen before the remaining drawing.
        graphics.setClip(0, 0, 132, 176);

        updateWalker();
        drawTimerGauge(0);
        if (gridMode == 1) {
            drawCell(-1, 1, false);
            drawCellIcon(-1, 1, currentPiece);
        }
        setState(12);
    }
    
    /**
     * Sets two distinct bits. When both draws match, b moves to the next position modulo 4.
     * Example: a = b = 2 gives b = 3 and the result 12.
     */
    static final byte randomBits(){
    	int a = GloftDEHO.random(0, 4);
    	int b = GloftDEHO.random(0, 4);
    	if(a == b){
    		b = (b+1)%4;
    	}
    	return (byte) ((1<<a)|(1<<b));
    }

    /**
     * 构建网格
     */
    static final void buildLevelGrid() {
        if (boardGrid != null) {
            boardGrid = null;
        }
        boardGrid = new byte[28];
        if (visitedCells != null) {
            visitedCells = null;
        }
        visitedCells = new boolean[28];
        if (pieceQueue != null) {
            pieceQueue = null;
        }
        // At most 20 entries are used: the entry step, up to 18 search steps, and the exit step.
        pieceQueue = new byte[21];
        if (gridMode == 0) {
            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < 7; col++) {
                    // Every cell starts random, so cells off the path act as decoys. The path
                    // cells are overwritten below.
                    boardGrid[row * 7 + col] = randomBits();
                }
            }
            pathLength = 0;
            // Entry into (0,0) moving down, so the first cell gets an opening at the top.
            pieceQueue[pathLength++] = 1;
            solvePath(0, 0, pathLength, 6, 3);
            // Exit from (6,3) downward, matching where startWalker begins.
            pieceQueue[pathLength++] = 1;
            int x = 0;
            int y = 0;
            for (int i = 1; i < pathLength; i++) {
                // 入口方向 (上一步反向) + 出口方向
                int v = rotateBits(pieceQueue[i - 1], 2) | pieceQueue[i];
                boardGrid[y * 7 + x] = (byte) v;
                // The cell is written before moving, so index i describes the cell reached after
                // i-1 moves.
                if (pieceQueue[i] == 2) {
                    x--;
                } else if (pieceQueue[i] == 8) {
                    x++;
                } else if (pieceQueue[i] == 4) {
                    y--;
                } else if (pieceQueue[i] == 1) {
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
        // The depth cap keeps pieceQueue in bounds. The shortest route from (0,0) to (6,3) is 9
        // moves, found at depth 10, so a path always fits under 20.
        if (depth >= 20) {
            return false;
        }
        if (x >= 0 && x < 7 && y >= 0 && y < 4) {
            if (visitedCells[y * 7 + x]) {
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
            visitedCells[y * 7 + x] = true;
            for (int i = 0; i < 4; i++) {
                switch (dir) {
                    case 1:
                        if (solvePath(x, y + 1, depth + 1, toCol, toRow)) {
                            // Directions are recorded while unwinding, at the depth of this cell,
                            // so pieceQueue[1..pathLength-1] holds the route in order.
                            pieceQueue[depth] = dir;
                            return true;
                        }
                        break;
                    case 2:
                        if (solvePath(x - 1, y, depth + 1, toCol, toRow)) {
                            pieceQueue[depth] = dir;
                            return true;
                        }
                        break;
                    case 4:
                        if (solvePath(x, y - 1, depth + 1, toCol, toRow)) {
                            pieceQueue[depth] = dir;
                            return true;
                        }
                        break;
                    case 8:
                        if (solvePath(x + 1, y, depth + 1, toCol, toRow)) {
                            pieceQueue[depth] = dir;
                            return true;
                        }
                        break;
                    default:
                        break;
                }
                dir = rotateBits(dir, 1);
            }
            visitedCells[y * 7 + x] = false;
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
        currentPiece = randomBits();
    }

    /**
     * 标题栏
     */
    static final void drawPipeScreen(boolean headerOnly, boolean withDialog) throws Exception {
        if (headerOnly) {
            graphics.setClip(0, 9, 132, 34);
        } else {
            graphics.setClip(0, 0, 132, 176);
        }
        fillRectColored(0, 0, 132, 9, 11131647);
        fillRectColored(0, 9, 132, 167, 15850714);
        drawLineColored(0, 9, 132, 9, 7693410);
        drawLineColored(0, 43, 132, 43, 16710392);
        if (actionPending && withDialog) {
            graphics.setClip(0, 9, 132, 44);
        }
        graphics.setClip(0, 0, 132, 176);
        fillRectColored(0, 10, 132, 43, 15850714);
        graphics.setClip(4, 10, 124, 43);
        drawSprites(graphics, 4, 0, 0, 10, hudSprites, true);
        graphics.setClip(0, 0, 132, 176);
        if (actionPending && withDialog) {
            drawDialog();
        }
        if (!headerOnly) {
            fonts[0].drawText(graphics, GloftDEHO.getString(100), 66, 7, 3, 0, true);
            drawLineColored(0, 53, 132, 53, 8418933);
            drawLineColored(0, 136, 132, 136, 8418933);
            // 棋盘背景
            fillRectColored(0, 54, 132, 82, 13033946);
            fillRectColored(6, 57, 116, 68, 15850714);
            fillRectColored(7, 58, 114, 66, 0);
            // 分割线
            fillRectColored(0, 137, 107, 2, 12951232);
            if (pipeStartTime <= -1) {
                fonts[0].drawText(graphics, GloftDEHO.getString(142), 35, 141, 20, 0, true);
            }
            drawMenuItem(false, 18);
        }
    }

    static final void drawPanel(int elapsedMs, boolean blinkOn) {
        if (!blinkOn) {
            graphics.setColor(16112053);
        } else {
            graphics.setColor(13978633);
        }
        graphics.fillRect(8, 59, 112, 64);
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
    static final void drawCell(int row, int col, boolean litCell) {
        // The cell origin is 8 + col*16, 59 + row*16, the same mapping used by every cell drawer.
        int x = 8 + col * 16;
        int y = 59 + row * 16;
        if (litCell) {
            graphics.setColor(6998697);
            graphics.fillRect(x, y + 1, 14, 14);
            graphics.setColor(4887612);
            graphics.drawRect(x, y + 1, 14, 14);
            graphics.setColor(12910438);
            graphics.drawRect(x + 1, y, 14, 14);
            return;
        }
        graphics.setColor(16112053);
        graphics.fillRect(x, y, 16, 16);
        graphics.setColor(16102297);
        graphics.drawLine(x, y + 16 - 1, x + 16, y + 16 - 1);
        graphics.setColor(15787728);
        graphics.drawLine(x + 16 - 1, y, x + 16 - 1, y + 16);
    }

    static final void drawAllCells(boolean includeUnlit) {
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 7; col++) {
                if (visitedCells[row * 7 + col]) {
                    drawCell(row, col, true);
                } else if (includeUnlit) {
                    drawCell(row, col, false);
                }
            }
        }
    }

    /**
     * 某一个格子
     */
    static final void drawCellSprite(int row, int col) {
        drawSprites(graphics, 0, 28, 8 + col * 16, 59 + row * 16, hudSprites, true);
    }

    static final void drawGrid(int elapsedMs) {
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
        graphics.setColor(12951232);
        graphics.fillRect(106, 123, 12, 23);
        int offsetH;
        if (time < 12500) {
            offsetH = 0;
        } else {
            // From 12500 upward the gauge jitters sideways by a random offset.
            offsetH = GloftDEHO.random(0, 3) - 1;
        }
        drawSprites(graphics, 47, 24, 8, -4, hudSprites, true);
        drawSprites(graphics, 46, 27, offsetH + 8, 34, hudSprites, true);
        graphics.setClip(106, 123, 12, 23);
        graphics.setColor(6336728);
        // Time 0..50000 maps to 0..23 px of fill, for example 25000 rises 11 px from y 146.
        graphics.fillRect(106 + offsetH + 3, 146 - time * 23 / 50000, 6, 23);
        graphics.setColor(11591928);
        graphics.fillRect(106 + offsetH + 4, 146 - time * 23 / 50000, 4, 23);
        drawSprites(graphics, 1, 29, 106 + offsetH + 3, 146 - time * 23 / 50000, hudSprites, true);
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
                visitedCells[i * 7 + j] = false;
            }
        }
    }

    static final boolean walkPath(int startCol, int startRow, int startMask, int targetCol, int targetRow, int targetMask) {
        resetWalker(startCol, startRow, startMask);
        while (stepWalker()) {}
        // Success means the walk stopped on the target cell, leaving through targetMask. For
        // example, the cell (6,3) with mask 1 is exited downward, off the board.
        if (walkerCol == targetCol && walkerRow == targetRow && cursorMask == targetMask) {
            return true;
        }
        return false;
    }

    static final void resetWalker(int col, int row, int mask) {
        walkerCol = col;
        walkerRow = row;
        cursorMask = mask;
    }

    /**
     * 沿当前格子的另一出口走一步
     */
    static final boolean stepWalker() {
        // The walker arrives with cursorMask set to the side it entered from, and it only moves if
        // the cell has an opening on that side.
        int idx = walkerRow * 7 + walkerCol;
        if ((boardGrid[idx] & cursorMask) != 0) {
            // Removing the entry bit leaves the other exit, which assumes a two-opening cell. With
            // more openings, no case matches, the walker stays put, and the next step stops on the
            // visited cell.
            cursorMask = boardGrid[idx] & ~cursorMask;
            // A cell already lit ends the walk, so visited must be cleared before a walk starts.
            if (visitedCells[idx]) {
                return false;
            }
            visitedCells[idx] = true;
            switch (cursorMask) {
                case 1:
                    // Leaving the board ends the walk with cursorMask still holding the outgoing
                    // exit. walkPath relies on this to match a target exit on the edge.
                    if (walkerRow < 3) {
                        walkerRow++;
                        break;
                    }
                    return false;
                case 2:
                    if (walkerCol > 0) {
                        walkerCol--;
                        break;
                    }
                    return false;
                case 4:
                    if (walkerRow > 0) {
                        walkerRow--;
                        break;
                    }
                    return false;
                case 8:
                    if (walkerCol < 6) {
                        walkerCol++;
                        break;
                    }
                    return false;
                default:
                    break;
            }
            // An exit becomes the entry side of the next cell, for example leaving right (8) means
            // entering from the left (2).
            cursorMask = rotateBits(cursorMask, 2);
            return true;
        }
        return false;
    }

    static final void eraseProgressBar() {
        fillRectColored(31, 151, 76, 11, 15850714);
        fillRectColored(0, 151, 66, 11, 15850714);
    }

    static final void drawProgressBar(int elapsedMs) throws Exception {
        int jumpY = GloftDEHO.fromFixed(1 * GloftDEHO.sin(128 * elapsedMs / 500));
        fillRectColored(33, 153, 71, 7, 15850714);
        fillRectColored(34, 154 + jumpY, 70, 5 - 2 * jumpY, 0);
        fillRectColored(35, 155 + jumpY, 68, 3 - 2 * jumpY, 10375710);
        // The filled part shrinks as time grows, for example 68 - 68*25000/50000 = 34 px.
        fillRectColored(35, 155 + jumpY, 68 - 68 * elapsedMs / 50000, 3 - 2 * jumpY, 2752256);
    }

    static final void drawCellAt(int row, int col) {
        drawCell(row, col, visitedCells[row * 7 + col]);
        drawCellIcon(row, col, boardGrid[row * 7 + col]);
    }

    static final void drawCellIcon(int row, int col, int v) {
        int index;
        if ((index = tileImageIndex(v)) >= 0) {
            drawSprites(graphics, 2, index, 8 + col * 16, 59 + row * 16, hudSprites, false);
        }
    }

    static final void checkAchievements() {
        // This message shows once. Stage 3 also blocks the two time-based messages.
        if (pipeStartTime == -1 && achievementStage != 3) {
            startDialog(147, false);
            achievementStage = 3;
            return;
        }
        if (pipeElapsedTime > 25000 && achievementStage == 0) {
            startDialog(143, false);
            achievementStage++;
        }
        // Both checks run in the same call, so if time already passed 37500 at stage 0, dialog 144
        // replaces 143 at once.
        if (pipeElapsedTime > 37500 && achievementStage == 1) {
            startDialog(144, false);
            achievementStage++;
        }
    }

    static final void startDialog(int msgId, boolean persistent) {
        // Here timerStarted false means the dialog is still in its opening animation.
        timerStarted = false;
        resetSpriteFrame(31);
        actionPending = true;
        dialogPersistent = persistent;
        dialogMsgId = msgId;
    }

    /**
     * 对话框: 弹出, 显示文字, 收起
     */
    static final void drawDialog() throws Exception {
        graphics.setClip(0, 9, 132, 44);
        if (!timerStarted) {
            drawSprites(graphics, 31, 11, 152, 53, hudSprites, true);
            if (isSpriteDone(31)) {
                resetSpriteFrame(31);
                timerStarted = true;
                dialogTextStart = (int) clock;
            }
        } else if (elapsedSince(dialogTextStart) >= 2000 && !dialogPersistent) {
            drawSprites(graphics, 31, 12, 152, 53, hudSprites, true);
            if (isSpriteDone(31)) {
                resetSpriteFrame(31);
                actionPending = false;
            }
        } else {
            drawSprites(graphics, 31, 13, 152, 53, hudSprites, true);
            int textHeight = measureWrappedText(0, GloftDEHO.getString(dialogMsgId), 96, false);
            fillRectColored(1, 9, 102, textHeight + 1, 16777215);
            fillTriangleColored(103, 9 + textHeight + 1, 96, 9 + textHeight + 1, 105, 9 + textHeight + 1 + 5, 16777215);
            fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getString(dialogMsgId), 96, false), 4, 12, 20, 0);
        }
        graphics.setClip(0, 9, 132, 34);
    }

    static final void initWave() {
        waveOffset = GloftDEHO.random(0, 180);
        waveBaseY = 176;
        floodDone = false;
        flashOffset = 0;
        bubbleDelay = 0;
        lastBubbleTime = 0;
    }

    static final void drawWaveTransition() throws Exception {
        // 幅度
        int rY = GloftDEHO.fromFixed(GloftDEHO.cos(waveIndex) * 6);
        graphics.setClip(0, 0, 132, 176);
        if (!floodDone) {
            waveIndex += 5;
            waveStep = waveOffset;
            for (int i = 0; i < 132; i++) {
                if (i % 5 == 0) {
                    int shiftY = GloftDEHO.fromFixed(GloftDEHO.sin(waveStep) * rY);
                    fillRectColored(i, waveBaseY + shiftY, 5, 176 - (waveBaseY + shiftY), 10795763);
                    drawLineColored(i, waveBaseY + shiftY, i + 5, waveBaseY + shiftY, 16777215);
                    waveStep += 12;
                    if (waveStep > 180) {
                        waveIndex++;
                        rY = GloftDEHO.fromFixed(GloftDEHO.cos(waveIndex) * 5 + 1);
                        waveStep %= 180;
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
                floodDone = true;
                startDialog(146, true);
            }
        } else {
            fillRectColored(0, 0, 132, 176, 10795763);
        }
        // Here bubbleDelay holds the delay before the next particle, a multiple of 100 ms, and
        // lastBubbleTime holds when the last one spawned.
        if (elapsedSince(lastBubbleTime) > bubbleDelay) {
            bubbleDelay = GloftDEHO.random(3, 10) * 100;
            lastBubbleTime = (int) clock;
            spawnParticle();
        }
        updateParticles();
        if (floodDone) {
            drawRisingCaption();
        }
        if (actionPending) {
            drawDialog();
        }
    }

    static final void spawnParticle() {
        for (int i = 0; i < bubbleSlots.length; i++) {
            // A value of 0 marks a free slot. When every slot is used, no particle spawns.
            if (bubbleSlots[i] == 0) {
                bubbleSlots[i] = (GloftDEHO.random(0, 11) & 0xff) << 24 | (GloftDEHO.random(0, 256) & 0xff) << 16 | 0
                        | GloftDEHO.random(0, 5) & 0xff;
                return;
            }
        }
    }

    static final void updateParticles() throws Exception {
        graphics.setClip(0, 0, 132, 176);
        for (int i = 0; i < bubbleSlots.length; i++) {
            if (bubbleSlots[i] != 0) {
                int x = bubbleSlots[i] >> 24 & 0xff;
                int r = bubbleSlots[i] >> 16 & 0xff;
                int y = bubbleSlots[i] >> 8 & 0xff;
                int rx = bubbleSlots[i] & 0xff;
                // x 0..10 spreads across the 132 px width, and height is a percentage of 176
                // measured up from the bottom.
                drawArcColored(132 * x / 10 + GloftDEHO.fromFixed(GloftDEHO.cos(r) * (5 + rx)), 176 - 176 * y / 100, 4 + 2 * rx, 4 + 2 * rx,
                        0, 360, 16777215);
                // Larger bubbles rise faster, for example size 2 climbs 6 per frame and is freed
                // after passing 100.
                int nextY = y + (4 + rx * 1);
                int nextR = (r + 30) % 256;
                if (nextY > 100) {
                    bubbleSlots[i] = 0;
                } else {
                    bubbleSlots[i] = (x & 0xff) << 24 | (nextR & 0xff) << 16 | (nextY & 0xff) << 8 | rx & 0xff;
                }
            }
        }
    }

    static final void drawRisingCaption() throws Exception {
        graphics.setClip(0, 0, 132, 88);
        fonts[0].drawText(graphics, GloftDEHO.getString(139), 66, 88 - flashOffset, 17, 1, true);
        flashOffset++;
        graphics.setClip(0, 0, 132, 176);
        // The spray shows only for the first 20 frames of the curtain.
        if (flashOffset < 20) {
            // 随机喷泉
            for (int i = 0; i < 15; i++) {
                drawArcColored(66 + GloftDEHO.random(-20, 20) - 3, 88 + GloftDEHO.random(-1, 2) - 3, 6, 6, 0, 360, 16777215);
            }
        }
    }

    static final void scrollSolvedCaption() throws Exception {
        graphics.setClip(0, 10, 132, 17);
        fonts[0].drawText(graphics, GloftDEHO.getString(141), 66, 26 - flashOffset, 17, 0, true);
        flashOffset++;
        // The text scrolls up 15 px and then holds. The message depends on whether pipeStartTime is
        // -1 or below.
        if (flashOffset > 15) {
            flashOffset = 15;
            timerStarted = false;
            if (pipeStartTime <= -1) {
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
                visitedCells[i * 7 + j] = false;
            }
        }
        clearVisited();
        // The walk starts on the bottom-right cell, entering from below, and so traces the route
        // backwards.
        resetWalker(6, 3, 1);
        spriteFrame = walkerFrameOffset(walkerCol, walkerRow, cursorMask);
        walkerStepReady = false;
        hudSprites[3].setAnimation(1);
    }

    /**
     * 返回 true 表示路径走完
     */
    static final boolean updateWalker() {
        // The walker advances only after the previous step's animation finished. A failed step
        // reports the walk as over.
        if (walkerStepReady) {
            if (!stepWalker()) {
                return true;
            }
            spriteFrame = walkerFrameOffset(walkerCol, walkerRow, cursorMask);
            walkerStepReady = false;
        }
        drawSprites(graphics, 3, tileImageIndex(boardGrid[walkerRow * 7 + walkerCol]) + spriteFrame, 8 + walkerCol * 16, 59 + walkerRow * 16, hudSprites, false);
        if (hudSprites[3].isAnimationDone()) {
            walkerStepReady = true;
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
        runPhase = 0;
        chaseTargetY = 136;
        rideDriftY = 0;
        jumpActive = false;
        jumpVelocity = 0;
        chaseTargetFrame = 7;
        patternPos = 0;
        levelIndex = GloftDEHO.random(0, levelData.length);
        canHit = true;
        playerFrame = 1;
        moveDeltaX = 0;
        graphics.setClip(0, 0, 132, 176);
        fillRectColored(0, 0, 132, 176, 0);
        drawMenuItem(false, 18);
        livesLeft = 3;
        runnerX = 30;
        runnerY = 136;
        chaseTargetX = 92;
        touchedItemSlot = GloftDEHO.random(0, 22);
        playerFrame = 1;
        if (itemQueue != null) {
            itemQueue = null;
        }
        itemQueue = new int[10];
        // -1 marks an empty slot.
        fillInts(itemQueue, -1);
        spawnTime = (int) clock;
        inStage = true;
        chaseBaseX = 92;
        reactionActive = false;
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
                drawSprites(graphics, 63, 5, x, 93, hudSprites, true);
            }
            x += 170;
        }
        x = midX;
        for (int i = 0; i < 3; i++) {
            if (x >= -52 && x <= 132) {
                drawSprites(graphics, 63, 6, x, 103, hudSprites, true);
            }
            x += 95;
        }
        x = nearX;
        for (int i = 0; i < 3; i++) {
            if (x >= -47 && x <= 132) {
                drawSprites(graphics, 63, 4, x, 113, hudSprites, true);
            }
            x += 100;
        }
    }

    static final void updateRunScene(int elapsed, boolean update) throws Exception {
        // Bands paint in order, each over the previous one where they overlap, inside the
        // playfield clip y 20..155.
        graphics.setClip(0, 20, 132, 136);
        fillRectColored(0, 20, 132, 51, 10472959);
        fillRectColored(0, 71, 132, 54, 13232127);
        fillRectColored(0, 95, 132, 20, 9090328);
        fillRectColored(0, 126, 132, 30, 11836588);
        fillRectColored(0, 113, 132, 10, 16772805);
        fillRectColored(0, 123, 132, 3, 7555690);

        int centerX = 66;
        // bgScroll here still holds the previous call's value; it is recomputed below.
        int lineX = bgScroll - moveDeltaX;
        // Lines lean toward centerX. lineX 0 gives slant 26, 66 gives 0 and 110 gives -17. lineX +
        // slant grows with lineX, so the loop ends.
        int slant = (centerX - lineX) * 10 / 25;

        for (; lineX + slant < 132; ) {
            // Only stripes whose top end is on screen are drawn; stripes repeat every 44 px.
            if (lineX + slant > 0) {
                drawLineColored(lineX, 123, lineX + slant, 113, 16177035);
                drawLineColored(lineX, 123, lineX, 125, 2558240);
            }

            lineX += 44;
            slant = (centerX - lineX) * 10 / 25;
        }

        // elapsed is in ms, so this layer scrolls 60 px/s and wraps at 100. Java % keeps the sign,
        // so values lie in -99..0; at 2000 ms, -120 % 100 = -20. The far layer scrolls at 30 px/s
        // and the mid layer at 45 px/s. The int products overflow once elapsed passes about 35
        // million ms.
        bgScroll = -(2 * elapsed * 30 / 1000) % 100;
        int farOffset = -(elapsed * 30 / 1000) % 170;
        int midOffset = -(3 * elapsed * 30 / 2000) % 95;
        int nearOffset = -(2 * elapsed * 30 / 1000) % 100;

        if (update
           ) {
            if (elapsedSince(spawnTime)
                    > 3000 - 400 * elapsedSince(lastStateTime) / 30000) {
                 spawnItem();
                spawnTime = (int) clock;
            }

            if (!reactionActive) {
                pendingEvent =  checkCollisions();
                if (pendingEvent != -1) {
                    startEvent(pendingEvent);
                }
            } else {
                toggleByTimer(100);
                if (jumpActive) {
                    if (elapsedSince(jumpStartTime) > jumpDuration) {
                        jumpVelocity = 0;
                        // If the ride pushed runnerY past 136, the player is put back at 33, 136.
                        if (runnerY > 136) {
                            runnerX = 33;
                            runnerY = 136;
                        }

                        // Clearing rideDriftY stops the 10-per-frame runnerY drift that event 1
                        // starts.
                        ridingItem = false;
                        rideDriftY = 0;
                        jumpActive = false;
                        landStartTime = (int) clock;
                    }
                } else if (elapsedSince(landStartTime) > 1000) {
                    reactionActive = false;
                    blinkState = true;
                }
            }
        }

        if (update && hudAnimating
           ) {
            // Slides in from the right edge at 60 px/s and stops once below 0, about 2.2 s for 132
            // px.
            hudX = 132 - 2 * elapsedSince(hudStartTime) * 30 / 1000;
            if (hudX < 0) {
                hudAnimating = false;
            }
        }

         drawParallaxLayers(farOffset, midOffset, nearOffset);
        if (update
           ) {
            updateLaneItems();
        }

        // The clip ends at y 138, so nothing below the ground line is drawn.
        graphics.setClip(0, 0, 132, 138);
        // runnerX acts as the player's x and runnerY as its y, matching updatePlayerHitbox. The
        // shadow is narrower while runnerJumping is set.
        fillArcColored(runnerX - 7, runnerY - 4, runnerJumping
                ? 14:20, 8, 0, 360, 8347508);
        graphics.setClip(0, 20, 132, 136);
        graphics.setClip(0, 0, 132, 138);
        if (blinkState) {
            if (!runnerJumping
               ) {
                 drawSprites(graphics, 56, playerFrame, runnerX, runnerY, hudSprites, true);
            } else {
                 drawSprites(graphics, 56, 3, runnerX, runnerY, hudSprites, true);
                // The sprite-56 animation plays once, then its frame is reset and runnerJumping clears.
                if (isSpriteDone(56)) {
                      resetSpriteFrame(56);
                    runnerJumping = false;
                }
            }
        }

         updatePlayerHitbox();

        graphics.setClip(0, 20, 132, 136);
        fillArcColored(chaseTargetX - 7, runnerY - 4, 14, 8, 0, 360, 8347508);
         drawSprites(graphics, 57, chaseTargetFrame, chaseTargetX, chaseTargetY, hudSprites, true);
    }

    static final void updateLaneItems() throws Exception {
        int passed = 0;

        // Each queued item is packed as x << 16 | phase << 8 | type, or -1 for an empty slot.
        for (int slot = 0; slot < itemQueue.length; ++slot) {
            if (itemQueue[slot] != -1) {
                int x = itemQueue[slot] >> 16 & '\uffff';
                int phase = itemQueue[slot] >> 8 & 255;
                switch (itemQueue[slot] & 255) {
                    case 0:
                        drawSprites(graphics, 60, 1, x, 138, hudSprites, true);
                        break;
                    case 1:
                        drawSprites(graphics, 60, 2, x, 138, hudSprites, true);
                        if (slot == touchedItemSlot
                                ) {
                             // Tracks the touched type-1 item's x every frame. updatePlayer pins
                             // the player to it while ridingItem is set.
                             fixedX = x;
                        }
                        break;
                    case 2:
                        fillArcColored(x - 15, 126 + phase - 5, 30, 10, 0, 360, 8347508);
                         drawSprites(graphics, 58, 8, x, 126 + phase, hudSprites, true);
                        // Phase is type 2's vertical offset and is stored in 8 bits, so it would
                        // wrap to 0 after 255.
                        ++phase;
                        break;
                    case 3:
                        drawSprites(graphics, 62, 0, x, 138 - GloftDEHO.fromFixed(GloftDEHO.sin(phase) * 50), hudSprites, true);
                        // Phase advances 6 per frame and stays in 0..126. 120 becomes 126, then
                        // 132 is clamped to 127 and wraps to 0, so the hop restarts.
                        phase += 6;
                        if (phase > 127 || phase < 0) {
                            phase = 127;
                        }

                        phase %= 127;
                        // This cancels part of the shared 4 px step below, so type 3 moves 3 px
                        // per frame. Type 5 moves 6 px and the others 4 px.
                        ++x;
                        break;
                    case 4:
                        drawSprites(graphics, 59, 7, x, 138, hudSprites, true);
                        break;
                    case 5:
                        drawSprites(graphics, 61, 0, x, 138, hudSprites, true);
                        x -= 2;
                }

                x -= 4;
                 // x is masked to 16 bits, so a negative x would read back next frame as a large
                 // value (-4 becomes 65532). Items that went below 0 are counted just below and
                 // dropped from the front of the queue.
                 itemQueue[slot] = (x & '\uffff') << 16 | (phase & 255) << 8 | itemQueue[slot] & 255;
                if (x < 0) {
                    ++passed;
                }
            }
        }

        // Each removeOldestItem call drops slot 0 and shifts the rest down. So as many front slots
        // are removed as items went below x 0 this frame.
        if (passed > 0) {
            for (int removed = 0; removed < passed; ++removed) {
                removeOldestItem();
            }
        }
    }

    static final void spawnItem() {
        // At most one item spawns per call. A full queue spawns nothing and leaves patternPos
        // unchanged.
        for (int slot = 0; slot < itemQueue.length; ++slot) {
            if (itemQueue[slot] == -1) {
                // Patterns switch when patternPos reaches the last index, so a row's last byte is
                // not spawned.
                if (patternPos == levelData[levelIndex].length - 1
                        ) {
                    levelIndex = GloftDEHO.random(0, levelData.length);
                    patternPos = 0;
                }

                // New items start at x = 132, the right edge of the screen.
                itemQueue[slot] = 8650752 | levelData[levelIndex][patternPos] & 255;
                ++patternPos;
                return;
            }
        }

    }

    static final void removeOldestItem() {
        for (int slot = 1; slot < itemQueue.length; ++slot) {
             itemQueue[slot - 1] = itemQueue[slot];
        }

        itemQueue[itemQueue.length - 1] = -1;
    }

    static final void updatePlayer(int elapsed) {
        // Gives 2000 ms without losing a life after a hit.
        if (!canHit && (int) (clock - lastHitTime) >= 2000) {
            canHit = true;
        }

        if (!jumpActive) {
            playerFrame = 1;
            if (chaseTargetX - runnerX < 50) {
                playerFrame = 2;
            }
        }

        // With no input the player drifts 1 px left per frame.
        moveDeltaX = -1;
        // Input is ignored only while a jump is active with ridingItem set, during the event-1
        // ride.
        if (!jumpActive || !ridingItem) {
            if (keyStates[3] > 0) {
                moveDeltaX = -4;
                playerFrame = 0;
            } else if (keyStates[4] > 0) {
                moveDeltaX = 4;
            } else if (keyStates[5] < 0 || keyStates[1] < 0) {
                if (!runnerJumping
                   ) {
                     resetSpriteFrame(56);
                    runnerJumping = true;
                }
            }
        }

        // Rightward moves apply only while runnerX < 40; leftward moves always apply.
        if (runnerX < 40 && moveDeltaX >= 0 || moveDeltaX < 0) {
            runnerX += moveDeltaX;
        }

        if (ridingItem) {
            runnerX = fixedX;
        }

        // jumpVelocity only applies while runnerX is below 60.
        if (runnerX < 60) {
            runnerX += jumpVelocity;
        }

        runnerY += rideDriftY;
        chaseBaseX -= 2 * jumpVelocity;
        // At elapsed 30000 ms, 92 * 30000 / 75000 = 36, so the target sits 72 px below
        // chaseBaseX. 92 * elapsed overflows past about 23 million ms.
        chaseTargetX = chaseBaseX - 2 * (92 * elapsed / 75000);
        // Coming within 20 px of chaseTargetX sets runPhase 1. Otherwise, with no lives left or
        // after 30000 ms, runPhase becomes 2. Both branches record the stretch length in
        // runDuration and restart lastStateTime.
        if (runnerX > chaseTargetX - 20) {
            runPhase = 1;
            runDuration = elapsedSince(lastStateTime);
            lastStateTime = (int) clock;
            dialogFrame = 0;
        } else if (livesLeft == 0 || (int) (clock - lastStateTime) >= 30000) {
            runPhase = 2;
            runDuration = elapsedSince(lastStateTime);
            lastStateTime = (int) clock;
            dialogFrame = 0;
        }

        if (runnerX < 0) {
            runnerX = 0;
        }

    }

    static final void updatePlayerHitbox() {
        int frame = getSpriteFrame(hudSprites[56]);
        playerHitX = runnerX;
        playerHitY = runnerY + hudSprites[56].data.getY(frame, 0);
    }

    static final int checkCollisions() throws Exception {
        int hits = 0;

        for (int slot = 0; slot < itemQueue.length; ++slot) {
            if (itemQueue[slot] != -1) {
                int x = itemQueue[slot] >> 16 & '\uffff';
                int phase = itemQueue[slot] >> 8 & 255;
                // While runnerJumping is set, meeting any item of type 0, 1, 4 or 5 ends the scan with
                // -1. No slot after it is tested this frame.
                if (runnerJumping
                   ) {
                    switch (itemQueue[slot] & 255) {
                        case 0:
                        case 1:
                        case 4:
                        case 5:
                            return -1;
                    }
                }

                switch (itemQueue[slot] & 255) {
                    case 0:
                        hitboxX = x;
                        hitboxY = 131;
                        hitboxW = 8;
                        hitboxH = 7;
                        if (collidesRect()) {
                            // A life is lost only while canHit is set, which updatePlayer restores
                            // 2000 ms after lastHitTime. The event is still returned during that
                            // grace period. The 10 px push back comes only with a lost life.
                            if (livesLeft > 0 && canHit) {
                                --livesLeft;
                                runnerX -= 10;
                                canHit = false;
                                lastHitTime = (int) clock;
                            }

                            return 0;
                        }
                        break;
                    case 1:
                        hitboxX = x + 4;
                        hitboxY = 135;
                        hitboxW = 8;
                        hitboxH = 6;
                        if (collidesCentered()
                           ) {
                            if (livesLeft > 0 && canHit) {
                                --livesLeft;
                                canHit = false;
                                lastHitTime = (int) clock;
                                runnerX -= 10;
                            }

                             // Remembers the touched slot so updateLaneItems can copy that item's
                             // x into fixedX, which the player follows while ridingItem is set.
                             touchedItemSlot = slot;
                            return 1;
                        }
                        break;
                    case 2:
                        hitboxX = x - 3;
                        hitboxY = 126 + phase - 10;
                        hitboxW = 7;
                        hitboxH = 10;
                        // Type 2 descends one pixel per frame from y 126. It only hits while its
                        // box starts above the ground line at 138.
                        if (collidesRect() && hitboxY < 138) {
                            if (livesLeft > 0 && canHit) {
                                canHit = false;
                                lastHitTime = (int) clock;
                                --livesLeft;
                                runnerX -= 10;
                            }

                            return 2;
                        }
                        break;
                    case 3:
                        hitboxX = x + 2;
                        hitboxY = 138 - GloftDEHO.fromFixed(GloftDEHO.sin(phase) * 50) - 2;
                        hitboxW = 5;
                        hitboxH = 5;
                        if (collidesCentered()) {
                            if (livesLeft > 0 && canHit) {
                                canHit = false;
                                lastHitTime = (int) clock;
                                --livesLeft;
                                runnerX -= 10;
                            }

                            return 3;
                        }
                        break;
                    case 4:
                        hitboxX = x;
                        hitboxY = 133;
                        hitboxW = 6;
                        hitboxH = 5;
                        if (collidesRect()) {
                            if (livesLeft > 0 && canHit) {
                                canHit = false;
                                lastHitTime = (int) clock;
                                --livesLeft;
                                runnerX -= 10;
                            }

                            // Type 4 reports event 0, so it shares the 500 ms reaction that
                            // startEvent gives type 0.
                            return 0;
                        }
                        break;
                    case 5:
                        hitboxX = x;
                        hitboxY = 133;
                        hitboxW = 5;
                        hitboxH = 5;
                        if (collidesRect()
                           ) {
                            if (livesLeft > 0 && canHit) {
                                canHit = false;
                                lastHitTime = (int) clock;
                                --livesLeft;
                                runnerX -= 10;
                            }

                            return 5;
                        }
                }
            }
        }

        return -1;
    }

    /**
     * The item box is centred on hitboxX/hitboxY with half-size extents. The player box spans 8 px
     * right and 23 px down from playerHitX/playerHitY. Example: player x 50, item x 56, width 8:
     * 58 > 52, so x overlaps.
     */
    static final boolean collidesCentered() {
        boolean overlapX;
        boolean overlapY;
        if (playerHitX < hitboxX) {
            overlapX = playerHitX + 8 > hitboxX - hitboxW / 2;
        } else {
            overlapX = playerHitX < hitboxX + hitboxW / 2;
        }

        if (playerHitY > hitboxY) {
            overlapY = playerHitY < hitboxY + hitboxH / 2;
        } else {
            overlapY = playerHitY + 23 > hitboxY - hitboxH / 2;
        }

        return overlapX && overlapY;
    }

    /**
     * Both boxes are anchored top-left, and the player box is 8x23. Strict comparisons mean boxes
     * that only touch edges do not collide.
     */
    static final boolean collidesRect() {
        return hitboxX < playerHitX + 8 && hitboxX + hitboxW > playerHitX
                && hitboxY < playerHitY + 23 && hitboxY + hitboxH > playerHitY;
    }

    static final void startEvent(int event) {
        ridingItem = false;
        jumpActive = true;
        reactionActive = true;
        playerFrame = 4;
        jumpVelocity = -1;
        switch (event) {
            case 0:
                jumpDuration = 500;
                jumpStartTime = (int) clock;
                blinkTime = (int) clock;
                break;
            case 1:
                ridingItem = true;
                rideDriftY = 10;
                playerFrame = 5;
                jumpDuration = 1500;
                jumpStartTime = (int) clock;
                blinkTime = (int) clock;
                break;
            case 2:
                jumpDuration = 500;
                jumpStartTime = (int) clock;
                blinkTime = (int) clock;
                break;
            case 3:
                jumpDuration = 500;
                jumpStartTime = (int) clock;
                blinkTime = (int) clock;
                break;
            case 4:
            default:
                break;
            case 5:
                jumpDuration = 500;
                jumpStartTime = (int) clock;
                blinkTime = (int) clock;
        }

    }

    static final void drawLives() {
         graphics.setClip(0, 0, 132, 176);
         graphics.setColor(0);
         graphics.fillRect(66, 156, 66, 20);

        for (int life = 0; life < livesLeft; ++life) {
             // Icons run right to left from x 112 in 10 px steps.
             drawSprites(graphics, 72, 0, 112 - 10 * life, 166, hudSprites, true);
        }

    }

    static final void drawTomProgress(int elapsed) {
         graphics.setColor(0);
         graphics.setClip(0, 0, 132, 176);
         graphics.fillRect(0, 0, 132, 18);
         graphics.setColor(16777215);
         graphics.drawLine(30, 11, 102, 11);
         graphics.drawLine(30, 9, 30, 13);
         graphics.drawLine(102, 9, 102, 13);
        // The marker moves 72 px over 30000 ms, so 15000 ms puts it at 66. It is not clamped after
        // 30000 ms.
        int markerX = 30 + elapsed * 72 / 30000;
         graphics.fillTriangle(markerX, 11, markerX - 4, 7, markerX + 4, 7);
    }

    /**
     * Repeats whole random walks until more than 12 new cells are entered.
     */
    static final void generateMaze() {
         hintDismissed = false;
         hintTime = (int) clock;
         roomIndex = 0;
         needRoom = true;
        int row = 0;
        int col = 0;
        int extra = 0;

        while (true) {
            int move;
            int direction;
            if ( needRoom) {
                 carvedCells = 0;
                 roomGrid = (int[][]) null;
                if (roomGrid != null) {
                     roomGrid = (int[][]) null;
                }

                 roomGrid = new int[6][6];
                startRow = GloftDEHO.random(0, 6);
                startCol = GloftDEHO.random(0, 6);
                row = startRow;
                col = startCol;
                 roomGrid[row][col] = 1;
                 needRoom = false;
            }

            // Random walk of 16 steps over the 6x6 grid, marking each newly entered cell.
            for (move = 0; move < 16; ++move) {
                direction = GloftDEHO.random(0, 4);
                switch (direction) {
                    case 0:
                        if (row < 5 && roomGrid[row + 1][col] == 0) {
                             roomGrid[row + 1][col] = 1;
                            ++row;
                             // Only newly entered cells count. Blocked or repeated moves still use
                             // one of the 16 steps, and the start cell is not counted.
                             ++carvedCells;
                        }
                        break;
                    case 1:
                        if (col > 0 && roomGrid[row][col - 1] == 0) {
                             roomGrid[row][col - 1] = 1;
                            --col;
                             ++carvedCells;
                        }
                        break;
                    case 2:
                        if (row > 0 && roomGrid[row - 1][col] == 0) {
                             roomGrid[row - 1][col] = 1;
                            --row;
                             ++carvedCells;
                        }
                        break;
                    case 3:
                        if (col < 5 && roomGrid[row][col + 1] == 0) {
                             roomGrid[row][col + 1] = 1;
                            ++col;
                             ++carvedCells;
                        }
                }
            }

            // Over 12 of the 16 steps must succeed, or the grid is rebuilt from a new random
            // start.
            if (carvedCells > 12) {
                 roomGrid[startRow][startCol] = 2;
                int[] position = new int[]{0, 0};
                int objectId = GameData.findActor(29, -1);
                GameData.getTarget(objectId, position);
                // >> 6 turns world units into 64-unit tiles.
                scrollToTile(position[0] >> 6, position[1] >> 6, 0);
                 GameData.cameraX -= 10;
                 mapCellX = (position[0] >> 6) - 3;
                 // Grid rows grow against world y, so cell (row, col) sits at tile (mapCellX +
                 // col, mapCellY - row).
                 mapCellY = (position[1] >> 6) + 3;
                 // + binds tighter than <<, so this is (mapCellX + startCol) << 6.
                 mapPixelX =  mapCellX + startCol << 6;
                 mapPixelY =  mapCellY - startRow << 6;
                return;
            }

            needRoom = true;
        }
    }

    static final void drawRoom() {
        int tileSlot;
        // Finds the first of 16 tile entries whose second byte is 200, falling back to entry 0.
        for (tileSlot = 0; tileSlot < 16
                && (GameData.tileData[GameData.tileDataOffset + tileSlot * 3 + 1] & 255) != 200; ++tileSlot) ;

        if (tileSlot == 16) {
            tileSlot = 0;
        }

        for (int row = 0; row < 6; ++row) {
            for (int col = 0; col < 6; ++col) {
                int screenX;
                int[] position;
                // Unentered cells (0) draw levelImages[0], the start cell (2) draws the found tile,
                // and entered cells (1) draw nothing.
                if ( roomGrid[row][col] == 0) {
                    position = new int[]{0, 0};
                    GameData.toScreen( mapCellX + col << 6,  mapCellY - row << 6, position);
                    screenX = position[0] + 0;
                    // Same 14 px vertical offset that copySpriteState subtracts when turning
                    // screen positions back into world units.
                    int screenY = position[1] + 5 + 14;
                     // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER.
                     graphics.drawImage(levelImages[0], screenX, screenY, 3);
                } else if ( roomGrid[row][col] == 2) {
                    position = new int[]{0, 0};
                    GameData.toScreen( mapCellX + col << 6,  mapCellY - row << 6, position);
                    screenX = position[0] + 0;
                    int screenY = position[1] + 5 + 14;
                    Image[][] tileImages = GameData.tileSets[0].pageImages;
                     graphics.drawImage(tileImages[GameData.tileData[GameData.tileDataOffset + tileSlot * 3 + 1] & 255][GameData.tileData[GameData.tileDataOffset + tileSlot * 3 + 0] & 255], screenX, screenY, 3);
                }
            }
        }

        int[] playerPos;
        playerPos = new int[]{0, 0};
        GameData.toScreen( mapPixelX,  mapPixelY, playerPos);
        switch ( facing) {
            case 0:
                 drawSprites(graphics, 66, 1, playerPos[0] + 0 + 0, playerPos[1] + 5 + 14 + 0, hudSprites, true);
                break;
            case 1:
                 drawSprites(graphics, 66, 0, playerPos[0] + 0 + 0, playerPos[1] + 5 + 14 + 0, hudSprites, true);
                break;
            case 2:
                 drawSprites(graphics, 66, 3, playerPos[0] + 0 + 0, playerPos[1] + 5 + 14 + 0, hudSprites, true);
                break;
            case 3:
                 drawSprites(graphics, 66, 2, playerPos[0] + 0 + 0, playerPos[1] + 5 + 14 + 0, hudSprites, true);
        }

        // Direction arrows appear 500 ms after generateMaze and stay while hintDismissed is false.
        if (!hintDismissed && (int) (clock - hintTime) >= 500) {
             drawWedge(playerPos[0] + 0 + 0 + 10, playerPos[1] + 5 + 14 - 5, 4, 0);
             drawWedge(playerPos[0] + 0 + 0 - 10, playerPos[1] + 5 + 14 - 5, 4, 1);
             drawWedge(playerPos[0] + 0 + 0 - 10, playerPos[1] + 5 + 14 + 5, 4, 2);
             drawWedge(playerPos[0] + 0 + 0 + 10, playerPos[1] + 5 + 14 + 5, 4, 3);
             drawSprites(graphics, 5, 42, playerPos[0] + 0 + 0 + 15, playerPos[1] + 5 + 14 - 7 + 5, hudSprites, true);
             drawSprites(graphics, 5, 40, playerPos[0] + 0 + 0 - 15, playerPos[1] + 5 + 14 - 7 + 5, hudSprites, true);
             drawSprites(graphics, 5, 46, playerPos[0] + 0 + 0 - 15, playerPos[1] + 5 + 14 + 7 + 5, hudSprites, true);
             drawSprites(graphics, 5, 48, playerPos[0] + 0 + 0 + 15, playerPos[1] + 5 + 14 + 7 + 5, hudSprites, true);
        }

    }

    /**
     * Draws a right triangle of size rows from (x, y). Directions 0 and 1 grow downward and 2 and
     * 3 upward; size 0 draws nothing.
     */
    static final void drawWedge(int x, int y, int size, int direction) {
         graphics.setColor(16711680);
        int line;
        switch (direction) {
            case 0:
                for (line = 0; line < size; ++line) {
                     graphics.drawLine(x - size + line, y + line, x, y + line);
                }
                break;
            case 1:
                for (line = 0; line < size; ++line) {
                     graphics.drawLine(x + size - line, y + line, x, y + line);
                }
                break;
            case 2:
                for (line = 0; line < size; ++line) {
                     graphics.drawLine(x + size - line, y - line, x, y - line);
                }
                break;
            case 3:
                for (line = 0; line < size; ++line) {
                     graphics.drawLine(x - size + line, y - line, x, y - line);
                }
        }

    }

    /**
     * Arc angles are degrees counter-clockwise from 3 o'clock, so the bands fill only the top
     * half: red at both ends, orange next, green over 60..120. The black half-disc 2 px down-right
     * is the shadow.
     */
    static final void drawMeterDial(Graphics g, int angle, int x, int y) {
         g.setClip(0, 0, 132, 176);
         g.setColor(0);
         g.fillArc(x + 2, y + 2, 52, 52, 0, 180);
         g.setColor(16742400);
         g.fillArc(x, y, 50, 50, 0, 60);
         g.fillArc(x, y, 50, 50, 120, 60);
         g.setColor(16711680);
         g.fillArc(x, y, 50, 50, 0, 25);
         g.fillArc(x, y, 50, 50, 155, 25);
         g.setColor(65280);
         g.fillArc(x, y, 50, 50, 60, 60);
         g.setColor(0);

        // The outline is drawn at y-1, y and y+1 for a 3 px rim.
        for (int shift = -1; shift <= 1; ++shift) {
             g.drawArc(x, y + shift, 50, 50, 0, 173);
        }

         g.setColor(0);
        int needleX = 0;
        int needleY = 0;

        // If a call throws, its component stays 0, so the needle shortens instead of the frame
        // failing.
        try {
            needleX = GloftDEHO.cos(angle) * 25;
            needleY = GloftDEHO.sin(angle) * 25;
        } catch (Exception ignored) {
        }

        // Needle is drawn twice: a dark shadow one pixel right, then the white needle.
        for (int pass = 1; pass >= 0; --pass) {
            if (pass == 0) {
                 g.setColor(16777215);
            }

             // y is subtracted because screen y grows downward; length 25 is the dial radius.
             g.drawLine(x + 25 + pass, y + 25, x + 25 + GloftDEHO.fromFixed(needleX) + pass, y + 25 - GloftDEHO.fromFixed(needleY));
        }

    }

    /**
     * For kinds 6, 7 and 8, the target gets the source's on-screen spot converted back to world
     * units. posX/posY store it << 8 (8 fractional bits) and GameData.actorInfo stores whole units as
     * short. Other kinds copy position and animation directly. The follower always takes the
     * source animation.
     */
    static final void copySpriteState(Sprite source, Sprite target, Sprite follower, int sourceIndex, int targetIndex) {
        int[] screenPos = source.getScreenPosition(0);
        target.posX = source.posX;
        target.posY = source.posY;
         GameData.actorInfo[targetIndex][1] = GameData.actorInfo[sourceIndex][1];
         GameData.actorInfo[targetIndex][2] = GameData.actorInfo[sourceIndex][2];
        if (target.kind == 6 || target.kind == 7 || target.kind == 8) {
            int worldX = screenPos[0] - 0 + GameData.cameraX;
            int worldY = screenPos[1] - 14 + GameData.cameraY;
            target.posX = worldX << 8;
            target.posY = worldY << 8;
             GameData.actorInfo[targetIndex][1] = (short) worldX;
             GameData.actorInfo[targetIndex][2] = (short) worldY;
        }

        if (target.kind != 6 && target.kind != 7 && target.kind != 8) {
            target.animation = source.animation;
            target.frame = source.frame;
        }

        follower.animation = source.animation;
        follower.frame = source.frame;
    }

    static final void initSlots() {
        if (enemyAlive != null) {
             enemyAlive = null;
        }

         enemyAlive = new boolean[20];
        if (eventFlag != null) {
             eventFlag = null;
        }

         eventFlag = new boolean[20];

        for (int slot = 0; slot < 20; ++slot) {
             eventFlag[slot] = false;
        }

        short[] entry = null;
        int used = 0;
        if (eventIds != null) {
             eventIds = null;
        }

         eventIds = new short[20];
        for (int objectIndex = 0; objectIndex <  GameData.objectCount; ++objectIndex) {
             entry =  GameData.actorInfo[objectIndex];
            // Objects with at least 11 entries and entry[10] == 1 take the next slot. More than 20
            // such objects would overrun the 20-entry arrays.
            if (entry.length >= 11 && entry[10] == 1) {
                 eventIds[used] = (short) objectIndex;
                 enemyAlive[used] = false;
                ++used;
            }
        }

    }

    /**
     * Returns the first slot holding objectIndex, or -1.
     */
    static final int findSlot(int objectIndex) {
        for (int slot = 0; slot < eventIds.length; ++slot) {
            if (eventIds[slot] == objectIndex) {
                return slot;
            }
        }

        return -1;
    }

    static final void setActive(int actorIndex, boolean value) {
        if (value) {
             GameData.actorSprites[actorIndex].active = true;
        } else {
             GameData.actorSprites[actorIndex].active = false;
        }

    }

    static final void preActionTile(int unit) {
        // Both tile actions mark the object active; only enemyAlive differs.
        enemyAlive[unit] = true;
        setActive(eventIds[unit], true);
    }

    static final void actionTile(int unit) {
        enemyAlive[unit] = false;
        setActive(eventIds[unit], true);
    }

    static final void placeUnit(int unit) {
        short shortId = eventIds[unit];
        short[] data = GameData.actorInfo[shortId];
        // This seeds the last position in 1/64 tile, so the first moveUnit delta starts at the
        // object's tile; tile (3, 5) gives (192, 320).
        unitLastPos[unit][0] = data[5] << 6;
        unitLastPos[unit][1] = data[6] << 6;
    }

    static final void moveUnit(int unit, int newX, int newY) {
        // Positions are in 1/64 tile. y is shifted by one tile before use, and the shifted value
        // is what gets stored at the end.
        newY += 64;
        short shortId = eventIds[unit];
        Sprite sprite = GameData.actorSprites[shortId];
        short[] data = GameData.actorInfo[shortId];
        int dx = newX - unitLastPos[unit][0];
        int dy = newY - unitLastPos[unit][1];
        short saved = GameData.tileMap[data[5] + data[6] * GameData.mapWidth];
        // The old cell is cleared before the new one is written, so a move inside the same tile
        // keeps its entry.
        GameData.tileMap[data[5] + data[6] * GameData.mapWidth] = 0;
        // The byte cast limits tile coordinates to -128..127.
        data[5] = (short) (byte) (newX >> 6);
        data[6] = (short) (byte) (newY >> 6);
        GameData.tileMap[data[5] + data[6] * GameData.mapWidth] = saved;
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
        unitLastPos[unit][0] = newX;
        unitLastPos[unit][1] = newY;
    }

    static final void preActionUnit(int unit) {
        eventFlag[unit] = true;
    }

    static final void actionUnit(int unit) {
        eventFlag[unit] = false;
    }

    static final void setUnitPose(int unit, int anim, int x, int y) {
        Sprite sprite;
        (sprite = sprites[units[unit].spriteIds[0]]).setAnimation(anim);
        units[unit].setPosition(x, y);
    }

    static final void focusTile(int col, int row) {
        scrollToTile(col, row, 0);
    }

    /**
     * Reads the event block with the given index from the data stream,
     * skipping the blocks before it, and fills the event tables.
     *
     * @param blockIndex Zero-based index of the block to read.
     * @throws Exception if reading fails.
     */
    static final void loadEventBlock(int blockIndex) throws Exception {
        int cmd = 0;
        int prevMarker = 0;
        int depth = 0;
        int spare = 0;
        int eventIdx = 0;
        // Every call reads from the start of the data, so all blocks before blockIndex are read and
        // skipped each time.
        dataPos = 0;
        while (cmd != 255) {
            cmd = readSmallIntFromData();
            // A 0 right after a 254 starts a block, and depth counts these starts, so block blockIndex
            // is the (blockIndex+1)-th such pair. A 255 ends the scan, and if there are fewer blocks the
            // event tables keep their old contents.
            if (prevMarker != 0 && cmd == 0) {
                if (depth == blockIndex) {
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
                    if (eventRepeats != null) {
                        eventRepeats = null;
                    }
                    eventRepeats = new byte[count];
                    for (int slot = 0; slot < count; slot++) {
                        eventFired[slot] = false;
                    }
                    // Each event record starts with the pair 254, 1, and the first value that
                    // breaks the pair ends the list. Because && short-circuits, a first value
                    // other than 254 uses up only one read.
                    while (readSmallIntFromData() == 254 && readSmallIntFromData() == 1) {
                        int slot = 0;
                        int actionCount = readSmallIntFromData();
                        eventRepeats[eventIdx] = (byte) actionCount;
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
    static final void drawInfoPanel(int fillColor, int i2, int i3, boolean showFrame) throws Exception {
        // The list is clipped to y 14..161, which includes the footer.
        graphics.setClip(0, 14, 132, 148);
        drawTiledBackdrop(148, i3, fillColor, showFrame);
        if (showFrame) {
            drawSprites(graphics, 64, 4, 17, 22, hudSprites, true);
        }
        drawFooterMenu(-1, 16777215);
        graphics.setClip(0, 0, 132, 176);
    }

    /**
     * Draws the layered footer bar at y=124 with an optional centered label.
     *
     * @param labelId String ID of the label (-1 = none).
     * @param barColor Color of the inner bar (0xRRGGBB).
     * @throws Exception if string loading fails.
     */
    static final void drawFooterMenu(int labelId, int barColor) throws Exception {
        // The three stacked fills give a black line, a white line and a 7-pixel inner bar in barColor.
        fillRectColored(0, 124, 132, 11, 0);
        fillRectColored(0, 125, 132, 9, 16777215);
        fillRectColored(0, 126, 132, 7, barColor);
        if (labelId != -1) {
            fonts[0].drawString(graphics, GloftDEHO.getString(labelId), 66, 128, 17, 0);
        }
    }

    /**
     * Draws three numbered choices with the highlight behind the selected one;
     * the selected choice is only drawn while blinkState is set.
     *
     * @throws Exception if string loading fails.
     */
    static final void drawQuizChoices(boolean doBlink, boolean z2) throws Exception {
        if (doBlink) {
            toggleByTimer(150);
        }
        advanceMenuSelection(true, true, z2, quizHighlightColor);
        for (int choice = 0; choice < 3; choice++) {
            // The selected entry is drawn only while blinkState is set, so it flashes.
            if (choice != quizCursor || blinkState) {
                fonts[0].drawText(graphics, "" + (choice + 1), 20, 39 + choice * 18 + 12, 20, 0, true);
                // Each page uses four string entries starting at 2; for example, quizPage 1 and
                // entry 2 read entry 8.
                fonts[0].drawText(graphics, wrapText(0, GloftDEHO.getText(2 + 4 * quizPage + choice, 1), 81, choice == quizCursor), 30, 52 + choice * 18 + 1 + 2, 2, choice == quizCursor ? 1 : 0, choice == quizCursor);
            }
        }
    }

    /**
     * Computes the grid size and layout from extraPairs and fills all
     * cells with 99.
     *
     * @param reallocate Whether to reallocate the grid arrays.
     */
    static final void initPuzzleGrid(boolean reallocate) {
        // Each extraPairs adds two cells; 0 gives 8 cells and 3 gives 14.
        slotCount = 8 + extraPairs * 2;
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
        if (reallocate) {
            if (cardValues != null) {
                cardValues = null;
            }
            cardValues = new byte[slotCount];
            if (pairSymbols != null) {
                pairSymbols = null;
            }
            pairSymbols = new byte[slotCount / 2];
            if (cardOrder != null) {
                cardOrder = null;
            }
            // shufflePuzzle takes each pair's symbol from these 7 without repeats, so slotCount /
            // 2 must not exceed 7.
            cardOrder = new byte[7];
            if (cardBuffer != null) {
                cardBuffer = null;
            }
            cardBuffer = new byte[2];
        }
        // This runs even without reallocation, so when reallocate is false the arrays must already fit
        // the current slotCount.
        fillBytes(cardValues, 99);
    }

    /**
     * Resets the three slot reels.
     *
     * @param reallocate Whether to reallocate the reel arrays.
     */
    static final void initSlotReels(boolean reallocate) {
        if (reallocate) {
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
        for (int reel = 0; reel < 3; reel++) {
            for (int row = 0; row < 7; row++) {
                reelSymbols[reel][row] = (byte) row;
            }
        }
    }

    /**
     * Applies the pending cursor movement, skipping removed cells (125),
     * then draws the grid cells and the cursor.
     */
    static final void updateGridCursor() {
        if (cursorRowStep != 0) {
            int prevCursor = gridCursor;
            // cursorRowStep moves by whole rows and wraps in the same column. With 8 slots and 4
            // columns, cell 1 moves up to 5 and cell 5 moves down to 1.
            gridCursor += cursorRowStep * columns;
            if (gridCursor < 0) {
                gridCursor = slotCount - (columns - prevCursor);
            } else if (gridCursor > slotCount - 1) {
                gridCursor = prevCursor + columns - slotCount;
            }
        }
        if (cursorCellStep != 0) {
            int scanIndex = 0;
            // This steps until it reaches a cell other than 125, so at least one such cell must
            // remain.
            while (scanIndex == 0) {
                gridCursor = clampValue(gridCursor, cursorCellStep, 0, slotCount - 1, false);
                if (cardValues[gridCursor] != 125) {
                    scanIndex = 1;
                }
            }
        }
        cursorCellStep = 0;
        cursorRowStep = 0;
        for (int cell = 0; cell < slotCount; cell++) {
            if (cardValues[cell] != 125) {
                // Values of 50 and above are face-up symbols (value − 50), and lower values are
                // drawn as face-down cards. The two selected cells flash with blinkState.
                if (cardValues[cell] >= 50) {
                    if (cell != cardBuffer[0] && cell != cardBuffer[1] || (cell == cardBuffer[0] || cell == cardBuffer[1]) && blinkState) {
                        drawSprites(graphics, 64, 7, 17 + gridOffsetX + 22 * (cell % columns), 22 + gridOffsetY + 28 * (cell / columns), hudSprites, true);
                        drawSprites(graphics, 67, 7 + (cardValues[cell] - 50), 17 + gridOffsetX + 22 * (cell % columns) + 9 - 3, 22 + gridOffsetY + 28 * (cell / columns) + 12 - 2, hudSprites, true);
                    }
                } else {
                    drawSprites(graphics, 64, 6, 17 + gridOffsetX + 22 * (cell % columns), 22 + gridOffsetY + 28 * (cell / columns), hudSprites, true);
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
        for (int reel = 0; reel < 3; reel++) {
            if (reel == activeSlot) {
                drawSprites(graphics, 67, 14, 38 + reel * 19, 37, hudSprites, true);
                fillArcColored(38 + reel * 19 + 6 - 5, 69, 10, 22, 0, 360, 16777215);
                drawSprites(graphics, 36, 2, 38 + reel * 19 + 6, 80, hudSprites, true);
            }
            drawSprites(graphics, 64, 3, 38 + reel * 19, 37, hudSprites, true);
            // Each reel is clipped to its 11 × 24 window.
            graphics.setClip(38 + reel * 19, 37, 11, 24);
            // A target of 50 or more means the reel has stopped. It is then drawn without the
            // scroll offset, and its middle row blinks while hintFlag is set.
            if (reelTargets[reel] != 99 && reelTargets[reel] >= 50) {
                // Rows are 20 pixels apart going up from y = 71, and drawing stops at the first
                // row above y = 27.
                for (int row = 0; row < 7 && 71 - row * 20 + reelOffsets[reel] >= 27; row++) {
                    if (row != 1 || !hintFlag || row == 1 && hintFlag && blinkState) {
                        drawSprites(graphics, 67, 0 + reelSymbols[reel][row], 38 + reel * 19 + 6, 71 - row * 20, hudSprites, true);
                    }
                }
            } else {
                // The reel stops when its target is in row 1 and the offset has passed 5, and
                // adding 50 marks it stopped. A target of 99 never equals a symbol 0..6, so that
                // reel keeps spinning.
                if (reelSymbols[reel][1] == reelTargets[reel] && reelOffsets[reel] > 5) {
                    reelOffsets[reel] = 5;
                    reelTargets[reel] += 50;
                }
                for (int row = 0; row < 7 && 71 - row * 20 + reelOffsets[reel] >= 27; row++) {
                    drawSprites(graphics, 67, 0 + reelSymbols[reel][row], 38 + reel * 19 + 6, 71 - row * 20 + reelOffsets[reel], hudSprites, true);
                }
                // Reels advance 6 pixels per frame. After 20 pixels the symbols shift one row and
                // the offset drops by 20, so the picture moves on without a jump.
                reelOffsets[reel] += 6;
                if (reelOffsets[reel] >= 20) {
                    reelOffsets[reel] -= 20;
                    rotateSlot(reel);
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
     * @param reel Reel index (0-2).
     */
    static final int findClosestSlot(int reel) {
        byte bestValue = 0;
        int bestDist = 16777215;
        for (int row = 0; row < 7; row++) {
            int diff;
            // With offset 0, row 1 is at y = 51 and is chosen at distance 1. Rows whose y − 5
            // reaches 50 are ignored, and bestDist starts above any possible distance.
            if ((diff = 71 - row * 20 + reelOffsets[reel]) - 5 < 50 && Math.abs(diff - 50) < bestDist) {
                bestDist = Math.abs(diff - 50);
                bestValue = reelSymbols[reel][row];
            }
        }
        return bestValue;
    }

    /**
     * Shifts the symbols of a reel by one position; the first one wraps to the end.
     *
     * @param reel Reel index (0-2).
     */
    static final void rotateSlot(int reel) {
        // Row 0 wraps to row 6 and every other symbol drops one row index, which is 20 pixels
        // lower on screen.
        byte first = reelSymbols[reel][0];
        for (int row = 0; row < 7; row++) {
            if (row < 6) {
                reelSymbols[reel][row] = reelSymbols[reel][row + 1];
            } else {
                reelSymbols[reel][row] = first;
            }
        }
    }

    /**
     * Scores the stopped reels, sets resultTextId to the matching message ID
     * and returns the reward.
     */
    static final int evaluateSlots() {
        int zeroCount = 0;
        int allSame = 1;
        int allSmall = 1;
        // 65 stays as the message when nothing pays.
        resultTextId = 65;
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
            resultTextId = 61;
            return 8;
        }
        if (allSame != 0) {
            if (allSmall != 0) {
                resultTextId = 62;
                return 15;
            }
            if (lastVal == 4) {
                resultTextId = 60;
                return 5;
            }
            if (lastVal == 5) {
                resultTextId = 64;
                return 5;
            }
            if (lastVal == 6) {
                resultTextId = 63;
                return 5;
            }
            if (lastVal == 0) {
                resultTextId = 59;
                return 10;
            }
        } else if (zeroCount != 0) {
            resultTextId = 59;
            return zeroCount * 2;
        }
        return 0;
    }

    /**
     * Draws a label followed by a two-digit number.
     *
     * @param value Number to display (0-99).
     * @param textX Label X position.
     * @param textY Label Y position.
     * @param digitsX Number X position.
     * @param digitsY Number Y position.
     * @throws Exception if string loading fails.
     */
    static final void drawSecondsLeft(int value, int textX, int textY, int digitsX, int digitsY) throws Exception {
        int fontId = 1;
        if (state == 54) fontId = 0;
        fonts[0].drawText(graphics, GloftDEHO.getString(54), textX, textY - 1, 20, fontId, true);
        // Digits use frames 52 + digit, so the value must be in 0..99.
        drawSprites(graphics, 5, 52 + value / 10, digitsX, digitsY, hudSprites, true);
        drawSprites(graphics, 5, 52 + value % 10, digitsX + 9, digitsY, hudSprites, true);
    }

    /**
     * Clears the grid, picks distinct random symbols for the pairs and places
     * each symbol twice at random empty cells.
     */
    static final void shufflePuzzle() {
        // Every cell is marked empty (125) first, because placeTile only fills empty cells.
        for (int cell = 0; cell < cardValues.length; cell++) {
            cardValues[cell] = 125;
        }
        for (int symbol = 0; symbol < 7; symbol++) {
            cardOrder[symbol] = (byte) symbol;
        }
        for (int pair = 0; pair < slotCount / 2; pair++) {
            int placed = 0;
            while (placed == 0) {
                int pick = GloftDEHO.random(0, 7);
                // Used symbols are marked 99, so each pair gets a different symbol.
                if (cardOrder[pick] != 99) {
                    pairSymbols[pair] = cardOrder[pick];
                    cardOrder[pick] = 99;
                    placed = 1;
                }
            }
        }
        // Each symbol is placed twice, and since slotCount is even this fills every cell. Symbols
        // 0..6 are below 50, so all cards start face-down.
        for (int pair = 0; pair < slotCount / 2; pair++) {
            placeTile(pair);
            placeTile(pair);
        }
        pairsLeft = slotCount / 2;
        needSave = true;
    }

    /**
     * Places the symbol of the given pair at a random empty cell.
     *
     * @param pair Pair index.
     */
    static final void placeTile(int pair) {
        int placed = 0;
        while (placed == 0) {
            int cell = GloftDEHO.random(0, slotCount);
            // Only an empty cell takes a symbol, so at least one cell must still be 125.
            if (cardValues[cell] == 125) {
                cardValues[cell] = pairSymbols[pair];
                placed = 1;
            }
        }
    }

    /**
     * Applies the pending selection move among three entries and, if requested,
     * fills the highlight bar behind the selected entry.
     *
     * @param showHighlight Whether to draw the highlight bar.
     * @param color Highlight color (-1 = default).
     * @throws Exception if string loading fails.
     */
    static final void advanceMenuSelection(boolean showHighlight, boolean wrapFlag, boolean resetFlag, int color) throws Exception {
        // quizCursor stays in 0..2, and animDir is cleared so each move is applied once.
        quizCursor = clampValue(quizCursor, animDir, 0, 2, false);
        animDir = 0;
        if (showHighlight) {
            int textHeight = measureWrappedText(0, GloftDEHO.getText(2 + 4 * quizPage + quizCursor, 1), 68, true);
            int height = 18;
            int offset = 0;
            // When the wrapped text is taller than one 18-pixel row, the highlight takes its
            // height minus 1 and moves up 1 pixel.
            if (textHeight > 18) {
                height = textHeight - 1;
                offset = 1;
            }
            fillRectColored(27, 52 + quizCursor * 18 + 1 - offset - 8, 84, height, color == -1 ? 16751816 : color);
        }
    }

    /**
     * Jitters the graphics origin while a shake is active and ends the shake
     * once its duration has passed.
     */
    static final void shakeScreen() {
        if (shakeActive) {
            // shakeActive marks a shake in progress. When shakeDuration has passed, the shake ends
            // and shakeDone is set.
            if (elapsedSince(shakeStart) > shakeDuration) {
                shakeActive = false;
                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                shakeDone = true;
                return;
            }
            graphics.translate((-1 + GloftDEHO.random(0, 2) * 2) * GloftDEHO.random(0, 2), (-1 + GloftDEHO.random(0, 2) * 2) * GloftDEHO.random(0, 2));
        }
    }

    /**
     * Draws a filled panel with a light top line and a dark bottom edge.
     *
     * @param panelX Panel left X position.
     * @param panelY Panel top Y position.
     * @param panelWidth Panel width in pixels.
     * @param panelHeight Panel height in pixels.
     * @param fillColor Fill color (0xRRGGBB).
     */
    static final void drawPanel(int panelX, int panelY, int panelWidth, int panelHeight, int fillColor) {
        fillRectColored(panelX, panelY, panelWidth, panelHeight, fillColor);
        fillRectColored(panelX, panelY, panelWidth, 1, 12632256);
        // The dark edge lies below the panel, so the drawn height is panelHeight + 2.
        fillRectColored(panelX, panelY + panelHeight, panelWidth, 2, 0);
    }

    /**
     * Draws the result banner and message; when allowExit is set, leaves the screen
     * once keyStates[5] is negative or 2500 ms have passed.
     *
     * @param action Action passed on to finishChallenge.
     * @param allowExit Whether to check for leaving the screen.
     * @throws Exception if string loading fails.
     */
    static final void drawResultScreen(int action, boolean allowExit) throws Exception {
        drawPanel(0, 45, 176, 15, challengeWon ? 2932886 : 12594220);
        fonts[0].drawText(graphics, GloftDEHO.getString(challengeWon ? 210 : 211), 66, 52, 17, 1, true);
        drawCardIcon(challengeWon ? 9 : 4, 66, 98);
        fonts[0].drawText(graphics, GloftDEHO.getString(challengeWon ? 47 : 49), 66, (14 + headerExtra) / 2 + 1 - 2 + 1, 3, 0, true);
        // The screen is left on a negative keyStates[5] or 2500 ms after resultStart.
        if (allowExit && (keyStates[5] < 0 || elapsedSince(resultStart) > 2500)) {
            finishChallenge(action);
        }
    }

    /**
     * Marks the chosen level as unlocked, switches to state 8, clears the
     * per-level flags and focuses the current level.
     */
    static final void finishChallenge(int action) {
        // Choice 3 and negative choices unlock nothing; any other choice unlocks level
        // choiceIndex.
        if (choiceIndex != 3 && choiceIndex >= 0) {
            levelUnlocked[0 + choiceIndex] = true;
        }
        state = 8;
        initialized = false;
        nextState = -1;
        subState = 49;
        ready = false;
        fadeTime = (int) clock;
        hasChanged = false;
        panelPending = false;
        // levelIndex counts from 1 here, so it must be at least 1.
        if (!cpuControlled[turnPlayer - 1]) {
            focusActor(turnPlayer);
        } else {
            scrollToActor(turnPlayer, 54, 66);
        }
        pendingAction = action;
        endEncounter();
    }

    /**
     * Draws one option card; the selected one also shows its item icon and a
     * marker, and a bobbing card gets a pointer below it.
     *
     * @param cardX Card center X position.
     * @param cardY Card Y position.
     * @param atCursor Whether the card bobs and shows the pointer.
     * @param cardFrame Frame of this card.
     * @param selectedId Frame of the selected card.
     * @param value Item index shown on the selected card (negative = 0).
     * @param doReset Whether to restart sprite 12 when the selection changes.
     * @throws Exception if string loading fails.
     */
    static final void drawOption(int cardX, int cardY, boolean atCursor, int cardFrame, int selectedId, int value, boolean doReset) throws Exception {
        int shiftedY = cardY;
        // A negative item is shown as item 0.
        if (value < 0) value = 0;
        if (atCursor) {
            // shiftedY comes from the unchanged cardY, so the pointer bobs half as far as the card.
            shiftedY = cardY - GloftDEHO.fromFixed(GloftDEHO.sin(128 + barWidth) * 2);
            cardY -= GloftDEHO.fromFixed(GloftDEHO.sin(128 + barWidth) * 4);
        }
        // cardX arrives as the card centre and becomes its left edge.
        cardX -= 11;
        drawSprites(graphics, 12, cardFrame, cardX, cardY, hudSprites, true);
        if (cardFrame == selectedId) {
            drawItemIcon(cardX, cardY, value);
            drawSprites(graphics, 67, 15 + tierOf(value), cardX, cardY, hudSprites, true);
        }
        // Sprite 12 restarts only after its current run ends. lastFocus records the selection so
        // the restart happens once per change.
        if (doReset && lastFocus != selectedId && isSpriteDone(12)) {
            resetSpriteFrame(12);
            lastFocus = selectedId;
        }
        if (atCursor) {
            drawSprites(graphics, 11, 6, cardX + 22, shiftedY + 32, hudSprites, true);
        }
    }

    /**
     * Draws the icon of an item inside a clipped frame.
     *
     * @param iconX Icon X position.
     * @param iconY Icon Y position.
     * @param item Item index.
     * @throws Exception if string loading fails.
     */
    static final void drawItemIcon(int iconX, int iconY, int item) throws Exception {
        graphics.setClip(iconX + 3, iconY + 3, 18, 28);
        drawSprites(graphics, 67, 19 + item, iconX + 11, iconY + 16, hudSprites, true);
        // Only the listed items get an overlay; all others show just the icon.
        switch (item + 1) {
            case 1:
                drawSprites(graphics, 5, 66, iconX, iconY, hudSprites, true);
                break;
            case 2:
                drawSprites(graphics, 5, 67, iconX, iconY, hudSprites, true);
                break;
            case 3:
                fonts[0].drawText(graphics, GloftDEHO.getString(169), iconX + 11, iconY + 1 + 25 + 2, 3, 1, true);
                break;
            case 6:
                drawSprites(graphics, 5, 69, iconX, iconY, hudSprites, true);
                break;
            case 9:
                drawLineColored(iconX + 11 - 7, iconY + 2 + 16, iconX + 11 + 7, iconY + 2 + 16, 0);
                drawSprites(graphics, 5, 68, iconX, iconY, hudSprites, true);
                break;
            case 10:
                drawSprites(graphics, 52, 4, iconX, iconY, hudSprites, true);
                break;
            case 11:
                drawSprites(graphics, 52, 5, iconX, iconY, hudSprites, true);
                break;
            case 12:
                drawSprites(graphics, 5, 70, iconX, iconY, hudSprites, true);
                break;
            case 13:
                fonts[0].drawText(graphics, "?", iconX + 11 + 2, iconY + 1 + 6, 20, 0, true);
                break;
            case 16:
                drawSprites(graphics, 5, 71, iconX, iconY, hudSprites, true);
                break;
            case 17:
                drawSprites(graphics, 52, 6, iconX, iconY, hudSprites, true);
                break;
            case 18:
                drawSprites(graphics, 52, 7, iconX, iconY, hudSprites, true);
        }
        // The full-screen clip is restored for the caller.
        graphics.setClip(0, 0, 132, 176);
    }

    // Plays the given card, either taken from the player's hand slot (fromHand) or given directly.
    // Returns false and sets errorCode when the card cannot be played now.
    static final boolean useCard(int player, int card, int option, boolean fromHand) {
        boolean success = true;
        int cardId;
        if (fromHand) {
            cardId = units[player].cards[card];
        } else {
            cardId = card;
        }
        // All per-play results are cleared first so nothing from the previous card leaks into this
        // one.
        hitCount2 = -1;
        scoreStep = -1;
        pendingX = -1;
        errorCode = -1;
        extraMove = 0;
        fixedMove = 0;
        attackPending = false;
        hasPendingMove = false;
        defendPending = false;
        hasPendingGuard = false;
        buffPending = false;
        specialPending = false;
        actionDone = false;
        drawnCardUsable = false;
        // Any card id not listed, such as 14, falls to the default case. It counts as a success,
        // so a card taken from the hand is still removed.
        switch (cardId) {
            case 1:
                if (canCounterAttack && eventOwner != turnPlayer) {
                    aiTimer = (int) clock;
                    errorCode = 310;
                    success = false;
                    break;
                }
                extraMove = 3;
                cardScene = 10;
                afterCardState = 9;
                break;
            case 2:
                if (!units[player].knockedBack && (!canCounterAttack || eventOwner == turnPlayer)) {
                    units[player].boosted = true;
                    routeStarted = true;
                    units[player].activeEffect = 2;
                    units[player].cardIcon = 0;
                    break;
                }
                aiTimer = (int) clock;
                if (canCounterAttack) {
                    errorCode = 310;
                } else {
                    errorCode = 311;
                }
                success = false;
                break;
            case 3:
                if (!units[player].knockedBack && !canCounterAttack) {
                    fixedMove = 12;
                    routeFinished = false;
                    cardScene = 8;
                    units[player].activeEffect = 3;
                    units[player].cardIcon = 0;
                    break;
                }
                aiTimer = (int) clock;
                if (canCounterAttack) {
                    errorCode = 310;
                } else {
                    errorCode = 311;
                }
                success = false;
                break;
            case 4:
                if (canCounterAttack && eventOwner != turnPlayer) {
                    aiTimer = (int) clock;
                    errorCode = 310;
                    success = false;
                    break;
                }
                hasPendingGuard = true;
                units[player].activeEffect = 4;
                units[player].cardIcon = 2;
                afterCardState = 4;
                break;
            case 5:
                if (canCounterAttack && eventOwner != turnPlayer) {
                    aiTimer = (int) clock;
                    errorCode = 310;
                    success = false;
                    break;
                }
                hasPendingGuard = true;
                cardScene = 29;
                // The saved state comes from turnPlayer, while the new action goes to player.
                // activeEffect 0 and cardIcon -1 count as nothing to save.
                units[turnPlayer].queuedEffect = 0;
                units[turnPlayer].queuedIcon = -1;
                if (units[turnPlayer].activeEffect != 0) {
                    units[turnPlayer].queuedEffect = units[turnPlayer].activeEffect;
                }
                if (units[turnPlayer].cardIcon != -1) {
                    units[turnPlayer].queuedIcon = units[turnPlayer].cardIcon;
                }
                units[player].activeEffect = 5;
                units[player].cardIcon = 2;
                afterCardState = 4;
                break;
            case 6:
                if (canCounterAttack && eventOwner != turnPlayer) {
                    aiTimer = (int) clock;
                    errorCode = 310;
                    success = false;
                    break;
                }
                hasPendingGuard = true;
                cardScene = 28;
                units[turnPlayer].queuedEffect = 0;
                units[turnPlayer].queuedIcon = -1;
                if (units[turnPlayer].activeEffect != 0) {
                    units[turnPlayer].queuedEffect = units[turnPlayer].activeEffect;
                }
                if (units[turnPlayer].cardIcon != -1) {
                    units[turnPlayer].queuedIcon = units[turnPlayer].cardIcon;
                }
                units[player].activeEffect = 6;
                units[player].cardIcon = 2;
                afterCardState = 4;
                break;
            case 7:
                if (units[opponentIndex].phase == 0 && handoverCount >= 2) {
                    attackPending = true;
                    cardScene = 18;
                    units[opponentIndex].queuedIcon = units[opponentIndex].cardIcon;
                    units[opponentIndex].cardIcon = 4;
                    afterCardState = 4;
                    break;
                }
                aiTimer = (int) clock;
                if (handoverCount < 2) {
                    errorCode = 318;
                } else {
                    errorCode = 314;
                }
                success = false;
                break;
            case 8:
                if (units[opponentIndex].phase == 0) {
                    attackPending = true;
                    cardScene = 17;
                    units[opponentIndex].dying = true;
                    units[opponentIndex].activeEffect = 8;
                    units[opponentIndex].cardIcon = 3;
                    afterCardState = 4;
                    break;
                }
                aiTimer = (int) clock;
                errorCode = 314;
                success = false;
                break;
            case 9:
                // Unlike cards 1, 2, 4, 5 and 6, this card is refused while the current player's
                // own truce is active, not the other player's.
                if (canCounterAttack && eventOwner == turnPlayer || units[opponentIndex].phase != 0) {
                    aiTimer = (int) clock;
                    if (units[opponentIndex].phase != 0) {
                        errorCode = 314;
                    } else {
                        errorCode = 310;
                    }
                    success = false;
                    break;
                }
                attackPending = true;
                cardScene = 17;
                units[opponentIndex].knockedBack = true;
                units[opponentIndex].activeEffect = 9;
                units[opponentIndex].cardIcon = 1;
                afterCardState = 4;
                break;
            case 10:
                if (units[opponentIndex].phase == 0) {
                    attackPending = true;
                    cardScene = 19;
                    units[opponentIndex].cardIcon = 3;
                    afterCardState = 4;
                    break;
                }
                aiTimer = (int) clock;
                errorCode = 314;
                success = false;
                break;
            case 11:
                if (units[opponentIndex].money > 0 && units[opponentIndex].phase == 0) {
                    attackPending = true;
                    cardScene = 17;
                    units[opponentIndex].cardElevenActive = true;
                    units[opponentIndex].activeEffect = 11;
                    units[opponentIndex].cardIcon = 7;
                    afterCardState = 4;
                    break;
                }
                aiTimer = (int) clock;
                errorCode = 295;
                if (units[opponentIndex].phase != 0) {
                    errorCode = 314;
                }
                success = false;
                break;
            case 12:
                if (units[opponentIndex].cluesFound > 0) {
                    attackPending = true;
                    cardScene = 21;
                    units[opponentIndex].cardIcon = 6;
                    afterCardState = 4;
                    break;
                }
                aiTimer = (int) clock;
                errorCode = 294;
                success = false;
                break;
            case 13:
                if (countCards(opponentIndex) != 0) {
                    attackPending = true;
                    cardScene = 24;
                    units[opponentIndex].cardIcon = 5;
                    afterCardState = 4;
                    break;
                }
                aiTimer = (int) clock;
                errorCode = 293;
                success = false;
                break;
            case 15:
                if (!inEvent) {
                    canCounterAttack = true;
                    clearStreaks();
                    inEvent = true;
                    eventDone = false;
                    eventOwner = player;
                    actionCount = 0;
                    afterCardState = 53;
                    break;
                }
                aiTimer = (int) clock;
                errorCode = 310;
                success = false;
                break;
            case 16:
                attackPending = true;
                specialPending = true;
                cardScene = 22;
                units[opponentIndex].cardIcon = 2;
                afterCardState = 4;
                break;
            case 17:
                units[player].cardSeventeenActive = true;
                units[player].activeEffect = 17;
                units[player].cardIcon = 8;
                break;
            case 18:
                if (units[opponentIndex].money > 0) {
                    attackPending = true;
                    pendingAction = 5;
                    cardScene = 23;
                    units[opponentIndex].cardIcon = 7;
                    afterCardState = 4;
                    break;
                }
                aiTimer = (int) clock;
                errorCode = 295;
                success = false;
                break;
            default:
                break;
        }
        // The hand slot is emptied only when the card was played. A refused card stays in the
        // hand, and errorCode/aiTimer carry the reason.
        if (success) {
            if (fromHand) {
                units[player].cards[card] = 0;
            }
            cheatUsed = true;
            routeArrived = true;
        }
        return success;
    }

    // Picks a random card (or forcedCard) and, when addToHand is set, puts it into the first empty hand slot.
    static final int drawRandomCard(int player, boolean addToHand, int forcedCard) {
        // Picks GloftDEHO.random(0, 18) plus one. forcedCard only replaces it when addToHand is set.
        int card = GloftDEHO.random(0, 18) + 1;
        if (addToHand && forcedCard != META_NONE) {
            card = forcedCard;
        }
        // The remaps also apply to forcedCard. Cards 4 and 14 are never handed out, and card 7
        // becomes 9 before round 2, matching the handoverCount check in useCard.
        if (card == 4) {
            card = 5;
        }
        if (card == 14) {
            card = 13;
        }
        if (card == 7 && handoverCount < 2) {
            card = 9;
        }
        // A value of 0 marks an empty slot. With a full hand the card is still returned, but
        // nothing is stored.
        if (addToHand) {
            for (int slot = 0; slot < units[player].cards.length; slot++) {
                if (units[player].cards[slot] == 0) {
                    units[player].cards[slot] = (byte) card;
                    return card;
                }
            }
            return card;
        }
        return card;
    }

    static final int tierOf(int index) {
        if (++index >= 7 && index < 14) {
            return 1;
        }
        if (index >= 14 && index < 17) {
            return 2;
        }
        if (index >= 17) {
            return 3;
        }
        return 0;
    }

    static final void applyActionEffect(int player) {
        if (units[player].activeEffect != 0) {
            switch (units[player].activeEffect) {
                case 15:
                    halfStepTotal /= 2;
                    if (halfStepTotal <= 0) {
                        halfStepTotal = 1;
                    }
                    stepsToGo = halfStepTotal * 2;
                    break;
                default:
                    break;
            }
        }
    }

    // Shows the yes/no dialog next to the current player; returns true once the choice is confirmed.
    static final boolean updateConfirmDialog(int textOffset, boolean highlight, boolean inputLocked, boolean resultOnly) throws Exception {
        units[turnPlayer].updateScreenPos();
        // The box goes 66 pixels above the player. Its top is capped at 54 so the box's lower edge
        // (y + 34) stays at or above 90.
        int y = units[turnPlayer].screenPos[1] - 50 - 16;
        if (y + 34 > 90) {
            y = 54;
        }
        int x;
        // Players on the left of the 132-pixel-wide screen get the box to their right, and the
        // others get it to their left.
        if (units[turnPlayer].screenPos[0] < 66) {
            x = units[turnPlayer].screenPos[0] + 20;
        } else {
            x = units[turnPlayer].screenPos[0] - 85;
        }
        if (!resultOnly) {
            if (!bossMode) {
                drawMenuItem(-1, true, 45, 2, menuCursor, -1, x, y, 65, highlight, 4);
            } else {
                drawMenuItem(-1, true, 307, 2, menuCursor, -1, x, y, 65, highlight, 4);
            }
            if (!inputLocked) {
                // A negative key entry means the key is pressed. The choice is clamped to 0
                // (yes/first) and 1.
                if (keyStates[1] < 0) {
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = 0;
                    } else {
                        dirtyCache = true;
                    }
                } else if (keyStates[2] < 0) {
                    menuCursor++;
                    if (menuCursor > 1) {
                        menuCursor = 1;
                    }
                } else if (keyStates[5] < 0) {
                    dirtyCache = true;
                    return true;
                }
            }
        } else if (!bossMode) {
            drawMenuItem(170 + textOffset, false, -1, -1, -1, -1, 40, 123, 72, true, 0);
        } else {
            drawMenuItem(309, false, -1, -1, -1, -1, 40, 93, 72, true, 1);
        }
        return false;
    }

    // Draws the card description panel, or the pending message when errorCode is set.
    static final void drawCardInfo(int card) throws Exception {
        if (errorCode == -1) {
            drawPanel(77, 108, 94, 37, true, false, 0, 0);
        } else {
            drawPanel(77, 108, 94, 37, true, false, 0, 3);
        }
        // The title comes from text 170 and the description from text 188, each offset by the card
        // id minus 1. Card 1 uses texts 170 and 188.
        if (errorCode == -1) {
            fonts[0].drawString(graphics, GloftDEHO.getString(170 + card - 1), 81, 95, 17, 1);
            fonts[0].drawWrappedString(graphics, wrapText(0, GloftDEHO.getString(188 + card - 1), 86, false), 34, 103, 20, 0, 1);
        } else {
            fonts[0].drawText(graphics, wrapText(0, GloftDEHO.getString(errorCode), 86, true), 34, 111, 6, 0, true);
        }
        // The message sound plays once per message. useCard clears actionDone for each new
        // play.
        if (!actionDone && errorCode != -1) {
            playSoundIfEnabled(4, 0, 1);
            actionDone = true;
        }
        // A message stays up until elapsedSince reports more than 1500 from aiTimer, then the
        // card description returns.
        if (elapsedSince(aiTimer) > 1500) {
            errorCode = -1;
        }
    }

    static final void drawCardIcon(int icon, int x, int y) throws Exception {
        int color = 16746388;
        if (icon != 0 && icon != 2 && icon != 9) {
            if (icon == 8) {
                color = 16771975;
            }
        } else {
            color = 10414748;
        }
        // The icon is 24 pixels across, or 36 for icon 9. The inner white disc is 4 pixels
        // smaller, leaving a 2-pixel colored ring.
        int width = 24;
        if (icon == 9) {
            width = 36;
        }
        int height = width;
        // Drawing is clipped to the area below the top 14 pixels. The full 132x176 clip is
        // restored at the end.
        graphics.setClip(0, 14, 132, 162);
        // shadow, colored ring and white inner disc
        fillArcColored(x - width / 2 + 2, y - height / 2 + 2, width, height, 0, 360, 0);
        fillArcColored(x - width / 2, y - height / 2, width, height, 0, 360, color);
        fillArcColored(x - (width - 4) / 2, y - (height - 4) / 2, width - 4, height - 4, 0, 360, 16777215);
        if (icon == 9) {
            drawSprites(graphics, 13, 6, x, y, hudSprites, true);
        } else {
            // Icons up to 4 use frame 37 plus the icon number. Icons 6 to 8 are built from two
            // layered frames.
            if (icon <= 4) {
                drawSprites(graphics, 67, 37 + icon, x, y, hudSprites, true);
            }
            if (icon == 0) {
                drawSprites(graphics, 5, 72, x, y, hudSprites, true);
            } else if (icon == 6) {
                drawSprites(graphics, 5, 73, x, y, hudSprites, true);
                drawSprites(graphics, 67, 43, x, y, hudSprites, true);
            } else if (icon == 7) {
                drawSprites(graphics, 52, 8, x, y, hudSprites, true);
                drawSprites(graphics, 67, 43, x, y, hudSprites, true);
            } else if (icon == 8) {
                drawSprites(graphics, 52, 8, x, y, hudSprites, true);
                drawSprites(graphics, 5, 72, x, y, hudSprites, true);
            } else if (icon == 5) {
                drawSprites(graphics, 67, 37 + icon, x - 3, y - 4, hudSprites, true);
                fonts[0].drawText(graphics, "?", x, y + 2, 3, 0, true);
            }
        }
        graphics.setClip(0, 0, 132, 176);
    }

    // Whether the card at the given index may be played in the current situation.
    static final boolean isCardUsable(int index) {
        // Side effect: bossMode is recomputed here and is true when the current player holds
        // at least 3 items. The confirm dialog reads it to choose its text.
        bossMode = false;
        if (countCards(turnPlayer) >= 3) {
            bossMode = true;
        }
        byte cardFlag = cardUseFlags[index];
        // Bit 0 of the card's flag byte must be set for the card to be offered at all.
        if ((cardFlag >> 0 & 1) == 0) {
            return false;
        }
        // Card ids start at 1, so index 0 is card 1.
        int card = index + 1;
        if (card == 12 && units[opponentIndex].cluesFound <= 0) {
            return false;
        }
        // Cards 11 and 18 need the target to have money. Every other card passes this test and
        // goes on to the remaining checks.
        if (card != 11 && card != 18 || units[opponentIndex].money > 0) {
            if (card == 13 && countCards(opponentIndex) <= 0) {
                return false;
            }
            if (canCounterAttack) {
                switch (card) {
                    case 1:
                    case 2:
                    case 5:
                    case 6:
                        if (eventOwner != turnPlayer) {
                            return false;
                        }
                        break;
                    case 3:
                    case 15:
                        return false;
                    case 9:
                        if (eventOwner == turnPlayer) {
                            return false;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Cards 7 to 11 act on the opponent and are blocked while the target is busy, as
            // useCard does.
            if (units[opponentIndex].phase != 0 && (card == 7 || card == 8 || card == 9 || card == 10 || card == 11)) {
                return false;
            }
            return true;
        }
        return false;
    }

    // Writes a little-endian int and returns the offset after it.
    static final int writeInt(byte[] buffer, int offset, int value) {
        buffer[offset++] = (byte) (value & 0xff);
        buffer[offset++] = (byte) (value >>> 8 & 0xff);
        buffer[offset++] = (byte) (value >>> 16 & 0xff);
        buffer[offset++] = (byte) (value >>> 24 & 0xff);
        return offset;
    }

    static final int readInt(byte[] buffer, int offset) {
        // Each byte is masked with 0xff so a negative byte does not sign-extend over the higher
        // bytes.
        return buffer[offset++] & 0xff | (buffer[offset++] & 0xff) << 8 | (buffer[offset++] & 0xff) << 16 | (buffer[offset] & 0xff) << 24;
    }

    static final boolean accessSettings(boolean save) {
        return accessRecord(save, false);
    }

    static final boolean accessRecord(boolean save, boolean gameState) {
        return accessRecordStore(save, gameState, false);
    }

    // Saves (save == true) or loads the settings block, or the game state block when gameState is set.
    // With chapterOnly only the chapter and the progress flag of the game state are handled.
    static final boolean accessRecordStore(boolean save, boolean gameState, boolean chapterOnly) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            // One record holds both blocks: settings in bytes 0 to 55 and game state in bytes 56
            // to 119. Saving either block writes the whole 120-byte buffer, so the other block
            // goes out exactly as recordBuffer currently holds it. Load before saving to keep it
            // intact.
            if (recordBuffer == null) {
                recordBuffer = new byte[120];
            }
            store = RecordStore.openRecordStore(new StringBuffer().append("DesperateHousewives")
                    .append(0).toString(), true);
            enumeration = store.enumerateRecords(null, null, false);
            if (save) {
                if (!gameState) {
                    recordBuffer[0] = (byte) targetX3;
                    recordBuffer[1] = (byte) targetY3;
                    recordBuffer[2] = (byte) startX2;
                    recordBuffer[3] = (byte) startY2;
                    recordBuffer[4] = (byte) (canRetry ? 1 : 0);
                    recordBuffer[5] = (byte) (introPlaying ? 1 : 0);
                    recordBuffer[6] = (byte) (canMove ? 1 : 0);
                    recordBuffer[7] = (byte) (autoSaveEnabled ? 1 : 0);
                    recordBuffer[8] = (byte) (canSpecial ? 1 : 0);
                    recordBuffer[9] = (byte) soundVolume;
                    writeInt(recordBuffer, 10, baseScore);
                    for (int index = 0; index < 24; index++) {
                        recordBuffer[14 + index] = levelRanks[index];
                    }
                    recordBuffer[38] = (byte) (isMoving2 ? 1 : 0);
                    // bestScores, currentLevel and the mode/slot/stage/step values are kept in
                    // one byte each.
                    recordBuffer[39] = (byte) flags[1];
                    recordBuffer[40] = (byte) (bonusUnlocked ? 1 : 0);
                    recordBuffer[41] = (byte) currentLevel;
                    recordBuffer[42] = (byte) flags[0];
                    recordBuffer[43] = gameFlags[0];
                    recordBuffer[44] = gameFlags[1];
                    recordBuffer[45] = gameFlags[2];
                    recordBuffer[46] = gameFlags[3];
                    recordBuffer[47] = gameFlags[4];
                    for (int index = 0; index < 8; index++) {
                        recordBuffer[48 + index] = levelUnlocked[index] ? (byte) 1 : (byte) 0;
                    }
                }
                if (gameState) {
                    int first = attackerIndex;
                    int second = defenderIndex;
                    if (!chapterOnly) {
                        writeInt(recordBuffer, 56, units[first].money);
                        writeInt(recordBuffer, 60, units[second].money);
                        writeInt(recordBuffer, 64, units[first].score);
                        writeInt(recordBuffer, 68, units[second].score);
                        recordBuffer[72] = units[first].cards[0];
                        recordBuffer[73] = units[first].cards[1];
                        recordBuffer[74] = units[first].cards[2];
                        recordBuffer[75] = units[second].cards[0];
                        recordBuffer[76] = units[second].cards[1];
                        recordBuffer[77] = units[second].cards[2];
                        writeInt(recordBuffer, 80, units[first].cluesFound);
                        // Bytes 78 and 79 are not written.
                        writeInt(recordBuffer, 84, units[second].cluesFound);
                        recordBuffer[88] = (byte) (units[first].marked ? 1 : 0);
                        recordBuffer[89] = (byte) (units[second].marked ? 1 : 0);
                    }
                    writeInt(recordBuffer, 90, GameData.level);
                    if (!chapterOnly) {
                        recordBuffer[94] = (byte) (canCounterAttack ? 1 : 0);
                        writeInt(recordBuffer, 95, eventOwner);
                        writeInt(recordBuffer, 99, deathCount);
                        writeInt(recordBuffer, 103, pendingX);
                        writeInt(recordBuffer, 107, aiState[5]);
                        writeInt(recordBuffer, 111, aiState[6]);
                        writeInt(recordBuffer, 116, pausedTime);
                    }
                    // Byte 115 sits between the int at 111 (bytes 111 to 114) and the int at 116
                    // (bytes 116 to 119). It is written even when chapterOnly is set. Moving
                    // either int would overlap it.
                    recordBuffer[115] = (byte) (finished ? 1 : 0);
                }
                // Only the first enumerated record is ever rewritten. A new record is added only
                // when the store is empty.
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), recordBuffer, 0, recordBuffer.length);
                    return true;
                }
                store.addRecord(recordBuffer, 0, recordBuffer.length);
                return true;
            }
            try {
                // On an empty store nextRecordId throws InvalidRecordIDException, and the load
                // returns false with every field unchanged.
                byte[] record = store.getRecord(enumeration.nextRecordId());
                // A record shorter than 120 bytes is ignored and the method falls through to
                // return false.
                if (record.length >= 120) {
                    System.arraycopy(record, 0, recordBuffer, 0, record.length);
                    if (!gameState) {
                        targetX3 = recordBuffer[0];
                        targetY3 = recordBuffer[1];
                        startX2 = recordBuffer[2];
                        startY2 = recordBuffer[3];
                        canRetry = recordBuffer[4] == 1;
                        introPlaying = recordBuffer[5] == 1;
                        canMove = recordBuffer[6] == 1;
                        autoSaveEnabled = recordBuffer[7] == 1;
                        canSpecial = recordBuffer[8] == 1;
                        soundVolume = recordBuffer[9];
                        baseScore = readInt(recordBuffer, 10);
                        // The rank is the index of the first threshold still above baseScore, or
                        // 4 when all are reached. For example, 5000 points is past 1500 and 4500
                        // but below 9300, so the rank is 2.
                        bonusLevel = 4;
                        for (int index = 0; index < bonusThresholds.length; index++) {
                            if (baseScore < bonusThresholds[index]) {
                                bonusLevel = index;
                                break;
                            }
                        }
                        for (int index = 0; index < 24; index++) {
                            levelRanks[index] = recordBuffer[14 + index];
                        }
                        isMoving2 = recordBuffer[38] == 1;
                        flags[1] = recordBuffer[39];
                        bonusUnlocked = recordBuffer[40] == 1;
                        // currentLevel is read unsigned, 0 to 255. The other single-byte values
                        // are read back signed.
                        currentLevel = recordBuffer[41] & 0xff;
                        flags[0] = recordBuffer[42];
                        gameFlags[0] = recordBuffer[43];
                        gameFlags[1] = recordBuffer[44];
                        gameFlags[2] = recordBuffer[45];
                        gameFlags[3] = recordBuffer[46];
                        gameFlags[4] = recordBuffer[47];
                        for (int index = 0; index < 8; index++) {
                            levelUnlocked[index] = recordBuffer[48 + index] == 1;
                        }
                    }
                    if (gameState) {
                        int first = attackerIndex;
                        int second = defenderIndex;
                        if (!chapterOnly) {
                            units[first].money = readInt(recordBuffer, 56);
                            units[second].money = readInt(recordBuffer, 60);
                            units[first].score = readInt(recordBuffer, 64);
                            units[second].score = readInt(recordBuffer, 68);
                            units[first].cards[0] = recordBuffer[72];
                            units[first].cards[1] = recordBuffer[73];
                            units[first].cards[2] = recordBuffer[74];
                            units[second].cards[0] = recordBuffer[75];
                            units[second].cards[1] = recordBuffer[76];
                            units[second].cards[2] = recordBuffer[77];
                            units[first].cluesFound = readInt(recordBuffer, 80);
                            units[second].cluesFound = readInt(recordBuffer, 84);
                            units[first].marked = recordBuffer[88] == 1;
                            units[second].marked = recordBuffer[89] == 1;
                        }
                        GameData.level = readInt(recordBuffer, 90);
                        if (!chapterOnly) {
                            canCounterAttack = recordBuffer[94] == 1;
                            eventOwner = readInt(recordBuffer, 95);
                            deathCount = readInt(recordBuffer, 99);
                            pendingX = readInt(recordBuffer, 103);
                            aiState[5] = readInt(recordBuffer, 107);
                            aiState[6] = readInt(recordBuffer, 111);
                            pausedTime = readInt(recordBuffer, 116);
                        }
                        finished = recordBuffer[115] == 1;
                    }
                    return true;
                }
            } catch (InvalidRecordIDException e) {
                enumeration.reset();
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (enumeration != null) {
                enumeration.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                    e.printStackTrace();
                }
            }
            System.gc();
        }
        return false;
    }

    // Restores default settings and progress and writes them to the record store.
    static final void resetSaveData() {
        targetX3 = 0;
        targetY3 = -1;
        startX2 = 0;
        startY2 = 0;
        canRetry = true;
        introPlaying = true;
        canMove = true;
        autoSaveEnabled = true;
        canSpecial = true;
        soundVolume = 1;
        baseScore = 0;
        for (int index = 0; index < 24; index++) {
            levelRanks[index] = 0;
        }
        levelRanks[0] = 1;
        currentLevel = 1;
        flags[0] = 0;
        for (int index = 0; index < gameFlags.length; index++) {
            gameFlags[index] = 0;
        }
        gameFlags[0] = 1;
        for (int index = 0; index < 8; index++) {
            levelUnlocked[index] = false;
        }
        // Saving and then loading again also recomputes rank from the reset baseScore.
        accessSettings(true);
        accessSettings(false);
    }

    static final void initLevelState(boolean release) {
        // release only drops the array, and no other level field is touched.
        if (release) {
            aiState = null;
            return;
        }
        // aiState[5] depends on the chapter: 2 for chapters 0 to 7, 0 for chapters 8 to 15
        // (tier 1), and 1 for chapter 16 and up (tier 2). For example, chapter 8 gives 8 + 1 = 9,
        // so tier 1.
        aiState = new int[15];
        levelTier = 0;
        aiState[5] = 2;
        if (GameData.level + 1 >= 17) {
            levelTier = 2;
            aiState[5] = 1;
        } else if (GameData.level + 1 >= 9) {
            levelTier = 1;
            aiState[5] = 0;
        }
        aiState[6] = 0;
        aiState[9] = 0;
        aiState[10] = 0;
        focusIndex = META_NONE;
        aiState[13] = -255;
        aiState[14] = 0;
    }

    static final int addHours(int hour, int delta) {
        return clampValue(hour, delta, 0, 23, false);
    }

	/**
	 * Scales linearly from base toward d as GameData.turn moves from diff to diff+span. The result
	 * is not clamped outside that range. Example: interpolate(3, 1, 0, 8) at turn 4 gives 3 +
	 * (-2*4)/8 = 2.
	 */
	static final int interpolate(int base, int d, int diff, int span) {
		return base + (d - base) * (GameData.turn - diff) / span;
	}

	static final boolean meetsThreshold(int idx, int lo, int hi) {
		return aiState[idx] >= pickAround(lo, hi);
	}

	/**
	 * Picks the AI's plan for a turn. aiState[6] is the phase and aiState[5] the pattern, and both
	 * index the AI tables, so they must stay within those tables' row counts.
	 */
	static final void planMove(boolean moving, boolean cpuTurn, boolean evaluateRoutes) {

		Unit aUnit = units[attackerIndex];
		Unit dUnit = units[defenderIndex];

		if (evaluateRoutes) {
			aiState[11] = searchPathPreserved(aUnit, aUnit.anim, aUnit.flip, aUnit.frame, aUnit.position[0] >> 6,
					aUnit.position[1] >> 6, aUnit.stepsLeft, aUnit.dir, 64, 1, null);
			// The 32768 "unreachable" value is not halved, so it can still be recognised later.
			if (aiState[11] != 32768) {
				aiState[11] = aiState[11] / 2;
			}

			aiState[1] = searchPathPreserved(dUnit, dUnit.anim, dUnit.flip, dUnit.frame, dUnit.position[0] >> 6,
					dUnit.position[1] >> 6, dUnit.stepsLeft, dUnit.dir, 64, 1, null);
			if (forceMove) {
				aiState[1] = aiState[11];
			} else if (aiState[1] != 32768) {
				aiState[1] = aiState[1] / 2;
			}

			// aiState[4] becomes 2 when the attacker's cost (aiState[11]) is larger and 1
			// otherwise. aiState[0] keeps only the size of the gap.
			int gap = Math.abs(aiState[11] - aiState[1]);

			if (aiState[11] != aiState[1] && !forceMove) {
				if (aiState[11] > aiState[1]) {
					aiState[0] = -gap;
				} else {
					aiState[0] = gap;
				}
			} else {
				aiState[0] = 0;
			}

			aiState[2] = chargeLevel;
			aiState[3] = cluesNeeded;

			aiState[4] = (aiState[0] >= 0) ? 1 : 2;
			aiState[7] = GameData.turn;
			aiState[8] = 0;

			aiState[0] = Math.abs(aiState[0]);
		}

		boolean canRandom = cpuTurn;
		int fallbackPattern = -1;
		int nextPhase = -1;

		if (canRandom) {
			switch (aiState[6]) {
			case -1:
				nextPhase = 1;
				break;
			case 0: {
				int pick = 0;
				int cnt = 8;
				if (levelTier == 1) {
					pick = 9;
					cnt = 7;
				} else if (levelTier == 2) {
					pick = 17;
					cnt = 6;
				}

				int curMax = interpolate(3, 1, pick, cnt);

				int minV = pickAround(10, 3);
				int clampV = pickAround(1, 5);
				boolean timeOut = meetsThreshold(9, curMax, curMax);

				if (timeOut || !(meetsThreshold(1, clampV, clampV) && meetsThreshold(11, clampV, clampV)
						&& (aiState[4] != 1 || !meetsThreshold(0, minV, minV)) && aiState[2] == 0)) {
					nextPhase = 1;
				}
				break;
			}
			case 1:
				if (aiState[1] <= pickAround(5, 1)) {
					nextPhase = 2;
					aiState[12] = 0;
				}
				break;
			case 2:
				nextPhase = 1;
				aiState[12] = 0;
				break;
			default:
				break;
			}
		}

		// On a phase change the counter in aiState[9] restarts. Otherwise it counts the non-moving
		// turns spent in the same phase.
		if (nextPhase != -1) {
			aiState[6] = nextPhase;
			aiState[9] = 0;

			if (nextPhase == 1) {
				aiState[5] = 0;
			} else if (nextPhase == 2) {
				if (aUnit.cluesFound >= dUnit.cluesFound && GameData.turn != 0) {
					aiState[5] = 0;
				} else {
					aiState[5] = 3;
				}
			}
		} else if (!moving && canRandom) {
			aiState[9]++;
		}

		boolean canSearch = cpuTurn;

		int[] actionRandom = { -1, -1, -1, -1 };
		int actionCount = 0;
		byte[] rangeRandom = { 0, 0, 0 };

		int attempt = 0;
		// With pattern 0 already set, attempt starts at 1, so the search makes one pass instead of
		// two.
		if (aiState[5] == 0) {
			attempt = 1;
		}

		int counterId = 0;

		rangeRandom[0] = (byte) pickAround(3, 8);

		if (!cpuTurn) {
			if (aiState[4] == 2 && meetsThreshold(0, rangeRandom[0], rangeRandom[0])) {
				aiState[5] = 2;
			}

			if (aiState[4] == 1 && meetsThreshold(0, 7, 7)) {
				aiState[5] = 1;
				fallbackPattern = 2;
				counterId = 1;
			}
		}

		if (canSearch) {
			while (attempt < 2) {
				fillInts(actionRandom, -1);
				actionCount = 0;

				switch (aiState[5]) {
				case 0:
					rangeRandom[1] = (byte) pickAround(3, 5);
					rangeRandom[2] = (byte) pickAround(10, 10);
					if (aiState[4] == 2 && meetsThreshold(0, rangeRandom[1], rangeRandom[1])
							&& meetsThreshold(1, rangeRandom[2], rangeRandom[2])) {
						actionCount++;
						actionRandom[0] = 2;
					}

					rangeRandom[1] = (byte) pickAround(6, 1);
					rangeRandom[2] = (byte) pickAround(6, 6);
					if (aiState[4] == 1 && meetsThreshold(0, rangeRandom[1], rangeRandom[1])
							&& meetsThreshold(1, rangeRandom[2], rangeRandom[2])) {
						actionRandom[actionCount++] = 1;
					}
					break;
				case 1:
					if (cpuTurn) {
						rangeRandom[1] = (byte) pickAround(2, 5);
					} else {
						rangeRandom[1] = 0;
					}

					if (aiState[4] == 2 && meetsThreshold(0, rangeRandom[1], rangeRandom[1])) {
						actionCount++;
						actionRandom[0] = 0;
					}

					rangeRandom[1] = (byte) pickAround(5, 1);
					if (!meetsThreshold(0, rangeRandom[1], rangeRandom[1]) && aiState[4] == 1) {
						actionRandom[actionCount++] = 0;
					}
					break;
				case 2:
					rangeRandom[1] = (byte) pickAround(6, 1);
					if (aiState[4] == 1 && meetsThreshold(0, rangeRandom[1], rangeRandom[1])) {
						actionCount++;
						actionRandom[0] = 0;
					}

					rangeRandom[1] = (byte) pickAround(1, 5);
					if (!meetsThreshold(0, rangeRandom[1], rangeRandom[1]) && aiState[4] == 2) {
						actionRandom[actionCount++] = 0;
					}
					break;
				case 3:
				case 4:
					break;
				default:
					break;
				}

				if (actionCount > 0) {
					for (int pg = 0; pg < actionCount; pg++) {
						int pv = actionRandom[pg];
						for (int pk = 0; pk < moveTables[aiState[6]].length; pk++) {
							if (pv == moveTables[aiState[6]][pk]) {
								aiState[5] = pv;
								// Setting pg to actionCount and then breaking leaves both loops at
								// the first candidate listed in moveTables for the current phase.
								pg = actionCount;
								break;
							}
						}
					}
				}

				if (aiState[5] == 0) {
					attempt++;
					continue;
				}

				// Any pattern other than 0 ends the search at once.
				attempt = 5;
			}
		} else if (counterId == 0) {
			fallbackPattern = 0;
			if (aiState[5] == 2) {
				fallbackPattern = 1;
			}
		}

		forceAttack = false;
		if (!moving && cpuTurn) {
			forceAttack = GloftDEHO.random(0, 101) <= pickAround(rangeTable[aiState[5] * 2 + 0],
					rangeTable[aiState[5] * 2 + 1]);
		}

		if (moving) {
			// baseWeights holds a (lo, hi) pair for each entry in priceLevels, so it needs 12
			// entries. The last level costs 0 and is never removed by the money check.
			byte[] weightPool = new byte[baseWeights.length];
			for (int j = 0; j < weightPool.length; j++) {
				weightPool[j] = baseWeights[j];
			}

			if (aiState[5] == 2) {
				weightPool[3] = 0;
				weightPool[2] = 0;
				weightPool[5] = 0;
				weightPool[4] = 0;
				weightPool[7] = 1;
				weightPool[6] = 1;
				weightPool[9] = 0;
				weightPool[8] = 0;
			}

			if (aiState[5] == 1) {
				weightPool[3] = 3;
				weightPool[2] = 3;
				weightPool[5] = 3;
				weightPool[4] = 3;
				weightPool[7] = 2;
				weightPool[6] = 2;
				weightPool[8] = 1;
				weightPool[9] = 2;
			}

			if (units[opponentIndex].phase != 0) {
				weightPool[5] = 0;
				weightPool[4] = 0;
				weightPool[9] = 0;
				weightPool[8] = 0;
			}

			int totalWeight = 0;

			for (int l = 0; l < priceLevels.length; l++) {
				if (priceLevels[l] > units[turnPlayer].money) {
					weightPool[l * 2 + 1] = 0;
					weightPool[l * 2] = 0;
				}
				totalWeight += pickAround(weightPool[l * 2], weightPool[l * 2 + 1]);
			}

			int ran = GloftDEHO.random(0, totalWeight + 1);
			int run2 = 0;
			// If no running sum goes above ran, the last tier, 5, is kept.
			fallbackIndex = 5;

			for (int w = 0; w < (weightPool.length / 2); w++) {
				run2 += pickAround(weightPool[w * 2], weightPool[w * 2 + 1]);
				if (ran < run2) {
					fallbackIndex = w;
					break;
				}
			}
		}

		focusIndex = META_NONE;

		if (moving) {
			int activeItems = 0;
			int ourItems = 0;
			int mustUseItem = 0;

			for (int m = 0; m < dUnit.cards.length; m++) {
				if (dUnit.cards[m] != 0) {
					activeItems++;
				}
			}

			for (int n = 0; n < aUnit.cards.length; n++) {
				if (aUnit.cards[n] != 0) {
					ourItems++;
				}
			}

			if (pickAround(hitRanges[aiState[5] * 2], hitRanges[aiState[5] * 2 + 1]) > GloftDEHO.random(0, 101)) {
				mustUseItem = 1;
			}

			if (activeItems > 0 && mustUseItem != 0) {
				byte[] itemWeights = new byte[18];

				for (int k = 0; k < 18; k++) {
					// itemWeightRanges rows hold 18 (lo, hi) pairs, giving a stride of 36 for each
					// pattern.
					itemWeights[k] = (byte) pickAround(itemWeightRanges[aiState[5] * 36 + k * 2],
							itemWeightRanges[aiState[5] * 36 + (k * 2 + 1)]);
				}

				if (aUnit.money < 10) {
					itemWeights[10] = 0;
					itemWeights[17] = 0;
				}

				if (aUnit.money < 20) {
					itemWeights[9] = 0;
				}

				if (aUnit.cluesFound <= 0 || levelTier == 0) {
					itemWeights[11] = 0;
				}

				if (aiState[1] <= 3) {
					itemWeights[5] = 0;
				}

				if (aiState[4] == 2 || aiState[0] == 0) {
					itemWeights[4] = 0;
				}

				if (ourItems <= 0) {
					itemWeights[12] = 0;
				}

				if (aiState[4] == 2 && aiState[11] > 6) {
					itemWeights[15] = 0;
				}

				if (units[turnPlayer].acted == false) {
					itemWeights[1] = 0;
					itemWeights[2] = 0;
				}

				if (canCounterAttack) {
					itemWeights[2] = 0;
					itemWeights[14] = 0;

					if (eventOwner != turnPlayer) {
						itemWeights[0] = 0;
						itemWeights[1] = 0;
						itemWeights[4] = 0;
						itemWeights[5] = 0;
					} else {
						itemWeights[8] = 0;
					}
				}

				if (units[opponentIndex].phase != 0) {
					itemWeights[6] = 0;
					itemWeights[7] = 0;
					itemWeights[8] = 0;
					itemWeights[10] = 0;
					itemWeights[4] = 0;
				}

				int totalItemW = 0;
				for (int wi = 0; wi < 18; wi++) {
					totalItemW += itemWeights[wi];
				}

				if (totalItemW > 0) {
					int ranItem = GloftDEHO.random(0, totalItemW) + 1;
					int runItem = 0;
					int ii = 0;

					for (; ii < 18; ii++) {
						runItem += itemWeights[ii];
						if (ranItem <= runItem) {
							break;
						}
					}
					// The item is stored as an index plus one, so 0 in a slot stays "no item".
					dUnit.cards[0] = (byte) (ii + 1);
					focusIndex = 0;
				} else {
					focusIndex = META_NONE;
				}
			}
		}

		aiUsesCard = false;

		int foundIndex = 0;
		boolean hasSpecial = false;

		for (int r2 = 0; r2 < moveIds.length; r2++) {
			if (moveIds[r2] == aiState[5]) {
				// moveIds, minRanges and flagTable share this pair index.
				foundIndex = r2 * 2;
				hasSpecial = true;
				break;
			}
		}

		if (hasSpecial && pickAround(minRanges[foundIndex], minRanges[foundIndex + 1]) <= GloftDEHO.random(0, 11)) {
			hasSpecial = false;
		}

		if (hasSpecial && !meetsThreshold(0, flagTable[foundIndex], flagTable[foundIndex + 1])) {
			hasSpecial = false;
		}

		if (hasSpecial) {
			aiUsesCard = true;
		}

		if (!moving) {
			int steps = 6;

			if (cpuTurn) {
				if (aiState[5] == 2) {
					steps = 4;
				}

				if (aiState[5] == 3) {
					steps = 3;
				}
			}

			if (cpuTurn) {
				searchPathPreserved(dUnit, dUnit.anim, dUnit.flip, dUnit.frame, dUnit.position[0] >> 6, dUnit.position[1] >> 6,
						dUnit.stepsLeft, dUnit.dir, steps * 2, 2, null);
			} else {
				searchPathPreserved(aUnit, aUnit.anim, aUnit.flip, aUnit.frame, aUnit.position[0] >> 6, aUnit.position[1] >> 6,
						aUnit.stepsLeft, aUnit.dir, steps * 2, 2, null);
			}

			// moveItems keeps the raw tile values, because moveScores is overwritten with weights
			// below.
			int[] moveItems = new int[moveScores.length];

			int totalSlots = 0;
			int treasureZone = 0;

			if (cpuTurn) {
				treasureZone = aiState[5];
			} else {
				treasureZone = fallbackPattern;
			}

			if (treasureZone != 0) {
				for (int z = 0; z < steps; z++) {
					int[] zoneWeights = patterns[treasureZone];
					moveItems[z] = moveScores[z];

					int mapVal = moveScores[z];
					if (forceAttack && mapVal == -1) {
						mapVal = 2;
					}

					// aiState[13] holds the last chosen tile and aiState[14] its repeat count.
					// Once the repeats reach the moveRanges limit, that step's weight drops to 0.
					// The row is tile+1, so tile -1 uses row 0.
					if (aiState[13] == mapVal) {
						int maxVal = pickAround(moveRanges[moveScores[z] + 1][0], moveRanges[moveScores[z] + 1][1]);

						if (aiState[14] >= maxVal) {
							moveScores[z] = 0;
							continue;
						}
					}

					for (int zoneEntry = 0; zoneEntry < zoneWeights.length / 3; zoneEntry++) {
						if (zoneWeights[zoneEntry * 3 + 0] == moveScores[z]) {
							moveScores[z] = pickAround(zoneWeights[zoneEntry * 3 + 1], zoneWeights[(zoneEntry * 3 + 2)]);
							break;
						}
					}

					if (treasureZone == 2 || treasureZone == 3) {
						// Zones 2 and 3 favour near steps and the others favour far ones. With
						// steps = 6, step 0 is multiplied by 6 in zones 2 and 3, but by 1
						// elsewhere.
						moveScores[z] *= (steps - 1 - z) + 1;
					} else {
						moveScores[z] *= z + 1;
					}
					totalSlots += moveScores[z];
				}

				int minStep = -1;
				if (treasureZone != 2 && !cpuTurn) {
					if (levelTier == 0 && forceMove) {
						minStep = 3;
					} else if (levelTier == 1 && forceMove) {
						minStep = 2;
					}
				}

				int failed = GloftDEHO.random(0, totalSlots) + 1;
				int run = 0;
				int chosen = 0;

				for (int s = 0; s < steps; s++) {
					run += moveScores[s];
					// With minStep at -1 every step qualifies. With minStep at 3 the earliest
					// choice is step index 2, so cellCount is at least 3. If no step qualifies,
					// chosen stays 0.
					if (s >= minStep - 1 && failed <= run) {
						chosen = s;
						break;
					}
				}
				cellCount = chosen + 1;

				if (cpuTurn && !moving) {
					if (forceAttack && moveItems[chosen] == -1) {
						moveItems[chosen] = 2;
					}

					if (aiState[13] == moveItems[chosen]) {
						aiState[14]++;
					} else {
						aiState[13] = moveItems[chosen];
						aiState[14] = 1;
					}
				}
			} else {
				cellCount = GloftDEHO.random(1, 7);
				// -255 stands for "no previous tile", so the next pick starts a new repeat count.
				aiState[13] = -255;
				aiState[14] = 0;
			}
		}

		// forceMove lasts for one plan only.
		forceMove = false;
	}

	/**
	 * searchPath changes the unit's fields and the shared forkBranch. This wrapper saves and restores
	 * them, along with atFork, so a trial walk leaves the real unit untouched.
	 */
	static final int searchPathPreserved(Unit unit, int anim, boolean flip, int frame, int startX, int startY,
			int stepsLeft, int dir, int budget, int mode, Unit target) {
		boolean savedFlip = unit.flip;
		int savedAnim = unit.anim;
		int savedKey = forkBranch;
		int savedFrame = unit.frame;
		int savedDir = unit.dir;
		int savedSteps = unit.stepsLeft;
		boolean savedFocus = atFork;

		// A key of -1 makes the first junction search every branch.
		forkBranch = -1;
		int result = searchPath(unit, anim, flip, frame, startX, startY, stepsLeft, dir, budget, mode, target, 0, 0);

		unit.flip = savedFlip;
		unit.anim = savedAnim;
		forkBranch = savedKey;
		unit.frame = savedFrame;
		unit.dir = savedDir;
		unit.stepsLeft = savedSteps;
		atFork = savedFocus;

		return result;
	}

	/**
	 * Walks the unit's path from (startX, startY), moving the unit itself through advance. Mode 0
	 * stops on the target's tile and mode 1 on a tile of type 5; both return the step cost. Mode 2
	 * records the tiles it passes into moveScores and ends only when the budget runs out, so it
	 * always returns 32768. The value 32768 means no end was reached.
	 */
	static final int searchPath(Unit unit, int anim, boolean flip, int frame, int startX, int startY,
			int stepsLeft, int dir, int budget, int mode, Unit target, int cost, int depth) {

		boolean done = false;
		int dx = 0;
		int dy = 0;
		while (!done) {
			int tileX = startX + dx;
			int tileY = startY + dy;

			if (mode == 0) {
				if (tileX == (target.position[0] >> 6) && tileY == (target.position[1] >> 6)) {
					done = true;
				}
			} else if (mode == 1 && GameData.cellAt(tileX, tileY) == 5) {
				done = true;
			}
			if (done) {
				break;
			}

			if (stepsLeft == 0) {
				flip = true;
				anim = frame;
			}

			int length = GameData.pathLinks[anim].length;
			int[] branchCosts = { 0, 0, 0 };
			int bestBranch = 0;

			// A junction is a segment with more than one link, reached with no key chosen yet and
			// no steps left. branchCosts holds three entries, so a junction may offer at most
			// three links.
			if (length > 1 && forkBranch == -1 && stepsLeft == 0) {
				if (mode == 2) {
					// Mode 2 takes the branch that the last depth-0 mode 1 search stored in
					// bestOffset. This is the same branch at every junction.
					forkBranch = bestOffset;
					// Mode 1 subtracts 2 at a junction as well, so mode 2's step count and
					// moveScores slots stay in line with the mode 1 cost.
					cost -= 2;
					budget += 2;

					return searchPath(unit, anim, flip, frame, tileX, tileY, stepsLeft, dir, budget, mode, target,
							cost, depth + 1);
				} else {
					// try every branch and keep the cheapest
					for (int branch = 0; branch < length; branch++) {
						forkBranch = branch;
						branchCosts[branch] = searchPath(unit, anim, flip, frame, tileX, tileY, stepsLeft, dir, budget,
								mode, target, 0, depth + 1);
						// The test uses <=, so a tie goes to the later branch.
						if (branchCosts[branch] <= branchCosts[bestBranch]) {
							bestBranch = branch;
						}
					}

					if (branchCosts[bestBranch] == 32768) {
						return 32768;
					}

					if (mode == 1 && depth == 0) {
						bestOffset = bestBranch;
					}

					// Branches are searched from cost 0, so the cost walked before the junction is
					// added back here.
					return cost + branchCosts[bestBranch] - 2;
				}
			} else {
				if (length <= 1) {
					forkBranch = -1;
				}
			}

			unit.flip = flip;
			unit.anim = anim;
			unit.frame = frame;
			unit.dir = dir;
			unit.stepsLeft = stepsLeft;

			unit.advance(false);

			forkBranch = -1;
			flip = unit.flip;
			anim = unit.anim;
			frame = unit.frame;
			dir = unit.dir;
			stepsLeft = unit.stepsLeft;

			// Directions 0 to 7 go round from +x. Directions 1 to 3 decrease y and directions 5 to
			// 7 increase it.
			switch (dir) {
			case 0:
				dx++;
				break;
			case 1:
				dx++;
				dy--;
				break;
			case 2:
				dy--;
				break;
			case 3:
				dx--;
				dy--;
				break;
			case 4:
				dx--;
				break;
			case 5:
				dx--;
				dy++;
				break;
			case 6:
				dy++;
				break;
			case 7:
				dx++;
				dy++;
				break;
			default:
				break;
			}

			stepsLeft--;
			cost++;

			if (mode == 2) {
				if (cost > 0 && cost % 2 == 0) {
					int tile = GameData.cellAt(startX + dx, startY + dy);
					// One tile is recorded for every two steps: cost 2 fills slot 0 and cost 4
					// fills slot 1. A budget of steps*2 therefore fills the first steps slots, and
					// moveScores must hold at least that many.
					moveScores[cost / 2 - 1] = tile;
				}
			}

			// The budget is checked only after a move, so a walk can take budget+1 steps before it
			// returns 32768.
			if (budget <= 0) {
				return 32768;
			}

			budget--;
		}

		if (mode == 0 || mode == 1) {
			return cost;
		} else {
			return 32768;
		}
	}

	static final void resetBattle() {
		// The indices are read before accessRecord, so the flags below are reset on the pair that
		// was active when this was called.
		int attacker1 = attackerIndex;
		int defender1 = defenderIndex;

		final boolean NO_DISPLAY = false;
		final boolean PRESERVE_POS = true;
		accessRecord(NO_DISPLAY, PRESERVE_POS);

		units[attacker1].actionState = 0;
		units[attacker1].actionId = -1;
		units[attacker1].moved = false;
		units[attacker1].acted = false;
		units[attacker1].defended = false;
		units[attacker1].countered = false;
		units[attacker1].usedItem = false;
		units[defender1].actionState = 0;
		units[defender1].actionId = -1;
		units[defender1].moved = false;
		units[defender1].acted = false;
		units[defender1].defended = false;
		units[defender1].countered = false;
		units[defender1].usedItem = false;

		chargeLevel = units[attacker1].cluesFound;
		startTime = (int) clock;
	}

	static final boolean checkStoredGame() {
		final boolean SAVE = false;
		final boolean FORCE_REBUILD = true;
		final boolean PRESERVE_POS = true;
		accessRecordStore(SAVE, FORCE_REBUILD, PRESERVE_POS);

		if (finished) {
			return true;
		}
		return false;
	}

	static final void clearStoredGame() {
		finished = false;

		final boolean REBUILD = true;
		final boolean DEFEND = true;
		final boolean PRESERVE_POS = true;

		accessRecordStore(REBUILD, DEFEND, PRESERVE_POS);
	}

	static final void storeRunningGame() {
		finished = true;
		int savedBest = pausedTime;
		// The slot is saved with the elapsed time taken off, then the field is restored. Example:
		// pausedTime 300 with 120 elapsed saves 180, and the field stays 300.
		pausedTime -= (int) clock - startTime;

		final boolean DISPLAY = true;
		final boolean PRESERVE_POS = true;
		accessRecord(DISPLAY, PRESERVE_POS);

		pausedTime = savedBest;
	}

	final void processState() throws Exception {
		int haltKeys = 0;
		// States 0, 4 and 49 are exempt. In any other state a resume pauses the game and
		// saves.
		if (justResumed && state != 4 && state != 0 && state != 49) {
			paused = true;
			haltKeys = 1;
		}

		if (justResumed && haltKeys == 1) {
			openPauseMenu(state, subState);
		}

		boolean prevPaused = paused;

		switch (state) {
		case 0:
		case 1:
		case 4:
		case 5:
		case 6:
		case 7:
		case 36: {
			updateLoadStage();
			break;
		}
		case 8: {
			updateGame();

			drawOverlay();

			if (subState != 1) {
				break;
			}

			if (clearFlag) {
				drawOverlay();

				if (keyStates[14] < 0) {
					openPauseMenu(state, subState);
				}
			}
			clearFlag = true;
			break;
		}
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 21:
		case 22:
		case 23:
		case 29:
		case 30:
		case 31:
		case 32:
		case 43:
		case 44:
		case 45:
		case 48:
		case 49:
		case 50:
		case 58:
		case 59:
		case 60: {
			updateScreen();
			if (clearFlag) {
				drawOverlay();

				if (keyStates[14] < 0) {
					openPauseMenu(state, subState);
				}
			}
			// clearFlag is set again every frame, so a code path that clears it suppresses the
			// overlay for one frame only.
			clearFlag = true;
			break;
		}
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 33:
		case 34:
		case 35:
		case 46:
		case 51:
		case 53:
		case 54:
		case 55:
		case 56:
		case 57: {
			tick();

			if (subState != 146 && subState != 102) {
				drawOverlay();

				if (keyStates[14] < 0) {
					openPauseMenu(state, subState);
				}
			}
			break;
		}
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 47: {
			updateState();
			break;
		}
		default:
			break;
		}

		if (prevPaused == false && paused) {
			paused = true;
		} else if (prevPaused == true && paused) {
			paused = false;
		}

		// The flag is cleared every frame, so a resume is acted on only once.
		justResumed = false;

	}

    /**
     * This advances the game by one step of its state machine. State 0 goes to 4, and state 4
     * loads the shared tables, sounds and save data. State 5 unloads after the minigame, 6
     * prepares and falls into 7, and 7 loads a level step by step. State 1 runs the game.
     */
    final void updateLoadStage() throws Exception {
        switch (state) {
            case 0:
                pendingCommit = false;
                setState(4);
                return;
            case 1:
                updateGame();
                return;
            case 4:
                {
                    GameData.level = 0;
                    GloftDEHO.openPack("/35");
                    itemWeightRanges = readByteArray(9);
                    hitRanges = readByteArray(10);
                    minRanges = readByteArray(11);
                    flagTable = readByteArray(12);
                    challengeOdds = readByteArray(13);
                    rangeTable = readByteArray(14);
                    levelBytes = readByteArray(15);
                    itemCounts = readByteArray(16);
                    linkGraph = readByteTable(17);
                    GloftDEHO.closePack();
                    // The area cleared before the loading screen is 250 pixels tall. The clip is
                    // set back to 132 by 176 after the data tables have loaded.
                    graphics.setClip(0, 0, 132, 250);
                    fillRectColored(0, 0, 132, 250, 0);
                    GloftDEHO.updateLoading(9, 250);
                    GloftDEHO.openPack("/33");
                    GloftDEHO.loadSound(0);
                    GloftDEHO.closePack();
                    System.gc();
                    GloftDEHO.loadTextTables("/0", 0, 1, 2);
                    // The old array is dropped before the new one is allocated, so it can be
                    // collected if that allocation needs memory. The same pattern is used for
                    // every array that is rebuilt below.
                    if (images != null) {
                        images = null;
                    }
                    images = new Image[14];
                    if (levelImages != null) {
                        levelImages = null;
                    }
                    levelImages = new Image[1];
                    loadImage("/6", 0, true);
                    if (hudSprites != null) {
                        hudSprites = null;
                    }
                    hudSprites = new Sprite[74];
                    if (fonts != null) {
                        fonts = null;
                    }
                    fonts = new Font[1];
                    setState(48);
                    subState = 101;
                    ready = false;
                    frameCounter = 0;
                    loadDataTable();
                    fastLoad = true;
                    graphics.setClip(0, 0, 132, 176);
                    fillRectColored(0, 0, 132, 176, 0);
                    if (cmdQueue != null) {
                        cmdQueue = null;
                    }
                    cmdQueue = new int[4];
                    if (levelRanks != null) {
                        levelRanks = null;
                    }
                    levelRanks = new byte[24];
                    if (gameFlags != null) {
                        gameFlags = null;
                    }
                    gameFlags = new byte[5];
                    // When accessSettings(false) succeeds, recordBuffer is read with byte 9 as the
                    // highest level and bytes 14 to 37 as the 24 level progress entries.
                    if (accessSettings(false)) {
                        for (int i = 0; i < 24; i++) {
                            levelRanks[i] = recordBuffer[14 + i];
                        }
                        soundVolume = recordBuffer[9];
                    } else {
                        // no save yet: unlock the first level and write a fresh save
                        gameFlags[0] = 1;
                        levelRanks[0] = 1;
                        soundVolume = 1;
                        accessSettings(true);
                    }
                    cheatStep = 0;
                    levelSelect = -1;
                    dropIndex = -1;
                    cheatsOn = false;
                    return;
                }
            // This state drops the assets of the inter-level minigame. It only leaves the loop
            // once unloadStep has set unloadPhase to -1.
            case 5:
                if (paused) {
                    graphics.setClip(0, 0, 132, 176);
                    loadHeaderDrawn = false;
                    drawLoadingScreen(false, endingType == 2);
                    dirty = true;
                }
                DebugLog.log("(2) AFTER INTER-LEVEL MINIGAME FULLY UNLOADED");
                unloadPhase = 0;
                while (unloadPhase != -1) {
                    unloadStep(false);
                }
                DebugLog.log("AFTER MASSIVE UNLOADING AFTER TOM GAME");
                // Only endingType 2 goes on to load the next level through state 6. Every other mode
                // goes back to the main menu through returnToMenus.
                if (endingType != 2) {
                    returnToMenus();
                    return;
                }
                GloftDEHO.loadSpriteSet("/27", 0, false);
                GloftDEHO.loadSpriteFrames("/27", 3, 1, true);
                frameCounter = 0;
                loadHeaderDrawn = false;
                GloftDEHO.releaseSprites();
                System.gc();
                System.gc();
                setState(6);
                return;
            // This state releases two loader frames and the title data, saves, and unloads the
            // sounds. It then falls through so that level loading begins in the same frame.
            case 6:
                {
                    // Frames 2 and 3 are freed only when the loader animation and its frames
                    // exist.
                    if (fonts[0] != null && fonts[0].pageImages != null) {
                        fonts[0].pageImages[2] = null;
                        fonts[0].pageImages[3] = null;
                        System.gc();
                    }
                    accessSettings(true);
                    images[2] = null;
                    images[1] = null;
                    GameData.titleData = null;
                    GameData.titleStrings = null;
                    GloftDEHO.unloadSounds();
                    DebugLog.log("***** AFTER unload any existing sound");
                    GloftDEHO.updateLoading(9, 250);
                    System.gc();
                    setState(7);
                }
                // falls through into the level loading state
            case 7:
                // A pause during loading rewinds to state 6 at step 0. The next frame runs state 6
                // again, saves again and falls through to step 0 of state 7.
                if (paused) {
                    frameCounter = 0;
                    setState(6);
                    return;
                }
                // The load bar runs from 0 to 10 and integer division goes left to right. For
                // example, step 4 gives 400 / 9 = 44, then 44 / 10 = 4, and step 9 gives exactly
                // 10.
                loadProgress = 100 * frameCounter / 9 / 10;
                // Before the first step, the menu animations and sprites are dropped so that the
                // level sprite set and image "/7" have room.
                if (frameCounter == 0) {
                    panels = null;
                    animations = null;
                    System.gc();
                    GloftDEHO.loadSpriteSet("/27", 0, true);
                    System.gc();
                    loadImage("/7", 0, true);
                    System.gc();
                }
                drawLoadingScreen(true, true);
                try {
                    // one loading step per frame
                    switch (frameCounter) {
                        case 0:
                            if (bars != null) {
                                bars = null;
                            }
                            bars = new Font[13];
                            if (hudSprites != null) {
                                hudSprites = null;
                            }
                            hudSprites = new Sprite[74];
                            break;
                        case 1:
                            splitMode = false;
                            endingType = 0;
                            editMode = false;
                            handoverCount = 0;
                            dirty = false;
                            canContinue = false;
                            animating = true;
                            gameOver = false;
                            hasFocus2 = false;
                            mode = 0;
                            headerColor = 1089535;
                            unitCount = 16;
                            effectCount = 1;
                            npcCount = 4;
                            cursorX = -1;
                            GameData.eventIndex = 0;
                            loadLevelData(GameData.level);
                            turnPlayer = attackerIndex;
                            opponentIndex = turnPlayer;
                            // pick the next unit that is listed in levelPlayers and is not the player
                            while (notContains(levelPlayers, opponentIndex - 1) || opponentIndex == turnPlayer) {
                                // This wraps round inside 1..unitCount. With 16 units, unit 16
                                // goes to 1 and unit 5 goes to 6.
                                opponentIndex = opponentIndex % unitCount + 1;
                            }
                            defenderIndex = opponentIndex;
                            infoShown = false;
                            effectFlag = false;
                            eventsEnabled = false;
                            collisionFlag = false;
                            canDraw = true;
                            isEnding = false;
                            busy = false;
                            allReady = false;
                            characterMoving = false;
                            isFlashing = false;
                            panelPending = false;
                            listVisible = false;
                            autoAdvance = false;
                            canCounterAttack = false;
                            isMoving2 = false;
                            routeVisible = false;
                            routeBlocked = false;
                            routeLooped = false;
                            scrollDone = false;
                            elapsedTime = 120;
                            deathCount = 0;
                            bonusPoints = 0;
                            bonusBase = 0;
                            pendingState = -1;
                            pendingArg = -1;
                            difficulty = 0;
                            GameData.bonusLevel = false;
                            // bonusLevels holds 1-based level numbers, so the 0-based level is
                            // compared after adding one.
                            for (int i = 0; i < GameData.bonusLevels.length; i++) {
                                if (GameData.bonusLevels[i] == GameData.level + 1) {
                                    GameData.bonusLevel = true;
                                    break;
                                }
                            }
                            routeFinished = false;
                            cardPickDone = false;
                            altMode = false;
                            dropPending = false;
                            forcedRetry = false;
                            extraMove = 0;
                            spriteCount = 0;
                            eventDone = false;
                            inEvent = false;
                            entryTimerReset = false;
                            forceMove = true;
                            hasPendingMove = false;
                            needsRefresh = false;
                            headerIconFrame = -1;
                            headerTextId = -1;
                            hasHealed = false;
                            scrollEnabled = false;
                            lastStageShown = false;
                            scoreSubmitted = false;
                            showLoadBar = false;
                            hintShown = false;
                            lastStageConfirmed = true;
                            dialogOpen = false;
                            exitFlag = false;
                            isRanged = false;
                            pausedTime = 0;
                            pauseClock = 0;
                            cheatUsed = true;
                            hasRedirect = false;
                            // Score and item count carried over from earlier play are put back
                            // into the last two stats slots at the start of each level.
                            scoreTable[7] = baseScore;
                            scoreTable[6] = bonusLevel;
                            break;
                        case 2:
                            if (stateBytes != null) {
                                stateBytes = null;
                            }
                            // These arrays are sized from unitCount, which step 1 sets. Step 2
                            // must therefore always run after step 1.
                            stateBytes = new byte[unitCount];
                            if (tweenPair != null) {
                                tweenPair = null;
                            }
                            tweenPair = new int[2];
                            if (effectSlots != null) {
                                effectSlots = null;
                            }
                            effectSlots = new int[10];
                            if (streakSlots != null) {
                                streakSlots = null;
                            }
                            streakSlots = new int[40];
                            if (eventBytes != null) {
                                eventBytes = null;
                            }
                            eventBytes = new byte[3];
                            if (bubbleSlots != null) {
                                bubbleSlots = null;
                            }
                            bubbleSlots = new int[5];
                            if (slotFlags != null) {
                                slotFlags = null;
                            }
                            slotFlags = new boolean[unitCount];
                            if (recoveryPending != null) {
                                recoveryPending = null;
                            }
                            recoveryPending = new boolean[unitCount];
                            if (menuLabels != null) {
                                menuLabels = null;
                            }
                            menuLabels = new byte[8];
                            // mapWidth stays 0 from here until step 4 has read the level tables
                            // and sets it to 148.
                            GameData.mapWidth = 0;
                            fillInts(streakSlots, 0);
                            if (hudSprites != null) {
                                hudSprites = null;
                            }
                            hudSprites = new Sprite[74];
                            if (units != null) {
                                units = null;
                            }
                            // There is one slot beyond the units, NPCs and specials, so 1 + 16 + 4
                            // + 1 = 22 with the step 1 counts. The loop in step 9 uses only
                            // indices 1..unitCount for the units.
                            units = new Unit[1 + unitCount + npcCount + effectCount];
                            if (actorAnims != null) {
                                actorAnims = null;
                            }
                            actorAnims = new Font[1 + unitCount + npcCount + effectCount];
                            sprites = new Sprite[1 + unitCount + npcCount + effectCount];
                            resetUnits(true);
                            resetUnitAnims(true);
                            GloftDEHO.loadSpriteFrames("/27", 1, 1, true);
                            // Levels are packed six to a file. For example, level 7 reads pack
                            // "/29" at entry 1, and level 0 reads "/28" at entry 0.
                            GloftDEHO.loadSpriteFrames(new StringBuffer().append("/").append(String.valueOf(28 + GameData.level / 6)).toString(),
                                    GameData.level % 6, 2, true);
                            if (backgroundLayers != null) {
                                backgroundLayers = null;
                            }
                            backgroundLayers = new Font[7];
                            if (iconSprites != null) {
                                iconSprites = null;
                            }
                            iconSprites = new Font[17];
                            if (effectSets != null) {
                                effectSets = null;
                            }
                            effectSets = new Font[6];
                            if (buttons != null) {
                                buttons = null;
                            }
                            buttons = new Font[3];
                            if (buttonPanels != null) {
                                buttonPanels = null;
                            }
                            buttonPanels = new Font[2];
                            break;
                        case 3:
                            {
                                GloftDEHO.openPack("/20");
                                // Animations are loaded for the unit slots 0 to 15 that are
                                // listed in levelUnits. Slots 12 and 13 use mode 2 and set
                                // pendingFrame, so if both are present the later one, slot 13,
                                // decides its value.
                                for (int i = 0; i < 16; i++) {
                                    if (!notContains(levelUnits, i)) {
                                        if (i == 12) {
                                            pendingFrame = 0;
                                            loadAnimSet(12, 0, actorAnims, "/20", 2, false, false, true);
                                            setPalettePage(12, 0, actorAnims);
                                        } else if (i == 13) {
                                            pendingFrame = 1;
                                            loadAnimSet(13, 0, actorAnims, "/20", 2, false, false, true);
                                            setPalettePage(13, 1, actorAnims);
                                        } else {
                                            loadAnimSet(0 + i, 0, actorAnims, "/20", 1, false, false, true);
                                        }
                                    }
                                }
                                // Prop 0 goes into animation slot 20 when it is listed in
                                // levelSetIds.
                                if (!notContains(levelSetIds, 0)) {
                                    loadAnimSet(20, 0, actorAnims, "/20", 1, false, false, true);
                                }
                                GloftDEHO.closePack();
                                break;
                            }
                        case 4:
                            {
                                GloftDEHO.openPack("/35");
                                GameData.areaIndex = GameData.level;
                                // Tables 0 to 7 each hold one byte per level, and this loop picks
                                // out the current level's column from each.
                                for (int i = 0; i < 8; i++) {
                                    byte[] column = readByteArray(0 + i);
                                    GameData.levelParams[i] = column[GameData.areaIndex];
                                }
                                byte[][] rows;
                                GameData.levelRow = (rows = readByteTable(8))[GameData.areaIndex];
                                // The per-level tables are laid out in blocks of 24, one entry per
                                // level: layouts start at 18, objects at 42 and paths at 66. For
                                // example, level 5 reads tables 23, 47 and 71.
                                GameData.levelLayout = readByteTable(18 + GameData.areaIndex);
                                GameData.levelObjects = readByteTable(42 + GameData.areaIndex);
                                GameData.levelPaths = readShortTable(66 + GameData.areaIndex);
                                GloftDEHO.closePack();
                                GameData.mapWidth = 148;
                                GameData.mapHeight = 164;
                                break;
                            }
                        case 5:
                            GameData.reset();
                            break;
                        case 6:
                            loadedLevel = GameData.level;
                            // Only the constructor's side effects are needed here, so the new
                            // object is not kept.
                            new GameData(loadedLevel, false, false);
                            break;
                        case 7:
                            initLevelObjects();
                            break;
                        // Step 8 has no case of its own, so it passes through default as a frame
                        // that does no loading.
                        case 9:
                            {
                                isDrawingMap = true;
                                GameData.cameraX = 0;
                                GameData.cameraY = 0;
                                boardAnimsReset = false;
                                if (cpuControlled != null) {
                                    cpuControlled = null;
                                }
                                cpuControlled = new boolean[unitCount];
                                cameraLocked = false;
                                // Only attackerIndex, stored 1-based, starts visible. Every unit is
                                // marked active and not done.
                                for (int i = unitCount - 1; i >= 0; i--) {
                                    if (i == attackerIndex - 1) {
                                        cpuControlled[i] = false;
                                    } else {
                                        cpuControlled[i] = true;
                                    }
                                    slotFlags[i] = true;
                                    recoveryPending[i] = false;
                                }
                                isTransit = false;
                                canTransit = false;
                                isSwapping = false;
                                bubbleHeightKnown = false;
                                // turnPlayer was set to attackerIndex in step 1, so this reads the one
                                // entry left unhidden above.
                                needsBottomPanel = cpuControlled[turnPlayer - 1];
                                nextState = -1;
                                // With -1 here, the increment at the end of the state makes
                                // frameCounter 0 again and also triggers the "load ended" log.
                                frameCounter = -1;
                                transitionActive = false;
                                subState = 39;
                                ready = false;
                                setState(33);
                                clearKeys();
                                resetSlots();
                                // A scenario id of 0 sends the level straight into play. Any other
                                // value runs scenario 0 first and records whether an intro plays.
                                if (GameData.scenarioIds[GameData.level] == 0) {
                                    isReturning = false;
                                    loadEntries(GameData.level);
                                    selectUnit(true, turnPlayer);
                                    enterPlayMode(true);
                                    ready = false;
                                    subState = 1;
                                    setState(8);
                                } else {
                                    GloftDEHO.closePack();
                                    DebugLog.log("***** BEFORE INIT SCENARIO");
                                    loadEntries(GameData.level);
                                    lookUpEntry(0, 7);
                                    canContinue = hasIntro();
                                }
                                DebugLog.log("***** AFTER INIT SCENARIO");
                                // The script uses the same six-levels-per-pack split, starting at
                                // pack "/2". For example, level 7 reads entry 1 of "/3".
                                GloftDEHO.openPack(new StringBuffer().append("/").append(String.valueOf(2 + GameData.level / 6))
                                        .toString());
                                levelScript = GloftDEHO.readData(GameData.level % 6);
                                GloftDEHO.closePack();
                                DebugLog.log("***** BEFORE INIT CG ==> Scene 0");
                                loadEventBlock(0);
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
                                atFork = false;
                                System.gc();
                                refreshView(true);
                                centerView();
                                overlayTextId = 0;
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
                                // A stored game (Continue, or the level reloaded after a minigame)
                                // gets its players back from the record.
                                if (finished) {
                                    resetBattle();
                                }
                                // Level 23, the last of the 24 progress slots, always plays its
                                // cutscene even when finished is set.
                                if (finished && GameData.level != 23) {
                                    skipCutscene();
                                    isRanged = true;
                                    isReturning = false;
                                    selectUnit(true, turnPlayer);
                                    effectFlag = false;
                                    enterPlayMode(true);
                                    topBarDirty = true;
                                    dirtyCache = true;
                                    dialogActive = false;
                                    ready = false;
                                    subState = 1;
                                    setState(8);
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
                    graphics.drawString(new StringBuffer().append("").append(frameCounter).toString(), 10, 10, 0);
                }
                if (frameCounter == -1) {
                    DebugLog.log(new StringBuffer().append("LEVEL LOAD ENDED s_game_state=").append(state).toString());
                }
                frameCounter++;
                break;
            default:
                break;
        }
    }

  /**
   * Advances one frame of the current state, drawing and reading keys; subState selects the
   * sub-step inside state 47.
   */
  final void updateState() throws Exception {
    switch(state) {
      case 39 :
        if(overlayState) {
          centerCamera(4, false);
          applyCameraTarget();
        } else if(isMoving2) {
          centerCamera(4, false);
          applyCameraTarget();
          actionFlag = false;
        } else {
          focusActor(turnPlayer);
        }
        setState(lastMode);
        startTransition(false, 0);
        subState = 56;
        // With no menu open, subState is overwritten so the transition leads to nextAction instead
        // of 56.
        if(!isMenuOpen) {
          setTransitionState(2);
          startTransition(true, 8);
          subState = nextAction;
        }
        break;
      case 40 :
        needsRedraw = true;
        // Full 132x176 screen, with 14-pixel black bars at the top and bottom.
        graphics.setClip(0, 0, 132, 176);
        fillRectColored(0, 0, 132, 14, 0);
        fillRectColored(0, 162, 132, 14, 0);
        fonts[0].drawText(graphics, GloftDEHO.getString(2), 66,
            (14 + headerExtra) / 2 + 1, 3, 1, true);
        resetQueue(true);

        if(introPlaying) {
          openDialog(2, 86, 85, 99, 1);
        } else {
          writeCommandSlot(0, 0, 99, 24, 1);
        }

        setState(41);
        break;
      case 41 :
        // Assigned directly so the next tick redraws the top and bottom bars. This tick still runs
        // in full.
        if(paused || justResumed) {
          state = 40;
        }

        int scrollXAmount = 0;
        int scrollYAmount = 0;

        boolean moved = false;

        if(introPlaying) {
          if(updateDialog()) {
            resetQueue(true);
            writeCommandSlot(0, 0, 99, 24, 0);
            introPlaying = false;
            needsRedraw = true;
          }
        } else {
          // Negative key states are tested for one-shot actions, positive ones for held scrolling.
          if(keyStates[13] < 0) {
            resetQueue(true);
            if(nextAction != 3) {
              topBarDirty = true;
            }
            ready = false;
            subState = nextAction;
            setState(8);
            if(isDodging) {
              centerCamera(2, true);
            } else {
              centerCamera(4, false);
            }
          }

          moved = false;

          // Each key assigns rather than adds, so when several are held the last one checked wins.
          // Right beats left, and down beats up.
          if(keyStates[3] > 0) {
            scrollXAmount = -SCROLL_SPEED_X;
            moved = true;
            GameData.focusToggled = false;
          }
          if(keyStates[4] > 0) {
            scrollXAmount = SCROLL_SPEED_X;
            moved = true;
            GameData.focusToggled = false;
          }
          if(keyStates[1] > 0) {
            scrollYAmount = -SCROLL_SPEED_Y;
            moved = true;
            GameData.focusToggled = false;
          }
          if(keyStates[2] > 0) {
            scrollYAmount = SCROLL_SPEED_Y;
            moved = true;
            GameData.focusToggled = false;
          }

          if(keyStates[7] > 0) {
            // Diagonals use half speed on each axis: 8 horizontally and 4 vertically.
            scrollXAmount = -(SCROLL_SPEED_X >> 1);
            scrollYAmount = -(SCROLL_SPEED_Y >> 1);
            moved = true;
            GameData.focusToggled = false;
          }

          if(keyStates[8] > 0) {
            scrollXAmount = (SCROLL_SPEED_X >> 1);
            scrollYAmount = -(SCROLL_SPEED_Y >> 1);
            moved = true;
            GameData.focusToggled = false;
          }

          if(keyStates[9] > 0) {
            scrollXAmount = -(SCROLL_SPEED_X >> 1);
            scrollYAmount = (SCROLL_SPEED_Y >> 1);
            moved = true;
            GameData.focusToggled = false;
          }

          if(keyStates[10] > 0) {
            scrollXAmount = (SCROLL_SPEED_X >> 1);
            scrollYAmount = (SCROLL_SPEED_Y >> 1);
            moved = true;
            GameData.focusToggled = false;
          } else if(keyStates[5] < 0) {
            if(!GameData.focusToggled) {
              scrollToTileOfType(5, 0);
              GameData.focusToggled = true;
            } else {
              focusActor(turnPlayer);
              GameData.focusToggled = false;
            }
          }

          if(!moved && !redrawAll) {
            redrawAll = true;
          }
        }

        // When introPlaying is set, both amounts stay 0, so the camera does not move.
        GameData.cameraX += scrollXAmount;
        GameData.cameraY += scrollYAmount;

        GameData.paintMap(graphics);
        drawKeypad(moved);

        if(!moved) {
          if(dialogOpen) {
            drawPagedDialog();
          }

          drawCommandQueue(true, true);

          if(!introPlaying) {
            drawMenu(false);
          }
        } else {
          // While scrolling, the HUD is skipped and its strip of the bottom bar is blacked out
          // instead.
          graphics.setColor(0);
          graphics.fillRect(44, 162, 66, 14);
        }

        drawOverlay();

        if(keyStates[14] < 0) {
          openPauseMenu(state, subState);
          break;
        }

        break;
      case 47 :
        switch(subState) {
          case 94 :
            graphics.setClip(0, 0, 132, 176);
            fillRectColored(0, 0, 132, 176, 0);

            drawStageSlots(cluesNeeded, false, -1, 0, false);

            if(!ready) {
              resetQueue(true);
              resetSpriteFrame(35);
              queueCommand(0);
              ready = true;
              bubbleHeightKnown = false;

              for(int i = 0; i < unitCount; i++) {
                if(notContains(levelUnits, i)) {
                  continue;
                }

                // The units entry is read at i + 1, so units must hold at least unitCount + 1
                // entries.
                sprites[units[i + 1].spriteIds[0]].setAnimation(0);
              }
            } else {
              if(keyStates[5] < 0) {
                resetQueue(true);
                wipeWavePhase = 0;
                lastPressTime = (int)clock;
                ready = false;
                subState = 95;
              }
            }

            if(GameData.bannerVisible) {
              drawRectColored(0, 0, 176, 15, 0x2CC096);
              fonts[0].drawText(graphics, GloftDEHO.getString(313),
                  66, 12, 3, 1, true);
            }

            drawBarSimple(0);
            drawBubble(1, 2, 0, true);
            drawCurrentCommand();
            break;
          case 95 :
            graphics.setClip(0, 0, 132, 176);
            fillRectColored(0, 0, 132, 176, 0);

            if(!ready) {
              if(!isSpriteDone(35)) {
                drawBarSimple(0);
              }

              if(wipeStageSlots(units[turnPlayer].eventId)) {
                resetSpriteFrame(35);

                // Drop the low 8 bits of the marker position, for example 4864 >> 8 = 19.
                highlightTargetX = (GameData.actorSprites[GameData.playerIndex].posX >> 8);
                highlightTargetY = (GameData.actorSprites[GameData.playerIndex].posY >> 8);

                lastPressTime = (int)clock;

                ready = true;
              }
            } else {
              if(elapsedSince(lastPressTime) > 2000
                  || keyStates[5] < 0) {
                // Snap to the exact target so no integer rounding from the slide is left over.
                stageMarkerX = highlightTargetX;
                stageMarkerY = highlightTargetY;
                drawHighlight(stageMarkerX, stageMarkerY, false, -1, false);
                lastPressTime = (int)clock;
                subState = 96;
                if(keyStates[5] < 0) {
                  // Moving the timestamp back 1000 ms makes screen 96 see more than 500 ms elapsed
                  // at once, so a key press skips the wipe.
                  lastPressTime -= 1000;
                }
              } else {
                // Linear slide from the cursor to the target over 2000 ms. Multiplying before
                // dividing keeps precision: from 0 to 100 at 500 ms gives 0 + 100 * 500 / 2000 =
                // 25.
                drawHighlight(stageMarkerX + (highlightTargetX - stageMarkerX)
                    * elapsedSince(lastPressTime) / 2000,
                    stageMarkerY + (highlightTargetY - stageMarkerY)
                        * elapsedSince(lastPressTime) / 2000, false, -1, false);
              }
            }
            break;
          case 96 :
            GameData.paintMap(graphics);
            drawPanel(clipInset, 0, 0, false);
            if(elapsedSince(lastPressTime) < 500) {
              graphics.setClip(0, 0, 132, 176);
              // Wipe driven by the same timer: at 250 ms the rectangle starts at x = 66 and is 132
              // - 41 = 91 wide. The clip set above bounds it to the screen.
              fillRectColored(132 * elapsedSince(lastPressTime)
                  / 500,
                  0,
                  132 - 132 * elapsedSince(lastPressTime)
                      / 800, 176, 0);
              drawHighlight(stageMarkerX, stageMarkerY, false,
                  GameData.actorSprites[GameData.playerIndex].stage - 1, false);
            } else {
              setState(33);
              subState = 100;
            }

            break;
          case 97 :
            graphics.setClip(0, 0, 132, 176);
            fillRectColored(0, 0, 132, 176, 0);

            if(toggleByTimer(750)) {
              fonts[0].drawText(graphics, GloftDEHO.getString(48),
                  66, 4, 17, 1, true);
            }
            drawStageSlots(cluesNeeded, false, -2, 0, true);

            // A key press sets ready, which skips the slide and goes straight to setting up screen
            // 98.
            if(keyStates[5] < 0) {
              ready = true;
            }

            if(!ready) {
              clearStreaks();
              cleared = false;
              if(elapsedSince(lastPressTime) < 1200) {
                // Slide the stage in from y = 0 to stageMarkerY over 1200 ms; at 600 ms it is halfway.
                drawHighlight(stageMarkerX,
                    stageMarkerY * elapsedSince(lastPressTime) / 1200,
                    false, -1, true);
              } else {
                ready = true;
              }
            } else {
              queueStreakCapped();
              drawParticles(false, 176, true);
              drawHighlight(stageMarkerX, stageMarkerY, true, 7, true);
              ready = false;
              lastPressTime = (int)clock;
              setToggle(false);
              subState = 98;
              actionDone = false;
            }
            break;
          case 98 :
            graphics.setClip(0, 0, 132, 176);
            fillRectColored(0, 0, 132, 176, 0);

            if(toggleByTimer(750)) {
              fonts[0].drawText(graphics, GloftDEHO.getString(48),
                  66, 4, 17, 1, true);
            }

            drawStageSlots(cluesNeeded, false, -2, 0, true);

            queueStreakCapped();
            drawParticles(false, 176, true);
            drawHighlight(stageMarkerX, stageMarkerY, true, 7, true);
            waitFrames(80);

            if(!ready) {
              resetQueue(true);
              resetSpriteFrame(35);
              queueCommand(0);
              ready = true;
              bubbleHeightKnown = false;
            } else {
              // actionDone makes the event go out once per visit; screen 97 clears it before
              // switching here.
              if(!actionDone) {
                actionDone = true;
                playSoundIfEnabled(2, 0, 1);
              }

              if(keyStates[5] < 0) {
                resetQueue(true);
                timerStart = (int)clock;
                setState(8);
                ready = false;
              }
            }

            drawCurrentCommand();

            break;
        }
        // Runs after every sub-screen of state 47, including ones not matched above.
        updateAnimation();
        break;

    }
  }

  /**
   * Pixels per frame for camera panning; diagonal keys use half of each.
   */
  final static int SCROLL_SPEED_Y = 8;
  final static int SCROLL_SPEED_X = 16;

    // Per-frame update and drawing of the board screen.
    final void updateGame() throws Exception {
        // Within this state each substate uses ready as a first-frame flag: its setup block runs
        // while ready is false and then sets it. Every transition clears ready so that the next
        // substate runs its own setup.
        switch (state) {
            case 8:
                // dirtyCache and topBarDirty are one-shot redraw requests, consumed and cleared
                // near the end of the frame by drawFrame and drawTopBar. A pause or justResumed
                // requests both.
                if (paused || justResumed) {
                    dirtyCache = true;
                    topBarDirty = true;
                }
                // While isEnding is set, the frame runs only this end sequence and returns early.
                // The substate machine, the nextState commit and the frame counters below are all
                // skipped.
                if (isEnding) {
                    if (!routeVisible) {
                        if (boostActive) {
                            isDrawingMap = false;
                        }
                        GameData.paintMap(graphics);
                        graphics.setClip(0, 0, 132, 176);
                        isDrawingMap = true;
                    }
                    updateMove(movingUnit);
                    if (!boostActive) {
                        graphics.setClip(0, 0, 132, 176);
                        drawPanelFrame(20, 0, 0, false, false);
                        if (!ready) {
                            focusActor(turnPlayer);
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
                            if (GameData.testMode) {
                                dialogId = 155;
                            } else if (units[turnPlayer].cluesFound == cluesNeeded - 1) {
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
                            timerStart = (int) clock;
                            gameState = 1;
                        }
                        if (gameState == 17) {
                            if (finalStage) {
                                hasEnded = true;
                                renderPending = false;
                                transitionActive = false;
                                if (!ready && hasSlot && !storySkipped) {
                                    ready = true;
                                    aiState[12] = 1;
                                }
                                if (!GameData.testMode) {
                                    units[turnPlayer].moving = false;
                                    units[turnPlayer].moveSquares = 0;
                                    listVisible = false;
                                }
                                isEnding = false;
                                ready = false;
                                coinCollected = false;
                                gameState = 0;
                                introStart = (int) clock;
                                if (GameData.testMode) {
                                    actionType = 9;
                                } else {
                                    actionType = 64;
                                }
                                if (hasSlot) {
                                    subState = 173;
                                    pendingCode = 46;
                                    renderPending = true;
                                    setState(33);
                                    findEntry(units[turnPlayer].cluesFound, 5);
                                    advanceEntry();
                                    cheatUsed = false;
                                    if (storySkipped) {
                                        ready = false;
                                        isRanged = true;
                                        pendingCode = 48;
                                    }
                                } else if (units[turnPlayer].cluesFound >= cluesNeeded) {
                                    storySkipped = false;
                                    resetQueue(true);
                                    setState(34);
                                    nextState = 80;
                                    subState = 80;
                                }
                            } else {
                                units[turnPlayer].moving = false;
                                units[turnPlayer].moveSquares = 0;
                                isEnding = false;
                                listVisible = false;
                                transitionActive = true;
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
                // Runs once, since highlightOn is set here and blocks both this block and the boardFrames
                // counting at the end of the frame.
                if (boardFrames == 2 && !highlightOn) {
                    highlightOn = true;
                    centerCamera(4, false);
                }
                // These keys act only while loadedLevel is below 24. Keys 11, 12 and 10 need
                // cheatsOn, a key counts as pressed when its keyStates entry is negative, and
                // cheatRoll stops at 6.
                if (loadedLevel < 24) {
                    if (keyStates[14] < 0) {
                        openPauseMenu(8, subState);
                    } else if (keyStates[11] < 0 && cheatsOn) {
                        storySkipped = false;
                        setState(34);
                        ready = false;
                        subState = 80;
                    } else if (keyStates[12] < 0 && cheatsOn) {
                        isCounter = true;
                    } else if (keyStates[10] < 0 && cheatsOn && cheatRoll < 6) {
                        cheatRoll++;
                    }
                }
                // Speed is applied only while the unit moves, outside substates 60 and 61, with
                // hasFocus2 clear and a non-zero first entry in its pathLinks row.
                if (subState != 61 && subState != 60 && units[turnPlayer].moving && !hasFocus2
                        && GameData.pathLinks[units[turnPlayer].anim][0] != 0) {
                    units[turnPlayer].applySpeed(units[turnPlayer].dir);
                }
                currentCmd = 0;
                cellOccupied = GameData.isCellShared(turnPlayer);
                updateMove(movingUnit);
                // Units marked in slotFlags skip the animation step.
                if (!slotFlags[turnPlayer - 1]) {
                    updateAnimation();
                }
                switch (subState) {
                    case 1:
                        {
                            isDrawingMap = true;
                            if (!ready) {
                                if (!isHit) {
                                    // cmdShownAt is backdated by 800 ms, so any wait of up to 800
                                    // ms measured from it has already passed.
                                    cmdShownAt = (int) clock - 800;
                                    writeCommandSlot(0, 0, 99, 20, 1);
                                }
                                // actionCount grows once per entry into substate 1. The HUD check
                                // below ends the event once actionCount / 2 reaches 2, that is
                                // from the fourth entry on, on eventOwner's turn.
                                actionCount++;
                                ready = true;
                                if (cpuControlled[turnPlayer - 1]) {
                                    hitTime = (int) clock;
                                }
                                topBarDirty = true;
                                if (!isStarted) {
                                    startTime = (int) clock;
                                    pausedTime = 0;
                                    isStarted = true;
                                }
                            }
                            collisionFlag = true;
                            needsRefresh = true;
                            throwRunning = false;
                            hasFocus2 = false;
                            isShieldUp = false;
                            isRageUp = false;
                            routeArrived = false;
                            if (!units[turnPlayer].spawned) {
                                tidyHand(turnPlayer);
                            }
                            if (keyStates[5] < 0) {
                                isHit = true;
                                hitTime = (int) clock;
                                flag = true;
                                resetQueue(true);
                            }
                            // An unmarked unit waits here until isHit is set, for example by key
                            // 5. A marked unit also proceeds once dirty is set and more than 1000
                            // ms have passed since hitTime.
                            if (!isHit && (!cpuControlled[turnPlayer - 1] || !dirty || elapsedSince(hitTime) <= 1000)) {
                                break;
                            }
                            confirmed = false;
                            needsRefresh = false;
                            Unit unit;
                            // Phase 2 advances to 3 unless the unit is dying, and phase 4 pulls
                            // the sprite back. Any other phase ends the hit and may start the
                            // counter pose.
                            if ((unit = units[turnPlayer]).phase == 2 && !units[turnPlayer].dying) {
                                unit.phase = 3;
                            } else if (unit.phase == 4) {
                                Sprite sprite = sprites[unit.spriteIds[0]];
                                unit.lungeActive = false;
                                // Steps the sprite back by 1024 per frame, which is 4 whole units
                                // of its 8-bit fixed point position. Once the whole part reaches
                                // screenBounds[3] it is clamped there so it never ends past the rest
                                // point, and the phase returns to 0.
                                sprite.posY -= 1024;
                                if (sprite.posY >> 8 <= unit.screenBounds[3]) {
                                    sprite.posY = unit.screenBounds[3] << 8;
                                    unit.phase = 0;
                                }
                            } else {
                                isHit = false;
                                if (canCounterAttack && eventOwner != turnPlayer && !units[turnPlayer].dying) {
                                    units[turnPlayer].knockedBack = true;
                                    units[turnPlayer].cardIcon = 1;
                                    units[turnPlayer].activeEffect = 9;
                                }
                            }
                            // A dying unit goes through the pose wait in substate 11, which then
                            // continues at afterPoseState, here 53.
                            if (units[turnPlayer].dying) {
                                focusActorAbove(turnPlayer, 20);
                                units[turnPlayer].cardIcon = 3;
                                afterPoseState = 53;
                                ready = false;
                                if (units[turnPlayer].knockedBack) {
                                    units[turnPlayer].knockedBack = false;
                                }
                                units[turnPlayer].dying = false;
                                nextState = 11;
                                isEvading = false;
                                setUnitFace(turnPlayer, 4);
                                counterDirty = true;
                                fieldsReady = true;
                                fadeOut = true;
                                showCardIcon = true;
                                if (units[turnPlayer].keepPose) {
                                    units[turnPlayer].keepPose = false;
                                }
                            } else if (units[turnPlayer].phase == 0) {
                                if (cpuControlled[turnPlayer - 1]) {
                                    planMove(true, true, true);
                                }
                                if (cpuControlled[turnPlayer - 1] && focusIndex != META_NONE) {
                                    phaseDone = true;
                                    cardPickDone = false;
                                    stepDone = true;
                                    fieldsReady = true;
                                    counterDirty = false;
                                    nextState = 3;
                                    ready = false;
                                    if (cpuControlled[turnPlayer - 1]) {
                                        cursorIndex = 0;
                                        chargeTime = (int) clock;
                                        cardCommand = 0;
                                        lastFocus = 1;
                                        // A marked unit with a focus ends at substate 155,
                                        // overriding the 3 set above. 155 waits for cardPickDone
                                        // from animateSelect instead of taking keys.
                                        nextState = 155;
                                        recenterOnActor(turnPlayer);
                                        stepDone = false;
                                    } else {
                                        cursorIndex = 0;
                                    }
                                } else {
                                    if (!cpuControlled[turnPlayer - 1]) {
                                        resetQueue(true);
                                    } else {
                                        needsBottomPanel = true;
                                    }
                                    phaseDone = false;
                                    counterDirty = true;
                                    fieldsReady = true;
                                    fadeOut = true;
                                    topBarDirty = true;
                                    subState = 5;
                                }
                            }
                            skipTurnBanner = cpuControlled[turnPlayer - 1];
                            break;
                        }
                    case 2:
                        if (!isInputLocked) {
                            if (cpuControlled[turnPlayer - 1]) {
                                cardCommand = 0;
                                // For a marked unit the cursor advances one step every 500 ms,
                                // stamping chargeTime each time, and confirms with 99 once
                                // cursorIndex reaches focusIndex.
                                if (elapsedSince(chargeTime) >= 500) {
                                    if (cursorIndex == focusIndex) {
                                        cardCommand = 99;
                                    } else {
                                        cardCommand = 1;
                                        chargeTime = (int) clock;
                                    }
                                }
                            } else {
                                // cardCommand is a one-frame command that is reset to 0 every
                                // frame: 1 and -1 come from keys 3 and 4, 99 from key 5, 98 from
                                // key 6.
                                cardCommand = 0;
                                if (keyStates[3] < 0) {
                                    cardCommand = 1;
                                } else if (keyStates[4] < 0) {
                                    cardCommand = -1;
                                } else if (keyStates[5] < 0) {
                                    cardCommand = 99;
                                } else if (keyStates[6] < 0) {
                                    cardCommand = 98;
                                } else if (keyStates[13] < 0) {
                                    phaseDone = true;
                                    cardPickDone = false;
                                    stepDone = true;
                                    nextAction = 3;
                                    resetQueue(true);
                                    isDodging = false;
                                    setState(40);
                                }
                            }
                        }
                        if (cardPickDone) {
                            cardCommand = 0;
                            bannerCardUsed = false;
                            ready = false;
                            clearCommandQueue();
                            phaseDone = false;
                            counterDirty = true;
                            fadeOut = true;
                            topBarDirty = true;
                            // With no pending action the turn continues at 5; otherwise substate 4
                            // handles the pending flags first. Substate 155 ends the same way.
                            if (!hasPendingMove && !defendPending && !attackPending && !hasPendingGuard) {
                                nextState = 5;
                                break;
                            }
                            nextState = 4;
                        }
                        break;
                    case 3:
                        // The first frame of 3 sets stepDone. The draw step near the end of the frame
                        // keeps stepDone true until playCardCountAnim reports done, and only then does
                        // this move to 2.
                        if (!ready) {
                            focusActorAbove(turnPlayer, 20);
                            drawTopBar(true, false);
                            counterDirty = false;
                            ready = true;
                            actionDone = true;
                            routePaused = false;
                            cardPickDone = false;
                            stepDone = true;
                            errorCode = -1;
                            break;
                        }
                        phaseDone = true;
                        if (!stepDone) {
                            if (!cpuControlled[turnPlayer - 1]) {
                                writeCommandSlot(0, 0, 99, 16, 1);
                                writeCommandSlot(1, 9, 99, 19, 1);
                            }
                            clearKeys();
                            nextState = 2;
                        }
                        break;
                    case 4:
                        // Handles one kind of pending action per visit. hasPendingMove and
                        // defendPending are both dropped together and lead to the pose wait in 11.
                        // attackPending is served before hasPendingGuard, and each switches to state
                        // 46 with substate 16 or 27.
                        if (!hasPendingMove && !defendPending) {
                            if (attackPending) {
                                attackPending = false;
                                setState(46);
                                queuedState = 46;
                                nextState = -1;
                                subState = 16;
                                break;
                            }
                            if (hasPendingGuard) {
                                hasPendingGuard = false;
                                setState(46);
                                queuedState = 46;
                                nextState = -1;
                                subState = 27;
                            }
                            break;
                        }
                        hasPendingMove = false;
                        defendPending = false;
                        nextState = 11;
                        break;
                    case 5:
                        dialogActive = false;
                        ready = false;
                        nextState = 11;
                        // A pending shield or rage is moved off the unit into isShieldUp or
                        // isRageUp, so it is used once. The pose wait in 11 then continues at 7.
                        if (!units[turnPlayer].pendingShield && !units[turnPlayer].pendingRage) {
                            if (fixedMove > 0) {
                                applyRoll(fixedMove);
                                fixedMove = 0;
                                // fixedMove is consumed once by applyRoll and cleared. The pose
                                // wait in 11 then continues at 8, without a die: backdating
                                // lastHoldTime by 2000 ms puts the 500 ms and 1000 ms checks of
                                // substate 8 already past.
                                lastHoldTime = (int) clock - 2000;
                                afterPoseState = 8;
                                break;
                            }
                            nextState = 7;
                            break;
                        }
                        isShieldUp = units[turnPlayer].pendingShield;
                        isRageUp = units[turnPlayer].pendingRage;
                        units[turnPlayer].pendingShield = false;
                        units[turnPlayer].pendingRage = false;
                        afterPoseState = 7;
                        break;
                    case 6:
                        if (!isInputLocked) {
                            // Keys 13 and 6 act only while no hold is running. Key 6 opens the
                            // item selection only for an unmarked unit that has at least one item
                            // and is not moving.
                            if (keyStates[13] < 0 && !throwRunning) {
                                resetQueue(true);
                                nextAction = 7;
                                isDodging = false;
                                setState(40);
                            } else if (keyStates[6] < 0 && !busy && !throwRunning && !cpuControlled[turnPlayer - 1]) {
                                if (itemCount != 0 && !cpuControlled[turnPlayer - 1] && !routeArrived) {
                                    fieldsReady = true;
                                    counterDirty = false;
                                    nextState = 3;
                                    ready = false;
                                    cursorIndex = 0;
                                    resetQueue(true);
                                    editMode = false;
                                }
                            } else if (cpuControlled[turnPlayer - 1]) {
                                if (!cameraLocked) {
                                    collisionFlag = false;
                                    cameraLocked = true;
                                    routePaused = false;
                                    routeFinished = false;
                                    topBarDirty = true;
                                    if (!cheatsOn) {
                                        applyRoll(0);
                                    } else {
                                        applyRoll(cheatRoll);
                                    }
                                    prepareMove(turnPlayer);
                                    busy = false;
                                    editMode = false;
                                    routeStarted = false;
                                }
                            } else if (keyStates[5] < 0 && !throwRunning) {
                                isAiming = true;
                                if (!cpuControlled[turnPlayer - 1]) {
                                    playSoundIfEnabled(3, 0, 1);
                                }
                            } else if (isAiming) {
                                collisionFlag = false;
                                cameraLocked = true;
                                routePaused = false;
                                routeFinished = false;
                                topBarDirty = true;
                                if (!cheatsOn) {
                                    applyRoll(0);
                                } else {
                                    applyRoll(cheatRoll);
                                }
                                clearPending();
                                prepareMove(turnPlayer);
                                busy = false;
                                editMode = false;
                                routeStarted = false;
                                isAiming = false;
                            }
                        }
                        // During a hold, stepPath gets the time held so far. After 2000 ms the
                        // unit goes to substate 8, with lastHoldTime stamped so that 8 can time
                        // its own waits.
                        if (throwRunning && !cpuControlled[turnPlayer - 1]) {
                            stepPath(elapsedSince(holdStart));
                            if (elapsedSince(holdStart) >= 2000) {
                                if (soundEnabled) {
                                    GloftDEHO.vibrate(0);
                                }
                                lastHoldTime = (int) clock;
                                animating = false;
                                nextState = 8;
                            }
                            clearCommandQueue();
                            break;
                        }
                        // Sprites in animation 9 or 11 switch to their follow-ups 10 or 12, and
                        // substate 62 waits for those to finish; any other animation goes straight
                        // to 10. Substate 8 uses the same mapping, so both must stay in step.
                        if (cpuControlled[turnPlayer - 1] && subState != 155) {
                            if (slotFlags[turnPlayer - 1]) {
                                nextState = 60;
                            } else {
                                Sprite sprite;
                                if ((sprite = sprites[units[turnPlayer].spriteIds[0]]).animation != 9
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
                        if (!ready && !cpuControlled[turnPlayer - 1]) {
                            centerCamera(4, false);
                            applyCameraTarget();
                            resetQueue(true);
                            showBanner = false;
                            ready = true;
                        }
                        if (canCounterAttack && eventOwner != turnPlayer) {
                            isEvading = false;
                            units[turnPlayer].knockedBack = true;
                            units[turnPlayer].cardIcon = 1;
                            units[turnPlayer].activeEffect = 9;
                        }
                        collisionFlag = true;
                        isSpawning = false;
                        editMode = true;
                        drawTopBar(true, fadeOut);
                        selectionLocked = false;
                        allReady = false;
                        bossAlive = false;
                        if (!cpuControlled[turnPlayer - 1]) {
                            routeFinished = true;
                            routePaused = true;
                        }
                        writeCommandSlot(0, 0, 99, 13, 1);
                        isAiming = false;
                        nextState = 6;
                        break;
                    case 8:
                        // The move begins 1000 ms after lastHoldTime, through 60, 62 or 10. At 500
                        // ms the dialog list is shown and moveSquares is preset once, guarded by
                        // animating.
                        if (elapsedSince(lastHoldTime) >= 1000) {
                            if (slotFlags[turnPlayer - 1]) {
                                nextState = 60;
                                break;
                            }
                            Sprite sprite;
                            if ((sprite = sprites[units[turnPlayer].spriteIds[0]]).animation != 9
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
                            units[turnPlayer].moveSquares = stepsToGo / 2;
                            units[turnPlayer].frameTarget = units[turnPlayer].moveSquares;
                            hasHealed = true;
                        }
                        break;
                    case 9:
                        if (cpuControlled[turnPlayer - 1]) {
                            cooldown--;
                            if (cooldown <= 0 || phaseDone) {
                                cooldown = 0;
                                skipTurnBanner = false;
                            }
                        }
                        // && binds first, so this branch runs when atFork is clear, or for an
                        // unmarked unit while key 5 is not pressed.
                        if (keyStates[5] >= 0 && !cpuControlled[turnPlayer - 1] || !atFork) {
                            if (atFork) {
                                if (stepsToGo == 0) {
                                    units[turnPlayer].frameTarget = 1;
                                    units[turnPlayer].moveSquares = 1;
                                }
                                if (keyStates[3] < 0 || keyStates[4] < 0) {
                                    // forkBranch cycles through the entries of the unit's pathLinks
                                    // row; with 3 entries, 2 wraps to 0.
                                    forkBranch = (forkBranch + 1) % GameData.pathLinks[units[turnPlayer].anim].length;
                                    GameData.turnToBranch(turnPlayer);
                                }
                                if (keyStates[13] < 0) {
                                    nextAction = 9;
                                    resetQueue(true);
                                    isDodging = true;
                                    setState(40);
                                }
                            } else if (stepsToGo == 0) {
                                // Positions are in map units with 64 per cell, so >> 6 gives the
                                // cell. A cell of type 5 cancels extraMove.
                                if (GameData.cellAt(units[turnPlayer].position[0] >> 6,
                                        units[turnPlayer].position[1] >> 6) == 5) {
                                    extraMove = 0;
                                }
                                // cellOccupied comes from the shared-cell check at the start of the
                                // frame; while it holds, the step count grows by 2 and the move
                                // goes on. Otherwise extraMove decides: 0 ends the move through 53,
                                // and any other value starts a new count of extraMove * 2 (3 gives 6)
                                // through the pose wait.
                                if (cellOccupied) {
                                    stepsToGo += 2;
                                    units[turnPlayer].frameTarget = 1;
                                    units[turnPlayer].moveSquares = 1;
                                } else if (extraMove == 0) {
                                    if (!units[turnPlayer].keepPose) {
                                        units[turnPlayer].activeEffect = 0;
                                        units[turnPlayer].cardIcon = -1;
                                        showCardIcon = false;
                                    }
                                    dirtyCache = true;
                                    dialogTimer = (int) clock;
                                    nextState = 53;
                                } else {
                                    coinCollected = false;
                                    units[turnPlayer].setSteps(stepsToGo, true);
                                    stepsToGo = extraMove * 2;
                                    extraMove = 0;
                                    isMoving = false;
                                    ready = false;
                                    dialogActive = false;
                                    // The pose wait in 11 stops the pawn, so the new count is
                                    // walked from substate 10 again.
                                    afterPoseState = 10;
                                    nextState = 11;
                                    units[turnPlayer].cardIcon = 0;
                                    units[turnPlayer].activeEffect = 1;
                                }
                            }
                        } else {
                            // Marked units get their path from the search, take the result count
                            // as forkBranch, and get at least 2 steps.
                            if (cpuControlled[turnPlayer - 1]) {
                                Unit unit = units[turnPlayer];
                                searchPathPreserved(unit, unit.anim, unit.flip, unit.frame, unit.position[0] >> 6,
                                        unit.position[1] >> 6, unit.stepsLeft, unit.dir, 64, 1, null);
                                forkBranch = bestOffset;
                                if (stepsToGo == 0) {
                                    stepsToGo = 2;
                                }
                            }
                            infoShown = false;
                            clearCommandQueue();
                            units[turnPlayer].moving = true;
                            units[turnPlayer].startMoving();
                            confirmed = false;
                            coinCollected = false;
                            units[turnPlayer].setSteps(stepsToGo, true);
                        }
                        if (confirmed) {
                            writeCommandSlot(0, 3, 6, 14, 1);
                            writeCommandSlot(1, 0, 99, 15, 1);
                        } else {
                            clearCommandQueue();
                        }
                        if (isMoving && !cellOccupied) {
                            if (slotFlags[opponentIndex - 1]) {
                                // The relocated unit is placed at the centre of a random cell.
                                // getTarget's coordinates become cells with >> 6 and come back
                                // with << 6 plus 32, so coordinate 200 lands on 3 * 64 + 32 = 224.
                                int[] target = new int[2];
                                GameData.getTarget(GameData.randomObject(30, -1), target);
                                target[0] >>= 6;
                                target[1] >>= 6;
                                GameData.cursorCellX = target[0];
                                GameData.cursorCellY = target[1];
                                units[opponentIndex].setPosition((GameData.cursorCellX << 6) + 32,
                                        (GameData.cursorCellY << 6) + 32);
                            }
                            // The cell type under the unit where the move stopped picks the next
                            // substate. -1 leads to 58 or an event, 0 and 1 to 55, 2 to 63, 8 to
                            // substate 156 in state 45, 9 to 59, 10 to 75 in state 44, and 5 ends
                            // the board through isEnding.
                            int cellType = GameData.cellAt(units[turnPlayer].position[0] >> 6,
                                    units[turnPlayer].position[1] >> 6);
                            isMoving = false;
                            // These outcomes are skipped while isCounter is set or while steps
                            // remain.
                            if (!isCounter && stepsToGo == 0) {
                                if (cellType == -1) {
                                    if (!cpuControlled[turnPlayer - 1]) {
                                        // Only a low draw leads to substate 58. Other draws send
                                        // event 2 and, with a shield or rage up, go to 13 after
                                        // entering the matching area.
                                        if (GloftDEHO.random(0, 10) < 2) {
                                            ready = false;
                                            subState = 58;
                                            nextState = 58;
                                        } else {
                                            playSoundIfEnabled(2, 0, 1);
                                            if (isShieldUp || isRageUp) {
                                                playUnitAnim(turnPlayer, isShieldUp ? 20 : 2, isShieldUp ? 1 : 2);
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
                                        playSoundIfEnabled(5, 0, 1);
                                        ready = false;
                                        subState = 63;
                                        nextState = 63;
                                    } else if (cellType == 8) {
                                        ready = false;
                                        setState(45);
                                        nextState = -1;
                                        setPending(298, 19);
                                        headerIconFrame = -1;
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
                                    playSoundIfEnabled(6, 0, 1);
                                    // landedCellType keeps the cell type, 0 or 1, for substate 55,
                                    // which uses it to pick its dialog and its track.
                                    pendingAction = 5;
                                    landedCellType = cellType;
                                    ready = false;
                                    subState = 55;
                                    nextState = 55;
                                }
                            }
                            // && binds first, so this runs on a type 5 cell, or when isCounter is
                            // set with no steps left. An odd remaining step count also clears the
                            // cell.
                            if (cellType == 5 || isCounter && stepsToGo == 0) {
                                if (stepsToGo % 2 == 1) {
                                    GameData.snapToCell(turnPlayer, units[turnPlayer].position[0] >> 6,
                                            units[turnPlayer].position[1] >> 6, true, false, true);
                                }
                                isCounter = false;
                                sprites[units[turnPlayer].spriteIds[0]].setAnimation(0);
                                isFlashing = true;
                                if (!units[turnPlayer].keepPose) {
                                    units[turnPlayer].activeEffect = 0;
                                    units[turnPlayer].cardIcon = -1;
                                    showCardIcon = false;
                                }
                                if (!cpuControlled[turnPlayer - 1]) {
                                    gameState = 1;
                                    timerStart = (int) clock;
                                }
                                ready = false;
                                // For an unmarked unit, boostActive makes the end sequence draw
                                // through paintFrame and the gameState path. A marked unit takes
                                // the drawPanelFrame path instead.
                                boostActive = !cpuControlled[turnPlayer - 1];
                                isEnding = true;
                                renderPending = true;
                                fieldsReady = false;
                            }
                            // halfStepTotal * 2 is the step count recorded in substate 10, made even,
                            // and subtracting the current stepsToGo gives the difference since
                            // then. Example: halfStepTotal 4 and stepsToGo 2 give 6, so lifeCount 10
                            // leaves 4, which requests the intro draw.
                            if (coinCollected && lifeCount - (halfStepTotal * 2 - stepsToGo) <= 4
                                    && !cpuControlled[turnPlayer - 1]) {
                                renderPending = true;
                                fieldsReady = false;
                            }
                        }
                        break;
                    case 10:
                        // slotFlags is cleared when the move starts, so the animation step at the
                        // top of the frame runs for this unit again.
                        slotFlags[turnPlayer - 1] = false;
                        actionFlag = true;
                        moveStartTime = (int) clock;
                        editMode = false;
                        busy = false;
                        // A marked unit keeps skipTurnBanner on for a cooldown of 8 frames of substate 9,
                        // or 0 when phaseDone is already set.
                        if (cpuControlled[turnPlayer - 1]) {
                            skipTurnBanner = true;
                            if (phaseDone) {
                                cooldown = 0;
                            } else {
                                cooldown = 8;
                            }
                        }
                        // A knocked-back or boosted unit does not move now. Its step count is
                        // adjusted, and it goes through the pose wait in 11, coming back here via
                        // afterPoseState = 10.
                        if (!units[turnPlayer].knockedBack && !units[turnPlayer].boosted) {
                            nextState = 9;
                            if (!infoShown) {
                                // moveSquares and frameTarget start at half of stepsToGo, so 8 gives
                                // 4. A count of 1 selects equip 4 and 6 selects equip 3; other
                                // counts keep the current equip.
                                units[turnPlayer].moveSquares = stepsToGo / 2;
                                units[turnPlayer].frameTarget = units[turnPlayer].moveSquares;
                                if (units[turnPlayer].moveSquares == 1) {
                                    setUnitFace(turnPlayer, 4);
                                }
                                if (units[turnPlayer].moveSquares == 6) {
                                    setUnitFace(turnPlayer, 3);
                                }
                            }
                            infoShown = false;
                            units[turnPlayer].moving = true;
                            units[turnPlayer].startMoving();
                            coinCollected = false;
                            renderPending = false;
                            hasEnded = false;
                            units[turnPlayer].setSteps(stepsToGo, true);
                            break;
                        }
                        afterPoseState = 10;
                        ready = false;
                        nextState = 11;
                        if (units[turnPlayer].knockedBack) {
                            // Knockback halves the steps and rounds down to even when they are
                            // above 2: 10 gives 4, 6 gives 2, 3 gives 0, and 2 or less stays.
                            // Boost doubles them. halfStepTotal records the result for the check in
                            // substate 9.
                            if (stepsToGo > 2) {
                                stepsToGo /= 2;
                                if (stepsToGo % 2 == 1) {
                                    stepsToGo--;
                                }
                            }
                            units[turnPlayer].knockedBack = false;
                        } else if (units[turnPlayer].boosted) {
                            stepsToGo *= 2;
                            units[turnPlayer].boosted = false;
                        }
                        halfStepTotal = stepsToGo / 2;
                        break;
                    case 11:
                        // First half of the pose wait. resetPose runs once, guarded by showStats,
                        // and the second half starts once the unit's hitTimer is more than 1800 ms
                        // old.
                        if (!ready) {
                            if (!showStats) {
                                units[turnPlayer].resetPose();
                                showStats = true;
                                panelMeasured = false;
                                listVisible = false;
                            }
                            if (elapsedSince(units[turnPlayer].hitTimer) > 1800) {
                                if (isEvading) {
                                    setUnitFace(turnPlayer, 3);
                                }
                                isEvading = true;
                                ready = true;
                                evadeStart = (int) clock;
                                showCardIcon = true;
                                showStats = false;
                                units[turnPlayer].idle = false;
                            }
                            break;
                        }
                        focusActor(turnPlayer);
                        if (buffPending) {
                            units[turnPlayer].activeEffect = 0;
                            buffPending = false;
                        }
                        // A pending state switch wins over the normal exit and moves to substate
                        // 16 of that state.
                        if (queuedState != -1) {
                            ready = false;
                            setState(queuedState);
                            nextState = -1;
                            subState = 16;
                            startTransition(true, queuedState);
                            listVisible = true;
                            break;
                        }
                        // 800 ms after the wait started, and once characterMoving is clear, this
                        // continues at afterPoseState. That is the substate chosen by whoever entered
                        // 11: 53, 7 or 10.
                        if (elapsedSince(evadeStart) > 800 && !characterMoving) {
                            units[turnPlayer].keepPose = false;
                            nextState = afterPoseState;
                            listVisible = true;
                        }
                        break;
                    case 13:
                        if (!characterMoving) {
                            dialogTimer = (int) clock;
                            ready = false;
                            nextState = 53;
                        }
                        break;
                    case 14:
                        if (cheatsOn) {
                            cheatRoll = 0;
                        }
                        if (handoverCount < 2) {
                            handoverCount++;
                        }
                        // Reduces to this rule: a unit marked in cpuControlled waits here until
                        // elapsedSince(moveStartTime) turns positive, and an unmarked unit passes at
                        // once. moveStartTime is stamped in substate 10.
                        if (cpuControlled[turnPlayer - 1] && (!cpuControlled[turnPlayer - 1] || elapsedSince(moveStartTime) <= 0)) {
                            break;
                        }
                        // turnPassed splits this substate into two halves. The first pass hands the
                        // turn to the next unit and sets turnPassed. Later passes toggle mode once
                        // and wait for canTransit. Substate 53 clears turnPassed before entering 14
                        // again.
                        if (!turnPassed) {
                            if (cpuControlled[turnPlayer - 1]) {
                                turnBannerStart = (int) clock - 500;
                                lastMode = mode;
                            }
                            if (!units[turnPlayer].keepPose) {
                                units[turnPlayer].activeEffect = 0;
                                units[turnPlayer].cardIcon = -1;
                                showCardIcon = false;
                            }
                            if (hintShown) {
                                if (units[turnPlayer].queuedEffect != 0) {
                                    units[turnPlayer].activeEffect = units[turnPlayer].queuedEffect;
                                }
                                if (units[turnPlayer].queuedIcon != -1) {
                                    units[turnPlayer].cardIcon = units[turnPlayer].queuedIcon;
                                }
                                units[turnPlayer].queuedEffect = 0;
                                units[turnPlayer].queuedIcon = -1;
                                hintShown = false;
                            }
                            cameraLocked = false;
                            // The unit whose turn just ended is kept in opponentIndex before
                            // turnPlayer advances. Substate 9 later relocates that unit when
                            // slotFlags marks it.
                            opponentIndex = turnPlayer;
                            // Player indices run 1..unitCount, so the modulo wraps the last back
                            // to the first: with unitCount 4, 4 becomes 1 and 2 becomes 3.
                            // Per-unit flag arrays such as cpuControlled and slotFlags are 0-based and
                            // are read at turnPlayer - 1. At least one unit must be listed in
                            // levelPlayers, or the skip loop below does not end.
                            turnPlayer = turnPlayer % unitCount + 1;
                            // skip players not listed in levelPlayers
                            while (notContains(levelPlayers, turnPlayer - 1)) {
                                turnPlayer = turnPlayer % unitCount + 1;
                            }
                            clearCommandQueue();
                            resetScreen(true, turnPlayer);
                            needsRefresh = true;
                            dirty = false;
                            ready = false;
                            turnPassed = true;
                            dirtyCache = true;
                            break;
                        }
                        if (!ready) {
                            // mode alternates 0, 1, 0, ... on every turn change and picks the
                            // effect font set and header colour used for the new turn.
                            mode = (mode + 1) % 2;
                            setPalettePage(5, mode, effectSets);
                            headerColor = mode == 0 ? 1089535 : 16751816;
                            needsBottomPanel = cpuControlled[turnPlayer - 1];
                            dirtyCache = true;
                            topBarDirty = true;
                            ready = true;
                        }
                        // canTransit is cleared in substate 53. This waits until it is set again
                        // before starting the new turn at substate 1.
                        if (!canTransit) {
                            break;
                        }
                        resetQueue(true);
                        counterDirty = false;
                        fieldsReady = false;
                        fadeOut = false;
                        transitionActive = false;
                        renderPending = false;
                        ready = false;
                        nextState = 1;
                        atFork = false;
                        gameOver = false;
                        turnBannerStart = 0;
                        hudSprites[8].frame = 0;
                        hudSprites[units[turnPlayer].spriteId].frame = 0;
                        break;
                    case 49:
                        if (!ready) {
                            isTransit = false;
                            initialized = false;
                            alarmOn = challengeWon;
                            units[turnPlayer].updateScreenPos();
                            showBanner = cpuControlled[turnPlayer - 1];
                            if (alarmOn) {
                                setUnitFace(turnPlayer, 3);
                                playUnitAnim(turnPlayer, 2, 2);
                            } else {
                                setUnitFace(turnPlayer, 4);
                                playUnitAnim(turnPlayer, 20, 1);
                            }
                            ready = true;
                            break;
                        }
                        if (!characterMoving) {
                            showBanner = false;
                            if (!initialized && alarmOn) {
                                initialized = true;
                                startBattle(turnPlayer, 0, true);
                                tidyHand(turnPlayer);
                                break;
                            }
                            if (!dropPending) {
                                isTransit = false;
                                ready = false;
                                headerTextId = -1;
                                headerIconFrame = -1;
                                if (alarmOn) {
                                    subState = 64;
                                } else {
                                    subState = 65;
                                }
                                // pauseClock is stamped in substates 58 and 63 and marks when that
                                // wait began, with 0 meaning none is running. The time since then
                                // is added to pausedTime once.
                                if (pauseClock > 0) {
                                    pausedTime += elapsedSince(pauseClock);
                                    pauseClock = 0;
                                }
                            }
                        }
                        break;
                    case 50:
                        counterDirty = true;
                        fadeOut = true;
                        if (!ready) {
                            ready = true;
                            alarmOn = hasSavedGame;
                            showBanner = cpuControlled[turnPlayer - 1];
                            units[turnPlayer].updateScreenPos();
                            if (alarmOn) {
                                setUnitFace(turnPlayer, 3);
                                playUnitAnim(turnPlayer, 2, 2);
                                break;
                            }
                            setUnitFace(turnPlayer, 4);
                            playUnitAnim(turnPlayer, 20, 1);
                            break;
                        }
                        if (!characterMoving) {
                            topBarDirty = true;
                            headerTextId = -1;
                            ready = false;
                            headerExtra = 0;
                            showBanner = false;
                            if (alarmOn) {
                                subState = 64;
                            } else {
                                subState = 65;
                            }
                            if (pauseClock > 0) {
                                pausedTime += elapsedSince(pauseClock);
                                pauseClock = 0;
                            }
                        }
                        break;
                    case 53:
                        if (!cpuControlled[turnPlayer - 1]) {
                            if (!isTransit) {
                                isHit = true;
                                // An unmarked unit waits 1250 ms after dialogTimer, with no drop
                                // or splitMode pending, then starts the transit with isTransit while
                                // isHit stays set. A marked unit clears isHit itself after the
                                // same wait.
                                if (elapsedSince(dialogTimer) > 1250 && !dropPending && !splitMode) {
                                    turnBannerStart = (int) clock;
                                    isTransit = true;
                                    canTransit = false;
                                    headerExtra = 0;
                                    clearPendingAll();
                                }
                            }
                        } else {
                            isHit = true;
                            if (elapsedSince(dialogTimer) > 1250 && !splitMode && !dropPending) {
                                isHit = false;
                                clearPendingAll();
                            }
                        }
                        // Once isHit is clear, substate 14 is entered with its flags reset, so its
                        // first half runs again.
                        if (!isHit) {
                            canTransit = false;
                            isTransit = false;
                            turnPassed = false;
                            isSwapping = false;
                            subState = 14;
                        }
                        break;
                    case 54:
                        {
                            Sprite sprite = sprites[units[glideUnit].spriteIds[0]];
                            if (!ready) {
                                ready = true;
                                showBanner = false;
                                startX = units[glideUnit].position[0];
                                startY = units[glideUnit].position[1];
                                fromX = startX;
                                fromY = startY;
                                int cellIndex;
                                // Looks first for a type 2 cell at the unit's current cell, then
                                // for type 3. One of them must exist, because an index of -1 would
                                // be used directly on cellData below.
                                if ((cellIndex = GameData.findCell(2, startX >> 6, startY >> 6)) == -1) {
                                    cellIndex = GameData.findCell(3, startX >> 6, startY >> 6);
                                }
                                // cellData packs a column in bits 8..15 and a row in bits 0..7, so
                                // 0x0305 gives column 3, row 5. The pixel target is the cell
                                // centre: cells are 64 wide, so column 3 gives 3 * 64 + 32 = 224.
                                glideCol = GameData.cellData[cellIndex] >> 8 & 0xff;
                                glideRow = GameData.cellData[cellIndex] & 0xff;
                                targetX = ((GameData.cellData[cellIndex] >> 8 & 0xff) << 6) + 32;
                                targetY = ((GameData.cellData[cellIndex] & 0xff) << 6) + 32;
                                effectFlag = false;
                                break;
                            }
                            // The start time is stamped on the frame after setup, not during it.
                            // The 2000 ms glide therefore begins with elapsed near 0, and the
                            // setup frame does not count as travel.
                            if (!effectFlag) {
                                glideStart = (int) clock;
                                effectFlag = true;
                                break;
                            }
                            int elapsed;
                            // Linear glide over 2000 ms. Multiplying before dividing keeps
                            // precision: from x = 100 to 292 at 500 ms gives 100 + 192 * 500 /
                            // 2000 = 148. Once past 2000 ms the unit is placed on the target cell
                            // instead of interpolated.
                            if ((elapsed = (int) clock - glideStart) <= 2000) {
                                fromX = startX + (targetX - startX) * elapsed / 2000;
                                fromY = startY + (targetY - startY) * elapsed / 2000;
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
                                units[glideUnit].setPosition(fromX, fromY);
                                break;
                            }
                            // After the glide, the map move commits the unit to the target cell.
                            // pendingState picks the substate that follows, and 53 is used when
                            // nobody set one. pendingArg, if not -1, switches the outer state
                            // first. Both are reset to -1 so the next glide starts without a
                            // leftover.
                            GameData.moveUnit(glideUnit, glideCol, glideRow, true, false);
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
                            units[glideUnit].cardIcon = units[opponentIndex].queuedIcon;
                            units[glideUnit].queuedIcon = -1;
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
                            // Each first-time dialog is shown until isDialogClosed reports true, and
                            // its flag is then cleared so it does not appear again. Type 0 and
                            // type 1 cells have one each.
                            if (autoSaveEnabled && landedCellType == 0 && !cpuControlled[turnPlayer - 1] && !debugOverlay) {
                                if (!dialogActive) {
                                    openDialog(3, 91, 90, 2, 1);
                                }
                                if (isDialogClosed()) {
                                    autoSaveEnabled = false;
                                }
                                break;
                            }
                            if (canSpecial && landedCellType == 1 && !cpuControlled[turnPlayer - 1] && !debugOverlay) {
                                if (!dialogActive) {
                                    openDialog(3, 94, 93, 1, 1);
                                }
                                if (isDialogClosed()) {
                                    canSpecial = false;
                                }
                                break;
                            }
                            if (landedCellType == 0) {
                                recenterOnActor(turnPlayer);
                            } else {
                                recenterOnActor(turnPlayer);
                            }
                            ready = true;
                            // Header text and panel follow landedCellType: 0 gives setPending(43, 2)
                            // and panel 43, and 1 gives setPending(44, 1) and panel 44.
                            setPending(43 + landedCellType, 2 - landedCellType);
                            queueRedirect(43 + landedCellType, -1, -1, -1, false, false);
                            break;
                        }
                        if (!panelPending) {
                            if (cpuControlled[turnPlayer - 1] && landedCellType == 1) {
                                drawRandomCard(turnPlayer, true, META_NONE);
                            }
                            startBattle(turnPlayer, 0 + landedCellType, false);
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
                        counterDirty = false;
                        if (elapsedSince(lastTick) > 800) {
                            isReturning = false;
                            resetScreen(true, turnPlayer);
                            resetQueue(true);
                            bubbleHeightKnown = false;
                            ready = false;
                            subState = 1;
                        }
                        break;
                    case 58:
                        if (!ready) {
                            choiceIndex = 0;
                            dirtyCache = true;
                            topBarDirty = true;
                            hasUndo = false;
                            lastTick = (int) clock;
                            bubbleHeightKnown = false;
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
                            pauseClock = (int) clock;
                        }
                        if (canRetry && !cpuControlled[turnPlayer - 1]) {
                            if (elapsedSince(lastTick) > 1500 && !dialogActive) {
                                openDialog(2, 83, 82, 99, 1);
                            }
                            if (elapsedSince(lastTick) > 1500 && isDialogClosed()) {
                                canRetry = false;
                                startTimer(2500);
                            }
                            break;
                        }
                        if (!hasUndo) {
                            hasUndo = true;
                            setPending(53, 0);
                            startTimer(2500);
                            lastTick = (int) clock;
                            beginEncounter(turnPlayer);
                            playUnitAnim(turnPlayer, 19, 1);
                        }
                        if (elapsedSince(lastTick) > 3100) {
                            if (cpuControlled[turnPlayer - 1]) {
                                // challengeOdds holds two values per entry, read at aiState[5] * 2 and
                                // the index after it. challengeWon then selects action 3 or action 0.
                                int chance = pickAround(challengeOdds[aiState[5] * 2 + 0], challengeOdds[aiState[5] * 2 + 1]);
                                challengeWon = GloftDEHO.random(0, 101) <= chance;
                                finishChallenge(challengeWon ? 3 : 0);
                                if (challengeWon) {
                                    cameraLocked = false;
                                }
                                break;
                            }
                            queueRedirect(53, 53, 116, 51, true, true);
                        }
                        break;
                    case 59:
                        {
                            Unit unit = units[turnPlayer];
                            if (!ready) {
                                if (!canRevive) {
                                    if (unit.phase <= 0) {
                                        setPending(299, 24);
                                        unit.phase = 1;
                                        unit.updateScreenPos();
                                    }
                                    byte spriteId = unit.spriteIds[0];
                                    Sprite sprite;
                                    // posY carries 8 fraction bits, so posY >> 8 is the whole
                                    // position. Each frame adds 2048, that is 8 whole units, until
                                    // the sprite reaches screenBounds[3] plus the gap screenBounds[3] -
                                    // screenBounds[1]. The next line then snaps it exactly onto that
                                    // point.
                                    if ((sprite = sprites[spriteId]).posY >> 8 < unit.screenBounds[3] + (unit.screenBounds[3] - unit.screenBounds[1])) {
                                        sprite.posY += 2048;
                                        break;
                                    }
                                    // The addition binds before the shift, so the whole sum
                                    // becomes fixed point. With screenBounds[3] = 40 and
                                    // screenBounds[1] = 30 the end point is 50, stored as
                                    // 50 << 8 = 12800, which matches the >> 8 test above.
                                    sprite.posY = unit.screenBounds[3] + (unit.screenBounds[3] - unit.screenBounds[1]) << 8;
                                    unit.lungeActive = true;
                                    startTimer(200);
                                    hasMenu = true;
                                    showCardIcon = false;
                                    unit.dying = true;
                                    unit.activeEffect = 8;
                                    unit.cardIcon = 3;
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
                            GameData.getTarget(GameData.randomObject(30, -1), target);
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
                            if ((sprite = sprites[units[turnPlayer].spriteIds[0]]).isAnimationDone()) {
                                recoveryPending[turnPlayer - 1] = false;
                                nextState = 10;
                                sprite.setAnimation(0);
                            }
                            break;
                        }
                    case 63:
                        if (!ready) {
                            if (canMove && !cpuControlled[turnPlayer - 1]) {
                                if (!dialogActive) {
                                    openDialog(2, 89, 88, 0, 1);
                                }
                                if (isDialogClosed()) {
                                    canMove = false;
                                }
                            } else {
                                setPending(0, 0);
                                ready = true;
                                nextState = -1;
                                units[turnPlayer].updateScreenPos();
                                playUnitAnim(turnPlayer, 17, 1);
                                rollMinigame();
                                pauseClock = (int) clock;
                            }
                        }
                        if (!characterMoving && ready) {
                            if (!cpuControlled[turnPlayer - 1]) {
                                hintValue = hintIndex;
                                if (choiceIndex == -1) {
                                    queueRedirect(0, -1, -1, 29, false, true);
                                    break;
                                }
                                queueRedirect(53, 53, 116, 51, true, true);
                                break;
                            }
                            hintValue = 57;
                            queueRedirect(0, -1, -1, 57, false, true);
                        }
                        break;
                    case 64:
                    case 65:
                        // Substates 64 and 65 share this code and leave on the frame they are
                        // entered. alarmOn decides between 7 and the glide in 54.
                        if (!ready) {
                            fadeTime = (int) clock;
                            ready = true;
                            dialogActive = true;
                            bubbleHeightKnown = false;
                        }
                        if (!dialogActive) {
                            if (alarmOn) {
                                openDialog(1, routeBlocked ? 213 : 50, -1, 99, 4);
                            } else {
                                openDialog(1, routeBlocked ? 214 : 51, -1, 99, 5);
                            }
                        }
                        routeBlocked = false;
                        ready = false;
                        if (alarmOn) {
                            playSoundIfEnabled(2, 0, 1);
                            busy = true;
                            nextState = 7;
                            break;
                        }
                        ready = false;
                        glideUnit = turnPlayer;
                        subState = 54;
                        break;
                    case 78:
                        if (!ready) {
                            waitStart = (int) clock;
                            ready = true;
                            if (routeLength != -1) {
                                units[turnPlayer].updateScreenPos();
                                playUnitAnim(turnPlayer, 17, 1);
                            }
                            break;
                        }
                        // Without an interaction target this waits 300 ms and returns to 53. With
                        // one, it goes to 79 once characterMoving clears.
                        if (routeLength == -1 && elapsedSince(waitStart) > 300) {
                            isTransit = false;
                            subState = 53;
                        }
                        if (routeLength != -1 && !characterMoving) {
                            ready = false;
                            subState = 79;
                        }
                        break;
                    case 79:
                        if (!ready) {
                            focusActor(turnPlayer);
                            units[turnPlayer].updateScreenPos();
                            playUnitAnim(turnPlayer, 17, 1);
                            ready = true;
                            break;
                        }
                        if (!characterMoving) {
                            isTransit = false;
                            subState = 53;
                        }
                        break;
                    case 151:
                        ready = false;
                        nextState = -1;
                        glideUnit = turnPlayer;
                        subState = 54;
                        transitionActive = true;
                        // Chains into the glide, so that when substate 54 finishes it goes to 152
                        // instead of the default 53.
                        pendingState = 152;
                        break;
                    case 152:
                        if (!ready) {
                            playUnitAnim(turnPlayer, 20, 1);
                            ready = true;
                            introStart = (int) clock;
                            transitionActive = false;
                            routeLooped = true;
                            break;
                        }
                        if (!characterMoving) {
                            routeLooped = false;
                            isTransit = false;
                            subState = 53;
                        }
                        break;
                    case 155:
                        {
                            if (!cardPickDone) {
                                break;
                            }
                            useCard(turnPlayer, focusIndex, -1, true);
                            cardCommand = 0;
                            bannerCardUsed = false;
                            ready = false;
                            clearCommandQueue();
                            phaseDone = false;
                            counterDirty = true;
                            fadeOut = true;
                            topBarDirty = true;
                            if (!hasPendingMove && !defendPending && !attackPending && !hasPendingGuard) {
                                nextState = 5;
                                break;
                            }
                            nextState = 4;
                            break;
                        }
                    default:
                        break;
                }
                // Precedence reads (!needsRefresh && !phaseDone) || boardFrames < 2, and the other two
                // tests must also hold. boardFrames stays below 2 only on the first frames, so during
                // those frames the call runs whatever the refresh flags say.
                if ((!needsRefresh && !phaseDone || boardFrames < 2) && !mustRedraw && units[turnPlayer].phase <= 0) {
                    checkPawnStep(1, turnPlayer);
                }
                if (!cpuControlled[turnPlayer - 1]) {
                    skipTurnBanner = false;
                }
                // The spawn marker shows for an unmarked unit in substate 6, or in substate 8
                // during the first 500 ms after lastHoldTime, while collisionFlag is clear.
                if (!collisionFlag && !cpuControlled[turnPlayer - 1]
                        && (subState == 6 || subState == 8 && (int) (clock - lastHoldTime) <= 500)) {
                    isSpawning = true;
                } else {
                    isSpawning = false;
                }
                if (cmdQueue[0] != 0 && !cpuControlled[turnPlayer - 1]) {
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
                GameData.paintMap(graphics);
                if (!cpuControlled[turnPlayer - 1]) {
                    if (isSpawning) {
                        drawMarker();
                    } else if (editMode) {
                        if (busy) {
                            showTextBox(233, 0);
                        }
                        drawDiePrompt();
                    }
                }
                if (inEvent) {
                    // Clip 0, 14, 132, 148 leaves the 14-pixel bands at the top and bottom of the
                    // 132x176 screen untouched, since 14 + 148 = 162.
                    graphics.setClip(0, 14, 132, 148);
                    if (!eventDone) {
                        queueStreak(2);
                        queueStreak(1);
                        queueStreak(0);
                    }
                    updateStreaks();
                    drawEffects();
                    // Once actionCount reaches 4, so 4 / 2 = 2, on eventOwner's turn, the event
                    // is marked done and no more counter attacks start.
                    if (actionCount / 2 >= 2 && turnPlayer == eventOwner) {
                        eventDone = true;
                        canCounterAttack = false;
                    }
                }
                if (scrollEnabled) {
                    queueParticle();
                    drawParticles(true, 176, true);
                }
                graphics.setClip(0, 0, 132, 176);
                if (isTransit) {
                    drawIntroBanner();
                }
                if (routeCancelled) {
                    graphics.setClip(0, 14, 132, 148);
                    drawCentered(clipInset, 0, 0, true);
                    graphics.setClip(0, 0, 132, 176);
                }
                if (dirtyCache) {
                    dirtyCache = false;
                    drawFrame(!introDone);
                }
                if (topBarDirty) {
                    topBarDirty = false;
                    drawTopBar(!introDone, fadeOut);
                }
                if (needsBottomPanel) {
                    // The two 15-pixel bands at y 14 and 147 are blanked before the button bar.
                    // The bar itself is skipped while the intro draw is pending.
                    fillRectColored(0, 14, 132, 15, 0);
                    fillRectColored(0, 147, 132, 15, 0);
                    if (!renderPending) {
                        setLetterboxInset();
                    }
                }
                if (panelPending) {
                    if (hasRedirect) {
                        ready = false;
                        // hasRedirect redirects: panelX becomes both the current and the next
                        // substate, and panelY the outer state. Either way panelPending lasts only
                        // this one frame.
                        nextState = subState = redirectSubState;
                        setState(redirectState);
                        panelPending = false;
                    } else {
                        panelPending = false;
                    }
                }
                // needsRefresh draws the full result once, with dirty latching it. On later frames
                // it draws the compact view unless flag or skipTurnBanner is set.
                if (needsRefresh) {
                    if (!dirty) {
                        drawTurnBannerFull(turnPlayer, true);
                        if (units[turnPlayer].dying) {
                            focusActorAbove(turnPlayer, 20);
                        } else {
                            centerCamera(4, false);
                            applyCameraTarget();
                            actionFlag = false;
                        }
                        dirty = true;
                    } else if (!flag && !skipTurnBanner) {
                        drawTurnBanner(turnPlayer, !cpuControlled[turnPlayer - 1]);
                    }
                } else if (eventsEnabled && !introDone && !isInputLocked) {
                    if (counterDirty) {
                        counterDirty = false;
                        drawMoneyCounter(turnPlayer, true);
                    }
                    // By precedence, confirmed alone also triggers the steering. The other tests
                    // apply only all together.
                    if (!cpuControlled[turnPlayer - 1] && !needsRefresh && hasSlot && !isRecording && subState == 6 || confirmed) {
                        drawGoalArrow();
                    }
                    if (!cpuControlled[turnPlayer - 1] && editMode && GameData.testMode) {
                        // measure must run first, because it leaves the width in Font.textWidth,
                        // which sizes the box. The box is centred on x = 66, half the screen
                        // width, with 3 pixels each side: text 40 wide gives x = 43 and width 46.
                        fonts[0].measure(GloftDEHO.getString(313));
                        fillRectColored(66 - (Font.textWidth + 6) / 2, 50, Font.textWidth + 6, 9, 1089535);
                        fonts[0].drawText(graphics, GloftDEHO.getString(313), 66, 57, 3, 1, true);
                    }
                    if (fieldsReady) {
                        drawUnit(turnPlayer, 0, 0, cpuControlled[turnPlayer - 1], true, cpuControlled[turnPlayer - 1]);
                        if (cpuControlled[turnPlayer - 1]) {
                            drawSprites(graphics, 39, 19, 132, 176, hudSprites, true);
                        }
                    }
                    if ((routeFinished || atFork) && keyStates[14] >= 0) {
                        drawMenuItem(false, 304);
                    }
                    if (routePaused) {
                        drawBadge(itemCount);
                    }
                }
                if (showBanner) {
                    graphics.setClip(0, 14, 132, 148);
                    // Each banner line is drawn twice, first one pixel right and down in style 0,
                    // then in place in style 1, so the first copy shows as a shadow under the
                    // second. Both sit 50 pixels above the unit's screen position.
                    if (!alarmOn) {
                        fonts[0].drawText(graphics, GloftDEHO.getString(140), units[turnPlayer].screenPos[0] + 1,
                                units[turnPlayer].screenPos[1] - 50 + 1, 3, 0, true);
                        fonts[0].drawText(graphics, GloftDEHO.getString(140), units[turnPlayer].screenPos[0],
                                units[turnPlayer].screenPos[1] - 50, 3, 1, true);
                    } else {
                        fonts[0].drawText(graphics, GloftDEHO.getString(141), units[turnPlayer].screenPos[0] + 1,
                                units[turnPlayer].screenPos[1] - 50 + 1, 3, 0, true);
                        fonts[0].drawText(graphics, GloftDEHO.getString(141), units[turnPlayer].screenPos[0],
                                units[turnPlayer].screenPos[1] - 50, 3, 1, true);
                    }
                    graphics.setClip(0, 0, 132, 176);
                }
                // A pending drop or splitMode enters an area once per request, with altMode marking it
                // done. When characterMoving clears, all three flags are reset.
                if (!isRecording && (splitMode || dropPending)) {
                    if (!altMode && (splitMode && !cpuControlled[turnPlayer - 1] && updateBannerIntro(turnPlayer)
                            || splitMode && cpuControlled[turnPlayer - 1] && updateBannerSlide(turnPlayer)
                            || dropPending && !cpuControlled[turnPlayer - 1] && updateAttackAnim(turnPlayer, pendingAction)
                            || dropPending && cpuControlled[turnPlayer - 1] && updateDefendAnim(turnPlayer, pendingAction))) {
                        if (!bannerCardUsed && !bossMode) {
                            playUnitAnim(turnPlayer, 2, 2);
                        } else if (bossMode) {
                            playUnitAnim(turnPlayer, 20, 1);
                        }
                        bossMode = false;
                        altMode = true;
                    }
                    if (altMode && !characterMoving) {
                        splitMode = false;
                        dropPending = false;
                        altMode = false;
                    }
                }
                if (cursorVisible && !isInputLocked) {
                    drawCurrentCommand();
                }
                if (phaseDone) {
                    units[turnPlayer].updateScreenPos();
                    // stepDone holds until playCardCountAnim returns true. After that, unmarked units draw
                    // the selector and marked ones animate until animateSelect sets cardPickDone.
                    if (stepDone) {
                        stepDone = !playCardCountAnim(units[turnPlayer].screenPos[0], units[turnPlayer].screenPos[1], cardCountFrame);
                    } else if (!cardPickDone) {
                        units[turnPlayer].updateScreenPos();
                        if (!cpuControlled[turnPlayer - 1]) {
                            drawSelector(66, 114, turnPlayer, selectorAnim);
                        } else {
                            cardPickDone = animateSelect(turnPlayer, units[turnPlayer].screenPos[0],
                                    units[turnPlayer].screenPos[1], focusIndex);
                        }
                    }
                }
                // Draws one 5x5 square per cheatRoll, 10 pixels apart from x = 10. At the cap of 6
                // the last square starts at x = 60.
                if (cheatsOn && cheatRoll != 0) {
                    graphics.setColor(16711680);
                    for (int square = 0; square < cheatRoll; square++) {
                        graphics.fillRect(10 + square * 10, 20, 5, 5);
                    }
                }
                if (renderPending && !transitionActive) {
                    startIntro();
                }
                if (transitionActive && !hasEnded) {
                    paintFrame();
                }
                if (routeLooped) {
                    updateIntro(true, 6);
                }
                if (dialogOpen) {
                    updateDialog();
                }
                if (listVisible) {
                    drawPagedDialog();
                }
                // Transition type 1 starts a fade, then when it is done opens state 36 and fades
                // back. Type 2 unlocks once updateSlideOut reports done. Input stays locked
                // throughout.
                if (isInputLocked) {
                    if (transitionType == 1) {
                        if (!isTransitionDone) {
                            startTransition(true, 8);
                            nextState = -1;
                            isTransitionDone = true;
                        } else if (updateSlideIn()) {
                            isMenuOpen = false;
                            setState(36);
                            startTransition(false, 8);
                            isInputLocked = false;
                        }
                    } else if (transitionType == 2 && updateSlideOut()) {
                        isInputLocked = false;
                    }
                } else if (isReturning) {
                    if (subState == 56) {
                        subState = returnSubState;
                        lastTick = (int) clock;
                        ready = false;
                        actionFlag = true;
                    } else {
                        isReturning = false;
                    }
                }
                subStateFrames++;
                // Substate changes requested through nextState take effect only here, after the
                // frame has been drawn with the old substate, and -1 means no change. subStateFrames
                // counts frames in the current substate and restarts at 0 on every change made
                // through nextState.
                if (nextState >= 0) {
                    subState = nextState;
                    nextState = -1;
                    subStateFrames = 0;
                }
                // boardFrames counts frames until highlightOn is set. Reaching 2 triggers the one-time
                // camera centring at the top of the board update, which also sets highlightOn and stops
                // the count.
                if (!highlightOn) {
                    boardFrames++;
                }
                // One-time pass on the first board frame: every unit listed in levelUnits gets
                // animation 0. Entry i belongs to units[i + 1].
                if (!boardAnimsReset) {
                    boardAnimsReset = true;
                    for (int index = 0; index < unitCount; index++) {
                        if (!notContains(levelUnits, index)) {
                            sprites[units[index + 1].spriteIds[0]].setAnimation(0);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    // Per-frame update and drawing of the minigame, menu and dialog states.
    final void updateScreen() throws Exception {
        // Dispatches on state. Several states branch again on subState. Most screens use
        // ready as a first-frame flag: the frame that finds it false initialises and then
        // sets it. One-shot actions test keyStates below zero, and held movement tests above zero.
        switch (GameCanvas.state) {
            case 9:
                // States 9 and 21 show the message box for the first second after stateStartTime,
                // which state 31 stamps when a transition ends. hasChanged is cleared on each of
                // those frames so the intro panel is drawn in full once the second has passed.
                if (this.elapsedSince(GameCanvas.stateStartTime) < 1000) {
                    this.showMessageBox(GloftDEHO.getString(52), true);
                    GameCanvas.hasChanged = false;
                    return;
                }
                if (GameCanvas.paused) {
                    GameCanvas.hasChanged = false;
                }
                // The full panel draw takes a frame of its own, and asset loading waits for the
                // next one.
                if (!GameCanvas.hasChanged) {
                    this.drawDialogPanel(97, 231, 12, 98, 13, 99, true, 9);
                    GameCanvas.hasChanged = true;
                    return;
                }
                // Assets load once per visit. autoPause is cleared on leaving for state 10, so
                // a later visit loads again.
                if (!GameCanvas.autoPause) {
                    this.loadMenuSet();
                    System.gc();
                    GameCanvas.gridMode = 0;
                    this.buildLevelGrid();
                    // The cursor starts at the bottom-right cell. The board is 4 rows by 7
                    // columns, stored row by row in boardGrid, so row 3, column 6 is index 3 * 7 +
                    // 6 = 27, the last of 28 cells.
                    GameCanvas.pipeCursorRow = 3;
                    GameCanvas.pipeCursorCol = 6;
                    GameCanvas.prevPipeRow = 3;
                    GameCanvas.prevPipeCol = 6;
                    // clearVisited comes before each pair of walkPath calls in this method. The
                    // two calls take mirrored end points, and only the first one's result decides
                    // whether the board is solved.
                    this.clearVisited();
                    this.walkPath(6, 3, 1, 0, 0, 4);
                    this.walkPath(0, 0, 4, 6, 3, 1);
                    GameCanvas.autoPause = true;
                    DebugLog.log("**** AFTER LOADING MIKE MINIGAME ****");
                }
                this.drawDialogPanel(97, 231, 12, 98, 13, 99, false, 9);
                // Confirm starts the round. State 10 redraws only parts flagged as dirty, so the
                // whole board, cursor and progress bar are drawn here once, and the pipe timer
                // starts from the current clock.
                if (GameCanvas.keyStates[5] < 0 && GameCanvas.autoPause) {
                    this.setState(10);
                    GameCanvas.hasChanged = false;
                    GameCanvas.autoPause = false;
                    GameCanvas.boardDirty = true;
                    GameCanvas.panelDirty = false;
                    GameCanvas.actionPending = false;
                    GameCanvas.moveLocked = false;
                    GameCanvas.waveTopOffset = 0;
                    GameCanvas.achievementStage = 0;
                    GameCanvas.pipeStartTime = (int) GameCanvas.clock;
                    this.drawPipeScreen(false, false);
                    this.drawPanel(0, false);
                    this.drawAllCells(false);
                    this.drawGrid(0);
                    this.drawCellSprite(GameCanvas.pipeCursorRow, GameCanvas.pipeCursorCol);
                    this.drawProgressBar(0);
                    // In placing mode the next-piece preview is drawn at the (-1, 1) cell
                    // position, outside the board.
                    if (GameCanvas.gridMode == 1) {
                        this.drawCell(-1, 1, false);
                        this.drawCellIcon(-1, 1, GameCanvas.currentPiece);
                    }
                    this.initWave();
                    GameCanvas.clearFlag = false;
                    return;
                }
                break;
            case 10:
                // A redraw request marks the panel and grid dirty, so both are repainted further
                // down in this frame.
                if (GameCanvas.paused) {
                    this.drawPipeScreen(false, false);
                    GameCanvas.panelDirty = true;
                    GameCanvas.boardDirty = true;
                }
                // A pipeStartTime of -1 or below means the timer is stopped, which a retry sets.
                // Cancel then leaves through state 14.
                if (GameCanvas.pipeStartTime <= -1 && GameCanvas.keyStates[13] < 0) {
                    GameCanvas.hasChanged = false;
                    this.setState(14);
                }
                // Elapsed round time in ms. Resuming from the pause menu moves pipeStartTime
                // forward by the pause length.
                GameCanvas.pipeElapsedTime = (int) (GameCanvas.clock - GameCanvas.pipeStartTime);
                // A move or confirm locks keys for 300 ms, which gives one step per 300 ms while a
                // direction is held.
                if (GameCanvas.moveLocked && (int) (GameCanvas.clock - GameCanvas.moveCooldown) >= 300) {
                    GameCanvas.moveLocked = false;
                }
                // After 25 seconds the timer panel blinks at the start of each second.
                if (GameCanvas.pipeStartTime != -1 && GameCanvas.pipeStartTime >= 0 && GameCanvas.pipeElapsedTime % 1000 < 100
                        && GameCanvas.pipeElapsedTime > 25000) {
                    GameCanvas.panelDirty = true;
                    GameCanvas.panelSteady = false;
                    GameCanvas.timerBlinkOn = true;
                } else if (!GameCanvas.panelSteady) {
                    GameCanvas.panelDirty = true;
                    GameCanvas.panelSteady = true;
                    GameCanvas.timerBlinkOn = false;
                }
                // A panel repaint also redraws every cell and the grid with the current elapsed
                // time.
                if (GameCanvas.panelDirty) {
                    this.drawPanel(GameCanvas.pipeElapsedTime, GameCanvas.timerBlinkOn);
                    this.drawAllCells(false);
                    this.drawGrid(GameCanvas.pipeElapsedTime);
                    GameCanvas.panelDirty = false;
                }
                if (GameCanvas.boardDirty) {
                    this.drawAllCells(true);
                    this.drawGrid(GameCanvas.pipeElapsedTime);
                    GameCanvas.boardDirty = false;
                }
                // The move handlers store the old position in prev before moving the cursor. Here,
                // one frame later, the old cell is redrawn to erase the cursor, and prev catches
                // up so the erase happens only once.
                if (GameCanvas.prevPipeCol != GameCanvas.pipeCursorCol || GameCanvas.prevPipeRow != GameCanvas.pipeCursorRow) {
                    this.drawCellAt(GameCanvas.prevPipeRow, GameCanvas.prevPipeCol);
                    GameCanvas.prevPipeCol = GameCanvas.pipeCursorCol;
                    GameCanvas.prevPipeRow = GameCanvas.pipeCursorRow;
                }
                this.checkAchievements();
                if (GameCanvas.actionPending) {
                    this.drawPipeScreen(true, true);
                    if (GameCanvas.gridMode == 1) {
                        GameCanvas.previewDirty = true;
                    }
                }
                // Clip back to the whole screen, since the draws above can leave a narrower clip.
                GameCanvas.graphics.setClip(0, 0, 132, 176);
                if (GameCanvas.previewDirty) {
                    this.drawCell(-1, 1, false);
                    this.drawCellIcon(-1, 1, GameCanvas.currentPiece);
                    GameCanvas.previewDirty = false;
                }
                // The cell under the cursor is redrawn before the cursor, so the cursor stays on
                // top.
                this.drawCellAt(GameCanvas.pipeCursorRow, GameCanvas.pipeCursorCol);
                this.drawCellSprite(GameCanvas.pipeCursorRow, GameCanvas.pipeCursorCol);
                // The progress bar is drawn only while the timer start is a positive value.
                if (GameCanvas.pipeStartTime != -1 && GameCanvas.pipeStartTime > 0) {
                    this.drawProgressBar(GameCanvas.pipeElapsedTime);
                }
                this.drawTimerGauge(GameCanvas.pipeElapsedTime);
                // Cursor limits are columns 0..6 and rows 0..3. The key lock is set even at an
                // edge where the cursor does not move.
                if (!GameCanvas.moveLocked) {
                    if (GameCanvas.keyStates[4] > 0) {
                        if (GameCanvas.pipeCursorCol < 6) {
                            GameCanvas.prevPipeCol = GameCanvas.pipeCursorCol;
                            GameCanvas.pipeCursorCol++;
                        }
                        GameCanvas.moveLocked = true;
                        GameCanvas.moveCooldown = (int) GameCanvas.clock;
                    } else if (GameCanvas.keyStates[3] > 0) {
                        if (GameCanvas.pipeCursorCol > 0) {
                            GameCanvas.prevPipeCol = GameCanvas.pipeCursorCol;
                            GameCanvas.pipeCursorCol--;
                        }
                        GameCanvas.moveLocked = true;
                        GameCanvas.moveCooldown = (int) GameCanvas.clock;
                    } else if (GameCanvas.keyStates[1] > 0) {
                        if (GameCanvas.pipeCursorRow > 0) {
                            GameCanvas.prevPipeRow = GameCanvas.pipeCursorRow;
                            GameCanvas.pipeCursorRow--;
                        }
                        GameCanvas.moveLocked = true;
                        GameCanvas.moveCooldown = (int) GameCanvas.clock;
                    } else if (GameCanvas.keyStates[2] > 0) {
                        if (GameCanvas.pipeCursorRow < 3) {
                            GameCanvas.prevPipeRow = GameCanvas.pipeCursorRow;
                            GameCanvas.pipeCursorRow++;
                        }
                        GameCanvas.moveLocked = true;
                        GameCanvas.moveCooldown = (int) GameCanvas.clock;
                    } else if (GameCanvas.keyStates[5] < 0) {
                        // Rotation mode turns the piece in place. Placing mode puts the queued
                        // piece on the cell and rolls a new one for the preview.
                        if (GameCanvas.gridMode == 0) {
                            GameCanvas.boardGrid[GameCanvas.pipeCursorRow * 7 + GameCanvas.pipeCursorCol] =
                                    this.rotateBits(GameCanvas.boardGrid[GameCanvas.pipeCursorRow * 7 + GameCanvas.pipeCursorCol], 1);
                        } else if (GameCanvas.gridMode == 1) {
                            this.setCellPiece(GameCanvas.pipeCursorCol, GameCanvas.pipeCursorRow);
                            this.rollCurrentPiece();
                            GameCanvas.previewDirty = true;
                        }
                        // The board is checked after every change. A connected path marks it
                        // solved, stamps actionStamp for the result screen and moves to state 12.
                        this.clearVisited();
                        if (this.walkPath(6, 3, 1, 0, 0, 4)) {
                            GameCanvas.boardSolved = true;
                            GameCanvas.actionStamp = (int) GameCanvas.clock;
                            this.drawCellAt(GameCanvas.pipeCursorRow, GameCanvas.pipeCursorCol);
                            this.drawTimerGauge(0);
                            this.setState(12);
                        }
                        GameCanvas.moveLocked = true;
                        GameCanvas.moveCooldown = (int) GameCanvas.clock;
                        this.walkPath(0, 0, 4, 6, 3, 1);
                        GameCanvas.boardDirty = true;
                    }
                }
                if (GameCanvas.keyStates[13] < 0) {
                    GameCanvas.hasChanged = false;
                    this.setState(14);
                }
                // Time limit: 50 seconds of running timer ends the round unsolved. The panel
                // warning starts at 25 seconds.
                if (GameCanvas.pipeElapsedTime > 50000 && GameCanvas.pipeStartTime != -1 && GameCanvas.pipeStartTime > 0) {
                    GameCanvas.boardSolved = false;
                    this.setState(12);
                }
                this.drawOverlay();
                return;
            case 11: {
                if (GameCanvas.paused) {
                    // A redraw request rebuilds the scene and skips the rest of the frame.
                    this.redrawRoundEnd();
                    if (!GameCanvas.boardSolved) {
                        this.initWave();
                    }
                    return;
                }
                int choiceShown = 0;
                // actionStamp is taken on the first frame. For a failed round, the choice box
                // appears 2000 ms after it.
                if (!GameCanvas.ready) {
                    GameCanvas.ready = true;
                    GameCanvas.actionStamp = (int) GameCanvas.clock;
                }
                if (GameCanvas.boardSolved) {
                    this.drawPipeScreen(true, true);
                    GameCanvas.graphics.setClip(1, 11, 130, 43);
                    this.queueParticle();
                    this.drawParticles(false, 43, false);
                    if (!GameCanvas.animating) {
                        GameCanvas.animating = true;
                    }
                    if (!GameCanvas.actionPending) {
                        this.scrollSolvedCaption();
                    } else {
                        this.drawCurrentCommand();
                    }
                    // waveTopOffset is set to 10 on every frame that shows the solved result.
                    GameCanvas.waveTopOffset = 10;
                    if (GameCanvas.keyStates[13] < 0) {
                        GameCanvas.hasChanged = false;
                        this.setState(14);
                    }
                } else {
                    this.drawWaveTransition();
                    if (this.elapsedSince(GameCanvas.actionStamp) > 2000) {
                        GameCanvas.moveLocked = false;
                        choiceShown = 1;
                        GameCanvas.graphics.setClip(0, 0, 132, 176);
                        this.drawMenuItem(215, true, 156, 2, GameCanvas.menuCursor, -1, 24, 108, 84, true, 0);
                        // The two-entry choice wraps: up from 0 goes to 1, and down from 1 goes to
                        // 0.
                        if (GameCanvas.keyStates[1] < 0) {
                            GameCanvas.menuCursor--;
                            if (GameCanvas.menuCursor < 0) {
                                GameCanvas.menuCursor = 1;
                            }
                        } else if (GameCanvas.keyStates[2] < 0) {
                            GameCanvas.menuCursor = (GameCanvas.menuCursor + 1) % 2;
                        }
                        this.drawCommandQueue(false, false);
                    }
                }
                GameCanvas.graphics.setClip(0, 0, 132, 176);
                if (GameCanvas.boardSolved) {
                    this.fillRectColored(55, 159, 22, 17, 15850714);
                    this.drawCommandQueue(false, false);
                }
                // Confirm counts only once the choice box is visible, or right away when the board
                // is solved.
                if (GameCanvas.keyStates[5] < 0 && (!GameCanvas.boardSolved && choiceShown != 0 || GameCanvas.boardSolved)) {
                    // Choice 0 after a failed round restarts the board. With pipeStartTime at -1,
                    // the state-10 checks for the timer blink, the progress bar and the 50-second
                    // limit all stay off for the retry.
                    if (!GameCanvas.boardSolved && GameCanvas.menuCursor != 1) {
                        GameCanvas.pipeStartTime = -1;
                        GameCanvas.actionPending = false;
                        this.setState(10);
                        this.clearVisited();
                        this.walkPath(6, 3, 1, 0, 0, 4);
                        this.walkPath(0, 0, 4, 6, 3, 1);
                        this.drawPipeScreen(false, false);
                        this.drawPanel(0, false);
                        this.drawAllCells(false);
                    } else {
                        this.clearCommandQueue();
                        GameCanvas.graphics.translate(-GameCanvas.graphics.getTranslateX(), -GameCanvas.graphics.getTranslateY());
                        this.setState(14);
                    }
                }
                this.drawOverlay();
                return;
            }
            case 12: {
                // State 12 runs for a single frame. It shows the board after startWalker,
                // paints a fixed two-tone strip and moves on to state 13.
                this.startWalker();
                this.walkPath(0, 0, 4, 6, 3, 1);
                this.drawAllCells(false);
                this.drawGrid(GameCanvas.pipeElapsedTime);
                this.eraseProgressBar();
                this.clearCommandQueue();
                this.writeCommandSlot(0, 0, 99, 0, 3);
                this.drawMenuItem(false, 18);
                GameCanvas.animating = false;
                GameCanvas.actionPending = false;
                GameCanvas.panelMeasured = false;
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
                if (GameCanvas.paused) {
                    this.redrawRoundEnd();
                    return;
                }
                if (GameCanvas.boardSolved) {
                    // updateWalker returns true when it is finished. A second fixed strip is
                    // painted before the switch to the result screen.
                    if (this.updateWalker()) {
                        GameCanvas.graphics.setColor(6336728);
                        GameCanvas.graphics.fillRect(14, 50, 4, 13);
                        GameCanvas.graphics.setColor(11591928);
                        GameCanvas.graphics.fillRect(15, 50, 2, 13);
                        this.setState(11);
                    }
                    if (GameCanvas.keyStates[13] < 0) {
                        GameCanvas.hasChanged = false;
                        this.setState(14);
                    }
                } else {
                    this.drawWaveTransition();
                    // A failed round waits on floodDone, which is set outside this method. It
                    // then opens the result screen with choice 0 preselected and the panel marked
                    // for a redraw.
                    if (GameCanvas.floodDone) {
                        GameCanvas.boardSolved = false;
                        GameCanvas.actionStamp = (int) GameCanvas.clock;
                        GameCanvas.menuCursor = 0;
                        GameCanvas.panelSteady = false;
                        this.setState(11);
                    }
                }
                this.drawOverlay();
                return;
            case 14:
                GameCanvas.clearFlag = false;
                // The first frame only draws the loading screen and returns, so the loading screen
                // is visible before the blocking unload below.
                if (!GameCanvas.hasChanged) {
                    GameCanvas.graphics.setClip(0, 0, 132, 176);
                    GameCanvas.loadHeaderDrawn = false;
                    GameCanvas.loadProgress = 1;
                    this.drawLoadingScreen(false, false);
                    GameCanvas.hasChanged = true;
                    return;
                }
                GameCanvas.unloadPhase = 0;
                // unloadStep must eventually set unloadPhase to -1; until it does, this loop holds
                // the frame.
                while (GameCanvas.unloadPhase != -1) {
                    this.unloadStep(false);
                }
                DebugLog.log("AFTER MASSIVE UNLOADING AFTER PIPE GAME");
                this.returnToMap();
                return;
            case 21:
                if (GameCanvas.justResumed) {
                    GameCanvas.hasChanged = false;
                }
                if (this.elapsedSince(GameCanvas.stateStartTime) < 1000) {
                    this.showMessageBox(GloftDEHO.getString(52), true);
                    GameCanvas.hasChanged = false;
                    return;
                }
                if (!GameCanvas.hasChanged) {
                    this.drawDialogPanel(101, 230, 15, 102, 13, 103, true, 9);
                    GameCanvas.hasChanged = true;
                    return;
                }
                if (!GameCanvas.autoPause) {
                    this.loadHudSet();
                    System.gc();
                    GameCanvas.autoPause = true;
                }
                this.drawDialogPanel(101, 230, 15, 102, 13, 103, false, 9);
                if (GameCanvas.keyStates[5] < 0 && GameCanvas.autoPause) {
                    this.setState(22);
                    // Phase 0 of state 22 measures play from lastStateTime, which resuming from the
                    // pause menu also moves forward.
                    GameCanvas.initRun();
                    GameCanvas.lastStateTime = (int) GameCanvas.clock;
                    GameCanvas.clearFlag = false;
                    return;
                }
                break;
            case 22: {
                if (GameCanvas.runPhase == 0) {
                    this.updatePlayer(this.elapsedSince(GameCanvas.lastStateTime));
                    this.updateRunScene(this.elapsedSince(GameCanvas.lastStateTime), true);
                    GameCanvas.graphics.setClip(0, 0, 132, 176);
                    this.drawLives();
                    this.drawTomProgress(this.elapsedSince(GameCanvas.lastStateTime));
                } else if (GameCanvas.runPhase == 1) {
                    GameCanvas.runnerY = 136;
                    GameCanvas.blinkState = true;
                    GameCanvas.graphics.setClip(0, 0, 132, 176);
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 0, 132, 176);
                    this.updateRunScene(GameCanvas.runDuration, false);
                    GameCanvas.graphics.setClip(0, 0, 132, 176);
                    // Phase 1 counts frames. Frames 0 to 40 show the result sprite and text, and
                    // later frames show the message with a confirm prompt.
                    if (GameCanvas.dialogFrame <= 40) {
                        GameCanvas.playerFrame = 9;
                        GameCanvas.chaseTargetFrame = 10;
                        this.drawSprites(GameCanvas.graphics, 26, 3, 0, 176, GameCanvas.hudSprites, true);
                        this.drawBubble(105, 0, 0, true);
                        GameCanvas.scrollEnabled = true;
                        GameCanvas.bubbleHeightKnown = false;
                    } else {
                        GameCanvas.bubbleHeightKnown = false;
                        this.showTextBox(108, 0);
                        if (GameCanvas.keyStates[5] < 0) {
                            GameCanvas.hasChanged = false;
                            this.setState(23);
                        }
                        GameCanvas.fonts[0].drawText(GameCanvas.graphics, GloftDEHO.getString(9), 66, 166, 3, 1, true);
                    }
                    this.drawMenuItem(false, 18);
                    GameCanvas.dialogFrame++;
                } else if (GameCanvas.runPhase == 2) {
                    GameCanvas.runnerY = 136;
                    GameCanvas.blinkState = true;
                    GameCanvas.graphics.setClip(0, 0, 132, 176);
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 0, 132, 176);
                    this.updateRunScene(GameCanvas.runDuration, false);
                    GameCanvas.graphics.setClip(0, 0, 132, 176);
                    // Shake sideways first, then let the figure drop down.
                    if (GameCanvas.dialogFrame <= 2) {
                        // The shake moves -30, +20, -20, +30 pixels over frames 0 to 9 (three,
                        // two, two and three frames of 10 pixels), so chaseTargetY ends where it started.
                        GameCanvas.chaseTargetY -= 10;
                    } else if (GameCanvas.dialogFrame <= 4) {
                        GameCanvas.chaseTargetY += 10;
                    } else if (GameCanvas.dialogFrame <= 6) {
                        GameCanvas.chaseTargetY -= 10;
                    } else if (GameCanvas.dialogFrame <= 9) {
                        GameCanvas.chaseTargetY += 10;
                    } else if (GameCanvas.chaseTargetX <= 142) {
                        GameCanvas.chaseTargetX += 4;
                    } else if (GameCanvas.dialogFrame <= 50) {
                        GameCanvas.playerFrame = 9;
                        GameCanvas.chaseTargetFrame = 10;
                        this.drawSprites(GameCanvas.graphics, 26, 4, 0, 176, GameCanvas.hudSprites, true);
                        this.drawBubble(106, 0, 0, true);
                        GameCanvas.bubbleHeightKnown = false;
                    } else {
                        this.showTextBox(107, 0);
                        if (GameCanvas.keyStates[5] < 0) {
                            GameCanvas.hasChanged = false;
                            this.setState(23);
                        }
                        GameCanvas.fonts[0].drawText(GameCanvas.graphics, GloftDEHO.getString(9), 66, 166, 3, 1, true);
                    }
                    this.drawMenuItem(false, 18);
                    GameCanvas.dialogFrame++;
                }
                if (GameCanvas.scrollEnabled) {
                    this.queueParticle();
                    this.drawParticles(true, 176, true);
                }
                if (GameCanvas.keyStates[13] < 0) {
                    GameCanvas.hasChanged = false;
                    this.setState(14);
                    return;
                }
                break;
            }
            case 23:
                GameCanvas.clearFlag = false;
                if (!GameCanvas.hasChanged) {
                    GameCanvas.graphics.setClip(0, 0, 132, 176);
                    GameCanvas.loadHeaderDrawn = false;
                    GameCanvas.loadProgress = 0;
                    this.drawLoadingScreen(false, false);
                    GameCanvas.hasChanged = true;
                    return;
                }
                // State 23 runs updateSlideIn before unloading, as state 60 does.
                this.updateSlideIn();
                GameCanvas.unloadPhase = 0;
                while (GameCanvas.unloadPhase != -1) {
                    this.unloadStep(false);
                }
                DebugLog.log("AFTER MASSIVE UNLOADING AFTER TOM GAME");
                this.returnToMap();
                return;
            case 29:
                GameCanvas.headerTextId = -1;
                // States 29 and 30 spend one frame starting a transition, in direction 1 or -1.
                // States 31 and 32 then step it until drawReady.
                this.resetWave(1);
                if (!GameCanvas.drawReady) {
                    this.drawWave(1);
                }
                this.drawTopBar(true, false);
                this.drawFrame(true);
                this.setState(31);
                return;
            case 30:
                this.resetWave(-1);
                GameCanvas.needsBottomPanel = false;
                GameCanvas.riseStarted = false;
                if (!GameCanvas.ready) {
                    GameCanvas.ready = true;
                    GameData.paintMap(GameCanvas.graphics);
                }
                if (!GameCanvas.drawReady) {
                    this.drawWave(-1);
                }
                GameCanvas.headerExtra = 0;
                this.drawTopBar(true, GameCanvas.fadeOut);
                this.drawFrame(true);
                this.setState(32);
                return;
            case 31:
                if (!GameCanvas.drawReady) {
                    this.drawWave(1);
                    // While the transition runs, the top bar is redrawn clipped to the right half
                    // of the 14-pixel strip, and the frame to the left half.
                    GameCanvas.graphics.setClip(66, 0, 66, 14);
                    this.drawTopBar(false, GameCanvas.fadeOut);
                    GameCanvas.graphics.setClip(0, 0, 66, 14);
                    this.drawFrame(false);
                    return;
                }
                // stateStartTime is stamped here. States 9 and 21 count their 1000 ms message from
                // it.
                GameCanvas.stateStartTime = (int) GameCanvas.clock;
                GameCanvas.headerExtra = 0;
                this.setState(GameCanvas.hintValue);
                return;
            case 32:
                if (!GameCanvas.ready) {
                    GameCanvas.ready = true;
                    GameData.paintMap(GameCanvas.graphics);
                }
                if (!GameCanvas.drawReady) {
                    this.drawWave(-1);
                    GameCanvas.graphics.setClip(66, 0, 66, 14);
                    this.drawTopBar(false, GameCanvas.fadeOut);
                    GameCanvas.graphics.setClip(0, 0, 66, 14);
                    this.drawFrame(false);
                    return;
                }
                GameCanvas.graphics.setClip(0, 14, 132, 148);
                this.setState(GameCanvas.hintValue);
                GameCanvas.isReturning = false;
                GameCanvas.ready = false;
                // When the transition completes, subState takes menuIconId and nextState is
                // cleared to -1.
                GameCanvas.subState = GameCanvas.menuIconId;
                GameCanvas.nextState = -1;
                GameCanvas.fadeTime = (int) GameCanvas.clock;
                GameCanvas.hasChanged = false;
                return;
            case 44:
                // A type 10 cell (screen 75) has no event of its own: the move ends there, and the
                // board goes on to the end of the turn the way screen 157 leaves state 45.
                this.drawFrame(true);
                this.setState(8);
                GameCanvas.dialogTimer = (int) GameCanvas.clock;
                GameCanvas.subState = 53;
                GameCanvas.nextState = -1;
                GameCanvas.ready = false;
                return;
            case 45: {
                // cpuControlled is indexed by turnPlayer - 1, so turnPlayer must be 1 or more.
                boolean autoMode = GameCanvas.cpuControlled[GameCanvas.turnPlayer - 1];
                switch (GameCanvas.subState) {
                    case 156: {
                        if (!GameCanvas.ready) {
                            GameCanvas.bubbleHeightKnown = false;
                            GameCanvas.panelMeasured = false;
                            GameCanvas.ready = true;
                            GameCanvas.menuCursor = 0;
                            this.setToggle(true);
                            GameCanvas.chargeTime = (int) GameCanvas.clock;
                            GameCanvas.choiceIndex = -1;
                        }
                        GameData.paintMap(GameCanvas.graphics);
                        GameCanvas.graphics.setClip(0, 0, 132, 176);
                        this.drawTopBar(true, GameCanvas.fadeOut);
                        this.drawFrame(true);
                        if (GameCanvas.cpuControlled[GameCanvas.turnPlayer - 1]) {
                            this.fillRectColored(0, 14, 132, 15, 0);
                            this.fillRectColored(0, 147, 132, 15, 0);
                            this.setLetterboxInset();
                        }
                        this.drawActors();
                        this.drawMoneyCounter(GameCanvas.turnPlayer, true);
                        this.drawUnit(GameCanvas.turnPlayer, 0, 0, GameCanvas.cpuControlled[GameCanvas.turnPlayer - 1], true,
                                GameCanvas.cpuControlled[GameCanvas.turnPlayer - 1]);
                        if (!GameCanvas.cpuControlled[GameCanvas.turnPlayer - 1] && GameCanvas.keyStates[14] >= 0) {
                            this.drawHint(false);
                        }
                        boolean confirmed = false;
                        int cancelled = 0;
                        // In scripted mode the cursor walks toward choiceIndex one step per 500 ms
                        // tick and confirms on the tick where they match. Example: choice 0 and
                        // choiceIndex 3 take three moves and confirm at about 2000 ms. An
                        // choiceIndex still at -1 on a tick cancels.
                        if (autoMode) {
                            if (GameCanvas.choiceIndex == -1) {
                                this.pickCpuChoice(true, true, true);
                                GameCanvas.cameraLocked = false;
                            }
                            // Scripted dialogs move the cursor one step every half second.
                            if ((int) (GameCanvas.clock - GameCanvas.chargeTime) >= 500) {
                                if (GameCanvas.choiceIndex == -1) {
                                    cancelled = 1;
                                } else if (GameCanvas.choiceIndex > GameCanvas.menuCursor) {
                                    GameCanvas.menuCursor++;
                                } else if (GameCanvas.choiceIndex < GameCanvas.menuCursor) {
                                    GameCanvas.menuCursor--;
                                } else {
                                    confirmed = true;
                                }
                                GameCanvas.chargeTime = (int) GameCanvas.clock;
                            }
                        } else if (GameCanvas.keyStates[1] < 0 && GameCanvas.menuCursor > 0) {
                            GameCanvas.menuCursor--;
                        } else if (GameCanvas.keyStates[2] < 0 && GameCanvas.menuCursor < 5) {
                            GameCanvas.menuCursor++;
                        } else {
                            confirmed = GameCanvas.keyStates[5] < 0;
                            cancelled = GameCanvas.keyStates[13] < 0 ? 1 : 0;
                        }
                        if (confirmed) {
                            int closeDialog = 1;
                            // A cost of -1 shows the notice and keeps the dialog open.
                            if (this.getPrice(GameCanvas.turnPlayer, GameCanvas.menuCursor) == -1) {
                                GameCanvas.blocked = true;
                                GameCanvas.blockTime = (int) GameCanvas.clock;
                                closeDialog = 0;
                            } else {
                                switch (GameCanvas.menuCursor) {
                                    case 0:
                                        this.setState(8);
                                        GameCanvas.landedCellType = 1;
                                        GameCanvas.ready = false;
                                        GameCanvas.debugOverlay = true;
                                        GameCanvas.subState = 55;
                                        GameCanvas.nextState = 55;
                                        this.damageUnit(GameCanvas.turnPlayer, 10, false);
                                        break;
                                    case 1:
                                        this.giveCard(4, false);
                                        GameCanvas.alarmOn = true;
                                        this.setState(8);
                                        GameCanvas.subState = 64;
                                        GameCanvas.ready = false;
                                        this.damageUnit(GameCanvas.turnPlayer, 15, true);
                                        break;
                                    case 2:
                                        // Choices 2 and 4 need the partner actor in state 0.
                                        // Otherwise the dialog stays open, and no notice is shown.
                                        if (GameCanvas.units[GameCanvas.opponentIndex].phase == 0) {
                                            this.setActorAction(GameCanvas.opponentIndex, 20);
                                            this.setState(46);
                                            GameCanvas.subState = 17;
                                            GameCanvas.ready = false;
                                            GameCanvas.units[GameCanvas.opponentIndex].dying = true;
                                            GameCanvas.units[GameCanvas.opponentIndex].activeEffect = 8;
                                            GameCanvas.units[GameCanvas.opponentIndex].cardIcon = 3;
                                            // onExitType and onExitState name state 45,
                                            // screen 157 as the place to come back to.
                                            GameCanvas.onExitType = 45;
                                            GameCanvas.onExitState = 157;
                                            this.damageUnit(GameCanvas.turnPlayer, 20, true);
                                            break;
                                        }
                                        closeDialog = 0;
                                        break;
                                    case 3:
                                        this.prepareEvent(5, 0);
                                        this.setState(46);
                                        GameCanvas.subState = 22;
                                        GameCanvas.ready = false;
                                        GameCanvas.onExitType = 45;
                                        GameCanvas.onExitState = 157;
                                        this.damageUnit(GameCanvas.turnPlayer, 25, true);
                                        break;
                                    case 4:
                                        if (GameCanvas.units[GameCanvas.opponentIndex].phase == 0) {
                                            this.setState(46);
                                            GameCanvas.subState = 170;
                                            GameCanvas.ready = false;
                                            GameCanvas.onExitType = 45;
                                            GameCanvas.onExitState = 157;
                                            this.damageUnit(GameCanvas.turnPlayer, 30, true);
                                            break;
                                        }
                                        closeDialog = 0;
                                        break;
                                    case 5:
                                        GameCanvas.subState = 157;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (closeDialog != 0) {
                                this.closeDialog();
                            }
                        } else if (cancelled != 0) {
                            GameCanvas.subState = 157;
                        }
                        this.drawPurchase(confirmed);
                        return;
                    }
                    case 157:
                        // Screen 157 takes two frames: closeDialog runs on the first, and the
                        // return to state 8 on the second.
                        if (!GameCanvas.ready) {
                            GameCanvas.ready = true;
                            this.closeDialog();
                            return;
                        }
                        this.drawFrame(true);
                        this.setState(8);
                        GameCanvas.dialogTimer = (int) GameCanvas.clock;
                        GameCanvas.subState = 53;
                        GameCanvas.ready = false;
                        return;
                    default:
                        return;
                }
            }
            case 48:
                switch (GameCanvas.subState) {
                    case 101:
                        if (!GameCanvas.ready) {
                            GameCanvas.graphics.setClip(0, 0, 132, 176);
                            this.fillRectColored(0, 0, 132, 176, 0);
                            GameCanvas.graphics.drawImage(GameCanvas.images[0], 66, 88, 3);
                            if (GameCanvas.bars != null) {
                                GameCanvas.bars = null;
                            }
                            GameCanvas.bars = new Font[13];
                            GloftDEHO.loadSpriteSet("/27", 0, false);
                            GloftDEHO.loadSpriteFrames("/27", 3, 1, true);
                            GameCanvas.lastPressTime = (int) GameCanvas.clock;
                            GameCanvas.ready = false;
                            GameCanvas.frameCounter = 0;
                            GameCanvas.showLoadBar = false;
                            GameCanvas.newRecord = true;
                            GameCanvas.subState = 102;
                        }
                        break;
                    case 102:
                        if (GameCanvas.justResumed && GameCanvas.showLoadBar) {
                            GameCanvas.loadHeaderDrawn = true;
                        }
                        try {
                            // Menu loading is spread over frames, one step per frame. frameCounter++
                            // sits inside the try, so a step that throws is tried again on the
                            // next frame rather than skipped.
                            switch (GameCanvas.frameCounter) {
                                case 0:
                                    this.loadMapSet();
                                    this.loadFont(0, 4);
                                    this.buildGlyphMap(0, GameCanvas.fonts[0]);
                                    break;
                                case 1:
                                    this.loadImage("/6", 2, false);
                                    if (GameCanvas.colorBuf != null) {
                                        GameCanvas.colorBuf = null;
                                    }
                                    GameCanvas.colorBuf = new int[3];
                                    if (GameCanvas.fastLoad) {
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
                                    GameCanvas.cellRow = 0;
                                    DebugLog.log("MAIN MENU LOAD ENDED");
                                    break;
                                default:
                                    break;
                            }
                            GameCanvas.frameCounter++;
                        } catch (Exception ex) {}
                        if (GameCanvas.showLoadBar) {
                            // Integer progress: frameCounter 1 gives 100 * 1 / 2 / 10 = 5, and
                            // frameCounter 2 gives 10.
                            GameCanvas.loadProgress = 100 * GameCanvas.frameCounter / 2 / 10;
                            GameCanvas.graphics.setClip(0, 0, 132, 176);
                            this.drawLoadingScreen(false, false);
                        } else if (GameCanvas.justResumed) {
                            GameCanvas.graphics.setClip(0, 0, 132, 176);
                            this.fillRectColored(0, 0, 132, 176, 0);
                            GameCanvas.graphics.drawImage(GameCanvas.images[0], 66, 88, 3);
                        }
                        // frameCounter reaches 3 one frame after the last real step. With the splash
                        // on, this screen also stays until 3000 ms have passed since lastPressTime.
                        if (GameCanvas.frameCounter >= 3 && (!GameCanvas.fastLoad || GameCanvas.clock - GameCanvas.lastPressTime >= 3000L)) {
                            GameCanvas.ready = false;
                            if (GameCanvas.fastLoad) {
                                GameCanvas.subState = 160;
                                GameCanvas.chargeTime = (int) GameCanvas.clock;
                            } else {
                                GameCanvas.subState = GameCanvas.nextState;
                                if (GameCanvas.subState == 106) {
                                    this.playSoundIfEnabled(0, 0, 1);
                                }
                                if (GameCanvas.subState == 109) {
                                    this.updateProgress();
                                }
                            }
                        }
                        GameCanvas.clearFlag = false;
                        break;
                    case 103:
                        if (GameCanvas.justResumed) {
                            GameCanvas.ready = false;
                        }
                        if (!GameCanvas.ready) {
                            this.fillRectColored(0, 0, 132, 176, 0);
                            GameCanvas.fonts[0].drawText(GameCanvas.graphics, GloftDEHO.getText(1, 1), 66, 38, 3, 1, true);
                            // Highlight x is 132 * (1 + menuIndex) / 3 - 2, which is 42 for entry
                            // 0 and 86 for entry 1, next to the labels centred at 44 and 88.
                            GameCanvas.graphics.drawImage(GameCanvas.images[2], 132 * (1 + GameCanvas.cellRow) / 3 - 2, 159, 10);
                            GameCanvas.fonts[0].drawText(GameCanvas.graphics, GloftDEHO.getText(2, 1), 44, 161, 3, 1,
                                    GameCanvas.cellRow == 0);
                            GameCanvas.fonts[0].drawText(GameCanvas.graphics, GloftDEHO.getText(3, 1), 88, 161, 3, 1,
                                    GameCanvas.cellRow == 1);
                            GameCanvas.ready = true;
                            GameCanvas.flushScreen();
                        }
                        // Left or right toggles between the two entries. Key 5 or 14 takes the
                        // choice, and entry 0 turns sound on.
                        if (GameCanvas.keyStates[3] < 0 || GameCanvas.keyStates[4] < 0) {
                            GameCanvas.cellRow = (byte) ((GameCanvas.cellRow + 1) % 2);
                            GameCanvas.ready = false;
                        }
                        if (GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[14] >= 0) {
                            break;
                        }
                        this.setToggle(true);
                        GameCanvas.soundEnabled = GameCanvas.cellRow == 0;
                        this.playSoundIfEnabled(0, 0, 1);
                        GameCanvas.ready = false;
                        GameCanvas.subState = 104;
                        break;
                    case 104: {
                        if (!GameCanvas.ready) {
                            this.setToggle(true);
                            GameCanvas.ready = true;
                        }
                        GameCanvas.graphics.setClip(0, 0, 132, 176);
                        this.setPalettePage(2, 0, GameCanvas.bars);
                        this.drawSprites(GameCanvas.graphics, 71, 0, 0, 0, GameCanvas.hudSprites, true);
                        // + binds tighter than &, so the mask applies to metrics[0] plus 2.
                        // Example: a metrics[0] of 10 gives a line height of 12.
                        int lineHeight = 2 + GameCanvas.fonts[0].metrics[0] & 0xff;
                        GameCanvas.graphics.setClip(0, 0, 132, 176);
                        this.drawSprites(GameCanvas.graphics, 69, 0, 66, 78, GameCanvas.hudSprites, true);
                        GameCanvas.fullScreenRequested = false;
                        // Until a confirm or cancel key is pressed, the prompt blinks on a 500 ms
                        // timer.
                        if (GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[13] >= 0) {
                            this.toggleByTimer(500);
                        } else {
                            GameCanvas.blinkState = false;
                            GameCanvas.ready = false;
                            GameCanvas.subState = 105;
                        }
                        if (GameCanvas.blinkState) {
                            this.fillRectColored(33, 123, 66, lineHeight, 0);
                            GameCanvas.fonts[0].drawText(GameCanvas.graphics, GloftDEHO.getText(5, 1), 66, 134, 33, 1, true);
                        }
                        break;
                    }
                    case 105:
                        if (!GameCanvas.ready) {
                            GameCanvas.menuCursor = 0;
                            GameCanvas.lastPressTime = (int) GameCanvas.clock;
                            GameCanvas.ready = true;
                            break;
                        }
                        GameCanvas.graphics.setClip(0, 71, 132, 35);
                        this.setPalettePage(2, 0, GameCanvas.bars);
                        this.drawSprites(GameCanvas.graphics, 71, 0, 0, 0, GameCanvas.hudSprites, true);
                        GameCanvas.graphics.setClip(0, 0, 132, 176);
                        if (this.isReady(false)) {
                            // The menu opens on entry 1 when progress[0] is 2 or more, and on
                            // entry 0 otherwise.
                            if (GameCanvas.levelRanks[0] >= 2) {
                                GameCanvas.cellRow = 1;
                            } else {
                                GameCanvas.cellRow = 0;
                            }
                            GameCanvas.panelHidden = false;
                            GameCanvas.rowMoveHandled = true;
                            GameCanvas.ready = false;
                            GameCanvas.subState = 106;
                            this.playSoundIfEnabled(0, 0, 1);
                        }
                        break;
                    case 106: {
                        if (GameCanvas.justResumed) {
                            GameCanvas.ready = false;
                        }
                        if (!GameCanvas.ready) {
                            GameCanvas.flushScreen();
                            GameCanvas.graphics.setClip(0, 0, 132, 176);
                            GameCanvas.fullScreenRequested = true;
                            GameCanvas.ready = true;
                        } else {
                            GameCanvas.graphics.setClip(0, 35, 132, 176);
                        }
                        int hasSave = GameCanvas.levelRanks[0] >= 2 ? 1 : 0;
                        int nextScreen = -1;
                        this.drawSprites(GameCanvas.graphics, 71, 0, 0, 0, GameCanvas.hudSprites, true);
                        // Entries that are not available are skipped while moving through the menu.
                        if (GameCanvas.keyStates[1] < 0) {
                            // Up skips entry 2 and then entry 1, in that order, so one press can
                            // pass both. From 3 with neither available, the cursor lands on 0.
                            // Down checks them in the reverse order. Both ends clamp, at 0 and 6,
                            // without wrapping.
                            GameCanvas.cellRow--;
                            if (!GloftDEHO.moreGamesEnabled && GameCanvas.cellRow == 2) {
                                GameCanvas.cellRow--;
                            }
                            if (hasSave == 0 && GameCanvas.cellRow == 1) {
                                GameCanvas.cellRow--;
                            }
                            if (GameCanvas.cellRow < 0) {
                                GameCanvas.cellRow = 0;
                            }
                        } else if (GameCanvas.keyStates[2] < 0) {
                            GameCanvas.cellRow++;
                            if (hasSave == 0 && GameCanvas.cellRow == 1) {
                                GameCanvas.cellRow++;
                            }
                            if (!GloftDEHO.moreGamesEnabled && GameCanvas.cellRow == 2) {
                                GameCanvas.cellRow++;
                            }
                            if (GameCanvas.cellRow > 6) {
                                GameCanvas.cellRow = 6;
                            }
                        } else if (GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[13] < 0) {
                            switch (GameCanvas.cellRow) {
                                case 0:
                                    // With progress[0] at 2 or more, a new game asks for
                                    // confirmation on screen 165. nextState 0 there means starting
                                    // over instead of quitting.
                                    if (GameCanvas.levelRanks[0] >= 2) {
                                        GameCanvas.menuCursor = 1;
                                        GameCanvas.ready = false;
                                        GameCanvas.subState = 165;
                                        GameCanvas.nextState = 0;
                                    } else {
                                        // Without a stored game, the new game starts at once:
                                        // score and level reset, the loading screen is drawn, and
                                        // resources are released before state 6.
                                        if (!this.checkStoredGame()) {
                                            GameCanvas.finished = false;
                                            GameCanvas.cursorCol = 0;
                                            GameData.level = 0;
                                            GameCanvas.frameCounter = 0;
                                            GameCanvas.loadHeaderDrawn = false;
                                            GameCanvas.graphics.setClip(0, 0, 132, 176);
                                            GameCanvas.loadProgress = 0;
                                            this.drawLoadingScreen(true, true);
                                            GameCanvas.loadHeaderDrawn = false;
                                            GloftDEHO.releaseResources();
                                            System.gc();
                                            System.gc();
                                            this.setState(6);
                                            return;
                                        }
                                        GameCanvas.menuChoice = 0;
                                        nextScreen = 172;
                                    }
                                    GameCanvas.finished = false;
                                    break;
                                case 1:
                                    if (this.checkStoredGame()) {
                                        GameCanvas.menuChoice = 1;
                                        nextScreen = 172;
                                        break;
                                    }
                                    GameCanvas.finished = false;
                                    nextScreen = 109;
                                    // Going to the level list first unlocks the episodes whose
                                    // links are done. Score and rank come from recordBuffer[7] and
                                    // recordBuffer[6] unless this is the first load.
                                    this.unlockReadyLevels();
                                    if (!GameCanvas.newRecord) {
                                        GameCanvas.baseScore = GameCanvas.scoreTable[7];
                                        GameCanvas.bonusLevel = GameCanvas.scoreTable[6];
                                    }
                                    break;
                                case 2:
                                    if (GloftDEHO.moreGamesEnabled) {
                                        // More-games replaces the title and menu sprite arrays
                                        // with empty ones of the same sizes before handing over to
                                        // screen 158.
                                        if (GameCanvas.bars != null) {
                                            GameCanvas.bars = null;
                                        }
                                        GameCanvas.bars = new Font[13];
                                        if (GameCanvas.hudSprites != null) {
                                            GameCanvas.hudSprites = null;
                                        }
                                        GameCanvas.hudSprites = new Sprite[74];
                                        GloftDEHO.startMoreGames(GloftDEHO.getString(96), 0);
                                        GameCanvas.subState = 158;
                                        GameCanvas.stepLatched = true;
                                        GloftDEHO.releaseResources();
                                        System.gc();
                                    }
                                    break;
                                case 3:
                                    nextScreen = 110;
                                    break;
                                case 4:
                                    nextScreen = 112;
                                    GameCanvas.listDirty = true;
                                    break;
                                case 5:
                                    nextScreen = 111;
                                    break;
                                // Entry 6 opens the same confirm screen with nextState -1, where
                                // yes ends the application.
                                case 6:
                                    GameCanvas.ready = false;
                                    GameCanvas.menuCursor = 1;
                                    GameCanvas.subState = 165;
                                    GameCanvas.nextState = -1;
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Screen 158 draws itself, so the main menu options are not drawn over it.
                        if (GameCanvas.subState != 158) {
                            this.drawOptions(GameCanvas.fullScreenRequested);
                        }
                        if (GameCanvas.fullScreenRequested) {
                            GameCanvas.fullScreenRequested = false;
                        }
                        if (nextScreen != -1) {
                            GameCanvas.ready = false;
                            GameCanvas.subState = nextScreen;
                            // Leaving the main menu stops sound slot 0, except when going to
                            // options (110).
                            if (GameCanvas.soundEnabled && GameCanvas.subState != 110) {
                                GloftDEHO.stopSound(0);
                                System.gc();
                            }
                            if (GameCanvas.subState == 109) {
                                // The level list frees font pages 2 and 3 before it is built.
                                GameCanvas.fonts[0].pageImages[2] = null;
                                GameCanvas.fonts[0].pageImages[3] = null;
                                System.gc();
                                this.updateProgress();
                            }
                            GameCanvas.lastPressTime = (int) GameCanvas.clock;
                        }
                        break;
                    }
                    case 108:
                        // Screen 108 returns to the main menu over two frames: the black wait
                        // screen (clearScreen) is shown first, then the font is reloaded and
                        // screen 106 is set.
                        if (!GameCanvas.ready) {
                            GameCanvas.lastPressTime = (int) GameCanvas.clock;
                            GameCanvas.ready = true;
                            this.clearScreen();
                            break;
                        }
                        if (GameCanvas.levelRanks[0] >= 2) {
                            GameCanvas.cellRow = 1;
                        } else {
                            GameCanvas.cellRow = 0;
                        }
                        this.loadFont(0, 4);
                        this.buildGlyphMap(0, GameCanvas.fonts[0]);
                        GameCanvas.ready = false;
                        GameCanvas.fullScreenRequested = true;
                        GameCanvas.subState = 106;
                        this.playSoundIfEnabled(0, 0, 1);
                        break;
                    case 109:
                        if (!GameCanvas.ready) {
                            this.setToggle(true);
                            GameCanvas.blinkStart = 0;
                            GameCanvas.redrawAll = true;
                            GameCanvas.ready = true;
                            this.selectFirstCell();
                        }
                        if (GameCanvas.keyStates[14] < 0) {
                            GameCanvas.menuReady = false;
                            GameCanvas.ready = false;
                            GameCanvas.subState = 108;
                        }
                        // handleRankMenu returns true once a level is chosen, and loading then
                        // starts in state 6.
                        if (this.handleRankMenu(true, -1, false)) {
                            GameCanvas.frameCounter = 0;
                            GameCanvas.loadHeaderDrawn = false;
                            this.setState(6);
                        }
                        break;
                    case 110:
                        if (!GameCanvas.ready) {
                            GameCanvas.menuPick = 0;
                            GameCanvas.scrollRow = 0;
                            GameCanvas.ready = true;
                        }
                        this.drawSettingsPage();
                        if (GameCanvas.keyStates[14] < 0) {
                            this.clearScreen();
                            GameCanvas.menuReady = false;
                            GameCanvas.ready = false;
                            GameCanvas.subState = 108;
                        }
                        break;
                    case 111:
                        if (!GameCanvas.ready) {
                            GameCanvas.ready = true;
                            GameCanvas.creditPage = 47;
                            GameCanvas.lastPressTime = (int) GameCanvas.clock;
                            GameCanvas.menuReady = false;
                        }
                        this.drawCredits();
                        if (GameCanvas.keyStates[14] < 0) {
                            this.clearScreen();
                            GameCanvas.menuReady = false;
                            GameCanvas.ready = false;
                            GameCanvas.subState = 108;
                        }
                        break;
                    case 112:
                        if (!GameCanvas.ready) {
                            GameCanvas.menuPick = 0;
                            GameCanvas.scrollRow = 0;
                            GameCanvas.ready = true;
                        }
                        this.drawHelpPages();
                        if (GameCanvas.keyStates[14] < 0) {
                            this.clearScreen();
                            GameCanvas.menuReady = false;
                            GameCanvas.ready = false;
                            GameCanvas.subState = 108;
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
                            GameCanvas.ready = false;
                            GameCanvas.subState = 105;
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
                        if (GameCanvas.clock - GameCanvas.chargeTime < 3000L
                                && (GameCanvas.keyStates[5] >= 0 || GameCanvas.clock - GameCanvas.chargeTime < 1000L)) {
                            break;
                        }
                        GameCanvas.chargeTime = (int) GameCanvas.clock;
                        GameCanvas.subState = 161;
                        GameCanvas.flushScreen();
                        break;
                    case 161:
                        this.fillRectColored(0, 0, 132, 176, 0);
                        GameCanvas.fonts[0].drawText(GameCanvas.graphics,
                                this.wrapText(0, GloftDEHO.getText(46, 1), 116, false), 66, 88, 3, 1, false);
                        if (GameCanvas.clock - GameCanvas.chargeTime < 3000L
                                && (GameCanvas.keyStates[5] >= 0 || GameCanvas.clock - GameCanvas.chargeTime < 1000L)) {
                            break;
                        }
                        // The splash images are dropped once both pages have been shown.
                        GameCanvas.images[0] = null;
                        GameCanvas.images[3] = null;
                        GameCanvas.images[4] = null;
                        GameCanvas.subState = 103;
                        GameCanvas.ready = false;
                        GameCanvas.cellRow = 1;
                        GameCanvas.flushScreen();
                        break;
                    case 162:
                        GameCanvas.pickIndex = -1;
                        this.unlockReadyLevels();
                        // When unlockReadyLevels unlocks nothing, pickIndex stays -1 and the level
                        // list opens directly. Otherwise the unlock pages are shown first.
                        if (GameCanvas.pickIndex != -1) {
                            GameCanvas.itemIndex = 2;
                            GameCanvas.actionDone = false;
                            this.resetSpriteFrame(35);
                            GameCanvas.subState = 163;
                        } else {
                            this.updateProgress();
                            GameCanvas.subState = 109;
                        }
                        GameCanvas.ready = false;
                        break;
                    case 163: {
                        this.handleRankMenu(GameCanvas.ready, GameCanvas.unlockCodes[GameCanvas.pickSlot], false);
                        this.drawBanner(GameCanvas.itemIndex, 103, 17);
                        this.fillRectColored(0, 62, 132, 2, 16777215);
                        if (GameCanvas.ready) {
                            GameCanvas.fonts[0].drawText(GameCanvas.graphics,
                                    this.wrapText(0, GloftDEHO.getText(7, 1), 96, false), 35, 55, 6, 0, false);
                        }
                        if (!GameCanvas.ready) {
                            if (this.isSpriteDone(35)) {
                                GameCanvas.ready = true;
                                GameCanvas.itemIndex = 0;
                                GameCanvas.lastPressTime = (int) GameCanvas.clock;
                                if (!GameCanvas.actionDone) {
                                    GameCanvas.actionDone = true;
                                    this.playSoundIfEnabled(6, 0, 1);
                                }
                            }
                            break;
                        }
                        if (GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[13] >= 0) {
                            break;
                        }
                        // unlockCodes has 5 entries. Paging stops after the last one or at the
                        // first zero entry.
                        GameCanvas.pickSlot++;
                        if (GameCanvas.pickSlot > GameCanvas.unlockCodes.length - 1
                                || GameCanvas.unlockCodes[GameCanvas.pickSlot] == 0) {
                            this.updateProgress();
                            GameCanvas.subState = 109;
                        }
                        GameCanvas.ready = false;
                        break;
                    }
                    case 165:
                        if (GameCanvas.justResumed) {
                            GameCanvas.ready = false;
                            GameCanvas.menuCursor = 1;
                        }
                        if (!GameCanvas.ready) {
                            GameCanvas.ready = true;
                            GameCanvas.fullScreenRequested = true;
                        }
                        this.drawExitConfirm();
                        // choice defaults to 1, and only choice 0 acts.
                        if (GameCanvas.keyStates[5] < 0) {
                            if (GameCanvas.menuCursor == 0) {
                                // nextState -1 means quit. Any other value starts a new game with
                                // progress reset.
                                if (GameCanvas.nextState != -1) {
                                    GameCanvas.cursorCol = 0;
                                    GameData.level = 0;
                                    GameCanvas.frameCounter = 0;
                                    GameCanvas.loadHeaderDrawn = false;
                                    GameCanvas.graphics.setClip(0, 0, 132, 176);
                                    GameCanvas.loadProgress = 0;
                                    this.drawLoadingScreen(true, true);
                                    GameCanvas.loadHeaderDrawn = false;
                                    GloftDEHO.releaseResources();
                                    System.gc();
                                    this.resetSaveData();
                                    System.gc();
                                    System.gc();
                                    GameCanvas.state = 6;
                                    return;
                                }
                                GloftDEHO.instance.destroyApp(true);
                                break;
                            }
                            GameCanvas.ready = false;
                            GameCanvas.subState = 108;
                        }
                        break;
                    case 169: {
                        if (!GameCanvas.ready) {
                            GameCanvas.pickIndex = GameData.level;
                            this.showLevel(GameCanvas.pickIndex + 1);
                            GameCanvas.ready = true;
                            GameCanvas.flashing = false;
                            GameCanvas.lastTick = (int) GameCanvas.clock;
                            GameCanvas.panelHidden = false;
                            GameCanvas.rowMoveHandled = true;
                            GameCanvas.flashDone = false;
                            this.clearCommandQueue();
                        }
                        this.handleRankMenu(GameCanvas.ready, GameCanvas.pickIndex + 1, true);
                        // The same text is drawn twice, one pixel apart, as shadow and face.
                        GameCanvas.fonts[0].drawText(GameCanvas.graphics, GloftDEHO.getString(297), 67, 50, 17, 0, true);
                        GameCanvas.fonts[0].drawText(GameCanvas.graphics, GloftDEHO.getString(297), 66, 49, 17, 1, true);
                        // Leaving needs both flashDone, which is set outside this method,
                        // and a confirm or cancel press.
                        if (GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[13] >= 0 || !GameCanvas.flashDone) {
                            break;
                        }
                        GameCanvas.subState = 162;
                        break;
                    }
                    case 172:
                        if (GameCanvas.justResumed) {
                            GameCanvas.ready = false;
                            GameCanvas.menuCursor = 1;
                        }
                        if (!GameCanvas.ready) {
                            GameCanvas.ready = true;
                            GameCanvas.fullScreenRequested = true;
                        }
                        this.showConfirmDialog(316);
                        if (GameCanvas.keyStates[5] < 0) {
                            if (GameCanvas.menuCursor == 0) {
                                // Choice 0 continues the stored game. Any other choice clears the
                                // game state and goes on by menuChoice: 1 leads to the level
                                // list, and anything else to a new game from level 0.
                                GameCanvas.finished = true;
                                GameCanvas.frameCounter = 0;
                                GameCanvas.loadHeaderDrawn = false;
                                this.setState(6);
                                break;
                            }
                            this.clearStoredGame();
                            GameCanvas.finished = false;
                            if (GameCanvas.menuChoice == 1) {
                                GameCanvas.ready = false;
                                GameCanvas.subState = 109;
                                this.unlockReadyLevels();
                                if (!GameCanvas.newRecord) {
                                    GameCanvas.baseScore = GameCanvas.scoreTable[7];
                                    GameCanvas.bonusLevel = GameCanvas.scoreTable[6];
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
                                this.updateProgress();
                                GameCanvas.lastPressTime = (int) GameCanvas.clock;
                                break;
                            }
                            GameCanvas.cursorCol = 0;
                            GameData.level = 0;
                            GameCanvas.frameCounter = 0;
                            GameCanvas.loadHeaderDrawn = false;
                            GameCanvas.graphics.setClip(0, 0, 132, 176);
                            GameCanvas.loadProgress = 0;
                            this.drawLoadingScreen(true, true);
                            GameCanvas.loadHeaderDrawn = false;
                            GloftDEHO.releaseResources();
                            System.gc();
                            this.setState(6);
                        }
                        break;
                    default:
                        break;
                }
                this.drawPageTitle();
                // Key sequence on the menus that opens the level select screen.
                if (GameCanvas.keyStates[1] < 0 && GameCanvas.cheatStep == 0 || GameCanvas.keyStates[6] < 0 && GameCanvas.cheatStep == 1
                        || GameCanvas.keyStates[6] < 0 && GameCanvas.cheatStep == 2 || GameCanvas.keyStates[4] < 0 && GameCanvas.cheatStep == 3
                        || GameCanvas.keyStates[2] < 0 && GameCanvas.cheatStep == 4 || GameCanvas.keyStates[6] < 0 && GameCanvas.cheatStep == 5) {
                    // The sequence is keys 1, 6, 6, 4, 2, 6. A wrong key does not reset it; only
                    // key 11 does. At step 6, key 3 opens the level select and key 6 sets
                    // cheatsOn.
                    GameCanvas.cheatStep++;
                    return;
                }
                if (GameCanvas.keyStates[3] < 0 && GameCanvas.cheatStep == 6) {
                    GameCanvas.levelSelect = 0;
                    this.setState(50);
                    return;
                }
                if (GameCanvas.keyStates[6] < 0 && GameCanvas.cheatStep == 6) {
                    GameCanvas.cheatsOn = true;
                    return;
                }
                if (GameCanvas.keyStates[11] < 0) {
                    GameCanvas.cheatStep = 0;
                    return;
                }
                break;
            case 49:
                if (GameCanvas.justResumed) {
                    // On a full repaint, the map and bars are drawn behind the pause screens only
                    // when resuming to state 8. Otherwise the screen is cleared to black.
                    if (GameCanvas.menuEntry[0] == 8) {
                        GameData.paintMap(GameCanvas.graphics);
                        this.drawFrame(!GameCanvas.introDone);
                        this.drawTopBar(!GameCanvas.introDone, GameCanvas.fadeOut);
                    } else {
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.graphics.setClip(0, 0, 132, 176);
                        GameCanvas.graphics.fillRect(0, 0, 132, 176);
                    }
                }
                switch (GameCanvas.subState) {
                    case 113:
                        if (!GameCanvas.ready) {
                            // Entering the pause menu stamps pauseStart and folds a running play
                            // time (pauseClock above 0) into pausedTime.
                            GameCanvas.pauseStart = (int) GameCanvas.clock;
                            if (GameCanvas.pauseClock > 0) {
                                GameCanvas.pausedTime += this.elapsedSince(GameCanvas.pauseClock);
                                GameCanvas.pauseClock = 0;
                            }
                            GameCanvas.paused = true;
                            GameCanvas.cellRow = 0;
                            GameCanvas.ready = true;
                            GameCanvas.paused = true;
                        }
                        this.drawMenuList();
                        GameCanvas.lastDrawnRow = GameCanvas.cellRow;
                        if (GameCanvas.keyStates[1] < 0) {
                            GameCanvas.cellRow--;
                            if (GameCanvas.cellRow < 0) {
                                GameCanvas.cellRow = 3;
                            }
                            GameCanvas.paused = true;
                            break;
                        }
                        if (GameCanvas.keyStates[2] < 0) {
                            GameCanvas.cellRow = (byte) ((GameCanvas.cellRow + 1) % 4);
                            GameCanvas.paused = true;
                            break;
                        }
                        if (GameCanvas.keyStates[5] < 0) {
                            switch (GameCanvas.cellRow) {
                                case 0:
                                    GameCanvas.ready = false;
                                    // Resume restores state, screen, ready and menuIndex
                                    // from menuEntry.
                                    GameCanvas.cellRow = (byte) GameCanvas.menuEntry[3];
                                    GameCanvas.ready = GameCanvas.menuEntry[2] == 1;
                                    GameCanvas.subState = GameCanvas.menuEntry[1];
                                    this.setState(GameCanvas.menuEntry[0]);
                                    GameCanvas.flushScreen();
                                    GameCanvas.paused = true;
                                    // Resuming into state 35 starts at screen 91 with all trigger
                                    // and enemy flags cleared, and optionIndex is reduced by one if
                                    // it is above 0.
                                    if (GameCanvas.state == 35) {
                                        GameCanvas.subState = 91;
                                        for (int i = 0; i < GameCanvas.eventFlag.length; i++) {
                                            GameCanvas.eventFlag[i] = false;
                                        }
                                        for (int i = 0; i < GameCanvas.enemyAlive.length; i++) {
                                            GameCanvas.enemyAlive[i] = false;
                                        }
                                        if (GameCanvas.optionIndex > 0) {
                                            GameCanvas.optionIndex--;
                                        }
                                    }
                                    if (GameCanvas.soundEnabled) {
                                        System.err.println("====" + GloftDEHO.playingSounds[0] + "   " + GameCanvas.savedIndex);
                                        // Sound slot 0 is resumed only if it still holds the
                                        // level's sound.
                                        if (GloftDEHO.playingSounds[0] == GameCanvas.savedIndex && GameCanvas.savedIndex != -1) {
                                            GloftDEHO.resumeSound(0);
                                            System.err.println("INGAME_MENU.ACTION_RESUME");
                                        }
                                    }
                                    // Time spent in the pause menu does not count for the running timers.
                                    GameCanvas.pausedTime += this.elapsedSince(GameCanvas.pauseStart);
                                    GameCanvas.pauseClock = (int) GameCanvas.clock;
                                    // Timer starts move forward by the pause length. Example:
                                    // after a 4000 ms pause, a running pipeStartTime moves 4000
                                    // later and pipeElapsedTime carries on from where it stopped.
                                    GameCanvas.lastStateTime += this.elapsedSince(GameCanvas.pauseStart);
                                    GameCanvas.pipeStartTime += this.elapsedSince(GameCanvas.pauseStart);
                                    GameCanvas.animStart += this.elapsedSince(GameCanvas.pauseStart);
                                    return;
                                case 1:
                                    // Actors listed in levelUnits get their first sprite reset to
                                    // animation 0. Entry i belongs to actors[i + 1].
                                    if (GameCanvas.levelUnits != null) {
                                        for (int i = 0; i < GameCanvas.unitCount; i++) {
                                            if (!this.notContains(GameCanvas.levelUnits, i)) {
                                                Sprite sprite;
                                                (sprite = GameCanvas.sprites[GameCanvas.units[i + 1].spriteIds[0]]).setAnimation(0);
                                            }
                                        }
                                    }
                                    GameCanvas.menuCursor = 1;
                                    // menuIndex -1 and -2 tell screen 168 what a yes means: -1
                                    // returns to the main menu, and -2 quits.
                                    GameCanvas.cellRow = -1;
                                    GameCanvas.subState = 168;
                                    break;
                                case 2:
                                    GameCanvas.ready = false;
                                    GameCanvas.subState = 167;
                                    break;
                                case 3:
                                    GameCanvas.cellRow = -2;
                                    GameCanvas.menuCursor = 1;
                                    GameCanvas.subState = 168;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 114:
                        if (!GameCanvas.ready) {
                            this.resetWave(1);
                            GameCanvas.ready = true;
                            GameCanvas.drawReady = false;
                        }
                        if (!GameCanvas.drawReady) {
                            this.drawWave(1);
                            GameCanvas.graphics.setClip(0, 0, 132, 176);
                            this.drawTopBar(false, GameCanvas.fadeOut);
                            this.drawFrame(false);
                            break;
                        }
                        GameCanvas.ready = false;
                        GameCanvas.subState = 113;
                        break;
                    case 167:
                        if (!GameCanvas.ready) {
                            GameCanvas.cellRow = 0;
                            GameCanvas.scrollRow = 0;
                            GameCanvas.ready = true;
                            GameCanvas.paused = true;
                        }
                        this.drawMenuList();
                        GameCanvas.lastDrawnRow = GameCanvas.cellRow;
                        if (GameCanvas.keyStates[1] < 0) {
                            GameCanvas.cellRow--;
                            if (GameCanvas.cellRow < 0) {
                                GameCanvas.cellRow = 2;
                            }
                            break;
                        }
                        if (GameCanvas.keyStates[2] < 0) {
                            GameCanvas.cellRow = (byte) ((GameCanvas.cellRow + 1) % 3);
                            break;
                        }
                        if (GameCanvas.keyStates[5] < 0 && GameCanvas.cellRow == 2) {
                            GameCanvas.ready = false;
                            GameCanvas.cellRow = (byte) GameCanvas.menuEntry[3];
                            GameCanvas.ready = GameCanvas.menuEntry[2] == 1;
                            GameCanvas.subState = GameCanvas.menuEntry[1];
                            this.setState(GameCanvas.menuEntry[0]);
                            GameCanvas.flushScreen();
                            GameCanvas.paused = true;
                            if (GameCanvas.soundEnabled) {
                                // If the level sound is no longer in slot 0, sound 7 is started
                                // again, but only for the listed states and screens.
                                int resumedState = GameCanvas.menuEntry[0];
                                if (GloftDEHO.playingSounds[0] == GameCanvas.savedIndex && GameCanvas.savedIndex != -1) {
                                    GloftDEHO.resumeSound(0);
                                } else if (resumedState == 35 || resumedState == 8 && GameCanvas.gameState == 9
                                        || resumedState == 33 && GameCanvas.subState != 39 && GameCanvas.subState != 46
                                        && GameCanvas.subState != 99 && GameCanvas.subState != 100 && GameCanvas.subState != 47
                                        && GameCanvas.subState != 48 && GameCanvas.subState != 88 && GameCanvas.subState != 90
                                        && GameCanvas.subState != 89
                                        || resumedState == 34 && GameCanvas.subState != 153 && GameCanvas.subState != 154
                                        && GameCanvas.subState != 85 && GameCanvas.subState != 86 && GameCanvas.subState != 146) {
                                    GloftDEHO.playSound(7, 0, 1000);
                                }
                            }
                            GameCanvas.pausedTime += this.elapsedSince(GameCanvas.pauseStart);
                            GameCanvas.pauseClock = (int) GameCanvas.clock;
                            GameCanvas.lastStateTime += this.elapsedSince(GameCanvas.pauseStart);
                            GameCanvas.pipeStartTime += this.elapsedSince(GameCanvas.pauseStart);
                            GameCanvas.animStart += this.elapsedSince(GameCanvas.pauseStart);
                        }
                        break;
                    case 168:
                        if (GameCanvas.justResumed) {
                            GameCanvas.menuCursor = 1;
                        }
                        this.drawExitConfirm();
                        if (GameCanvas.keyStates[5] < 0) {
                            if (GameCanvas.menuCursor == 0) {
                                // Leaving the level stores the running game for Continue.
                                this.storeRunningGame();
                                if (GameCanvas.cellRow == -1) {
                                    GameCanvas.graphics.setClip(0, 0, 132, 176);
                                    GameCanvas.loadHeaderDrawn = false;
                                    GameCanvas.loadProgress = 0;
                                    this.drawLoadingScreen(false, false);
                                    // When unloadPhase is already -1, this press only sets it to
                                    // 0, and the unload runs on a later confirm.
                                    if (GameCanvas.unloadPhase == -1) {
                                        GameCanvas.unloadPhase = 0;
                                        break;
                                    }
                                    // Unload stages 0 to 7 run in order, and the loading screen is
                                    // redrawn after each one.
                                    for (int stage = 0; stage <= 7; stage++) {
                                        GameCanvas.unloadPhase = (byte) stage;
                                        this.unloadStep(false);
                                        this.drawLoadingScreen(false, false);
                                    }
                                    GloftDEHO.loadSpriteSet("/27", 0, false);
                                    GloftDEHO.loadSpriteFrames("/27", 3, 1, true);
                                    GameCanvas.fastLoad = false;
                                    GameCanvas.ready = false;
                                    GameCanvas.showLoadBar = true;
                                    GameCanvas.frameCounter = 0;
                                    // The main menu is reloaded through screen 102 with the
                                    // loading bar shown, and screen 106 opens afterwards.
                                    GameCanvas.nextState = 106;
                                    GameCanvas.subState = 102;
                                    this.clearCommandQueue();
                                    if (GameCanvas.streakSlots != null) {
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
                            GameCanvas.subState = 113;
                            GameCanvas.cellRow = 0;
                            GameCanvas.ready = false;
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
                GameCanvas.fonts[0].drawString(GameCanvas.graphics, "SELECT THE LEVEL", 66, 0, 17, 0);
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
                        GameCanvas.fonts[0].drawString(GameCanvas.graphics, "LEVEL " + String.valueOf(level + 1), x, y, 20, 2);
                    } else {
                        GameCanvas.fonts[0].drawString(GameCanvas.graphics, "LEVEL " + String.valueOf(level + 1), x, y, 20, 0);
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
                    GameCanvas.finished = false;
                    this.clearStoredGame();
                    GameCanvas.frameCounter = 0;
                    GameData.level = GameCanvas.levelSelect;
                    GameCanvas.loadHeaderDrawn = false;
                    this.setState(6);
                    return;
                }
                break;
            case 58: {
                int showIntro = 0;
                if (GameCanvas.justResumed) {
                    GameCanvas.hasChanged = false;
                }
                if (!GameCanvas.hasChanged) {
                    this.drawDialogPanel(217, 229, 15, 218, -1, -1, true, 9);
                    GameCanvas.hasChanged = true;
                } else {
                    if (!GameCanvas.autoPause) {
                        this.loadSaloonAssets(24);
                        // The current subState is kept in actionType before the round takes
                        // subState over.
                        GameCanvas.actionType = GameCanvas.subState;
                        GameCanvas.autoPause = true;
                        GameCanvas.subState = 147;
                        GameCanvas.minigameState[0] = 0;
                        GameCanvas.minigameState[1] = 0;
                        GameCanvas.minigameState[6] = 0;
                    } else {
                        showIntro = 1;
                    }
                    if (GameCanvas.autoPause && GameCanvas.keyStates[5] < 0) {
                        this.setState(59);
                        GameCanvas.hasChanged = false;
                        GameCanvas.ready = false;
                        GameCanvas.paintedCameraX = -10000;
                        GameCanvas.paintedCameraY = -10000;
                        this.initSaloonScene(0);
                        showIntro = 0;
                        GameCanvas.clearFlag = false;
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
                GameCanvas.clearFlag = false;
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
                    GameCanvas.clearFlag = true;
                }
                GameCanvas.graphics.translate(0, -14);
                // Meter position from the balance offset: -127..127 maps to 1..127, because Java
                // division truncates (-127 / 2 = -63, +64 gives 1), and an offset of 0 sits at the
                // centre, 64.
                int meterPos = GameCanvas.minigameState[2] / 2 + 64;
                switch (GameCanvas.subState) {
                    case 147: {
                        if (GameCanvas.minigameState[6] <= 2) {
                            // Intro sub-steps in minigameState[6]: 0 resets the round and lines
                            // the top and extra sprites up with the base, 1 waits a frame, 2 shows
                            // the rules until confirm, and 3 and up run the countdown.
                            if (GameCanvas.minigameState[6] == 0) {
                                GameCanvas.bubbleHeightKnown = false;
                                GameCanvas.minigameState[1] = 0;
                                GameCanvas.minigameState[0] = 0;
                                GameCanvas.minigameState[2] = 0;
                                GameCanvas.minigameState[5] = 1;
                                GameCanvas.minigameState[7] = 0;
                                GameCanvas.minigameState[8] = 0;
                                GameCanvas.minigameState[9] = 0;
                                GameCanvas.minigameState[12] = 200;
                                GameCanvas.scrollEnabled = false;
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
                            GameCanvas.bubbleHeightKnown = false;
                            this.showTextBox(220, 0);
                            if (GameCanvas.keyStates[5] < 0) {
                                GameCanvas.minigameState[6]++;
                                GameCanvas.minigameTime = GameCanvas.clock;
                            }
                            break;
                        }
                        // Countdown captions before the round starts.
                        int step = GameCanvas.minigameState[6] - 1;
                        GameCanvas.bubbleHeightKnown = false;
                        this.showTextBox(221 + step - 2, 0, 0, true);
                        long elapsed = GameCanvas.clock - GameCanvas.minigameTime;
                        // With minigameState[6] at 3 or more, step is 2 or more, so each caption
                        // lasts 700 ms. Captions 221 to 223 show in turn, and step 5 draws 224 on
                        // the frame that starts the round.
                        if (step != 1 && elapsed >= 700L || elapsed >= 1500L) {
                            GameCanvas.minigameState[6]++;
                            GameCanvas.minigameTime = GameCanvas.clock;
                        }
                        if (step > 4) {
                            GameCanvas.subState = 150;
                        }
                        break;
                    }
                    case 148:
                    case 149:
                        if (GameCanvas.subState == 148) {
                            GameCanvas.scrollEnabled = true;
                        } else {
                            GameCanvas.scrollEnabled = false;
                        }
                        if (GameCanvas.clock - GameCanvas.minigameTime > 1000L) {
                            GameCanvas.bubbleHeightKnown = false;
                            if (GameCanvas.subState == 149) {
                                this.showTextBox(226, 0);
                            } else {
                                this.showTextBox(225, 0);
                            }
                            if (GameCanvas.keyStates[5] < 0) {
                                this.setState(60);
                            }
                        }
                        if (GameCanvas.subState == 148) {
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
                            GameCanvas.fonts[0].drawText(GameCanvas.graphics, this.wrapText(0, GloftDEHO.getString(227), 114, true),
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
                            GameCanvas.subState = 148;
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
                                GameCanvas.subState = 148;
                            } else {
                                GameCanvas.subState = 149;
                            }
                            GameCanvas.minigameTime = GameCanvas.clock;
                        }
                        break;
                    }
                    default:
                        break;
                }
                GameCanvas.graphics.setClip(0, 0, 132, 176);
                if (GameCanvas.subState != 147 || GameCanvas.minigameState[6] > 1) {
                    this.drawMeterDial(GameCanvas.graphics, meterPos, 41, 130);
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
                    if (GameCanvas.minigameState[1] < 30000 || GameCanvas.subState == 148 || GameCanvas.subState == 149
                            || GameCanvas.minigameState[1] % 500 < 250) {
                        // Time bar width is 130 * elapsed / 30000: 65 px at 15 s, and the full 130
                        // px at 30 s.
                        this.fillRectColored(1, 163, 130 * GameCanvas.minigameState[1] / 30000, 8, 65280);
                    }
                }
                GameCanvas.graphics.translate(0, 14);
                if (GameCanvas.scrollEnabled) {
                    this.queueParticle();
                    this.drawParticles(true, 176, true);
                }
                if ((GameCanvas.subState == 149 || GameCanvas.subState == 149) && this.toggleByTimer(500) && GameCanvas.keyStates[14] >= 0) {
                    GameCanvas.fonts[0].drawText(GameCanvas.graphics, GloftDEHO.getString(9), 66, 175, 33, 1, true);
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
                GameCanvas.clearFlag = false;
                // Same unload sequence as state 23, with the loading screen drawn on the first
                // frame.
                if (!GameCanvas.hasChanged) {
                    GameCanvas.graphics.setClip(0, 0, 132, 176);
                    GameCanvas.loadHeaderDrawn = false;
                    GameCanvas.loadProgress = 0;
                    this.drawLoadingScreen(false, false);
                    GameCanvas.hasChanged = true;
                    return;
                }
                this.updateSlideIn();
                GameCanvas.unloadPhase = 0;
                while (GameCanvas.unloadPhase != -1) {
                    this.unloadStep(false);
                }
                DebugLog.log("AFTER MASSIVE UNLOADING AFTER SALOON GAME");
                this.returnToMap();
                return;
            default:
                break;
        }
    }

	final void enterStartupLoad() throws Exception {
		setState(4);
	}

	GameCanvas() {
		keyStates = new byte[15];
		liveKeyStates = new byte[15];
		setState(0);
		paused = true;
	}

//-------------------------------------------------
	@Override
	public final void hideNotify() { //pause
		// A hide also runs pauseGame, so it adds 9 in total.
		lifecycleFlags += 8;
		paused = true;
		clearKeys();
		try {
			GloftDEHO.suspendMedia(0);
		} catch (Exception _ex) {
		}
		pauseGame();
	}

	@Override
	public final void showNotify() { //resume
		lifecycleFlags += 4;
		if(state == 48 && subState != 165) {
			hintTimerOn = true;
		}
		paused = true;
		justResumed = true;
		try {
			if(state != 49) {
				GloftDEHO.resumeMedia(0);
			}
		} catch (Exception _ex) {
		}
		if(inBackground) resumeGame();
	}

//-------------------------------------------------
	final void pauseGame() {
		lifecycleFlags++;
		inBackground = true;
		clearKeys();
		pauseAudio();
	}

	final void resumeGame() {
		lifecycleFlags += 2;
		if(inBackground) {
			inBackground = false;
			setFullScreenMode(true);
		}
		paused = true;
		justResumed = true;
		clearKeys();
		graphics.setColor(0x00000000);
		graphics.fillRect(0, 0, 132, 176);
		painting = false;
		repaint();
	}

//-------------------------------------------------
	final void stopGame() {
		state = -1;
	}

//-------------------------------------------------
	public final void run() { // main loop
		if(!engineInitialized) {
			GloftDEHO.init();
			engineInitialized = true;
		}
		try {
			GloftDEHO.canvas.setCommandListener(null);
			GloftDEHO.canvas.setFullScreenMode(true);
			started = true;
			do {
				if(state < 0) break;
				if(GloftDEHO.pendingUrl != null) {
					try {
						GloftDEHO.instance.platformRequest(GloftDEHO.pendingUrl);
					} catch(Exception _ex) {
					}
					// Cleared even when the request fails, so each URL is tried only once.
					GloftDEHO.pendingUrl = null;
				}
				frameStartTime = System.currentTimeMillis();
				if(!inBackground) {
					repaint();
					while(painting) Thread.yield();
					try {
						Thread.sleep(1L);
					} catch(Exception _ex) {
					}
				}
				long time;
				if((time = System.currentTimeMillis() - frameStartTime) > 0L) {
					if(faceTimer != -1) {
						// fps must not be 0: the division would throw and end the loop. Example:
						// fps 15 gives 66 ms per frame.
						while(time < 1000 / faceTimer) {
							Thread.yield();
							time = System.currentTimeMillis() - frameStartTime;
						}
					} else {
						// Without an fps set, frames are paced to 100 ms.
						while(time < 100L) {
							Thread.yield();
							time = System.currentTimeMillis() - frameStartTime;
						}
					}
				}
			} while(true);
		} catch(Exception _ex) {
		}
		GloftDEHO.instance.destroyApp(true);
	}

//-------------------------------------------------
	public final void paint(Graphics graphics) {
		painting = true;
		try {
			drawFrame(graphics);
		} catch(Throwable throwable) {
			graphics.drawString(throwable.toString(), 1, 0, 0x14);
		}
		painting = false;
	}

//-------------------------------------------------
	final void drawFrame(Graphics g2) {
		if(!started) return;

		if(inBackground) return;

		now = System.currentTimeMillis();
		frameDelta = now - lastFrameTime;
		// A negative or very large gap, from a clock jump or a long suspend, is replaced by 66 ms
		// so timers do not leap.
		if(frameDelta < 0L || frameDelta >= 5000L) frameDelta = 66L;
		lastFrameTime = now;
		clock += frameDelta;
		frameCount += 1L;
		try {
			graphics = g2;
			processState();
		} catch(Exception _ex) {
		}
		if(message != null && message.length() > 0) {
			g2.setClip(0, 0, getWidth(), getHeight());
			g2.setColor(0, 0, 0);
			g2.fillRect(0, messageY, getWidth(), g2.getFont().getHeight());
			g2.setColor(255, 255, 255);
			g2.drawString(message, 1, messageY, 0x14);
		}
		// Keys advance only after processState, so each press is seen at least once.
		updateKeys();
		justResumed = false;
		if(showDebugInfo) drawDebugInfo();
		Renderer.render(graphics);
	}

	////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////

	// KEYBOARD //
	protected final void keyPressed(int k) {
		// A held key ignores repeat presses. A negative value is a release the game has not yet
		// seen; it restarts at 0 so this press counts as frame 1.
		int i = mapKey(k);
		if(liveKeyStates[i] > 0) {
			return;
		}
		if(liveKeyStates[i] < 0) {
			liveKeyStates[i] = 0;
		}
		// Capped at 126 so the byte count never overflows past 127.
		if(liveKeyStates[i] < 126) {
			liveKeyStates[i]++;
		}
	}

	protected final void keyReleased(int k) {
		int i = mapKey(k);
		if(liveKeyStates[i] > 0) {
			// Negating keeps the held count. The game sees the release as a negative value for
			// exactly one frame.
			liveKeyStates[i] *= -1;
		}
	}

	final int mapKey(int k) {
		if(k == -1) {
			// Soft keys get slots 13 and 14. They are checked first so game-action lookup cannot
			// remap them.
			return 13;
		} else if(k == -4) {
			return 14;
		}
		try {
			int i = getGameAction(k);
			if(i == UP) {
				return 1;
			} else if(i == LEFT) {
				return 3;
			} else if(i == RIGHT) {
				return 4;
			} else if(i == DOWN) {
				return 2;
			} else if(i == FIRE) {
				return 5;
			}
		} catch(Exception _ex) {
		}
		int abs = Math.abs(k);
		if(abs == 1) return 1;
		if(abs == 2) return 3;
		if(abs == 5) return 4;
		if(abs == 6) return 2;
		if(abs == '#') return 12;
		if(abs == '*') return 11;
		if(abs == '0') return 6;
		if(abs == '1') return 7;
		if(abs == '2') return 1;
		if(abs == '3') return 8;
		if(abs == '4') return 3;
		if(abs == '5') return 5;
		if(abs == '6') return 4;
		if(abs == '7') return 9;
		if(abs == '8') return 2;
		if(abs == '9') return 10;
		// Slot 0 collects every unmapped key, so all 15 slots stay in range.
		return 0;
	}

//-------------------------------------------------
	final void updateKeys() {
		int i;
		for(i = 0; i < 15; i++) {
			// Snapshot first: processState sees this frame's values before the counters move on.
			keyStates[i] = liveKeyStates[i];
			if(liveKeyStates[i] == 0) continue;
			if(liveKeyStates[i] < 0) {
				liveKeyStates[i] = 0;
			} else if(liveKeyStates[i] < 126) {
				liveKeyStates[i]++;
				// soft keys count as released right after one frame
				if(i >= 13) liveKeyStates[i] *= -1;
			}
		}
	}

//-------------------------------------------------
	static final void clearKeys() {
		for(int i = 0; i < 15; i++) {
			keyStates[i] = liveKeyStates[i] = 0;
		}
	}

    private static final int ANIM_BANNER = 12;
    private static final int OPT_MULTI = 5;
    private static final int META_NONE = -1;
    private static final int ANI_SCALE = 1000;
    private static final int LAYOUT_HUD_Y = 160;
    private static final int RES_TEXT_LVUP = 305;
    private static final int RES_BTN_OK = 96;

    static final boolean updateBannerIntro(int unit) throws Exception {
        // Limits banner drawing to rows 14..161, between the header and the bottom strip at 162.
        // Every exit restores the full 132x176 clip, because g is shared.
        graphics.setClip(0, 14, 132, 148);
        if (phase == 1) {
            drawRadar(originX, originY, elapsedSince(battleAnimStart), 1500, 42);
            if (elapsedSince(battleAnimStart) >= 1000 && elapsedSince(battleAnimStart) <= 1500) {
                // Only out[1] is scaled, so the banner rises 0 to 45 px between 1000 and 1500 ms
                // and then holds at 45.
                interpolateInto(elapsedSince(battleAnimStart), 1000, 1500, 0, 45, true, false, tweenPair);
                drawSprites(graphics, 11, 13, originX, originY - tweenPair[1], hudSprites, true);
            } else if (elapsedSince(battleAnimStart) > 1500) {
                drawSprites(graphics, 11, 13, originX, originY - 45, hudSprites, true);
            }
            if (elapsedSince(battleAnimStart) > 1750) {
                lastFocus = 0;
                resetSpriteFrame(ANIM_BANNER);
                phaseStart = (int) clock;
                startTimer(800);
                // drawRandomCard's result is kept 0-based here; later calls pass selectedIndex + 1 back.
                selectedIndex = drawRandomCard(unit, false, META_NONE) - 1;
                panelMeasured = false;
                scrollDone = false;
                drawnCardUsable = isCardUsable(selectedIndex);
                if (!bossMode) {
                    drawRandomCard(unit, true, selectedIndex + 1);
                }
                phase = 2;
            }
        } else if (phase == 2) {
            drawOption(originX, originY - 45 - 33, false, lastFocus, OPT_MULTI, selectedIndex, true);
            if (drawnCardUsable) {
                drawCardInfo(selectedIndex + 1);
                if (elapsedSince(phaseStart) > 1200) {
                    // Runs once per entry to phase 2. It clears slot 5 in both key buffers so an
                    // earlier press of that key is not carried into the menu.
                    if (!scrollDone) {
                        scrollDone = true;
                        keyStates[5] = 0;
                        liveKeyStates[5] = 0;
                        menuCursor = 0;
                    }
                    if (updateConfirmDialog(selectedIndex, true, false, false)) {
                        setToggle(true);
                        phase = 3;
                        phaseStart = (int) clock;
                    }
                    dirtyCache = true;
                }
            } else {
                updateConfirmDialog(selectedIndex, true, false, true);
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
            toggleByTimer(150);
            drawOption(originX, originY - 45 - 33, false, lastFocus, OPT_MULTI, selectedIndex, true);
            updateConfirmDialog(selectedIndex, blinkState, true, !drawnCardUsable);
            if (elapsedSince(phaseStart) > 1000) {
                // Any cursor other than 1 applies the move and ends the banner. Cursor 1 slides
                // the banner away in phase 4 instead.
                if (menuCursor != 1) {
                    if (bossMode) {
                        // Boss mode passes the 1-based choice as is; otherwise it is mapped
                        // through indexOfValue first.
                        useCard(unit, selectedIndex + 1, opponentIndex, false);
                    } else {
                        useCard(unit, indexOfValue(unit, selectedIndex + 1), opponentIndex, true);
                    }
                    headerTextId = -1;
                    headerIconFrame = -1;
                    topBarDirty = true;
                    resetAnim(ANIM_BANNER);
                    ready = false;
                    bannerCardUsed = true;
                    nextState = -1;
                    subState = afterCardState;
                    bossMode = false;
                    graphics.setClip(0, 0, 132, 176);
                    return true;
                }
                resetSpriteFrame(ANIM_BANNER);
                slideOffset = 0;
                phase = 4;
                phaseStart = (int) clock;
                dirtyCache = true;
            }
        } else if (phase == 4) {
            graphics.setClip(0, 14, 132, 162);
            int baseY = originY - 45 - 33;
            int drawY = baseY + GloftDEHO.fromFixed(GloftDEHO.sin(slideOffset) * 15);
            if (slideOffset < 128) {
                // Linear 0 to 128 over 600 ms, for example 64 at 300 ms. A late frame can
                // overshoot 128; the else branch clamps it on the next call.
                slideOffset = 128 * elapsedSince(phaseStart) / 600;
                drawOption(originX, drawY, false, lastFocus, OPT_MULTI, selectedIndex, true);
            } else {
                frameIndex = 33;
                slideOffset = 128;
                // phaseStart is not reset when slideOffset reaches 128, so the rise is timed from
                // the start of phase 4. At 600 ms the banner is already 48 px up (88 * 600 /
                // 1100).
                int y = drawY - 88 * elapsedSince(phaseStart) / 1100;
                drawSprites(graphics, ANIM_BANNER, frameIndex, originX - 11, y - 16, hudSprites, true);
                if (elapsedSince(phaseStart) > 1100) {
                    resetAnim(ANIM_BANNER);
                    graphics.setClip(0, 0, 132, 176);
                    dirtyCache = true;
                    return true;
                }
            }
            graphics.setClip(0, 0, 132, 176);
        }
        graphics.setClip(0, 0, 132, 176);
        return false;
    }

    static final boolean updateBannerSlide(int unit) throws Exception {
        graphics.setClip(0, 14, 132, 148);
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
                resetSpriteFrame(ANIM_BANNER);
                frameIndex = 1;
                phaseStart = (int) clock;
            }
        } else if (phase == 2) {
            slideOffset = 96;
            y -= GloftDEHO.fromFixed(GloftDEHO.sin(slideOffset) * 30);
            if (elapsedSince(phaseStart) > 500) {
                planMove(false, true, true);
                if (aiUsesCard) {
                    planMove(true, true, false);
                    // META_NONE means nothing was focused, so there is no menu to show.
                    if (focusIndex == META_NONE) {
                        aiUsesCard = false;
                    } else {
                        // cards holds 1-based values, while isCardUsable takes them
                        // 0-based.
                        aiUsesCard = isCardUsable(units[unit].cards[focusIndex] - 1);
                    }
                }
                if (!aiUsesCard) {
                    resetSpriteFrame(ANIM_BANNER);
                    slideOffset = 0;
                    frameIndex = 1;
                    animating = false;
                    phase = 3;
                    phaseStart = (int) clock;
                } else {
                    lastFocus = 1;
                    stepDone = false;
                    cardPickDone = false;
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
                    graphics.setClip(0, 0, 132, 176);
                    dirtyCache = true;
                    return true;
                }
            }
        } else if (phase == 4) {
            visible = 0;
            phaseDone = true;
            // Phase 4 hides the banner and stays here until cardPickDone becomes true.
            if (cardPickDone) {
                headerTextId = -1;
                headerIconFrame = -1;
                topBarDirty = true;
                useCard(unit, focusIndex, opponentIndex, true);
                bannerCardUsed = true;
                ready = false;
                nextState = -1;
                subState = afterCardState;
                resetAnim(ANIM_BANNER);
                graphics.setClip(0, 0, 132, 176);
                dirtyCache = true;
                return true;
            }
        }
        if (visible != 0) {
            drawSprites(graphics, ANIM_BANNER, frameIndex, originX - 11, y - 16, hudSprites, true);
        }
        graphics.setClip(0, 0, 132, 176);
        dirtyCache = true;
        return false;
    }

    static final boolean updateBannerFade(int unit) {
        units[unit].updateScreenPos();
        originX = units[unit].screenPos[0];
        originY = units[unit].screenPos[1] - 45;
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
        graphics.setClip(0, 14, 132, 148);
        drawSprites(graphics, ANIM_BANNER, frameIndex, originX - 11, drawY - 32, hudSprites, true);
        graphics.setClip(0, 0, 132, 176);
        return false;
    }

    static final void drawMoneyLoss(int unit, int count) throws Exception {
        // A pending item consumes the flag and hands the count to damageUnit instead of drawing.
        if (hasItem) {
            hasItem = false;
            numberShakeStarted = false;
            damageUnit(unit, count, false);
            return;
        }
        units[unit].updateScreenPos();
        int x = units[unit].screenPos[0];
        int y = units[unit].screenPos[1];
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
        fonts[0].drawText(graphics, GloftDEHO.getString(291), x, y - 40, 3, 1, true);
        fonts[0].drawText(graphics, GloftDEHO.getString(291), x + 1, y - 40 + 1, 3, 0, true);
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

    static final void drawOverlayText(boolean full, boolean flag) throws Exception {
        // The text slides from x 0 to 146 over 400 ms; full skips the slide.
        if (elapsedSince(fadeTime) < 400 && !full) {
            fonts[0].drawString(graphics, GloftDEHO.getString(overlayTextId), 146 * elapsedSince(fadeTime) / 400, 14, 10, 0);
            return;
        }
        fonts[0].drawString(graphics, GloftDEHO.getString(overlayTextId), 146, 14, 10, 0);
    }

    static final void showMessageBox(String text, boolean withIcon) throws Exception {
        graphics.setClip(0, 0, 132, 176);
        fillRectColored(0, 0, 132, 176, 0);
        fonts[0].drawString(graphics, text, 66, 88, 3, 0);
        headerExtra = 0;
        if (withIcon) {
            // headerExtra is 7 only when the header icon is drawn, otherwise 0.
            headerExtra = 7;
            fillRectColored(0, 15, 132, 3, headerColor);
            drawSprites(graphics, 53, 0, 0, 7, hudSprites, true);
        }
    }

    static final void drawDialogPanel(int title, int top, int firstRowIcon, int firstRowText, int secondRowIcon, int secondRowText, boolean showIcon, int bodyKey) throws Exception {
        if (showIcon) {
            drawPanelBody(true, top, 25, false, 0);
            fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getString(title), 114, true), 66, 36, 17, 1);
            drawTabBackdrop(83, 33, 2);
            drawSprites(graphics, 36, firstRowIcon, 33, 83, hudSprites, true);
            fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getString(firstRowText), 66, false), 61, 83, 6, 0);
            // -1 means there is no second row.
            if (secondRowIcon != -1) {
                drawTabBackdrop(127, 33, 2);
                drawSprites(graphics, 36, secondRowIcon, 33, 127, hudSprites, true);
                fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getString(secondRowText), 66, false), 61, 127, 6, 0);
            }
            fonts[0].drawText(graphics, GloftDEHO.getString(RES_BTN_OK), 5, LAYOUT_HUD_Y + 10, 6, 1, true);
            blinkStart = (int) clock;
            blink = true;
        } else {
            graphics.setClip(0, LAYOUT_HUD_Y, 132, 16);
            drawPanelSimple(false, 52);
            // Only the bottom strip is redrawn, and the text toggles every 200 ms. The showIcon
            // branch restarts this timer.
            if (blink) {
                fonts[0].drawText(graphics, GloftDEHO.getString(bodyKey), 66, 168, 3, 1, false);
            }
            if ((int) clock - blinkStart > 200) {
                blink = !blink;
                blinkStart = (int) clock;
            }
        }
        graphics.setClip(0, 0, 132, 176);
    }

    static final void drawCurrentCommand() throws Exception {
        drawCommandQueue(false, true);
    }

    static final void drawCommandQueue(boolean flag, boolean draw) throws Exception {
        currentCmd = cmdQueue[cmdIndex];
        if (currentCmd != 0) {
            // A zero entry is skipped entirely. Kind 4 draws a fixed prompt raised by commandArg and
            // returns without advancing the queue.
            int kind = currentCmd >> 24 & 0xff;
            int frame = currentCmd & 0xff;
            int alt = currentCmd >> 8 & 0xff;
            int text = currentCmd >> 16 & 0xff;
            if (kind == 4) {
                dirtyCache = true;
                frameDrawn = false;
                needsRedraw = true;
                fonts[0].drawText(graphics, GloftDEHO.getString(12), 82, 168 - commandArg + 1, 10, 1, true);
                drawSprites(graphics, 36, 0, 94, 165 - commandArg, hudSprites, true);
                drawSprites(graphics, 41, 1, 127, 168 - commandArg, hudSprites, true);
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
            // For 400 ms after cmdShownAt, kind 1 only draws growing white ovals. For example, at
            // 200 ms each is about 14 px wide. The icons appear once this ends.
            if (kind == 1 && (int) clock - cmdShownAt < 400) {
                fillArcColored(66 - 14 * ((int) clock - cmdShownAt) / 400 - iconOffset,
                        166 - 14 * ((int) clock - cmdShownAt) / 400, 29 * ((int) clock - cmdShownAt) / 400,
                        28 * ((int) clock - cmdShownAt) / 400, 0, 360, 16777215);
                if (alt != 99) {
                    fillArcColored(66 - 14 * ((int) clock - cmdShownAt) / 400 + iconOffset,
                            166 - 14 * ((int) clock - cmdShownAt) / 400,
                            29 * ((int) clock - cmdShownAt) / 400, 28 * ((int) clock - cmdShownAt) / 400, 0, 360, 16777215);
                }
                entryTimerReset = true;
                redrawAll = true;
                dirtyCache = true;
                needsRedraw = true;
                return;
            }
            entryTimerReset = false;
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
                fonts[0].drawText(graphics, GloftDEHO.getString(text), 77 + (alt != 99 ? 11 : 4), 167, 20, 1, true);
            }
            drawSprites(graphics, 36, frame + frameOffset, 66 - iconOffset, 166 + frameOffsetY, hudSprites, true);
            if (alt != 99) {
                if (frameOffset == 0) {
                    // The second icon's frame is shifted by at least 1.
                    frameOffset = 1;
                }
                drawSprites(graphics, 37, alt + frameOffset, 66 + iconOffset, 166 + frameOffsetY, hudSprites, true);
            }
            // animTicks >= 1 means the queue advances on the first call after sprite 36 finishes.
            if (hudSprites[36].isAnimationDone()) {
                animTicks++;
                if (animTicks >= 1) {
                    animTicks = 0;
                    int prev = cmdIndex;
                    cmdIndex++;
                    // This loop always ends: the slot just shown is non-zero, so stepping round
                    // the four slots reaches it again at the latest. With one entry, cmdIndex
                    // comes back to prev and nothing is reset.
                    while (cmdQueue[cmdIndex % 4] == 0) {
                        cmdIndex++;
                    }
                    // Keeps cmdIndex in 0..3, because line 429 indexes cmdQueue with it
                    // directly.
                    cmdIndex %= 4;
                    if (cmdIndex != prev) {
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

    static final void setCommand(int slot, int lift) {
        redrawAll = true;
        queueEmpty = false;
        commandArg = lift;
        writeCommandSlot(slot, 99, 99, 0, 4);
    }

    // Packs kind, text id, second icon and first icon into one queue entry.
    static final void writeCommandSlot(int slot, int firstIcon, int secondIcon, int textId, int kind) {
        // cmdQueueEnd records one past the last slot written, not a count of non-zero slots.
        cmdQueueEnd = slot + 1;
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
            cmdIndex = 0;
        }
        resetSpriteFrame(36);
        resetSpriteFrame(37);
        resetSpriteFrame(41);
        animTicks = 0;
        cmdShownAt = (int) clock;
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

    static final void drawPanel(int top, int bandColor, int stripeColor, boolean flag) throws Exception {
        drawPanelFrame(top, bandColor, stripeColor, flag, true);
    }

    static final void drawPanelFrame(int top, int bandColor, int stripeColor, boolean drawBands, boolean showTitle) throws Exception {
        fillRectColored(0, 0, 132, top, bandColor);
        // The band starts at 176 - top and is 20 high, so it always reaches the screen
        // edge.
        fillRectColored(0, 176 - top, 132, 20, bandColor);
        // The title is never drawn in GameData.level 23, nor when showTitle is false.
        if (showTitle && GameData.level != 23) {
            fonts[0].drawText(graphics, GloftDEHO.getString(RES_TEXT_LVUP), 66, top / 2, 3, 1, false);
        }
        if (drawBands) {
            fillRectColored(0, 8 + (top - 14), 132, 3, stripeColor);
            fillRectColored(0, 176 - top + 2, 132, 9, stripeColor);
        }
    }

    static final void startIntro() {
        introStart = (int) clock;
        letterboxDone = false;
        transitionActive = true;
        gameState = 0;
        introNextState = gameState;
        timerStart = 0;
        introTimeout = 0;
        introFlag = true;
        clipInset = 20;
        fadeTop = 0;
        fadeBottom = 0;
        findEntry(0, 4);
        findEntry(units[turnPlayer].cluesFound, 4);
        advanceEntry();
        introTextId = entryValue;
        routeVisible = true;
    }

    static final void updateIntro(boolean draw, int height) throws Exception {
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

    /** The next value of the pack stream: one unsigned byte. */
    static final int readSmallInt() {
        return GloftDEHO.readByte();
    }

    /** The next value of the level script levelScript at dataPos: one unsigned byte. */
    static final int readSmallIntFromData() {
        return levelScript[dataPos++] & 0xFF;
    }

    /** Stops the sound while the game is paused; showNotify starts it again. */
    static final void pauseAudio() {
        GloftDEHO.suspendMedia(0);
    }

    /** Loads the title-screen data, pack "/1" entries 1 and 2 (freed again before a level loads). */
    static final void loadDataTable() throws Exception {
        GloftDEHO.openPack("/1");
        GameData.titleData = GloftDEHO.readData(1);
        GameData.titleStrings = GloftDEHO.splitLines(GloftDEHO.readData(2));
        GloftDEHO.closePack();
    }

    /** Holds the current frame until ms milliseconds have passed since it started. */
    final void waitFrames(int ms) {
        while (System.currentTimeMillis() - frameStartTime < ms) {
            Thread.yield();
        }
    }

  /** Centres the map view on unit u's pawn at once. */
  static final void focusActor(int u) {
    int[] p = new int[2];
    GameData.project(units[u].position[0], units[u].position[1], p);
    GameData.cameraX = p[0] - 66;
    GameData.cameraY = p[1] - 74;
  }

  /** Moves the map view to the camera that centerCamera worked out. */
  static final void applyCameraTarget() {
    GameData.cameraX = cameraX;
    GameData.cameraY = cameraY;
  }

  /** Centres the view on unit u's pawn again when the pawn is near an edge of the view. */
  static final void recenterOnActor(int u) {
    int[] p = new int[2];
    GameData.toScreen(units[u].position[0], units[u].position[1], p);
    if (p[0] < 24 || p[0] > 108 || p[1] < 24 || p[1] > 124) {
      focusActor(u);
    }
  }

  /** Centres the map view on cell (col, row). Every caller passes mode 0. */
  static final void scrollToTile(int col, int row, int mode) {
    int[] p = new int[2];
    GameData.project((col << 6) + 32, (row << 6) + 32, p);
    GameData.cameraX = p[0] - 66;
    GameData.cameraY = p[1] - 74;
  }

  /** Scrolls the map view so that unit u's pawn appears at view position (x, y). */
  static final void scrollToActor(int u, int x, int y) {
    int[] p = new int[2];
    GameData.project(units[u].position[0], units[u].position[1], p);
    GameData.cameraX = p[0] - x;
    GameData.cameraY = p[1] - y;
  }

  /** After a level load: the view and the camera centerCamera keeps start on the current pawn. */
  static final void centerView() {
    focusActor(turnPlayer);
    cameraX = GameData.cameraX;
    cameraY = GameData.cameraY;
  }

  /** With full set, the next paintMap redraws the whole map. */
  static final void refreshView(boolean full) {
    if (full) {
      GameData.redraw = true;
    }
  }

  /**
   * Level-load step 7: the sprites of the level objects (and the five from GameData.spriteBase
   * on) from prop set 20, and every pawn on the start square (path 0, square 0) with its path
   * cursor at the start of path 0.
   */
  static final void initLevelObjects() {
    for (int i = 0; i < GameData.actorSprites.length; i++) {
      createSprite(20, i, actorAnims, GameData.actorSprites);
      Sprite sprite = GameData.actorSprites[i];
      sprite.posX = GameData.actorInfo[i][1] << 8;
      sprite.posY = GameData.actorInfo[i][2] << 8;
      if (i < GameData.objectCount) {
        sprite.setAnimation(GameData.actorInfo[i][3]);
      }
    }
    short[] start = GameData.levelPaths[0];
    int col = start[0] >> 10 & 0x3F;
    int row = start[0] >> 4 & 0x3F;
    for (int i = 1; i <= unitCount; i++) {
      if (units[i] != null) {
        units[i].setPosition((col << 6) + 32, (row << 6) + 32);
        units[i].anim = 0;
        units[i].frame = 0;
        units[i].stepsLeft = 2 * (start.length - 1);
        units[i].dir = 0;
        units[i].flip = false;
      }
    }
  }

  /**
   * After a minigame has unloaded everything: the level is loaded again with its intro skipped,
   * and play goes on on the board.
   */
  final void returnToMap() throws Exception {
    // The running game, stored when the minigame began (tick state 24), comes back in the
    // reloaded level.
    frameCounter = 0;
    setState(6);
  }

  /** While the goal square is out of view, an arrow at the edge of the play area points to it. */
  static final void drawGoalArrow() {
    int goal = GameData.findCell(5, 0, 0);
    if (goal == -1) {
      return;
    }
    int[] p = new int[2];
    GameData.toScreen(((GameData.cellData[goal] >> 8 & 0xFF) << 6) + 32, ((GameData.cellData[goal] & 0xFF) << 6) + 32, p);
    int x = p[0];
    int y = p[1] + 14;
    int edgeX = x < 13 ? 13 : x > 119 ? 119 : x;
    int edgeY = y < 27 ? 27 : y > 149 ? 149 : y;
    if (x < 0) {
      drawDirectionArrow(2, edgeY, 2, 0);
    } else if (x >= 132) {
      drawDirectionArrow(129, edgeY, 0, 0);
    } else if (y < 14) {
      drawDirectionArrow(edgeX, 16, 1, 0);
    } else if (y >= 162) {
      drawDirectionArrow(edgeX, 159, 3, 0);
    }
  }

    /**
     * Looks up entry scenario of the given type in the level's entry table (loadEntries); type 7
     * holds the level's intro lines. hasIntro tells whether it was found.
     */
    static final void lookUpEntry(int scenario, int type) {
        entryIndex = -1;
        findEntry(scenario, type);
    }

    static final boolean hasIntro() {
        return entryIndex != -1;
    }

    /**
     * Ends the level's intro scene: no line is left to show, and the keys pressed during the scene
     * are dropped so they do not act on the board.
     */
    static final void skipCutscene() {
        canContinue = false;
        bubbleHeightKnown = false;
        resetQueue(true);
        clearKeys();
    }

    /**
     * Draws the current line of the entry table (portrait dialogueId, text entryValue of table
     * 2; 99 has no portrait) and steps to the next line on confirm, or for a computer player after
     * 2500 ms. Returns true once the last line (canContinue) is confirmed.
     */
    static final boolean updateEntryLine() throws Exception {
        if (keyStates[5] < 0 || cpuControlled[turnPlayer - 1] && elapsedSince(animStart) > 2500) {
            if (canContinue) {
                return true;
            }
            bubbleHeightKnown = false;
            canContinue = advanceEntry();
            animStart = (int) clock;
        }
        graphics.setClip(0, 0, 132, 176);
        if (dialogueId == 99) {
            showTextBox(entryValue, 2);
        } else {
            drawBubble(entryValue, 2, 0, false);
            drawSprites(graphics, dialogueId, 0, 0, 176, hudSprites, true);
        }
        return false;
    }

    /**
     * Loads the saloon round's sprite set (entry 0 of pack "/" + pack) and builds from it the
     * sprites of the round's three actors, the level objects of types 1, 2 and 3, at their map
     * positions.
     */
    final void loadSaloonAssets(int pack) throws Exception {
        GloftDEHO.openPack(new StringBuffer().append("/").append(String.valueOf(pack)).toString());
        Font[] set = { new Font(GloftDEHO.readData(0), 1) };
        GloftDEHO.closePack();
        for (int type = 1; type <= 3; type++) {
            int actor = GameData.findActor(type, 0);
            createSprite(0, actor, set, GameData.actorSprites);
            GameData.actorSprites[actor].posX = GameData.actorInfo[actor][1] << 8;
            GameData.actorSprites[actor].posY = GameData.actorInfo[actor][2] << 8;
        }
    }

    /** Starts the saloon round at intro step step: the round counters in minigameState restart. */
    final void initSaloonScene(int step) {
        fillInts(minigameState, 0);
        minigameState[6] = step;
        minigameTime = clock;
    }

    /**
     * The tick states. 24 hands a challenge over to a story minigame, 33 plays the scenario and
     * dialogue scenes, 34 ends the level, 46 plays the action scenes, 51 plays an encounter or
     * challenge minigame and 57 a challenge played by the computer. Each screen uses ready as its
     * first-frame flag.
     */
    final void tick() throws Exception {
        switch (state) {
            case 24: {
                // Reached through the transition 29/31 when rollMinigame gave hint 24 (no
                // choiceIndex). One of the three story minigames is picked; their intro screens
                // count their message from the stamp state 31 made and load their own assets.
                // The running game is stored now (finished set): the minigame's unload drops the
                // units, and the level reloaded after it (returnToMap) brings the game back.
                storeRunningGame();
                int[] games = { 9, 21, 58 };
                hasChanged = false;
                autoPause = false;
                ready = false;
                setState(games[GloftDEHO.random(0, 3)]);
                break;
            }
            case 33:
                GameData.paintMap(graphics);
                graphics.setClip(0, 0, 132, 176);
                drawTopBar(true, fadeOut);
                drawFrame(true);
                switch (subState) {
                    case 39: {
                        // The level's intro: canContinue holds hasIntro() from the level load.
                        boolean done = false;
                        if (!ready) {
                            ready = true;
                            animStart = (int) clock;
                            bubbleHeightKnown = false;
                            if (canContinue) {
                                canContinue = advanceEntry();
                            } else {
                                done = true;
                            }
                        }
                        if (!done) {
                            done = updateEntryLine();
                        }
                        // Same start of play as a level whose intro is skipped.
                        if (done) {
                            skipCutscene();
                            isRanged = true;
                            isReturning = false;
                            selectUnit(true, turnPlayer);
                            effectFlag = false;
                            enterPlayMode(true);
                            topBarDirty = true;
                            dirtyCache = true;
                            dialogActive = false;
                            ready = false;
                            subState = 1;
                            nextState = -1;
                            setState(8);
                        }
                        break;
                    }
                    case 88:
                        // A computer player reached the clue square: dialogId (151, 153 or 155)
                        // is shown as a timed dialog, then the clue counts as the player's own
                        // clue sequence does at its end: the goal moves on to the next goal spot
                        // (hasSlot counts the person's clues, so the computer's last clue is
                        // checked first: it ends the level).
                        if (!ready) {
                            ready = true;
                            openDialog(1, dialogId, -1, 99, 2);
                        }
                        if (!updateDialog()) {
                            drawPagedDialog();
                            break;
                        }
                        ready = false;
                        if (hasSlot && units[turnPlayer].cluesFound < cluesNeeded) {
                            byte moveX = GameData.moveTable[GameData.moveIndex][0];
                            byte moveY = GameData.moveTable[GameData.moveIndex][1];
                            GameData.moveIndex = (GameData.moveIndex + 1) % GameData.moveTable.length;
                            GameData.moveGoal(units[turnPlayer].position[0] >> 6, units[turnPlayer].position[1] >> 6, false, moveX, moveY);
                            subState = 173;
                            pendingCode = 46;
                            findEntry(units[turnPlayer].cluesFound, 5);
                            advanceEntry();
                        } else if (units[turnPlayer].cluesFound >= cluesNeeded) {
                            resetQueue(true);
                            setState(34);
                            nextState = 80;
                            subState = 80;
                        } else {
                            setState(8);
                            nextState = -1;
                            subState = 151;
                        }
                        break;
                    case 173:
                        // The story lines of the clue just found (type 5, found by the caller).
                        // The skip key ('0' in the clue sequence) goes straight on to pendingCode.
                        if (!ready) {
                            ready = true;
                            animStart = (int) clock;
                            bubbleHeightKnown = false;
                            if (storySkipped) {
                                ready = false;
                                subState = pendingCode;
                                break;
                            }
                            // Reading the first line again tells whether it is also the last.
                            entryIndex--;
                            canContinue = advanceEntry();
                        }
                        if (updateEntryLine()) {
                            ready = false;
                            subState = pendingCode;
                        }
                        break;
                    case 46:
                    case 48:
                        // After the clue's story (48 when it was skipped) the board goes on with
                        // the glide to the next cell, as after a clue sequence without one.
                        storySkipped = false;
                        skipCutscene();
                        ready = false;
                        setState(8);
                        nextState = -1;
                        subState = 151;
                        break;
                    default:
                        break;
                }
                break;
            case 34:
                graphics.setClip(0, 0, 132, 176);
                switch (subState) {
                    case 80:
                    case 85:
                        // 80 shows the level's percentages and the points won, 85 the new total
                        // with the next bonus threshold.
                        if (!ready) {
                            ready = true;
                            lastPressTime = (int) clock;
                            if (subState == 80) {
                                // Play time in seconds: the time since the level started less the
                                // pauses and waits gathered in pausedTime.
                                elapsedTime = (elapsedSince(startTime) - pausedTime) / 1000;
                                computeScores();
                            }
                        }
                        fillRectColored(0, 0, 132, 176, 0);
                        drawClueSlots(70);
                        // Rows 244..247: time, items, deaths and their average (scoreTable 0, 2,
                        // 4 and 5).
                        for (int row = 0; row < 4; row++) {
                            drawSlot(true, false, row);
                            fonts[0].drawText(graphics, "" + scoreTable[row == 3 ? 5 : row * 2] + "%", 125, 58 + row * 17 + 4,
                                    24, 1, true);
                        }
                        if (subState == 80) {
                            drawResults(scoreTable[7], false, false, true, true, 258, scoreTable[7] - baseScore);
                        } else {
                            drawResults(scoreTable[7], true, true, true, true, -1, -1);
                        }
                        if (keyStates[5] < 0) {
                            ready = false;
                            if (subState == 80) {
                                baseScore = scoreTable[7];
                                bonusLevel = scoreTable[6];
                                subState = 85;
                            } else {
                                subState = 146;
                            }
                        }
                        break;
                    case 146:
                        // A level won by the person grades it; the episodes it opens are
                        // unlocked by the menus (screen 162, unlockReadyLevels) and shown on 163.
                        // Otherwise the running game is only closed in the record, and the
                        // menus open the level list (endingType 1) without grading or unlocking.
                        if (!cpuControlled[turnPlayer - 1]) {
                            setRank(GameData.level + 1, scoreTable[5], true);
                        } else {
                            clearStoredGame();
                            endingType = 1;
                        }
                        returnToMenus();
                        break;
                    default:
                        break;
                }
                break;
            case 46: {
                // The card played chose its own scene (useCard's cardScene: 17..24 after an attack,
                // 28 or 29 after a guard).
                if ((subState == 16 || subState == 27) && cardScene >= 17 && cardScene <= 29) {
                    subState = cardScene;
                    cardScene = 0;
                    ready = false;
                }
                // Guards and the lunge (26..29) play on the moving unit, the others on its
                // opponent.
                int sceneUnit = subState >= 26 && subState <= 29 ? turnPlayer : opponentIndex;
                if (!ready) {
                    ready = true;
                    focusActor(sceneUnit);
                    phase = 1;
                    phaseStart = (int) clock;
                    // Card 12's scene takes a clue from the opponent; card 18's takes its money
                    // (pendingAction) in the first drawMoneyLoss call, later calls show it.
                    if (subState == 21) {
                        popSlot(opponentIndex, cpuControlled[opponentIndex - 1]);
                    }
                    hasItem = subState == 23;
                }
                GameData.paintMap(graphics);
                graphics.setClip(0, 0, 132, 176);
                drawTopBar(true, fadeOut);
                drawFrame(true);
                if (subState == 23) {
                    drawMoneyLoss(opponentIndex, pendingAction);
                }
                if (updateBannerFade(sceneUnit)) {
                    // Back to onExitType/onExitState when the neighbour visit set them, to
                    // the lunge square (59) after a lunge, or else to the board's pending actions
                    // (4) or the roll (5), as after a card; a card the banner of an event square
                    // played (bannerCardUsed) was played after the throw, so its turn ends (53).
                    ready = false;
                    nextState = -1;
                    queuedState = -1;
                    if (onExitType != 0) {
                        setState(onExitType);
                        subState = onExitState;
                        onExitType = 0;
                    } else if (subState == 26) {
                        // The pawn stays down in its lunge until its next turn, whose substate 1
                        // pulls the sprite back up (phase 4) before the turn goes on.
                        units[turnPlayer].phase = 4;
                        setState(8);
                        subState = 59;
                    } else {
                        setState(8);
                        dialogTimer = (int) clock;
                        subState = attackPending || hasPendingGuard || hasPendingMove || defendPending ? 4 : bannerCardUsed ? 53 : 5;
                    }
                }
                break;
            }
            case 51:
                // choiceIndex (rollMinigame; 0 for an encounter) picks the minigame: 0 the
                // three-answer quiz, 1 memory pairs, 2 slot reels, 3 the maze. A win pays 3, the
                // reels pay what evaluateSlots gives; drawResultScreen hands it to finishChallenge.
                GameData.paintMap(graphics);
                graphics.setClip(0, 0, 132, 176);
                drawTopBar(true, fadeOut);
                drawFrame(true);
                switch (subState) {
                    case 116: {
                        if (!ready) {
                            ready = true;
                            challengeWon = false;
                            pendingAction = 0;
                            animStart = (int) clock;
                            setToggle(true);
                            if (choiceIndex == 0) {
                                // The quiz asks page difficulty, the count rollMinigame keeps.
                                quizPage = difficulty;
                                quizCursor = 0;
                                animDir = 0;
                                quizHighlightColor = -1;
                            } else if (choiceIndex == 1) {
                                initPuzzleGrid(true);
                                shufflePuzzle();
                                fillBytes(cardBuffer, -1);
                                gridCursor = 0;
                                cursorRowStep = 0;
                                cursorCellStep = 0;
                            } else if (choiceIndex == 2) {
                                initSlotReels(true);
                                activeSlot = 0;
                                hintFlag = false;
                            } else {
                                generateMaze();
                                facing = 0;
                            }
                        }
                        // The pairs and the maze are timed: 30 s.
                        int timeLeft = 30000 - elapsedSince(animStart);
                        int result = 0;
                        if (choiceIndex == 0) {
                            drawSprites(graphics, 64, 4, 17, 22, hudSprites, true);
                            // Page p: question 2 + 4p + 3, answers 2 + 4p .. 2 + 4p + 2 (table
                            // 1); the first answer is the right one.
                            fonts[0].drawWrappedString(graphics,
                                    wrapText(0, GloftDEHO.getText(2 + 4 * quizPage + 3, 1), 99, false), 17, 26, 20, 0, 1);
                            drawQuizChoices(true, false);
                            drawFooterMenu(-1, 16777215);
                            if (keyStates[1] < 0) {
                                animDir = -1;
                            } else if (keyStates[2] < 0) {
                                animDir = 1;
                            } else if (keyStates[5] < 0) {
                                result = quizCursor == 0 ? 1 : -1;
                            }
                        } else if (choiceIndex == 1) {
                            drawSprites(graphics, 64, 4, 17, 22, hudSprites, true);
                            toggleByTimer(150);
                            // Up/down move by rows (cursorRowStep), left/right by cells (cursorCellStep).
                            if (keyStates[1] < 0) {
                                cursorRowStep = -1;
                            } else if (keyStates[2] < 0) {
                                cursorRowStep = 1;
                            } else if (keyStates[3] < 0) {
                                cursorCellStep = -1;
                            } else if (keyStates[4] < 0) {
                                cursorCellStep = 1;
                            } else if (keyStates[5] < 0 && cardValues[gridCursor] < 50) {
                                // A face-down card turns up (symbol + 50); the second one opens
                                // the comparison (132, cursor hidden).
                                cardValues[gridCursor] += 50;
                                if (cardBuffer[0] == -1) {
                                    cardBuffer[0] = (byte) gridCursor;
                                } else {
                                    cardBuffer[1] = (byte) gridCursor;
                                    lastPressTime = (int) clock;
                                    subState = 132;
                                }
                            }
                            updateGridCursor();
                            drawFooterMenu(-1, 16777215);
                            drawSecondsLeft(timeLeft > 0 ? timeLeft / 1000 : 0, 30, 128, 80, 126);
                            if (timeLeft <= 0) {
                                result = -1;
                            }
                        } else if (choiceIndex == 2) {
                            drawSprites(graphics, 64, 4, 17, 22, hudSprites, true);
                            updateSlotReels();
                            graphics.setClip(0, 0, 132, 176);
                            drawFooterMenu(-1, 16777215);
                            // Confirm stops the marked reel at the symbol nearest the middle row.
                            if (keyStates[5] < 0 && activeSlot < 3) {
                                reelTargets[activeSlot] = (byte) findClosestSlot(activeSlot);
                                activeSlot++;
                            }
                            if (reelTargets[0] >= 50 && reelTargets[1] >= 50 && reelTargets[2] >= 50
                                    && reelTargets[0] != 99 && reelTargets[1] != 99 && reelTargets[2] != 99) {
                                pendingAction = evaluateSlots();
                                hintFlag = pendingAction > 0;
                                result = pendingAction > 0 ? 2 : -1;
                            }
                        } else {
                            drawRoom();
                            drawSecondsLeft(timeLeft > 0 ? timeLeft / 1000 : 0, 30, 164, 80, 162);
                            // Keys '3', '1', '7' and '9' step up-right, up-left, down-left and
                            // down-right along the path; a path cell walked on shows its tile
                            // (2), and the round is won once none is left.
                            int dir = -1;
                            if (keyStates[8] < 0) {
                                dir = 0;
                            } else if (keyStates[7] < 0) {
                                dir = 1;
                            } else if (keyStates[9] < 0) {
                                dir = 2;
                            } else if (keyStates[10] < 0) {
                                dir = 3;
                            }
                            if (dir != -1) {
                                hintDismissed = true;
                                facing = dir;
                                int col = (mapPixelX >> 6) - mapCellX;
                                int row = mapCellY - (mapPixelY >> 6);
                                if (dir == 0) {
                                    row++;
                                } else if (dir == 1) {
                                    col--;
                                } else if (dir == 2) {
                                    row--;
                                } else {
                                    col++;
                                }
                                if (row >= 0 && row < 6 && col >= 0 && col < 6 && roomGrid[row][col] != 0) {
                                    mapPixelX = mapCellX + col << 6;
                                    mapPixelY = mapCellY - row << 6;
                                    if (roomGrid[row][col] == 1) {
                                        roomGrid[row][col] = 2;
                                        carvedCells--;
                                    }
                                }
                            }
                            if (carvedCells <= 0) {
                                result = 1;
                            } else if (timeLeft <= 0) {
                                result = -1;
                            }
                        }
                        if (result != 0) {
                            challengeWon = result > 0;
                            if (result == 1) {
                                pendingAction = 3;
                            } else if (result < 0) {
                                pendingAction = 0;
                            }
                            ready = false;
                            subState = 133;
                        }
                        break;
                    }
                    case 132:
                        // Two cards are up: after 800 ms a pair is taken off (125), other cards
                        // turn down again.
                        drawSprites(graphics, 64, 4, 17, 22, hudSprites, true);
                        toggleByTimer(150);
                        updateGridCursor();
                        drawFooterMenu(-1, 16777215);
                        if (elapsedSince(lastPressTime) > 800) {
                            if (cardValues[cardBuffer[0]] == cardValues[cardBuffer[1]]) {
                                cardValues[cardBuffer[0]] = 125;
                                cardValues[cardBuffer[1]] = 125;
                                pairsLeft--;
                            } else {
                                cardValues[cardBuffer[0]] -= 50;
                                cardValues[cardBuffer[1]] -= 50;
                            }
                            fillBytes(cardBuffer, -1);
                            subState = 116;
                            if (pairsLeft <= 0) {
                                challengeWon = true;
                                pendingAction = 3;
                                ready = false;
                                subState = 133;
                            } else if (cardValues[gridCursor] == 125) {
                                // The cursor leaves a cell that was taken off.
                                cursorCellStep = 1;
                            }
                        }
                        break;
                    case 133:
                        if (!ready) {
                            ready = true;
                            resultStart = (int) clock;
                        }
                        if (choiceIndex == 2) {
                            drawSprites(graphics, 64, 4, 17, 22, hudSprites, true);
                            toggleByTimer(150);
                            updateSlotReels();
                            graphics.setClip(0, 0, 132, 176);
                            showTextBox(resultTextId, 0, 50, false);
                        }
                        drawResultScreen(pendingAction, true);
                        break;
                    default:
                        break;
                }
                break;
            case 57:
                // A challenge played by the computer: its chance decides it, as for an encounter,
                // and the result screen hands the outcome to finishChallenge.
                GameData.paintMap(graphics);
                graphics.setClip(0, 0, 132, 176);
                drawTopBar(true, fadeOut);
                drawFrame(true);
                if (!ready) {
                    ready = true;
                    resultStart = (int) clock;
                    int chance = pickAround(challengeOdds[aiState[5] * 2 + 0], challengeOdds[aiState[5] * 2 + 1]);
                    challengeWon = GloftDEHO.random(0, 101) <= chance;
                    pendingAction = challengeWon ? 3 : 0;
                }
                drawResultScreen(pendingAction, true);
                break;
            default:
                break;
        }
    }

  /**
   * The letterbox of a scripted visit (state 45): the caller's black bands cover y 14..29 and
   * 147..162, so the actors are drawn in the window between them (clipInset 29).
   */
  static final void setLetterboxInset() {
    clipInset = 29;
  }

  /**
   * Draws the visitor and the neighbour of the visit (state 45) with drawPair: inside the
   * letterbox window in a scripted visit, else in the whole play area (y 14..162).
   */
  static final void drawActors() throws Exception {
    if(!cpuControlled[turnPlayer - 1]) {
      clipInset = 14;
    }

    drawPair();
  }

  /**
   * The soft-key hint box of drawHint() (text 10 and the key icon) at the left soft key, or with
   * right set mirrored to the right soft key.
   */
  static final void drawHint(boolean right) throws Exception {
    if(!right) {
      drawHint();
      return;
    }

    int height = Font.textHeight;
    String text = GloftDEHO.getString(10);
    fonts[0].measure(text);
    int width = Font.textWidth;
    int x = 132 - 26 - (width + 4);

    fillRectColored(x + 1, 163, width + 4 + 1, height + 2 + 1 + 1, 0);
    fillRectColored(x, 162, width + 4, height + 2, 16316664);
    drawRectColored(x, 162, width + 4 - 1, height + 2, 6328552);

    fonts[0].drawText(graphics, text, x + 2, 166, 20, 0, true);
    drawSprites(graphics, 41, 0, 132 - 10, 164, hudSprites, true);
  }

  /**
   * The choice of a scripted player in the visit (state 45): the AI plan picks a price tier
   * (planMove's fallbackIndex, 0..5, none it cannot pay), and the cursor walks to it.
   */
  static final void pickCpuChoice(boolean moving, boolean trivial, boolean skipBest) {
    planMove(moving, trivial, skipBest);
    choiceIndex = fallbackIndex;
  }

  /**
   * Gives the current player card card (1-based), the one drawRandomCard never hands out: it
   * goes into the first empty hand slot. A full hand keeps its cards unless replace is set,
   * which gives up the last one.
   */
  static final void giveCard(int card, boolean replace) {
    byte[] hand = units[turnPlayer].cards;

    for(int slot = 0; slot < hand.length; slot++) {
      if(hand[slot] == 0) {
        hand[slot] = (byte) card;
        return;
      }
    }

    if(replace) {
      hand[hand.length - 1] = (byte) card;
    }
  }

  /** Starts animation action on the sprite of unit actor, before its action scene (state 46). */
  static final void setActorAction(int actor, int action) {
    sprites[units[actor].spriteIds[0]].setAnimation(action);
  }

  /** Moves the entry table to the entry after the skip-th marker of type type (as findEntry and advanceEntry do). */
  static final void prepareEvent(int type, int skip) {
    findEntry(skip, type);
    advanceEntry();
  }

  /**
   * Switches the state machine to newState. The state's entry time (read by states 9 and 21) is
   * stamped, and the state's asset flag is cleared so that states 21 and 58 load their assets again
   * on every visit. Screen, next state and ready are left to the caller.
   */
  static final void setState(int newState) {
    state = newState;
    stateStartTime = (int) clock;
    autoPause = false;
  }

  /**
   * Puts the loaded level into play: the AI and level state the board reads (aiState) is built for
   * the current chapter. With play false it is released again.
   */
  static final void enterPlayMode(boolean play) {
    initLevelState(!play);
  }

  /** The yes/no box of screens 165 and 168 (quit, new game over the progress, back to the menu). */
  static final void drawExitConfirm() throws Exception {
    showConfirmDialog(317);
  }

  /** Debug line over the frame: state, screen and the last frame's length in ms. */
  static final void drawDebugInfo() {
    graphics.setClip(0, 0, 132, 176);
    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, 0, 132, graphics.getFont().getHeight());
    graphics.setColor(255, 255, 255);
    graphics.drawString(new StringBuffer().append(state).append(' ').append(subState).append(' ')
        .append(frameDelta).append("ms").toString(), 1, 0, 0x14);
  }

  /**
   * Sets up screen 169 for the finished episode item: its grade reveal in handleRankMenu starts
   * again (the rank-1 sprites run from their first frame, the reveal event is not yet sent) and the
   * row tab slides in anew.
   */
  static final void showLevel(int item) {
    resetSpriteFrame(68);
    resetSpriteFrame(70);
    actionDone = false;
    effectPending = false;
    menuReady = false;
  }

  /**
   * A tuning value picked at random between a and b, both included; the order of the two does
   * not matter (pickAround(5, 1) is one of 1..5, pickAround(6, 6) is 6).
   */
  static final int pickAround(int a, int b) {
    if (a > b) {
      return GloftDEHO.random(b, a + 1);
    }
    return GloftDEHO.random(a, b + 1);
  }

  /**
   * After the roll (applyRoll): the pawn stands still until substate 10 starts its walk, the
   * unit's own action may still change the steps (applyActionEffect), then the die is thrown:
   * initThrowPath lays out its arc and starts the 2000 ms flight that substate 6 follows while
   * throwRunning holds.
   */
  static final void prepareMove(int unit) throws Exception {
    units[unit].moving = false;
    applyActionEffect(unit);
    initThrowPath();
  }

  /**
   * The view on unit u's pawn, lift pixels above the centre of the play area (the dying pose and
   * the open hand of cards keep the pawn clear of the card strip below it).
   */
  static final void focusActorAbove(int u, int lift) {
    scrollToActor(u, 66, 74 - lift);
  }

  /**
   * True once the dialog opened last (openDialog) has closed. Unlike updateDialog it leaves the
   * dialog's pages alone, since the board calls updateDialog itself on every frame.
   */
  static final boolean isDialogClosed() {
    return !dialogOpen;
  }

  /**
   * End of a turn: the header text goes (clearPending), and what the cards played in the turn
   * left pending is dropped, so nothing carries over to the next player; so are the steps of a
   * walk cut short (the goal stops the pawn), which the next pawn would walk at once.
   */
  static final void clearPendingAll() {
    clearPending();
    stepsToGo = 0;
    extraMove = 0;
    fixedMove = 0;
    attackPending = false;
    hasPendingMove = false;
    defendPending = false;
    hasPendingGuard = false;
    buffPending = false;
    specialPending = false;
  }

  /**
   * The turn banner of unit's turn on its first frame; full also redraws the bottom bar and the
   * header behind it first, as the banner's slide-in does. Later frames draw drawTurnBanner
   * alone.
   */
  static final void drawTurnBannerFull(int unit, boolean full) throws Exception {
    if (full) {
      drawFrame(false);
      drawTopBar(false, fadeOut);
    }
    drawTurnBanner(unit, !cpuControlled[unit - 1]);
  }

  static int walkSteps;

  /**
   * Per-frame pawn check of the board (state is the board's 1, the only value passed): while the
   * pawn walks, Unit.applySpeed counts stepsToGo down by one for every step it finishes and sets
   * isMoving itself (before substate 9 reads the cell); a drop since the last frame that it did
   * not announce means the pawn has just reached a new cell, and isMoving tells substate 9 to
   * read that cell.
   */
  static final void checkPawnStep(int state, int unit) {
    if (units[unit].moving && stepsToGo < walkSteps) {
      isMoving = true;
    }
    walkSteps = stepsToGo;
  }

  /** The unit's hand: cards moved to the front, itemCount counted, the card cursor reset. */
  static final void tidyHand(int unit) {
    compactCards(unit, true);
  }

  /**
   * Level start: unit becomes the current player, and no switch to another state is pending for
   * the pose wait (substate 11 leaves the board when queuedState is not -1); with center the
   * view and the camera centerCamera keeps start on its pawn.
   */
  static final void selectUnit(boolean center, int unit) {
    turnPlayer = unit;
    queuedState = -1;
    needsBottomPanel = cpuControlled[unit - 1];
    if (center) {
      centerView();
    }
  }

  /**
   * Level load, step 9: the board's interface sets, the ones unloadStep releases again (pack
   * "/8": die, money panel, card icons; packs "/13" and "/14": pawn portraits 19..34, the effect
   * fonts, header and banner sprites), and the pawn sprites: unit i + 1 is character i, whose
   * animations step 3 loaded into actorAnims[i], and draws sprites[i + 1].
   */
  static final void buildInterface() throws Exception {
    loadDefaultSet();
    loadLevelSet();
    for (int i = 1; i < units.length; i++) {
      if (actorAnims[i - 1] != null && sprites[i] == null) {
        createSprite(i - 1, i, actorAnims, sprites);
      }
    }
  }

  /** Level start: no turn clock runs yet, and no encounter wait is pending. */
  static final void resetTimers() {
    isStarted = false;
    startTime = (int) clock;
    pausedTime = 0;
    pauseClock = 0;
    turnBannerStart = 0;
  }

  /** Asks for the whole HUD on the next board frame: bottom bar, header and money counter. */
  static final void updateHud(boolean transIn) {
    fadeOut = transIn;
    dirtyCache = true;
    topBarDirty = true;
    counterDirty = true;
  }

  /**
   * After units is reallocated (level load, step 2): a fresh Unit in every slot (all) or in the
   * players' slots 1..unitCount. Unit i draws sprites[i]; a player i (character i - 1) shows
   * portrait slot 19 + i - 1 of hudSprites, which loadLevelSet fills for characters 0..15.
   */
  static final void resetUnits(boolean all) {
    int first = all ? 0 : 1;
    int last = all ? units.length - 1 : unitCount;
    for (int i = first; i <= last; i++) {
      units[i] = new Unit();
      units[i].spriteIds[0] = (byte) i;
      if (i >= 1 && i <= 16) {
        units[i].spriteId = 19 + i - 1;
      }
    }
  }

  /** No pose, queued pose or lunge is left on the units (all slots, or the players' slots). */
  static final void resetUnitAnims(boolean all) {
    int first = all ? 0 : 1;
    int last = all ? units.length - 1 : unitCount;
    for (int i = first; i <= last; i++) {
      if (units[i] == null) {
        continue;
      }
      units[i].cardIcon = -1;
      units[i].activeEffect = 0;
      units[i].queuedEffect = 0;
      units[i].queuedIcon = -1;
      units[i].keepPose = false;
      units[i].phase = 0;
      units[i].lungeActive = false;
    }
  }

  /**
   * Draws sprite slot of set at (x, y) and advances its animation one tick. With isAnim, index is
   * the animation the sprite plays (switched to it if it plays another); otherwise index is a
   * frame of its sheet, drawn while the sprite's own animation runs on.
   */
  static final void drawSprites(Graphics g, int slot, int index, int x, int y, Sprite[] set, boolean isAnim) {
    Sprite sprite = set[slot];
    int f = index;
    if (isAnim) {
      sprite.setAnimation(index);
      f = getSpriteFrame(sprite);
    }
    if (f >= 0 && sprite.data != null) {
      sprite.data.drawFrame(g, f, x, y, sprite.data.palette);
    }
    sprite.step();
  }

  /** Builds sprite slot of sprites over the loaded set anims[anim]. */
  static final void createSprite(int anim, int slot, Font[] anims, Sprite[] sprites) {
    sprites[slot] = new Sprite(anims[anim]);
  }

  /**
   * Loads entry index + sub of pack into anims[index] as a set of pages palette pages. open opens
   * the pack first, close closes it after. keep (true at every call) is the menu sets' flag; the
   * set is loaded the same either way.
   */
  static final void loadAnimSet(int index, int sub, Font[] anims, String pack, int pages, boolean open, boolean close, boolean keep) throws Exception {
    if (open) {
      GloftDEHO.openPack(pack);
    }
    anims[index] = new Font(GloftDEHO.readData(index + sub), pages);
    if (close) {
      GloftDEHO.closePack();
    }
  }

  /** loadAnimSet for a set of one palette page. */
  static final void loadAnimSetSingle(int index, int sub, Font[] anims, String pack, boolean open, boolean close, boolean keep) throws Exception {
    loadAnimSet(index, sub, anims, pack, 1, open, close, keep);
  }

  /** Selects palette page page of the loaded set anims[index] for its sprites. */
  static final void setPalettePage(int index, int page, Font[] anims) {
    anims[index].palette = page;
  }

  /**
   * Returns text with '\n' put between words so that every line fits width pixels in
   * fonts[font] (bold glyphs when bold is set). A word wider than width gets a line of its own.
   */
  static final String wrapText(int font, String text, int width, boolean bold) {
    Font f = fonts[font];
    StringBuffer out = new StringBuffer();
    int lineStart = 0;
    int i = 0;
    int n = text.length();
    while (true) {
      int j = i;
      while (j < n && text.charAt(j) != ' ' && text.charAt(j) != '\n') {
        j++;
      }
      // The word i..j goes on the line from lineStart unless the line then gets too wide.
      if (i > lineStart && f.lineWidth(text, lineStart, j, bold) > width) {
        out.append(text.substring(lineStart, i - 1)).append('\n');
        lineStart = i;
      }
      if (j >= n) {
        out.append(text.substring(lineStart, n));
        break;
      }
      if (text.charAt(j) == '\n') {
        out.append(text.substring(lineStart, j)).append('\n');
        lineStart = j + 1;
      }
      i = j + 1;
    }
    return out.toString();
  }

  /** Height in pixels of text once wrapped to width in fonts[font]. */
  static final int measureWrappedText(int font, String text, int width, boolean bold) {
    fonts[font].measure(wrapText(font, text, width, bold));
    return Font.textHeight;
  }

  /**
   * Loads PNG entry index of pack: "/7" (the level's image) into levelImages, the menu packs into
   * images. The pack is opened unless it is the open one; close closes it after.
   */
  static final void loadImage(String pack, int index, boolean close) throws Exception {
    if (archivePath == null || !archivePath.equals(pack)) {
      GloftDEHO.openPack(pack);
    }
    byte[] data = GloftDEHO.readData(index);
    Image image = Image.createImage(data, 0, data.length);
    if (pack.equals("/7")) {
      levelImages[index] = image;
    } else {
      images[index] = image;
    }
    if (close) {
      GloftDEHO.closePack();
    }
  }

  /**
   * Maps each Latin-1 character to its glyph in font f, whose glyphs start at frame first: the
   * space, '0'..'9', 'A'..'Z', then the charMap characters; lower case takes the upper-case
   * glyph. Characters without a glyph get -1.
   */
  static final void buildGlyphMap(int first, Font f) {
    short[] map = new short[256];
    for (int c = 0; c < 256; c++) {
      map[c] = -1;
    }
    map[' '] = (short) first;
    for (int c = 0; c < 10; c++) {
      map['0' + c] = (short) (first + 1 + c);
    }
    for (int c = 0; c < 26; c++) {
      map['A' + c] = (short) (first + 11 + c);
    }
    for (int c = 0; c < charMap.length; c++) {
      map[charMap[c] & 0xff] = (short) (first + 37 + c);
    }
    for (int c = 0; c < 256; c++) {
      if (map[c] >= f.frameCount) {
        map[c] = -1;
      }
    }
    for (int c = 0; c < 256; c++) {
      if (map[c] < 0 && (c >= 'a' && c <= 'z' || c >= 0xe0 && c <= 0xfe && c != 0xf7)) {
        map[c] = map[c - 32];
      }
    }
    f.glyphMap = map;
  }

  /**
   * The frame of its sheet that sprite s shows now: the step its animation's ticks (s.frame)
   * have reached, the last one once they are all run; -1 when the animation has no steps.
   */
  static final int getSpriteFrame(Sprite s) {
    byte[] steps = s.steps();
    if (steps == null) {
      return -1;
    }
    int ticks = 0;
    int i = 0;
    for (; i < steps.length - 2; i += 2) {
      ticks += steps[i + 1] & 0xff;
      if (s.frame < ticks) {
        break;
      }
    }
    return steps[i] & 0xff;
  }

  /** Loads font n of pack "/9" into fonts[n] with pages palette pages. */
  static final void loadFont(int n, int pages) throws Exception {
    GloftDEHO.openPack("/9");
    fonts[n] = new Font(GloftDEHO.readData(n), pages);
    GloftDEHO.closePack();
  }

  /** Asks the host for a repaint of the whole screen, so the screen just built goes out. */
  static final void flushScreen() {
    GloftDEHO.canvas.repaint();
  }
}

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A final Canvas that also implements Runnable. Nearly all of its state is static, so every
 * instance shares one set of game fields, and the archive loader below works without an instance.
 */
public final class GameCanvas extends Canvas
  implements Runnable {
  /**
   * Archive state is filled by loadArchive and reset by releaseArchive. levelName holds the last
   * path asked for, entryCount the number of entries, palette one offset per entry, and
   * cachedFrames the bytes of each entry when they were read.
   */
  static String levelName; static int entryCount; static int[] palette; static byte[][] cachedFrames;
  static int state; static int frameCounter; static boolean paused; static boolean dirty2; static Unit[] units; static Sprite[] sprites; static boolean soundOn; static int subState; static int nextState;
  /**
   * Several fields start at -1 rather than 0, so a real index or key code of 0 can be told apart
   * from "nothing yet".
   */
  static int lastKey2 = -1; static int selectedIndex3 = -1; static int animStep = 0; static int loadStep2; static boolean isLoaded; static int lives; static int timer;
  static Font[] fonts2; static Font[] backgroundLayers; static Font[] buttons; static Font[] buttonPanels; static Font[] iconSprites; static Font[] effectSets; static Font[] bars; static Font[] panels; static Sprite[] animations;
  static Sprite[] hudSprites; static Font[] fonts; static Image[] images; static Image[] images2; static boolean hasFocus; static boolean infoShown; static int lastKey;
  static int cellSize; static boolean gameOver; static boolean hasFocus2; static boolean isMoving; static boolean confirmed; static boolean isSelected;
  static int scoreValue; static int resultKind; static int opponentIndex; static int unitCount; static int currentTurn; static int effectCount; static boolean cameraLocked;
  static boolean highlightOn; static int cameraX; static int cameraY; static int cursorX;
  static int comboCount2; static boolean actionFlag; static int actionType; static boolean ready;
  static boolean effectFlag; static boolean dirty; static boolean hasChanged; static int autoMove;
  static short[] kernelShorts; static boolean confirmed2; static int alertLevel; static int fadeTime; static boolean canDraw;
  static int tickCounter; static boolean autoPause; static int bonus; static int aimRow;
  static int aimColumn; static int areaTier; static int angleUnit; static int hitCount;
  static boolean cursorVisible2 = false; static boolean autoAdvance; static boolean mapY; static boolean isSpawning;
  static boolean cursorVisible; static boolean eventsEnabled; static boolean collisionFlag; static boolean editMode;
  static boolean busy; static boolean coinCollected; static int lifeCount;
  static boolean renderPending; static boolean bossAlive; static int cursorRow;
  static int activeIndex; static boolean selectionLocked; static boolean[] slotFlags; static boolean[] stageFlags;
  static boolean allReady; static int aiTimer;
  static boolean aiFlip = false; static boolean isEnding; static boolean hasEnded;
  static int timerStart; static int lastTick; static boolean fireDown; static boolean isLoading = false; static int comboCount = 0; static int loadStep = 0;
  static int menuIndex = 0; static int cursorX2 = 0; static boolean isReturning = false; static int cursorY = 0;
  static boolean initialized = false; static boolean blinkState = false;
  static int blinkTime = 0; static boolean confirmed3; static int savedState; static int targetState; static int moveSteps;
  static int stepCount; static int bannerId; static int targetX; static int targetY;
  static int mode = 0; static int lastMode = 0; static int layoutScale = 1;
  static int dialogTimer = 0; static byte[] stateBytes;
  static boolean isFlashing; static boolean animating; static boolean debugMode;
  static boolean reloadPending = false; static boolean isMoving2;
  static boolean hasSavedGame; static boolean alarmOn; static boolean showBanner;
  static boolean canRetry = true; static boolean introPlaying = true;
  static boolean canMove = true;
  static boolean autoSaveEnabled = true; static boolean canSpecial = true; static boolean isShieldUp; static boolean isRageUp; static int startX;
  static int startY; static int fromX; static int fromY;
  static int toY; static boolean dialogOpen = false; static boolean needsRedraw; static boolean dialogShown;
  static boolean dialogClosing; static boolean dialogActive; static int dialogStart; static int dialogTicks; static boolean dialogHasPrev;
  static int dialogKind; static int dialogMax; static int dialogBase; static int dialogIcon; static int dialogWidth;
  static int dialogHeight; static int dialogType; static int blockTime;
  static boolean blocked; static boolean debugOverlay = false; static boolean mustRedraw; static boolean skipFrame;
  static int[] minigameState = new int[13]; static long minigameTime; static Sprite activeSprite; static int hintIndex;
  static int[] faceSlots = new int[11]; static Image[] faceImages; static int faceTimer = -1;
  static boolean canRevive; static boolean hasMenu;
  static int targetCol; static int targetRow; static boolean bonusUnlocked = false;
  static int battleStep; static int battleStart; static boolean stepLatched;
  static int elapsedTime = 120; static int deathCount = 0; static int scoreIndex;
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
  static int cheatStep; static int levelSelect; static int rageLevel;
  static boolean isCounter; static int cooldown; static boolean isDodging; static int pickIndex;
  static int pickSlot; static byte[] unlockCodes = { 0, 0, 0, 0, 0 };
  static int previousRank; static int currentRank; static boolean flashing;
  static boolean effectPending; static boolean flashDone; static byte[][] linkGraph;
  static boolean fastLoad; static int coinCount; static boolean scrollDone;
  static boolean[] levelUnlocked = new boolean[8]; static int lastScene;

  static boolean autoAdvance2; static int[] scoreTable = {
    0, 
    0, 0, 0, 0, 0, 0, 0
  }; static boolean bossMode;
  static int difficulty; static byte[] iconMap = {4, 0, 2, 1, 0, 0, 0, 1, 3, 1, 1, 2, 3, 4, 4, 1, 2, 0, 2, 2, 3, 3, 3, 2};
  static boolean clearFlag = true;
  static int optionIndex; static boolean forcedRetry; static boolean scoreSubmitted;
  static int endingType; static boolean forceMove; static int menuDepth;
  static boolean initialized2; static int[] priceLevels = {
    10, 
    15, 20, 25, 30, 0
  }; static boolean hasHealed;
  static boolean doubleSpeed; static boolean isAiming; static boolean isDrawingMap;
  static boolean autoPlay; static boolean newRecord; static byte dropCode;
  static int dropIndex; static boolean hintShown; static boolean newBest;
  static boolean finished; static boolean exitFlag; static int pendingCode = -1;
  static boolean isRanged; static int menuChoice; static boolean isStarted;
  static int startTime; static int bestScore; static int pauseClock;
  static boolean musicReady; static int pendingFrame = -1; static boolean inStage = false;
  static byte[] charMap = {
    46, 44, 33, -95, 63, -65, 39, 34, 58, 59, 36, -64, 
    -63, -62, -60, -61, -56, -55, -54, -53, -52, -51, -50, -49, 
    -46, -45, -44, -42, -43, -39, -38, -37, -36, -57, 64, 45, 
    43, 47, -87, 40, 41, 35, 37, 38, 42, 60, 61, 62, 
    -33, -47
  }; static int dataPos;
  static byte[] tableData; static int slotMask; static int slotIndex;
  static boolean hasSlot; static boolean allowSelect; static int shakeStart;
  static int shakeDuration; static boolean dialogOpen2; static boolean hasUndo; static byte[] saveBuffer;
  static byte[] backupBuffer; static byte[] tempBuffer; static byte[] rowBuffer; static byte[] columnBuffer; static int attackerIndex; static int defenderIndex; static boolean isRecording;
  static int[] flags = {0, 1};
  static int scrollX; static int scrollY; static int pendingAction; static int hitPoints; static int actionType2; static int ammoCount = 0; static boolean hpChanged = false;
  static boolean hasItem = false; static int shakeAmount = 0;
  static int shakeTimer = 0; static boolean canRetry2 = false;
  static int shakeX = 0; static int shakeY = 0; static int shakeStart2 = 0;
  static boolean deathPending = true; static boolean dirtyCache = true;
  static boolean clearFlag2; static int headerColor = 0; static boolean introDone = false;
  static int fadeStep = 0; static int headerFrame = 0; static int hoverIndex = -1;
  static int itemCount = 0; static int cursorY2; static int cursorYOffset; static int cursorIndex = 0; static int attackStep = 0; static int errorCode = -1;
  static boolean confirmed4 = false; static boolean stepDone = false;
  static boolean phaseDone = false; static int lastFocus = 0; static int barWidth = 0;
  static int pendingIndex; static int selectedIndex = 0; static byte[] eventBytes; static int drawX; static int drawY;
  static int spriteIndex = 0; static int startTime2 = 0; static int[] frameTimes;
  static boolean dropPending = false; static boolean altMode = false; static boolean splitMode = false; static boolean needsRefresh = false;
  static boolean isTransit = false; static boolean canTransit = false; static int timerStart2 = 0;
  static int hitTime = 0; static boolean isSwapping = false; static boolean isHit = false; static boolean flag = false;
  static boolean hasLink = false; static boolean fieldsReady = false; static boolean fadeOut = false;
  static boolean blink = false; static int[] colorBuf; static boolean needsBottomPanel = false; static boolean wasPressed = false; static boolean hasOverlay = false;
  static boolean overlayState = false; static int dialogId = 0; static boolean boostActive = true;
  static boolean cheatUsed; static int originX = 0; static int originY = 0; static int phase = 0;
  static int slideOffset = 0; static int frameIndex = 0; static int phaseStart = 0; static boolean listVisible;
  static int textWidth = -1; static int lastTick2; static int currentCmd; static int[] cmdQueue; static int coinCount2; static int animTicks;
  static boolean coinPending; static int iconOffset; static int blinkStart; static boolean redrawAll;
  static boolean queueEmpty; static int entryCount2; static int commandArg; static int introStart;
  static boolean introDone2 = false; static int clipInset; static int fadeTop; static int fadeBottom;
  static boolean busy2 = false; static int gameState = 0; static int introTick2 = 0;
  static boolean introFlag = false; static boolean stateEntered = false; static int clipBase = 0;
  static int itemIndex; static boolean hasBomb; static int introYStart;
  static int cursorX4; static int cursorY4; static boolean iconPositioned;
  static boolean barShown; static int panelCenterX; static int panelCenterY;
  static boolean finalStage; static int textWidthCache; static int boxY = 0;
  static int boxHeight = 0; static int boxOffset = 0; static boolean gameOver2; static int gridHeight = 0;
  static int titleHeight = 0; static int waitStart = 0; static int menuCursor = 0;
  static boolean isMenuOpen = false; static boolean isInputLocked = false;
  static boolean isTransitionDone = false; static int nextAction = 0;
  static int transitionType = 0; static int gridHeightPx = 0; static int gridTop = 0;
  static int startTime3 = 0; static int wipeStep = 0; static int cursorX3 = 0; static int cursorY3 = 0;
  static int targetX2 = 0; static int targetY2 = 0; static int lastPressTime = 0;
  static int startStamp; static int confirmStamp; static int fadeFrames;
  static byte cellRow; static byte cellCol;
  static int pendingRow; static int pauseStart; static int cursorCol;
  static int scrollRow; static boolean fullScreenRequested;
  static boolean menuReady; static boolean hardMode; static boolean panelHidden;
  static int currentLevel = 1;
  static byte[] menuState;
  static byte[] gameFlags; static int soundVolume;
  static byte[][] cellIds = {{1, 9, 15, 21}, {2, 6, 10, 14, 18, 22}, {3, 7, 17, 19}, {5, 12, 13, 23, 24},
    {4, 8, 11, 16, 20}};
  static byte[][] rowSpans = {{22, 4}, {19, 6}, {21, 4}, {25, 5}, {20, 5}};
  static int[] menuEntry = new int[6];
  static int menuStart; static int menuCount; static boolean menuScrolling; static boolean menuWrapped;
  static byte[] menuLabels; static int labelX; static int labelY; static boolean labelShown;
  static int routeStartX; static int routeStartY; static int routeEndX; static int routeEndY;
  static int routeStep; static int routeTimer; static int routeSpeed; static int routeLength;
  static boolean routeVisible; static boolean routeBlocked; static boolean routeLooped; static boolean routeFinished;
  static boolean routePaused; static boolean routeReversed; static boolean routeArrived; static boolean routeStarted;
  static boolean routeCancelled;
  static int savedIndex = -1;
  static boolean goalReached = false; static boolean routeDone = false; static boolean routeActive;
  static int routeX = 0; static int routeY = 0; static int routeCount = 0; static int[] routeXs;
  static int spriteCount = 0; static int[] routeYs; static boolean inEvent = false;
  static boolean eventDone = false; static int activeIndex2 = 0;
  static int actionCount = 0; static boolean scrollEnabled = false;
  static boolean cleared = false;
  static int waveAngle;
  static int waveAngle2; static int waveAmp; static boolean drawReady = false;
  static int waveShift; static int hintValue; static int menuIconId;
  static int hoverIndex2 = -1;
  static int waveStartTime; static byte hintCode;
  static int gridSize; static int gridIndex; static int gridLeft; static int gridBottom;
  static int gridRight; static int gridTop2; static int gridLeft2;
  static int gridBottom2; static boolean isCancelled = false;
  static int[][] pathPoints;
  static int[][] pathControls; static int holdStart;
  static int lastHoldTime; static int pathX; static int pathY;
  static int pathPosX; static int pathPosY;
  static int damageBase; static int halfCellY;
  static byte[][] entryTable; static int entryIndex; static int cursorIndex2; static int dialogueId;
  static int choiceId; static boolean canContinue = false; static int chargeLevel;
  static int bannerY; static int entryTotal;
  static int saveVersion = 0;
  static byte[] boardGrid;
  static boolean[] visitedCells; static boolean paused2; static int moveCooldown; static int moveStartTime; static int cursorRow3;
  static int cursorCol2; static int prevRow; static boolean gameOver3;
  static boolean timerReset; static boolean fastMode; static boolean redrawAll2; static boolean stageCleared;
  static int elapsedTime2; static int stageIndex; static int[] stageScores; static int gridMode;
  static int currentPiece; static int pathLength; static byte[] pieceQueue; static int cursorCol3;
  static int cursorRow4; static int cursorMask; static int startTime4 = 0;
  static int achievementStage = 0; static boolean timerStarted = false; static boolean actionPending = false; static boolean dialogSkippable = false;
  static int dialogMsgId = 0; static int waveOffset; static int waveIndex = 0;
  static int waveBaseY = 0; static int waveStep; static boolean hitPending; static int flashOffset;
  static int actionStamp; static boolean choiceMade;
  static int highScore; static int highScoreTime;
  static boolean animating2; static int spriteFrame;
  static byte[] animStepTable = {3, 3, 3, 3, 2, 1, 3, 3, 2, 2, 1, 2, 1, 3, 1, 2, 2, 2, 3, 2, 3, 2, 1, 1, 3, 3, 2, 2, 2, 1, 1, 1,
    3, 1, 2, 3, 3, 1, 3, 1, 2, 1, 2, 2, 1, 2, 2, 3, 2, 3, 2, 2, 3, 1, 3, 3, 2, 2, 3, 3, 2, 3, 3, 2, 2, 1, 2,
    1, 1, 1, 1, 1, 1, 3, 2, 1, 1, 3, 1, 3, 3, 3, 1, 1, 3, 1, 2, 3, 3, 3, 2, 1};
  static int animFrame = -1; static int animStart;
  static int animPhase; static int animKind; static int animCount = 0;
  static int animDir = 0; static boolean[] cleared2; static int bgIndex;
  static int dialogIndex; static int dialogFrame; static int cursorLimit;
  static int levelIndex;
  static int patternPos;
  static byte[][] levelData = {{0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5},
    {0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5}};
  static int hintLevel;
  static int lastHitTime; static boolean canHit; static int lastStateTime;
  static int bannerY2; static int bannerX; static int bannerTargetY;
  static int offsetX; static int bannerSlide; static int playerFrame;
  static int moveDeltaX; static int elapsedTicks; static int jumpVelocity = 0;
  static boolean jumpActive = false;
  static boolean allDone = false;
  static int jumpStartTime; static int landStartTime; static int jumpDuration; static int selectedIndex2;
  static int fixedX; static boolean finishedLevel; static boolean dying; static boolean hudAnimating;
  static int hudStartTime; static int hudX; static int bgScroll;
  static int spawnTime; static int[] itemQueue;
  static int hitboxX; static int hitboxY; static int hitboxW;
  static int hitboxH; static int playerHitX; static int playerHitY;
  static int pendingEvent; static int[][] roomGrid; static int facing;
  static int moveStart; static boolean isMovingTile;
  static int startRow; static int startCol; static int mapCellX;
  static int mapCellY; static int mapPixelX; static int mapPixelY; static int moveFromTime; static int targetX3;
  static int targetY3; static int startX2; static int startY2; static int roomIndex;
  static boolean showHint; static int hintTime; static int carvedCells;
  static boolean needRoom; static int eventStart; static boolean[] enemyAlive; static boolean[] eventFlag;
  static short[] eventIds; static int onExitType; static int onExitState;
  static int[][] eventActions;
  static int[][][] eventData;
  static int[][] eventRanges;
  static boolean[] eventFired;
  static byte[] eventRepeats;
  static int eventCount;
  static boolean eventNow; static byte[] pairValues; static int waveX; static int waveY;
  static int choiceIndex; static int scoreDelta; static int cursorDX; static int cursorDY;
  static int gridCursor = 0;
  static int pairsLeft; static boolean lastWin; static boolean needSave = false;
  static int lastSavedCount = 0; static int lastLoadCount = 0; static int slotCount; static int columns;
  static int gridOffsetX; static int gridOffsetY; static int hitCount2; static int scoreStep; static boolean tieFlag;
  static int pairIndex; static int lockCount; static int activeSlot;
  static byte[] cardValues; static byte[] cardStates; static byte[] cardOrder; static byte[] cardFlags; static byte[] cardMarks; static byte[][] cardGrid; static byte[] cardBuffer;
  static int playTime; static int menuTitleY; static int menuTitleX;
  static boolean shakeDone; static boolean hintTimerOn; static boolean holdFlag; static boolean hintFlag;
  static int resultTextId;
  static boolean isAltPath; static int pendingX;
  static int pendingY; static int pendingMusic; static int leftAnimFrame;
  static int rightAnimFrame; static boolean isFlipped = false;
  static boolean isEvading = true; static int evadeStart; static int evadeTick;
  static boolean canCounter;
  static boolean canCounterAttack; static int attackBonus; static int defenseBonus; static boolean hasPendingMove;
  static boolean attackPending; static boolean defendPending; static boolean hasPendingGuard;
  static boolean buffPending; static boolean specialPending; static boolean waiting; static boolean isMusicOn = false;
  static boolean showStats; static byte[] unitFlags = {3, 2, 8, 4, 5, 9, 3, 3, 3, 5, 5, 9, 5, 5, 3, 5, 4, 3};
  static byte[] saveBuffer2 = null;
  static int[] aiState; static int[][] moveTables = {{2, 0, 1}, {2, 0, 1}, {3, 0, 1}, {4, 0, 1}, {3}};
  static byte[][] moveRanges = {{3, 1}, {3, 1}, {1, 3}, {1, 2}, {0, 0}, {0, 0}, {1, 1}, {0, 0}, {0, 0}, {1, 1}, {2, 1},
    {1, 2}};
  static byte[] baseWeights = {2, 2, 1, 3, 0, 3, 0, 2, 0, 0, 3, 1};
  static int[][] patterns = {{-1}, {0, 5, 2, 1, 25, 30, 2, 35, 50, 9, 0, 0, -1, 10, 1, 10, 25, 15, 8, 0, 0},
    {0, 20, 15, 1, 10, 15, 2, 5, 7, 9, 25, 12, -1, 30, 20, 10, 10, 20, 8, 0, 0},
    {0, 20, 15, 1, 5, 5, 2, 10, 5, 9, 25, 5, -1, 40, 20, 10, 10, 20, 8, 0, 5},
    {0, 20, 15, 1, 5, 0, 2, 10, 5, 9, 15, 40, -1, 40, 20, 10, 10, 20, 8, 0, 5}};
  static byte[] moveCosts;
  static byte[] rangeTable;
  static byte[] hitRanges;
  static byte[] scoreTable2;
  static byte[] moveIds = {0, 1};
  static byte[] minRanges;
  static byte[] flagTable; static int[] moveScores = new int[6];
  static int bestOffset; static boolean forceAttack; static int difficulty2;
  static boolean hasMenu2; static int focusIndex; static int cellCount; static int fallbackIndex;
  static boolean pendingCommit; static int startTime5;
  private static String message; private static int messageY;
  static Graphics graphics = null; private long frameStartTime; static byte[] keyStates;
  static byte[] keyBuf2; static boolean inBackground = false; static long now;
  private boolean started = false; static long frameCount = 0L; static long frameDelta = 0L;
  /**
   * Set once when the class is initialised, so the first frame delta is measured from class load,
   * not from the first paint.
   */
  private static long lastFrameTime = System.currentTimeMillis(); static long clock = 0L; static int lifecycleFlags = 0;
  static boolean initialized3 = false; static boolean painting = false;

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
    // levelName is set before anything is read, so it holds the path even when the load then fails
    // and returns false.
    levelName = path;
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
      palette = new int[entryCount];
      for (int i = 0; i < entryCount; i++) {
        // Each offset is a 32-bit little-endian value, low byte first. For example, the bytes 10
        // 00 00 00 give 10, and 00 01 00 00 give 256. A top byte of 0x80 or more makes the int
        // negative, because of the shift by 24.
        palette[i] = resourceAsStream.read() & 0xff;
        palette[i] += (resourceAsStream.read() & 0xff) << 8;
        palette[i] += (resourceAsStream.read() & 0xff) << 16;
        palette[i] += (resourceAsStream.read() & 0xff) << 24;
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
          if ((size = palette[i + 1] - palette[i]) > 0) {
            cachedFrames[i] = new byte[size];
            // Entries are read one after another straight from the current stream position,
            // starting right after the offset table. The stream is never moved to palette[i], so
            // only the differences between offsets decide how many bytes each entry takes. The
            // value of the first offset itself has no effect on where reading starts.
            resourceAsStream.read(cachedFrames[i]);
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
    levelName = null;
    palette = null;
    cachedFrames = (byte[][]) null;
    entryCount = 0;
  }
}

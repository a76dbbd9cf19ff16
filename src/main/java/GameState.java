/*
 * Holds the game's shared state as static fields of a Canvas that is also a Runnable, fills fixed
 * tables for menus, directions, clipping and object pools in a static initializer, and loads
 * binary resource packs. loadResource reads one pack from the application's resources into one byte
 * array per entry and remembers its path, so a repeated request does nothing. Callers then pull
 * entries out one at a time with takeChunk, either directly or through readBytes, readShorts,
 * loadByteTable and loadShortTables, which decode length-prefixed byte and short data. Taking an
 * entry clears its slot, so each entry can be taken once per load.
 */
import com.samsung.util.AudioClip;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.lcdui.Display;

/**
 * All fields are static, so every instance of this canvas and every thread sees the same single
 * copy of the state below.
 */
public final class GameState extends Canvas implements Runnable {
    /**
     * Path of the pack now held in resources, or null before the first load and after clearCache;
     * loadResource checks requests against it to avoid reading the same pack twice.
     */
    private static String currentPackPath;
    /**
     * Entry count from the pack header; it is read from two bytes, so it ranges from 0 to 65535.
     */
    private static int resourceCount;
    /**
     * One slot per pack entry. A slot is null when its entry had no bytes, when it is the last
     * entry (whose offset only marks the end of the one before), or after takeChunk has handed it
     * out.
     */
    static byte[][] resources;
    static Random random;
    public static int[] intBuffer;
    static byte[][] byteTable;
    static int nextState;
    static int stateTimer;
    private static int[] soundIds;
    private static long soundStartTime;
    private static int soundLoops = 1;
    private static AudioClip audioClip;
    private static int pendingSound = -1;
    private static int lastSound = -1;
    private static int queuedSound = -1;
    private static boolean soundPlaying;
    static boolean muted = false;
    static int screenWidth;
    static int screenHeight;
    private static int keysDown;
    private static int keysPressed;
    private static int keysReleased;
    static boolean quitting;
    static boolean exitRequested = false;
    private static Sprite cursorObject;
    private static Sprite currentScene;
    static Sprite playerObject;
    private static Sprite targetObject;
    static boolean hasTarget;
    static boolean targetLocked;
    static int objectCount;
    static int cameraX;
    static int cameraY;
    static int cameraTargetX;
    static boolean cameraLocked;
    static int cameraTargetY;
    static int viewLeft;
    static int viewTop;
    static int viewRight;
    static int viewBottom;
    static int frameCount;
    public static long frameTime;
    public static boolean needsRepaint = false;
    public static Graphics graphics;
    public static boolean isPainting = false;
    static Graphics backGraphics = null;
    private static boolean initialized = false;
    static boolean interrupted = false;
    static long startTime;
    static long lastFrameTime;
    static long elapsedTime;
    static long pauseTime;
    static long idleTime;
    static int fps;
    static int frameDelay;
    static boolean vibraOn = true;
    static boolean demoMode = false;
    static String versionProperty = "MIDlet-Version";
    public static BitmapFont font = new BitmapFont();
    private static InputStream inputStream = null;
    static int[] textOffsets = new int[0];
    public static int textColor;
    public static int lineHeight;
    private static Image splashImage = null;
    private static Image logoImage = null;
    static int loadProgress;
    static int[][] tileMatrix;
    static int loadStep;
    static boolean loading = false;
    static int mapWidth;
    static int mapHeight;
    static int tileWidth;
    static int tileHeight;
    static int mapColumns;
    static Image bufferImage;
    static Graphics bufferGraphics;
    static int bufferCellX;
    static int bufferCellY;
    static int tileSize;
    static int scrollX;
    static int lastTileX;
    static int scrollY;
    static int lastTileY;
    static int scrollSpeedX;
    static int scrollSpeedY;
    static int mapOffsetX;
    static int mapOffsetY;
    static int visibleColumns;
    static int visibleRows;
    static int firstColumn;
    static byte[] directionFlags;
    static int firstRow;
    static boolean mapDirty;
    /**
     * directionX and directionY are parallel: index i gives the offset (directionX[i],
     * directionY[i]), and both have eight entries.
     */
    private static int[] directionX;
    private static int[] directionY;
    private static boolean shaking;
    private static byte[] collisionMap;
    private static byte[] heightMap;
    private static int[] pathBuffer;
    private static int pathLength;
    private static int pathIndex;
    private static int pathTarget;
    private static byte pathDirection;
    private static int[] openList;
    private static int openCount;
    private static int closedCount;
    private static byte searchFlag;
    static long searchTime;
    private static int messageTimer;
    private static int messageY;
    static int messageType;
    static String messageText;
    private static int messageX;
    private static int messageWidth;
    private static int messageHeight;
    private static int messageLines;
    private static boolean messageVisible;
    private static boolean messageWaiting;
    private static int messageScroll;
    /**
     * Three speed values, so valid indexes into this table are 0, 1 and 2.
     */
    private static int[] messageSpeeds;
    private static int messageSpeed;
    private static String promptText;
    static int promptResult;
    private static int promptTimer;
    static int selectedItem;
    static int hoverItem;
    static byte menuKind;
    static int menuIndex;
    static int[] titleMenu;
    static int[] mainMenu;
    static int[] extrasMenu;
    static int[] soundMenu;
    static int[] optionsMenu;
    static int[] helpMenu;
    static int[] newGameMenu;
    static int[] pauseMenu;
    static int[] confirmMenu;
    static int[] exitMenu;
    static int[] saveMenu;
    static int[] loadMenu;
    static int[] quitMenu;
    static int[] bonusMenu;
    static int[] raceMenu;
    static int[] menuSizes;
    static int[] compactLayout;
    static int[] optionsLayout;
    static int[] shopMenu;
    static int[] shopLayout;
    static int[] marketMenu;
    static int[] marketLayout;
    static int[] resultMenu;
    static int[] resultLayout;
    static int[] payMenu;
    static int[] upgradeLayout;
    static int[] traderMenu;
    static int[] buyLayout;
    static int[] sellMenu;
    static int[] buyMenu;
    static int[] tradeLayout;
    static int[] weaponShopMenu;
    static int[] questLayout;
    static int[] questBox;
    static int[] infoLayout;
    static int[] infoMenu;
    static int[] retryMenu;
    static int[] worldMenu;
    static int[] customMenu;
    static int[] customLayout;
    static int menuX;
    static int menuY;
    static int menuWidth;
    static int menuHeight;
    static boolean menuOpen;
    static boolean menuChanged;
    static int menuScroll;
    static int menuSelection;
    /**
     * stateStack, screenStack, layoutStack and cursorStack are parallel eight-slot
     * arrays, so no more than eight levels can be stored.
     */
    static int[] stateStack;
    static int[][] screenStack;
    static int[][] layoutStack;
    static int[] cursorStack;
    /**
     * Starts at 0 and slot 0 is never written, so the first level pushed goes into slot 1 and
     * GameView.enterScreen finds a pushed play screen (id 5) from the first level on.
     */
    static int stackDepth;
    static boolean menuLocked;
    static Sprite selectedObject;
    static int selectionX;
    static int selectionY;
    static int selectionWidth;
    static int selectionHeight;
    static int dragX;
    static int dragY;
    static int dragStartX;
    static int dragStartY;
    static int[][] frameRects;
    static short[][] animFrameTable;
    static short[][] animOffsetTable;
    static short[][] animTimings;
    static short[][] frameModules;
    static short[][] moduleRects;
    static short[][] frameBounds;
    static short[][] collisionBoxes;
    static short[][] attackBoxes;
    static byte[][] animFlags;
    static byte[][] frameDirections;
    static byte[] paletteData;
    /**
     * Has the same seven-element length as packSizes, and the two arrays are filled in matching
     * order, so index i of one lines up with index i of the other.
     */
    static final String[] packPaths;
    static final int[] packSizes;
    static boolean[] packLoaded;
    static short[] levelData;
    static short[] levelObjects;
    static final short[] scoreRewards;
    private static int rewardIndex;
    private static boolean rewardShown;
    private static boolean[] unlocked;
    static Actor activeActor;
    static Actor focusActor;
    static byte levelIndex;
    static byte worldIndex;
    static byte stageIndex;
    static byte difficultyLevel;
    static byte livesLeft;
    static boolean levelComplete;
    static short levelTime;
    static byte bonusType;
    static byte bonusAmount;
    static int playerScore;
    static Actor leftActor;
    static Actor rightActor;
    static Actor heldActor;
    static Actor grabbedActor;
    static boolean grabbing;
    static int throwX;
    static int throwY;
    static int throwSpeedX;
    static int throwSpeedY;
    static int landX;
    static int landY;
    static int throwPower;
    static int throwAngle;
    static byte throwState;
    static boolean canMove;
    static boolean canJump;
    static boolean canAttack;
    static boolean canThrow;
    static boolean canUse;
    static byte actionType;
    static int actionTimer;
    static int actionTarget;
    static int actionX;
    static int actionY;
    static int actionFrame;
    static int actionDelay;
    static int comboCount;
    static int comboTimer;
    static long comboTime;
    /**
     * Four (x, y) pairs, stored flat in eight ints.
     */
    public static final int[] cornerOffsets;
    static int[] cornerX;
    static int[] cornerY;
    static int[] cornerTiles;
    static byte[] effectTypes;
    static int[] effectTimers;
    static byte[] effectFrames;
    static byte[] effectLayers;
    static short[] effectX;
    static short[] effectY;
    static short[] effectSpeedX;
    static short[] effectSpeedY;
    static int effectIndex;
    static int effectCount;
    static int effectLimit;
    static boolean effectsEnabled;
    static String statusText;
    static short[] statusValues;
    static Sprite hudScene;
    static Sprite mapScene;
    static Sprite hudPanel;
    static Sprite hudIcon;
    static Sprite hudBar;
    static Sprite hudCursor;
    static Sprite hudArrow;
    static Sprite hudFrame;
    static Sprite hudButton;
    static Sprite hudBadge;
    static String[] messages;
    static int[] messageFlags;
    static int highScoreRank;
    static int nameCursor;
    public static int canvasWidth;
    static int inputChar;
    static boolean nameEntry;
    static int keyRepeat;
    static int keyDelay;
    public static int canvasHeight;
    static short[] inventoryItems;
    static long playTime;
    static int inventoryCount;
    static short[] itemIds;
    static short[] itemCounts;
    static short[] itemPrices;
    static short[] itemFlags;
    static byte[] slotCounts;
    static byte[] itemTypes;
    static Actor shopkeeper;
    static byte shopPage;
    static final short[][] shopStock;
    static final short[] shopPrices;
    static short[][] questData;
    static byte[][] questFlags;
    static short[][] dialogData;
    static byte[][] dialogFlags;
    static int dialogIndex;
    static boolean dialogOpen;
    static int dialogLine;
    static int dialogX;
    static int dialogY;
    static int dialogWidth;
    static int dialogHeight;
    static int dialogTimer;
    static boolean dialogWaiting;
    static int cutsceneStep;
    static int cutsceneTimer;
    static int cutsceneX;
    static int cutsceneY;
    static int cutsceneTargetX;
    static int cutsceneTargetY;
    static int cutsceneSpeed;
    static int cutsceneActor;
    static int cutsceneFrame;
    static int cutsceneCount;
    static short cutsceneId;
    static int fadeLevel;
    static int fadeSpeed;
    static int fadeColor;
    static int fadeTarget;
    static boolean fadingIn;
    static boolean fadingOut;
    static boolean flashing;
    static boolean darkened;
    static int flashTimer;
    static byte weather;
    static byte weatherTimer;
    static byte weatherLevel;
    static final byte[] scores;
    static Actor[] racers;
    static final Actor[] nearestActors;
    static final int[] nearestDistances;
    static int bossPhase;
    static int bossTimer;
    static String bossName;
    static int bossIndex;
    static boolean bossAlive;
    static int bossAttack;
    static Actor bossTarget;
    static int bossCount;
    static Actor bossMinion;
    static int minionCount;
    static int minionTimer;
    static Actor[] minions;
    static String saveName;
    static String saveInfo;
    static int saveSlot;
    static int saveCount;
    static int saveSize;
    static int saveVersion;
    static int saveChecksum;
    static String titleText;
    static String subtitleText;
    static String footerText;
    static String hintLine;
    static int hintTimer;
    static boolean hintVisible;
    static int tutorialStep;
    static int tutorialTimer;
    static int tutorialTarget;
    static byte tutorialFlags;
    static int mapCursorX;
    static int mapCursorY;
    static int mapScrollX;
    static int mapScrollY;
    static int mapSelection;
    static byte[] trophyProgress;
    static byte[] trophyGoals;
    static int trophyShown;
    static int trophyQueued;
    static int statKills;
    static int statDeaths;
    static int statJumps;
    static int statCoins;
    static int statItems;
    static int statSecrets;
    static int statShots;
    static int statHits;
    static int statDistance;
    static int statBonus;
    private static int statTimer;
    private static int statPage;
    static byte achievementState;
    static byte achievementIndex;
    static byte achievementTimer;
    private static short comboScore;
    static short bestCombo;
    static boolean newRecord;
    private static int[] pixelBuf;
    private static int recordTimer;
    static int[] particleData;
    static short[] particleX;
    static short[] particleY;
    static short[] particleVx;
    static short[] particleVy;
    static final Actor[] actorPool;
    static int actorPoolSize;
    static Actor[] enemies;
    static int[] enemyTimers;
    static final int[] enemyLimits;
    static int enemyCount;
    static int enemyWave;
    static int enemySpawnTimer;
    static int enemyKilled;
    public static int touchX;
    public static int touchY;
    static int touchStartX;
    static int touchStartY;
    public static short[] soundTable;
    static long touchTime;
    static byte[] tileFlags;
    static byte[] tileAnim;
    static byte[] tileLayerFlags;
    static byte[] tileSolid;
    static short[] tileIds;
    static byte[] objectTypes;
    static byte[] objectFlags;
    static byte[] objectStates;
    static byte[] objectFrames;
    static byte[] objectLayers;
    public static int[] colors;
    public static int backgroundColor;
    public static int foregroundColor;
    static final int[] projectiles;
    static final Actor[] slotOwner;
    static final int[] effects;
    static Sprite projectileSprite;
    static byte[] projectileTypes;
    static byte[] projectileFrames;
    static byte[] projectileOwners;
    static short[] projectileDamage;
    static int[] waypointsX;
    static int[] waypointsY;
    private static String[][] textTable;
    private static short[][] stringIndexes;
    static int[] scriptData;
    static int scriptPointer;
    static int[] scriptStack;
    static Actor[] scriptActors;
    public static Image screenImage;
    public static Graphics screenGraphics;
    static int scriptTimer;
    static int scriptWait;
    private static int softKeyLeft;
    private static int softKeyRight;
    static int softKeyMode;
    private static int softKeyStyle;
    static int[] buttonX;
    static int[] buttonY;
    static int[] buttonWidth;
    /**
     * clipLeft, clipTop, clipRight and clipBottom are edges, not a width and height; the initial
     * values describe a 240 by 258 area.
     */
    private static int clipLeft;
    private static int clipTop;
    private static int clipRight;
    private static int clipBottom;
    private static int[] clipStack;
    static int popupX;
    static int popupY;
    static int popupWidth;
    static int popupHeight;
    static int popupTimer;
    static int popupType;
    static int popupValue;
    static int popupColor;
    static byte popupState;
    static int highlightX;
    static int highlightY;
    static int highlightWidth;
    static int highlightHeight;
    static int highlightTimer;
    static Actor highlightActor;
    static int[] tutorialArrows;
    static int arrowX;
    static int arrowY;
    static int arrowDirection;
    static int arrowTimer;
    static int arrowTargetX;
    static int arrowTargetY;
    private static int scrollBarX;
    private static int scrollBarY;
    private static int scrollBarHeight;
    private static int scrollBarPosition;
    private static int scrollBarSize;
    private static int scrollBarMax;
    static int listOffset;
    static int listCount;
    static int[][] charRects;
    static short[][] wrappedLines;
    static int lineCount;
    private static int[] lineStarts;
    static int lineIndex;
    static int[] lineMargins;

    static {
        // Final statics such as packPaths, scoreRewards, actorPool and effects get their only
        // values here, and the JVM runs this block once when the class is initialized, before any
        // of them can be read.
        bufferCellX = -1;
        bufferCellY = -1;
        tileSize = 32;
        lastTileX = -1;
        directionFlags = new byte[8];
        mapDirty = false;
        // Together with directionY this lists the eight neighbours of a cell in a ring: (-1,-1),
        // (-1,0), (-1,1), (0,1), (1,1), (1,0), (1,-1), (0,-1). Each step moves to a neighbour next
        // to the previous one, and index 7 wraps back next to index 0.
        directionX = new int[]{-1, -1, -1, 0, 1, 1, 1, 0};
        directionY = new int[]{-1, 0, 1, 1, 1, 0, -1, -1};
        // Word-search slots to find per level; only the last entry is read, as nothing sets up a level
        // list. Six words fit the list of two columns of three rows: a word and the one three slots
        // back share a row, which placeWord keeps within 19 letters.
        levelSizes = new int[]{6};
        shaking = false;
        messageSpeeds = new int[]{3, 4, 6};
        selectedItem = -1;
        hoverItem = -1;
        // Menu tables are plain int arrays. Many of them end with the pair 46, 47, and some have a
        // layout table beside them made of groups of three ints.
        titleMenu = new int[]{2, 4, 3, 7, 47};
        mainMenu = new int[]{7, 8, 131081, 10, 12, 13, 14, 15, 7, 47};
        extrasMenu = new int[]{10, 32, 33, 46, 47};
        soundMenu = new int[]{26, 28, 27, 46, 47};
        optionsMenu = new int[]{12, 34, 35, 36, 46, 47};
        helpMenu = new int[]{7, 37, 38, 39, 40, 46, 47};
        newGameMenu = new int[]{29, 31, 30, 46, 47};
        pauseMenu = new int[]{7, 79, 17, 80, 12, 81, 83, 13, 82, 15, 46, 47};
        confirmMenu = new int[]{380, 382, 381, 46, 47};
        exitMenu = new int[]{383, 385, 384, 7, 47};
        saveMenu = new int[]{386, 387, 388, 46, 47};
        loadMenu = new int[]{88, 18, 19, 46, 47};
        quitMenu = new int[]{20, 22, 21, 46, 47};
        bonusMenu = new int[]{172, 173, 174, 46, 47};
        raceMenu = new int[]{23, 25, 24, 46, 47};
        // Twenty-seven ints, so nine groups of three, each group being 120, -1, 17.
        menuSizes = new int[]{120, -1, 17, 120, -1, 17, 120, -1, 17, 120, -1, 17, 120, -1, 17, 120, -1, 17, 120,
                -1, 17, 120, -1, 17, 120, -1, 17};
        // Forty-eight ints, so sixteen groups of 120, -1, 3, which is more groups than pauseMenu
        // has entries (twelve).
        compactLayout = new int[]{120, -1, 3, 120, -1, 3, 120, -1, 3, 120, -1, 3, 120, -1, 3, 120, -1, 3, 120, -1,
                3, 120, -1, 3, 120, -1, 3, 120, -1, 3, 120, -1, 3, 120, -1, 3, 120, -1, 3, 120, -1, 3, 120, -1, 3, 120,
                -1, 3};
        optionsLayout = new int[]{120, 156, 3, 120, 206, 3, 120, 228, 3};
        shopMenu = new int[]{7, 196, 197, 198, 199, 200, 201, 46, 47};
        // Eight groups of three. The second value steps by 22 from 111 to 221, and the first and
        // last groups use -1 there instead.
        shopLayout = new int[]{7, -1, 6, 7, 111, 6, 7, 133, 6, 7, 155, 6, 7, 177, 6, 7, 199, 6, 7, 221, 6, 7, -1, 6};
        marketMenu = new int[]{7, 162, 163, 164, 165, 166, 167, 168, 45, 47};
        // Eight groups again. After the first group, the second value climbs in steps of 22 from
        // 111 to 243.
        marketLayout = new int[]{25, -1, 6, 25, 111, 3, 25, 133, 3, 25, 155, 3, 25, 177, 3, 25, 199, 3, 25, 221, 3,
                25, 243, 3};
        resultMenu = new int[]{7, 237, 46, 47};
        resultLayout = new int[]{59, -1, 3, 59, 140, 3};
        payMenu = new int[]{249, 251, 250, 46, 47};
        upgradeLayout = new int[]{120, 112, 17, 120, 192, 3, 120, 214, 3};
        traderMenu = new int[]{264, 266, 265, 46, 47};
        buyLayout = new int[]{120, 112, 17, 120, 172, 3, 120, 194, 3};
        sellMenu = new int[]{261, 263, 262, 46, 47};
        buyMenu = new int[]{259, 263, 262, 46, 47};
        tradeLayout = new int[]{120, 100, 17, 120, 203, 3, 120, 220, 3};
        weaponShopMenu = new int[]{255, 256, 257, 46, 47};
        questLayout = new int[]{120, 100, 17, 120, 162, 3, 120, 180, 3};
        questBox = new int[]{217, 104, 7, 7};
        infoLayout = new int[]{120, 100, 17, 120, 207, 3};
        infoMenu = new int[]{252, 253, 254, 46, 47};
        retryMenu = new int[]{132, 134, 133, 7, 47};
        worldMenu = new int[]{267, 269, 268, 7, 47};
        menuSelection = -1;
        // The four stack arrays get eight slots each here, which sets the eight-level limit that
        // stackDepth indexes into.
        stateStack = new int[8];
        screenStack = new int[8][];
        layoutStack = new int[8][];
        cursorStack = new int[8];
        stackDepth = 0;
        packPaths = new String[]{"/d", "/i", "/j", "/k", "/l", "/m", "/p"};
        // The values line up one by one with packPaths, for example the fifth path pairs with 2
        // and the sixth with 7.
        packSizes = new int[]{4, 2, 1, 4, 2, 7, 2};
        scoreRewards = new short[]{1000, 1500, 2500, 5000, 10000};
        activeActor = null;
        focusActor = null;
        raceStatus = new int[2][5];
        lifeCounts = new byte[2];
        grabbedActor = null;
        cashTotals = new int[2];
        actionTarget = -1;
        // The pairs are (-256,-256), (256,-256), (-256,256) and (256,256): the four corners of a
        // square reaching 256 units from its centre on each axis.
        cornerOffsets = new int[]{-256, -256, 256, -256, -256, 256, 256, 256};
        cornerX = new int[4];
        cornerY = new int[4];
        cornerTiles = new int[4];
        effectIndex = -1;
        messages = new String[5];
        messageFlags = new int[5];
        nameEntry = false;
        canvasHeight = 320;
        raceLaps = new byte[7];
        slotCounts = new byte[7];
        shopStock = new short[3][15];
        shopPrices = new short[14];
        missionScores = new short[14];
        dialogIndex = -1;
        dialogLine = -1;
        scores = new byte[4];
        racers = new Actor[4];
        nearestActors = new Actor[3];
        nearestDistances = new int[3];
        bossAlive = true;
        bossMinion = null;
        minions = new Actor[3];
        raceStartTimes = new byte[3];
        titleText = "";
        subtitleText = "";
        footerText = "";
        hintLine = "";
        hintVisible = false;
        mapSelection = -1;
        missionStates = new byte[15];
        trophyProgress = new byte[11];
        trophyGoals = new byte[11];
        raceWon = new byte[11];
        raceFinishPlace = new byte[11];
        raceBestTimes = new int[11];
        trophyShown = -1;
        trophyQueued = -1;
        pixelBuf = new int[1];
        actorPool = new Actor[48];
        enemies = new Actor[5];
        enemyTimers = new int[5];
        enemyLimits = new int[2];
        projectiles = new int[96];
        slotOwner = new Actor[16];
        effects = new int[64];
        waypointsX = null;
        waypointsY = null;
        textTable = new String[3][];
        stringIndexes = new short[3][];
        softKeyMode = 1;
        softKeyStyle = 1;
        buttonX = new int[4];
        buttonY = new int[4];
        buttonWidth = new int[4];
        // The area starts at (0,18) and ends at (240,276), so it is 240 wide and 276 - 18 = 258
        // high.
        clipLeft = 0;
        clipTop = 18;
        clipRight = 240;
        clipBottom = 276;
        clipStack = new int[4];
        highlightX = -1;
        highlightY = -1;
        highlightWidth = -1;
        highlightHeight = -1;
        // The save record is 191 bytes, so indexes run from 0 to 190.
        saveBuffer = new byte[191];
        // lineStarts holds up to 50 positions and drawQueue up to 500 ints; both sizes are fixed
        // here and never grown.
        lineStarts = new int[50];
        drawQueue = new int[500];
        lineMargins = new int[4];
    }

    // rect holds {left, top, right, bottom}
    private static boolean overlapsClip(int[] rect, int left, int top, int right, int bottom) {
        // All four tests are strict, so rectangles that only share an edge do not count. For
        // example, rect {0,0,10,10} against left 10 fails rect[2] > 10 and returns false.
        if (rect[0] < right && rect[2] > left && rect[1] < bottom && rect[3] > top) {
            return true;
        }
        return false;
    }

    // Pack layout: 16-bit entry count, 32-bit little-endian offsets, then the entry data
    static void loadResource(String path) {
        // With every bit set, the mask test below passes for every entry, because 1L << entry is
        // never zero in Java: the shift distance wraps modulo 64.
        long entryMask = -1L;
        String requested = path;
        // The pack is reread only when no pack is held or when the current path does not contain
        // the requested string. Asking for "/d" while "/d" is loaded finds it at index 0 and
        // returns at once, keeping every entry already taken as null.
        if (currentPackPath == null || currentPackPath.indexOf(requested) == -1) {
            // The old arrays are released before the new ones are allocated, so the two packs
            // never have to fit in memory together.
            clearCache();

            currentPackPath = requested;
            try {
                DataInputStream input;
                // The count is little-endian. Header bytes 0x03, 0x00 give 3 + (0 << 8) = 3
                // entries.
                resourceCount = (input = new DataInputStream(GameState.class.getResourceAsStream(
                        requested))).read() & 0xff;
                resourceCount += (input.read() & 0xff) << 8;
                int[] offsets = new int[resourceCount];
                // Each offset is four bytes with the lowest byte first, so bytes 0x10, 0x00, 0x00,
                // 0x00 give 16.
                for (int entry = 0; entry < resourceCount; entry++) {
                    offsets[entry] = input.read() & 0xff;
                    offsets[entry] += (input.read() & 0xff) << 8;
                    offsets[entry] += (input.read() & 0xff) << 16;
                    offsets[entry] += (input.read() & 0xff) << 24;
                }
                resources = new byte[resourceCount][];
                // Only differences between neighbouring offsets are used, so with offsets 0, 10,
                // 25 entry 0 gets 10 bytes, entry 1 gets 15, and entry 2 is never read. The stream
                // is read strictly in order, so entry data must sit back to back, right after the
                // offset table and in index order.
                for (int entry = 0; entry < resourceCount - 1; entry++) {
                    int size;
                    // A size of zero or less reads and skips nothing, and that slot stays null.
                    if ((size = offsets[entry + 1] - offsets[entry]) > 0) {
                        if ((entryMask & 1L << entry) != 0L) {
                            resources[entry] = new byte[size];
                            input.readFully(resources[entry]);
                        } else {
                            // This branch keeps the stream in step with the offsets when an entry
                            // is not kept, so the next entry still starts at the right byte.
                            input.skipBytes(size);
                        }
                    }
                }
                input.close();
            } catch (Exception exception) {
            }
            // Requests collection of the previous pack's arrays and the temporary offset table
            // now, rather than at some later point while the game runs.
            System.gc();
        }
    }

    /**
     * Clears the path as well as the data, so the next loadResource reads its pack again whatever path
     * it is given. Until then resources is null, so takeChunk must not be called.
     */
    static void clearCache() {
        currentPackPath = null;
        resources = null;
        resourceCount = 0;
        System.gc();
    }

    // Hands out a loaded entry and drops the pack's reference to it
    static byte[] takeChunk(int index) {
        // The index must be from 0 to resourceCount - 1. Clearing the slot hands ownership of the
        // array to the caller, and a second take of the same index gets null until the pack is
        // loaded again.
        byte[] data = resources[index];
        resources[index] = null;
        return data;
    }

    static byte[] readBytes(int index) {
        byte[] data;
        int length;
        // The leading byte is masked to 0 to 255 and gives the payload length. Data {3, a, b, c}
        // gives {a, b, c}, and any bytes after the payload are ignored.
        byte[] result = new byte[length = (data = takeChunk(index))[0] & 0xff];
        System.arraycopy(data, 1, result, 0, length);
        return result;
    }

    static short[] readShorts(int index) {
        int count;
        byte[] data;
        // Java bytes are signed, so counts from 128 to 255 arrive negative. Adding 256 restores
        // them, so -56 becomes 200.
        if ((count = (data = takeChunk(index))[0]) < 0) {
            count += 256;
        }

        // Decoding starts at offset 1, just past the count byte.
        return toShorts(data, 1, count);
    }

    static byte[][] loadByteTable(int index) {
        int position = 0;

        byte[] data = takeChunk(index);
        // position skips the count byte at data[0], which is read just below.
        position++;
        byte[][] arrays;
        int count;
        // The count byte becomes unsigned in the same way as in readShorts, so a pack entry holds
        // at most 255 arrays.
        if ((count = data[0]) < 0) {
            count += 256;
        }

        arrays = new byte[count][];
        for (int entry = 0; entry < count; entry++) {
            int length;
            // Each array has its own unsigned length byte just before its bytes, so each array
            // holds at most 255 bytes. Data {2, 1, x, 2, y, z} gives [[x], [y, z]].
            if ((length = data[position++]) < 0) {
                length += 256;
            }

            arrays[entry] = new byte[length];
            // position is left on the next array's length byte, so the arrays must be stored back
            // to back with no gaps.
            System.arraycopy(data, position, arrays[entry], 0, length);
            position += length;
        }

        return arrays;
    }

    static short[][] loadShortTables(int index) {
        int position = 0;

        byte[] data = takeChunk(index);
        // The layout matches loadByteTable, except that each array's length counts shorts rather
        // than bytes.
        position++;
        short[][] arrays;
        int count;
        if ((count = data[0]) < 0) {
            count += 256;
        }

        arrays = new short[count][];
        for (int entry = 0; entry < count; entry++) {
            int length;
            if ((length = data[position++]) < 0) {
                length += 256;
            }

            // The length byte counts shorts, so the stored data takes twice as many bytes. A
            // length of 3 moves position past 6 data bytes.
            arrays[entry] = toShorts(data, position, length);
            position += length << 1;
        }

        return arrays;
    }

    /*
     * Draws and collision-tests map objects that are stored as 13-short records in the objectData
     * pages, all through sprite sheet 12. collidesWithSprite zeroes activeCount, fills drawQueue
     * through collectAllCells and passes the result to checkCollision, and paintSprites walks the same
     * queue. Each queue entry packs a record offset, a page and an object index. A value of -1 ends a
     * run and -2 marks an entry already consumed, so both walkers first turn the leading -1 into -2
     * and then handle entries up to the next -1. Record slots 9..12 cache bounds relative to the
     * object's offset.
     */
    /**
     * Only index 12 is used here, as the sheet for every map object.
     */
    static Sprite[] sprites = new Sprite[21];
    static int frameCounter;
    static long animTick;
    static boolean autoScroll = false;
    static byte[] imageData;
    /**
     * One short array per page, with records of 13 shorts: x, y, two sprite ids, draw flags,
     * linked object index, base frame, override frame, frame counter, then cached bounds in slots
     * 9..12.
     */
    static short[][] objectData;
    /**
     * Scratch rectangle that the Sprite measuring calls write and the intersection tests read.
     */
    static int[] clipBounds = new int[4];
    static int[] savedBounds = new int[4];
    static int camX;
    static int camY;
    static int[][] cellIndex;
    /**
     * Packed entries such as (26 << 20) | (3 << 10) | 5, which decode to record offset 26, page 3
     * and object 5.
     */
    private static int[] drawQueue;
    static int activeCount;

    /**
     * Draws each queued object whose world y is below cutoffY, or whose group is 26. It marks every
     * entry it reaches as -2, so a later call does not draw it again.
     */
    static final void paintSprites(int cutoffY) {
        if (objectData == null) return;
        short[][] objects = objectData;
        Sprite sprite;
        int savedFrame = (sprite = sprites[12]).getPalette();
        // The page index is shifted by half the palette count while autoScroll is set, and it is
        // restored at the end.
        if (sprite.autoWrap) {
            if (autoScroll) sprite.setPalette(sprite.getPalette() + sprite.paletteCount / 2);
            else sprite.setPalette(sprite.getPalette());
        }
        // Replace the first end marker (-1) with a skip marker (-2)
        for (int idx = 0; idx < activeCount; idx++) {
            if (drawQueue[idx] == -1) {
                drawQueue[idx] = -2;
                break;
            }
        }
        try {
            for (int idx = 0; idx < activeCount; idx++) {
                if (drawQueue[idx] == -2) continue; // skip already handled entries
                if (drawQueue[idx] == -1) break;
                // Queue entry packs cell offset (12 bits), page (10 bits) and object index (10 bits)
                int cellOffset = drawQueue[idx] >> 20 & 0xFFF;
                int pageNo = drawQueue[idx] >> 10 & 0x3FF;
                int objIndex = drawQueue[idx] & 0x3FF;
                if (objects[pageNo] == null) continue;
                int baseX = areaX[objIndex];
                int baseY = areaY[objIndex];
                short linked;
                // Slot 5 is -1 for an unlinked record. A record linked to a different object is
                // skipped without being consumed.
                if ((linked = objects[pageNo][cellOffset + 5]) >= 0 && linked != objIndex) continue;
                short drawFlags = objects[pageNo][cellOffset + 4]; // offset 4
                short partId = objects[pageNo][cellOffset + 2]; // offset 2
                short groupId = objects[pageNo][cellOffset + 3]; // offset 3
                short frameId = objects[pageNo][cellOffset + 6]; // offset 6
                // A nonzero slot 7 switches the record to its animated override frame, which
                // replaces both sprite ids.
                if (objects[pageNo][cellOffset + 7] != 0) {
                    partId = -1;
                    groupId = -1;
                    frameId = objects[pageNo][cellOffset + 7];
                }
                int worldX = objects[pageNo][cellOffset] + baseX;
                int worldY = objects[pageNo][cellOffset + 1] + baseY;
                int screenX = worldX - cameraX;
                // Screen y has a fixed 18-pixel offset from the camera.
                int screenY = worldY - cameraY + 18;
                if (worldY > cutoffY || groupId == 26) { // group 26 bypasses the y-check
                    if (groupId < 181 || groupId > 187) { // groups 181..187 are not drawn here
                        // Records that still have a part id are neither drawn nor consumed here.
                        if (partId != -1) continue;
                        if (groupId != -1) {
                            sprite.drawSprite(groupId, screenX, screenY, drawFlags & 7);
                        } else {
                            int frameIndex;
                            if (objects[pageNo][cellOffset + 7] != 0) {
                                // The low byte of slot 8 acts as a frame counter. Below the total
                                // advance minus one it picks the frame, and after that the group's
                                // last frame is held.
                                if ((objects[pageNo][cellOffset + 8] & 255) < sprite.getTotalDuration(objects[pageNo][cellOffset + 7]) - 1) {
                                    frameIndex = sprite.partAtTime(frameId, objects[pageNo][cellOffset + 8] & 255);
                                } else {
                                    frameIndex = sprite.getGroupSize(frameId) - 1;
                                }
                            } else {
                                // Frames that are not overridden animate from the global tick
                                // count.
                                frameIndex = sprite.partAtTime(frameId, animTick);
                            }
                            sprite.drawPart(frameId, frameIndex, screenX, screenY, drawFlags & 7);
                        }
                    }
                }
                // Entries that fail the y or group test are still consumed here and have bit 0x10
                // cleared, even though nothing was drawn.
                objects[pageNo][cellOffset + 4] &= ~0x10;
                drawQueue[idx] = -2;
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append(e).append(" for trames paint 1").toString());
        }
        // This restore runs after the try block, so it also runs when an Exception is caught.
        sprite.setPalette(savedFrame);
    }

    /**
     * Collects the objects near the actor's bounds (or each of its three parts)
     * and tests them for collision with the actor.
     */
    static boolean collidesWithSprite(Actor player) {
        // Returns false at once when there is no object data, no player, or attribute 6 of the
        // player equals 10.
        if (objectData == null || player == null || player.attrs[6] == 10) return false;
        int[] bounds = player.sprite.computeBounds();
        activeCount = 0;
        // In three-part mode the collider's bounds array is overwritten with each part in turn.
        // Part offsets and sizes are fixed point with 8 fractional bits, so for example 0x500 >> 8
        // gives 5 pixels.
        if ((player.flags & 3) == 3) {
            for (int part = 0; part < 3; part++) {
                bounds[0] = (Actor.partOffsetX[part] >> 8) + scrollX;
                bounds[1] = (Actor.partOffsetY[part] >> 8) + scrollY;
                bounds[2] = bounds[0] + (Actor.partWidth[part] >> 8);
                bounds[3] = bounds[1] + (Actor.partHeight[part] >> 8);
                collectAllCells(bounds);
                if (checkCollision(bounds, player)) return true;
            }
        } else {
            collectAllCells(bounds);
            if (checkCollision(bounds, player)) return true;
        }
        return false;
    }

    private static boolean checkCollision(int[] bounds, Actor player) {
        Sprite sprite = sprites[12];
        // Bit 29 is cleared first, so it only reports a 254-type hit from this call.
        if (player != null) player.flags &= 0xdfffffff;
        // Replace the first end marker (-1) with a skip marker (-2)
        for (int idx = 0; idx < activeCount; idx++) {
            if (drawQueue[idx] == -1) {
                drawQueue[idx] = -2;
                break;
            }
        }
        for (int idx = 0; idx < activeCount; idx++) {
            if (drawQueue[idx] == -2) continue;
            if (drawQueue[idx] == -1) return false;
            int cellOffset = drawQueue[idx] >> 20 & 0xFFF;
            int pageNo = drawQueue[idx] >> 10 & 0x3FF;
            int objIndex = drawQueue[idx] & 0x3FF;
            if (cellIndex[pageNo] == null) continue;
            short[] objData = objectData[pageNo];
            int baseX = areaX[objIndex];
            int baseY = areaY[objIndex];
            short linked;
            if ((linked = objData[cellOffset + 5]) >= 0 && linked != objIndex) continue;
            if (player == null) {
                // Slots 9..12 plus the object offset give a coarse box, which is tested before the
                // costlier per-sprite measurement.
                int objLeft = objData[cellOffset + 9] + baseX;
                int objTop = objData[cellOffset + 10] + baseY;
                int objRight = objData[cellOffset + 11] + baseX;
                int objBottom = objData[cellOffset + 12] + baseY;
                if (!Actor.intersects(bounds, objLeft, objTop, objRight, objBottom)) continue;
            } else {
                if (!player.hitsRect(objData[cellOffset + 9] + baseX, objData[cellOffset + 10] + baseY, objData[cellOffset + 11] + baseX, objData[cellOffset + 12] + baseY)) continue;
            }
            short drawFlags = objData[cellOffset + 4];
            objData[cellOffset + 4] &= ~0x10;
            short partId = objData[cellOffset + 2];
            int groupId = objData[cellOffset + 3];
            short frameId = objData[cellOffset + 6];
            if (objData[cellOffset + 7] != 0) {
                partId = -1;
                groupId = -1;
                frameId = objData[cellOffset + 7];
            }
            int drawX = objData[cellOffset] + baseX;
            int drawY = objData[cellOffset + 1] + baseY;
            // Override frames have no group id, so the group is taken from the frame's first
            // entry.
            if (groupId == -1) groupId = sprite.getGroupIndex(frameId, 0);
            byte frameType = sprite.frameHidden[sprite.tileIndex[sprite.spriteStart[groupId]] & 0xFF];
            // Only sprites whose frame type is 255 or 254 count as solid, and records that have a
            // part id are ignored.
            if (partId != -1 || (frameType & 255) != 255 && (frameType & 255) != 254) continue;
            sprite.measureTile(clipBounds, groupId, 0, drawX, drawY, drawFlags);
            if (player == null) {
                if (Actor.intersectsBounds(bounds, clipBounds)) return true;
                continue;
            }
            if (player.hitsBounds(clipBounds)) {
                // A three-part actor touching groups 28..39 starts their animation instead of
                // colliding. Groups 28..33 get override frame 16 and groups 34..39 get 15, and the
                // method then returns false.
                if ((player.flags & 3) == 3 && groupId >= 28 && groupId <= 39) {
                    if (objData[cellOffset + 7] == 0) {
                        // For example, page 3 and offset 26 give key 196608 + 26 = 196634.
                        // Duplicates are not added, and keys past 50 are dropped.
                        int key = pageNo << 16 | cellOffset;
                        int slot;
                        for (slot = 0; slot < animatedTileCount && key != animatedTiles[slot]; slot++) {
                        }
                        if (slot >= animatedTileCount && animatedTileCount < 50) animatedTiles[animatedTileCount++] = key;
                        if (groupId < 34) objData[cellOffset + 7] = 16; // 0x10
                        else objData[cellOffset + 7] = 15; // 0xf
                        // Converts the camera position to 16-pixel tiles. For example, cameraX 100
                        // and cameraY 40 give a redraw region from tile (6, 2) to tile (22, 21).
                        int tileX = cameraX / 16;
                        int tileY = cameraY / 16;
                        redrawRegion(tileX, tileY, tileX + 16, tileY + 19);
                        objData[cellOffset + 8] = 0;
                        sprite.getSpriteBounds(clipBounds, groupId, drawX - baseX, drawY - baseY, drawFlags);
                        // The record offset divided by 13 gives the cell number that
                        // storeObjectBounds expects.
                        storeObjectBounds(pageNo, cellOffset / 13, clipBounds);
                    }
                    return false;
                }
                // Type 254 hits raise bit 29 and keep the hit rectangle in savedBounds.
                if ((frameType & 255) == 254) {
                    player.flags |= 536870912; // 0x20000000
                    savedBounds[0] = clipBounds[0];
                    savedBounds[1] = clipBounds[1];
                    savedBounds[2] = clipBounds[2];
                    savedBounds[3] = clipBounds[3];
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Measures one record at its own x and y, without the object offset, and caches the rectangle
     * in slots 9..12. If all three ids are -1, nothing is measured and whatever clipBounds already
     * holds is stored.
     */
    static void refreshTile(int page, int cell) {
        int offset = cell * 13;
        short drawFlags = objectData[page][offset + 4];
        short groupId = objectData[page][offset + 2];
        short partId = objectData[page][offset + 3];
        short frameId = objectData[page][offset + 6];
        if (objectData[page][offset + 7] != 0) {
            groupId = -1;
            partId = -1;
            frameId = objectData[page][offset + 7];
        }
        short posX = objectData[page][offset];
        short posY = objectData[page][offset + 1];
        if (groupId != -1) {
            sprites[12].measureFrame(clipBounds, groupId, posX, posY, drawFlags);
        } else if (partId != -1) {
            sprites[12].getSpriteBounds(clipBounds, partId, posX, posY, drawFlags);
        } else if (frameId != -1) {
            int frameIndex;
            if (objectData[page][offset + 7] != 0) {
                if ((objectData[page][offset + 8] & 255) < sprites[12].getTotalDuration(objectData[page][offset + 7]) - 1) {
                    frameIndex = sprites[12].partAtTime(frameId, objectData[page][offset + 8] & 255);
                } else {
                    frameIndex = sprites[12].getGroupSize(frameId) - 1;
                }
            } else {
                frameIndex = sprites[12].partAtTime(frameId, animTick);
            }
            sprites[12].measurePart(clipBounds, frameId, frameIndex, posX, posY, drawFlags & 7);
        }
        // The casts to short truncate coordinates that fall outside 16 bits.
        objectData[page][offset + 9] = (short) clipBounds[0];
        objectData[page][offset + 10] = (short) clipBounds[1];
        objectData[page][offset + 11] = (short) clipBounds[2];
        objectData[page][offset + 12] = (short) clipBounds[3];
    }

    private static void storeObjectBounds(int page, int cell, int[] bounds) {
        // The cell number times 13 gives the record offset, so cell 2 starts at short 26.
        int offset = cell * 13;
        objectData[page][offset + 9] = (short) bounds[0];
        objectData[page][offset + 10] = (short) bounds[1];
        objectData[page][offset + 11] = (short) bounds[2];
        objectData[page][offset + 12] = (short) bounds[3];
    }

    /*
     * Holds the game's shared static state, persists it to a single record-store record, and builds
     * the per-cell object lists used to queue scenery for drawing. syncSaveRecord packs counters,
     * cash, mission and race data into a fixed byte layout and unpacks it again; resetGame restores
     * starting values and saves them at once. buildCellIndex must run after objectData is loaded: it
     * splits each element's 512x512 block into 32-pixel cells and records which objects touch each
     * cell. collectCells then walks the cells covered by the rectangle in cellBuffer, filters the
     * objects, drops duplicates and inserts the rest into drawQueue sorted by base y, with -1 entries
     * separating groups.
     */
    static int soundLevel;
    static boolean optionEnabled;
    static boolean completed;
    static int noNoTimer;
    static int timedRaceTime;
    static long timedRaceDuration;
    static long sessionStart;
    static boolean vibrationEnabled = true;
    public static int screenMode;
    static int tickCount;
    static Image backgroundImage;
    static int difficulty;
    private static boolean saveDiskVisible;
    static byte startMusic;
    static byte raceFailed;
    static byte savedStartMusic;
    static byte emblemNumber;
    static boolean hardMode;
    static int[][] raceStatus;
    static short heroHealth;
    static byte faction;
    static byte nextMission;
    static byte[] lifeCounts;
    static int raceProgress;
    static int[] cashTotals;
    static byte reputation;
    static byte progressStep;
    static byte[] raceFinishOrder;
    static byte[] raceLaps;
    /**
     * Saved as 14 unsigned 16-bit values in bytes 140-167.
     */
    static final short[] missionScores;
    static int nameIndex;
    static int raceTimedOut;
    static int timedEventsOn;
    static int timedEventIndex;
    static int timedEventCount;
    public static byte[] raceStartTimes;
    static String masterRecordId;
    static int bonusCash;
    /**
     * 15 bytes holding 60 two-bit mission states, four per byte, with mission i at bits (i % 4) *
     * 2 of byte i / 4.
     */
    static final byte[] missionStates;
    static byte[] raceWon;
    static byte[] raceFinishPlace;
    static int[] raceBestTimes;
    /**
     * Four-int rectangle scratch (left, top, right, bottom). getSpriteBounds fills it in
     * buildCellIndex, and collectCells rewrites it in place as its query area.
     */
    static int[] cellBuffer = new int[4];
    private static byte[] saveBuffer;
    /**
     * Per element, the object indices listed cell by cell; an entry is negative when its object
     * reaches outside the block.
     */
    static short[][] cellSprites;

    /**
     * Set from the first read of the save record by the loader; the main menu shows Continue only when set.
     */
    static boolean hasSave;

    // Writes the game state into the 191-byte save record when save is true, otherwise reads it back.
    static boolean syncSaveRecord(boolean save) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            // Opens the store, creating it if absent; the save always lives in whichever record
            // the enumeration returns first.
            store = RecordStore.openRecordStore("AmericanGangster", true);
            enumeration = store.enumerateRecords(null, null, false);
            if (save) {
                saveBuffer[0] = (byte) soundLevel;
                saveBuffer[1] = (byte) (vibrationEnabled ? 1 : 0);
                saveBuffer[2] = progressStep;
                saveBuffer[189] = faction;
                saveBuffer[190] = (byte) (hardMode ? 1 : 0);
                // Only the active character's total is capped, keeping it within nine decimal
                // digits before both totals are stored big-endian in bytes 3-10.
                if (cashTotals[faction] > 999999999) {
                    cashTotals[faction] = 999999999;
                }
                saveBuffer[3] = (byte) (cashTotals[0] >> 24);
                saveBuffer[4] = (byte) (cashTotals[0] >>> 16);
                saveBuffer[5] = (byte) (cashTotals[0] >>> 8);
                saveBuffer[6] = (byte) cashTotals[0];
                saveBuffer[7] = (byte) (cashTotals[1] >> 24);
                saveBuffer[8] = (byte) (cashTotals[1] >>> 16);
                saveBuffer[9] = (byte) (cashTotals[1] >>> 8);
                saveBuffer[10] = (byte) cashTotals[1];
                saveBuffer[11] = faction;
                saveBuffer[12] = lifeCounts[0];
                saveBuffer[13] = lifeCounts[1];
                saveBuffer[14] = (byte) difficulty;
                saveBuffer[15] = (byte) heroHealth;
                System.arraycopy(raceStartTimes, 0, saveBuffer, 16, 3);
                System.arraycopy(missionStates, 0, saveBuffer, 19, 15);
                // Cash gives one point per 100000, capped at 25; for example 1234567 cash plus 0
                // bonus gives 12.
                int cashRating = 25 > (cashTotals[faction] + bonusCash) / 100000
                        ? (cashTotals[faction] + bonusCash) / 100000 : 25;
                // each mission takes two bits; state 2 means completed
                int completedCount = 0;
                for (int i = 0; i < 60; i++) {
                    // Mission i sits in byte i / 4 at shift (i % 4) * 2; for i = 5 that is byte 1,
                    // bits 2-3.
                    if (((missionStates[i / 4] & 0xff) >> (i % 4 << 1) & 3) == 2) {
                        completedCount++;
                    }
                }
                // Completed missions add up to 75 points, so 20 completions give 20 * 75 / 60 =
                // 25, and reputation 37 with the 12 above; the maximum is 25 + 75 = 100.
                reputation = (byte) (cashRating + completedCount * 75 / 60);
                saveBuffer[34] = reputation;
                saveBuffer[35] = (byte) timedEventsOn;
                saveBuffer[36] = (byte) timedEventIndex;
                saveBuffer[37] = (byte) timedEventCount;
                // Both flag bytes are cleared first because the loop below only ORs bits into
                // them.
                saveBuffer[38] = 0;
                saveBuffer[39] = 0;
                // race won flags packed as bits over bytes 38 and 39
                int byteIndex = 0;
                for (int i = 0; i < 11; i++) {
                    // Flags 0-7 go to byte 38 at bit i and flags 8-10 to byte 39 at bit i - 8; for
                    // example i = 9 sets bit 1 of byte 39.
                    if (i != 0 && i % 8 == 0) {
                        byteIndex++;
                    }
                    saveBuffer[38 + byteIndex] |= raceWon[i] << i - (byteIndex << 3);
                }
                for (int i = 0; i < 11; i++) {
                    // Eleven best times, four bytes each, stored big-endian across bytes 42-85.
                    saveBuffer[42 + (i << 2)] = (byte) (raceBestTimes[i] >> 24);
                    saveBuffer[42 + (i << 2) + 1] = (byte) (raceBestTimes[i] >>> 16);
                    saveBuffer[42 + (i << 2) + 2] = (byte) (raceBestTimes[i] >>> 8);
                    saveBuffer[42 + (i << 2) + 3] = (byte) raceBestTimes[i];
                }
                for (int i = 0; i < 11; i++) {
                    saveBuffer[86 + i] = raceFinishPlace[i];
                }
                saveBuffer[97] = (byte) raceProgress;
                for (int i = 0; i < 5; i++) {
                    saveBuffer[98 + (i << 2)] = (byte) (raceStatus[0][i] >> 24);
                    saveBuffer[98 + (i << 2) + 1] = (byte) (raceStatus[0][i] >>> 16);
                    saveBuffer[98 + (i << 2) + 2] = (byte) (raceStatus[0][i] >>> 8);
                    saveBuffer[98 + (i << 2) + 3] = (byte) raceStatus[0][i];
                    saveBuffer[118 + (i << 2)] = (byte) (raceStatus[1][i] >> 24);
                    saveBuffer[118 + (i << 2) + 1] = (byte) (raceStatus[1][i] >>> 16);
                    saveBuffer[118 + (i << 2) + 2] = (byte) (raceStatus[1][i] >>> 8);
                    saveBuffer[118 + (i << 2) + 3] = (byte) raceStatus[1][i];
                }
                saveBuffer[138] = savedStartMusic;
                saveBuffer[139] = emblemNumber;
                for (int i = 0; i < 14; i++) {
                    saveBuffer[140 + (i << 1)] = (byte) (missionScores[i] >>> 8);
                    saveBuffer[140 + (i << 1) + 1] = (byte) missionScores[i];
                }
                for (int i = 0; i < 7; i++) {
                    saveBuffer[168 + i] = raceLaps[i];
                }
                // play time stored in seconds
                int seconds = (int) (timedRaceDuration / 1000L);
                saveBuffer[182] = (byte) (seconds >> 24);
                saveBuffer[183] = (byte) (seconds >>> 16);
                saveBuffer[184] = (byte) (seconds >>> 8);
                saveBuffer[185] = (byte) seconds;
                saveBuffer[187] = (byte) (optionEnabled ? 1 : 0);
                saveBuffer[188] = (byte) (saveDiskVisible ? 1 : 0);
                // Overwrites the first existing record so the store keeps a single save; an empty
                // store gets a new record instead.
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), saveBuffer, 0, saveBuffer.length);
                    return true;
                }
                store.addRecord(saveBuffer, 0, saveBuffer.length);
                return true;
            }
            try {
                // On an empty store, nextRecordId throws InvalidRecordIDException, which is
                // handled below as no save.
                byte[] record = store.getRecord(enumeration.nextRecordId());
                // A record that is not exactly 191 bytes is ignored: nothing is assigned and the
                // method returns false.
                if (record.length == 191) {
                    soundLevel = record[0] & 0xff;
                    vibrationEnabled = record[1] == 1;
                    progressStep = record[2];
                    faction = record[189];
                    hardMode = record[190] == 1;
                    // Each byte is masked with 0xff before shifting so a negative byte's sign
                    // extension cannot overwrite the higher bytes.
                    cashTotals[0] = (record[3] & 0xff) << 24 | (record[4] & 0xff) << 16 | (record[5] & 0xff) << 8
                            | record[6] & 0xff;
                    cashTotals[1] = (record[7] & 0xff) << 24 | (record[8] & 0xff) << 16 | (record[9] & 0xff) << 8
                            | record[10] & 0xff;
                    // Byte 11 is read after byte 189, so faction ends up with byte 11's
                    // value.
                    faction = record[11];
                    lifeCounts[0] = record[12];
                    lifeCounts[1] = record[13];
                    difficulty = record[14];
                    heroHealth = record[15];
                    System.arraycopy(record, 16, raceStartTimes, 0, 3);
                    System.arraycopy(record, 19, missionStates, 0, 15);
                    reputation = record[34];
                    timedEventsOn = record[35];
                    timedEventIndex = record[36];
                    timedEventCount = record[37];
                    int byteIndex = 0;
                    for (int i = 0; i < 11; i++) {
                        if (i != 0 && i % 8 == 0) {
                            byteIndex++;
                        }
                        raceWon[i] = (byte) (record[38 + byteIndex] >> i - (byteIndex << 3) & 1);
                    }
                    for (int i = 0; i < 11; i++) {
                        raceBestTimes[i] = (record[42 + (i << 2)] & 0xff) << 24
                                | (record[42 + (i << 2) + 1] & 0xff) << 16
                                | (record[42 + (i << 2) + 2] & 0xff) << 8 | record[42 + (i << 2) + 3] & 0xff;
                    }
                    for (int i = 0; i < 11; i++) {
                        raceFinishPlace[i] = record[86 + i];
                    }
                    // Masked, so raceProgress comes back as 0-255.
                    raceProgress = record[97] & 0xff;
                    for (int i = 0; i < 5; i++) {
                        raceStatus[0][i] = (record[98 + (i << 2)] & 0xff) << 24
                                | (record[98 + (i << 2) + 1] & 0xff) << 16
                                | (record[98 + (i << 2) + 2] & 0xff) << 8 | record[98 + (i << 2) + 3] & 0xff;
                        raceStatus[1][i] = (record[118 + (i << 2)] & 0xff) << 24
                                | (record[118 + (i << 2) + 1] & 0xff) << 16
                                | (record[118 + (i << 2) + 2] & 0xff) << 8 | record[118 + (i << 2) + 3] & 0xff;
                    }
                    // Slot 1 of both status rows is not taken from the record; it is set from
                    // raceFinishOrder[1], as resetGame also does.
                    raceStatus[0][1] = raceFinishOrder[1];
                    raceStatus[1][1] = raceFinishOrder[1];
                    // Bytes 138 and 139, saved from savedStartMusic and emblemNumber, each fill two
                    // fields: startMusic and savedStartMusic, then raceFailed and emblemNumber.
                    startMusic = record[138];
                    raceFailed = record[139];
                    savedStartMusic = startMusic;
                    emblemNumber = raceFailed;
                    for (int i = 0; i < 14; i++) {
                        // Rebuilt as an unsigned 16-bit value and cast back to short, so every
                        // short value round-trips exactly.
                        missionScores[i] = (short) ((record[140 + (i << 1)] & 0xff) << 8
                                | record[140 + (i << 1) + 1] & 0xff);
                    }
                    for (int i = 0; i < 7; i++) {
                        raceLaps[i] = record[168 + i];
                    }
                    // Converts the stored seconds back to milliseconds.
                    timedRaceDuration = ((record[182] & 0xff) << 24 | (record[183] & 0xff) << 16
                            | (record[184] & 0xff) << 8 | record[185] & 0xff) * 1000L;
                    optionEnabled = record[187] != 0;
                    saveDiskVisible = record[188] != 0;
                    // completed is only set here, when the low two bits of byte 0 (mission 0) hold
                    // state 2; otherwise it keeps its earlier value.
                    if ((missionStates[0] & 3) == 2) {
                        completed = true;
                    }
                    return true;
                }
            } catch (InvalidRecordIDException e) {
                // Rewinds the enumeration after the failed read; the method then falls through and
                // returns false.
                enumeration.reset();
            }
            return false;
        } catch (RecordStoreException e) {
            return false;
        } finally {
            // Runs on every path, including the early returns, so the enumeration is released and
            // the store closed before the method returns.
            if (enumeration != null) {
                enumeration.reset();
                enumeration.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {}
            }
            System.gc();
        }
    }

    /**
     * Restores starting values for a new game and then saves them through syncSaveRecord(true),
     * overwriting any previous save record; the result of that write is not checked.
     */
    static void resetGame() {
        timedRaceDuration = 0L;
        noNoTimer = 0;
        timedRaceTime = 0;
        raceTimedOut = -1;
        faction = 0;
        timedEventsOn = 0;
        timedEventIndex = 0;
        timedEventCount = 0;
        // Both characters start with 10 cash, 100 health and three lives for slot 0.
        cashTotals[0] = 10;
        cashTotals[1] = 10;
        heroHealth = 100;
        faction = 0;
        nextMission = 0;
        hardMode = true;
        lifeCounts[0] = 3;
        lifeCounts[1] = 0;
        difficulty = 0;
        saveDiskVisible = false;
        for (int i = 0; i < missionStates.length; i++) {
            missionStates[i] = 0;
        }
        // Gives mission 0 (the low two bits of byte 0) state 1; all other missions stay at 0.
        missionStates[0] = 1;
        for (int i = 0; i < 14; i++) {
            missionScores[i] = 0;
        }
        for (int i = 0; i < 11; i++) {
            raceWon[i] = 0;
            raceBestTimes[i] = 0;
            raceFinishPlace[i] = 0;
        }
        raceProgress = 0;
        for (int i = 0; i < 5; i++) {
            raceStatus[0][i] = 0;
            raceStatus[1][i] = 0;
        }
        for (int i = 0; i < 7; i++) {
            raceLaps[i] = 0;
        }
        for (int i = 0; i < 3; i++) {
            raceStartTimes[i] = 0;
        }
        Game.resetProgress();
        Game.resetStats();
        raceStatus[0][1] = raceFinishOrder[1];
        raceStatus[1][1] = raceFinishOrder[1];
        raceFailed = 27;
        startMusic = 0;
        savedStartMusic = 0;
        emblemNumber = raceFailed;
        nameIndex = -1;
        masterRecordId = "";
        progressStep = 0;
        completed = false;
        // Persists the fresh state; sessionStart and Sprite.flashEnabled are cleared afterwards
        // and are not part of the record anyway.
        syncSaveRecord(true);
        sessionStart = 0L;
        Sprite.flashEnabled = false;
    }

    /**
     * Draws the 13-short object record at offset with sheet 12 at position x, y. A direct frame
     * at +2 takes priority; otherwise the group at +3 is drawn, and a record with both set to -1
     * draws nothing. Only the low 3 bits of +4 are passed on.
     */
    private static void drawTileSprite(final short[] objs, final int offset, final int x, final int y) {
        short partId = objs[offset + 2];
        short groupId = objs[offset + 3];
        short drawFlags = objs[offset + 4];
        Sprite sprite = GameState.sprites[12];
        if (partId != -1) {
            sprite.drawFrame(partId, x, y, drawFlags & 7);
            return;
        }
        if (groupId != -1) {
            sprite.drawSprite(groupId, x, y, drawFlags & 7);
        }
    }

    /**
     * Must run after objectData and sprites[12] are set. For each element it scans every
     * object once per cell, so the work grows as 256 times the object count.
     */
    static final void buildCellIndex() {
        // Shared scratch list of indices for one element; its 1536 slots stay below 2047, the
        // limit of the 11-bit fields packed into cellIndex.
        short[] cells = new short[1536];
        Sprite sprite = GameState.sprites[12];
        GameState.cellIndex = new int[18][];
        GameState.cellSprites = new short[18][];
        for (int ele = 0; ele < 18; ele++) {
            short[] objs;
            if ((objs = GameState.objectData[ele]) == null) continue;
            GameState.cellIndex[ele] = new int[256];
            short totalSprites = 0;
            for (int cell = 0; cell < 256; cell++) {
                // Cell n covers x from (n % 16) * 32 and y from (n / 16) * 32, so cell 17 spans
                // 32-64 on both axes.
                short x = (short)(cell % 16 << 5);
                short y = (short)(cell / 16 << 5);
                short firstIndex = totalSprites;
                for (int offset = 0; offset < objs.length; offset += 13) {
                    short partId = objs[offset + 2];
                    int groupId = objs[offset + 3];
                    short frameId = objs[offset + 6];
                    // Objects with a direct frame at +2 are never placed in any cell.
                    if (partId != -1) continue;
                    if (groupId == -1) {
                        // A record without a group at +3 falls back to the first group index
                        // derived from +6.
                        groupId = sprite.getGroupIndex(frameId, 0);
                    }
                    sprite.getSpriteBounds(GameState.cellBuffer, groupId, objs[offset], objs[offset + 1], objs[offset + 4]);
                    storeObjectBounds(ele, offset / 13, GameState.cellBuffer);
                    if (!overlapsClip(GameState.cellBuffer, x, y, x + 32, y + 32)) continue;
                    // When the scratch list is full, the element's further entries are dropped.
                    if (totalSprites >= cells.length) continue;
                    // negative entries mark objects reaching outside the 512x512 block
                    if (GameState.cellBuffer[0] >= 0 && GameState.cellBuffer[1] >= 0 && GameState.cellBuffer[2] <= 512 && GameState.cellBuffer[3] <= 512) {
                        cells[totalSprites] = (short)(offset / 13);
                    } else {
                        cells[totalSprites] = (short)(-offset / 13);
                    }
                    ++totalSprites;
                }
                // pack: start index above bit 11, end index in the low 11 bits
                GameState.cellIndex[ele][cell] = firstIndex << 11 | (totalSprites & 0x7FF);
            }
            // Keeps only the used part of the scratch list, since each cell's entries follow the
            // previous cell's.
            GameState.cellSprites[ele] = new short[totalSprites];
            System.arraycopy(cells, 0, GameState.cellSprites[ele], 0, totalSprites);
        }
    }

    /**
     * Queues every object in the cellBuffer area with no base-y cutoff and no group restriction,
     * skipping objects whose +7 is nonzero.
     */
    private static void collectAllCells(final int[] cellBuffer) {
        collectCells(cellBuffer, -1000000, -1, false, -1);
    }

    /**
     * Passes its third argument on as collectCells' groupIndex, with animatedOnly false and side
     * -1.
     */
    static final void collectCellsLimited(final int[] cellBuffer, final int cutoffY, final int groupIndex) {
        collectCells(cellBuffer, cutoffY, groupIndex, false, -1);
    }

    /**
     * Each call opens a new group with a -1 marker and then queues each qualifying object once. An
     * object already queued is skipped, unless groupIndex names a group other than the one that
     * holds it.
     */
    static final void collectCells(final int[] cellBuffer, final int cutoffY, final int groupIndex, final boolean animatedOnly, final int side) {
        GameState.drawQueue[GameState.activeCount++] = -1;
        // Shifts the rectangle by the scroll offset, then clamps it to 0-4095 horizontally and
        // 0-2559 vertically.
        cellBuffer[0] -= GameState.scrollX;
        cellBuffer[1] -= GameState.scrollY;
        cellBuffer[2] -= GameState.scrollX;
        cellBuffer[3] -= GameState.scrollY;
        if (cellBuffer[0] < 0) cellBuffer[0] = 0;
        if (cellBuffer[1] < 0) cellBuffer[1] = 0;
        if (cellBuffer[2] >= 4096) cellBuffer[2] = 4095;
        if (cellBuffer[3] >= 2560) cellBuffer[3] = 2559;
        // Ceiling division: a 100-pixel span gives 4 cells, and the inclusive loops below then
        // sample 5 columns, with the last one clamped to the right edge.
        int cellsX = (cellBuffer[2] - cellBuffer[0] + 32 - 1) / 32;
        int cellsY = (cellBuffer[3] - cellBuffer[1] + 32 - 1) / 32;
        // An empty or inverted rectangle queues nothing but still leaves its -1 marker behind.
        if (cellsX <= 0 || cellsY <= 0) return;
        int py = cellBuffer[1];
        for (int y = 0; y <= cellsY; y++) {
            int px = cellBuffer[0];
            for (int x = 0; x <= cellsX; x++) {
                // The coordinates are passed to blockIndex multiplied by 256.
                int tile = GameView.blockIndex(px << 8, py << 8);
                int ele = GameState.areaMap[tile] & 0x1F;
                if (GameState.cellIndex[ele] != null) {
                    int dx = px - GameState.areaX[tile];
                    int col = dx / 32;
                    int dy = py - GameState.areaY[tile];
                    // Uses the same cell numbering as buildCellIndex, taken relative to the tile's
                    // origin.
                    int cell = col + ((dy / 32) << 4);
                    // Bit 22 lies above both 11-bit fields, so it does not disturb the two reads
                    // below.
                    GameState.cellIndex[ele][cell] |= 1 << 22;
                    int firstIndex = (GameState.cellIndex[ele][cell] >> 11) & 0x7FF;
                    int endIndex = GameState.cellIndex[ele][cell] & 0x7FF;
                    short[] objs = GameState.objectData[ele];
                    for (int entry = firstIndex; entry < endIndex; entry++) {
                        short objectIndex;
                        // A negative entry only flags an object reaching outside the block; its
                        // magnitude is the object index.
                        if ((objectIndex = GameState.cellSprites[ele][entry]) < 0) {
                            objectIndex = (short)(-objectIndex);
                        }
                        int record = objectIndex * 13;
                        // With animatedOnly set, only objects that have a fallback group at +6 or a
                        // nonzero +7 pass; without it, only objects whose +7 is 0 pass.
                        if (animatedOnly && objs[record + 6] == -1 && objs[record + 7] == 0) continue;
                        if (!animatedOnly && objs[record + 7] != 0) continue;
                        boolean include = true;
                        short groupId = objs[record + 3];
                        // Objects with a nonzero +7 are treated as groupless, so neither of the
                        // exclusion tests below can remove them.
                        if (objs[record + 7] != 0) {
                            groupId = -1;
                        }
                        // When a cutoff is given, an object whose +7 is 0 and whose base y is at
                        // most cutoffY is excluded, except a group-26 object whose base y is
                        // above cutoffY - 30. Groups 181-187 are always excluded.
                        if (cutoffY != -1000000 && objs[record + 1] + GameState.areaY[tile] <= cutoffY && (objs[record + 1] + GameState.areaY[tile] <= cutoffY - 30 || groupId != 26) && objs[record + 7] == 0 || groupId >= 181 && groupId <= 187) {
                            include = false;
                        }
                        if (side == 5 && groupId >= 58 && groupId <= 64) {
                            include = false;
                        }
                        if (include) {
                            // The key holds the record offset in bits 20 and up, the element in
                            // bits 10-19 and the tile in bits 0-9; for example, offset 26, element
                            // 3 and tile 5 give 26 << 20 | 3 << 10 | 5.
                            int key = ((record & 0xFFF) << 20) | ((ele & 0x3FF) << 10) | (tile & 0x3FF);
                            // skip objects already queued, within the requested group or in any group
                            int group = -1;
                            // group counts -1 markers to track which group each entry lies in.
                            // The whole key is compared, so the same object on another tile of the
                            // same element is queued too.
                            for (int pos = 0; pos < GameState.activeCount; pos++) {
                                if (GameState.drawQueue[pos] == -1) {
                                    group++;
                                } else if (GameState.drawQueue[pos] != -2 && GameState.drawQueue[pos] == key) {
                                    // A match found in another group leaves include true, so the
                                    // object is queued again in the current group.
                                    if (groupIndex != group && groupIndex != -1) {
                                        break;
                                    }
                                    include = false;
                                    break;
                                }
                            }
                            if (include) {
                                // insert sorted by base y within the current group
                                int idx = GameState.activeCount;
                                // Earlier entries whose base y is at least the new one's are
                                // shifted up by one. Stopping at a -1 marker confines the sort to
                                // the current group, keeping it in ascending base y with new ties
                                // placed first.
                                while (idx > 0) {
                                    if (GameState.drawQueue[idx - 1] != -1 && objs[record + 1] + GameState.areaY[tile] <= GameState.objectData[GameState.drawQueue[idx - 1] >> 10 & 0x3FF][(GameState.drawQueue[idx - 1] >> 20 & 0xFFF) + 1] + GameState.areaY[GameState.drawQueue[idx - 1] & 0x3FF]) {
                                        GameState.drawQueue[idx] = GameState.drawQueue[idx - 1];
                                        idx--;
                                    } else {
                                        break;
                                    }
                                }
                                GameState.drawQueue[idx] = key;
                                GameState.activeCount++;
                            }
                        }
                    }
                }
                px += 32;
                // Clamping makes the final column sample exactly the rectangle's right edge.
                if (px >= cellBuffer[2]) px = cellBuffer[2];
            }
            py += 32;
            if (py >= cellBuffer[3]) py = cellBuffer[3];
        }
    }

    /**
     * Clears the whole queue, dropping every earlier group, queues the area x, y, w, h, and then
     * paints using the area's vertical middle, y + h / 2.
     */
    static void renderViewport(final int x, final int y, final int w, final int h) {
        GameState.activeCount = 0;
        setViewport(x, y, w, h);
        paintSprites(y + h / 2);
    }

    /**
     * Loads cellBuffer with the area as left, top, right and bottom, then queues it with the
     * no-cutoff value -1000000 and -1.
     */
    static final void setViewport(final int x, final int y, final int w, final int h) {
        cellBuffer[0] = x;
        cellBuffer[1] = y;
        cellBuffer[2] = x + w;
        cellBuffer[3] = y + h;
        collectCellsLimited(cellBuffer, -1000000, -1);
    }

    /*
     * Renders a tile map into a 256-pixel-wide back buffer that works as a wrapping ring of 16 by 19
     * cells of 16 pixels, and holds the text tables and the paged text screen. drawScreen compares the
     * camera cell with the cell last drawn and calls redrawRegion either for the whole view or only
     * for the newly exposed strips. redrawRegion draws terrain cells through drawTile, then the object
     * parts listed in drawQueue. drawSprite draws a moving sprite into the same ring, split at the
     * wrap edges, then repaints object parts on the cells it covers. All state is in shared static
     * fields, so loadStrings must fill a table before getText or drawTextPage reads it, and the back
     * buffer must exist before any drawing.
     */
    static int dirtyFlag;
    static int hoverIndex;
    static String appVersion = "x.x.x";
    private static InputStream resourceStream = null;
    static int[] pendingIds = new int[0];
    public static int rng;
    static int[][] itemTable;
    /**
     * Minimap cell size in 8.8 fixed point; one 32-pixel source tile is drawn at size << 5 >> 8,
     * that is an eighth of this value. minimapScaleX is the size across, minimapScaleY the size down.
     */
    static int minimapScaleX;
    static int minimapScaleY;
    static Sprite textRenderer;
    /**
     * Read in pairs with enemyList by the same index: enemyList gives the object id and enemyIds
     * its sheet id.
     */
    static int[] enemyIds;
    static int[] enemyList;
    static int currentMode;
    static boolean isMenuScreen;
    static int specialState;
    static int bufferX;
    static int bufferY;
    static int bufferW;
    static Sprite tileRenderer;
    /**
     * 256 bytes per block, each byte packing four 2-bit cell attributes, highest bits first.
     */
    static byte[] tileAttrs;
    public static Image backBuffer;
    public static Graphics drawGraphics;
    /**
     * drawnCellX and drawnCellY hold the column and row of the top-left cell last drawn into
     * the ring; -1 in both forces a full redraw.
     */
    static int drawnCellX;
    static int drawnCellY;
    /**
     * Camera position at the last drawScreen pass, used to tell which way the view moved.
     */
    static int prevCamX;
    static int prevCamY;
    static int loadStage;
    /**
     * loadStage seen at the last map-view drawScreen; a change triggers rebuildBackBuffer.
     */
    private static int lastScreenState;
    static int[] paletteColors;
    /**
     * Clip area for drawClippedImage: x runs from 0 to clipWidth, y from clipOriginY to
     * clipOriginY + clipHeight.
     */
    private static int clipOriginY;
    private static int clipWidth;
    private static int clipHeight;
    /**
     * Filled by the sprite measuring calls: [0] and [1] are the top-left, shifted right by 8 to
     * get pixels, and the extents are taken as [2] - [0] and [3] - [1].
     */
    private static int[] pointsBuf = new int[4];
    /**
     * Page of the text screen to show; 0 is the first page.
     */
    private static int textPage;
    /**
     * Number of text pages, counted in openTextPages.
     */
    private static int textPageCount;
    private static int textPageType;
    /**
     * drawTextPage reads pageTextCount lines starting at string id pageTextStart.
     */
    private static int pageTextCount;
    private static int pageTextStart;
    private static int menuState;
    static int screenId;

    static void samplePixel(Actor playerEnt) {
        // Copies the back-buffer pixel at (bufferW/2, bufferW/2) into pixelBuf.
        backBuffer.getRGB(pixelBuf, 0, 1, bufferW / 2, bufferW / 2, 1, 1);
        drawGraphics.getDisplayColor(16711680);
        drawGraphics.getDisplayColor(6579300);
    }

    // Splits zero-terminated UTF-8 strings; bytes 1 and 2 are control codes followed by one argument byte.
    static void loadStrings(int tableId, byte[] data, byte[] extra) {
        int length = data.length;
        int count = 0;
        // The first pass only counts zero terminators, so the array can be sized exactly; skipping
        // the byte after a control code keeps an argument byte of 0 from being counted as a
        // terminator.
        for (int i = 0; i < length; i++) {
            byte value;
            if ((value = data[i]) != 1 && value != 2) {
                if (value == 0) {
                    count++;
                }
            } else {
                i++;
            }
        }
        // Bytes after the last zero belong to no string and are dropped.
        textTable[tableId] = new String[count];
        short[] ends = new short[count];
        int index = 0;
        for (int i = 0; i < length; i++) {
            byte value;
            if ((value = data[i]) != 1 && value != 2) {
                if (value == 0) {
                    // ends[index] is the offset just past the terminator, and the previous end is
                    // where this string starts, so control codes and their argument bytes stay
                    // inside the decoded text. Example: bytes H i 0 A 0 give ends 3 and 5, so a
                    // string of length 2 from 0 and a string of length 1 from 3.
                    ends[index] = (short) (i + 1);
                    // The mask reads the stored short as unsigned, so offsets up to 65535 survive.
                    int start = index == 0 ? 0 : ends[index - 1] & 0xffff;
                    int len = (ends[index] & 0xffff) - start - 1;
                    try {
                        textTable[tableId][index] = new String(data, start, len, "UTF-8");
                    } catch (Exception ex) {
                        textTable[tableId][index] = "(!)";
                    }
                    index++;
                }
            } else {
                i++;
            }
        }
        System.gc();
        System.gc();
    }

    static void clearTextCache(int tableId) {
        // Drops the strings and indexes of table 1 and asks for a collection.
        stringIndexes[1] = null;
        textTable[1] = null;
        System.gc();
    }

    static String concat(String first, String second) {
        return new StringBuffer().append(first).append(second).toString();
    }

    static String getText(int id) {
        return getText(0, id);
    }

    static String getText(int table, int id) {
        // An out-of-range table or id, or an unloaded table, yields the literal "". Callers
        // compare against that literal by reference, which matches only this fallback, since table
        // strings are always built with new String.
        if (table >= 0 && table < 3 && textTable[table] != null && id >= 0 && id < textTable[table].length) {
            return textTable[table][id];
        }
        return "";
    }

    static void rebuildBackBuffer() {
        // The 256x320 buffer and its Graphics are made once and reused; later calls only redraw.
        if (backBuffer == null) {
            backBuffer = Image.createImage(256, 320);
            drawGraphics = backBuffer.getGraphics();
            System.gc();
        }
        // Stage 1 skips the overview drawing.
        if (loadStage != 1) {
            // Scale factors in 1/256 units: each cell steps 180/256 of a pixel across and 232/256
            // down.
            minimapScaleX = 180;
            minimapScaleY = 232;
            if (minimapScaleX > 256) {
                minimapScaleX = 256;
            }
            if (minimapScaleY > 256) {
                minimapScaleY = 256;
            }
            // Each 1024-byte block of tileGrid becomes a 32x32-cell patch, eight patches per
            // row. Block 9 lands at (32, 32), and cell 31 inside it lands 31*180/256 = 21 pixels
            // across.
            for(int t = 0; t < tileGrid.length / 1024; t++) {
                int baseX = (t % 8) << 5;
                int baseY = (t / 8) << 5;
                for(int i = 0; i < 32; i++) {
                    for(int j = 0; j < 32; j++) {
                        int idx = tileGrid[(t << 10) + i + (j << 5)] & 255;
                        // The shift (3 - (idx & 3)) * 2 picks the 2-bit slot. idx 5 reads byte 1
                        // at bits 4 and 5, and that slot picks palette entry 0 to 3.
                        drawGraphics.setColor(paletteColors[tileCosts[idx / 4] >> (3 - (idx & 3) << 1) & 3]);
                        drawGraphics.fillRect(baseX + i * minimapScaleX / 256, baseY + j * minimapScaleY / 256, 1, 1);
                    }
                }
            }
        }
        // Marks the ring as undrawn so the next drawScreen does a full redraw.
        drawnCellX = -1;
        drawnCellY = -1;
    }

    /**
     * Arguments are cell coordinates, with the end excluded.
     */
    private static void redrawRegion(int baseX, int baseY, int endX, int endY) {
        // Limits the region to 256 columns and 160 rows of cells.
        if (endX > 256) {
            endX = 256;
        }

        if (endY > 160) {
            endY = 160;
        }

        // An empty width or height draws nothing; drawScreen relies on this when the camera moves
        // along one axis only.
        if (baseX != endX && baseY != endY) {
            drawGraphics.setClip(0, 0, 256, 304);
            Sprite.setGraphics(drawGraphics);
            activeCount = 0;

            int x;
            int y;
            // Terrain goes first, so the object parts drawn afterwards land on top.
            for(x = baseX; x < endX; ++x) {
                for(y = baseY; y < endY; ++y) {
                    drawTile(x, y);
                }
            }

            Sprite.restoreGraphics();
            Sprite.fallbackSmall = true;
            // From here on, coordinates are in pixels.
            y = endY << 4;
            x = endX << 4;
            int y0 = baseY << 4;
            int x0 = baseX << 4;
            Sprite sprite;
            if (objectData != null) {
                // The page is saved so that the palette shift below can be undone at the end; with
                // autoWrap and autoScroll set, the page moves by half of paletteCount.
                int savePage = (sprite = sprites[12]).getPalette();
                if (sprite.autoWrap) {
                    if (autoScroll) {
                        sprite.setPalette(sprite.getPalette() + sprite.paletteCount / 2);
                    } else {
                        sprite.setPalette(sprite.getPalette());
                    }
                }

                Sprite.setGraphics(drawGraphics);
                activeCount = 0;
                // activeCount is zeroed first. The loops below read drawQueue only up to the
                // activeCount left after this call, with the window widened by 16 pixels on each
                // side and offset by scrollX and scrollY.
                setViewport(x0 + scrollX - 16, y0 + scrollY - 16, x - x0 + 32, y - y0 + 32);

                int entry;
                // The first -1 is turned into -2 so the draw loop skips it instead of stopping
                // there; any later -1 ends the loop.
                for(entry = 0; entry < activeCount; ++entry) {
                    if (drawQueue[entry] == -1) {
                        drawQueue[entry] = -2;
                        break;
                    }
                }

                for(entry = 0; entry < activeCount; ++entry) {
                    if (drawQueue[entry] != -2) {
                        if (drawQueue[entry] == -1) {
                            break;
                        }

                        // queue entry packs part offset (12 bits), sheet (10 bits) and object (10 bits)
                        int partOffset = drawQueue[entry] >> 20 & 4095;
                        int sheetID = drawQueue[entry] >> 10 & 1023;
                        int objectId = drawQueue[entry] & 1023;
                        short[] records;
                        if ((records = objectData[sheetID]) != null) {
                            int offX = areaX[objectId];
                            int offY = areaY[objectId];
                            int ownerIndex;
                            // A negative owner field lets the part draw for any object; otherwise
                            // only the matching object id draws it.
                            if ((records[ownerIndex = partOffset + 5] < 0 || records[ownerIndex] == objectId) && records[partOffset + 7] == 0) {
                                int partX = records[partOffset] + offX;
                                int partY = records[partOffset + 1] + offY;
                                int partLeft = records[partOffset + 9] + offX;
                                int partTop = records[partOffset + 10] + offY;
                                int partRight = records[partOffset + 11] + offX;
                                int partBottom = records[partOffset + 12] + offY;
                                // Strict overlap test of the part's box, shifted by the object
                                // offset, against the region; the overlap x2..x3, y2..y3 is then
                                // mapped into the ring modulo 256 and 304.
                                if (partRight > x0 && partLeft < x && partBottom > y0 && partTop < y) {
                                    int x2 = partLeft > x0 ? partLeft : x0;
                                    int x3 = partRight > x ? x : partRight;
                                    int y2 = partTop > y0 ? partTop : y0;
                                    int y3 = partBottom > y ? y : partBottom;
                                    int screenX1 = x2 % 256;
                                    int screenX2 = x3 % 256;
                                    int screenY1 = y2 % 304;
                                    int screenY2 = y3 % 304;
                                    // the back buffer wraps around, so a part may be split into up to four pieces
                                    if (screenX1 < screenX2) {
                                        if (screenY1 < screenY2) {
                                            drawGraphics.setClip(screenX1, screenY1, screenX2 - screenX1, screenY2 - screenY1);
                                            drawTileSprite(records, partOffset, screenX1 + (partX - x2), screenY1 + (partY - y2));
                                        } else {
                                            drawGraphics.setClip(screenX1, screenY1, screenX2 - screenX1, 304 - screenY1);
                                            drawTileSprite(records, partOffset, screenX1 + (partX - x2), screenY1 + (partY - y2));
                                            drawGraphics.setClip(screenX1, 0, screenX2 - screenX1, screenY2);
                                            drawTileSprite(records, partOffset, screenX1 + (partX - x2), screenY1 + (partY - y2) - 304);
                                        }
                                    } else if (screenY1 < screenY2) {
                                        drawGraphics.setClip(screenX1, screenY1, 256 - screenX1, screenY2 - screenY1);
                                        drawTileSprite(records, partOffset, screenX1 + (partX - x2), screenY1 + (partY - y2));
                                        drawGraphics.setClip(0, screenY1, screenX2, screenY2 - screenY1);
                                        drawTileSprite(records, partOffset, screenX1 + (partX - x2) - 256, screenY1 + (partY - y2));
                                    } else {
                                        // Wraps on both axes: four clipped copies, shifted by 256,
                                        // by 304, or by both.
                                        drawGraphics.setClip(screenX1, screenY1, 256 - screenX1, 304 - screenY1);
                                        drawTileSprite(records, partOffset, screenX1 + (partX - x2), screenY1 + (partY - y2));
                                        drawGraphics.setClip(screenX1, 0, 256 - screenX1, screenY2);
                                        drawTileSprite(records, partOffset, screenX1 + (partX - x2), screenY1 + (partY - y2) - 304);
                                        drawGraphics.setClip(0, screenY1, screenX2, 304 - screenY1);
                                        drawTileSprite(records, partOffset, screenX1 + (partX - x2) - 256, screenY1 + (partY - y2));
                                        drawGraphics.setClip(0, 0, screenX2, screenY2);
                                        drawTileSprite(records, partOffset, screenX1 + (partX - x2) - 256, screenY1 + (partY - y2) - 304);
                                    }
                                }
                            }
                        }
                    }
                }

                Sprite.restoreGraphics();
                // Restores the page and the full clip so that later drawing is unaffected.
                sprite.setPalette(savePage);
                drawGraphics.setClip(0, 0, 256, 304);
            }

            Sprite.fallbackSmall = false;
        }
    }

    static void drawScreen() {
        // Menu screens draw straight from the camera on every call, without using the ring.
        if (isMenuScreen) {
            if (currentMode != 37 || specialState != 1) {
                // Top-left cell under the view, held at 0 or above.
                int sx = (bufferX + cameraX) / 16;
                int sy = (bufferY + cameraY) / 16;
                if (sx < 0) {
                    sx = 0;
                }
                if (sy < 0) {
                    sy = 0;
                }
                // Cells per side, both taken from bufferW: bufferW 240 gives 239/16 + 2 = 16.
                int cells = (bufferW - 1) / 16 + 2;
                Sprite.setGraphics(drawGraphics);
                for(int col = sx; col < sx + cells; col++) {
                    for(int row = sy; row < sy + cells; row++) {
                        drawTile(col, row);
                    }
                }
                Sprite.restoreGraphics();
            }
        } else {
            // A new loadStage rebuilds the buffer and forces a full redraw.
            if (loadStage != lastScreenState) {
                drawnCellX = -1;
                drawnCellY = -1;
                rebuildBackBuffer();
                lastScreenState = loadStage;
            }
            // Stage 22 leaves the ring untouched.
            if (loadStage != 22) {
                int cx = cameraX;
                int cy = cameraY;
                int x0 = cx / 16;
                int y0 = cy / 16;
                int x1 = prevCamX / 16;
                int y1 = prevCamY / 16;
                // While the camera stays within the same cell, nothing is redrawn and only the
                // previous position is updated.
                if (x0 != drawnCellX || y0 != drawnCellY) {
                    // redraw everything after a jump, otherwise only the newly exposed rows and columns
                    if (drawnCellX == -1 && drawnCellY == -1 || (x0 - x1 > 0 ? x0 - x1 : -(x0 - x1)) >= 16 || (y0 - y1 > 0 ? y0 - y1 : -(y0 - y1)) >= 19) {
                        redrawRegion(x0, y0, x0 + 16, y0 + 19);
                    } else {
                        // baseX and baseY take the smaller of the old and new cell, and baseX2 and
                        // baseY2 the larger.
                        int baseX = cx >= prevCamX ? x1 : x0;
                        int baseY = cy >= prevCamY ? y1 : y0;
                        int baseX2 = x0 + x1 - baseX;
                        int baseY2 = y0 + y1 - baseY;
                        // Column strip: moving right it spans baseX+16 to baseX2+16, the columns
                        // entering on the right; moving left it spans baseX to baseX2. Example:
                        // cameraX going from 0 to 16 gives columns 16 to 17, only column 16, which
                        // lands in ring column 0.
                        int endX = prevCamX < cx ? baseX + 16 : baseX;
                        int endX2 = endX - baseX + baseX2;
                        // When the column did not change, the strip is empty, so it is widened by
                        // one column on the side of the pixel movement.
                        if (endX == endX2) {
                            if (cx > prevCamX) {
                                --endX;
                            } else if (cx < prevCamX) {
                                ++endX2;
                            }
                        }

                        // The column strip covers the 19 rows starting at the new top row.
                        int endY = prevCamY <= cy ? baseY2 : baseY;
                        redrawRegion(endX, endY, endX2, endY + 19);
                        // Row strip: the columns shared by the old and new view, and the rows
                        // entering at the bottom when moving down or at the top when moving up;
                        // with no row change it is empty or widened by one row, as above.
                        endX = baseX2;
                        int stripEndX = baseX + 16;
                        endY = prevCamY < cy ? baseY + 19 : baseY;
                        int stripEndY = prevCamY < cy ? baseY2 + 19 : baseY2;
                        if (endY == stripEndY) {
                            if (cy > prevCamY) {
                                --endY;
                            } else if (cy < prevCamY) {
                                ++stripEndY;
                            }
                        }

                        redrawRegion(endX, endY, stripEndX, stripEndY);
                    }
                    // Stores the drawn cell and the camera for the next pass.
                    drawnCellX = x0;
                    drawnCellY = y0;
                    prevCamX = cx;
                    prevCamY = cy;
                } else {
                    prevCamX = cx;
                    prevCamY = cy;
                }
            }
        }
    }

    private static void drawTile(int cellX, int cellY) {
        // The map is split into 32x32-cell blocks; areaMap picks the block, and the index
        // inside it is column plus row times 32.
        int blockX = cellX / 32;
        int blockY = cellY / 32;
        int col = cellX % 32;
        int row = cellY % 32;
        int block = areaMap[blockX + (blockY << 3)] & 31;
        int pos = col + (row << 5);
        // The low 16 bits hold the tile byte and bits 16-17 the cell's 2-bit attribute. Example:
        // cell (35, 2) lies in block column 1, at pos 3 + 64 = 67, so the attribute comes from
        // byte 16 at shift 0.
        int frame = (tileGrid[(block << 10) + pos] & 255) | (tileAttrs[(block << 8) + pos / 4] >>> (3 - pos % 4 << 1) & 3) << 16;
        int attribute = frame;
        int tile = frame & 0xffff;
        attribute >>= 16;
        int drawX;
        int drawY;
        // In the map view the cell lands in its ring slot of 16 columns by 19 rows; menu screens
        // place it relative to the camera instead.
        if (!isMenuScreen) {
            drawX = (cellX % 16) << 4;
            drawY = (cellY % 19) << 4;
        } else {
            drawX = (cellX << 4) - (bufferX + cameraX);
            drawY = (cellY << 4) - (bufferY + cameraY);
        }
        // The 2-bit attribute is passed as the final argument.
        tileRenderer.drawSpriteMirrored(tile, drawX, drawY, attribute);
    }

    private static void drawClippedImage(Image image, int dx, int dy, int width, int height, int imageX, int imageY) {
        // The rectangle being drawn is first trimmed to the clip area set by clipOriginY, clipWidth
        // and clipHeight.
        if (dx < 0) {
            width += dx;
            dx = 0;
        }

        if (dy < clipOriginY) {
            height = height - clipOriginY + dy;
            dy = clipOriginY;
        }

        if (dx + width > clipWidth) {
            width = clipWidth - dx;
        }

        if (dy + height > clipOriginY + clipHeight) {
            height = clipOriginY + clipHeight - dy;
        }

        // Nothing is drawn once trimming leaves no width or height.
        if (width > 0 && height > 0) {
            int cx1 = dx > 0 ? dx : 0;
            // The rectangle is then intersected with the Sprite cache area, where cacheRight and
            // cacheBottom serve as a width and height from the origin (0, cacheTop).
            int cy1 = dy > Sprite.cacheTop ? dy : Sprite.cacheTop;
            int cx2 = dx + width > Sprite.cacheRight ? Sprite.cacheRight : dx + width;
            int cy2 = dy + height > Sprite.cacheTop + Sprite.cacheBottom ? Sprite.cacheTop + Sprite.cacheBottom : dy + height;
            screenGraphics.setClip(cx1, cy1, cx2 - cx1, cy2 - cy1);
            // imageX and imageY give the top-left corner.
            screenGraphics.drawImage(image, imageX, imageY, Graphics.TOP | Graphics.LEFT);
        }
    }

    static void drawSprite(Sprite sprite, int part, int frame, int x, int y, int action) {
        // A part below 0 draws group 0 of the sheet, otherwise that part; x and y are shifted right
        // by 8 to get pixels.
        int savePage = sprite.getPalette();
        if (sprite.autoWrap) {
            if (autoScroll) {
                sprite.setPalette(sprite.getPalette() + sprite.paletteCount / 2);
            } else {
                sprite.setPalette(sprite.getPalette());
            }
        }

        if (part < 0) {
            sprite.getSpriteBounds(pointsBuf, 0, x, y, 0);
        } else {
            sprite.measurePart(pointsBuf, part, 0, x, y, 0);
        }

        // sx and sy snap the camera to its cell, the same position drawScreen uses, and wrapX and
        // wrapY give where that cell sits in the ring.
        int sx = cameraX / 16 << 4;
        int sy = cameraY / 16 << 4;
        int left = (pointsBuf[0] >> 8) - sx;
        int top = (pointsBuf[1] >> 8) - sy;
        int relX = (x >> 8) - sx;
        int relY = (y >> 8) - sy;
        int wrapX = sx % 256;
        int wrapY = sy % 304;
        int drawX = relX + wrapX;
        int drawY = relY + wrapY;
        int right = left + (pointsBuf[2] - pointsBuf[0]);
        int bottom = top + (pointsBuf[3] - pointsBuf[1]);
        // spaceX and spaceY are the pixels left before the ring's right and bottom edges. Example:
        // sx 240 gives wrapX 240 and spaceX 16, so a sprite spanning 10 to 30 is drawn clipped to
        // columns 240-255 and again 256 pixels to the left clipped to 0-239.
        int spaceX = 256 - wrapX;
        int spaceY = 304 - wrapY;
        Sprite.setGraphics(drawGraphics);
        // draw each piece of the sprite that lands on a different side of the wrapping back buffer
        if (left < spaceX && top < spaceY) {
            drawGraphics.setClip(wrapX, wrapY, spaceX, spaceY);
            if (part < 0) {
                sprite.drawSprite(0, drawX, drawY, 0);
            } else {
                sprite.drawPart(part, 0, drawX, drawY, 0);
            }
        }

        if (right > spaceX && top < spaceY) {
            drawGraphics.setClip(0, wrapY, wrapX, spaceY);
            if (part < 0) {
                sprite.drawSprite(0, drawX - 256, drawY, 0);
            } else {
                sprite.drawPart(part, 0, drawX - 256, drawY, 0);
            }
        }

        if (right > spaceX && bottom > spaceY) {
            drawGraphics.setClip(0, 0, wrapX, wrapY);
            if (part < 0) {
                sprite.drawSprite(0, drawX - 256, drawY - 304, 0);
            } else {
                sprite.drawPart(part, 0, drawX - 256, drawY - 304, 0);
            }
        }

        if (left < spaceX && bottom > spaceY) {
            drawGraphics.setClip(wrapX, 0, spaceX, wrapY);
            if (part < 0) {
                sprite.drawSprite(0, drawX, drawY - 304, 0);
            } else {
                sprite.drawPart(part, 0, drawX, drawY - 304, 0);
            }
        }

        Sprite.restoreGraphics();
        // Page and clip are restored before the object pass.
        sprite.setPalette(savePage);
        drawGraphics.setClip(0, 0, 256, 304);
        int minX = pointsBuf[0] >> 8;
        int minY = pointsBuf[1] >> 8;
        int maxX = (pointsBuf[0] >> 8) + (pointsBuf[2] - pointsBuf[0]);
        int maxY = (pointsBuf[1] >> 8) + (pointsBuf[3] - pointsBuf[1]);
        Sprite.setGraphics(drawGraphics);
        // redraw the map objects on every tile the sprite covers
        int startX = minX / 16 - 1 > cameraX / 16 ? minX / 16 - 1 : cameraX / 16;
        int startY = minY / 16 - 1 > cameraY / 16 ? minY / 16 - 1 : cameraY / 16;
        int endX = maxX / 16 > (cameraX + 240) / 16 ? (cameraX + 240) / 16 : maxX / 16;
        int endY = maxY / 16 > (cameraY + 276) / 16 ? (cameraY + 276) / 16 : maxY / 16;

        for(int row = startY; row <= endY; ++row) {
            for(int col = startX; col <= endX; ++col) {
                int cellY = row << 4;
                int cellX = col << 4;
                if (objectData != null) {
                    Sprite sheet;
                    // The sheet page is switched and then restored for each cell.
                    int savedPage = (sheet = sprites[12]).getPalette();
                    if (sheet.autoWrap) {
                        if (autoScroll) {
                            sheet.setPalette(sheet.getPalette() + sheet.paletteCount / 2);
                        } else {
                            sheet.setPalette(sheet.getPalette());
                        }
                    }

                    short[][] objects = objectData;
                    int screenX = cellX % 256;
                    int screenY = cellY % 304;
                    // Clips to this one ring cell, so repainted parts cannot spill into
                    // neighbouring cells.
                    drawGraphics.setClip(screenX, screenY, 16, 16);

                    // Every listed object is checked on every cell, with the same owner and
                    // field-7 filter that redrawRegion uses.
                    for(int j = 0; j < enemyList.length; j++) {
                        int objectId = enemyList[j];
                        int sheetID = enemyIds[j];
                        if (objects[sheetID] != null) {
                            int offX = areaX[objectId];
                            int offY = areaY[objectId];

                            for(int i = 0; i < objects[sheetID].length; i += 13) {
                                short owner;
                                if (((owner = objects[sheetID][i + 5]) < 0 || owner == objectId) && objects[sheetID][i + 7] == 0) {
                                    int px = objects[sheetID][i] + offX;
                                    int py = objects[sheetID][i + 1] + offY;
                                    short partId = objects[sheetID][i + 2];
                                    short groupId = objects[sheetID][i + 3];
                                    short drawFlags = objects[sheetID][i + 4];
                                    int dx = px - cellX;
                                    int dy = py - cellY;
                                    // A frame of -1 falls back to the group in field 3, and a part
                                    // with both set to -1 draws nothing; either one is drawn only
                                    // when its measured bounds overlap this cell.
                                    if (partId != -1) {
                                        sheet.measureFrame(clipBounds, partId, px, py, drawFlags);
                                        if (overlapsClip(clipBounds, cellX, cellY, cellX + 16, cellY + 16)) {
                                            sheet.drawFrame(partId, screenX + dx, screenY + dy, drawFlags);
                                        }
                                    } else if (groupId != -1) {
                                        sheet.getSpriteBounds(clipBounds, groupId, px, py, drawFlags);
                                        if (overlapsClip(clipBounds, cellX, cellY, cellX + 16, cellY + 16)) {
                                            // Only the low three flag bits go to drawSprite.
                                            sheet.drawSprite(groupId, screenX + dx, screenY + dy, drawFlags & 7);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    sheet.setPalette(savedPage);
                    drawGraphics.setClip(0, 0, 256, 304);
                }
            }
        }

        Sprite.restoreGraphics();
    }

    static void openTextPages(int warpId, int pointID, int death) {
        GameView.pushState();
        hoverIndex = -1;
        dirtyFlag = -1;
        setState(10);
        textPage = 0;
        textPageCount = 0;
        textPageType = 0;
        menuState = 0;
        textPageCount = 1;

        // one page per '*' separator line, plus the first
        for(int i = 0; i < 20; ++i) {
            String line;
            // Scans ids 49 to 68 of table 0; two '*' lines give three pages.
            if ((line = getText(0, 49 + i)) != "" && line.length() == 1 && line.charAt(0) == '*') {
                ++textPageCount;
            }
        }

    }

    private static void drawTextPage(Graphics g) {
        if (screenId == 10) {
            // Screen 10 uses line spacing 2, every other screen 1.
            textRenderer.setLineSpacing(2);
        } else {
            textRenderer.setLineSpacing(1);
        }

        int firstLine = 0;
        int separators = 0;
        // pages are separated by lines holding a single '*'
        if (textPage != 0) {
            // Moves to the line after the textPage-th separator among the pageTextCount lines from
            // id pageTextStart; with fewer separators than that, the first page is shown.
            for(int i = 0; i < pageTextCount; i++) {
                String line;
                if ((line = getText(0, pageTextStart + i)) != "" && line.length() == 1 && line.charAt(0) == '*') {
                    separators++;
                    if (separators == textPage) {
                        firstLine = i + 1;
                        break;
                    }
                }
            }
        }

        int lastLine = pageTextCount;

        // The page ends at the next separator, or at pageTextCount if none follows.
        for(int t = firstLine + 1; t < pageTextCount; t++) {
            String line;
            if ((line = getText(0, pageTextStart + t)) != "" && line.length() == 1 && line.charAt(0) == '*') {
                lastLine = t;
                break;
            }
        }

        String padded = "";
        String text = padded;

        for(int i = firstLine; i < lastLine; i++) {
            text = concat(text, getText(0, pageTextStart + i));
            // On the list that starts at id 0, appVersion is added after the line at index 2.
            if (i == 2 && pageTextStart == 0) {
                text = concat(text, appVersion);
            }
            if (i != lastLine - 1) {
                text = concat(text, "\n");
            }
            // After each line and its newline, two spaces and a two-byte sequence starting with
            // control code 1 are appended.
            padded = concat(text, "  ");
            byte[] marker = new byte[]{1, -1};
            text = padded + Sprite.fromUtf8Bytes(marker);
        }

        // wrapText returns the break table that drawWrappedText needs for this same string.
        short[] breaks = textRenderer.wrapText(text, 222, 320);
        Sprite.setGraphics(drawGraphics);
        textRenderer.drawWrappedText(text, breaks, 120, 150, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
        Sprite.restoreGraphics();
    }

    static void setState(int mode) {
        // Switching screens restarts the frame count at -1 and marks all regions for redraw.
        frameIndex = -1;
        repaintFlags = 65535;
        screenId = mode;
    }

    /*
     * Drives a MIDP canvas game: a timed splash sequence loads sprites and a bitmap font, then a word
     * search is built and played on a 14 by 14 letter grid. setupGame loads the word strings and calls
     * resetBoard, after which updateGame advances a state machine held in menuPhase: 6 places one word
     * every few updates and fills the gaps, 5 pages through a text, 1 is play, and 2 waits for a key
     * after all words are found. The grid lives in cellFlags and the word placements in slotData, both
     * packed ints shared by placement, selection matching and drawCell. Key state arrives through
     * actionInput, and each board change is redrawn cell by cell into drawGraphics.
     */
    static int lowSoundIndex;
    static int currentSound;
    private static int resumeSound = -1;
    static int actionInput;
    private static int releasedKeys;
    private static Sprite splashSprite;
    private static SpritePlayer splashAnimation;
    private static Sprite fontLarge;
    static int tickCounter;
    static int animFrame;
    static int animTimer;
    static int loadStage2;
    public static boolean gameOver = false;
    public static Graphics savedGraphics;
    private static boolean appPaused = false;
    static boolean inputConsumed = false;
    public static int gameState2;
    private static Image secondLogo = null;
    static int offsetX;
    static int offsetY;
    static int areaWidth;
    static int areaHeight;
    static Image offscreenImage;
    /**
     * Set when placeWord gives up; the next build-state update rebuilds the whole board from
     * scratch.
     */
    private static boolean needRefill;
    private static byte[] consonants;
    private static byte[] vowels;
    // per cell: letter << 24 | word slot << 16 | flags (1 selected, 2 found, 4 word start)
    private static int[] cellFlags;
    /**
     * Grid cursor, kept within 0..13 on both axes.
     */
    private static int cursorRow;
    private static int cursorCol;
    /**
     * Word slot of the current selection, or 255 when there is none; compared against a cell's
     * slot to tell whether the player is continuing the same word.
     */
    private static int selectionSlot;
    /**
     * Counts words placed in an even direction; once it is non-zero, randomDirection treats the level
     * as 1.
     */
    private static byte evenDirectionWords;
    // per word: word id << 24 | direction << 16 | start column << 8 | start row
    private static int[] slotData;
    /**
     * Number of slots that take words from the main list and that must all be found to clear the
     * board; slots from here up to 9 are still placed.
     */
    private static int wordsToFind;
    private static int points;
    /**
     * Held direction code (8, 0, 4, 12) or -1; while it is held, the cursor moves whenever
     * frameIndex is at least 2, until releasedKeys clears it.
     */
    private static byte inputDir;
    private static int remainingSeconds;
    private static int elapsedSeconds;
    /**
     * Letters of the current selection, appended as raw bytes.
     */
    private static String selectedLetters;
    /**
     * Position within the selected word that the next picked cell must match.
     */
    private static int letterIndex;
    /**
     * Last matched cell; the next pick must be within one row and one column of it.
     */
    private static int anchorCol;
    private static int anchorRow;
    /**
     * Reused in two ways: between placements while building, and as a 2000 ms pause after a word
     * is found during play, decremented by 125 per update.
     */
    private static int blinkTimer;
    private static boolean textPagesShown;
    private static boolean hasLevelList;
    private static int levelIdx;
    /**
     * Word-slot count per level, indexed by levelIdx; the last entry is used when there is no
     * level list.
     */
    private static int[] levelSizes;
    /**
     * Next slot to place while building; reaching 10 ends the build.
     */
    private static int nextSlot;
    private static String dialogText;
    static boolean inGameMenu;
    static boolean isFalling;
    static boolean isClimbing;
    /**
     * Holds the wrapped text result; its first value bounds the paging in state 5.
     */
    static short[] dialogLines;
    static int dialogFirstLine;
    static int frameIndex;

    /**
     * Makes this canvas the current display and starts the thread that runs run(), so construction
     * begins the game loop.
     */
    GameState() {
        Display.getDisplay(GloftAMGA.instance).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Vibrates for 200 ms only when vibration is on, and stays silent on screen 5 while falling or
     * climbing; vibration errors are ignored.
     */
    static void vibrate(int duration) {
        if(vibrationEnabled) {
            if(screenId == 5 && (isFalling || isClimbing)) {
                return;
            }
            try {
                Display.getDisplay(GloftAMGA.instance).vibrate(200);
            } catch(Exception e) {
                ;
            }
        }
    }

    /**
     * On loss of visibility, clears held keys, pauses, marks input as consumed and stops sound
     * with 255, so no key stays pressed after returning.
     */
    public final void hideNotify() {
        clearInput();
        appPaused = true;
        inputConsumed = true;
        if(isSoundPlaying(1) && (lowSoundIndex = currentSound) == 0) {
            resumeSound = lowSoundIndex;
        }
        stopSoundIf(255);
    }

    /**
     * Resets the redraw-related markers to -1 on return; frameIndex is kept only on screens 1 and
     * 4.
     */
    public final void showNotify() {
        appPaused = false;
        if(screenId != 1 && screenId != 4) {
            frameIndex = -1;
        }
        dirtyFlag = -1;
        hoverIndex = -1;
        repaintFlags = -1;
        clearInput();
    }

    /**
     * Draws a string from table 0 centered on the bottom edge (anchor HCENTER|BOTTOM), then the
     * two soft-key labels.
     */
    public static void drawSoftKeys(Graphics graphics, int rightText, int textId, int leftText) {
        textRenderer.setPalette(0);
        textRenderer.drawText(getText(0, textId), 120, 317, Graphics.BOTTOM | Graphics.HCENTER);
        GameView.drawSoftKeys(graphics, rightText, leftText);
    }

    static void startGame() {
        loadStage2 = 14;
        vibrate(200);
    }

    static void resetScores() {
        rng = 0;
        gameState2 = 0;
        loadStage2 = -1;
    }

    /**
     * Called repeatedly; the first call loads the splash sprite, the logos and the large font.
     * stateTimer then goes from 1 to 2 after 1500 ms, from 2 to 3 after another 1500 ms, and from
     * 3 to 4 once 3000 ms have passed since that same mark, which is about 1500 ms after step 3
     * began.
     */
    private static void updateLoading() {
        if(splashSprite == null) {
            loadResource("/t");
            byte[] spriteData = takeChunk(1);
            splashSprite = new Sprite();
            splashSprite.loadPackedData(spriteData, 0);
            splashSprite.buildFrameImages(0, 0, -1, -1);
            splashSprite.releaseBuffers();
            splashAnimation = new SpritePlayer(splashSprite, 120, 160);

            // A missing logo leaves its image null, and loading continues.
            try {
                logoImage = Image.createImage("/mobile.png");
                secondLogo = Image.createImage("/sina.png");
            } catch(Exception e) {
                ;
            }
            byte[] fontData = takeChunk(2);
            fontLarge = new Sprite();
            fontLarge.loadPackedData(fontData, 0);
            clearCache();
            stateTimer = 0;
        }
        if(stateTimer == 0) {
            ++stateTimer;
            lastFrameTime = System.currentTimeMillis();
        }
        if(stateTimer == 1 && System.currentTimeMillis() - lastFrameTime > 1500L) {
            ++stateTimer;
            lastFrameTime = System.currentTimeMillis();
        }
        if(stateTimer == 2 && System.currentTimeMillis() - lastFrameTime > 1500L) {
            ++stateTimer;
        }
        // This check sits above the step-3 check, so step 4's setup runs on the call after the
        // increment, not in the same one.
        if(stateTimer == 4) {
            Game.initialize();
            String path = "/FL12";
            try {
                resourceStream = GameState.class.getResourceAsStream(path);
                // The font is read into a fixed 30522-byte buffer with a single read call.
                byte[] fontBytes = new byte[30522];
                resourceStream.read(fontBytes);
                resourceStream.close();
                resourceStream = null;
                System.gc();
                BitmapFont.load(fontBytes);
                BitmapFont.setClip(0, 0, 240, 320);
            } catch(Exception e) {
                e.printStackTrace();
            }
            // After switching to screen mode 1, the splash objects are dropped so the collector
            // can reclaim them.
            setState(1);
            splashSprite = null;
            splashAnimation = null;
            fontLarge = null;
            System.gc();
        }
        if(stateTimer == 3 && System.currentTimeMillis() - lastFrameTime > 3000L) {
            ++stateTimer;
        }
    }

    /**
     * Mixes two 0xRRGGBB colors channel by channel: alpha 255 gives colorA and alpha 0 gives
     * colorB. Example: 0xFF0000 over 0x0000FF at 128 gives red 255*128/255 = 128 and blue
     * 255*127/255 = 127, so 0x80007F.
     */
    public static int blendColor(int colorA, int colorB, int alpha) {
        int red = ((colorA >> 16 & 255) * alpha + (colorB >> 16 & 255) * (255 - alpha)) / 255 & 255;
        int green = ((colorA >> 8 & 255) * alpha + (colorB >> 8 & 255) * (255 - alpha)) / 255 & 255;
        int blue = ((colorA & 255) * alpha + (colorB & 255) * (255 - alpha)) / 255 & 255;
        return red << 16 | green << 8 | blue;
    }

    static void drawCenteredLabel(Graphics graphics, int x, int y, String text) {
        menuFont.drawText(text, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Picks the placement direction: level 0 yields odd directions from 3 upward, level 1 odd
     * directions from 1 upward, and any other level any index. Once a word has gone in an even
     * direction, level 1 is forced.
     */
    private static int randomDirection() {
        int level = levelIdx;
        if(evenDirectionWords >= 1) {
            level = 1;
        }
        int direction;
        switch (level) {
            case 0 -> direction = 3 + 2 * random(0, 2);
            case 1 -> direction = 1 + 2 * random(0, 4);
            default -> direction = random(0, 8);
        }
        return direction;
    }

    /**
     * Clears the board for a new build: all ten slots get word id 255, every cell becomes
     * 0x01FFFF00 (letter 1, slot 255, no flags), and scores and timers restart. It ends in state
     * 6, so the following updates place words one at a time.
     */
    static void resetBoard() {
        if(hasLevelList) {
            wordsToFind = levelSizes[levelIdx];
        } else {
            wordsToFind = levelSizes[levelSizes.length - 1];
        }

        int i;
        for(i = 0; i < 10; ++i) {
            slotData[i] &= 16777215;
            slotData[i] |= 255 << 24;
        }

        menuPhase = 1;
        repaintFlags = 65535;

        // Letter byte 1 is what placeWord treats as a free cell and fillLetters treats as a gap.
        for(i = 0; i < cellFlags.length; ++i) {
            cellFlags[i] = 33554176;
        }

        points = 0;
        idleTime = System.currentTimeMillis();
        elapsedSeconds = 0;
        remainingSeconds = 360;
        evenDirectionWords = 0;
        selectionSlot = 255;
        inputDir = -1;
        selectedLetters = "";
        letterIndex = 0;
        blinkTimer = 0;
        nextSlot = 0;

        menuPhase = 6;
        stopSoundIf(255);
    }

    /**
     * Chooses a word for the slot and lays it onto free cells. Slots below wordsToFind draw from
     * random(0, 67) and accept at most 13 letters; from slot 3 on, the word plus the one
     * three slots back must total at most 19 letters. Later slots draw from random(0, 16).
     * After 30 failed picks or 300 failed spots, it sets needRefill and returns.
     */
    private static void placeWord(int slot) {
        int retry = 0;
        int attempts = 0;

        int wordId;
        do {
            ++attempts;
            if(attempts > 30) {
                needRefill = true;
                return;
            }

            retry = 0;
            if(slot < wordsToFind) {
                wordId = random(0, 67);
                String word = getText(2, wordId);
                int length = word.length();
                if(length > 13) {
                    retry = 1;
                    continue;
                }

                if(slot > 2) {
                    // Example: a 9-letter word following a 12-letter word three slots earlier
                    // totals 21 letters and is rejected.
                    String previous = getText(2, slotData[slot - 3] >> 24 & 255);
                    length += previous.length();
                    if(length > 19) {
                        retry = 1;
                        continue;
                    }
                }

                slotData[slot] &= 16777215;
                slotData[slot] |= (wordId & 255) << 24;
            } else {
                slotData[slot] &= 16777215;
                slotData[slot] |= (random(0, 16) & 255) << 24;
            }

            // reject a word already used by an earlier slot
            for(int other = 0; other < slot; ++other) {
                if((slotData[other] >> 24 & 255) == (slotData[slot] >> 24 & 255)) {
                    retry = 1;
                    break;
                }

                // Distinct ids can still hold the same text once converted to plain form, so the
                // texts are compared as well.
                int otherId = slotData[other] >> 24 & 255;
                int newId = slotData[slot] >> 24 & 255;
                String otherText = Sprite.toPlainString(getText(2, otherId & 255));
                String newText = Sprite.toPlainString(getText(2, newId & 255));
                int same = otherText.compareTo(newText) == 0?1:0;
                if(same == 1) {
                    retry = 1;
                    break;
                }
            }
        } while(retry == 1);

        // Each failed spot uses one of 20 tries for the current direction; after 20 failures a new
        // direction is drawn.
        int tries = 0;
        int direction = randomDirection();
        int triesLeft = 20;
        String text = getText(2, slotData[slot] >> 24 & 255);
        byte[] letters = text.getBytes();

        do {
            ++tries;
            if(tries > 300) {
                needRefill = true;
                return;
            }

            int fits = 1;
            int startX = random(0, 14);
            int startY = random(0, 14);
            int x = startX;
            int y = startY;

            for(int i = 0; i < letters.length; ++i) {
                // A cell is usable only if it is on the grid and still holds letter 1, so words
                // never cross or share letters.
                if(x < 0 || y < 0 || x >= 14 || y >= 14 || (cellFlags[y * 14 + x] >> 24 & 255) != 1) {
                    fits = 0;
                    break;
                }

                x += directionX[direction];
                y += directionY[direction];
            }

            if(fits == 0) {
                --triesLeft;
                if(triesLeft == 0) {
                    direction = randomDirection();
                    triesLeft = 20;
                }
            }

            // Words placed in an even direction are counted, which restricts later picks to odd
            // directions.
            if(fits != 0 && direction % 2 == 0) {
                ++evenDirectionWords;
            }

            if(fits != 0) {
                // The masks clear, in turn, the start-column byte, the start-row byte and the
                // direction byte before each new value is written.
                slotData[slot] &= -65281;
                slotData[slot] |= (startX & 255) << 8;
                slotData[slot] &= -256;
                slotData[slot] |= startY & 255;
                slotData[slot] &= -16711681;
                slotData[slot] |= (direction & 255) << 16;

                // Writes the letter and slot into each cell along the path, and sets flag 4 only
                // on the first cell; selection matching relies on that word-start bit.
                for(int i = 0; i < letters.length; ++i) {
                    cellFlags[startY * 14 + startX] &= 16777215;
                    cellFlags[startY * 14 + startX] |= letters[i] << 24;
                    cellFlags[startY * 14 + startX] &= -16711681;
                    cellFlags[startY * 14 + startX] |= slot << 16;
                    if(i == 0) {
                        cellFlags[startY * 14 + startX] &= -256;
                        cellFlags[startY * 14 + startX] |= 4;
                    }

                    startX += directionX[direction];
                    startY += directionY[direction];
                }
                break;
            }
        } while(true);
    }

    /**
     * Fills every cell still holding letter 1, walking column by column, and the alternation
     * carries over from the bottom of one column to the top of the next. Each gap gets a consonant
     * after a vowel (or at the very start) and a vowel otherwise, while a placed letter resets the
     * alternation by whether it matches a vowel. Example: three empty cells at the top of the
     * first column become consonant, vowel, consonant.
     */
    private static void fillLetters() {
        boolean afterVowel = true;

        for(int col = 0; col < 14; ++col) {
            for(int row = 0; row < 14; ++row) {
                int letter;
                if((letter = cellFlags[row * 14 + col] >> 24 & 255) != 1) {
                    afterVowel = false;

                    for(int i = 0; i < vowels.length; ++i) {
                        // The vowel test is bitwise: the letter must contain every bit of the
                        // vowel byte.
                        if((letter & vowels[i] & 255) == (vowels[i] & 255)) {
                            afterVowel = true;
                        }
                    }
                } else {
                    int filler;
                    if(afterVowel) {
                        int index = random(0, consonants.length);
                        filler = consonants[index] & 255;
                        afterVowel = false;
                    } else {
                        int index = random(0, vowels.length);
                        filler = vowels[index] & 255;
                        afterVowel = true;
                    }

                    cellFlags[row * 14 + col] &= 16777215;
                    cellFlags[row * 14 + col] |= filler << 24;
                }
            }
        }

    }

    /**
     * Wraps string 74 of table 2 into lines with a tab stop of 4, keeps the result in dialogLines,
     * and switches to state 5 at offset 0.
     */
    private static void showTextPages() {
        dialogText = getText(2, 74);
        Sprite.tabStop = 4;
        short[] lines = textRenderer.wrapText(dialogText, 200, 320);
        dialogLines = new short[lines.length];

        for(int i = 0; i < lines.length; ++i) {
            dialogLines[i] = lines[i];
        }

        dialogFirstLine = 0;
        menuPhase = 5;
    }

    /**
     * Loads table 2 from chunk 40 of "/o", sets the filler alphabets, allocates 196 cells (14 by
     * 14) and 10 slots, and starts at level 0. Call it before updateGame, which reads all of
     * these.
     */
    static void setupGame(boolean levelList) {
        hasLevelList = levelList;
        loadResource("/o");
        loadStrings(2, takeChunk(40), null);
        clearCache();
        consonants = "BCDFGHJKLMNPQRSTVWXZ".getBytes();
        vowels = "AEIOUY".getBytes();
        cellFlags = new int[196];
        slotData = new int[10];
        levelIdx = 0;
        resetBoard();
    }

    /**
     * Runs one step per call. In play it moves the cursor, toggles the cell selection, matches
     * selections against slotData, and ends the round on a full clear, a timeout or a quit key;
     * the other states handle the level-clear prompt, the text pages and the step-by-step board
     * build.
     */
    private static void updateGame() {
        if(menuPhase == 1) {
            // Seconds left are measured from idleTime, which resetBoard set.
            int secondsLeft = 360 - (int)(System.currentTimeMillis() - idleTime) / 1000;
            if(remainingSeconds != secondsLeft) {
                ++elapsedSeconds;
                remainingSeconds = secondsLeft;
                repaintFlags |= 16;
            }

            if(releasedKeys != 0) {
                inputDir = -1;
            }

            // Each key mask sets a held direction and primes frameIndex to 2, so the first step
            // happens in this same update.
            if((actionInput & 4112) != 0) {
                frameIndex = 2;
                inputDir = 8;
            }

            if((actionInput & 8256) != 0) {
                frameIndex = 2;
                inputDir = 0;
            }

            if((actionInput & 1028) != 0) {
                frameIndex = 2;
                inputDir = 4;
            }

            if((actionInput & 2304) != 0) {
                frameIndex = 2;
                inputDir = 12;
            }

            // Movement clamps at the edges rather than wrapping, and resets frameIndex to 0 to
            // wait for the next repeat.
            if(inputDir == 8 && frameIndex >= 2) {
                frameIndex = 0;
                --cursorCol;
                if(cursorCol < 0) {
                    cursorCol = 0;
                }
            }

            if(inputDir == 0 && frameIndex >= 2) {
                frameIndex = 0;
                ++cursorCol;
                if(cursorCol >= 14) {
                    cursorCol = 13;
                }
            }

            if(inputDir == 4 && frameIndex >= 2) {
                frameIndex = 0;
                --cursorRow;
                if(cursorRow < 0) {
                    cursorRow = 0;
                }
            }

            if(inputDir == 12 && frameIndex >= 2) {
                frameIndex = 0;
                ++cursorRow;
                if(cursorRow >= 14) {
                    cursorRow = 13;
                }
            }

            // After a found word, 2000 ms at 125 per update gives 16 updates before the selection
            // text and word are cleared.
            if(blinkTimer > 0) {
                blinkTimer -= 125;
                if(blinkTimer <= 0) {
                    selectedLetters = "";
                    selectionSlot = 255;
                }

                repaintFlags |= 1;
            }

            // Toggles bit 1 (selected) of the cell under the cursor; state holds the cell's new
            // low flags.
            if((actionInput & 16416) != 0) {
                repaintFlags |= 1;
                int state = cellFlags[cursorRow * 14 + cursorCol] & 255 ^ 1;
                cellFlags[cursorRow * 14 + cursorCol] &= -256;
                cellFlags[cursorRow * 14 + cursorCol] |= state & 255;
                // Deselecting while at most one letter is matched abandons the selection.
                if(letterIndex <= 1 && (state & 1) == 0) {
                    selectedLetters = "";
                    letterIndex = 0;
                    Sprite.setGraphics(drawGraphics);
                    drawCell(drawGraphics, cursorRow, cursorCol);
                    Sprite.restoreGraphics();
                    return;
                } else if((state & 2) != 0 || blinkTimer > 0) {
                    Sprite.setGraphics(drawGraphics);
                    drawCell(drawGraphics, cursorRow, cursorCol);
                    Sprite.restoreGraphics();
                    return;
                } else {
                    int wordIndex = cellFlags[cursorRow * 14 + cursorCol] >> 16 & 255;
                    int letter = cellFlags[cursorRow * 14 + cursorCol] >> 24 & 255;
                    // Picking a cell of another word, or of no word, starts a fresh selection
                    // anchored at the cursor.
                    if(wordIndex == 255 || selectionSlot != wordIndex) {
                        selectedLetters = "";
                        letterIndex = 0;
                        anchorCol = cursorCol;
                        anchorRow = cursorRow;
                    }

                    byte resetOthers = 1;
                    // Matching continues only on a word's first cell, or when letters of that word
                    // are already matched.
                    if(wordIndex != 255 && ((state & 4) != 0 || letterIndex != 0)) {
                        int x = slotData[wordIndex] >> 8 & 255;
                        int y = slotData[wordIndex] & 255;
                        int direction = slotData[wordIndex] >> 16 & 255;
                        byte[] word = getText(2, slotData[wordIndex] >> 24 & 255).getBytes();
                        // The picked letter must match the next letter of the word (bitwise), and
                        // the cursor must be within one row and one column of the anchor.
                        if((word[letterIndex] & 255 & letter) == (word[letterIndex] & 255) && (anchorCol - cursorCol > 0?anchorCol - cursorCol:-(anchorCol - cursorCol)) <= 1 && (anchorRow - cursorRow > 0?anchorRow - cursorRow:-(anchorRow - cursorRow)) <= 1) {
                            anchorCol = cursorCol;
                            anchorRow = cursorRow;
                            if(letterIndex != 0) {
                                resetOthers = 0;
                            }

                            // count selected cells along the word
                            int selected;
                            for(selected = 0; selected < word.length && (cellFlags[y * 14 + x] & 255 & 1) != 0; ++selected) {
                                x += directionX[direction];
                                y += directionY[direction];
                            }

                            // The word counts as found only when every cell along its path from
                            // the start has bit 1 set, whatever order the cells were picked in.
                            if(selected == word.length) {
                                repaintFlags |= 10;
                                // Ids below 10 score a flat 100; other words score 10 per letter,
                                // so a 7-letter word is worth 70.
                                if((slotData[wordIndex] >> 24 & 255) < 10) {
                                    points += 100;
                                } else {
                                    points += word.length * 10;
                                }

                                x = slotData[wordIndex] >> 8 & 255;
                                y = slotData[wordIndex] & 255;

                                for(int i = 0; i < word.length; ++i) {
                                    int flags = cellFlags[y * 14 + x] & 255 | 2;
                                    cellFlags[y * 14 + x] &= -256;
                                    cellFlags[y * 14 + x] |= flags & 255;
                                    Sprite.setGraphics(drawGraphics);
                                    drawCell(drawGraphics, y, x);
                                    Sprite.restoreGraphics();
                                    x += directionX[direction];
                                    y += directionY[direction];
                                }

                                int slot;
                                // A slot counts as found when its start cell has bit 2; the loop
                                // stops at the first slot not yet found.
                                for(slot = 0; slot < wordsToFind; ++slot) {
                                    x = slotData[slot] >> 8 & 255;
                                    y = slotData[slot] & 255;
                                    if((cellFlags[y * 14 + x] & 255 & 2) == 0) {
                                        break;
                                    }
                                }

                                if(slot == wordsToFind) {
                                    // Clearing the board adds 10 points per second left, so 45
                                    // seconds gives 450.
                                    if(secondsLeft > 0) {
                                        points += secondsLeft * 10;
                                    }

                                    menuPhase = 2;
                                    clearInput();
                                }

                                blinkTimer = 2000;
                            }

                            ++letterIndex;
                        } else {
                            selectedLetters = "";
                            wordIndex = 255;
                        }
                    }

                    // When the selection restarts, every other selected cell is deselected and
                    // redrawn, and a cell that is not a word start drops its word link.
                    if(resetOthers != 0) {
                        int cell = cellFlags[cursorRow * 14 + cursorCol] & 255;
                        if((cell & 4) == 0) {
                            wordIndex = 255;
                        }

                        for(int row = 0; row < 14; ++row) {
                            for(int col = 0; col < 14; ++col) {
                                if(row != cursorRow || col != cursorCol) {
                                    int flags = cellFlags[row * 14 + col] & 255;
                                    if((flags & 1) != 0) {
                                        cellFlags[row * 14 + col] &= -256;
                                        cellFlags[row * 14 + col] |= flags & ~1 & 255;
                                        Sprite.setGraphics(drawGraphics);
                                        drawCell(drawGraphics, row, col);
                                        Sprite.restoreGraphics();
                                    }
                                }
                            }
                        }
                    }

                    // Letter 1 (an empty cell) is never appended.
                    if(letter != 1) {
                        byte[] current = Sprite.toUtf8Bytes(selectedLetters);
                        byte[] extended = new byte[current.length + 1];

                        for(int i = 0; i < current.length; ++i) {
                            extended[i] = current[i];
                        }

                        extended[current.length] = (byte)letter;
                        selectedLetters = new String(extended);
                    }

                    Sprite.setGraphics(drawGraphics);
                    drawCell(drawGraphics, cursorRow, cursorCol);
                    Sprite.restoreGraphics();
                    // Remembers the word this pick belongs to, so the next pick can continue it.
                    selectionSlot = wordIndex;
                }
            }

            // The round ends when elapsedSeconds reaches 360.
            if(360 - elapsedSeconds <= 0) {
                menuPhase = 4;
                GameView.setScreen(exitMenu, inGameMenu ? compactLayout : menuSizes);
                setState(3);
            }

            if((actionInput & 4227072) != 0) {
                GameView.setScreen(saveMenu, inGameMenu ? compactLayout : menuSizes);
                setState(3);
            }
        }

        // After a clear, a confirm key either builds the next level or, on the last level or
        // without a level list, leaves the game screen.
        if(menuPhase == 2 && ((actionInput & 8454144) != 0 || (actionInput & 16416) != 0)) {
            if(hasLevelList) {
                if(levelIdx != levelSizes.length - 1) {
                    ++levelIdx;
                    resetBoard();
                    return;
                }

                drawnCellX = -1;
                drawnCellY = -1;
                gameOver = true;
                resetGame();
                repaintFlags = -1;
            }

            GameView.popState();
        }

        // Each key press advances the text by 4 lines; at the end, play starts and
        // syncSaveRecord(true) is called.
        if(menuPhase == 5 && ((actionInput & 8454144) != 0 || (actionInput & 16416) != 0)) {
            if(dialogFirstLine + 4 < dialogLines[0]) {
                dialogFirstLine += 4;
            } else {
                menuPhase = 1;
                syncSaveRecord(true);
            }
        }

        // A needRefill set by a failed placement triggers a complete rebuild here, before any
        // further placement.
        if(menuPhase == 6) {
            if(needRefill) {
                resetBoard();
                needRefill = false;
            }

            // The timer starts at 0 after resetBoard, so the first word goes in on the first
            // update; after that, 200 drops by 125 per update, giving one word every second
            // update.
            blinkTimer -= 125;
            repaintFlags |= 4;
            if(blinkTimer < 0) {
                placeWord(nextSlot++);
                repaintFlags |= 8;
                // After the tenth slot, with a level list the text is shown once (tracked by
                // textPagesShown), otherwise play starts; the gaps are filled in both cases.
                if(nextSlot == 10) {
                    if(hasLevelList && !textPagesShown) {
                        showTextPages();
                        textPagesShown = true;
                    } else {
                        menuPhase = 1;
                    }

                    fillLetters();
                }

                blinkTimer = 200;
            }
        }
    }

    /**
     * Draws one 13-pixel cell on a 15-pixel pitch starting at (15, 30), so row 2, column 3 lands
     * at (60, 60). Found cells get a filled and outlined box, selected cells a smaller box, and
     * the letter is centered on top.
     */
    private static void drawCell(Graphics graphics, int row, int col) {
        // Leaves textRenderer pointing at menuFont after the call.
        textRenderer = menuFont;
        graphics.setColor(-2955102);
        int x = 15 + col * 15;
        int y = 30 + row * 15;
        graphics.fillRect(x, y, 13, 13);
        textRenderer.setPalette(1);
        if((cellFlags[row * 14 + col] & 255 & 2) != 0) {
            graphics.setColor(-4930417);
            graphics.fillRect(x, y, 13, 13);
            graphics.setColor(-8025747);
            graphics.drawRect(x, y, 13, 13);
        } else if((cellFlags[row * 14 + col] & 255 & 1) != 0) {
            graphics.setColor(-14633472);
            graphics.fillRect(x, y, 12, 12);
            graphics.setColor(-2556160);
            graphics.drawRect(x, y, 12, 12);
        }

        if(menuPhase == 6) {
            // random letters while the board is being built
            textRenderer.drawText("" + (char)random(65, 91), x + 6, y + 6 + 1, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            // Outside the build state, the stored letter byte is drawn as a one-character string.
            byte[] letter = new byte[1];
            letter[0] = (byte)(cellFlags[row * 14 + col] >> 24 & 255);
            textRenderer.drawText(new String(letter), x + 6, y + 6 + 1, Graphics.HCENTER | Graphics.VCENTER);
        }
    }


    /*
     * A full-screen canvas that runs the whole game loop on its own thread and holds shared game state
     * in static fields. Key callbacks only set buffers. Each frame, run folds those buffers into held,
     * newly pressed and newly released masks, then dispatches on screenId to that screen's update
     * code, which may call Game and GameView. It then starts at most one queued sound through
     * AudioClip, repaints, and sleeps until about 111 ms have passed since the frame began. Helpers
     * decode little-endian shorts and ints from resource chunks and supply lookup-table trigonometry,
     * integer square roots and number formatting.
     */
    /**
     * Indexed through sine with angle & 255, so it holds one full turn in 256 steps. It is
     * filled once from chunk 0 of resource "/a".
     */
    public static int[] trigTable;
    /**
     * One slot per sound id (20 slots), allocated on first loadSound; slot 19 is never filled.
     */
    static byte[][] soundData;
    /**
     * Indexed by sound id. A request is dropped while a sound is still within its duration if its
     * value here is greater than the current sound's. For example, with sound 1 (40) playing, a
     * request for sound 6 (80) is dropped, but one for sound 0 (1) goes through, so smaller values
     * win.
     */
    private static byte[] soundPriorities = new byte[]{1, 40, 30, 30, 30, 30, 80, 70, 70, 70, 70, 70, 70, 55, 60, 60, 90, 90, 90, 90, 90, 90, 90};
    /**
     * Estimated play time in milliseconds, taken as three times the sound's byte length.
     */
    private static int[] soundDurations;
    /**
     * Id last passed to clip.play, used with soundStartTime to tell whether it is still within its
     * estimated duration.
     */
    private static int playingSound = -1;
    private static int soundVolume = 1;
    private static int soundPan;
    /**
     * Checked by the loop before requestedSound, so when both are set it wins and the other waits
     * a frame.
     */
    private static int nextSound = -1;
    private static int requestedSound = -1;
    /**
     * Cleared at the start of each frame and set just before repaint, so it is true only while the
     * frame is being painted.
     */
    private static boolean paintPending;
    /**
     * Bits of keys held after this frame's buffers are folded in; each key maps to one bit through
     * keyToMask.
     */
    static int inputBits;
    /**
     * Bits pressed since the last frame. keyPressed ORs into it, and run clears it after each
     * fold.
     */
    private static int keysDownBuffer;
    /**
     * Bits released since the last frame. After each fold, only the bits also pressed in that same
     * frame remain.
     */
    private static int keysUpBuffer;
    static boolean hasRadio;
    static boolean inMenu = false;
    static Sprite backgroundSprite;
    static int lives;
    static int bonusCount;
    static long currentTime;
    static long frameDelta;
    /**
     * True until the main menu (mainMenu) is shown on its first frame. It decides which menu
     * the loader ends in and whether the loader clears the screen.
     */
    static boolean showLoadingScreen = true;
    static String midletVersionKey = "MIDlet-Version";
    static int shakeOffset;
    static int cameraX2;
    /**
     * Slot array of the menu being shown. The cursor visits only indices 1 to length-3, skips
     * slots with any of bits 655360, and the confirm key ignores slots with bit 65536.
     */
    static int[] screen;
    static int cursor;
    /**
     * Focus index before the last cursor move, or -1 when the focus did not change.
     */
    static int itemPrevCursor;
    static int selectableCount;
    static boolean wrapItems;
    /**
     * Values 1 and 2 turn off up/down focus moves; 2 makes held left/right keys change
     * tradeAmount.
     */
    static int tradeStep;
    static int notice = -1;
    static int[][] spriteFrames;
    static int pendingScreen;
    static int rightSoftKey;
    static int leftSoftKey;
    static boolean[] unlockedLevels;
    static short[] levelLayout;
    static short[] levelFlags;
    static int[] ammoCounts;
    static byte[] enemyData;
    static byte[] ammoBonus;
    static short[] animFrames;
    static short[] animDurations;
    static short[] animOffsets;
    static short[] animTable;
    static Sprite bannerSprite;
    static short[] hitBoxes;
    static int scrollSpeed;
    static short[] gravityTable;
    static boolean isPaused;
    static int[] paletteA;
    static short[] tileWidths;
    static short[] tileHeights;
    static short[] tileOffsetsX;
    static short[] tileOffsetsY;
    static byte[] stringTable;
    static byte[] dialogText2;
    static byte[] musicData;
    static byte[] waveData;
    static byte[] cutsceneData;
    static short[] extraTable;
    static byte[] menuText;
    static byte[] hintText;
    static byte[] creditsText;
    static byte[] storyData;
    static byte[] helpText;
    public static int[] paletteB;
    static int[] shadowList;

    /**
     * The chunk's first byte is the array count (0–255). Each array follows as a length byte and
     * then that many 4-byte little-endian ints. For example, bytes {2, 1, 1,0,0,0, 0} give [[1],
     * []].
     */
    static int[][] loadIntArrays(int index) {
        int pos = 0;
        byte[] bytes = GameState.takeChunk(index);
        // Steps past the count byte, which is read directly at index 0.
        pos++;
        int count = bytes[0] & 255;
        int[][] result = new int[count][];
        for (int i = 0; i < count; i++) {
            int length = bytes[pos++] & 255;
            result[i] = GameState.readInts(bytes, pos, length);
            // Moves past the ints just read, four bytes each.
            pos += length << 2;
        }
        return result;
    }

    /**
     * Reads count 2-byte little-endian values. The short cast sign-extends, so bytes FF FF give
     * -1.
     */
    private static short[] toShorts(byte[] bytes, int pos, int count) {
        short[] result = new short[count];
        for (int i = 0; i < count; i++) {
            int lo = bytes[pos++] & 255;
            int hi = bytes[pos++] & 255;
            // Each byte is masked with 255 before combining, so a negative Java byte cannot spread
            // its sign bits into the other half.
            result[i] = (short) (lo | hi << 8);
        }
        return result;
    }

    /**
     * Reads count 4-byte little-endian ints from pos; bytes 78 56 34 12 give 0x12345678. The array
     * must hold pos + 4*count bytes, or indexing throws.
     */
    private static int[] readInts(byte[] bytes, int pos, int count) {
        int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            int b0 = bytes[pos++] & 255;
            int b1 = bytes[pos++] & 255;
            int b2 = bytes[pos++] & 255;
            int b3 = bytes[pos++] & 255;
            result[i] = b0 | b1 << 8 | b2 << 16 | b3 << 24;
        }
        return result;
    }

    /**
     * Returns max when both bounds are equal; otherwise it returns min plus the absolute random
     * value modulo (max - min). For example, min 3, max 7 and r = 10 give 3 + 10 % 4 = 5, so
     * results fall in [min, max) when max > min.
     */
    static int random(int min, int max) {
        if (max == min) {
            return max;
        }
        int r = random.nextInt();
        return min + (r >= 0 ? r : -r) % (max - min);
    }

    /**
     * With 256 steps per turn, 64 is a quarter turn, so cos(a) = sin(64 - a). Angle 0 reads
     * trigTable[64].
     */
    static int cosine(int angle) {
        return sine(64 - angle);
    }

    static int sine(int angle) {
        // The mask wraps any int into the table, so -1 reads entry 255 and 256 reads entry 0.
        return trigTable[angle & 255];
    }

    // Maps a vector to one of twelve direction sectors.
    static int directionIndex(int dx, int dy) {
        int absX = dx > 0 ? dx : -dx;
        int absY = dy > 0 ? dy : -dy;
        // Counts as nearly horizontal when |dx| exceeds 25/7 (about 3.57) times |dy|; the next
        // test does the same for vertical. Indices run 0 (+x), 3 (-y), 6 (-x), 9 (+y), with the
        // diagonal sectors between them.
        if (absX * 7 > absY * 25) {
            return dx > 0 ? 0 : 6;
        }
        if (absY * 7 > absX * 25) {
            return dy > 0 ? 9 : 3;
        }
        // Mixed directions are split by the larger axis. For example, dx=10 and dy=-5 pass neither
        // steep test, and |dx| is larger with dx>0 and dy<0, giving 1. A zero vector falls through
        // every test to 4.
        if (absX > absY) {
            if (dx > 0) {
                return dy > 0 ? 11 : 1;
            }
            return dy > 0 ? 7 : 5;
        }
        if (dx > 0) {
            return dy > 0 ? 10 : 2;
        }
        return dy > 0 ? 8 : 4;
    }

    /**
     * Bit-by-bit floor square root that tries result bits from 2^15 down to 1, which covers every
     * non-negative int. A negative input never passes the comparison and yields 0.
     */
    static int integerSqrt(int value) {
        long result = 0L;
        long bit = 32768L;
        long shift = 15L;
        do {
            // Equals (2*result + bit) * bit, which is (result+bit)^2 - result^2, the extra amount
            // needed to set this bit. For example, for value 10 the bit 2 costs 4 (leaving 6),
            // then bit 1 costs 5 (leaving 1), giving 3.
            long candidate = (result << 1) + bit << (int) shift--;
            if (value >= candidate) {
                result += bit;
                value = (int) (value - candidate);
            }
        } while ((bit >>= 1) > 0L);
        return (int) result;
    }

    /**
     * Writes the absolute value with a dot between thousands groups and adds "-" for negatives.
     * For example, 1234567 gives "1.234.567" and -1500 gives "-1.500".
     */
    public static String formatNumber(int value) {
        String text = "";
        int rest = value > 0 ? value : -value;
        int digits = 0;
        // Counts the digits first, so the loop below knows when the last digit has been written;
        // for 0 the count is 0.
        while (rest > 0) {
            ++digits;
            rest /= 10;
        }
        rest = value > 0 ? value : -value;
        for (int i = 0; i < digits; ++i) {
            text = (rest % 10) + text;
            rest /= 10;
            // A dot goes in after every third digit only while more digits remain, so 123 gets no
            // leading dot.
            if (i % 3 != 2 || rest <= 0) continue;
            text = "." + text;
        }
        if (value < 0) {
            text = "-" + text;
        } else if (value == 0) {
            // Zero has no digits, so the loop adds nothing and the single "0" comes from here.
            text = "0" + text;
        }
        return text;
    }

    /**
     * The sign follows the symbol, so -5 gives "$-5".
     */
    public static String formatMoney(int value) {
        return "$" + GameState.formatNumber(value);
    }

    /**
     * Index 19 is skipped, so soundData[19] stays null and the play code would fail if asked for
     * it. The arrays are created on first use, and loadResource("/n") runs before every takeChunk,
     * with the chunk number equal to the sound id.
     */
    static void loadSound(int index) {
        if (index == 19) {
            return;
        }
        if (soundData == null) {
            soundData = new byte[20][];
            lowSoundIndex = -1;
            currentSound = -1;
        }
        GameState.loadResource("/n");
        GameState.soundData[index] = GameState.takeChunk(index);
        if (soundDurations == null) {
            soundDurations = new int[20];
        }
        // The duration is only an estimate from the data size. For example, a 2000-byte clip
        // counts as playing for 6000 ms.
        soundDurations[index] = soundData[index].length * 3;
    }

    /**
     * Only drops the data reference; a clip already made from it is not stopped.
     */
    static void unloadSound(int index) {
        if (soundData != null) {
            soundData[index] = null;
        }
    }

    /**
     * Does not play anything; it only queues the id for the run loop. Nothing is queued while
     * soundLevel is 0.
     */
    static void requestSound(int requested) {
        byte priority = soundPriorities[requested];
        if (soundLevel != 0) {
            try {
                byte effectivePriority = priority > 0 ? priority : soundPriorities[requested];
                // Drops the request when a sound is loaded and still within its estimated duration
                // and either the request ranks below it or it is the same sound already playing.
                if (currentSound >= 0 && (effectivePriority > soundPriorities[currentSound] || requested == playingSound)
                        && playingSound > -1 && System.currentTimeMillis() - soundStartTime < soundDurations[playingSound]) {
                    return;
                }
                requestedSound = requested;
                // Clearing both ids makes the loop treat the queued id as a new sound and build a
                // fresh clip for it.
                currentSound = -1;
                playingSound = -1;
            } catch (Exception ex) {
            }
        }
    }

    static void stopSound() {
        GameState.stopSoundIf(255);
    }

    /**
     * Only the low 8 bits of mask are tested, and any of them stops everything. It also clears the
     * pending request and current id, so a sound queued earlier in the frame is dropped.
     */
    static void stopSoundIf(int mask) {
        try {
            if ((mask & 255) != 0) {
                requestedSound = currentSound = -1;
                if (audioClip != null) {
                    audioClip.stop();
                    audioClip = null;
                    playingSound = -1;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * True only while a clip exists, the sound last played is the one currently loaded, and its
     * estimated duration has not passed.
     */
    static boolean isSoundPlaying(int mask) {
        if ((mask & 255) != 0 && audioClip != null) {
            if (playingSound == currentSound && System.currentTimeMillis() - soundStartTime <= soundDurations[playingSound]) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Moves to the next sound mode and stops the current sound. Outside mode 0, it replays sound 4
     * (when inGameMenu is set) or sound 0 while the optionsMenu menu is shown.
     */
    static void cycleVolume() {
        soundLevel = (soundLevel + 1) % 4;
        GameState.stopSoundIf(255);
        if (soundLevel == 0) {
            return;
        }
        if (screen == optionsMenu) {
            if (inGameMenu) {
                GameState.requestSound(4);
            } else {
                GameState.requestSound(0);
            }
        }
    }

    /**
     * Puts this canvas back on screen only if onPause was called, and always requests a repaint.
     */
    public final void onResume() {
        if (appPaused) {
            appPaused = false;
            Display.getDisplay(GloftAMGA.instance).setCurrent(this);
        }
        this.repaint();
    }

    /**
     * Makes run skip everything after the clock update and yield, including the frame sleep, until
     * onResume clears it.
     */
    public final void onPause() {
        appPaused = true;
    }

    /**
     * Sets screenId to -1 so the loop updates no screen, hands the display null, and then syncs
     * the save record.
     */
    public final void leaveGame() {
        screenId = -1;
        Display.getDisplay(GloftAMGA.instance).setCurrent(null);
        GameState.syncSaveRecord(true);
    }

    /**
     * Loops until quitting becomes true, then stops all sound and destroys the MIDlet. Any exception
     * inside a frame is swallowed, so one failure skips the rest of that frame but not the game.
     */
    public final void run() {
        GameState.setState(0);
        super.setFullScreenMode(true);
        currentTime = System.currentTimeMillis();
        while (!quitting) {
            try {
                long now;
                GameState.frameDelta = (now = System.currentTimeMillis()) - GameState.currentTime;
                GameState.currentTime = now;
                // After a stall of more than 3 seconds, the canvas hide and show callbacks run
                // again.
                if (GameState.frameDelta > 3000) {
                    this.hideNotify();
                    this.showNotify();
                }
                Thread.yield();
                if (appPaused) continue;
                int prevInput = GameState.inputBits;
                // Folds buffered input: released keys are dropped and pressed ones added. For
                // example, with prev 0100, down 0010 and up 0100, the result is 0010, actionInput
                // is 0010 and releasedKeys is 0100.
                synchronized (this) {
                    GameState.inputBits = GameState.inputBits & ~GameState.keysUpBuffer | GameState.keysDownBuffer;
                    // A key pressed and released within the same frame keeps its release bit, so it
                    // shows as held for one frame and is released on the next.
                    GameState.keysUpBuffer &= GameState.keysDownBuffer;
                    GameState.keysDownBuffer = 0;
                }
                GameState.actionInput = GameState.inputBits & ~prevInput;
                GameState.releasedKeys = prevInput & ~GameState.inputBits;
                paintPending = false;
                GameState.frameIndex++;
                // animTick follows frameIndex only when neither inGameMenu nor isPaused is set.
                if (!inGameMenu && !isPaused) {
                    animTick = GameState.frameIndex;
                }
                try {
                    switch (screenId) {
                        case 0: {
                            updateLoading();
                            break;
                        }
                        case 1: {
                            // Each loading step runs on its own frame, so the screen can repaint
                            // between steps. Frame values with no step do only the garbage
                            // collection below.
                            switch (frameIndex) {
                                case 0: {
                                    pendingScreen = -1;
                                    appVersion = GloftAMGA.instance.getAppProperty(midletVersionKey);
                                    bannerSprite = null;
                                    System.gc();
                                    // Guarded by null so the table and random generator are built
                                    // once, even if the loader runs again.
                                    if (trigTable == null) {
                                        GameState.loadResource("/a");
                                        byte[] bytes = GameState.takeChunk(0);
                                        trigTable = GameState.readInts(bytes, 0, bytes.length / 4);
                                        GameState.clearCache();
                                        random = new Random(System.currentTimeMillis());
                                        System.gc();
                                    }
                                    loadStage = 1;
                                    rebuildBackBuffer();
                                    if (!showLoadingScreen) break;
                                    drawGraphics.setColor(0);
                                    // Blanks the full 240x320 back buffer on the first loader run
                                    // only.
                                    drawGraphics.setClip(0, 0, 240, 320);
                                    drawGraphics.fillRect(0, 0, 240, 320);
                                    break;
                                }
                                case 1: {
                                    // Runs once. It unpacks chunks 0–2 of "/e" into 14 byte
                                    // tables, 15 short tables and 4 int arrays, and calls
                                    // Game.initTables only after every table is assigned.
                                    if (Actor.frameTable == null) {
                                        GameState.loadResource("/e");
                                        byte[][] textData = GameState.loadByteTable(0);
                                        short[][] shortData = GameState.loadShortTables(1);
                                        int[][] intData = GameState.loadIntArrays(2);
                                        GameState.clearCache();
                                        Actor.frameTable = shortData[0];
                                        Actor.frameOffsets = shortData[1];
                                        tileWidths = shortData[2];
                                        tileHeights = shortData[3];
                                        tileOffsetsX = shortData[4];
                                        tileOffsetsY = shortData[5];
                                        animFrames = shortData[6];
                                        animDurations = shortData[7];
                                        animOffsets = shortData[8];
                                        animTable = shortData[9];
                                        levelLayout = shortData[10];
                                        gravityTable = shortData[11];
                                        hitBoxes = shortData[12];
                                        levelFlags = shortData[13];
                                        extraTable = shortData[14];
                                        paletteA = intData[0];
                                        ammoCounts = intData[1];
                                        paletteB = intData[2];
                                        paletteColors = intData[3];
                                        stringTable = textData[0];
                                        dialogText2 = textData[1];
                                        enemyData = textData[2];
                                        ammoBonus = textData[3];
                                        unlockedLevels = new boolean[21];
                                        Actor.frameDirections = textData[4];
                                        raceFinishOrder = textData[5];
                                        waveData = textData[6];
                                        musicData = textData[7];
                                        cutsceneData = textData[8];
                                        menuText = textData[9];
                                        hintText = textData[10];
                                        creditsText = textData[11];
                                        storyData = textData[12];
                                        helpText = textData[13];
                                        Game.initTables();
                                        System.gc();
                                    }
                                    GameState.loadResource("/o");
                                    // Chunk 39 of "/o" is passed to loadStrings on every loader
                                    // run, outside the once-only guard.
                                    GameState.loadStrings(0, GameState.takeChunk(39), null);
                                    GameState.clearCache();
                                    break;
                                }
                                case 2: {
                                    Game.loadLevelData();
                                    break;
                                }
                                case 4: {
                                    // Loads, builds frame images for and releases buffers of the
                                    // background sprite only when none exists yet.
                                    if (backgroundSprite == null) {
                                        GameState.loadResource("/t");
                                        byte[] bytes = GameState.takeChunk(0);
                                        backgroundSprite = new Sprite();
                                        backgroundSprite.loadPackedData(bytes, 0);
                                        backgroundSprite.buildFrameImages(0, 0, -1, -1);
                                        backgroundSprite.releaseBuffers();
                                    }
                                    GameState.clearCache();
                                    break;
                                }
                                case 5: {
                                    // Step 5 loads the sprite only if step 4 left it null, and it
                                    // builds no frame images.
                                    if (backgroundSprite != null) break;
                                    GameState.loadResource("/t");
                                    byte[] bytes = GameState.takeChunk(0);
                                    backgroundSprite = new Sprite();
                                    backgroundSprite.loadPackedData(bytes, 0);
                                    GameState.clearCache();
                                    break;
                                }
                                case 6: {
                                    int i = 0;
                                    // Loads ids 0–19; loadSound itself skips 19.
                                    while (i < 20) {
                                        GameState.loadSound(i++);
                                    }
                                    GameState.clearCache();
                                    break;
                                }
                            }
                            System.gc();
                            // The loader ends after frame 7. A first run with no save goes to the sound menu with
                            // sound mode 0; other runs sync the save and go to the main menu.
                            if (frameIndex <= 7) break;
                            if (showLoadingScreen && !(hasSave = GameState.syncSaveRecord(false))) {
                                soundLevel = 0;
                                GameState.setState(3);
                                GameView.enterScreen(titleMenu, 2, optionsLayout);
                                break;
                            }
                            GameState.syncSaveRecord(true);
                            if (inMenu) {
                                GameState.setState(3);
                                GameView.enterScreen(mainMenu, 1, menuSizes);
                                GameView.drawMenuList(drawGraphics);
                                GameView.prepareMenuBuffer(true);
                                break;
                            }
                            GameState.setState(3);
                            GameView.enterScreen(mainMenu, 1, menuSizes);
                            break;
                        }
                        case 2: {
                            // Waits for a newly pressed key in bits 16416, which keyToMask gives
                            // for key code 5 and key '5'.
                            if ((GameState.actionInput & 16416) == 0) break;
                            GameState.setState(3);
                            GameView.setScreen(mainMenu, menuSizes);
                            break;
                        }
                        case 3: {
                            // When set, the focus is passed through GameView.initialCursor and the
                            // previous-focus marker is cleared.
                            if (inputConsumed) {
                                cursor = GameView.initialCursor(screen, cursor);
                                itemPrevCursor = -1;
                            }
                            // The first frame of the main menu clears showLoadingScreen, so later
                            // loader runs take the main menu branch.
                            if (frameIndex == 1 && screen == mainMenu) {
                                showLoadingScreen = false;
                            }
                            // While notice is set, any newly pressed key closes it. frameIndex
                            // becomes -1 so the next frame counts from 0.
                            if (notice >= 0) {
                                if (GameState.actionInput == 0) break;
                                notice = -1;
                                frameIndex = -1;
                                break;
                            }
                            if (selectableCount > 0) {
                                if (!wrapItems && tradeStep != 1 && tradeStep != 2) {
                                    // Bits 1028 come from key code 1 or key '2'. The focus steps
                                    // back, jumping to length-3 once it reaches 0, and skips slots
                                    // with bits 655360. For example, with 6 slots, focus 1 moves
                                    // to 3.
                                    if ((GameState.actionInput & 1028) != 0) {
                                        frameIndex = 2;
                                        itemPrevCursor = cursor;
                                        hoverIndex = 1;
                                        do {
                                            --cursor;
                                            if (cursor > 0) continue;
                                            cursor = screen.length - 3;
                                        } while ((screen[cursor] & 655360) != 0);
                                        // If the search comes back to the same slot, only one slot
                                        // is selectable, so no previous focus is kept.
                                        if (itemPrevCursor == cursor) {
                                            itemPrevCursor = -1;
                                        }
                                    } else if ((GameState.actionInput & 2304) != 0) {
                                        frameIndex = 2;
                                        itemPrevCursor = cursor;
                                        hoverIndex = 1;
                                        do {
                                            // Bits 2304 come from key code 2 or key '8'. The focus
                                            // steps forward, wrapping from past length-3 back to
                                            // 1.
                                            if (++cursor <= screen.length - 3) continue;
                                            cursor = 1;
                                        } while ((screen[cursor] & 655360) != 0);
                                        if (itemPrevCursor == cursor) {
                                            itemPrevCursor = -1;
                                        }
                                    }
                                } else if (tradeStep == 2) {
                                    // Uses held bits rather than new presses, so the value changes
                                    // once per frame while the key is down; bits 4112 come from
                                    // key code 3 or '4'.
                                    if ((GameState.inputBits & 4112) != 0) {
                                        --tradeAmount;
                                        if (tradeAmount < 0) {
                                            tradeAmount = 0;
                                        }
                                    }
                                    if ((GameState.inputBits & 8256) != 0) {
                                        ++tradeAmount;
                                        if (buying) {
                                            // Tables are read in pairs at (cursor-1)*2, since
                                            // subtraction binds tighter than the shift. In this
                                            // mode the value may not exceed the pair's second
                                            // entry, and value times first entry may not exceed
                                            // cashTotals[faction] + credit; an
                                            // overshoot undoes the step.
                                            if (tradeAmount > sellPrices[(cursor - 1 << 1) + 1] || tradeAmount * sellPrices[cursor - 1 << 1] > cashTotals[faction] + credit) {
                                                --tradeAmount;
                                            }
                                        } else if (tradeAmount > buyPrices[(cursor - 1 << 1) + 1] || tradeAmount * buyPrices[cursor - 1 << 1] > sellPrices[14]) {
                                            --tradeAmount;
                                        }
                                    }
                                } else {
                                    // Left or right (bits 4112 or 8256) switches buying,
                                    // but only when wrapItems is set or the matching table's count
                                    // entry is non-zero. dirtyFlag marks the change.
                                    if ((GameState.actionInput & 4112) != 0 && (wrapItems || sellPrices[(cursor - 1 << 1) + 1] > 0)) {
                                        buying = true;
                                        dirtyFlag = 1;
                                    }
                                    if ((GameState.actionInput & 8256) != 0 && (wrapItems || buyPrices[(cursor - 1 << 1) + 1] != 0)) {
                                        buying = false;
                                        dirtyFlag = 1;
                                    }
                                }
                            }
                            // Bits 4227072 include key code 7 and run rightSoftKey; bits 8454144
                            // include key code 6 and run the focused slot. A value of 7 in
                            // rightSoftKey or leftSoftKey turns the key off.
                            if ((GameState.actionInput & 4227072) != 0) {
                                if (rightSoftKey == 7) break;
                                GameView.handleCommand(rightSoftKey);
                                break;
                            }
                            if ((GameState.actionInput & 8454144) != 0) {
                                if (leftSoftKey == 7) break;
                                GameView.handleCommand(screen[cursor]);
                                break;
                            }
                            // Confirm runs the focused slot unless the slot has bit 65536 or the
                            // menu has no items.
                            if ((GameState.actionInput & 16416) == 0 || (screen[cursor] & 65536) != 0 || selectableCount <= 0) break;
                            GameView.handleCommand(screen[cursor]);
                            break;
                        }
                        case 4: {
                            Game.updatePlayLoading();
                            break;
                        }
                        case 5: {
                            Game.updatePlay();
                            break;
                        }
                        case 9: {
                            // Outside inMenu, the key in bits 4227072 frees the text cache and
                            // returns to the previous state. Inside inMenu, the key in bits
                            // 8454144 instead resets to the main menu.
                            if ((GameState.actionInput & 4227072) != 0 && !inMenu) {
                                GameState.clearTextCache(1);
                                shadowList = null;
                                System.gc();
                                GameState.requestSound(4);
                                GameView.popState();
                                break;
                            }
                            if ((GameState.actionInput & 8454144) == 0 || !inMenu) break;
                            GameState.clearTextCache(1);
                            shadowList = null;
                            inMenu = false;
                            pendingScreen = -1;
                            frameIndex = 0;
                            GameState.setState(3);
                            GameView.setScreen(mainMenu, menuSizes);
                            break;
                        }
                        case 10: {
                            if ((GameState.actionInput & 1028) != 0) {
                                dirtyFlag = hoverIndex = -1;
                                // The list cursor is clamped rather than wrapped, so it stops at
                                // the first and last rows.
                                if (--textPage < 0) {
                                    textPage = 0;
                                }
                            }
                            if ((GameState.actionInput & 2304) != 0) {
                                dirtyFlag = hoverIndex = -1;
                                if (++textPage >= textPageCount) {
                                    textPage = textPageCount - 1;
                                }
                            }
                            if ((GameState.actionInput & 4227072) != 0) {
                                // In inGameMenu, the markers are reset and the screen is redrawn
                                // before the state is popped.
                                if (inGameMenu) {
                                    repaintFlags = -1;
                                    drawnCellX = -1;
                                    drawnCellY = -1;
                                    GameState.drawScreen();
                                }
                                GameState.requestSound(4);
                                dirtyFlag = hoverIndex = -1;
                                GameView.popState();
                            }
                            // With textPageType 0, the hover highlight is cleared every frame.
                            if (textPageType != 0) break;
                            hoverIndex = -1;
                            break;
                        }
                        case 12: {
                            Game.updatePage();
                            break;
                        }
                        case 13: {
                            // On a consumed input, repaintFlags is set to 65280 until the back key
                            // pops this screen.
                            if (inputConsumed) {
                                repaintFlags = 65280;
                            }
                            if ((GameState.actionInput & 4227072) == 0) break;
                            loadStage = 1;
                            GameState.requestSound(4);
                            GameView.popState();
                            repaintFlags = -1;
                            drawnCellX = -1;
                            drawnCellY = -1;
                            GameState.drawScreen();
                            break;
                        }
                        case 14: {
                            if ((GameState.actionInput & 4227072) != 0) {
                                GameState.requestSound(4);
                                GameView.popState();
                            }
                            // Confirm advances scrollLine up to (textLineCount-1)/15. For example,
                            // textLineCount 46 stops it at 3.
                            if ((GameState.actionInput & 16416) == 0 || scrollLine >= (textLineCount - 1) / 15) break;
                            ++scrollLine;
                            break;
                        }
                        case 15: {
                            Game.updateKeyPad();
                            break;
                        }
                        case 16: {
                            updateGame();
                            break;
                        }
                        case 17: {
                            updateNotice();
                            break;
                        }
                        case 18: {
                            if ((GameState.actionInput & 4227072) == 0) break;
                            GameState.requestSound(4);
                            GameView.popState();
                        }
                    }
                } catch (Exception e) {
                }
                // Cleared every frame, so a consumed input affects only the frame after it was
                // set.
                inputConsumed = false;
                if (resumeSound != -1 && !appPaused) {
                    nextSound = resumeSound;
                    resumeSound = -1;
                }
                // At most one sound starts per frame, with nextSound taking precedence over
                // requestedSound.
                int soundId = -1;
                if (nextSound != -1) {
                    soundId = nextSound;
                    nextSound = -1;
                } else if (requestedSound != -1) {
                    soundId = requestedSound;
                    requestedSound = -1;
                }
                if (soundId != -1) {
                    int midi = 0;
                    AudioClip clip = audioClip;
                    int prev = currentSound;
                    try {
                        // A new clip is built only when the id differs from the loaded one;
                        // otherwise the existing clip is replayed from the start.
                        if (prev != soundId) {
                            GameState.stopSoundIf(2);
                            // MIDI data starts with the "MThd" header
                            if ((char)GameState.soundData[soundId][0] == 'M' && (char)GameState.soundData[soundId][1] == 'T' && (char)GameState.soundData[soundId][2] == 'h' && (char)GameState.soundData[soundId][3] == 'd') {
                                // Data with the MIDI header gets AudioClip type 3, and other data
                                // type 1.
                                midi = 1;
                            }
                            if (clip != null) {
                                clip.stop();
                                // The old clip is stopped, with a 10 ms pause, before the new one
                                // is created.
                                Thread.sleep(10L);
                            }
                            clip = new AudioClip(midi != 0 ? 3 : 1, GameState.soundData[soundId], 0, GameState.soundData[soundId].length);
                        }
                        if (clip != null) {
                            if (prev != soundId) {
                                currentSound = soundId;
                            }
                            if (soundId != 1) {
                                soundVolume = 1;
                            }
                            audioClip = clip;
                            // Pan is 2*soundLevel - 1, so modes 1, 2 and 3 give 1, 3 and 5.
                            GameState.soundPan = (soundLevel << 1) - 1;
                            clip.play(GameState.soundVolume, GameState.soundPan);
                            GameState.soundStartTime = System.currentTimeMillis();
                            playingSound = soundId;
                        }
                    } catch (Exception ex) {
                        // On failure the id is still recorded: ids below 3 go to lowSoundIndex,
                        // and others become currentSound so the next request for them is not
                        // rebuilt.
                        if (soundId < 3) {
                            lowSoundIndex = soundId;
                        } else {
                            currentSound = soundId;
                        }
                    }
                }
                paintPending = true;
                this.repaint();
                // serviceRepaints blocks until paint has run, so the frame is drawn before the
                // sleep starts.
                this.serviceRepaints();
                gameOver = false;
                try {
                    long later;
                    // Sleeps in 5 ms steps until 111 ms have passed since the frame began. If the
                    // clock moves backwards, it stops at once.
                    for (later = System.currentTimeMillis(); later - GameState.currentTime < 111L && later >= GameState.currentTime; later = System.currentTimeMillis()) {
                        Thread.sleep(5L);
                    }
                } catch (Exception ex) {}
            } catch (Exception ex) {
            }
        }
        GameState.stopSoundIf(255);
        GloftAMGA.instance.destroyApp(true);
    }

    /**
     * Drops all held and buffered keys, so nothing counts as held or newly pressed on the next
     * frame.
     */
    static void clearInput() {
        keysUpBuffer = 0;
        keysDownBuffer = 0;
        releasedKeys = 0;
        actionInput = 0;
        inputBits = 0;
    }

    /**
     * Screen 17, the notice page that paint 5 opens: the right soft key (labelled 48) shows the
     * next 15 lines, and after the last page clears the notice and goes back to play.
     */
    static void updateNotice() {
        if ((GameState.actionInput & 4227072) == 0) return;
        GameState.requestSound(4);
        if (scrollLine < (textLineCount - 1) / 15) {
            ++scrollLine;
        } else {
            noticeTextId = -1;
            GameView.popState();
            repaintFlags = -1;
        }
        requestRepaint(255);
    }

    // Marks the HUD regions in mask for redraw.
    static void requestRepaint(int mask) {
        repaintFlags |= mask;
    }

    // Puts the picture back in place when no shake offset applies.
    static void resetShake() {
        shakeX = 0;
        shakeY = 0;
    }

    // Before a menu opens over play: the keys are dropped, so the key that opened it acts on
    // nothing else.
    static void prepareMenu() {
        clearInput();
    }

    // A new menu screen has no earlier cursor entry to repaint.
    static void resetSelection() {
        itemPrevCursor = -1;
    }

    // Map mode's HUD bars: the top bar (top) or the bottom bar, filled with color.
    static void fillHudBar(boolean top, int color) {
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.setColor(color);
        if (top) {
            screenGraphics.fillRect(0, 0, 240, 18);
        } else {
            screenGraphics.fillRect(0, 294, 240, 26);
        }
    }

    /**
     * The rank in the top bar: count squares in a row from (x, y), the first level of them lit;
     * blink shows the highest lit one unlit.
     */
    static void drawWeaponSlot(int x, int y, int level, boolean blink, int count) {
        for (int i = 0; i < count; i++) {
            screenGraphics.setColor(i < level && !(blink && i == level - 1) ? 0xffcc00 : 0x444444);
            screenGraphics.fillRect(x + i * 12 - 4, y - 4, 9, 9);
        }
    }

    // While the charged action is ready in a level, every actor is drawn between these two calls:
    // nothing needs setting up before, and afterwards it gets a ring.
    static void prepareInteraction() {
    }

    static void interactWith(Actor a) {
        a.pulse();
    }

    // Runs at the end of every play frame and changes nothing.
    static void updateUnlockScreen() {
    }

    /**
     * Screen 16, the word search, into the buffer whenever updateGame marked something in
     * repaintFlags (each build step, each second, each pick), and every frame of the text pages
     * of state 5: the 14 by 14 cells, the seconds left and the points above them, and under them
     * four lines of the text or, once the board is built, the words still to find (two columns of
     * three rows) and the letters picked so far. The paint adds the soft keys of each state.
     */
    static void drawWordSearch(Graphics g) {
        if (repaintFlags == 0 && menuPhase != 5) return;
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        for (int row = 0; row < 14; row++) {
            for (int col = 0; col < 14; col++) {
                drawCell(g, row, col);
            }
        }
        textFont.setPalette(0);
        textFont.drawText(String.valueOf(360 - elapsedSeconds), 60, 15, Graphics.HCENTER | Graphics.VCENTER);
        textFont.drawText(String.valueOf(points), 180, 15, Graphics.HCENTER | Graphics.VCENTER);
        if (menuPhase == 5) {
            textRenderer.drawWrappedText(dialogText, dialogLines, 120, 272, dialogFirstLine, 4, Graphics.HCENTER | Graphics.VCENTER);
        } else if (menuPhase != 6) {
            for (int slot = 0; slot < wordsToFind; slot++) {
                if ((cellFlags[(slotData[slot] & 255) * 14 + (slotData[slot] >> 8 & 255)] & 2) == 0) {
                    textFont.drawText(getText(2, slotData[slot] >> 24 & 255), 60 + slot / 3 * 120, 252 + slot % 3 * 14, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            textFont.drawText(selectedLetters, 120, 296, Graphics.HCENTER | Graphics.VCENTER);
        }
        repaintFlags = 0;
    }

    /**
     * Screen 18 (pause command 83): the page is cleared and shows the back key, which the update of
     * screen 18 answers with popState.
     */
    static void drawStaffRoll(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        GameView.drawSoftKeys(g, 46, 7);
    }

    /**
     * Runs on the event thread and only ORs into the buffer, so several presses between two frames
     * merge into one fold.
     */
    protected final synchronized void keyPressed(int keyCode) {
        keysDownBuffer |= GameState.keyToMask(keyCode);
    }

    protected final synchronized void keyReleased(int keyCode) {
        keysUpBuffer |= GameState.keyToMask(keyCode);
    }

    /**
     * Folds negative key codes to positive first, so -5 maps like 5. The digit keys '0'–'9'
     * (48–57), '*' (42) and '#' (35) each get one bit. An unknown code returns 0 and is ignored.
     */
    private static int keyToMask(int keyCode) {
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        switch (keyCode) {
            case Canvas.KEY_NUM3: {
                return 8;
            }
            case Canvas.KEY_NUM1: {
                return 2;
            }
            case Canvas.KEY_NUM9: {
                return 512;
            }
            case Canvas.KEY_NUM4: {
                return 16;
            }
            case Canvas.KEY_NUM5: {
                return 32;
            }
            case Canvas.KEY_NUM6: {
                return 64;
            }
            case 7: {
                return 32768;
            }
            case 5: {
                return 16384;
            }
            case 1: {
                return 1024;
            }
            case 2: {
                return 2048;
            }
            case Canvas.KEY_NUM7: {
                return 128;
            }
            case 3: {
                return 4096;
            }
            case 4: {
                return 8192;
            }
            case 6: {
                return 65536;
            }
            case Canvas.KEY_NUM0: {
                return 1;
            }
            case Canvas.KEY_NUM2: {
                return 4;
            }
            case Canvas.KEY_NUM8: {
                return 256;
            }
            case -11: {
                return 4194304;
            }
            case -8: {
                return 8388608;
            }
            case Canvas.KEY_STAR: {
                return 262144;
            }
            case Canvas.KEY_POUND: {
                return 524288;
            }
            case 11: {
                return 2097152;
            }
            case 10: {
                return 1048576;
            }
            case 255: {
                return 131072;
            }
        }
        return 0;
    }

    /*
     * Draws every screen of the game onto a fixed 240x320 canvas and, while doing so, advances much of
     * the per-frame screenId. paint runs only when a repaint was requested and painting is not locked,
     * then switches on screenId to draw the splash, loading bars, title, menus, the in-game scene with
     * its HUD, the map and minimap, story, inventory, grid and notice pages, and the staff roll.
     * Nearly all data lives in static fields shared with Game, GameView, Sprite and Actor, so the
     * branches both read and write timers, animated tiles, flying items, particles and result
     * countdowns. Off-screen composition goes through backBuffer and drawGraphics, and after every
     * frame two key releases are issued and the per-frame cell list and screen graphics are reset.
     */
    static boolean suspended = false;
    static boolean soundOn;
    static boolean trialMode = false;
    private static Sprite logoSprite;
    static boolean resultSoundPlayed;
    static int auxCounter;
    /**
     * Frames a target's bar has been flashing; reset to 0 whenever there is no target or the
     * player lacks flag 0x8, and capped at 8 when a pending flash is drawn.
     */
    static int hitFlashTimer;
    static boolean hitFlashPending;
    /**
     * Translation from world pixels to screen pixels: the negated camera position, plus 18
     * vertically in the scene view because the play area starts under the 18-pixel top HUD bar.
     */
    static int viewOffsetX;
    static int viewOffsetY;
    /**
     * Remaining shake frames; paint decrements it each scene frame while it is zero or above, and
     * the shake offset is derived from its current value.
     */
    static int shakeTimer;
    /**
     * Countdown for the scan-line wipe; the trial message is shown only while it is -1, and trial
     * mode sets it to 10 when a result finishes.
     */
    static int transitionTimer;
    static int hintEffectCount;
    static int arrowEffectCount;
    public static long trialStartTime;
    public static boolean shakeDisabled = false;
    public static boolean hintArrowVisible = false;
    /**
     * While true, paint draws nothing even with a repaint pending, and the pending flag stays set
     * for the next call.
     */
    private static boolean paintLocked = false;
    static long tutorialTime;
    static boolean extendedLoading = false;
    /**
     * Current shake translation applied to the scene graphics before drawing and removed again
     * afterwards.
     */
    public static int shakeX;
    public static int shakeY;
    static boolean altPalette = false;
    /**
     * Top-left of the minimap on screen, computed on the first minimap frame and reused for the
     * player marker.
     */
    static int minimapX;
    static int minimapY;
    static Image iconImage;
    static int titleTextId;
    static int selectedSlot;
    static int progressPercent;
    static int slotCount;
    static int pendingKey;
    static int highlightedKey;
    static int speedIndex;
    /**
     * Values shown in inventory slots that come before the selected one.
     */
    static byte[] slotValues;
    static boolean screenFrozen;
    static long menuTimer;
    static int menuPhase;
    private static String popupText;
    static int scrollLine;
    private static int textLineCount;
    static int noticeTextId;
    static int noticeAltTextId;
    static int noticeMode;
    static int[] mainMenuItems;
    static Sprite textFont;
    static int menuRowCount;
    static Actor player;
    static short bossHealth;
    static byte[] characterSprites;
    static Actor targetActor;
    static Actor nearbyActor;
    static int rankLevel;
    static int rankPoints;
    static int rankPointDelta;
    static boolean bossBattle;
    static boolean falling;
    static boolean tutorialActive;
    static boolean finalStageDark;
    /**
     * Screen position of an item flying toward the HUD point (215, 305); flyingItemFrame is -1
     * when no item is in flight.
     */
    static int flyingItemX;
    static int flyingItemY;
    static int flyingItemFrame;
    static int flyingItemValue;
    static int flyingItemSpeedX;
    static int flyingItemSpeedY;
    /**
     * Point thresholds per rank; the rank icon blinks while points stay within 10 above the
     * threshold of the rank just below the current one.
     */
    static int[] rankThresholds;
    static boolean messageShowing;
    /**
     * Wrap table for popupText, drawn three lines at a time from popupLine.
     */
    static short[] popupLines;
    static SpritePlayer effectAnimation;
    static Sprite moneyFont;
    static Sprite scoreFont;
    static Sprite resultFont;
    static Sprite titleFont;
    static Sprite mainFont;
    static Sprite defaultFont;
    static Sprite menuFont;
    /**
     * Bitmask of HUD regions to redraw in the scene: 0x10 is the rank corner, 0xe together the
     * whole bottom bar, 4 the right bottom area, 0x102 the health area, 1 money and hints, and
     * 0x100 a blink marker; -1 forces everything, and the inventory screen uses 0xffff for a full
     * redraw.
     */
    public static int repaintFlags;
    static boolean lastFocus;
    public static int hudScroll;
    static boolean altFailText;
    static int trialLevel;
    static int targetX;
    static int targetY;
    static int targetWidth;
    static int targetHeight;
    static int targetDirection;
    static short targetFlags;
    static int flashX;
    static int flashY;
    static int flashWidth;
    static int flashHeight;
    static boolean dialogActive;
    static boolean challengeMode;
    static boolean mapMode;
    static byte ammoCount;
    static int resultTimer;
    static int paintTick;
    static Actor lockedTarget;
    static int popupLine;
    static int signZone;
    static int signArea;
    static String signText;
    static int signIcon;
    static int pendingMoney;
    static byte currentCharacterSprite;
    static int resultValue;
    static int failReasonId;
    static int exitPage;
    static int mapVariant;
    static int mapImageWidth;
    static int mapImageHeight;
    static byte collectibleTotal;
    static byte collectibleWeight;
    static byte collectibleCount;
    /**
     * Triples whose first element is a sprite index; the trial screen draws the sprite of the last
     * triple.
     */
    public static short[] partyMembers;
    static int[] speedLevels;
    private static int animatedTileCount;
    /**
     * Animated tile entries (up to 50, distinct) packed as layer << 16 | record offset; -1 marks
     * an entry for removal during the frame's compaction.
     */
    private static int[] animatedTiles = new int[50];

    /**
     * Draws one frame if a repaint is pending and painting is unlocked; the switch on screenId picks
     * the screen, and the fixed cleanup after the try always runs once a frame has started.
     */
    public final void paint(Graphics graphics) {
        if (paintPending && !paintLocked) {
            paintPending = false;
            // Kept in a static so the many drawing helpers can reach the current Graphics; it is
            // reset to null at the end of the frame.
            screenGraphics = graphics;
            Sprite.setGraphics(graphics);
            // Any exception while drawing is swallowed by the matching catch, cutting the frame
            // short but still reaching the key releases and resets that follow it.
            try {
                switch (screenId) {
                    // Splash: the screen is cleared to white, then stateTimer picks the first
                    // image, the second image, the animation on black, or plain black.
                    case 0:
                        {
                            // splash screens
                            Graphics gfx = screenGraphics;
                            gfx.setClip(0, 0, 240, 320);
                            gfx.setColor(16777215);
                            gfx.fillRect(0, 0, 240, 320);
                            if (splashAnimation != null) {
                                // Both splash images are drawn centred at the screen middle.
                                if (stateTimer == 1) {
                                    gfx.setClip(0, 0, 240, 320);
                                    gfx.setColor(16777215);
                                    gfx.fillRect(0, 0, 240, 320);
                                    gfx.drawImage(logoImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                                }
                                if (stateTimer == 2) {
                                    gfx.setClip(0, 0, 240, 320);
                                    gfx.setColor(16777215);
                                    gfx.fillRect(0, 0, 240, 320);
                                    gfx.drawImage(secondLogo, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                                }
                                if (stateTimer == 3) {
                                    // The splash images are dropped at step 3 so the Image
                                    // references can be collected once the animation takes over.
                                    secondLogo = null;
                                    logoImage = null;
                                    gfx.setClip(0, 0, 240, 320);
                                    gfx.setColor(0);
                                    gfx.fillRect(0, 0, 240, 320);
                                    splashAnimation.nextFrame();
                                    splashAnimation.paint(gfx);
                                }
                                if (stateTimer == 4) {
                                    gfx.setClip(0, 0, 240, 320);
                                    gfx.setColor(0);
                                    gfx.fillRect(0, 0, 240, 320);
                                }
                            }
                            break;
                        }
                    // Loading screen; it draws only once backBuffer exists, because drawLoading
                    // draws into the buffer.
                    case 1:
                        {
                            Graphics gfx = screenGraphics;
                            if (backBuffer != null) {
                                int progress;
                                if (!extendedLoading) {
                                    // Progress in pixels across the 240-pixel width; normal
                                    // loading spans 6 ticks, e.g. frameIndex 3 gives 120.
                                    progress = frameIndex * 240 / 6;
                                } else {
                                    // Extended loading starts 24 ticks in and spans 29 in total,
                                    // e.g. frameIndex 5 gives (24 + 5) * 240 / 29 = 240, the full
                                    // width.
                                    progress = (24 + frameIndex) * 240 / 29;
                                }
                                drawGraphics.setClip(0, 0, 240, 320);
                                drawGraphics.setColor(0);
                                drawGraphics.fillRect(0, 0, 240, 320);
                                Game.drawLoading(progress);
                            }
                            break;
                        }
                    // Title screen: the title sprite groups 0 and 1 are centred, and the prompt
                    // alternates between font pages 3 and 0 every 8 animation ticks to blink.
                    case 2:
                        {
                            Graphics gfx = screenGraphics;
                            gfx.setClip(0, 0, 240, 320);
                            gfx.setColor(0);
                            gfx.fillRect(0, 0, 240, 320);
                            gfx.setClip(0, 0, 240, 320);
                            gfx.setColor(0);
                            gfx.fillRect(0, 0, 240, 320);
                            backgroundSprite.drawSprite(0, 120, 160, 0);
                            backgroundSprite.drawSprite(1, 120, 160, 0);
                            titleFont.setPalette((animTick & 8L) == 0L ? 3 : 0);
                            titleFont.drawText(getText(0, 5), 120, 240, Graphics.TOP | Graphics.HCENTER);
                            break;
                        }
                    // Menu screen: row positions are computed from the menu contents each frame,
                    // then drawn either straight to the screen (overlay) or composed in
                    // backBuffer.
                    case 3:
                        {
                            Graphics gfx = screenGraphics;
                            // A frameIndex of -1 is normalised to 0 so the branch takes its full
                            // first-frame draw below.
                            if (frameIndex == -1) {
                                frameIndex = 0;
                            }
                            // Rows start as the item count (length minus the header and the two
                            // trailing entries) and each hidden item removes one.
                            menuRowCount = screen.length - 3;
                            for (int item = 1; item < screen.length - 2; item++) {
                                if ((screen[item] & 0x20000) != 0) {
                                    menuRowCount--;
                                }
                            }
                            int hasTitleRow = 0;
                            // Menus other than type 7 reserve three extra rows for the title area,
                            // so the items start two rows further down.
                            if ((screen[0] & 0xffff) != 7) {
                                hasTitleRow = 1;
                                menuRowCount += 3;
                            }
                            menuHeight = 18 * menuRowCount;
                            // Vertically centres the block of 18-pixel rows, e.g. 8 rows give a
                            // height of 144 and a top of (320 - 144) >> 1 = 88.
                            int top = 320 - menuHeight >> 1;
                            int[] positions = compactLayout;
                            if (!inGameMenu) {
                                positions = menuSizes;
                            }
                            if (hasTitleRow != 0) {
                                // Title y sits 13 pixels below the block top, e.g. 101 for a top
                                // of 88.
                                positions[1] = top + 4 + 9;
                            }
                            for (int row = 0; row < menuRowCount; row++) {
                                int item = row;
                                // With a title the first two rows belong to it, so row r maps to
                                // item r - 2 and negative items are skipped.
                                if (hasTitleRow != 0) {
                                    item -= 2;
                                }
                                if (item >= 0) {
                                    // Stores each item's centre y: top + row * 18 + 10, e.g. the
                                    // first item at row 2 with top 88 lands at 134.
                                    positions[3 + item * 3 + 1] = top + row * 18 + 1 + 9;
                                }
                            }
                            // Overlay menus draw directly on the screen with the sprite cache set
                            // to the full screen; the whole menu is drawn on the first frame and
                            // only the list and old cursor afterwards.
                            if (inGameMenu) {
                                Sprite.cacheLeft = 0;
                                Sprite.cacheTop = 0;
                                Sprite.cacheRight = 240;
                                Sprite.cacheBottom = 320;
                                gfx.setClip(0, 0, 240, 320);
                                if (frameIndex == 0) {
                                    GameView.drawMenuBackground(gfx);
                                    GameView.drawMenuHeader(gfx, false);
                                    GameView.drawMenuList(gfx);
                                    GameView.drawMenuFooter(gfx);
                                    GameView.drawMenuBorder(gfx);
                                } else if (dirtyFlag != 0) {
                                    GameView.drawMenuList(gfx);
                                    GameView.drawMenuEntry(gfx, itemPrevCursor, true);
                                    dirtyFlag = 0;
                                }
                            } else {
                                // Non-overlay menus are composed in backBuffer on the first frame,
                                // with sprites temporarily routed to the buffer graphics, and only
                                // the previous cursor is redrawn there later.
                                if (frameIndex == 0) {
                                    Sprite.setGraphics(drawGraphics);
                                    GameView.prepareMenuBuffer(true);
                                    GameView.drawMenuFooter(drawGraphics);
                                    GameView.drawMenuBorder(drawGraphics);
                                    Sprite.setGraphics(gfx);
                                    dirtyFlag = 0;
                                } else if (dirtyFlag != 0) {
                                    GameView.drawMenuEntry(drawGraphics, itemPrevCursor, false);
                                    dirtyFlag = 0;
                                }
                                // The buffer is then copied to the screen every frame, which is
                                // why the live cursor is drawn after it.
                                gfx.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                            }
                            gfx.setClip(0, 0, 240, 320);
                            // draw pointer
                            Sprite.setGraphics(gfx);
                            // The current cursor goes on top last, after the buffer copy or the
                            // overlay list, so it is never overwritten in the same frame.
                            GameView.drawMenuEntry(gfx, cursor, inGameMenu);
                            // A positive message id shows a framed white box in the middle of the
                            // screen with the text wrapped to 211 pixels.
                            if (notice > 0) {
                                gfx.setClip(0, 0, 240, 320);
                                gfx.setColor(0);
                                gfx.drawRect(12, 135, 215, 49);
                                gfx.setColor(16777215);
                                gfx.fillRect(13, 136, 214, 48);
                                textFont.drawTextBox(getText(0, notice), 120, 160, Graphics.HCENTER | Graphics.VCENTER, 211, false);
                            }
                            break;
                        }
                    // Second loading bar; the span depends on what is being loaded.
                    case 4:
                        {
                            Graphics gfx = screenGraphics;
                            int progress;
                            if (screen == mainMenuItems) {
                                // From the main menu the bar fills over 29 ticks; in challenge
                                // mode over 78 ticks.
                                progress = frameIndex * 240 / 29;
                            } else if (challengeMode) {
                                progress = frameIndex * 240 / 78;
                            } else {
                                // Otherwise it starts at tick 24 and fills 224 pixels over 54
                                // ticks, e.g. frameIndex 51 gives 27 * 224 / 54 = 112.
                                progress = (frameIndex - 24) * 224 / 54;
                            }
                            Game.drawLoading(progress);
                            break;
                        }
                    // In-game scene: trial message, notice hand-off, shake, animated tiles,
                    // background, tiles, markers, actors and effects, then dialog, result or HUD,
                    // and finally the wipe.
                    case 5:
                        {
                            // The sprite cache rectangle is reset to the full screen before any
                            // clipped drawing in this branch uses it.
                            Sprite.cacheLeft = 0;
                            Sprite.cacheTop = 0;
                            Sprite.cacheRight = 240;
                            Sprite.cacheBottom = 320;
                            screenGraphics.setClip(0, 0, 240, 320);
                            Graphics gfx = screenGraphics;
                            // While suspended nothing of the scene is drawn.
                            if (!suspended) {
                                // In trial mode, with no result and no wipe, a message screen is
                                // shown for the first 10 seconds after trialStartTime.
                                if (trialMode && resultValue == 0 && transitionTimer == -1
                                        && currentTime - trialStartTime < 10000L) {
                                    // Clip is the intersection of the full screen with the sprite
                                    // cache rectangle: top = max(0, cacheTop), width = min(240,
                                    // cacheRight), bottom = min(320, cacheTop + cacheBottom); the
                                    // same pattern recurs below with other bands.
                                    int clipTop = 0 > Sprite.cacheTop ? 0 : Sprite.cacheTop;
                                    gfx.setClip(0, clipTop, 240 > 0 + Sprite.cacheRight ? 0 + Sprite.cacheRight : 240,
                                            (320 > Sprite.cacheTop + Sprite.cacheBottom
                                                    ? Sprite.cacheTop + Sprite.cacheBottom : 320) - clipTop);
                                    gfx.setColor(0);
                                    gfx.fillRect(0, 0, 240, 320);
                                    sprites[11].drawSprite(5, 98, 20, 0);
                                    sprites[11].drawSprite(5, 120, 20, 0);
                                    sprites[11].drawSprite(5, 142, 20, 0);
                                    Object unusedMarker = null;
                                    String message;
                                    // Message text switches after 5 seconds; the pair used depends
                                    // on whether a trial level is set.
                                    if (trialLevel != -1) {
                                        message = getText(0, currentTime - trialStartTime < 5000L ? 320 : 321);
                                    } else {
                                        message = getText(0, currentTime - trialStartTime < 5000L ? 322 : 323);
                                        // Without a trial level the back buffer is also cleared to
                                        // black.
                                        drawGraphics.setClip(0, 0, 240, 320);
                                        drawGraphics.setColor(0);
                                        drawGraphics.fillRect(0, 0, 240, 320);
                                    }
                                    mainFont.setPalette(0);
                                    short[] lines = mainFont.wrapText(message, 210, 320);
                                    mainFont.drawWrappedText(message, lines, 120, 160, 0, -1, 3);
                                    // Palette index of the portrait sprite follows the same
                                    // trial-level test as the message.
                                    sprites[4].setPaletteIndex(trialLevel != -1 ? 0 : 1);
                                    sprites[4].drawPart(0, 0, 100, 310, 0);
                                    // Index of the first element of the last triple, e.g. 9
                                    // entries give (3 - 1) * 3 = 6.
                                    int lastMember = (partyMembers.length / 3 - 1) * 3;
                                    short memberSprite = partyMembers[lastMember];
                                    int unusedIndex = 0;
                                    sprites[memberSprite].drawPart(0, 0, 140, 300, 0);
                                    break;
                                }
                                // A notice pending outside a stage hands the frame over to the
                                // notice screen (screenId 17) with all HUD regions marked dirty, and
                                // nothing else of the scene is drawn.
                                if (noticeTextId != -1 && missionIndex < 0 && resultValue == 0) {
                                    noticeMode = 0;
                                    scrollLine = 0;
                                    GameView.pushState();
                                    setState(17);
                                    requestRepaint(255);
                                    break;
                                }
                                // screen shake
                                if (!shakeDisabled && shakeTimer >= 0) {
                                    // Shake decrements before use, so a timer of 9 draws with 8
                                    // and a timer of 0 ends at -1 after clearing.
                                    shakeTimer--;
                                    screenGraphics.setClip(0, 0, 240, 320);
                                    screenGraphics.setColor(0);
                                    screenGraphics.fillRect(0, 0, 240, 320);
                                    // No shake is applied while falling or in the dark final
                                    // stage, or on the last step; resetShake runs instead.
                                    if (shakeTimer > 0 && !falling && !finalStageDark) {
                                        // Magnitude cycles through 0 to 6 every two frames; bit 0
                                        // flips x and bit 1 flips y, e.g. 8 gives (+4, +4) and 7
                                        // gives (-3, -3).
                                        int offsetX = shakeTimer / 2 % 7;
                                        int offsetY = shakeTimer / 2 % 7;
                                        if ((shakeTimer & 1) == 1) {
                                            offsetX = -offsetX;
                                        }
                                        if ((shakeTimer & 2) == 2) {
                                            offsetY = -offsetY;
                                        }
                                        shakeX = offsetX;
                                        shakeY = offsetY;
                                    } else {
                                        resetShake();
                                    }
                                    // Shaking moves the whole picture, so every HUD region is
                                    // marked for redraw.
                                    repaintFlags = -1;
                                }
                                // During a message or result in a stage the clip shrinks to the
                                // play area, starting lower in map mode.
                                if (!dialogActive && missionIndex >= 0 && !challengeMode
                                        && (messageTimer >= 0 || resultValue == 0 && resultTimer > 0)) {
                                    if (mapMode) {
                                        screenGraphics.setClip(0, 22, 240, 272);
                                    } else {
                                        screenGraphics.setClip(0, 40, 240, 254);
                                    }
                                }
                                // In map mode with a dialog shown and no result, the bottom of the
                                // clip is pulled up above the dialog text using dialogY and the
                                // last text height; otherwise it covers 18 to 294.
                                if (mapMode && dialogText != "" && resultValue == 0) {
                                    screenGraphics.setClip(0, 18, 240, 271 + dialogY - Sprite.lastTextHeight - 4);
                                } else {
                                    screenGraphics.setClip(0, 18, 240, 276);
                                }
                                savedGraphics = null;
                                // advance animated tiles and drop those outside the active rooms
                                if (objectData != null) {
                                    // Animated tiles step their one-shot counter each frame until
                                    // the last frame of their override animation, and each changed
                                    // record is refreshed.
                                    short[][] layers = objectData;
                                    Sprite tileSprite = sprites[12];
                                    for (int t = 0; t < animatedTileCount; t++) {
                                        // Unpacks the entry: high 16 bits are the layer, low 16
                                        // bits the offset of the 13-short record, so offset / 13
                                        // is the tile index passed to refreshTile.
                                        int layer = animatedTiles[t] >> 16 & 0xffff;
                                        int offset = animatedTiles[t] & 0xffff;
                                        if ((layers[layer][offset + 8] & 0xff)
                                                < tileSprite.getTotalDuration(layers[layer][offset + 7]) - 1) {
                                            layers[layer][offset + 8]++;
                                            refreshTile(layer, offset / 13);
                                        }
                                        // Tiles whose layer is not among the active rooms lose
                                        // their override animation and counter and are marked -1
                                        // for removal.
                                        int active = 0;
                                        for (int k = 0; k < activeAreas.length; k++) {
                                            if (layer == areaSpawnSets[k]) {
                                                active = 1;
                                                break;
                                            }
                                        }
                                        if (active == 0) {
                                            animatedTiles[t] = -1;
                                            layers[layer][offset + 7] = 0;
                                            layers[layer][offset + 8] = 0;
                                            refreshTile(layer, offset / 13);
                                        }
                                    }
                                    // Stable compaction: each kept entry moves left by the number
                                    // of removed entries seen so far, then the count shrinks by
                                    // that number.
                                    int removed = 0;
                                    for (int t = 0; t < animatedTileCount; t++) {
                                        if (animatedTiles[t] == -1) {
                                            removed++;
                                        } else {
                                            animatedTiles[t - removed] = animatedTiles[t];
                                        }
                                    }
                                    animatedTileCount -= removed;
                                }
                                // Map mode: the screen is cleared, an arrow drawn, then the map is
                                // drawn into backBuffer with drawing redirected there and the real
                                // graphics kept in savedGraphics for later.
                                if (mapMode) {
                                    // Every HUD region is marked dirty while the map is up.
                                    repaintFlags = -1;
                                    if (!inGameMenu) {
                                        fillHudBar(true, 0);
                                    }
                                    gfx.setColor(0);
                                    int clipTop = 0 > Sprite.cacheTop ? 0 : Sprite.cacheTop;
                                    gfx.setClip(0, clipTop, 240 > Sprite.cacheRight ? Sprite.cacheRight : 240,
                                            (320 > Sprite.cacheTop + Sprite.cacheBottom
                                                    ? Sprite.cacheTop + Sprite.cacheBottom : 320) - clipTop);
                                    gfx.fillRect(0, 0, 240, 320);
                                    // Variant 1 draws no arrow in the bottom-right corner.
                                    if (mapVariant != 1) {
                                        GameView.drawArrow(gfx, 233, 317, false, 7, 16777215, 16777215);
                                    }
                                    // Map view offset adds the map scroll to the camera.
                                    viewOffsetX = -(cameraX + mapScrollX);
                                    viewOffsetY = -(cameraY + mapScrollY);
                                    drawScreen();
                                    savedGraphics = gfx;
                                    // From here until the map branch further down, gfx and
                                    // screenGraphics point at the back buffer.
                                    screenGraphics = gfx = drawGraphics;
                                    Sprite.setGraphics(gfx);
                                } else {
                                    // Scene graphics are shifted by the shake offset; the matching
                                    // negative translate near the end must run, or later frames
                                    // would drift.
                                    if (!shakeDisabled) {
                                        gfx.translate(shakeX, shakeY);
                                    }
                                    // Clip band for the play area is 18 to 294 intersected with
                                    // the sprite cache rectangle.
                                    int clipTop = 18 > Sprite.cacheTop ? 18 : Sprite.cacheTop;
                                    gfx.setClip(0, clipTop, 240 > Sprite.cacheRight ? Sprite.cacheRight : 240,
                                            (294 > Sprite.cacheTop + Sprite.cacheBottom
                                                    ? Sprite.cacheTop + Sprite.cacheBottom : 294) - clipTop);
                                    viewOffsetX = -cameraX;
                                    viewOffsetY = -cameraY + 18;
                                    // the background wraps around a 256x304 buffer, drawn in four pieces
                                    int scrollX = cameraX % 256;
                                    int scrollY = cameraY % 304;
                                    int firstWidth = 256 - scrollX;
                                    int secondWidth = 256 - firstWidth;
                                    int firstHeight = 304 - scrollY;
                                    int secondHeight = 304 - firstHeight;
                                    GameView.saveClip();
                                    // Four copies cover the wrap seam horizontally and vertically;
                                    // pieces of zero width or height arise when the camera sits
                                    // exactly on a multiple of the buffer size.
                                    drawClippedImage(backBuffer, 0, 18, firstWidth, firstHeight, -scrollX, 18 - scrollY);
                                    drawClippedImage(backBuffer, firstWidth, 18, secondWidth, firstHeight,
                                            firstWidth, 18 - scrollY);
                                    drawClippedImage(backBuffer, 0, 18 + firstHeight, firstWidth, secondHeight,
                                            -scrollX, 18 + firstHeight);
                                    drawClippedImage(backBuffer, firstWidth, 18 + firstHeight, secondWidth,
                                            secondHeight, firstWidth, 18 + firstHeight);
                                    GameView.restoreClip();
                                    // Tile pass: collects visible cells over the whole background
                                    // area, then draws each tile sprite with world-to-screen
                                    // conversion.
                                    if (objectData != null) {
                                        short[][] layers = objectData;
                                        Sprite tileSprite = sprites[12];
                                        Sprite.tileMode = true;
                                        // With auto-wrap, the alternate palette shifts the tile
                                        // page by half the palette count; the page is put back
                                        // after the pass.
                                        int savedPage = tileSprite.getPalette();
                                        if (tileSprite.autoWrap) {
                                            if (altPalette) {
                                                tileSprite.setPalette(tileSprite.getPalette() + tileSprite.paletteCount / 2);
                                            } else {
                                                tileSprite.setPalette(tileSprite.getPalette());
                                            }
                                        }
                                        // The cell list is emptied before collecting, so only this
                                        // frame's cells are drawn.
                                        activeCount = 0;
                                        cellBuffer[0] = 0;
                                        cellBuffer[1] = 0;
                                        cellBuffer[2] = 256;
                                        cellBuffer[3] = 304;
                                        // The call gathers the animated objects in the 256x304
                                        // rectangle, with no depth cutoff and in no one group.
                                        collectCells(cellBuffer, -1000000, -1, true, -1);
                                        for (int cell = 0; cell < activeCount; cell++) {
                                            if (drawQueue[cell] != -1 && drawQueue[cell] != -2) {
                                                // Unpacks the cell: bits 20 to 31 give the record
                                                // offset, bits 10 to 19 the layer and the low 10
                                                // bits the room.
                                                int tileOffset = drawQueue[cell] >> 20 & 0xfff;
                                                int layer = drawQueue[cell] >> 10 & 0x3ff;
                                                int room = drawQueue[cell] & 0x3ff;
                                                if (layers[layer] != null) {
                                                    int roomX = areaX[room];
                                                    int roomY = areaY[room];
                                                    short owner;
                                                    // A record is drawn only if it belongs to no room
                                                    // (negative) or to the room this cell came from.
                                                    if ((owner = layers[layer][tileOffset + 5]) < 0 || owner == room) {
                                                        short anim = layers[layer][tileOffset + 6];
                                                        // An override animation at offset 7 replaces the
                                                        // base animation; -1 as the animation means nothing
                                                        // is drawn.
                                                        if (layers[layer][tileOffset + 7] != 0) {
                                                            anim = layers[layer][tileOffset + 7];
                                                        }
                                                        if (anim != -1) {
                                                            short tileFlags = layers[layer][tileOffset + 4];
                                                            if (layers[layer][tileOffset + 7] != 0) {
                                                                anim = layers[layer][tileOffset + 7];
                                                            }
                                                            int worldX = layers[layer][tileOffset] + roomX;
                                                            int worldY = layers[layer][tileOffset + 1] + roomY;
                                                            // Screen position is world position minus camera,
                                                            // plus 18 for the top HUD bar.
                                                            int screenX = worldX - cameraX;
                                                            int screenY = worldY - cameraY + 18;
                                                            int frame;
                                                            // While a one-shot override still runs, its frame is
                                                            // chosen from the stored counter; once finished it
                                                            // holds the group's last frame, and base animations
                                                            // loop on the global animTick.
                                                            if (layers[layer][tileOffset + 7] != 0) {
                                                                if ((layers[layer][tileOffset + 8] & 0xff)
                                                                        < tileSprite.getTotalDuration(layers[layer][tileOffset + 7]) - 1) {
                                                                    frame = tileSprite.partAtTime(anim,
                                                                            layers[layer][tileOffset + 8] & 0xff);
                                                                } else {
                                                                    frame = tileSprite.getGroupSize(anim) - 1;
                                                                }
                                                            } else {
                                                                frame = tileSprite.partAtTime(anim, animTick);
                                                            }
                                                            // The low three bits of the record's flags are
                                                            // passed as the sprite transform.
                                                            tileSprite.drawPart(anim, frame, screenX, screenY, tileFlags & 7);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Page index and tile mode are restored so later drawing
                                        // with this or other sprites is unaffected by the tile
                                        // pass.
                                        tileSprite.setPalette(savedPage);
                                        Sprite.tileMode = false;
                                    }
                                    int hudClipTop = 18 > Sprite.cacheTop ? 18 : Sprite.cacheTop;
                                    gfx.setClip(0, hudClipTop, 240 > Sprite.cacheRight ? Sprite.cacheRight : 240,
                                            (294 > Sprite.cacheTop + Sprite.cacheBottom
                                                    ? Sprite.cacheTop + Sprite.cacheBottom : 294) - hudClipTop);
                                    // paintTick advances only outside overlay mode and drives the
                                    // target flash and exit glow timings.
                                    if (!inGameMenu) {
                                        paintTick++;
                                    }
                                    // Markers are drawn only in the normal scene with no result
                                    // and a valid exit page: inside a stage for certain room
                                    // types, otherwise the open exits of the page.
                                    if (!mapMode && resultValue == 0 && exitPage >= 0) {
                                        if (missionIndex >= 0) {
                                            if (missionType == 10 || missionType == 4 || missionType == 11 || missionType == 33
                                                    || missionType == 17) {
                                                // Target coordinates are 8.8 fixed point and become
                                                // screen pixels through >> 8 plus the view offset.
                                                int baseX = targetX >> 8;
                                                int baseY = targetY >> 8;
                                                int drawX = baseX + viewOffsetX;
                                                int drawY = baseY + viewOffsetY;
                                                // Drawn only when the target box overlaps the area
                                                // from x 0 to 240 and y 18 to 276.
                                                if (drawX < 240 && drawX + targetWidth >= 0 && drawY < 276
                                                        && drawY + targetHeight >= 18) {
                                                    // A direction (not 255 or -1) shows five arrow
                                                    // effects along one edge, skipped on every tenth
                                                    // tick; otherwise a pulsing ellipse marks the
                                                    // target.
                                                    if (targetDirection != 255 && targetDirection != -1) {
                                                        if (paintTick % 10 != 0) {
                                                            // Animation index is 6 plus direction / 4, e.g. 0
                                                            // gives 6, 4 gives 7 and 8 gives 8.
                                                            effectAnimation.setAnimation(6 + (targetDirection >> 2));
                                                            // The five effects sit at 1/10, 3/10, 5/10, 7/10 and
                                                            // 9/10 of the edge: right edge for 0, left for 8,
                                                            // top for 4 and bottom otherwise.
                                                            for (int k = 0; k < 5; k++) {
                                                                if (targetDirection == 0) {
                                                                    effectAnimation.x = drawX + targetWidth;
                                                                    effectAnimation.y = drawY + ((k << 1) + 1) * targetHeight / 10;
                                                                } else if (targetDirection == 8) {
                                                                    effectAnimation.x = drawX;
                                                                    effectAnimation.y = drawY + ((k << 1) + 1) * targetHeight / 10;
                                                                } else if (targetDirection == 4) {
                                                                    effectAnimation.x = drawX + ((k << 1) + 1) * targetWidth / 10;
                                                                    effectAnimation.y = drawY;
                                                                } else {
                                                                    effectAnimation.x = drawX + ((k << 1) + 1) * targetWidth / 10;
                                                                    effectAnimation.y = drawY + targetHeight;
                                                                }
                                                                effectAnimation.paint(screenGraphics);
                                                            }
                                                        }
                                                    } else {
                                                        // Yellow (0xFFFF00) when the locked target, other
                                                        // than the player, has flag 0x800; magenta
                                                        // (0xFF00FF) otherwise.
                                                        int color = lockedTarget != null && (lockedTarget.flags & 0x800) != 0
                                                                && lockedTarget != player ? 16776960 : 16711935;
                                                        // Pulse is |((animTick >> 1) % 6) - 3|, cycling 3,
                                                        // 2, 1, 0, 1, 2; e.g. animTick 2 gives |1 - 3| = 2.
                                                        int pulse = (int) ((animTick >> 1) % 6L) - 3 > 0
                                                                ? (int) ((animTick >> 1) % 6L) - 3
                                                                : -((int) ((animTick >> 1) % 6L) - 3);
                                                        int large;
                                                        // Large 50x40 ellipses are used when the target has
                                                        // flag 2 or in challenge mode, else 32x26.
                                                        int width = (large = (targetFlags & 2) == 0 && !challengeMode ? 0 : 1) != 0
                                                                ? 50 : 32;
                                                        int height = large != 0 ? 40 : 26;
                                                        // Three ellipses each one pixel higher than the
                                                        // last, the first in black, grow by twice the pulse.
                                                        for (int ring = 0; ring < 3; ring++) {
                                                            screenGraphics.setColor(ring == 0 ? 0 : color);
                                                            screenGraphics.drawArc(drawX + targetWidth / 2 - width / 2 - pulse,
                                                                    drawY + targetHeight / 2 - height / 2 - ring - pulse,
                                                                    width + (pulse << 1), height + (pulse << 1), 0, 360);
                                                        }
                                                    }
                                                    // Marks the target box for re-rendering after the
                                                    // marker was drawn over it.
                                                    renderViewport(drawX, drawY, targetWidth, targetHeight);
                                                }
                                                // Flash box position uses the same fixed-point
                                                // conversion as the target.
                                                int flashDrawX = (flashX >> 8) + viewOffsetX;
                                                int flashDrawY = (flashY >> 8) + viewOffsetY;
                                                if (flashDrawX < 240 && flashDrawX + flashWidth >= 0 && flashDrawY < 276
                                                        && flashDrawY + flashHeight >= 18) {
                                                    // The flash shows only on paint ticks 1 and 3; from
                                                    // tick 4 on it is parked at -1, -1.
                                                    if (paintTick != 1 && paintTick != 3) {
                                                        if (paintTick > 2) {
                                                            flashX = -1;
                                                            flashY = -1;
                                                        }
                                                    } else {
                                                        screenGraphics.setColor(16777215);
                                                        if (!challengeMode) {
                                                            // Outside challenge mode, a rectangle is filled for
                                                            // room types 4 or 33 when flag 2 is set and flag 4
                                                            // is not; every other case gets an ellipse centred
                                                            // on the box's middle half.
                                                            if (missionType != 4 && missionType != 33 || (targetFlags & 2) == 0
                                                                    || (targetFlags & 4) != 0) {
                                                                screenGraphics.fillArc(flashDrawX - 1,
                                                                        flashDrawY - 1 + flashHeight / 4, flashWidth + 2,
                                                                        flashHeight / 2 + 2, 0, 360);
                                                            } else {
                                                                screenGraphics.fillRect(flashDrawX, flashDrawY, flashWidth,
                                                                        flashHeight);
                                                            }
                                                        }
                                                    }
                                                    // Marks the flash box for re-rendering, as for the
                                                    // target.
                                                    renderViewport(flashDrawX, flashDrawY, flashWidth, flashHeight);
                                                }
                                            }
                                        } else {
                                            // exits of the current page; two bits per exit, bit 0 marks it open
                                            int first;
                                            // A page covers 38 exits, e.g. page 1 scans exits 38
                                            // to 75.
                                            int last = (first = exitPage * 38) + 38;
                                            for (int exit = first; exit < last; exit++) {
                                                int bits;
                                                // Selects the exit's two-bit pair: byte exit / 4,
                                                // shifted by (exit % 4) * 2, e.g. exit 41 reads byte
                                                // 10 shifted by 2, and bit 0 of the pair marks the
                                                // exit open.
                                                if (((bits = (missionStates[exit / 4] & 0xff) >> (exit % 4 << 1)) & 1) == 1) {
                                                    short exitRoom = missionData[exit - first][2];
                                                    short exitArea = missionData[exit - first][1];
                                                    // Exit rectangles come from the area data in fixed
                                                    // point and are shifted to pixels; width and height
                                                    // are already in pixels.
                                                    int exitX = Game.zoneX(exitRoom, exitArea) >> 8;
                                                    int exitY = Game.zoneY(exitRoom, exitArea) >> 8;
                                                    int exitWidth = Game.zoneWidth(exitRoom, exitArea);
                                                    int exitHeight = Game.zoneHeight(exitRoom, exitArea);
                                                    int drawX = exitX + viewOffsetX;
                                                    int drawY = exitY + viewOffsetY;
                                                    // Unlike the target check these bounds are
                                                    // inclusive, so a box touching x 240 or y 276 still
                                                    // draws.
                                                    if (drawX <= 240 && drawX + exitWidth >= 0 && drawY <= 276
                                                            && drawY + exitHeight >= 18) {
                                                        // Glow is a sine value scaled by 255 / 256, stepping
                                                        // 6 lookup units per tick.
                                                        int glow = sine(paintTick * 6 & 0xff) * 255 / 256;
                                                        // In the minimap screenId exits are filled with a
                                                        // pulsing blue-toned colour; elsewhere they get the
                                                        // three-ellipse marker.
                                                        if (screenId == 13) {
                                                            screenGraphics.setColor(127 + glow / 2, 191 + glow / 4, 255);
                                                            screenGraphics.fillRect(drawX, drawY, exitWidth, exitHeight);
                                                        } else {
                                                            int pulse = (int) ((animTick >> 1) % 6L) - 3 > 0
                                                                    ? (int) ((animTick >> 1) % 6L) - 3
                                                                    : -((int) ((animTick >> 1) % 6L) - 3);
                                                            for (int ring = 0; ring < 3; ring++) {
                                                                screenGraphics.setColor(ring == 0 ? 0 : -11887170);
                                                                screenGraphics.drawArc(drawX + exitWidth / 2 - 25 - pulse,
                                                                        drawY + exitHeight / 2 - 20 - ring - pulse,
                                                                        50 + (pulse << 1), 40 + (pulse << 1), 0, 360);
                                                            }
                                                            int icon;
                                                            // Exits with an icon float it above the marker: the
                                                            // animation index is icon + 2, bobbing up and down
                                                            // with a sine offset of up to about 10 pixels plus
                                                            // 20.
                                                            if ((icon = missionData[exit - first][3]) >= 0) {
                                                                drawY -= (10 * sine(paintTick * 10 & 0xff) / 3 >> 8) + 20;
                                                                icon += 2;
                                                                effectAnimation.setAnimation(icon);
                                                                effectAnimation.x = drawX + exitWidth / 2;
                                                                effectAnimation.y = drawY + exitHeight;
                                                                effectAnimation.paint(screenGraphics);
                                                                effectAnimation.computeBounds();
                                                                // Viewport is the union-like box of the icon bounds
                                                                // and the 50x40 marker box, using the smaller origin
                                                                // and the larger size.
                                                                setViewport(effectAnimation.bounds[0] > drawX + exitWidth / 2 - 25
                                                                        ? drawX + exitWidth / 2 - 25 : effectAnimation.bounds[0],
                                                                        effectAnimation.bounds[1] > drawY + exitHeight / 2 - 20
                                                                        ? drawY + exitHeight / 2 - 20 : effectAnimation.bounds[1],
                                                                        effectAnimation.bounds[2] > 50 ? effectAnimation.bounds[2] : 50,
                                                                        effectAnimation.bounds[3] > 40 ? effectAnimation.bounds[3] : 40);
                                                            } else {
                                                                setViewport(drawX + exitWidth / 2 - 25, drawY + exitHeight / 2 - 20,
                                                                        50, 40);
                                                            }
                                                            // Sprites are redrawn above the marker up to a depth
                                                            // of the marker bottom.
                                                            paintSprites(drawY + 40);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // Room type 37 with map variant 1 shows only the map picture, so
                                // the world layers, items and particles are skipped.
                                if (missionType != 37 || mapVariant != 1) {
                                    GameView.drawLayer(0);
                                    GameView.drawLayer(1);
                                    // With player flag 0x100 the cells overlapping the player's
                                    // current bounds at the player's depth are collected again and
                                    // the player frame refreshed.
                                    if ((player.flags & 0x100) != 0) {
                                        activeCount = 0;
                                        int[] bounds = player.sprite.computeBounds();
                                        collectCells(bounds, player.y >> 8, 0, false, player.attrs[6]);
                                        player.drawStill();
                                    }
                                    // collected item flying to the HUD
                                    if (flyingItemFrame != -1) {
                                        // The flying item steps toward (215, 305) by at most its
                                        // speed per axis; e.g. at x 100 with speed 20 it moves to
                                        // 120.
                                        int distX = flyingItemX - 215 > 0 ? flyingItemX - 215 : -(flyingItemX - 215);
                                        int distY = flyingItemY - 305 > 0 ? flyingItemY - 305 : -(flyingItemY - 305);
                                        int stepX = distX < flyingItemSpeedX ? distX : flyingItemSpeedX;
                                        int stepY = distY < flyingItemSpeedY ? distY : flyingItemSpeedY;
                                        if (flyingItemX > 215) {
                                            flyingItemX -= stepX;
                                        }
                                        if (flyingItemX < 215) {
                                            flyingItemX += stepX;
                                        }
                                        // Only downward vertical motion is applied; an item below
                                        // 305 does not move up.
                                        if (flyingItemY < 305) {
                                            flyingItemY += stepY;
                                        }
                                        sprites[11].drawPart(flyingItemFrame, 0, flyingItemX, flyingItemY, 0);
                                        // Once both distances are below the speeds the item is
                                        // credited through collectItem and the flight ends.
                                        if (distX < flyingItemSpeedX && distY < flyingItemSpeedY) {
                                            Game.collectItem(flyingItemFrame, flyingItemValue);
                                            flyingItemFrame = -1;
                                        }
                                    }
                                    // Tutorial arrows show only in room types 4 or 33 with no
                                    // dialog, and each kind stops after 200 frames, after 10
                                    // seconds, or once its progress pair reads 2.
                                    if (tutorialActive && !dialogActive && (missionType == 4 || missionType == 33)) {
                                        if ((missionStates[2] & 3) != 2 && player.attrs[0] == 3 && tutorialTime < 10000L
                                                && arrowEffectCount < 200) {
                                            // Direction vector from a 256-step sine table:
                                            // sine(a) and sine(64 - a) act as sine and
                                            // cosine, scaled by vitals[5] / 100.
                                            int dirX = player.stats[5] * sine(256 - 16 * player.attrs[1]) / 100;
                                            int dirY = player.stats[5] * sine(64 - (256 - 16 * player.attrs[1])) / 100;
                                            // k = 1, 3, 5 and 7 are the four edge cells of a 3x3
                                            // grid; sideX = 1 - k % 3 and sideY = 1 - k / 3 give
                                            // (0,1), (1,0), (-1,0) and (0,-1).
                                            for (int k = 1; k < 8; k += 2) {
                                                // Each arrow turns red (0xFF0000) while its key bit
                                                // k + 1 is held, else green (0x00FF00).
                                                int color = (inputBits & 1 << 1 + k) != 0 ? 16711680 : 65280;
                                                int sideX = -(k % 3) + 1;
                                                int sideY = -(k / 3) + 1;
                                                // Size alternates between 52 (k 1 and 7) and 26 (k 3
                                                // and 5), since (k + 6) % 8 / 4 is 1 or 0.
                                                int size = 26 + (k + 6) % 8 / 4 * 26;
                                                // The offset rotates the direction vector by the
                                                // side vector so the four arrows point around the
                                                // player.
                                                Game.drawKeyArrow(sideY * dirX + sideX * dirY, sideY * dirY - sideX * dirX,
                                                        (player.x >> 8) + viewOffsetX, (player.y >> 8) + viewOffsetY,
                                                        color, size, size, 16, k + 1, false);
                                            }
                                            arrowEffectCount++;
                                        }
                                        if ((missionStates[0] & 3) != 2 && player.attrs[0] != 3 && tutorialTime < 10000L
                                                && hintEffectCount < 200) {
                                            for (int k = 0; k < 9; k++) {
                                                // Hints skip the centre cell and alternate: up to
                                                // 100 frames the odd cells 1, 3, 5, 7 show,
                                                // afterwards the corners 0, 2, 6, 8.
                                                if (k != 4 && (hintEffectCount > 100 ? (k + 5) % 2 != 0 : (k + 5) % 2 == 0)) {
                                                    int color = (inputBits & 1 << 1 + k) != 0 ? 16711680 : 65280;
                                                    // Each hint box sits 13 pixels per grid step from
                                                    // the player, 10 pixels above the player's position.
                                                    Game.drawKeyArrow((k % 3 - 1) * 13, (k / 3 - 1) * 13,
                                                            (player.x >> 8) + viewOffsetX,
                                                            (player.y >> 8) + viewOffsetY - 10, color, 44, 24, 16, k + 1,
                                                            false);
                                                }
                                            }
                                            hintEffectCount++;
                                        }
                                    }
                                    // Sparks other than type 2 are drawn as white lines whose
                                    // length is the direction times life / 12, shifted down by 8.
                                    for (int p = 0; p < projectiles.length; p += 6) {
                                        if (projectiles[p] >= 0) {
                                            int sx = (projectiles[p] >> 8) + viewOffsetX;
                                            int sy = (projectiles[p + 1] >> 8) + viewOffsetY;
                                            if (projectiles[p + 4] != 2) {
                                                screenGraphics.setColor(16777215);
                                                int dx = projectiles[p + 2] * (projectiles[p + 5] / 12) >> 8;
                                                int dy = projectiles[p + 3] * (projectiles[p + 5] / 12) >> 8;
                                                screenGraphics.drawLine(sx, sy, sx + dx, sy + dy);
                                            }
                                        }
                                    }
                                    // Kind 0 advances one frame per 70 age units and frees its
                                    // slot once past the last frame of group 0.
                                    for (int p = 0; p < effects.length; p += 4) {
                                        if (effects[p] != -1) {
                                            int ex = (effects[p] >> 8) + viewOffsetX;
                                            int ey = (effects[p + 1] >> 8) + viewOffsetY;
                                            if (effects[p + 2] == 0) {
                                                int frame;
                                                if ((frame = effects[p + 3] / 70) >= sprites[15].getGroupSize(0)) {
                                                    effects[p] = -1;
                                                } else {
                                                    sprites[15].drawPart(0, frame, ex, ey, 0);
                                                }
                                            } else if (effects[p + 2] != 1 && effects[p + 2] == 2) {
                                                screenGraphics.setColor(16776960 + random(40, 256));
                                                int age;
                                                int spread = (age = effects[p + 3] / 80) * random(1, 4);
                                                for (int k = 0; k < 5; k++) {
                                                    // Dot directions come from Actor.directionOffsets
                                                    // pairs at index (k * 3 + p) & 15, so different
                                                    // particles start at different directions.
                                                    int dir = k * 3 + p & 0xf;
                                                    screenGraphics.fillRect(ex + Actor.directionOffsets[dir << 1] * spread,
                                                            ey + Actor.directionOffsets[(dir << 1) + 1] * spread, 2, 2);
                                                }
                                            }
                                        }
                                    }
                                    // Clears the attack rule after particles are drawn and before
                                    // the top layer.
                                    Actor.clearAttackRule();
                                    GameView.drawLayer(2);
                                }
                                // Outside map mode: target bar flashing and the pulse on a nearby
                                // actor; in map mode, the map is finished on the real screen.
                                if (!mapMode) {
                                    if (targetActor != null && (player.flags & 8) != 0) {
                                        hitFlashTimer++;
                                        if (player.attrs[3] != 4) {
                                            if (hitFlashPending) {
                                                // A pending flash draws the bar in white with the
                                                // timer capped at 8, then waits for the next pending
                                                // flag.
                                                hitFlashTimer = 8 > hitFlashTimer ? hitFlashTimer : 8;
                                                targetActor.drawBar(16777215, 6, hitFlashTimer);
                                                hitFlashPending = false;
                                            } else {
                                                targetActor.drawBar(-1, 6, hitFlashTimer);
                                            }
                                        }
                                    } else {
                                        hitFlashTimer = 0;
                                    }
                                    // The nearby actor pulses only in attribute mode 4, when it is
                                    // not the locked target, and, with nothing locked, only if it
                                    // lacks flag 0x800.
                                    if (nearbyActor != null && (lockedTarget == null || nearbyActor != lockedTarget)
                                            && (lockedTarget != null || (nearbyActor.flags & 0x800) == 0)
                                            && player.attrs[0] == 4) {
                                        nearbyActor.pulse();
                                    }
                                } else if (savedGraphics != null) {
                                    // Map variant 1 in room type 37: the map image is boxed in
                                    // white and black at the centre of the play area with a
                                    // caption underneath.
                                    if (missionType == 37 && mapVariant == 1) {
                                        // Centres the image in the 240x276 area under the top bar,
                                        // e.g. a 200-pixel-wide image starts at x 20.
                                        int boxX = (240 - mapImageWidth) / 2;
                                        int boxY = 18 + (276 - mapImageHeight) / 2;
                                        // Drawing switches back from the buffer to the saved
                                        // screen graphics.
                                        screenGraphics = gfx = savedGraphics;
                                        gfx.setColor(16777215);
                                        gfx.fillRect(boxX - 2, boxY - 2, mapImageWidth + 4, mapImageHeight + 4);
                                        gfx.setColor(0);
                                        gfx.fillRect(boxX - 2 + 1, boxY - 2 + 1, mapImageWidth + 2, mapImageHeight + 2);
                                        gfx.drawRegion(backBuffer, 0, 0, mapImageWidth, mapImageHeight, 0, boxX, boxY, Graphics.TOP | Graphics.LEFT);
                                        textFont.setPalette(0);
                                        textFont.drawText(getText(0, 391), 120, 270, Graphics.TOP | Graphics.HCENTER);
                                    } else {
                                        if (!inGameMenu) {
                                            fillHudBar(false, 0);
                                        }
                                        // Other maps restore the screen graphics, then copy the
                                        // buffer at half the scroll offset and overlay the frame
                                        // sprite and the collectible count.
                                        screenGraphics = gfx = savedGraphics;
                                        GameView.drawMissionBar();
                                        int mapClipTop = 18 > Sprite.cacheTop ? 18 : Sprite.cacheTop;
                                        gfx.setClip(0, mapClipTop, 240 > Sprite.cacheRight ? Sprite.cacheRight : 240,
                                                (294 > Sprite.cacheTop + Sprite.cacheBottom
                                                        ? Sprite.cacheTop + Sprite.cacheBottom : 294) - mapClipTop);
                                        gfx.drawRegion(backBuffer, 0, 0, mapImageWidth, mapImageHeight, 0, mapScrollX / 2,
                                                mapScrollY / 2 + 22, Graphics.TOP | Graphics.LEFT);
                                        sprites[2].drawSprite(0, mapScrollX / 2, mapScrollY / 2 + 22, 0);
                                        if (!inGameMenu) {
                                            fillHudBar(true, 11189247);
                                        }
                                        textFont.setPalette(0);
                                        // Count is drawn bottom-right (anchor 40) at the screen
                                        // corner.
                                        textFont.drawText(new StringBuffer().append(collectibleCount).append("").toString(),
                                                235, 315, Graphics.BOTTOM | Graphics.RIGHT);
                                    }
                                }
                                // After the world: dialog, falling, dark final stage, stage result
                                // or the normal HUD, in that priority.
                                if (!mapMode) {
                                    if (dialogActive) {
                                        GameView.drawDialog(!challengeMode || resultValue != -1);
                                    } else if (falling) {
                                        GameView.drawFallingScreen();
                                    } else if (finalStageDark) {
                                        GameView.drawFinalStageScreen();
                                    } else if (resultValue != 0) {
                                        // stage result
                                        if (resultValue > 0) {
                                            // A positive result always ends challenge mode;
                                            // results 1 and 2 show no score and 2 also no title.
                                            challengeMode = false;
                                            if (resultValue != 2) {
                                                // The title appears after 10 frames, with a
                                                // different text for stage 1001.
                                                if (stateTimer > 10) {
                                                    resultFont.setPalette(0);
                                                    int textId = 127;
                                                    if (missionIndex == 1001) {
                                                        textId = 130;
                                                    }
                                                    String title = getText(0, textId);
                                                    resultFont.drawText(title, 120, 90, Graphics.HCENTER | Graphics.VCENTER);
                                                }
                                            }
                                            if (resultValue != 1 && resultValue != 2) {
                                                // Score text appears after 26 frames and the star
                                                // pair after 20, placed 11 pixels beyond each side
                                                // of the last drawn text width.
                                                if (stateTimer > 26) {
                                                    scoreFont.drawText(new StringBuffer().append("+")
                                                            .append(formatNumber(resultValue)).toString(), 120, 112, Graphics.HCENTER | Graphics.VCENTER);
                                                }
                                                if (stateTimer > 20) {
                                                    sprites[11].drawSprite(5, (240 - Sprite.lastTextWidth - 22) / 2, 112, 0);
                                                    sprites[11].drawSprite(5, (240 + Sprite.lastTextWidth + 22) / 2, 112, 0);
                                                }
                                            }
                                        } else {
                                            // A failure shows one of two texts, with the reason
                                            // appended on a new line when failReasonId is set.
                                            int textId = 128;
                                            if (altFailText) {
                                                textId = 131;
                                            }
                                            String message = getText(0, textId);
                                            if (failReasonId != -1) {
                                                String withBreak = concat(message, "\n");
                                                message = concat(withBreak, getText(0, failReasonId));
                                            }
                                            short[] lines = resultFont.wrapText(message, 236, 320);
                                            resultFont.setPalette(0);
                                            resultFont.drawWrappedText(message, lines, 120, 98, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
                                        }
                                        // A timer of exactly 5000 arms the sound; on the next
                                        // frame the success or failure sound plays once and the
                                        // result is applied.
                                        if (resultTimer == 5000) {
                                            resultSoundPlayed = false;
                                        } else if (!resultSoundPlayed) {
                                            if (resultValue > 0) {
                                                requestSound(5);
                                            } else {
                                                requestSound(6);
                                            }
                                            currentCharacterSprite = characterSprites[faction];
                                            syncSaveRecord(true);
                                            GameView.resetEffects();
                                            resultSoundPlayed = true;
                                        }
                                        // The continue prompt appears once the timer drops below
                                        // 3000, i.e. after 16 frames at 125 per frame from 5000.
                                        if (resultTimer < 3000) {
                                            GameView.fillBand(232, 248);
                                            resultFont.setPalette(0);
                                            resultFont.drawText(getText(0, 129), 120, 240, Graphics.HCENTER | Graphics.VCENTER);
                                        }
                                        // When the timer has run out and more than 62 frames
                                        // passed, the result ends: a challenge failure keeps the
                                        // result and resets tutorial and facing, anything else
                                        // clears result, stage and texts.
                                        if (resultTimer <= 0 && stateTimer > 62) {
                                            repaintFlags = -1;
                                            if (challengeMode && resultValue <= 0) {
                                                tutorialActive = false;
                                                player.attrs[1] = 0;
                                            } else {
                                                resultValue = 0;
                                                missionIndex = -1;
                                                dialogText = "";
                                                signText = "";
                                                popupLine = 0;
                                            }
                                        }
                                        GameView.drawDialog(false);
                                        // Each drawn frame takes 125 off the timer, so 5000 lasts
                                        // 40 frames.
                                        resultTimer -= 125;
                                        // In trial mode a finished result starts the 10-step wipe.
                                        if (trialMode && resultValue == 0) {
                                            transitionTimer = 10;
                                        }
                                    } else {
                                        // in-game HUD
                                        int hudTop = 0 > Sprite.cacheTop ? 0 : Sprite.cacheTop;
                                        int hudWidth = 240 > Sprite.cacheRight ? Sprite.cacheRight : 240;
                                        int hudBottom = 320 > Sprite.cacheTop + Sprite.cacheBottom
                                                ? Sprite.cacheTop + Sprite.cacheBottom : 320;
                                        screenGraphics.setClip(0, hudTop, hudWidth, hudBottom - hudTop);
                                        // queueTimer counts frames outside overlay mode; every 31st
                                        // frame redraws the hint box, and a first hint with flag 1
                                        // keeps requesting the money area.
                                        if (!inGameMenu) {
                                            queueTimer++;
                                        }
                                        if (messageCount > 0) {
                                            if (queueTimer > 30) {
                                                GameView.dropMessage();
                                                queueTimer = 0;
                                            } else if (messageFlags[0] == 1) {
                                                repaintFlags |= 1;
                                            }
                                        }
                                        if (!mapMode) {
                                            // The rank icon blinks on even ticks while points are
                                            // falling or within 10 above the lower threshold.
                                            boolean rankBlink = rankLevel > 0
                                                    && (rankPointDelta < 0 || rankPoints < rankThresholds[rankLevel - 1] + 10)
                                                    && animTick % 2L == 0L;
                                            if ((repaintFlags & 0x10) == 16 || rankBlink) {
                                                int top = 0 > Sprite.cacheTop ? 0 : Sprite.cacheTop;
                                                int right = 76 > Sprite.cacheRight ? Sprite.cacheRight : 76;
                                                int bottom = 18 > Sprite.cacheTop + Sprite.cacheBottom
                                                        ? Sprite.cacheTop + Sprite.cacheBottom : 18;
                                                // Rank corner covers x 0 to 76 in the top bar.
                                                screenGraphics.setClip(0, top, right, bottom - top);
                                                GameView.drawHudBar(true);
                                                GameView.drawRank(8, 8, rankLevel, rankBlink);
                                            }
                                            // All three bits 2, 4 and 8 together redraw the whole
                                            // bottom bar.
                                            if ((repaintFlags & 0xe) == 14) {
                                                int top = 294 > Sprite.cacheTop ? 294 : Sprite.cacheTop;
                                                int right = 240 > Sprite.cacheRight ? Sprite.cacheRight : 240;
                                                int bottom = 320 > Sprite.cacheTop + Sprite.cacheBottom
                                                        ? Sprite.cacheTop + Sprite.cacheBottom : 320;
                                                screenGraphics.setClip(0, top, right, bottom - top);
                                                GameView.drawHudBar(false);
                                            }
                                            if (challengeMode) {
                                                // Challenge mode shows the shot count, one more than
                                                // ammoCount, in the bottom-left area.
                                                if ((repaintFlags & 4) == 4) {
                                                    int top = 294 > Sprite.cacheTop ? 294 : Sprite.cacheTop;
                                                    int right = 65 > Sprite.cacheRight ? Sprite.cacheRight : 65;
                                                    int bottom = 320 > Sprite.cacheTop + Sprite.cacheBottom
                                                            ? Sprite.cacheTop + Sprite.cacheBottom : 320;
                                                    screenGraphics.setClip(5, top, right - 5, bottom - top);
                                                    GameView.drawHudBar(false);
                                                    GameView.drawNumber(15, 305, ammoCount + 1, 77, 4);
                                                }
                                            } else {
                                                if ((repaintFlags & 4) != 0) {
                                                    int top = 294 > Sprite.cacheTop ? 294 : Sprite.cacheTop;
                                                    int right = 240 > Sprite.cacheRight ? Sprite.cacheRight : 240;
                                                    int bottom = 320 > Sprite.cacheTop + Sprite.cacheBottom
                                                            ? Sprite.cacheTop + Sprite.cacheBottom : 320;
                                                    // Outside challenge mode, bit 4 repaints the bottom
                                                    // bar from x 135 rightwards.
                                                    screenGraphics.setClip(135, top, right - 135, bottom - top);
                                                    GameView.drawHudBar(false);
                                                }
                                                if ((repaintFlags & 4) != 0) {
                                                    // In map mode the right area shows the collectible
                                                    // total; otherwise the weapon gauge, unless
                                                    // attribute 0 is 3.
                                                    if (mapMode) {
                                                        int top = 294 > Sprite.cacheTop ? 294 : Sprite.cacheTop;
                                                        int right = 240 > Sprite.cacheRight ? Sprite.cacheRight : 240;
                                                        int bottom = 320 > Sprite.cacheTop + Sprite.cacheBottom
                                                                ? Sprite.cacheTop + Sprite.cacheBottom : 320;
                                                        screenGraphics.setClip(0, top, right, bottom - top);
                                                        sprites[1].drawPart(3, 0, 145, 303, 0);
                                                        GameView.drawNumber(215, 311, collectibleTotal, 76,
                                                                collectibleCount * collectibleWeight);
                                                    } else {
                                                        int top = 294 > Sprite.cacheTop ? 294 : Sprite.cacheTop;
                                                        int right = 240 > Sprite.cacheRight ? Sprite.cacheRight : 240;
                                                        int bottom = 320 > Sprite.cacheTop + Sprite.cacheBottom
                                                                ? Sprite.cacheTop + Sprite.cacheBottom : 320;
                                                        screenGraphics.setClip(135, top, right - 135, bottom - top);
                                                        if (player.attrs[0] != 3) {
                                                            GameView.drawWeaponGauge(215, 305, 168, 318, player.attrs[3], true);
                                                        }
                                                    }
                                                }
                                            }
                                            if ((repaintFlags & 0x102) != 0) {
                                                // The boss bar is a red fill across 134 pixels, e.g.
                                                // bossHealth 50 gives 67 pixels.
                                                if (bossBattle) {
                                                    int top = 294 > Sprite.cacheTop ? 294 : Sprite.cacheTop;
                                                    int right = 134 > Sprite.cacheRight ? Sprite.cacheRight : 134;
                                                    int bottom = 320 > Sprite.cacheTop + Sprite.cacheBottom
                                                            ? Sprite.cacheTop + Sprite.cacheBottom : 320;
                                                    screenGraphics.setClip(0, top, right, bottom - top);
                                                    GameView.drawHudBar(false);
                                                    screenGraphics.setColor(-65536);
                                                    screenGraphics.fillRect(0, 302, bossHealth * 134 / 100, 10);
                                                    sprites[0].drawSprite(1, 0, 302, 0);
                                                } else {
                                                    int top = 294 > Sprite.cacheTop ? 294 : Sprite.cacheTop;
                                                    int right = 240 > Sprite.cacheRight ? Sprite.cacheRight : 240;
                                                    int bottom = 320 > Sprite.cacheTop + Sprite.cacheBottom
                                                            ? Sprite.cacheTop + Sprite.cacheBottom : 320;
                                                    // Without a boss, the bottom bar from x 163 is
                                                    // redrawn along with the speed bar.
                                                    screenGraphics.setClip(163, top, right - 163, bottom - top);
                                                    GameView.drawHudBar(false);
                                                    GameView.speedBar();
                                                    int barTop = 295 > Sprite.cacheTop ? 295 : Sprite.cacheTop;
                                                    int barRight = 94 > Sprite.cacheRight ? Sprite.cacheRight : 94;
                                                    int barBottom = 320 > Sprite.cacheTop + Sprite.cacheBottom
                                                            ? Sprite.cacheTop + Sprite.cacheBottom : 320;
                                                    screenGraphics.setClip(37, barTop, barRight - 37, barBottom - barTop);
                                                    // Health colour blends from green toward red by
                                                    // health * 255 / max, filling the bar from x 37 to
                                                    // 94.
                                                    screenGraphics.setColor(blendColor(65280, 16711680,
                                                            player.stats[0] * 255 / player.stats[1]));
                                                    screenGraphics.fillRect(37, 295, 57, 25);
                                                    sprites[0].drawSprite(15, 15, 320, 0);
                                                }
                                            }
                                            // Bit 1 outside overlay mode draws the current hint
                                            // text and, when no hint covers it, the money display
                                            // in the top bar.
                                            if (!inGameMenu && (repaintFlags & 1) == 1) {
                                                if (resultValue == 0) {
                                                    if (messageCount > 0) {
                                                        int top = 0 > Sprite.cacheTop ? 0 : Sprite.cacheTop;
                                                        int right = 240 > Sprite.cacheRight ? Sprite.cacheRight : 240;
                                                        int bottom = 320 > Sprite.cacheTop + Sprite.cacheBottom
                                                                ? Sprite.cacheTop + Sprite.cacheBottom : 320;
                                                        screenGraphics.setClip(0, top, right, bottom - top);
                                                        String hint = messages[0];
                                                        mainFont.setPalette(0);
                                                        short[] lines = mainFont.wrapText(hint, 210, 320);
                                                        mainFont.drawWrappedText(hint, lines, 120, 80, 0, -1, Graphics.TOP | Graphics.HCENTER);
                                                    }
                                                    if (messageCount <= 0 || messageFlags[0] == 1) {
                                                        int top = 0 > Sprite.cacheTop ? 0 : Sprite.cacheTop;
                                                        int right = 240 > Sprite.cacheRight ? Sprite.cacheRight : 240;
                                                        int bottom = 18 > Sprite.cacheTop + Sprite.cacheBottom
                                                                ? Sprite.cacheTop + Sprite.cacheBottom : 18;
                                                        screenGraphics.setClip(76, top, right - 76, bottom - top);
                                                        GameView.drawHudBar(true);
                                                        // Money shown is the character's balance plus the
                                                        // pending amount, right-aligned to x 186.
                                                        moneyFont.drawText(formatMoney(cashTotals[faction] + pendingMoney),
                                                                186, 3, Graphics.TOP | Graphics.RIGHT);
                                                    }
                                                }
                                                // While falling, in the dark stage or after a
                                                // challenge failure, the money is always redrawn
                                                // when bit 1 is set.
                                                if (falling || finalStageDark || challengeMode && resultValue < 0) {
                                                    int top = 0 > Sprite.cacheTop ? 0 : Sprite.cacheTop;
                                                    int right = 240 > Sprite.cacheRight ? Sprite.cacheRight : 240;
                                                    int bottom = 18 > Sprite.cacheTop + Sprite.cacheBottom
                                                            ? Sprite.cacheTop + Sprite.cacheBottom : 18;
                                                    screenGraphics.setClip(76, top, right - 76, bottom - top);
                                                    GameView.drawHudBar(true);
                                                    moneyFont.drawText(formatMoney(cashTotals[faction] + pendingMoney),
                                                            186, 3, Graphics.TOP | Graphics.RIGHT);
                                                }
                                            }
                                            // A sign label is centred on the labelled area: area
                                            // origin plus half its size in fixed point, shifted to
                                            // pixels and moved by the view offset.
                                            if (signText != "") {
                                                int top = 18 > Sprite.cacheTop ? 18 : Sprite.cacheTop;
                                                int right = 240 > Sprite.cacheRight ? Sprite.cacheRight : 240;
                                                int bottom = 294 > Sprite.cacheTop + Sprite.cacheBottom
                                                        ? Sprite.cacheTop + Sprite.cacheBottom : 294;
                                                screenGraphics.setClip(0, top, right, bottom - top);
                                                int areaX = Game.zoneX(signZone, signArea);
                                                int areaY = Game.zoneY(signZone, signArea);
                                                int areaWidth = Game.zoneWidth(signZone, signArea) << 8;
                                                int areaHeight = Game.zoneHeight(signZone, signArea) << 8;
                                                int labelX = (areaX + areaWidth / 2 >> 8) + viewOffsetX;
                                                int labelY = (areaY + areaHeight / 2 >> 8) + viewOffsetY;
                                                mainFont.setPalette(0);
                                                mainFont.drawTextLayout(signText, labelX, labelY, Graphics.BOTTOM | Graphics.HCENTER, 240, 0, 50, false, true);
                                                // The sign icon alternates between frames 0 and 1
                                                // every two animation ticks.
                                                sprites[1].drawPart(signIcon, (int) (animTick >> 1 & 1L), labelX, labelY, 0);
                                            }
                                        }
                                        // focused is read here and compared with lastFocus further
                                        // down to detect losing focus.
                                        boolean focused = GameView.drawMissionBar();
                                        if (!mapMode) {
                                            GameView.drawOverlay();
                                        }
                                        int fullTop = 0 > Sprite.cacheTop ? 0 : Sprite.cacheTop;
                                        int fullWidth = 240 > Sprite.cacheRight ? Sprite.cacheRight : 240;
                                        int fullBottom = 320 > Sprite.cacheTop + Sprite.cacheBottom
                                                ? Sprite.cacheTop + Sprite.cacheBottom : 320;
                                        screenGraphics.setClip(0, fullTop, fullWidth, fullBottom - fullTop);
                                        // Markers and health bars are drawn over the full screen
                                        // clip.
                                        GameView.drawMiniMap();
                                        // In room type 2 the locked target's health shows only
                                        // while player flag 0x2000000 is set.
                                        if (missionType == 2 && lockedTarget != null && (player.flags & 0x2000000) != 0) {
                                            GameView.drawActorHealth(lockedTarget);
                                        }
                                        if (nearbyActor != null && (player.flags & 0x200) != 0 && !tutorialActive) {
                                            GameView.drawActorHealth(nearbyActor);
                                        }
                                        if (!bossBattle && (player.flags & 4) != 0) {
                                            GameView.drawActorHealth(player);
                                        }
                                        if (hintArrowVisible && !dialogActive && resultValue == 0 && dialogText == ""
                                                && !falling && !finalStageDark) {
                                            int top = 0 > Sprite.cacheTop ? 0 : Sprite.cacheTop;
                                            int right = 240 > Sprite.cacheRight ? Sprite.cacheRight : 240;
                                            int bottom = 320 > Sprite.cacheTop + Sprite.cacheBottom
                                                    ? Sprite.cacheTop + Sprite.cacheBottom : 320;
                                            screenGraphics.setClip(0, top, right, bottom - top);
                                            GameView.drawArrow(screenGraphics, 233, 317, false, 7, 16777215, 16777215);
                                        }
                                        // A set blink bit turns into bit 2 for the next frame and
                                        // clears itself; otherwise all region flags are consumed
                                        // and reset to 0.
                                        if ((repaintFlags & 0x100) != 0) {
                                            repaintFlags = (repaintFlags & ~0x100) | 2;
                                        } else {
                                            repaintFlags = 0;
                                        }
                                        // blink the health bar while the boss is low
                                        if (bossBattle && player.stats[0] < 20 && (animTick & 1L) == 0L) {
                                            // With a boss and player health below 20 the blink bit
                                            // is set on even ticks, so the health area redraws on
                                            // alternate frames.
                                            repaintFlags |= 0x100;
                                        }
                                        // When no health bars are shown and hudScroll is below 18,
                                        // hudScroll jumps to 320 and bits 0, 4, 5 and 10 request
                                        // redraws.
                                        if ((nearbyActor == null || (player.flags & 0x200) == 0 || tutorialActive)
                                                && (bossBattle || (player.flags & 4) == 0) && hudScroll < 18) {
                                            hudScroll = 320;
                                            repaintFlags |= 0x431;
                                        }
                                        // Losing focus marks every region dirty so the next frame
                                        // redraws the whole HUD.
                                        if (!focused && focused != lastFocus) {
                                            repaintFlags = -1;
                                        }
                                        lastFocus = focused;
                                        // Clip returns to the play area band for the wipe and
                                        // later drawing.
                                        int viewTop = 18 > Sprite.cacheTop ? 18 : Sprite.cacheTop;
                                        int viewWidth = 240 > Sprite.cacheRight ? Sprite.cacheRight : 240;
                                        int viewBottom = 294 > Sprite.cacheTop + Sprite.cacheBottom
                                                ? Sprite.cacheTop + Sprite.cacheBottom : 294;
                                        screenGraphics.setClip(0, viewTop, viewWidth, viewBottom - viewTop);
                                    }
                                    // scan-line transition
                                    if (!dialogActive && screenId == 5 && transitionTimer > 0) {
                                        // Scan-line wipe: black horizontal lines every step pixels
                                        // over the whole screen.
                                        int top = 0 > Sprite.cacheTop ? 0 : Sprite.cacheTop;
                                        gfx.setClip(0, top, 240 > 0 + Sprite.cacheRight ? 0 + Sprite.cacheRight : 240,
                                                (320 > Sprite.cacheTop + Sprite.cacheBottom
                                                        ? Sprite.cacheTop + Sprite.cacheBottom : 320) - top);
                                        gfx.setColor(0);
                                        int step;
                                        // In trial mode the gap widens as the timer grows and the
                                        // top 36 and bottom 26 pixels are blacked out; otherwise
                                        // the gap is 10 - timer, e.g. timer 8 gives lines every 2
                                        // pixels.
                                        if (trialMode && resultValue == 0) {
                                            step = transitionTimer + 1;
                                            gfx.fillRect(0, 0, 240, 36);
                                            gfx.fillRect(0, 294, 240, 26);
                                        } else {
                                            step = 10 - transitionTimer;
                                        }
                                        for (int lineY = 0; lineY < 320; lineY += step) {
                                            gfx.drawLine(0, lineY, 240, lineY);
                                        }
                                        // Because the wipe covers the HUD, every region is marked
                                        // dirty.
                                        repaintFlags = -1;
                                    }
                                }
                                messageShowing = GameView.updateMessageBox();
                                // Removes the shake translation applied earlier so the next frame
                                // starts untranslated.
                                if (!mapMode && !shakeDisabled) {
                                    gfx.translate(-shakeX, -shakeY);
                                }
                                // Map mode redirected sprite drawing to the buffer, so the
                                // original graphics are restored here.
                                if (mapMode) {
                                    Sprite.restoreGraphics();
                                }
                                updateUnlockScreen();
                            }
                            break;
                        }
                    // Info screen drawn entirely by GameView.
                    case 9:
                        GameView.drawCredits(screenGraphics);
                        break;
                    // Paged menu: composed in backBuffer only when a redraw is requested, with
                    // arrows for more pages above and below.
                    case 10:
                        {
                            Graphics gfx = screenGraphics;
                            if (dirtyFlag != 0) {
                                GameView.prepareMenuBuffer(false);
                                GameView.drawSoftKeys(drawGraphics, 46, 7);
                                textFont.setLineSpacing(2);
                                textFont.setPalette(3);
                                // Type 0 pages through the 20 lines from id 49; other types keep the
                                // previous range.
                                switch (textPageType) {
                                    case 0:
                                        pageTextCount = 20;
                                        pageTextStart = 49;
                                        break;
                                    default:
                                        break;
                                }
                                drawTextPage(gfx);
                                if (textPage > 0) {
                                    GameView.drawArrow(drawGraphics, 120, 20, false, -7, 16777215, 16711680);
                                }
                                if (textPage < textPageCount - 1) {
                                    GameView.drawArrow(drawGraphics, 120, 300, false, 7, 16777215, 16711680);
                                }
                            }
                            // The buffer is copied to the screen only on the frame that redrew it,
                            // which also clears the request.
                            if (dirtyFlag != 0) {
                                dirtyFlag = 0;
                                gfx.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                                GameView.drawSoftKeys(drawGraphics, 46, 7);
                            }
                            break;
                        }
                    // Plain centred message on black.
                    case 12:
                        {
                            Graphics gfx = screenGraphics;
                            Sprite.cacheLeft = 0;
                            Sprite.cacheTop = 0;
                            Sprite.cacheRight = 240;
                            Sprite.cacheBottom = 320;
                            gfx.setClip(0, 0, 240, 320);
                            gfx.setColor(0);
                            gfx.fillRect(0, 0, 240, 320);
                            GameView.fillBand(152, 168);
                            mainFont.drawText(getText(0, 0), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                    case 13:
                        {
                            // minimap
                            Graphics gfx = screenGraphics;
                            gfx.setClip(0, 0, 240, 320);
                            // Minimap: the tile map, legend and soft keys are drawn only when
                            // frameIndex is zero or below; later frames redraw just the blinking
                            // player markers.
                            if (frameIndex <= 0) {
                                Sprite.cacheLeft = 0;
                                Sprite.cacheTop = 0;
                                Sprite.cacheRight = 240;
                                Sprite.cacheBottom = 320;
                                screenGraphics.setClip(0, 0, 240, 320);
                                screenGraphics.setColor(0);
                                screenGraphics.fillRect(0, 0, 240, 320);
                                // Centres the map horizontally, e.g. a cell width of 24 gives (240
                                // - 24) / 2 = 108.
                                minimapX = (240 - (256 * minimapScaleX >> 8)) / 2;
                                minimapY = 1;
                                Graphics mapGraphics = screenGraphics;
                                int tileWidth = minimapScaleX << 5 >> 8;
                                int tileHeight = minimapScaleY << 5 >> 8;
                                for (int col = 0; col < 8; col++) {
                                    int colX = col * tileWidth;
                                    for (int row = 0; row < 5; row++) {
                                        // Each cell's low five bits pick a source tile at column
                                        // tile % 8 and row tile / 8 in 32-pixel units.
                                        int tile = areaMap[col + (row << 3)] & 0x1f;
                                        mapGraphics.drawRegion(backBuffer, tile % 8 << 5, tile / 8 << 5, tileWidth,
                                                tileHeight, 0, minimapX + colX, minimapY + row * tileHeight, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                                GameView.drawOverlay();
                                GameView.drawMiniMap();
                                int top = 0 > Sprite.cacheTop ? 0 : Sprite.cacheTop;
                                int right = 240 > Sprite.cacheRight ? Sprite.cacheRight : 240;
                                int bottom = 320 > Sprite.cacheTop + Sprite.cacheBottom
                                        ? Sprite.cacheTop + Sprite.cacheBottom : 320;
                                screenGraphics.setClip(0, top, right, bottom - top);
                                // Legend rows, 20 pixels apart, pair text with the matching icon
                                // in two columns.
                                mainFont.drawText(getText(0, 306), 40, 155, Graphics.TOP | Graphics.LEFT);
                                mainFont.drawText(getText(0, 308), 40, 175, Graphics.TOP | Graphics.LEFT);
                                sprites[1].drawSprite(40, 30, 176, 0);
                                mainFont.drawText(getText(0, 307), 40, 195, Graphics.TOP | Graphics.LEFT);
                                sprites[1].drawSprite(49, 30, 196, 0);
                                mainFont.drawText(getText(0, 311), 40, 215, Graphics.TOP | Graphics.LEFT);
                                sprites[1].drawSprite(50, 30, 216, 0);
                                mainFont.drawText(getText(0, 310), 40, 235, Graphics.TOP | Graphics.LEFT);
                                sprites[1].drawSprite(51, 30, 236, 0);
                                mainFont.drawText(getText(0, 312), 40, 255, Graphics.TOP | Graphics.LEFT);
                                sprites[1].drawSprite(45, 30, 256, 0);
                                mainFont.drawText(getText(0, 313), 40, 275, Graphics.TOP | Graphics.LEFT);
                                sprites[1].drawSprite(46, 30, 276, 0);
                                mainFont.drawText(getText(0, 314), 130, 155, Graphics.TOP | Graphics.LEFT);
                                sprites[1].drawSprite(54, 120, 156, 0);
                                mainFont.drawText(getText(0, 315), 130, 175, Graphics.TOP | Graphics.LEFT);
                                sprites[1].drawSprite(53, 120, 176, 0);
                                mainFont.drawText(getText(0, 316), 130, 195, Graphics.TOP | Graphics.LEFT);
                                sprites[1].drawSprite(57, 120, 196, 0);
                                mainFont.drawText(getText(0, 317), 130, 215, Graphics.TOP | Graphics.LEFT);
                                sprites[1].drawSprite(55, 120, 216, 0);
                                mainFont.drawText(getText(0, 318), 130, 235, Graphics.TOP | Graphics.LEFT);
                                sprites[1].drawSprite(56, 120, 236, 0);
                                mainFont.drawText(getText(0, 319), 130, 255, Graphics.TOP | Graphics.LEFT);
                                // The last legend icon depends on whether a stage is active.
                                sprites[1].drawSprite(missionIndex == -1 ? 48 : 47, 120, 256, 0);
                                GameView.drawSoftKeys(gfx, 46, 7);
                            }
                            // player marker: world position in 16-tile cells scaled to the minimap
                            int cellX = (player.x >> 8 >> 8) / 16;
                            // Player position broken into 16-cell blocks and a remainder, both in
                            // 8.8-derived units, then scaled to minimap cells; e.g. posX >> 8 =
                            // 10000 gives block 2, remainder 1808, and with a cell width of 24 the
                            // marker sits 48 + 10 - 2 pixels from the map's left.
                            int offsetX = (player.x >> 8) - (cellX << 4 << 8);
                            int cellY = (player.y >> 8 >> 8) / 16;
                            int offsetY = (player.y >> 8) - (cellY << 4 << 8);
                            int markerX = minimapX + cellX * minimapScaleX + (offsetX * minimapScaleX / 16 >> 8) - 2;
                            int markerY = minimapY + cellY * minimapScaleY + (offsetY * minimapScaleY / 16 >> 8) - 2;
                            // Marker blinks between two frames: 58 on ticks 6 to 9 of every ten,
                            // 61 otherwise; it is also drawn at the legend position.
                            int markerFrame = frameIndex % 10 > 5 ? 58 : 61;
                            sprites[1].drawSprite(markerFrame, markerX, markerY, 0);
                            sprites[1].drawSprite(markerFrame, 30, 156, 0);
                            break;
                        }
                    // Story screen: a stage title at the top, and the story text paged 15 lines at
                    // a time.
                    case 14:
                        {
                            Graphics gfx = screenGraphics;
                            gfx.setColor(0);
                            gfx.setClip(0, 0, 240, 320);
                            gfx.fillRect(0, 0, 240, 320);
                            mainFont.setPalette(3);
                            if (missionIndex >= 0) {
                                int stageText;
                                // Stage ids of 39 and above all use the last title text.
                                if ((stageText = missionIndex) >= 39) {
                                    stageText = 39;
                                } else if (stageText >= 38) {
                                    stageText = 38;
                                }
                                String title = getText(0, 324 + stageText);
                                mainFont.setPalette(3);
                                short[] lines = mainFont.wrapText(title, 210, 320);
                                mainFont.drawWrappedText(title, lines, 120, 5, 0, -1, Graphics.TOP | Graphics.HCENTER);
                            }
                            String story = briefingText;
                            mainFont.setPalette(0);
                            short[] lines;
                            // Element 0 of the wrap table is the line count, kept for scrolling
                            // limits.
                            textLineCount = (lines = mainFont.wrapText(story, 210, 320))[0];
                            mainFont.drawWrappedText(story, lines, 120, 160, scrollLine * 15, 15, Graphics.HCENTER | Graphics.VCENTER);
                            // Continue tip while more pages follow; e.g. 40 lines give (40 - 1) /
                            // 15 = 2, so pages 0 and 1 show the tip and page 2 the soft keys.
                            if (scrollLine < (textLineCount - 1) / 15) {
                                drawSoftKeys(gfx, 46, 84, 7);
                                break;
                            }
                            GameView.drawSoftKeys(gfx, 46, 7);
                            break;
                        }
                    // Inventory screen composed in backBuffer; screenFrozen skips the frame
                    // entirely.
                    case 15:
                        {
                            Graphics gfx = screenGraphics;
                            if (!screenFrozen) {
                                Sprite.setGraphics(drawGraphics);
                                Graphics buffer = drawGraphics;
                                Sprite.cacheLeft = 0;
                                Sprite.cacheTop = 0;
                                Sprite.cacheRight = 240;
                                Sprite.cacheBottom = 320;
                                buffer.setClip(0, 0, 240, 320);
                                // 0xffff in the low 16 bits forces a full redraw: black
                                // background, title, money line and soft keys in phase 1.
                                if ((repaintFlags & 0xffff) == 65535) {
                                    buffer.setColor(-16777216);
                                    buffer.fillRect(0, 0, 240, 320);
                                    if (titleTextId != -1) {
                                        textFont.drawText(getText(0, titleTextId), 120, 4, Graphics.TOP | Graphics.HCENTER);
                                    }
                                    textFont.drawText(new StringBuffer().append(getText(0, 158))
                                            .append(formatMoney(cashTotals[faction] + pendingMoney)).toString(),
                                            10, 317, Graphics.BOTTOM | Graphics.LEFT);
                                    if (menuPhase == 1) {
                                        GameView.drawSoftKeys(buffer, 46, 7);
                                    }
                                }
                                if ((repaintFlags & 1) != 0) {
                                    sprites[3].drawSprite(30, 5, 15, 0);
                                }
                                if ((repaintFlags & 2) != 0) {
                                    // Grade 0 to 4 from progress thresholds of 35, 50, 75 and 100
                                    // percent.
                                    int grade = 0;
                                    if (progressPercent >= 100) {
                                        grade = 4;
                                    } else if (progressPercent >= 75) {
                                        grade = 3;
                                    } else if (progressPercent >= 50) {
                                        grade = 2;
                                    } else if (progressPercent >= 35) {
                                        grade = 1;
                                    }
                                    textFont.drawText(concat(getText(0, 369), getText(0, 370 + grade)), 64, 26, Graphics.TOP | Graphics.LEFT);
                                    buffer.setColor(-7126779);
                                    buffer.drawRect(82, 44, 130, 7);
                                    buffer.setColor(-694769);
                                    buffer.drawRect(83, 45, 128, 5);
                                    for (int barX = 84; barX < 211; barX++) {
                                        // Gradient bar: the blend ratio rises along the bar with a
                                        // span that widens with progress; e.g. at 50 percent the
                                        // span is 127, so x 84 blends 0 and x 210 blends 253.
                                        buffer.setColor(blendColor(-9433072, -14651376,
                                                (barX - 82 - 2) * 255 / (127 + (progressPercent - 50) * 127 / 50)));
                                        buffer.drawLine(barX, 46, barX, 50);
                                    }
                                    textFont.drawText(new StringBuffer().append("").append(progressPercent).append("%")
                                            .toString(), 147, 65, Graphics.TOP | Graphics.HCENTER);
                                }
                                if ((repaintFlags & 4) != 0) {
                                    // Slots are centred: n slots of 19 pixels with 2-pixel gaps,
                                    // e.g. 5 slots give a start x of 68 and centres 21 apart from
                                    // 77.
                                    Game.prepareKeyPadRow();
                                    int startX = 240 - (slotCount * 19 + 2 * (slotCount - 1)) >> 1;
                                    for (int slot = 0; slot < slotCount; slot++) {
                                        byte value = -2;
                                        int mode = 0;
                                        // The selected slot shows value -1 in mode 0, earlier
                                        // slots show their stored value in mode 1, and later ones
                                        // -2.
                                        if (slot == selectedSlot) {
                                            mode = 0;
                                            value = -1;
                                        } else if (slot < selectedSlot) {
                                            mode = 1;
                                            value = slotValues[slot];
                                        }
                                        Game.drawSlot(buffer, startX + slot * 21 + 9, 286, value, mode, false);
                                    }
                                }
                                // Key pad: four direction slots and an action slot, with a
                                // recently pressed direction highlighted while highlightTimer
                                // counts down.
                                if ((repaintFlags & 8) != 0 || highlightTimer >= 0) {
                                    int keys = actionInput;
                                    if (menuPhase == 3 && menuTimer > 300L || dialogText != "") {
                                        keys = 0;
                                    }
                                    int highlighted = 0;
                                    if (highlightTimer > 0) {
                                        highlighted = highlightedKey;
                                        highlightTimer--;
                                    }
                                    // A slot is highlighted when bit 1 << highlighted falls on its
                                    // mask: 0x10, 0x40, 4 and 0x100 for left, right, top and
                                    // bottom.
                                    Game.drawSlot(buffer, 85, 140, 4, (1 << highlighted & 0x10) != 0 ? 2 : 1, true);
                                    Game.drawSlot(buffer, 155, 140, 6, (1 << highlighted & 0x40) != 0 ? 2 : 1, true);
                                    Game.drawSlot(buffer, 120, 105, 2, (1 << highlighted & 4) != 0 ? 2 : 1, true);
                                    Game.drawSlot(buffer, 120, 175, 8, (1 << highlighted & 0x100) != 0 ? 2 : 1, true);
                                    Game.drawSlot(buffer, 120, 235, 0, (keys & 1) != 0 ? 2 : 1, true);
                                    drawCenteredLabel(buffer, 85, 150, getText(0, 364));
                                    drawCenteredLabel(buffer, 155, 150, getText(0, 365));
                                    drawCenteredLabel(buffer, 120, 115, getText(0, 366));
                                    drawCenteredLabel(buffer, 120, 185, getText(0, 367));
                                    drawCenteredLabel(buffer, 120, 245, getText(0, 368));
                                    // Price label shows 100 times the current speed level.
                                    drawCenteredLabel(buffer, 120, 256, formatMoney(100 * speedLevels[speedIndex]));
                                }
                                if (dialogText != "") {
                                    buffer.setColor(0);
                                    buffer.fillRect(0, 294, 240, 26);
                                    buffer.setColor(16711680);
                                    buffer.fillRect(0, 296, 240, 1);
                                    drawSoftKeys(buffer, 7, 84, 85);
                                }
                                // All region flags are consumed once the buffer is up to date.
                                repaintFlags = 0;
                                Sprite.restoreGraphics();
                                // Phase 0 is an entry phase: it requests a full redraw and moves
                                // to phase 3 with the menu timer and pending key reset.
                                if (menuPhase == 0) {
                                    repaintFlags |= 1;
                                    sprites[3].setPalette(0);
                                    repaintFlags |= 0xffff;
                                    menuTimer = 0L;
                                    pendingKey = -1;
                                    menuPhase = 3;
                                }
                                // Phase 3 draws the inventory contents into the buffer before the
                                // buffer reaches the screen.
                                if (menuPhase == 3) {
                                    Sprite.setGraphics(drawGraphics);
                                    Game.drawKeyPadPrompt(drawGraphics);
                                    Sprite.restoreGraphics();
                                }
                                gfx.setClip(0, 0, 240, 320);
                                gfx.drawImage(backBuffer, 0, 0, 0);
                                // When a dialog was showing and has now closed, a full redraw is
                                // requested to erase it.
                                int hadDialog = dialogText != "" ? 1 : 0;
                                stateTimer++;
                                if (!GameView.updateMessageBox()) {
                                    dialogText = "";
                                }
                                if (hadDialog != 0 && dialogText == "") {
                                    repaintFlags |= 0xffff;
                                }
                            }
                            break;
                        }
                    // Grid screen drawn with the menu font into the buffer, then the default font
                    // is restored.
                    case 16:
                        {
                            Graphics gfx = screenGraphics;
                            textFont = menuFont;
                            Sprite.setGraphics(drawGraphics);
                            drawWordSearch(drawGraphics);
                            Sprite.restoreGraphics();
                            textFont = defaultFont;
                            gfx.setClip(0, 0, 240, 320);
                            gfx.drawImage(backBuffer, 0, 0, 0);
                            // blinking corner brackets around the selected cell
                            if (frameIndex % 10 < 5) {
                                // Corner brackets blink on 5 of every 10 ticks around a 15x15 cell
                                // at (15 + col * 15 - 1, 30 + row * 15 - 1).
                                gfx.setColor(-51712);
                                int cornerX = 15 + cursorCol * 15 - 1;
                                int cornerY = 30 + cursorRow * 15 - 1;
                                gfx.drawLine(cornerX, cornerY, cornerX + 4, cornerY);
                                gfx.drawLine(cornerX, cornerY, cornerX, cornerY + 4);
                                gfx.drawLine(cornerX, cornerY + 8 + 1, cornerX, cornerY + 13 + 1);
                                gfx.drawLine(cornerX, cornerY + 13 + 1, cornerX + 4, cornerY + 13 + 1);
                                gfx.drawLine(cornerX + 8 + 1, cornerY, cornerX + 13 + 1, cornerY);
                                gfx.drawLine(cornerX + 13 + 1, cornerY, cornerX + 13 + 1, cornerY + 4);
                                gfx.drawLine(cornerX + 8 + 1, cornerY + 13 + 1, cornerX + 13 + 1, cornerY + 13 + 1);
                                gfx.drawLine(cornerX + 13 + 1, cornerY + 8 + 1, cornerX + 13 + 1, cornerY + 13 + 1);
                            }
                            // Phase 2 shows a notice box, with a page counter when the notice has
                            // several pages.
                            if (menuPhase == 2) {
                                gfx.setColor(-2613);
                                gfx.fillRect(15, 130, 210, 60);
                                gfx.setColor(0);
                                gfx.drawRect(15, 130, 210, 60);
                                String message;
                                if (hasLevelList) {
                                    message = new StringBuffer().append(getText(2, 68)).append(" ").append(levelIdx + 1)
                                            .append("/").append(levelSizes.length).toString();
                                } else {
                                    message = getText(2, 67);
                                }
                                short[] lines = textFont.wrapText(message, 200, 320);
                                textFont.drawWrappedText(message, lines, 120, 160, 0, 10, Graphics.HCENTER | Graphics.VCENTER);
                            }
                            if (menuPhase == 5) {
                                gfx.setColor(-2613);
                                gfx.fillRect(15, 130, 210, 60);
                                gfx.setColor(0);
                                gfx.drawRect(15, 130, 210, 60);
                                // Phase 5 shows the popup text three lines at a time from
                                // popupLine.
                                textFont.drawWrappedText(popupText, popupLines, 120, 160, popupLine, 3, Graphics.HCENTER | Graphics.VCENTER);
                            } else {
                                if (menuPhase == 1) {
                                    GameView.drawSoftKeys(gfx, 46, 7);
                                    break;
                                }
                                // Phases other than 1, 2 and 5 draw no soft keys.
                                if (menuPhase != 2) {
                                    break;
                                }
                                // On the last notice page different soft keys are shown.
                                if (levelIdx == levelSizes.length - 1) {
                                    GameView.drawSoftKeys(gfx, 7, 9);
                                    break;
                                }
                            }
                            GameView.drawSoftKeys(gfx, 7, 48);
                            break;
                        }
                    // Notice screen: the text is rendered into the buffer only when repaintFlags
                    // is set, then the buffer is copied to the screen every frame.
                    case 17:
                        {
                            // notice
                            Graphics gfx = screenGraphics;
                            if (repaintFlags != 0) {
                                Sprite.setGraphics(drawGraphics);
                                drawGraphics.setClip(0, 0, 240, 320);
                                drawGraphics.setColor(0);
                                drawGraphics.fillRect(0, 0, 240, 320);
                                // Mode above 0 switches to the alternate notice text.
                                int textId = noticeTextId;
                                if (noticeMode > 0) {
                                    textId = noticeAltTextId;
                                }
                                String notice = getText(0, textId);
                                short[] lines;
                                textLineCount = (lines = mainFont.wrapText(notice, 232, 320))[0];
                                // Shows 15 lines from scrollLine * 15, centred slightly right of
                                // the screen middle.
                                mainFont.drawWrappedText(notice, lines, 126, 160, scrollLine * 15, 15, Graphics.HCENTER | Graphics.VCENTER);
                                GameView.drawSoftKeys(drawGraphics, 7, 48);
                                repaintFlags = 0;
                                Sprite.restoreGraphics();
                            }
                            gfx.setClip(0, 0, 240, 320);
                            gfx.drawImage(backBuffer, 0, 0, 0);
                            break;
                        }
                    // Staff roll is drawn by its own method.
                    case 18:
                        drawStaffRoll(screenGraphics);
                        break;
                    default:
                        break;
                }
            } catch (Exception ignored) {}
            // Key codes 6 and 7 are passed to keyReleased after every painted frame, even when
            // drawing threw.
            keyReleased(6);
            keyReleased(7);
            // Emptied so the next frame's collectCells calls start from an empty list.
            activeCount = 0;
            // The Graphics from paint is valid only during this call, so the static reference is
            // cleared.
            screenGraphics = null;
            return;
        }
    }

    // Play, world, menu and message state that GameView (and Game) read and write.
    static int[] aboutMenu;
    static int[] creditsMenu;
    static int[] gameOverMenu;
    // The garage: no entries of its own, only its drawing and its exit (back).
    static int[] garageMenu = new int[]{7, 46, 47};
    static int[] instructionsMenu;
    static int[] languageMenu;
    static int[] missionMenu;
    static int[] noticeMenu;
    static int[] warningMenu;
    static int[] layout;
    static int visibleCount;
    static int pendingState;
    static boolean gamePaused;
    static boolean pausePressed;
    static boolean allUnlocked;
    static byte controlScheme;
    static int progress;
    static int currentProgress;
    static int[] factionProgress;
    static String briefingText;
    static boolean showTitle;
    static int drawState;
    static int[] lineOffsets;
    static int scrollPos;
    static int scrollLimit;
    static int lastRow;
    static int bufferRow;
    static Sprite hudFont;
    static Sprite currentFont;
    static Sprite smallFont;
    static Sprite labelFont;
    static Sprite ammoFont;
    static int labelY;
    static int iconFrame;
    static int arrowFrame;
    static int bobPhase;
    static int savedClipX;
    static int savedClipY;
    static int savedClipW;
    static int savedClipH;
    static Image mapImage;
    static Graphics mapGraphics;
    static int mapX;
    static int mapY;
    static int mapScale;
    static int lastScale;
    static int worldOffsetX;
    static int worldOffsetY;
    static int dirX;
    static int dirY;
    static int cameraMode;
    static int arenaX;
    static int arenaY;
    static int arenaW;
    static int arenaH;
    static int city;
    static int areaId;
    /**
     * Block map with eight blocks per row: entry gx + gy*8 gives, in its low five bits, the block
     * for that 32x32-cell area.
     *
     * Per-tile type; the low 5 bits pick the element used to index objectData, cellIndex and
     * cellSprites.
     *
     * 8 columns by 5 rows of minimap cells; the low five bits pick a 32x32 source tile laid out 8
     * per row in backBuffer.
     */
    static byte[] areaMap;
    /**
     * World origin of each area (areaX across, areaY down); collectCells subtracts it to find the
     * local cell, and adds areaY to an object's y to get its base y. Also added to the local tile
     * coordinates when tiles are drawn.
     */
    static int[] areaX;
    static int[] areaY;
    static int[] activeAreas;
    static int[] areaSpawnSets;
    static int defaultSpawnSet;
    static short[][] spawnPoints;
    static short[][] carSpawns;
    static short[][] parkedCars;
    static short[][] pedTable;
    static short[][] pickupTable;
    static short[][] markerPeds;
    static int[] carSprites;
    static int[] carTypeData;
    static int carTypeCount;
    static int carsSpawned;
    static int maxCars;
    static int maxPeds;
    static int[] pedHealth;
    static int spawnCounter;
    static int despawnTimer;
    static int[] despawnRange;
    /**
     * Four 2-bit values per byte, highest bits first, one per tile value: the tile's cost, which
     * also picks its palette slot in the overview that rebuildBackBuffer draws.
     */
    static byte[] tileCosts;
    /**
     * 1024 tile bytes per 32x32-cell block, indexed by column plus row times 32.
     */
    static byte[] tileGrid;
    static byte[] tileGridExtra;
    static byte[] regionCache;
    static Image[] tileImages;
    static Actor[] actorLists;
    static int[] layerHeads;
    static int[] layerCounts;
    static Actor[] slotActors;
    static int[] slotLinks;
    static int freeSlotHead;
    static int rowCount;
    static int poolSize;
    static short[] playerSpread;
    static short[] enemySpread;
    static Actor mountedActor;
    static Actor missionTarget;
    static Actor lastTarget;
    static boolean onFoot;
    static boolean inLevel;
    static boolean inCutscene;
    static boolean hidden;
    static boolean noPolice;
    static boolean policeVisible;
    static int[] policeCounts;
    static int policePressure;
    static int policeRatio;
    static int wantedLevel;
    static int wantedTimer;
    static int[] aggressionTable;
    static int aggression;
    static int[] weaponOdds;
    static int[][] weaponAmmo;
    static int[] ammoPacks;
    static int actionCooldown;
    static int chargeNeeded;
    static int charges;
    static boolean outOfCharges;
    static long lastHitTime;
    static long lastPickupTime;
    static int missionIndex;
    static int missionType;
    static int missionStep;
    static int missionValue;
    static int missionMax;
    static short[][] missionData;
    static byte[] missionFlags;
    static byte[] worldFlags;
    static int offeredMission;
    static boolean atMissionStart;
    static boolean showTimer;
    static int targetItem;
    static int progressValue;
    static boolean raceActive;
    static int raceState;
    static int raceTime;
    static int raceIndex;
    static int bestScore;
    static int playerRank;
    static byte[][] routes;
    static int routeIndex;
    static int routePos;
    static int routeDirection;
    static int zoneX;
    static int zoneY;
    static int zoneW;
    static int zoneH;
    static int prevZoneX;
    static int prevZoneY;
    static int prevZoneW;
    static int prevZoneH;
    static byte[][] scripts;
    static byte[] opLengths;
    static int scriptIndex;
    static int scriptPos;
    static int nextScript = -1;
    static int pendingEvent = -1;
    static boolean scriptRunning;
    static boolean scriptFinished;
    static int speakerSprite;
    static int speakerAnim;
    static int portraitSide;
    static int boxStep;
    static int messageCounter;
    static int messageLine;
    static int textOffset;
    static String wrappedText;
    static short[] lineBreaks;
    static int messageCount;
    static int queueTimer;
    static boolean promptChoice;
    static String promptTitle;
    static String promptYes;
    static String promptNo;
    static String promptExtra;
    static short[][] priceTable;
    static byte[] specialPrices;
    static byte[] marketPrices;
    static int[] cashRanges;
    static short[] sellPrices;
    static short[] buyPrices;
    static short[] buyBuffer;
    static int marketMode;
    static int lastCell;
    static long lastTime;
    static boolean buying;
    /**
     * Amount stepped by one each frame while a key is held in tradeStep 2. It is clamped at 0 and
     * at limits read from sellPrices or buyPrices.
     */
    static int tradeAmount;
    static int bonus;
    static boolean confirmPending;
    static int itemIndex;
    static int itemCount;
    static byte[] licenseWorld;
    static byte[] licenseMission;
    static byte[] stockWorld;
    static byte[] stockMission;
    static int credit;
    static int debt;
    static int dealPrice;
    static int dealText;
    static int dealerType;
    static boolean dealerOpen;
    static int dealerStock;
    static int dealerCash;
    static int[][] panels;
    static int palette;
    static int hintFlags;
}

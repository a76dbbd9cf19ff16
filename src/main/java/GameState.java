/*
 * Holds the game's shared state as static fields of a Canvas that is also a Runnable, fills fixed
 * tables for menus, directions, clipping and object pools in a static initializer, and loads
 * binary resource packs. loadPack reads one pack from the application's resources into one byte
 * array per entry and remembers its path, so a repeated request does nothing. Callers then pull
 * entries out one at a time with takeEntry, either directly or through readBytes, readShorts,
 * readByteArrays and readShortArrays, which decode length-prefixed byte and short data. Taking an
 * entry clears its slot, so each entry can be taken once per load.
 */
import com.samsung.util.AudioClip;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields are static, so every instance of this canvas and every thread sees the same single
 * copy of the state below.
 */
public final class GameState extends Canvas implements Runnable {
    /**
     * Path of the pack now held in resources, or null before the first load and after unloadPack;
     * loadPack checks requests against it to avoid reading the same pack twice.
     */
    private static String currentPackPath;
    /**
     * Entry count from the pack header; it is read from two bytes, so it ranges from 0 to 65535.
     */
    private static int resourceCount;
    /**
     * One slot per pack entry. A slot is null when its entry had no bytes, when it is the last
     * entry (whose offset only marks the end of the one before), or after takeEntry has handed it
     * out.
     */
    private static byte[][] resources;
    static Random random;
    public static int[] intBuffer;
    static int gameState;
    static byte[][] byteTable;
    static int nextState;
    static int stateTimer;
    /**
     * Twenty-three values, so valid indexes run from 0 to 22, and each value fits in a signed
     * byte.
     */
    private static byte[] stateDelays = new byte[] { 
        1, 40, 30, 30, 30, 30, 80, 70, 70, 70, 
        70, 70, 70, 55, 60, 60, 90, 90, 90, 90, 
        90, 90, 90 };
    private static int[] soundIds;
    private static long soundStartTime;
    /**
     * Starts at -1, as do pendingSound, lastSound and queuedSound. That value lies outside any
     * array index range.
     */
    private static int currentSound = -1;
    private static int soundLoops = 1;
    private static int soundVolume;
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
    static boolean paused;
    static boolean exitRequested = false;
    private static Sprite cursorObject;
    private static Layer currentScene;
    static Sprite playerObject;
    private static Sprite targetObject;
    static boolean hasTarget;
    static boolean targetLocked;
    /**
     * Fixed at 21 slots; objectCount is a separate counter and is not tied to this length by the
     * code shown.
     */
    static Sprite[] objects = new Sprite[21];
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
    static boolean soundOn = true;
    static boolean vibraOn = true;
    static boolean demoMode = false;
    static String version = "x.x.x";
    static String versionProperty = "MIDlet-Version";
    public static Cfont font = new Cfont();
    private static InputStream inputStream = null;
    static int[] textOffsets = new int[0];
    public static int textColor;
    public static int lineHeight;
    private static Image splashImage = null;
    private static Image logoImage = null;
    static int loadProgress;
    static int[][] tileMap;
    static int loadStep;
    static boolean loading = false;
    static int mapWidth;
    static int mapHeight;
    static int tileWidth;
    static int tileHeight;
    static int mapColumns;
    static Image bufferImage;
    static Graphics bufferGraphics;
    static int bufferX;
    static int bufferY;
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
    private static String messageText;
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
    static byte menuType;
    static int menuIndex;
    static int[] mainMenu;
    static int[] gameMenu;
    static int[] optionsMenu;
    static int[] soundMenu;
    static int[] controlsMenu;
    static int[] helpMenu;
    static int[] aboutMenu;
    static int[] pauseMenu;
    static int[] confirmMenu;
    static int[] exitMenu;
    static int[] saveMenu;
    static int[] loadMenu;
    static int[] difficultyMenu;
    static int[] languageMenu;
    static int[] resetMenu;
    static int[] gameMenuLayout;
    static int[] pauseMenuLayout;
    static int[] optionsLayout;
    static int[] shopMenu;
    static int[] shopLayout;
    static int[] statsMenu;
    static int[] statsLayout;
    static int[] resultMenu;
    static int[] resultLayout;
    static int[] upgradeMenu;
    static int[] upgradeLayout;
    static int[] buyMenu;
    static int[] buyLayout;
    static int[] sellMenu;
    static int[] tradeMenu;
    static int[] tradeLayout;
    static int[] questMenu;
    static int[] questLayout;
    static int[] questBox;
    static int[] infoLayout;
    static int[] infoMenu;
    static int[] mapMenu;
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
     * menuStackIndex, menuStack, menuLayoutStack and menuStackScroll are parallel eight-slot
     * arrays, so no more than eight levels can be stored.
     */
    static int[] menuStackIndex;
    static int[][] menuStack;
    static int[][] menuLayoutStack;
    static int[] menuStackScroll;
    /**
     * Starts at -1, one below the first stack slot, so the first level pushed would go into slot
     * 0.
     */
    static int menuDepth;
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
    static short[][] animFrames;
    static short[][] animOffsets;
    static short[][] animTimings;
    static short[][] frameModules;
    static short[][] moduleRects;
    static short[][] frameBounds;
    static short[][] collisionBoxes;
    static short[][] attackBoxes;
    static byte[][] animFlags;
    static byte[][] frameFlags;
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
    static byte difficulty;
    static byte lives;
    static boolean levelComplete;
    static int[][] playerStats;
    static short levelTime;
    static byte bonusType;
    static byte bonusCount;
    static byte[] playerFlags;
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
    static int[] throwTarget;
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
    static int shakeX;
    static int shakeY;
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
    static Layer hudScene;
    static Layer mapScene;
    static Sprite hudPanel;
    static Sprite hudIcon;
    static Sprite hudBar;
    static Sprite hudCursor;
    static Sprite hudArrow;
    static Sprite hudFrame;
    static Sprite hudButton;
    static Sprite hudBadge;
    static String[] highScoreNames;
    static int[] highScores;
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
    static byte[] slotItems;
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
    static final byte[] spawnTypes;
    static Actor[] spawnedActors;
    static final Actor[] bossActors;
    static final int[] bossHealth;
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
    public static byte[] savedSettings;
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
    static String hintText;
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
    static final byte[] levelStars;
    static byte[] trophyProgress;
    static byte[] trophyGoals;
    static byte[] trophyTypes;
    static byte[] trophyLevels;
    private static int[] trophyValues;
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
    private static int[] recordHolder;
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
    public static short[] soundData;
    static long touchTime;
    static byte[] tileTypes;
    static byte[] tileFlags;
    static byte[] tileAnim;
    static byte[] tileLayers;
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
    static final int[] lightTable;
    static final Actor[] projectiles;
    static final int[] sinTable;
    static Sprite projectileSprite;
    static byte[] projectileTypes;
    static byte[] projectileFrames;
    static byte[] projectileOwners;
    static byte[] projectileDamage;
    static int[] waypointsX;
    static int[] waypointsY;
    private static String[][] textTables;
    private static short[][] textIndexes;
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
    private static byte[] charWidths;
    static int[][] charRects;
    static short[][] wrappedLines;
    private static int lineCount;
    private static int[] lineStarts;
    private static int[] lineBuffer;
    static int lineIndex;
    static int[] lineMargins;

    static {
        // Final statics such as packPaths, scoreRewards, actorPool and sinTable get their only
        // values here, and the JVM runs this block once when the class is initialized, before any
        // of them can be read.
        int[] translucentColors = {1342177480, 1644167368, 1560281288, 2130706632};
        bufferX = -1;
        bufferY = -1;
        tileSize = 32;
        lastTileX = -1;
        directionFlags = new byte[8];
        mapDirty = false;
        // Together with directionY this lists the eight neighbours of a cell in a ring: (-1,-1),
        // (-1,0), (-1,1), (0,1), (1,1), (1,0), (1,-1), (0,-1). Each step moves to a neighbour next
        // to the previous one, and index 7 wraps back next to index 0.
        directionX = new int[]{-1, -1, -1, 0, 1, 1, 1, 0};
        directionY = new int[]{-1, 0, 1, 1, 1, 0, -1, -1};
        shaking = false;
        messageSpeeds = new int[]{3, 4, 6};
        selectedItem = -1;
        hoverItem = -1;
        // Menu tables are plain int arrays. Many of them end with the pair 46, 47, and some have a
        // layout table beside them made of groups of three ints.
        mainMenu = new int[]{2, 4, 3, 7, 47};
        gameMenu = new int[]{7, 8, 131081, 10, 12, 13, 14, 15, 7, 47};
        optionsMenu = new int[]{10, 32, 33, 46, 47};
        soundMenu = new int[]{26, 28, 27, 46, 47};
        controlsMenu = new int[]{12, 34, 35, 36, 46, 47};
        helpMenu = new int[]{7, 37, 38, 39, 40, 46, 47};
        aboutMenu = new int[]{29, 31, 30, 46, 47};
        pauseMenu = new int[]{7, 79, 17, 80, 12, 81, 83, 13, 82, 15, 46, 47};
        confirmMenu = new int[]{380, 382, 381, 46, 47};
        exitMenu = new int[]{383, 385, 384, 7, 47};
        saveMenu = new int[]{386, 387, 388, 46, 47};
        loadMenu = new int[]{88, 18, 19, 46, 47};
        difficultyMenu = new int[]{20, 22, 21, 46, 47};
        languageMenu = new int[]{172, 173, 174, 46, 47};
        resetMenu = new int[]{23, 25, 24, 46, 47};
        // Twenty-seven ints, so nine groups of three, each group being 120, -1, 17.
        gameMenuLayout = new int[]{120, -1, 17, 120, -1, 17, 120, -1, 17, 120, -1, 17, 120, -1, 17, 120, -1, 17, 120,
                -1, 17, 120, -1, 17, 120, -1, 17};
        // Forty-eight ints, so sixteen groups of 120, -1, 3, which is more groups than pauseMenu
        // has entries (twelve).
        pauseMenuLayout = new int[]{120, -1, 3, 120, -1, 3, 120, -1, 3, 120, -1, 3, 120, -1, 3, 120, -1, 3, 120, -1,
                3, 120, -1, 3, 120, -1, 3, 120, -1, 3, 120, -1, 3, 120, -1, 3, 120, -1, 3, 120, -1, 3, 120, -1, 3, 120,
                -1, 3};
        optionsLayout = new int[]{120, 156, 3, 120, 206, 3, 120, 228, 3};
        shopMenu = new int[]{7, 196, 197, 198, 199, 200, 201, 46, 47};
        // Eight groups of three. The second value steps by 22 from 111 to 221, and the first and
        // last groups use -1 there instead.
        shopLayout = new int[]{7, -1, 6, 7, 111, 6, 7, 133, 6, 7, 155, 6, 7, 177, 6, 7, 199, 6, 7, 221, 6, 7, -1, 6};
        statsMenu = new int[]{7, 162, 163, 164, 165, 166, 167, 168, 45, 47};
        // Eight groups again. After the first group, the second value climbs in steps of 22 from
        // 111 to 243.
        statsLayout = new int[]{25, -1, 6, 25, 111, 3, 25, 133, 3, 25, 155, 3, 25, 177, 3, 25, 199, 3, 25, 221, 3,
                25, 243, 3};
        resultMenu = new int[]{7, 237, 46, 47};
        resultLayout = new int[]{59, -1, 3, 59, 140, 3};
        upgradeMenu = new int[]{249, 251, 250, 46, 47};
        upgradeLayout = new int[]{120, 112, 17, 120, 192, 3, 120, 214, 3};
        buyMenu = new int[]{264, 266, 265, 46, 47};
        buyLayout = new int[]{120, 112, 17, 120, 172, 3, 120, 194, 3};
        sellMenu = new int[]{261, 263, 262, 46, 47};
        tradeMenu = new int[]{259, 263, 262, 46, 47};
        tradeLayout = new int[]{120, 100, 17, 120, 203, 3, 120, 220, 3};
        questMenu = new int[]{255, 256, 257, 46, 47};
        questLayout = new int[]{120, 100, 17, 120, 162, 3, 120, 180, 3};
        questBox = new int[]{217, 104, 7, 7};
        infoLayout = new int[]{120, 100, 17, 120, 207, 3};
        infoMenu = new int[]{252, 253, 254, 46, 47};
        mapMenu = new int[]{132, 134, 133, 7, 47};
        worldMenu = new int[]{267, 269, 268, 7, 47};
        menuSelection = -1;
        // The four stack arrays get eight slots each here, which sets the eight-level limit that
        // menuDepth indexes into.
        menuStackIndex = new int[8];
        menuStack = new int[8][];
        menuLayoutStack = new int[8][];
        menuStackScroll = new int[8];
        menuDepth = -1;
        packPaths = new String[]{"/d", "/i", "/j", "/k", "/l", "/m", "/p"};
        // The values line up one by one with packPaths, for example the fifth path pairs with 2
        // and the sixth with 7.
        packSizes = new int[]{4, 2, 1, 4, 2, 7, 2};
        scoreRewards = new short[]{1000, 1500, 2500, 5000, 10000};
        int[] itemOrder = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 11};
        activeActor = null;
        focusActor = null;
        playerStats = new int[2][5];
        playerFlags = new byte[2];
        grabbedActor = null;
        throwTarget = new int[2];
        actionTarget = -1;
        // The pairs are (-256,-256), (256,-256), (-256,256) and (256,256): the four corners of a
        // square reaching 256 units from its centre on each axis.
        cornerOffsets = new int[]{-256, -256, 256, -256, -256, 256, 256, 256};
        cornerX = new int[4];
        cornerY = new int[4];
        cornerTiles = new int[4];
        effectIndex = -1;
        highScoreNames = new String[5];
        highScores = new int[5];
        nameEntry = false;
        canvasHeight = 320;
        slotItems = new byte[7];
        slotCounts = new byte[7];
        shopStock = new short[3][15];
        shopPrices = new short[14];
        dialogIndex = -1;
        dialogLine = -1;
        spawnTypes = new byte[4];
        spawnedActors = new Actor[4];
        bossActors = new Actor[3];
        bossHealth = new int[3];
        bossAlive = true;
        bossMinion = null;
        minions = new Actor[3];
        savedSettings = new byte[3];
        titleText = "";
        subtitleText = "";
        footerText = "";
        hintText = "";
        hintVisible = false;
        mapSelection = -1;
        levelStars = new byte[15];
        trophyProgress = new byte[11];
        trophyGoals = new byte[11];
        trophyTypes = new byte[11];
        trophyLevels = new byte[11];
        trophyValues = new int[11];
        trophyShown = -1;
        trophyQueued = -1;
        recordHolder = new int[1];
        actorPool = new Actor[48];
        enemies = new Actor[5];
        enemyTimers = new int[5];
        enemyLimits = new int[2];
        lightTable = new int[96];
        projectiles = new Actor[16];
        sinTable = new int[64];
        waypointsX = null;
        waypointsY = null;
        textTables = new String[3][];
        textIndexes = new short[3][];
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
        // 191 width entries, so any index passed in must be between 0 and 190.
        charWidths = new byte[191];
        // lineStarts holds up to 50 positions and lineBuffer up to 500 ints; both sizes are fixed
        // here and never grown in the code shown.
        lineStarts = new int[50];
        lineBuffer = new int[500];
        lineMargins = new int[4];
    }

    // rect holds {left, top, right, bottom}
    private static boolean rectOverlaps(int[] rect, int left, int top, int right, int bottom) {
        // All four tests are strict, so rectangles that only share an edge do not count. For
        // example, rect {0,0,10,10} against left 10 fails rect[2] > 10 and returns false.
        if (rect[0] < right && rect[2] > left && rect[1] < bottom && rect[3] > top) {
            return true;
        }
        return false;
    }

    // Pack layout: 16-bit entry count, 32-bit little-endian offsets, then the entry data
    static void loadPack(String path) {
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
            unloadPack();

            currentPackPath = requested;
            try {
                InputStream inputstream;
                // The count is little-endian. Header bytes 0x03, 0x00 give 3 + (0 << 8) = 3
                // entries.
                resourceCount = (inputstream = "a".getClass().getResourceAsStream(
                        requested)).read() & 0xff;
                resourceCount += (inputstream.read() & 0xff) << 8;
                int[] offsets = new int[resourceCount];
                // Each offset is four bytes with the lowest byte first, so bytes 0x10, 0x00, 0x00,
                // 0x00 give 16.
                for (int entry = 0; entry < resourceCount; entry++) {
                    offsets[entry] = inputstream.read() & 0xff;
                    offsets[entry] += (inputstream.read() & 0xff) << 8;
                    offsets[entry] += (inputstream.read() & 0xff) << 16;
                    offsets[entry] += (inputstream.read() & 0xff) << 24;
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
                            inputstream.read(resources[entry]);
                        } else {
                            // This branch keeps the stream in step with the offsets when an entry
                            // is not kept, so the next entry still starts at the right byte.
                            inputstream.skip(size);
                        }
                    }
                }
                inputstream.close();
            } catch (Exception exception) {
            }
            // Requests collection of the previous pack's arrays and the temporary offset table
            // now, rather than at some later point while the game runs.
            System.gc();
        }
    }

    /**
     * Clears the path as well as the data, so the next loadPack reads its pack again whatever path
     * it is given. Until then resources is null, so takeEntry must not be called.
     */
    static void unloadPack() {
        currentPackPath = null;
        resources = null;
        resourceCount = 0;
        System.gc();
    }

    // Hands out a loaded entry and drops the pack's reference to it
    static byte[] takeEntry(int index) {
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
        byte[] result = new byte[length = (data = takeEntry(index))[0] & 0xff];
        System.arraycopy(data, 1, result, 0, length);
        return result;
    }

    static short[] readShorts(int index) {
        int count;
        byte[] data;
        // Java bytes are signed, so counts from 128 to 255 arrive negative. Adding 256 restores
        // them, so -56 becomes 200.
        if ((count = (data = takeEntry(13))[0]) < 0) {
            count += 256;
        }

        // Decoding starts at offset 1, just past the count byte.
        return toShorts(data, 1, count);
    }

    static byte[][] readByteArrays(int index) {
        int position = 0;

        byte[] data = takeEntry(index);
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

    static short[][] readShortArrays(int index) {
        int position = 0;

        byte[] data = takeEntry(index);
        // The layout matches readByteArrays, except that each array's length counts shorts rather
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
}

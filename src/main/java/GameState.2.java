/*
 * A full-screen canvas that runs the whole game loop on its own thread and holds shared game state
 * in static fields. Key callbacks only set buffers. Each frame, run folds those buffers into held,
 * newly pressed and newly released masks, then dispatches on screenId to that screen's update
 * code, which may call Game and GameView. It then starts at most one queued sound through
 * AudioClip, repaints, and sleeps until about 111 ms have passed since the frame began. Helpers
 * decode little-endian shorts and ints from resource chunks and supply lookup-table trigonometry,
 * integer square roots and number formatting.
 */
import com.samsung.util.AudioClip;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameState extends Canvas implements Runnable {
    private static byte[][] chunks;
    /**
     * Seeded from the clock during the first loading frame; randomInRange needs it set before it
     * is called.
     */
    static Random random;
    /**
     * Indexed through sinLookup with angle & 255, so it holds one full turn in 256 steps. It is
     * filled once from chunk 0 of resource "/a".
     */
    public static int[] trigTable;
    /**
     * Cycled 0→1→2→3→0 by cycleSoundMode. At 0, requestSound ignores every request, and it sets
     * the pan passed to clip.play.
     */
    static int savedLevel;
    /**
     * One slot per sound id (20 slots), allocated on first loadSound; slot 19 is never filled.
     */
    static byte[][] soundData;
    static int lowSoundIndex;
    /**
     * Id of the sound whose clip is held in audioClip, or -1 after a stop or a new request.
     */
    static int currentSound;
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
    private static long soundStartTime = 0L;
    /**
     * Id last passed to clip.play, used with soundStartTime to tell whether it is still within its
     * estimated duration.
     */
    private static int playingSound = -1;
    private static int soundVolume = 1;
    private static int soundPan;
    private static AudioClip audioClip = null;
    /**
     * Checked by the loop before requestedSound, so when both are set it wins and the other waits
     * a frame.
     */
    private static int nextSound = -1;
    private static int requestedSound = -1;
    /**
     * When not -1 and the canvas is not paused, the loop moves it into nextSound and resets it.
     */
    private static int lastState = -1;
    /**
     * Cleared at the start of each frame and set just before repaint, so it is true only while the
     * frame is being painted.
     */
    private static boolean paintPending;
    static boolean paused = false;
    /**
     * Bits of keys held after this frame's buffers are folded in; each key maps to one bit through
     * keyToMask.
     */
    static int inputBits;
    /**
     * Bits that went from up to down this frame; menus react to these so that holding a key acts
     * only once.
     */
    static int actionInput;
    /**
     * Bits that went from down to up this frame.
     */
    private static int actionFlag;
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
    private static Sprite bgRenderer;
    static Sprite backgroundSprite;
    private static Sprite fontLarge;
    static boolean completed;
    static Sprite[] spriteSheets = new Sprite[21];
    static int scrollX;
    static int lives;
    static int bonusCount;
    public static long lastFrameTime;
    public static boolean gameOver = false;
    public static Graphics screenGraphics;
    static Graphics screenGraphics2 = null;
    private static boolean isPaused2 = false;
    static boolean inputConsumed = false;
    static long currentTime;
    static long frameDelta;
    static long elapsedTicks;
    static int dirtyFlag;
    static int hoverIndex;
    /**
     * True until the main menu (menuLayoutB) is shown on its first frame. It decides which menu
     * the loader ends in and whether the loader clears the screen.
     */
    static boolean showLoadingScreen = true;
    /**
     * Replaced by the MIDlet-Version application property on the first loading frame.
     */
    static String appVersion = "x.x.x";
    static String midletVersionKey = "MIDlet-Version";
    static int[] pendingIds = new int[0];
    public static int rng;
    private static Image logoImage = null;
    static int shakeOffset;
    static int cameraX2;
    static int cameraY2;
    static Image backgroundImage;
    static int animPhase;
    private static int animLimit;
    static int[] menuLayoutA;
    static int[] menuLayoutB;
    static int[] menuItems;
    static int[] menuSizes;
    static int[] menuSizesB;
    /**
     * Slot array of the menu being shown. The cursor visits only indices 1 to length-3, skips
     * slots with any of bits 655360, and the confirm key ignores slots with bit 65536.
     */
    static int[] activeSlots;
    static int focusIndex;
    /**
     * Focus index before the last cursor move, or -1 when the focus did not change.
     */
    static int itemPrevCursor;
    static int itemCount;
    static boolean wrapItems;
    static boolean rightAlignMode;
    /**
     * Values 1 and 2 turn off up/down focus moves; 2 makes held left/right keys change
     * scrollSpeed.
     */
    static int editMode;
    static int editState;
    static int[][] spriteFrames;
    static int pendingScreen;
    static boolean menuMode;
    static int lastAction;
    static int lastTouch;
    static boolean[] unlockedLevels;
    static short[] levelLayout;
    static short[] levelFlags;
    static byte characterIndex;
    static int[] cashTotals;
    static byte[] tileMap;
    static int[] ammoCounts;
    static byte[] enemyData;
    static byte[] ammoBonus;
    static short[] animFrames;
    static short[] animDurations;
    static short[] animOffsets;
    static short[] animTable;
    static Sprite bannerSprite;
    public static int emptyMarker;
    static short[] hitBoxes;
    /**
     * Amount stepped by one each frame while a key is held in editMode 2. It is clamped at 0 and
     * at limits read from jumpTable or fallTable.
     */
    static int scrollSpeed;
    static short[] gravityTable;
    static short[] jumpTable;
    static short[] fallTable;
    static boolean isPaused;
    static int bonusValue;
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
    static byte[] storyText;
    static byte[] helpText;
    public static int[] paletteB;
    public static Graphics drawGraphics;
    static int focusedItem;
    static int focusedItemPrev;
    static int loadStage;
    static int[] palette;
    static int[] shadowList;
    /**
     * Row chosen on list screen 10, clamped to 0..listCapacity-1.
     */
    private static int listCursor;
    private static int listCapacity;
    private static int listMode;
    /**
     * Frames since the current screen began. The loader runs one step per value, and menus set it
     * to restart their own timing.
     */
    static int frameIndex;
    /**
     * Chooses which branch of run's switch runs each frame. A value with no case, such as the -1
     * set by leaveGame, updates nothing.
     */
    static int screenId;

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
    private static short[] readShorts(byte[] bytes, int pos, int count) {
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
    static int randomInRange(int min, int max) {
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
    static int cosLookup(int angle) {
        return sinLookup(64 - angle);
    }

    static int sinLookup(int angle) {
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
        String chr = "";
        int tmp = value > 0 ? value : -value;
        int digits = 0;
        // Counts the digits first, so the loop below knows when the last digit has been written;
        // for 0 the count is 0.
        while (tmp > 0) {
            ++digits;
            tmp /= 10;
        }
        tmp = value > 0 ? value : -value;
        for (int i = 0; i < digits; ++i) {
            chr = (tmp % 10) + chr;
            tmp /= 10;
            // A dot goes in after every third digit only while more digits remain, so 123 gets no
            // leading dot.
            if (i % 3 != 2 || tmp <= 0) continue;
            chr = "." + chr;
        }
        if (value < 0) {
            chr = "-" + chr;
        } else if (value == 0) {
            // Zero has no digits, so the loop adds nothing and the single "0" comes from here.
            chr = "0" + chr;
        }
        return chr;
    }

    /**
     * The sign follows the symbol, so -5 gives "$-5".
     */
    public static String formatDollars(int value) {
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
     * savedLevel is 0.
     */
    static void requestSound(int requested) {
        byte priority = soundPriorities[requested];
        int soundIdx = requested;
        if (savedLevel != 0) {
            try {
                byte effectivePriority = priority > 0 ? priority : soundPriorities[soundIdx];
                // Drops the request when a sound is loaded and still within its estimated duration
                // and either the request ranks below it or it is the same sound already playing.
                if (currentSound >= 0 && (effectivePriority > soundPriorities[currentSound] || soundIdx == playingSound)
                        && playingSound > -1 && System.currentTimeMillis() - soundStartTime < soundDurations[playingSound]) {
                    return;
                }
                requestedSound = soundIdx;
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
     * (when menuMode is set) or sound 0 while the menuItems menu is shown.
     */
    static void cycleSoundMode() {
        savedLevel = (savedLevel + 1) % 4;
        GameState.stopSoundIf(255);
        if (savedLevel == 0) {
            return;
        }
        if (activeSlots == menuItems) {
            if (menuMode) {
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
        if (isPaused2) {
            isPaused2 = false;
            Display.getDisplay(GloftAMGA.instance).setCurrent(this);
        }
        this.repaint();
    }

    /**
     * Makes run skip everything after the clock update and yield, including the frame sleep, until
     * onResume clears it.
     */
    public final void onPause() {
        isPaused2 = true;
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
     * Loops until paused becomes true, then stops all sound and destroys the MIDlet. Any exception
     * inside a frame is swallowed, so one failure skips the rest of that frame but not the game.
     */
    public final void run() {
        GameState.setScreenMode(0);
        super.setFullScreenMode(true);
        currentTime = System.currentTimeMillis();
        while (!paused) {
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
                if (isPaused2) continue;
                int prevInput = GameState.inputBits;
                // Folds buffered input: released keys are dropped and pressed ones added. For
                // example, with prev 0100, down 0010 and up 0100, the result is 0010, actionInput
                // is 0010 and actionFlag is 0100.
                GameState.inputBits = GameState.inputBits & ~GameState.keysUpBuffer | GameState.keysDownBuffer;
                // A key pressed and released within the same frame keeps its release bit, so it
                // shows as held for one frame and is released on the next.
                GameState.keysUpBuffer &= GameState.keysDownBuffer;
                GameState.keysDownBuffer = 0;
                GameState.actionInput = GameState.inputBits & ~prevInput;
                GameState.actionFlag = prevInput & ~GameState.inputBits;
                paintPending = false;
                GameState.frameIndex++;
                // elapsedTicks follows frameIndex only when neither menuMode nor isPaused is set.
                if (!menuMode && !isPaused) {
                    elapsedTicks = GameState.frameIndex;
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
                                    appVersion = ((MIDlet)GloftAMGA.instance).getAppProperty(midletVersionKey);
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
                                        palette = intData[3];
                                        stringTable = textData[0];
                                        dialogText2 = textData[1];
                                        enemyData = textData[2];
                                        ammoBonus = textData[3];
                                        unlockedLevels = new boolean[21];
                                        Actor.frameFlags = textData[4];
                                        tileMap = textData[5];
                                        waveData = textData[6];
                                        musicData = textData[7];
                                        cutsceneData = textData[8];
                                        menuText = textData[9];
                                        hintText = textData[10];
                                        creditsText = textData[11];
                                        storyText = textData[12];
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
                            // The loader ends after frame 7. The first run goes to menu A with
                            // sound mode 0; later runs sync the save and go to menu B.
                            if (frameIndex <= 7) break;
                            if (showLoadingScreen) {
                                GameState.syncSaveRecord(false);
                                savedLevel = 0;
                                GameState.setScreenMode(3);
                                GameView.enterScreen(menuLayoutA, 2, menuSizesB);
                                break;
                            }
                            GameState.syncSaveRecord(true);
                            if (inMenu) {
                                GameState.setScreenMode(3);
                                GameView.enterScreen(menuLayoutB, 1, menuSizes);
                                GameView.drawMenu();
                                GameView.clearScreen();
                                break;
                            }
                            GameState.setScreenMode(3);
                            GameView.enterScreen(menuLayoutB, 1, menuSizes);
                            break;
                        }
                        case 2: {
                            // Waits for a newly pressed key in bits 16416, which keyToMask gives
                            // for key code 5 and key '5'.
                            if ((GameState.actionInput & 16416) == 0) break;
                            GameState.setScreenMode(3);
                            GameView.setScreen(menuLayoutB, menuSizes);
                            break;
                        }
                        case 3: {
                            // When set, the focus is passed through GameView.resolveFlags and the
                            // previous-focus marker is cleared.
                            if (inputConsumed) {
                                focusIndex = GameView.resolveFlags(activeSlots, focusIndex);
                                itemPrevCursor = -1;
                            }
                            // The first frame of menu B clears showLoadingScreen, so later loader
                            // runs take the menu B branch.
                            if (frameIndex == 1 && activeSlots == menuLayoutB) {
                                showLoadingScreen = false;
                            }
                            // While editState is set, any newly pressed key closes it. frameIndex
                            // becomes -1 so the next frame counts from 0.
                            if (editState >= 0) {
                                if (GameState.actionInput == 0) break;
                                editState = -1;
                                frameIndex = -1;
                                break;
                            }
                            if (itemCount > 0) {
                                if (!wrapItems && editMode != 1 && editMode != 2) {
                                    // Bits 1028 come from key code 1 or key '2'. The focus steps
                                    // back, jumping to length-3 once it reaches 0, and skips slots
                                    // with bits 655360. For example, with 6 slots, focus 1 moves
                                    // to 3.
                                    if ((GameState.actionInput & 1028) != 0) {
                                        frameIndex = 2;
                                        itemPrevCursor = focusIndex;
                                        hoverIndex = 1;
                                        do {
                                            --focusIndex;
                                            if (focusIndex > 0) continue;
                                            focusIndex = activeSlots.length - 3;
                                        } while ((activeSlots[focusIndex] & 655360) != 0);
                                        // If the search comes back to the same slot, only one slot
                                        // is selectable, so no previous focus is kept.
                                        if (itemPrevCursor == focusIndex) {
                                            itemPrevCursor = -1;
                                        }
                                    } else if ((GameState.actionInput & 2304) != 0) {
                                        frameIndex = 2;
                                        itemPrevCursor = focusIndex;
                                        hoverIndex = 1;
                                        do {
                                            // Bits 2304 come from key code 2 or key '8'. The focus
                                            // steps forward, wrapping from past length-3 back to
                                            // 1.
                                            if (++focusIndex <= activeSlots.length - 3) continue;
                                            focusIndex = 1;
                                        } while ((activeSlots[focusIndex] & 655360) != 0);
                                        if (itemPrevCursor == focusIndex) {
                                            itemPrevCursor = -1;
                                        }
                                    }
                                } else if (editMode == 2) {
                                    // Uses held bits rather than new presses, so the value changes
                                    // once per frame while the key is down; bits 4112 come from
                                    // key code 3 or '4'.
                                    if ((GameState.inputBits & 4112) != 0) {
                                        --scrollSpeed;
                                        if (scrollSpeed < 0) {
                                            scrollSpeed = 0;
                                        }
                                    }
                                    if ((GameState.inputBits & 8256) != 0) {
                                        ++scrollSpeed;
                                        if (rightAlignMode) {
                                            // Tables are read in pairs at (focusIndex-1)*2, since
                                            // subtraction binds tighter than the shift. In this
                                            // mode the value may not exceed the pair's second
                                            // entry, and value times first entry may not exceed
                                            // cashTotals[characterIndex] + bonusValue; an
                                            // overshoot undoes the step.
                                            if (scrollSpeed > jumpTable[(focusIndex - 1 << 1) + 1] || scrollSpeed * jumpTable[focusIndex - 1 << 1] > cashTotals[characterIndex] + bonusValue) {
                                                --scrollSpeed;
                                            }
                                        } else if (scrollSpeed > fallTable[(focusIndex - 1 << 1) + 1] || scrollSpeed * fallTable[focusIndex - 1 << 1] > jumpTable[14]) {
                                            --scrollSpeed;
                                        }
                                    }
                                } else {
                                    // Left or right (bits 4112 or 8256) switches rightAlignMode,
                                    // but only when wrapItems is set or the matching table's count
                                    // entry is non-zero. dirtyFlag marks the change.
                                    if ((GameState.actionInput & 4112) != 0 && (wrapItems || jumpTable[(focusIndex - 1 << 1) + 1] > 0)) {
                                        rightAlignMode = true;
                                        dirtyFlag = 1;
                                    }
                                    if ((GameState.actionInput & 8256) != 0 && (wrapItems || fallTable[(focusIndex - 1 << 1) + 1] != 0)) {
                                        rightAlignMode = false;
                                        dirtyFlag = 1;
                                    }
                                }
                            }
                            // Bits 4227072 include key code 7 and run lastAction; bits 8454144
                            // include key code 6 and run the focused slot. A value of 7 in
                            // lastAction or lastTouch turns the key off.
                            if ((GameState.actionInput & 4227072) != 0) {
                                if (lastAction == 7) break;
                                GameView.handleCommand(lastAction);
                                break;
                            }
                            if ((GameState.actionInput & 8454144) != 0) {
                                if (lastTouch == 7) break;
                                GameView.handleCommand(activeSlots[focusIndex]);
                                break;
                            }
                            // Confirm runs the focused slot unless the slot has bit 65536 or the
                            // menu has no items.
                            if ((GameState.actionInput & 16416) == 0 || (activeSlots[focusIndex] & 65536) != 0 || itemCount <= 0) break;
                            GameView.handleCommand(activeSlots[focusIndex]);
                            break;
                        }
                        case 4: {
                            Game.updatePlay();
                            break;
                        }
                        case 5: {
                            Game.updatePlayEnd();
                            break;
                        }
                        case 9: {
                            // Outside inMenu, the key in bits 4227072 frees the text cache and
                            // returns to the previous state. Inside inMenu, the key in bits
                            // 8454144 instead resets to menu B.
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
                            GameState.setScreenMode(3);
                            GameView.setScreen(menuLayoutB, menuSizes);
                            break;
                        }
                        case 10: {
                            if ((GameState.actionInput & 1028) != 0) {
                                dirtyFlag = hoverIndex = -1;
                                // The list cursor is clamped rather than wrapped, so it stops at
                                // the first and last rows.
                                if (--listCursor < 0) {
                                    listCursor = 0;
                                }
                            }
                            if ((GameState.actionInput & 2304) != 0) {
                                dirtyFlag = hoverIndex = -1;
                                if (++listCursor >= listCapacity) {
                                    listCursor = listCapacity - 1;
                                }
                            }
                            if ((GameState.actionInput & 4227072) != 0) {
                                // In menuMode, the markers are reset and the screen is redrawn
                                // before the state is popped.
                                if (menuMode) {
                                    emptyMarker = -1;
                                    focusedItem = -1;
                                    focusedItemPrev = -1;
                                    GameState.drawScreen();
                                }
                                GameState.requestSound(4);
                                dirtyFlag = hoverIndex = -1;
                                GameView.popState();
                            }
                            // With listMode 0, the hover highlight is cleared every frame.
                            if (listMode != 0) break;
                            hoverIndex = -1;
                            break;
                        }
                        case 12: {
                            Game.updateShop();
                            break;
                        }
                        case 13: {
                            // On a consumed input, emptyMarker is set to 65280 until the back key
                            // pops this screen.
                            if (inputConsumed) {
                                emptyMarker = 65280;
                            }
                            if ((GameState.actionInput & 4227072) == 0) break;
                            loadStage = 1;
                            GameState.requestSound(4);
                            GameView.popState();
                            emptyMarker = -1;
                            focusedItem = -1;
                            focusedItemPrev = -1;
                            GameState.drawScreen();
                            break;
                        }
                        case 14: {
                            if ((GameState.actionInput & 4227072) != 0) {
                                GameState.requestSound(4);
                                GameView.popState();
                            }
                            // Confirm advances animPhase up to (animLimit-1)/15. For example,
                            // animLimit 46 stops it at 3.
                            if ((GameState.actionInput & 16416) == 0 || animPhase >= (animLimit - 1) / 15) break;
                            ++animPhase;
                            break;
                        }
                        case 15: {
                            Game.updateSelection();
                            break;
                        }
                        case 16: {
                            updateGame();
                            break;
                        }
                        case 17: {
                            tickRound();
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
                if (lastState != -1 && !isPaused2) {
                    nextSound = lastState;
                    lastState = -1;
                }
                // At most one sound starts per frame, with nextSound taking precedence over
                // requestedSound.
                int tryNext = -1;
                if (nextSound != -1) {
                    tryNext = nextSound;
                    nextSound = -1;
                } else if (requestedSound != -1) {
                    tryNext = requestedSound;
                    requestedSound = -1;
                }
                if (tryNext != -1) {
                    int dat = tryNext;
                    int type = 0;
                    AudioClip clip = audioClip;
                    int prev = currentSound;
                    try {
                        // A new clip is built only when the id differs from the loaded one;
                        // otherwise the existing clip is replayed from the start.
                        if (prev != dat) {
                            GameState.stopSoundIf(2);
                            // MIDI data starts with the "MThd" header
                            if ((char)GameState.soundData[dat][0] == 'M' && (char)GameState.soundData[dat][1] == 'T' && (char)GameState.soundData[dat][2] == 'h' && (char)GameState.soundData[dat][3] == 'd') {
                                // Data with the MIDI header gets AudioClip type 3, and other data
                                // type 1.
                                type = 1;
                            }
                            if (clip != null) {
                                clip.stop();
                                // The old clip is stopped, with a 10 ms pause, before the new one
                                // is created.
                                Thread.sleep(10L);
                            }
                            clip = new AudioClip(type != 0 ? 3 : 1, GameState.soundData[dat], 0, GameState.soundData[dat].length);
                        }
                        if (clip != null) {
                            if (prev != dat) {
                                currentSound = dat;
                            }
                            if (dat != 1) {
                                soundVolume = 1;
                            }
                            audioClip = clip;
                            // Pan is 2*savedLevel - 1, so modes 1, 2 and 3 give 1, 3 and 5.
                            GameState.soundPan = (savedLevel << 1) - 1;
                            clip.play(GameState.soundVolume, GameState.soundPan);
                            GameState.soundStartTime = System.currentTimeMillis();
                            playingSound = dat;
                        }
                    } catch (Exception ex) {
                        // On failure the id is still recorded: ids below 3 go to lowSoundIndex,
                        // and others become currentSound so the next request for them is not
                        // rebuilt.
                        if (dat < 3) {
                            lowSoundIndex = dat;
                        } else {
                            currentSound = dat;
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
    static void clearKeyState() {
        keysUpBuffer = 0;
        keysDownBuffer = 0;
        actionFlag = 0;
        actionInput = 0;
        inputBits = 0;
    }

    /**
     * Runs on the event thread and only ORs into the buffer, so several presses between two frames
     * merge into one fold.
     */
    protected final void keyPressed(int keyCode) {
        keysDownBuffer |= GameState.keyToMask(keyCode);
    }

    protected final void keyReleased(int keyCode) {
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
            case 51: {
                return 8;
            }
            case 49: {
                return 2;
            }
            case 57: {
                return 512;
            }
            case 52: {
                return 16;
            }
            case 53: {
                return 32;
            }
            case 54: {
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
            case 55: {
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
            case 48: {
                return 1;
            }
            case 50: {
                return 4;
            }
            case 56: {
                return 256;
            }
            case -11: {
                return 4194304;
            }
            case -8: {
                return 8388608;
            }
            case 42: {
                return 262144;
            }
            case 35: {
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
}

/*
 * Drives a MIDP canvas game: a timed splash sequence loads sprites and a bitmap font, then a word
 * search is built and played on a 14 by 14 letter grid. setupGame loads the word strings and calls
 * resetBoard, after which updateGame advances a state machine held in gameState: 6 places one word
 * every few updates and fills the gaps, 5 pages through a text, 1 is play, and 2 waits for a key
 * after all words are found. The grid lives in cellFlags and the word placements in slotData, both
 * packed ints shared by placement, selection matching and drawCell. Key state arrives through
 * actionInput, and each board change is redrawn cell by cell into drawGraphics.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas implements Runnable {
    private static byte[][] chunkData;
    static int lowSoundIndex;
    static int currentSound;
    private static int lastState = -1;
    static int actionInput;
    private static int actionFlag;
    private static Sprite bgRenderer;
    private static SpritePlayer boardView;
    private static Sprite fontLarge;
    static int splashStep;
    static int tickCounter;
    static int animFrame;
    static int animTimer;
    static int loadStage2;
    public static long lastFrameTime;
    public static boolean gameOver = false;
    public static Graphics screenGraphics;
    private static boolean isPaused2 = false;
    static boolean inputConsumed = false;
    static int dirtyFlag;
    static int hoverIndex;
    static boolean soundEnabled = true;
    static String versionString = "x.x.x";
    private static InputStream resourceStream = null;
    public static int rng;
    public static int gameState2;
    private static Image logoImage = null;
    private static Image secondLogo = null;
    static int offsetX;
    static int offsetY;
    static int areaWidth;
    static int areaHeight;
    static Image offscreenImage;
    /**
     * Column and row step for each direction index; placeWord walks a word with these and
     * updateGame walks it again when checking a selection, so both must use the same table.
     */
    private static int[] dirDx;
    private static int[] dirDy;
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
    private static int selectedLetter;
    /**
     * Counts words placed in an even direction; once it is non-zero, randomOffset treats the level
     * as 1.
     */
    private static byte lettersPlaced;
    // per word: word id << 24 | direction << 16 | start column << 8 | start row
    private static int[] slotData;
    /**
     * Number of slots that take words from the main list and that must all be found to clear the
     * board; slots from here up to 9 are still placed.
     */
    private static int slotCount2;
    private static int points;
    /**
     * Held direction code (8, 0, 4, 12) or -1; while it is held, the cursor moves whenever
     * frameIndex is at least 2, until actionFlag clears it.
     */
    private static byte inputDir;
    /**
     * Start time of the 360-second round; it is set when the board is reset, so building and the
     * intro text count against it.
     */
    static long idleTime;
    private static int remainingSeconds;
    private static int elapsedSeconds;
    static int gameState;
    /**
     * Letters of the current selection, appended as raw bytes.
     */
    private static String playerName;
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
    private static boolean bonusAwarded;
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
    private static int turnCounter;
    private static String dialogText;
    static int[] winPixels;
    static int[] losePixels;
    static int[] menuSizes;
    static int[] pixelsB;
    static boolean menuMode;
    static Sprite textRenderer;
    static boolean isFalling;
    static boolean isClimbing;
    /**
     * Holds the wrapped text result; its first value bounds the paging in state 5.
     */
    static short[] fontWidths;
    static Sprite fontRenderer;
    public static int emptyMarker;
    static int dataOffset;
    public static Graphics drawGraphics;
    static int focusedItem;
    static int focusedItemPrev;
    static int frameIndex;
    static int screenId;

    /**
     * Makes this canvas the current display and starts the thread that runs run(), so construction
     * begins the game loop.
     */
    GameState() {
        Display.getDisplay(GloftAMGA.instance).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Vibrates for 200 ms only when sound is on, and stays silent on screen 5 while falling or
     * climbing; vibration errors are ignored.
     */
    static void vibrate2(int duration) {
        if(soundEnabled) {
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
        clearKeyState();
        isPaused2 = true;
        inputConsumed = true;
        if(isSoundPlaying(1) && (lowSoundIndex = currentSound) == 0) {
            lastState = lowSoundIndex;
        }
        stopSoundIf(255);
    }

    /**
     * Resets the redraw-related markers to -1 on return; frameIndex is kept only on screens 1 and
     * 4.
     */
    public final void showNotify() {
        isPaused2 = false;
        if(screenId != 1 && screenId != 4) {
            frameIndex = -1;
        }
        dirtyFlag = -1;
        hoverIndex = -1;
        emptyMarker = -1;
        clearKeyState();
    }

    /**
     * Draws a string from table 0 centered on the bottom edge (anchor HCENTER|BOTTOM), then the
     * two soft-key labels.
     */
    public static void drawFooter(Graphics graphics, int leftKey, int textId, int rightKey) {
        textRenderer.setPageIndex(0);
        textRenderer.drawText(getStringAt(0, textId), 120, 317, 33);
        GameView.drawSoftKeys(graphics, leftKey, rightKey);
    }

    static void startGame() {
        loadStage2 = 14;
        vibrate2(200);
    }

    static void resetScores() {
        rng = 0;
        gameState2 = 0;
        loadStage2 = -1;
    }

    /**
     * Called repeatedly; the first call loads the splash sprite, the logos and the large font.
     * splashStep then goes from 1 to 2 after 1500 ms, from 2 to 3 after another 1500 ms, and from
     * 3 to 4 once 3000 ms have passed since that same mark, which is about 1500 ms after step 3
     * began.
     */
    private static void updateLoading() {
        if(bgRenderer == null) {
            loadResource("/t");
            byte[] spriteData = takeChunk(1);
            bgRenderer = new Sprite();
            bgRenderer.loadPackedData(spriteData, 0);
            bgRenderer.buildFrameImages(0, 0, -1, -1);
            bgRenderer.releaseBuffers();
            boardView = new SpritePlayer(bgRenderer, 120, 160);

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
            splashStep = 0;
        }
        if(splashStep == 0) {
            ++splashStep;
            lastFrameTime = System.currentTimeMillis();
        }
        if(splashStep == 1 && System.currentTimeMillis() - lastFrameTime > 1500L) {
            ++splashStep;
            lastFrameTime = System.currentTimeMillis();
        }
        if(splashStep == 2 && System.currentTimeMillis() - lastFrameTime > 1500L) {
            ++splashStep;
        }
        // This check sits above the step-3 check, so step 4's setup runs on the call after the
        // increment, not in the same one.
        if(splashStep == 4) {
            Game.initialize();
            String path = "/FL12";
            try {
                resourceStream = (new String()).getClass().getResourceAsStream(path);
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
            setScreenMode(1);
            bgRenderer = null;
            boardView = null;
            fontLarge = null;
            System.gc();
        }
        if(splashStep == 3 && System.currentTimeMillis() - lastFrameTime > 3000L) {
            ++splashStep;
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

    static void drawText(Graphics graphics, int x, int y, String text) {
        fontRenderer.drawText(text, x, y, 3);
    }

    /**
     * Picks the placement direction: level 0 yields odd directions from 3 upward, level 1 odd
     * directions from 1 upward, and any other level any index. Once a word has gone in an even
     * direction, level 1 is forced.
     */
    private static int randomOffset() {
        int level = levelIdx;
        if(lettersPlaced >= 1) {
            level = 1;
        }
        int direction;
        switch (level) {
            case 0 -> direction = 3 + 2 * randomInRange(0, 2);
            case 1 -> direction = 1 + 2 * randomInRange(0, 4);
            default -> direction = randomInRange(0, 8);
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
            slotCount2 = levelSizes[levelIdx];
        } else {
            slotCount2 = levelSizes[levelSizes.length - 1];
        }

        int i;
        for(i = 0; i < 10; ++i) {
            slotData[i] &= 16777215;
            slotData[i] |= 255 << 24;
        }

        gameState = 1;
        emptyMarker = 65535;

        // Letter byte 1 is what placeWord treats as a free cell and fillLetters treats as a gap.
        for(i = 0; i < cellFlags.length; ++i) {
            cellFlags[i] = 33554176;
        }

        points = 0;
        idleTime = System.currentTimeMillis();
        elapsedSeconds = 0;
        remainingSeconds = 360;
        lettersPlaced = 0;
        selectedLetter = 255;
        inputDir = -1;
        playerName = "";
        letterIndex = 0;
        blinkTimer = 0;
        turnCounter = 0;

        gameState = 6;
        stopSoundIf(255);
    }

    /**
     * Chooses a word for the slot and lays it onto free cells. Slots below slotCount2 draw from
     * randomInRange(0, 67) and accept at most 13 letters; from slot 3 on, the word plus the one
     * three slots back must total at most 19 letters. Later slots draw from randomInRange(0, 16).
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
            if(slot < slotCount2) {
                wordId = randomInRange(0, 67);
                String word = getStringAt(2, 0 + wordId);
                int length = word.length();
                if(length > 13) {
                    retry = 1;
                    continue;
                }

                if(slot > 2) {
                    // Example: a 9-letter word following a 12-letter word three slots earlier
                    // totals 21 letters and is rejected.
                    String previous = getStringAt(2, 0 + (slotData[slot - 3] >> 24 & 255 & 255));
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
                slotData[slot] |= (randomInRange(0, 16) & 255) << 24;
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
                String otherText = Sprite.toPlainString(getStringAt(2, 0 + (otherId & 255)));
                String newText = Sprite.toPlainString(getStringAt(2, 0 + (newId & 255)));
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
        int direction = randomOffset();
        int triesLeft = 20;
        String text = getStringAt(2, 0 + (slotData[slot] >> 24 & 255 & 255));
        byte[] letters = text.getBytes();

        do {
            ++tries;
            if(tries > 300) {
                needRefill = true;
                return;
            }

            int fits = 1;
            int startX = randomInRange(0, 14);
            int startY = randomInRange(0, 14);
            int x = startX;
            int y = startY;

            for(int i = 0; i < letters.length; ++i) {
                // A cell is usable only if it is on the grid and still holds letter 1, so words
                // never cross or share letters.
                if(x < 0 || y < 0 || x >= 14 || y >= 14 || (cellFlags[y * 14 + x] >> 24 & 255) != 1) {
                    fits = 0;
                    break;
                }

                x += dirDx[direction];
                y += dirDy[direction];
            }

            if(fits == 0) {
                --triesLeft;
                if(triesLeft == 0) {
                    direction = randomOffset();
                    triesLeft = 20;
                }
            }

            // Words placed in an even direction are counted, which restricts later picks to odd
            // directions.
            if(fits != 0 && direction % 2 == 0) {
                ++lettersPlaced;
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

                    startX += dirDx[direction];
                    startY += dirDy[direction];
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
                        int index = randomInRange(0, consonants.length);
                        filler = consonants[index] & 255;
                        afterVowel = false;
                    } else {
                        int index = randomInRange(0, vowels.length);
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
     * Wraps string 74 of table 2 into lines with a tab stop of 4, keeps the result in fontWidths,
     * and switches to state 5 at offset 0.
     */
    private static void loadLevelData() {
        dialogText = getStringAt(2, 74);
        Sprite.tabStop = 4;
        short[] lines = textRenderer.wrapText(dialogText, 200, 320);
        fontWidths = new short[lines.length];

        for(int i = 0; i < lines.length; ++i) {
            fontWidths[i] = lines[i];
        }

        dataOffset = 0;
        gameState = 5;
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
        if(gameState == 1) {
            // Seconds left are measured from idleTime, which resetBoard set.
            int secondsLeft = 360 - (int)(System.currentTimeMillis() - idleTime) / 1000;
            if(remainingSeconds != secondsLeft) {
                ++elapsedSeconds;
                emptyMarker |= 16;
            }

            if(actionFlag != 0) {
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
                    playerName = "";
                    selectedLetter = 255;
                }

                emptyMarker |= 1;
            }

            // Toggles bit 1 (selected) of the cell under the cursor; state holds the cell's new
            // low flags.
            if((actionInput & 16416) != 0) {
                emptyMarker |= 1;
                int state = cellFlags[cursorRow * 14 + cursorCol] & 255 ^ 1;
                cellFlags[cursorRow * 14 + cursorCol] &= -256;
                cellFlags[cursorRow * 14 + cursorCol] |= state & 255;
                // Deselecting while at most one letter is matched abandons the selection.
                if(letterIndex <= 1 && (state & 1) == 0) {
                    playerName = "";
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
                    if(wordIndex == 255 || selectedLetter != wordIndex) {
                        playerName = "";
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
                        byte[] word = getStringAt(2, 0 + (slotData[wordIndex] >> 24 & 255 & 255)).getBytes();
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
                                x += dirDx[direction];
                                y += dirDy[direction];
                            }

                            // The word counts as found only when every cell along its path from
                            // the start has bit 1 set, whatever order the cells were picked in.
                            if(selected == word.length) {
                                emptyMarker |= 10;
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
                                    x += dirDx[direction];
                                    y += dirDy[direction];
                                }

                                int slot;
                                // A slot counts as found when its start cell has bit 2; the loop
                                // stops at the first slot not yet found.
                                for(slot = 0; slot < slotCount2; ++slot) {
                                    x = slotData[slot] >> 8 & 255;
                                    y = slotData[slot] & 255;
                                    if((cellFlags[y * 14 + x] & 255 & 2) == 0) {
                                        break;
                                    }
                                }

                                if(slot == slotCount2) {
                                    // Clearing the board adds 10 points per second left, so 45
                                    // seconds gives 450.
                                    if(secondsLeft > 0) {
                                        points += secondsLeft * 10;
                                    }

                                    gameState = 2;
                                    clearKeyState();
                                }

                                blinkTimer = 2000;
                            }

                            ++letterIndex;
                        } else {
                            playerName = "";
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
                        byte[] current = Sprite.toUtf8Bytes(playerName);
                        byte[] extended = new byte[current.length + 1];

                        for(int i = 0; i < current.length; ++i) {
                            extended[i] = current[i];
                        }

                        extended[current.length] = (byte)letter;
                        playerName = new String(extended);
                    }

                    Sprite.setGraphics(drawGraphics);
                    drawCell(drawGraphics, cursorRow, cursorCol);
                    Sprite.restoreGraphics();
                    // Remembers the word this pick belongs to, so the next pick can continue it.
                    selectedLetter = wordIndex;
                }
            }

            // The round ends when elapsedSeconds reaches 360.
            if(360 - elapsedSeconds <= 0) {
                gameState = 4;
                GameView.enterScreen(winPixels, menuMode ? pixelsB : menuSizes);
                setScreenMode(3);
            }

            if((actionInput & 4227072) != 0) {
                GameView.enterScreen(losePixels, menuMode ? pixelsB : menuSizes);
                setScreenMode(3);
            }
        }

        // After a clear, a confirm key either builds the next level or, on the last level or
        // without a level list, leaves the game screen.
        if(gameState == 2 && ((actionInput & 8454144) != 0 || (actionInput & 16416) != 0)) {
            if(hasLevelList) {
                if(levelIdx != levelSizes.length - 1) {
                    ++levelIdx;
                    resetBoard();
                    return;
                }

                focusedItem = -1;
                focusedItemPrev = -1;
                gameOver = true;
                resetGame();
                int previousMarker = emptyMarker;
                emptyMarker = -1;
            }

            GameView.popState();
        }

        // Each key press advances the text by 4 lines; at the end, play starts and
        // syncSaveRecord(true) is called.
        if(gameState == 5 && ((actionInput & 8454144) != 0 || (actionInput & 16416) != 0)) {
            boolean hasMore;
            if((hasMore = dataOffset + 4 < fontWidths[0])) {
                dataOffset += 4;
            } else {
                gameState = 1;
                syncSaveRecord(true);
            }
        }

        // A needRefill set by a failed placement triggers a complete rebuild here, before any
        // further placement.
        if(gameState == 6) {
            if(needRefill) {
                resetBoard();
                needRefill = false;
            }

            // The timer starts at 0 after resetBoard, so the first word goes in on the first
            // update; after that, 200 drops by 125 per update, giving one word every second
            // update.
            blinkTimer -= 125;
            emptyMarker |= 4;
            if(blinkTimer < 0) {
                placeWord(turnCounter++);
                emptyMarker |= 8;
                // After the tenth slot, with a level list the text is shown once (tracked by
                // bonusAwarded), otherwise play starts; the gaps are filled in both cases.
                if(turnCounter == 10) {
                    if(hasLevelList && !bonusAwarded) {
                        loadLevelData();
                        bonusAwarded = true;
                    } else {
                        gameState = 1;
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
        // Leaves textRenderer pointing at fontRenderer after the call.
        textRenderer = fontRenderer;
        graphics.setColor(-2955102);
        int x = 15 + col * 15;
        int y = 30 + row * 15;
        graphics.fillRect(x, y, 13, 13);
        textRenderer.setPageIndex(1);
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

        if(gameState == 6) {
            // random letters while the board is being built
            textRenderer.drawText("" + (char)randomInRange(65, 91), x + 6, y + 6 + 1, 3);
        } else {
            // Outside the build state, the stored letter byte is drawn as a one-character string.
            byte[] letter = new byte[1];
            letter[0] = (byte)(cellFlags[row * 14 + col] >> 24 & 255 & 255);
            textRenderer.drawText(new String(letter), x + 6, y + 6 + 1, 3);
        }
    }

}

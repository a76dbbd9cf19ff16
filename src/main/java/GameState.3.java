/*
 * Draws every screen of the game onto a fixed 240x320 canvas and, while doing so, advances much of
 * the per-frame state. paint runs only when a repaint was requested and painting is not locked,
 * then switches on state to draw the splash, loading bars, title, menus, the in-game scene with
 * its HUD, the map and minimap, story, inventory, grid and notice pages, and the staff roll.
 * Nearly all data lives in static fields shared with Game, GameView, Sprite and Actor, so the
 * branches both read and write timers, animated tiles, flying items, particles and result
 * countdowns. Off-screen composition goes through backBuffer and backGraphics, and after every
 * frame two key releases are issued and the per-frame cell list and screen graphics are reset.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas whose static fields carry the whole game and screen state; the only instance code shown
 * is paint, which reads and mutates those fields on every frame it draws.
 */
public final class GameState extends Canvas implements Runnable {
    private static byte[][] resourceData;
    /**
     * Set by whoever wants a frame; paint clears it before drawing, so each request produces at
     * most one drawn frame, and repeated platform paint calls without a new request draw nothing.
     */
    private static boolean repaintPending;
    static boolean suspended = false;
    /**
     * Bitmask of held keys; the tutorial effects test bit (k + 1) to colour a direction red while
     * its key is down.
     */
    static int keyBits;
    /**
     * Action-key mask for the inventory screen; bit 0 lights the centre slot, and it is ignored
     * while a dialog shows or after 300 ms in menu phase 3.
     */
    static int actionKeys;
    static boolean soundOn;
    static boolean trialMode = false;
    private static Sprite logoSprite;
    private static SpritePlayer splashAnimation;
    static Sprite titleSprite;
    static boolean resultSoundPlayed;
    /**
     * Sprite sheets by index: paint takes HUD pieces from 0 and 1, the map frame from 2, menu art
     * from 3, the trial portrait from 4, items and stars from 11, tiles from 12 and particle
     * frames from 15, plus entries named by partyMembers.
     */
    static Sprite[] sprites = new Sprite[21];
    /**
     * Per-state frame counter; the splash uses values 1 to 4 to pick what to show, the result
     * screen gates its text on it, and the inventory screen increments it once per drawn frame.
     */
    static int stateTimer;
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
    public static Graphics savedGraphics;
    public static boolean hintArrowVisible = false;
    static Graphics screenGraphics = null;
    /**
     * While true, paint draws nothing even with a repaint pending, and the pending flag stays set
     * for the next call.
     */
    private static boolean paintLocked = false;
    static long currentTime;
    static long animTick;
    static long tutorialTime;
    /**
     * Non-zero asks a menu screen to redraw its list or cursor on the next frame; the menu
     * branches clear it after redrawing.
     */
    static int redrawRequest;
    static boolean extendedLoading = false;
    public static GameData gameData = new GameData();
    private static InputStream resourceStream = null;
    /**
     * Current shake translation applied to the scene graphics before drawing and removed again
     * afterwards.
     */
    public static int shakeX;
    public static int shakeY;
    private static Image splashImage1 = null;
    private static Image splashImage2 = null;
    static boolean altPalette = false;
    /**
     * Top-left of the minimap on screen, computed on the first minimap frame and reused for the
     * player marker.
     */
    static int minimapX;
    static int minimapY;
    /**
     * Minimap cell size in 8.8 fixed point; one 32-pixel source tile is drawn at size << 5 >> 8,
     * that is an eighth of this value.
     */
    static int minimapCellWidth;
    static int minimapCellHeight;
    static Image iconImage;
    static int titleTextId;
    static int selectedSlot;
    static int progressPercent;
    static int slotCount;
    static int pendingKey;
    static int highlightedKey;
    static int highlightTimer;
    static int speedIndex;
    /**
     * Values shown in inventory slots that come before the selected one.
     */
    static byte[] slotValues;
    static boolean screenFrozen;
    private static int cursorRow;
    private static int cursorCol;
    static long menuTimer;
    static int menuPhase;
    private static boolean multiPageNotice;
    private static int noticePage;
    private static int[] noticePages;
    private static String popupText;
    static int scrollLine;
    private static int textLineCount;
    static int noticeTextId;
    static int noticeAltTextId;
    static int noticeMode;
    static int[] mainMenuItems;
    /**
     * Flat triples of menu coordinates; index 1 holds the title row y and item i keeps its y at 3
     * + i * 3 + 1, filled in by the menu branch of paint before drawing.
     */
    static int[] menuPositions;
    static int[] overlayMenuPositions;
    /**
     * Active menu: entry 0 carries the menu type in its low 16 bits (7 means no title rows),
     * entries 1 up to length - 3 are items, with bit 0x20000 hiding an item from the row count,
     * and the last two entries are not rows.
     */
    static int[] currentMenu;
    static int menuCursor;
    static int previousMenuCursor;
    static int menuMessageId;
    static boolean overlayMode;
    static Sprite textFont;
    static int menuRowCount;
    static int menuHeight;
    /**
     * Per-layer arrays of 13-short tile records: x and y at 0 and 1, draw flags at 4, owning room
     * at 5 (negative for any room), base animation at 6, a one-shot override animation at 7 and
     * that override's frame counter in the low byte of 8.
     */
    static short[][] tileLayers;
    static Actor player;
    static short bossHealth;
    static byte characterIndex;
    static byte[] characterSprites;
    static Actor targetActor;
    static Actor nearbyActor;
    static int rankLevel;
    static int rankPoints;
    static int rankPointDelta;
    /**
     * Money per character, indexed by characterIndex; the HUD always shows the balance plus
     * pendingMoney.
     */
    static int[] walletBalances;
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
     * Room ids whose animated tiles may keep playing; paint scans only the first
     * activeRoomSlots.length entries.
     */
    static int[] activeRoomIds;
    static int[] activeRoomSlots;
    /**
     * Point thresholds per rank; the rank icon blinks while points stay within 10 above the
     * threshold of the rank just below the current one.
     */
    static int[] rankThresholds;
    static int dialogY;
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
    static String[] hintTexts;
    static int[] hintFlags;
    static int hintCount;
    static int hintTimer;
    /**
     * Bitmask of HUD regions to redraw in the scene: 0x10 is the rank corner, 0xe together the
     * whole bottom bar, 4 the right bottom area, 0x102 the health area, 1 money and hints, and
     * 0x100 a blink marker; -1 forces everything, and the inventory screen uses 0xffff for a full
     * redraw.
     */
    public static int repaintFlags;
    static boolean lastFocus;
    public static int hudScroll;
    /**
     * Rows describing the exits of one page, indexed relative to the page start: area at 1, room
     * at 2 and an icon index at 3 that is negative when no icon floats above the exit.
     */
    static short[][] exitPoints;
    static int stageId;
    static boolean altFailText;
    static int roomType;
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
    static int messageTimer;
    static int paintTick;
    static Actor lockedTarget;
    static String dialogText;
    static String storyText;
    static int popupLine;
    static int labelArea;
    static int labelRoom;
    static String signText;
    static int signIcon;
    static int pendingMoney;
    static byte currentCharacterSprite;
    static int resultValue;
    static int failReasonId;
    static int exitPage;
    static int mapVariant;
    /**
     * Two progress bits per entry, four entries per byte; for exits bit 0 of a pair marks the exit
     * as open, and the tutorial reads the low pair of bytes 0 and 2.
     */
    static final byte[] progressBits;
    static int mapScrollX;
    static int mapScrollY;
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
    static byte[] speedLevels;
    /**
     * Six ints per spark: x and y in 8.8 fixed point, direction x and y, a type where 2 is not
     * drawn as a line, and a life value that scales the line length; a negative x marks a free
     * slot.
     */
    static final int[] sparkParticles;
    /**
     * Four ints per effect: x and y in 8.8 fixed point, kind (0 animated frames, 2 sparkle dots)
     * and age; x of -1 marks a free slot.
     */
    static final int[] effectParticles;
    /**
     * 8 columns by 5 rows of minimap cells; the low five bits pick a 32x32 source tile laid out 8
     * per row in backBuffer.
     */
    static byte[] minimapTiles;
    /**
     * World pixel offset of each room, added to the local tile coordinates when tiles are drawn.
     */
    static int[] roomOffsetX;
    static int[] roomOffsetY;
    /**
     * Off-screen image reused by state: composed menus, the wrapping 256x304 level background, the
     * map image, and the minimap tile sheet.
     */
    public static Image backBuffer;
    public static Graphics backGraphics;
    /**
     * Rectangle handed to collectCells to gather every cell of the 256x304 background area.
     */
    static int[] visibleRect;
    static int cameraX;
    static int cameraY;
    private static int menuPage;
    private static int menuPageCount;
    private static int menuType;
    private static int menuTextX;
    private static int menuTextY;
    static int stateTick;
    /**
     * Selects which screen paint draws; paint itself can switch it, as when a pending notice moves
     * the scene to state 17.
     */
    static int state;
    private static int animatedTileCount;
    /**
     * Animated tile entries packed as layer << 16 | record offset; -1 marks an entry for removal
     * during the frame's compaction.
     */
    private static int[] animatedTiles;
    /**
     * Cells collected for drawing, packed as record offset << 20 | layer << 10 | room; the values
     * -1 and -2 are skipped.
     */
    private static int[] visibleCells;
    static int visibleCellCount;

    /**
     * Draws one frame if a repaint is pending and painting is unlocked; the switch on state picks
     * the screen, and the fixed cleanup after the try always runs once a frame has started.
     */
    public final void paint(Graphics graphics) {
        if (repaintPending && !paintLocked) {
            repaintPending = false;
            // Kept in a static so the many drawing helpers can reach the current Graphics; it is
            // reset to null at the end of the frame.
            screenGraphics = graphics;
            Sprite.setGraphics(graphics);
            // Any exception while drawing is swallowed by the matching catch, cutting the frame
            // short but still reaching the key releases and resets that follow it.
            try {
                switch (state) {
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
                                // Both splash images are drawn centred (anchor 3 is horizontal and
                                // vertical centre) at the screen middle.
                                if (stateTimer == 1) {
                                    gfx.setClip(0, 0, 240, 320);
                                    gfx.setColor(16777215);
                                    gfx.fillRect(0, 0, 240, 320);
                                    gfx.drawImage(splashImage1, 120, 160, 3);
                                }
                                if (stateTimer == 2) {
                                    gfx.setClip(0, 0, 240, 320);
                                    gfx.setColor(16777215);
                                    gfx.fillRect(0, 0, 240, 320);
                                    gfx.drawImage(splashImage2, 120, 160, 3);
                                }
                                if (stateTimer == 3) {
                                    // The splash images are dropped at step 3 so the Image
                                    // references can be collected once the animation takes over.
                                    splashImage2 = null;
                                    splashImage1 = null;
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
                                    // loading spans 6 ticks, e.g. stateTick 3 gives 120.
                                    progress = stateTick * 240 / 6;
                                } else {
                                    // Extended loading starts 24 ticks in and spans 29 in total,
                                    // e.g. stateTick 5 gives (24 + 5) * 240 / 29 = 240, the full
                                    // width.
                                    progress = (24 + stateTick) * 240 / 29;
                                }
                                backGraphics.setClip(0, 0, 240, 320);
                                backGraphics.setColor(0);
                                backGraphics.fillRect(0, 0, 240, 320);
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
                            titleSprite.drawGroup(0, 120, 160, 0);
                            titleSprite.drawGroup(1, 120, 160, 0);
                            titleFont.setPageIndex((animTick & 8L) == 0L ? 3 : 0);
                            titleFont.drawText(getText(0, 5), 120, 240, 17);
                            break;
                        }
                    // Menu screen: row positions are computed from the menu contents each frame,
                    // then drawn either straight to the screen (overlay) or composed in
                    // backBuffer.
                    case 3:
                        {
                            Graphics gfx = screenGraphics;
                            // A stateTick of -1 is normalised to 0 so the branch takes its full
                            // first-frame draw below.
                            if (stateTick == -1) {
                                stateTick = 0;
                            }
                            // Rows start as the item count (length minus the header and the two
                            // trailing entries) and each hidden item removes one.
                            menuRowCount = currentMenu.length - 3;
                            for (int item = 1; item < currentMenu.length - 2; item++) {
                                if ((currentMenu[item] & 0x20000) != 0) {
                                    menuRowCount--;
                                }
                            }
                            int hasTitleRow = 0;
                            // Menus other than type 7 reserve three extra rows for the title area,
                            // so the items start two rows further down.
                            if ((currentMenu[0] & 0xffff) != 7) {
                                hasTitleRow = 1;
                                menuRowCount += 3;
                            }
                            menuHeight = 18 * menuRowCount;
                            // Vertically centres the block of 18-pixel rows, e.g. 8 rows give a
                            // height of 144 and a top of (320 - 144) >> 1 = 88.
                            int top = 320 - menuHeight >> 1;
                            int[] positions = overlayMenuPositions;
                            if (!overlayMode) {
                                positions = menuPositions;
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
                            if (overlayMode) {
                                Sprite.cacheLeft = 0;
                                Sprite.cacheTop = 0;
                                Sprite.cacheRight = 240;
                                Sprite.cacheBottom = 320;
                                gfx.setClip(0, 0, 240, 320);
                                if (stateTick == 0) {
                                    GameView.drawMenuBackground(gfx);
                                    GameView.drawMenuHeader(gfx, false);
                                    GameView.drawMenuList(gfx);
                                    GameView.drawMenuFooter(gfx);
                                    GameView.drawMenuBorder(gfx);
                                } else if (redrawRequest != 0) {
                                    GameView.drawMenuList(gfx);
                                    GameView.drawMenuCursor(gfx, previousMenuCursor, true);
                                    redrawRequest = 0;
                                }
                            } else {
                                // Non-overlay menus are composed in backBuffer on the first frame,
                                // with sprites temporarily routed to the buffer graphics, and only
                                // the previous cursor is redrawn there later.
                                if (stateTick == 0) {
                                    Sprite.setGraphics(backGraphics);
                                    GameView.prepareMenuBuffer(true);
                                    GameView.drawMenuFooter(backGraphics);
                                    GameView.drawMenuBorder(backGraphics);
                                    Sprite.setGraphics(gfx);
                                    redrawRequest = 0;
                                } else if (redrawRequest != 0) {
                                    GameView.drawMenuCursor(backGraphics, previousMenuCursor, false);
                                    redrawRequest = 0;
                                }
                                // The buffer is then copied to the screen every frame (anchor 20
                                // is top-left), which is why the live cursor is drawn after it.
                                gfx.drawImage(backBuffer, 0, 0, 20);
                            }
                            gfx.setClip(0, 0, 240, 320);
                            // draw pointer
                            Sprite.setGraphics(gfx);
                            // The current cursor goes on top last, after the buffer copy or the
                            // overlay list, so it is never overwritten in the same frame.
                            GameView.drawMenuCursor(gfx, menuCursor, overlayMode);
                            // A positive message id shows a framed white box in the middle of the
                            // screen with the text wrapped to 211 pixels.
                            if (menuMessageId > 0) {
                                gfx.setClip(0, 0, 240, 320);
                                gfx.setColor(0);
                                gfx.drawRect(12, 135, 215, 49);
                                gfx.setColor(16777215);
                                gfx.fillRect(13, 136, 214, 48);
                                textFont.drawTextBox(getText(0, menuMessageId), 120, 160, 3, 211, false);
                            }
                            break;
                        }
                    // Second loading bar; the span depends on what is being loaded.
                    case 4:
                        {
                            Graphics gfx = screenGraphics;
                            int progress;
                            if (currentMenu == mainMenuItems) {
                                // From the main menu the bar fills over 29 ticks; in challenge
                                // mode over 78 ticks.
                                progress = stateTick * 240 / 29;
                            } else if (challengeMode) {
                                progress = stateTick * 240 / 78;
                            } else {
                                // Otherwise it starts at tick 24 and fills 224 pixels over 54
                                // ticks, e.g. stateTick 51 gives 27 * 224 / 54 = 112.
                                progress = (stateTick - 24) * 224 / 54;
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
                                    sprites[11].drawGroup(5, 98, 20, 0);
                                    sprites[11].drawGroup(5, 120, 20, 0);
                                    sprites[11].drawGroup(5, 142, 20, 0);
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
                                        backGraphics.setClip(0, 0, 240, 320);
                                        backGraphics.setColor(0);
                                        backGraphics.fillRect(0, 0, 240, 320);
                                    }
                                    mainFont.setPageIndex(0);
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
                                // notice screen (state 17) with all HUD regions marked dirty, and
                                // nothing else of the scene is drawn.
                                if (noticeTextId != -1 && stageId < 0 && resultValue == 0) {
                                    noticeMode = 0;
                                    scrollLine = 0;
                                    GameView.clearStage();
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
                                        int unusedX = 0;
                                        int unusedY = 0;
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
                                if (!dialogActive && stageId >= 0 && !challengeMode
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
                                if (tileLayers != null) {
                                    // Animated tiles step their one-shot counter each frame until
                                    // the last frame of their override animation, and each changed
                                    // record is refreshed.
                                    short[][] layers = tileLayers;
                                    Sprite tileSprite = sprites[12];
                                    for (int t = 0; t < animatedTileCount; t++) {
                                        // Unpacks the entry: high 16 bits are the layer, low 16
                                        // bits the offset of the 13-short record, so offset / 13
                                        // is the tile index passed to refreshTile.
                                        int layer = animatedTiles[t] >> 16 & 0xffff;
                                        int offset = animatedTiles[t] & 0xffff;
                                        if ((layers[layer][offset + 8] & 0xff)
                                                < tileSprite.getTotalAdvance(layers[layer][offset + 7]) - 1) {
                                            layers[layer][offset + 8]++;
                                            refreshTile(layer, offset / 13);
                                        }
                                        // Tiles whose layer is not among the active rooms lose
                                        // their override animation and counter and are marked -1
                                        // for removal.
                                        int active = 0;
                                        for (int k = 0; k < activeRoomSlots.length; k++) {
                                            if (layer == activeRoomIds[k]) {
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
                                    int previousFlags = repaintFlags;
                                    // Every HUD region is marked dirty while the map is up.
                                    repaintFlags = -1;
                                    if (!overlayMode) {
                                        renderHudStub2(true, 0);
                                    }
                                    gfx.setColor(0);
                                    int unusedLeft = 0;
                                    int clipTop = 0 > Sprite.cacheTop ? 0 : Sprite.cacheTop;
                                    gfx.setClip(0, clipTop, 240 > 0 + Sprite.cacheRight ? 0 + Sprite.cacheRight : 240,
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
                                    drawSlide();
                                    savedGraphics = gfx;
                                    // From here until the map branch further down, gfx and
                                    // screenGraphics point at the back buffer.
                                    screenGraphics = gfx = backGraphics;
                                    Sprite.setGraphics(gfx);
                                } else {
                                    // Scene graphics are shifted by the shake offset; the matching
                                    // negative translate near the end must run, or later frames
                                    // would drift.
                                    if (!shakeDisabled) {
                                        gfx.translate(shakeX, shakeY);
                                    }
                                    int unusedLeft = 0;
                                    // Clip band for the play area is 18 to 294 intersected with
                                    // the sprite cache rectangle.
                                    int clipTop = 18 > Sprite.cacheTop ? 18 : Sprite.cacheTop;
                                    gfx.setClip(0, clipTop, 240 > 0 + Sprite.cacheRight ? 0 + Sprite.cacheRight : 240,
                                            (294 > Sprite.cacheTop + Sprite.cacheBottom
                                                    ? Sprite.cacheTop + Sprite.cacheBottom : 294) - clipTop);
                                    viewOffsetX = -cameraX;
                                    viewOffsetY = -cameraY + 18;
                                    Graphics unusedGraphics = gfx;
                                    // the background wraps around a 256x304 buffer, drawn in four pieces
                                    int scrollX = cameraX % 256;
                                    int scrollY = cameraY % 304;
                                    int firstWidth = 256 - scrollX;
                                    int secondWidth = 256 - firstWidth;
                                    int firstHeight = 304 - scrollY;
                                    int secondHeight = 304 - firstHeight;
                                    GameView.beginTiles();
                                    // Four copies cover the wrap seam horizontally and vertically;
                                    // pieces of zero width or height arise when the camera sits
                                    // exactly on a multiple of the buffer size.
                                    drawClippedImage(backBuffer, 0, 18, firstWidth, firstHeight, 0 - scrollX, 18 - scrollY);
                                    drawClippedImage(backBuffer, 0 + firstWidth, 18, secondWidth, firstHeight,
                                            0 + firstWidth, 18 - scrollY);
                                    drawClippedImage(backBuffer, 0, 18 + firstHeight, firstWidth, secondHeight,
                                            0 - scrollX, 18 + firstHeight);
                                    drawClippedImage(backBuffer, 0 + firstWidth, 18 + firstHeight, secondWidth,
                                            secondHeight, 0 + firstWidth, 18 + firstHeight);
                                    GameView.endTiles();
                                    // Tile pass: collects visible cells over the whole background
                                    // area, then draws each tile sprite with world-to-screen
                                    // conversion.
                                    if (tileLayers != null) {
                                        short[][] layers = tileLayers;
                                        Sprite tileSprite = sprites[12];
                                        Sprite.tileMode = true;
                                        // With auto-wrap, the alternate palette shifts the tile
                                        // page by half the palette count; the page is put back
                                        // after the pass.
                                        int savedPage = tileSprite.getPageIndex();
                                        if (tileSprite.autoWrap) {
                                            if (altPalette) {
                                                tileSprite.setPageIndex(tileSprite.getPageIndex() + tileSprite.paletteCount / 2);
                                            } else {
                                                tileSprite.setPageIndex(tileSprite.getPageIndex());
                                            }
                                        }
                                        // The cell list is emptied before collecting, so only this
                                        // frame's cells are drawn.
                                        visibleCellCount = 0;
                                        int firstPass = 1;
                                        int lastLayer = -1;
                                        int minDepth = -1000000;
                                        int areaHeight = 304;
                                        int areaWidth = 256;
                                        int startX = 0;
                                        int startY = 0;
                                        visibleRect[0] = 0;
                                        visibleRect[1] = 0;
                                        visibleRect[2] = 256;
                                        visibleRect[3] = 304;
                                        int[] rect = visibleRect;
                                        boolean includeAll = true;
                                        int parent = -1;
                                        int depth = minDepth;
                                        int[] rectRef = rect;
                                        // The call gathers every cell in the 256x304 rectangle at
                                        // minimum depth with no parent, including all cells.
                                        collectCells(rect, depth, parent, includeAll, -1);
                                        for (int cell = 0; cell < visibleCellCount; cell++) {
                                            if (visibleCells[cell] != -1 && visibleCells[cell] != -2) {
                                                // Unpacks the cell: bits 20 to 31 give the record
                                                // offset, bits 10 to 19 the layer and the low 10
                                                // bits the room.
                                                int tileOffset = visibleCells[cell] >> 20 & 0xfff;
                                                int layer = visibleCells[cell] >> 10 & 0x3ff;
                                                int room = visibleCells[cell] & 0x3ff;
                                                if (layers[layer] != null) {
                                                    int roomX = roomOffsetX[room];
                                                    int roomY = roomOffsetY[room];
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
                                                                        < tileSprite.getTotalAdvance(layers[layer][tileOffset + 7]) - 1) {
                                                                    frame = tileSprite.pickWeightedIndex((int) anim,
                                                                            (long) (layers[layer][tileOffset + 8] & 0xff));
                                                                } else {
                                                                    frame = tileSprite.getGroupSize(anim) - 1;
                                                                }
                                                            } else {
                                                                frame = tileSprite.pickWeightedIndex(anim, animTick);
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
                                        tileSprite.setPageIndex(savedPage);
                                        Sprite.tileMode = false;
                                    }
                                    int hudClipTop = 18 > Sprite.cacheTop ? 18 : Sprite.cacheTop;
                                    gfx.setClip(0, hudClipTop, 240 > 0 + Sprite.cacheRight ? 0 + Sprite.cacheRight : 240,
                                            (294 > Sprite.cacheTop + Sprite.cacheBottom
                                                    ? Sprite.cacheTop + Sprite.cacheBottom : 294) - hudClipTop);
                                    // paintTick advances only outside overlay mode and drives the
                                    // target flash and exit glow timings.
                                    if (!overlayMode) {
                                        paintTick++;
                                    }
                                    // Markers are drawn only in the normal scene with no result
                                    // and a valid exit page: inside a stage for certain room
                                    // types, otherwise the open exits of the page.
                                    if (!mapMode && resultValue == 0 && exitPage >= 0) {
                                        if (stageId >= 0) {
                                            if (roomType == 10 || roomType == 4 || roomType == 11 || roomType == 33
                                                    || roomType == 17) {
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
                                                            if (roomType != 4 && roomType != 33 || (targetFlags & 2) == 0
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
                                                if (((bits = (progressBits[exit / 4] & 0xff) >> (exit % 4 << 1)) & 1) == 1) {
                                                    short exitRoom = exitPoints[exit - first][2];
                                                    short exitArea = exitPoints[exit - first][1];
                                                    // Exit rectangles come from the area data in fixed
                                                    // point and are shifted to pixels; width and height
                                                    // are already in pixels.
                                                    int exitX = Game.getAreaX(exitRoom, exitArea) >> 8;
                                                    int exitY = Game.getAreaY(exitRoom, exitArea) >> 8;
                                                    int exitWidth = Game.getAreaWidth(exitRoom, exitArea);
                                                    int exitHeight = Game.getAreaHeight(exitRoom, exitArea);
                                                    int drawX = exitX + viewOffsetX;
                                                    int drawY = exitY + viewOffsetY;
                                                    // Unlike the target check these bounds are
                                                    // inclusive, so a box touching x 240 or y 276 still
                                                    // draws.
                                                    if (drawX <= 240 && drawX + exitWidth >= 0 && drawY <= 276
                                                            && drawY + exitHeight >= 18) {
                                                        // Glow is a sine value scaled by 255 / 256, stepping
                                                        // 6 lookup units per tick.
                                                        int glow = sinLookup(paintTick * 6 & 0xff) * 255 / 256;
                                                        // In the minimap state exits are filled with a
                                                        // pulsing blue-toned colour; elsewhere they get the
                                                        // three-ellipse marker.
                                                        if (state == 13) {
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
                                                            if ((icon = exitPoints[exit - first][3]) >= 0) {
                                                                drawY -= (10 * sinLookup(paintTick * 10 & 0xff) / 3 >> 8) + 20;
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
                                if (roomType != 37 || mapVariant != 1) {
                                    GameView.drawLayer(0);
                                    GameView.drawLayer(1);
                                    // With player flag 0x100 the cells overlapping the player's
                                    // current bounds at the player's depth are collected again and
                                    // the player frame refreshed.
                                    if ((player.flags & 0x100) != 0) {
                                        visibleCellCount = 0;
                                        int[] bounds = player.animation.computeBounds();
                                        collectCells(bounds, player.posY >> 8, 0, false, player.attrs[6]);
                                        player.refreshFrame();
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
                                    if (tutorialActive && !dialogActive && (roomType == 4 || roomType == 33)) {
                                        if ((progressBits[2] & 3) != 2 && player.attrs[0] == 3 && tutorialTime < 10000L
                                                && arrowEffectCount < 200) {
                                            // Direction vector from a 256-step sine table:
                                            // sinLookup(a) and sinLookup(64 - a) act as sine and
                                            // cosine, scaled by vitals[5] / 100.
                                            int dirX = player.vitals[5] * sinLookup(256 - 16 * player.attrs[1]) / 100;
                                            int dirY = player.vitals[5] * sinLookup(64 - (256 - 16 * player.attrs[1])) / 100;
                                            // k = 1, 3, 5 and 7 are the four edge cells of a 3x3
                                            // grid; sideX = 1 - k % 3 and sideY = 1 - k / 3 give
                                            // (0,1), (1,0), (-1,0) and (0,-1).
                                            for (int k = 1; k < 8; k += 2) {
                                                // Each arrow turns red (0xFF0000) while its key bit
                                                // k + 1 is held, else green (0x00FF00).
                                                int color = (keyBits & 1 << 1 + k) != 0 ? 16711680 : 65280;
                                                int sideX = -(k % 3) + 1;
                                                int sideY = -(k / 3) + 1;
                                                // Size alternates between 52 (k 1 and 7) and 26 (k 3
                                                // and 5), since (k + 6) % 8 / 4 is 1 or 0.
                                                int size = 26 + (k + 6) % 8 / 4 * 26;
                                                // The offset rotates the direction vector by the
                                                // side vector so the four arrows point around the
                                                // player.
                                                Game.spawnEffect(sideY * dirX + sideX * dirY, sideY * dirY - sideX * dirX,
                                                        (player.posX >> 8) + viewOffsetX, (player.posY >> 8) + viewOffsetY,
                                                        color, size, size, 16, k + 1, false);
                                            }
                                            arrowEffectCount++;
                                        }
                                        if ((progressBits[0] & 3) != 2 && player.attrs[0] != 3 && tutorialTime < 10000L
                                                && hintEffectCount < 200) {
                                            for (int k = 0; k < 9; k++) {
                                                // Hints skip the centre cell and alternate: up to
                                                // 100 frames the odd cells 1, 3, 5, 7 show,
                                                // afterwards the corners 0, 2, 6, 8.
                                                if (k != 4 && (hintEffectCount > 100 ? (k + 5) % 2 != 0 : (k + 5) % 2 == 0)) {
                                                    int color = (keyBits & 1 << 1 + k) != 0 ? 16711680 : 65280;
                                                    // Each hint box sits 13 pixels per grid step from
                                                    // the player, 10 pixels above the player's position.
                                                    Game.spawnEffect((k % 3 - 1) * 13, (k / 3 - 1) * 13,
                                                            (player.posX >> 8) + viewOffsetX,
                                                            (player.posY >> 8) + viewOffsetY - 10, color, 44, 24, 16, k + 1,
                                                            false);
                                                }
                                            }
                                            hintEffectCount++;
                                        }
                                    }
                                    // Sparks other than type 2 are drawn as white lines whose
                                    // length is the direction times life / 12, shifted down by 8.
                                    for (int p = 0; p < sparkParticles.length; p += 6) {
                                        if (sparkParticles[p] >= 0) {
                                            int sx = (sparkParticles[p] >> 8) + viewOffsetX;
                                            int sy = (sparkParticles[p + 1] >> 8) + viewOffsetY;
                                            if (sparkParticles[p + 4] != 2) {
                                                screenGraphics.setColor(16777215);
                                                int dx = sparkParticles[p + 2] * (sparkParticles[p + 5] / 12) >> 8;
                                                int dy = sparkParticles[p + 3] * (sparkParticles[p + 5] / 12) >> 8;
                                                screenGraphics.drawLine(sx, sy, sx + dx, sy + dy);
                                            }
                                        }
                                    }
                                    // Kind 0 advances one frame per 70 age units and frees its
                                    // slot once past the last frame of group 0.
                                    for (int p = 0; p < effectParticles.length; p += 4) {
                                        if (effectParticles[p] != -1) {
                                            int ex = (effectParticles[p] >> 8) + viewOffsetX;
                                            int ey = (effectParticles[p + 1] >> 8) + viewOffsetY;
                                            if (effectParticles[p + 2] == 0) {
                                                int frame;
                                                if ((frame = effectParticles[p + 3] / 70) >= sprites[15].getGroupSize(0)) {
                                                    effectParticles[p] = -1;
                                                } else {
                                                    sprites[15].drawPart(0, frame, ex, ey, 0);
                                                }
                                            } else if (effectParticles[p + 2] != 1 && effectParticles[p + 2] == 2) {
                                                screenGraphics.setColor(16776960 + randomRange(40, 256));
                                                int age;
                                                int spread = (age = effectParticles[p + 3] / 80) * randomRange(1, 4);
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
                                    if (roomType == 37 && mapVariant == 1) {
                                        // Centres the image in the 240x276 area under the top bar,
                                        // e.g. a 200-pixel-wide image starts at x 20.
                                        int boxX = 0 + (240 - mapImageWidth) / 2;
                                        int boxY = 18 + (276 - mapImageHeight) / 2;
                                        // Drawing switches back from the buffer to the saved
                                        // screen graphics.
                                        screenGraphics = gfx = savedGraphics;
                                        gfx.setColor(16777215);
                                        gfx.fillRect(boxX - 2, boxY - 2, mapImageWidth + 4, mapImageHeight + 4);
                                        gfx.setColor(0);
                                        gfx.fillRect(boxX - 2 + 1, boxY - 2 + 1, mapImageWidth + 2, mapImageHeight + 2);
                                        gfx.drawRegion(backBuffer, 0, 0, mapImageWidth, mapImageHeight, 0, boxX, boxY, 20);
                                        textFont.setPageIndex(0);
                                        textFont.drawText(getText(0, 391), 120, 270, 17);
                                    } else {
                                        if (!overlayMode) {
                                            renderHudStub2(false, 0);
                                        }
                                        // Other maps restore the screen graphics, then copy the
                                        // buffer at half the scroll offset and overlay the frame
                                        // sprite and the collectible count.
                                        screenGraphics = gfx = savedGraphics;
                                        GameView.updateFocus();
                                        int unusedLeft = 0;
                                        int mapClipTop = 18 > Sprite.cacheTop ? 18 : Sprite.cacheTop;
                                        gfx.setClip(0, mapClipTop, 240 > 0 + Sprite.cacheRight ? 0 + Sprite.cacheRight : 240,
                                                (294 > Sprite.cacheTop + Sprite.cacheBottom
                                                        ? Sprite.cacheTop + Sprite.cacheBottom : 294) - mapClipTop);
                                        gfx.drawRegion(backBuffer, 0, 0, mapImageWidth, mapImageHeight, 0, mapScrollX / 2,
                                                mapScrollY / 2 + 22, 20);
                                        sprites[2].drawGroup(0, mapScrollX / 2, mapScrollY / 2 + 22, 0);
                                        if (!overlayMode) {
                                            renderHudStub2(true, 11189247);
                                        }
                                        textFont.setPageIndex(0);
                                        // Count is drawn bottom-right (anchor 40) at the screen
                                        // corner.
                                        textFont.drawText(new StringBuffer().append(collectibleCount).append("").toString(),
                                                235, 315, 40);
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
                                                int unusedShift = 0;
                                                // The title appears after 10 frames, with a
                                                // different text for stage 1001.
                                                if (stateTimer > 10) {
                                                    resultFont.setPageIndex(0);
                                                    int textId = 127;
                                                    if (stageId == 1001) {
                                                        textId = 130;
                                                    }
                                                    String title = getText(0, textId);
                                                    resultFont.drawText(title, 120, 90, 3);
                                                }
                                            }
                                            if (resultValue != 1 && resultValue != 2) {
                                                // Score text appears after 26 frames and the star
                                                // pair after 20, placed 11 pixels beyond each side
                                                // of the last drawn text width.
                                                if (stateTimer > 26) {
                                                    scoreFont.drawText(new StringBuffer().append("+")
                                                            .append(formatScore(resultValue)).toString(), 120, 112, 3);
                                                }
                                                if (stateTimer > 20) {
                                                    sprites[11].drawGroup(5, (240 - Sprite.lastTextWidth - 22) / 2, 112, 0);
                                                    sprites[11].drawGroup(5, (240 + Sprite.lastTextWidth + 22) / 2, 112, 0);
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
                                            resultFont.setPageIndex(0);
                                            resultFont.drawWrappedText(message, lines, 120, 98, 0, -1, 3);
                                        }
                                        // A timer of exactly 5000 arms the sound; on the next
                                        // frame the success or failure sound plays once and the
                                        // result is applied.
                                        if (resultTimer == 5000) {
                                            resultSoundPlayed = false;
                                        } else if (!resultSoundPlayed) {
                                            if (resultValue > 0) {
                                                playSound(5);
                                            } else {
                                                playSound(6);
                                            }
                                            currentCharacterSprite = characterSprites[characterIndex];
                                            applyResult(true);
                                            GameView.resetEffects();
                                            resultSoundPlayed = true;
                                        }
                                        // The continue prompt appears once the timer drops below
                                        // 3000, i.e. after 16 frames at 125 per frame from 5000.
                                        if (resultTimer < 3000) {
                                            drawBackdrop(232, 248);
                                            resultFont.setPageIndex(0);
                                            resultFont.drawText(getText(0, 129), 120, 240, 3);
                                        }
                                        // When the timer has run out and more than 62 frames
                                        // passed, the result ends: a challenge failure keeps the
                                        // result and resets tutorial and facing, anything else
                                        // clears result, stage and texts.
                                        if (resultTimer <= 0 && stateTimer > 62) {
                                            repaintFlags = -1;
                                            if (challengeMode && resultValue <= 0) {
                                                tutorialActive = false;
                                                player.facing = 0;
                                            } else {
                                                resultValue = 0;
                                                stageId = -1;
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
                                        int unusedLeft = 0;
                                        int hudTop = 0 > Sprite.cacheTop ? 0 : Sprite.cacheTop;
                                        int hudWidth = 240 > 0 + Sprite.cacheRight ? 0 + Sprite.cacheRight : 240;
                                        int hudBottom = 320 > Sprite.cacheTop + Sprite.cacheBottom
                                                ? Sprite.cacheTop + Sprite.cacheBottom : 320;
                                        screenGraphics.setClip(0, hudTop, hudWidth, hudBottom - hudTop);
                                        // hintTimer counts frames outside overlay mode; every 31st
                                        // frame redraws the hint box, and a first hint with flag 1
                                        // keeps requesting the money area.
                                        if (!overlayMode) {
                                            hintTimer++;
                                        }
                                        if (hintCount > 0) {
                                            if (hintTimer > 30) {
                                                GameView.drawHintBox();
                                                hintTimer = 0;
                                            } else if (hintFlags[0] == 1) {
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
                                                int right = 76 > 0 + Sprite.cacheRight ? 0 + Sprite.cacheRight : 76;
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
                                                int right = 240 > 0 + Sprite.cacheRight ? 0 + Sprite.cacheRight : 240;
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
                                                    int right = 65 > 0 + Sprite.cacheRight ? 0 + Sprite.cacheRight : 65;
                                                    int bottom = 320 > Sprite.cacheTop + Sprite.cacheBottom
                                                            ? Sprite.cacheTop + Sprite.cacheBottom : 320;
                                                    screenGraphics.setClip(5, top, right - 5, bottom - top);
                                                    GameView.drawHudBar(false);
                                                    GameView.drawNumber(15, 305, ammoCount + 1, 77, 4);
                                                }
                                            } else {
                                                if ((repaintFlags & 4) != 0) {
                                                    int top = 294 > Sprite.cacheTop ? 294 : Sprite.cacheTop;
                                                    int right = 240 > 0 + Sprite.cacheRight ? 0 + Sprite.cacheRight : 240;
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
                                                        int right = 240 > 0 + Sprite.cacheRight ? 0 + Sprite.cacheRight : 240;
                                                        int bottom = 320 > Sprite.cacheTop + Sprite.cacheBottom
                                                                ? Sprite.cacheTop + Sprite.cacheBottom : 320;
                                                        screenGraphics.setClip(0, top, right, bottom - top);
                                                        sprites[1].drawPart(3, 0, 145, 303, 0);
                                                        GameView.drawNumber(215, 311, collectibleTotal, 76,
                                                                collectibleCount * collectibleWeight);
                                                    } else {
                                                        int top = 294 > Sprite.cacheTop ? 294 : Sprite.cacheTop;
                                                        int right = 240 > 0 + Sprite.cacheRight ? 0 + Sprite.cacheRight : 240;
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
                                                    int right = 134 > 0 + Sprite.cacheRight ? 0 + Sprite.cacheRight : 134;
                                                    int bottom = 320 > Sprite.cacheTop + Sprite.cacheBottom
                                                            ? Sprite.cacheTop + Sprite.cacheBottom : 320;
                                                    screenGraphics.setClip(0, top, right, bottom - top);
                                                    GameView.drawHudBar(false);
                                                    int barY = 302;
                                                    int unusedX = 0;
                                                    screenGraphics.setColor(-65536);
                                                    screenGraphics.fillRect(0, 302, bossHealth * 134 / 100, 10);
                                                    sprites[0].drawGroup(1, 0, 302, 0);
                                                } else {
                                                    int top = 294 > Sprite.cacheTop ? 294 : Sprite.cacheTop;
                                                    int right = 240 > 0 + Sprite.cacheRight ? 0 + Sprite.cacheRight : 240;
                                                    int bottom = 320 > Sprite.cacheTop + Sprite.cacheBottom
                                                            ? Sprite.cacheTop + Sprite.cacheBottom : 320;
                                                    // Without a boss, the bottom bar from x 163 is
                                                    // redrawn along with the speed bar.
                                                    screenGraphics.setClip(163, top, right - 163, bottom - top);
                                                    GameView.drawHudBar(false);
                                                    GameView.speedBar();
                                                    int barTop = 295 > Sprite.cacheTop ? 295 : Sprite.cacheTop;
                                                    int barRight = 94 > 0 + Sprite.cacheRight ? 0 + Sprite.cacheRight : 94;
                                                    int barBottom = 320 > Sprite.cacheTop + Sprite.cacheBottom
                                                            ? Sprite.cacheTop + Sprite.cacheBottom : 320;
                                                    screenGraphics.setClip(37, barTop, barRight - 37, barBottom - barTop);
                                                    // Health colour blends from green toward red by
                                                    // health * 255 / max, filling the bar from x 37 to
                                                    // 94.
                                                    screenGraphics.setColor(blendColor(65280, 16711680,
                                                            player.vitals[0] * 255 / player.vitals[1]));
                                                    screenGraphics.fillRect(37, 295, 57, 25);
                                                    sprites[0].drawGroup(15, 15, 320, 0);
                                                }
                                            }
                                            // Bit 1 outside overlay mode draws the current hint
                                            // text and, when no hint covers it, the money display
                                            // in the top bar.
                                            if (!overlayMode && (repaintFlags & 1) == 1) {
                                                if (resultValue == 0) {
                                                    if (hintCount > 0) {
                                                        int top = 0 > Sprite.cacheTop ? 0 : Sprite.cacheTop;
                                                        int right = 240 > 0 + Sprite.cacheRight ? 0 + Sprite.cacheRight : 240;
                                                        int bottom = 320 > Sprite.cacheTop + Sprite.cacheBottom
                                                                ? Sprite.cacheTop + Sprite.cacheBottom : 320;
                                                        screenGraphics.setClip(0, top, right, bottom - top);
                                                        String hint = hintTexts[0];
                                                        mainFont.setPageIndex(0);
                                                        short[] lines = mainFont.wrapText(hint, 210, 320);
                                                        mainFont.drawWrappedText(hint, lines, 120, 80, 0, -1, 17);
                                                    }
                                                    if (hintCount <= 0 || hintFlags[0] == 1) {
                                                        int unusedX = 0;
                                                        int top = 0 > Sprite.cacheTop ? 0 : Sprite.cacheTop;
                                                        int right = 240 > 0 + Sprite.cacheRight ? 0 + Sprite.cacheRight : 240;
                                                        int bottom = 18 > Sprite.cacheTop + Sprite.cacheBottom
                                                                ? Sprite.cacheTop + Sprite.cacheBottom : 18;
                                                        screenGraphics.setClip(76, top, right - 76, bottom - top);
                                                        GameView.drawHudBar(true);
                                                        // Money shown is the character's balance plus the
                                                        // pending amount, right-aligned to x 186.
                                                        moneyFont.drawText(formatMoney(walletBalances[characterIndex] + pendingMoney),
                                                                186, 3, 24);
                                                    }
                                                }
                                                // While falling, in the dark stage or after a
                                                // challenge failure, the money is always redrawn
                                                // when bit 1 is set.
                                                if (falling || finalStageDark || challengeMode && resultValue < 0) {
                                                    int unusedX = 0;
                                                    int top = 0 > Sprite.cacheTop ? 0 : Sprite.cacheTop;
                                                    int right = 240 > 0 + Sprite.cacheRight ? 0 + Sprite.cacheRight : 240;
                                                    int bottom = 18 > Sprite.cacheTop + Sprite.cacheBottom
                                                            ? Sprite.cacheTop + Sprite.cacheBottom : 18;
                                                    screenGraphics.setClip(76, top, right - 76, bottom - top);
                                                    GameView.drawHudBar(true);
                                                    moneyFont.drawText(formatMoney(walletBalances[characterIndex] + pendingMoney),
                                                            186, 3, 24);
                                                }
                                            }
                                            // A sign label is centred on the labelled area: area
                                            // origin plus half its size in fixed point, shifted to
                                            // pixels and moved by the view offset.
                                            if (signText != "") {
                                                int top = 18 > Sprite.cacheTop ? 18 : Sprite.cacheTop;
                                                int right = 240 > 0 + Sprite.cacheRight ? 0 + Sprite.cacheRight : 240;
                                                int bottom = 294 > Sprite.cacheTop + Sprite.cacheBottom
                                                        ? Sprite.cacheTop + Sprite.cacheBottom : 294;
                                                screenGraphics.setClip(0, top, right, bottom - top);
                                                int areaX = Game.getAreaX(labelArea, labelRoom);
                                                int areaY = Game.getAreaY(labelArea, labelRoom);
                                                int areaWidth = Game.getAreaWidth(labelArea, labelRoom) << 8;
                                                int areaHeight = Game.getAreaHeight(labelArea, labelRoom) << 8;
                                                int labelX = (areaX + areaWidth / 2 >> 8) + viewOffsetX;
                                                int labelY = (areaY + areaHeight / 2 >> 8) + viewOffsetY;
                                                mainFont.setPageIndex(0);
                                                mainFont.drawTextLayout(signText, labelX, labelY, 33, 240, 0, 50, false, true);
                                                // The sign icon alternates between frames 0 and 1
                                                // every two animation ticks.
                                                sprites[1].drawPart(signIcon, (int) (animTick >> 1 & 1L), labelX, labelY, 0);
                                            }
                                        }
                                        // focused is read here and compared with lastFocus further
                                        // down to detect losing focus.
                                        boolean focused = GameView.updateFocus();
                                        if (!mapMode) {
                                            GameView.drawOverlay();
                                        }
                                        int fullTop = 0 > Sprite.cacheTop ? 0 : Sprite.cacheTop;
                                        int fullWidth = 240 > 0 + Sprite.cacheRight ? 0 + Sprite.cacheRight : 240;
                                        int fullBottom = 320 > Sprite.cacheTop + Sprite.cacheBottom
                                                ? Sprite.cacheTop + Sprite.cacheBottom : 320;
                                        screenGraphics.setClip(0, fullTop, fullWidth, fullBottom - fullTop);
                                        // Markers and health bars are drawn over the full screen
                                        // clip.
                                        GameView.drawMarkers();
                                        // In room type 2 the locked target's health shows only
                                        // while player flag 0x2000000 is set.
                                        if (roomType == 2 && lockedTarget != null && (player.flags & 0x2000000) != 0) {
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
                                            int right = 240 > 0 + Sprite.cacheRight ? 0 + Sprite.cacheRight : 240;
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
                                            int previousFlags = repaintFlags;
                                            repaintFlags = 0;
                                        }
                                        // blink the health bar while the boss is low
                                        if (bossBattle && player.vitals[0] < 20 && (animTick & 1L) == 0L) {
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
                                            int previousFlags = repaintFlags;
                                            repaintFlags = -1;
                                        }
                                        lastFocus = focused;
                                        // Clip returns to the play area band for the wipe and
                                        // later drawing.
                                        int viewTop = 18 > Sprite.cacheTop ? 18 : Sprite.cacheTop;
                                        int viewWidth = 240 > 0 + Sprite.cacheRight ? 0 + Sprite.cacheRight : 240;
                                        int viewBottom = 294 > Sprite.cacheTop + Sprite.cacheBottom
                                                ? Sprite.cacheTop + Sprite.cacheBottom : 294;
                                        screenGraphics.setClip(0, viewTop, viewWidth, viewBottom - viewTop);
                                    }
                                    // scan-line transition
                                    if (!dialogActive && state == 5 && transitionTimer > 0) {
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
                                messageShowing = GameView.isMessageShowing();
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
                        GameView.drawInfoScreen(screenGraphics);
                        break;
                    // Paged menu: composed in backBuffer only when a redraw is requested, with
                    // arrows for more pages above and below.
                    case 10:
                        {
                            Graphics gfx = screenGraphics;
                            if (redrawRequest != 0) {
                                GameView.prepareMenuBuffer(false);
                                GameView.drawSoftKeys(backGraphics, 46, 7);
                                textFont.setLineSpacing(2);
                                textFont.setPageIndex(3);
                                // Menu type 0 places its text at (20, 49); other types keep the
                                // previous position.
                                switch (menuType) {
                                    case 0:
                                        menuTextX = 20;
                                        menuTextY = 49;
                                        break;
                                    default:
                                        break;
                                }
                                drawMenuItems(gfx);
                                if (menuPage > 0) {
                                    GameView.drawArrow(backGraphics, 120, 20, false, -7, 16777215, 16711680);
                                }
                                if (menuPage < menuPageCount - 1) {
                                    GameView.drawArrow(backGraphics, 120, 300, false, 7, 16777215, 16711680);
                                }
                            }
                            // The buffer is copied to the screen only on the frame that redrew it,
                            // which also clears the request.
                            if (redrawRequest != 0) {
                                redrawRequest = 0;
                                gfx.drawImage(backBuffer, 0, 0, 20);
                                GameView.drawSoftKeys(backGraphics, 46, 7);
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
                            drawBackdrop(152, 168);
                            mainFont.drawText(getText(0, 0), 120, 160, 3);
                            break;
                        }
                    case 13:
                        {
                            // minimap
                            Graphics gfx = screenGraphics;
                            gfx.setClip(0, 0, 240, 320);
                            // Minimap: the tile map, legend and soft keys are drawn only when
                            // stateTick is zero or below; later frames redraw just the blinking
                            // player markers.
                            if (stateTick <= 0) {
                                Sprite.cacheLeft = 0;
                                Sprite.cacheTop = 0;
                                Sprite.cacheRight = 240;
                                Sprite.cacheBottom = 320;
                                screenGraphics.setClip(0, 0, 240, 320);
                                screenGraphics.setColor(0);
                                screenGraphics.fillRect(0, 0, 240, 320);
                                // Centres the map horizontally, e.g. a cell width of 24 gives (240
                                // - 24) / 2 = 108.
                                minimapX = (240 - (256 * minimapCellWidth >> 8)) / 2;
                                minimapY = 1;
                                Graphics mapGraphics = screenGraphics;
                                int tileWidth = minimapCellWidth << 5 >> 8;
                                int tileHeight = minimapCellHeight << 5 >> 8;
                                for (int col = 0; col < 8; col++) {
                                    int colX = col * tileWidth;
                                    for (int row = 0; row < 5; row++) {
                                        // Each cell's low five bits pick a source tile at column
                                        // tile % 8 and row tile / 8 in 32-pixel units.
                                        int tile = minimapTiles[col + (row << 3)] & 0x1f;
                                        mapGraphics.drawRegion(backBuffer, tile % 8 << 5, tile / 8 << 5, tileWidth,
                                                tileHeight, 0, minimapX + colX, minimapY + row * tileHeight, 20);
                                    }
                                }
                                GameView.drawOverlay();
                                GameView.drawMarkers();
                                int top = 0 > Sprite.cacheTop ? 0 : Sprite.cacheTop;
                                int right = 240 > 0 + Sprite.cacheRight ? 0 + Sprite.cacheRight : 240;
                                int bottom = 320 > Sprite.cacheTop + Sprite.cacheBottom
                                        ? Sprite.cacheTop + Sprite.cacheBottom : 320;
                                screenGraphics.setClip(0, top, right, bottom - top);
                                // Legend rows, 20 pixels apart, pair text with the matching icon
                                // in two columns.
                                mainFont.drawText(getText(0, 306), 40, 155, 20);
                                mainFont.drawText(getText(0, 308), 40, 175, 20);
                                sprites[1].drawGroup(40, 30, 176, 0);
                                mainFont.drawText(getText(0, 307), 40, 195, 20);
                                sprites[1].drawGroup(49, 30, 196, 0);
                                mainFont.drawText(getText(0, 311), 40, 215, 20);
                                sprites[1].drawGroup(50, 30, 216, 0);
                                mainFont.drawText(getText(0, 310), 40, 235, 20);
                                sprites[1].drawGroup(51, 30, 236, 0);
                                mainFont.drawText(getText(0, 312), 40, 255, 20);
                                sprites[1].drawGroup(45, 30, 256, 0);
                                mainFont.drawText(getText(0, 313), 40, 275, 20);
                                sprites[1].drawGroup(46, 30, 276, 0);
                                mainFont.drawText(getText(0, 314), 130, 155, 20);
                                sprites[1].drawGroup(54, 120, 156, 0);
                                mainFont.drawText(getText(0, 315), 130, 175, 20);
                                sprites[1].drawGroup(53, 120, 176, 0);
                                mainFont.drawText(getText(0, 316), 130, 195, 20);
                                sprites[1].drawGroup(57, 120, 196, 0);
                                mainFont.drawText(getText(0, 317), 130, 215, 20);
                                sprites[1].drawGroup(55, 120, 216, 0);
                                mainFont.drawText(getText(0, 318), 130, 235, 20);
                                sprites[1].drawGroup(56, 120, 236, 0);
                                mainFont.drawText(getText(0, 319), 130, 255, 20);
                                // The last legend icon depends on whether a stage is active.
                                sprites[1].drawGroup(stageId == -1 ? 48 : 47, 120, 256, 0);
                                GameView.drawSoftKeys(gfx, 46, 7);
                            }
                            // player marker: world position in 16-tile cells scaled to the minimap
                            int cellX = (player.posX >> 8 >> 8) / 16;
                            // Player position broken into 16-cell blocks and a remainder, both in
                            // 8.8-derived units, then scaled to minimap cells; e.g. posX >> 8 =
                            // 10000 gives block 2, remainder 1808, and with a cell width of 24 the
                            // marker sits 48 + 10 - 2 pixels from the map's left.
                            int offsetX = (player.posX >> 8) - (cellX << 4 << 8);
                            int cellY = (player.posY >> 8 >> 8) / 16;
                            int offsetY = (player.posY >> 8) - (cellY << 4 << 8);
                            int markerX = minimapX + cellX * minimapCellWidth + (offsetX * minimapCellWidth / 16 >> 8) - 2;
                            int markerY = minimapY + cellY * minimapCellHeight + (offsetY * minimapCellHeight / 16 >> 8) - 2;
                            // Marker blinks between two frames: 58 on ticks 6 to 9 of every ten,
                            // 61 otherwise; it is also drawn at the legend position.
                            int markerFrame = stateTick % 10 > 5 ? 58 : 61;
                            sprites[1].drawGroup(markerFrame, markerX, markerY, 0);
                            sprites[1].drawGroup(markerFrame, 30, 156, 0);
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
                            mainFont.setPageIndex(3);
                            if (stageId >= 0) {
                                int stageText;
                                // Stage ids of 39 and above all use the last title text.
                                if ((stageText = stageId) >= 39) {
                                    stageText = 39;
                                } else if (stageText >= 38) {
                                    stageText = 38;
                                }
                                String title = getText(0, 324 + stageText);
                                mainFont.setPageIndex(3);
                                short[] lines = mainFont.wrapText(title, 210, 320);
                                mainFont.drawWrappedText(title, lines, 120, 5, 0, -1, 17);
                            }
                            String story = storyText;
                            mainFont.setPageIndex(0);
                            short[] lines;
                            // Element 0 of the wrap table is the line count, kept for scrolling
                            // limits.
                            textLineCount = (lines = mainFont.wrapText(story, 210, 320))[0];
                            mainFont.drawWrappedText(story, lines, 120, 160, scrollLine * 15, 15, 3);
                            // Continue tip while more pages follow; e.g. 40 lines give (40 - 1) /
                            // 15 = 2, so pages 0 and 1 show the tip and page 2 the soft keys.
                            if (scrollLine < (textLineCount - 1) / 15) {
                                drawContinueTip(gfx, 46, 84, 7);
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
                                Sprite.setGraphics(backGraphics);
                                Graphics buffer = backGraphics;
                                int unusedX = 0;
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
                                        textFont.drawText(getText(0, titleTextId), 120, 4, 17);
                                    }
                                    textFont.drawText(new StringBuffer().append(getText(0, 158))
                                            .append(formatMoney(walletBalances[characterIndex] + pendingMoney)).toString(),
                                            10, 317, 36);
                                    if (menuPhase == 1) {
                                        GameView.drawSoftKeys(buffer, 46, 7);
                                    }
                                }
                                if ((repaintFlags & 1) != 0) {
                                    sprites[3].drawGroup(30, 5, 15, 0);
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
                                    textFont.drawText(concat(getText(0, 369), getText(0, 370 + grade)), 64, 26, 20);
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
                                            .toString(), 147, 65, 17);
                                }
                                if ((repaintFlags & 4) != 0) {
                                    // Slots are centred: n slots of 19 pixels with 2-pixel gaps,
                                    // e.g. 5 slots give a start x of 68 and centres 21 apart from
                                    // 77.
                                    Game.prepareInventory();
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
                                    int keys = actionKeys;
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
                                    drawContinueTip(buffer, 7, 84, 85);
                                }
                                // All region flags are consumed once the buffer is up to date.
                                repaintFlags = 0;
                                Sprite.restoreGraphics();
                                // Phase 0 is an entry phase: it requests a full redraw and moves
                                // to phase 3 with the menu timer and pending key reset.
                                if (menuPhase == 0) {
                                    repaintFlags |= 1;
                                    sprites[3].setPageIndex(0);
                                    repaintFlags |= 0xffff;
                                    menuTimer = 0L;
                                    pendingKey = -1;
                                    menuPhase = 3;
                                }
                                // Phase 3 draws the inventory contents into the buffer before the
                                // buffer reaches the screen.
                                if (menuPhase == 3) {
                                    Sprite.setGraphics(backGraphics);
                                    Game.drawInventory(backGraphics);
                                    Sprite.restoreGraphics();
                                }
                                gfx.setClip(0, 0, 240, 320);
                                gfx.drawImage(backBuffer, 0, 0, 0);
                                // When a dialog was showing and has now closed, a full redraw is
                                // requested to erase it.
                                int hadDialog = dialogText != "" ? 1 : 0;
                                stateTimer++;
                                if (!GameView.isMessageShowing()) {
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
                            Sprite.setGraphics(backGraphics);
                            drawHud(backGraphics);
                            Sprite.restoreGraphics();
                            textFont = defaultFont;
                            gfx.setClip(0, 0, 240, 320);
                            gfx.drawImage(backBuffer, 0, 0, 0);
                            // blinking corner brackets around the selected cell
                            if (stateTick % 10 < 5) {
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
                                if (multiPageNotice) {
                                    message = new StringBuffer().append(getText(2, 68)).append(" ").append(noticePage + 1)
                                            .append("/").append(noticePages.length).toString();
                                } else {
                                    message = getText(2, 67);
                                }
                                short[] lines = textFont.wrapText(message, 200, 320);
                                textFont.drawWrappedText(message, lines, 120, 160, 0, 10, 3);
                            }
                            if (menuPhase == 5) {
                                gfx.setColor(-2613);
                                gfx.fillRect(15, 130, 210, 60);
                                gfx.setColor(0);
                                gfx.drawRect(15, 130, 210, 60);
                                // Phase 5 shows the popup text three lines at a time from
                                // popupLine.
                                textFont.drawWrappedText(popupText, popupLines, 120, 160, popupLine, 3, 3);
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
                                if (noticePage == noticePages.length - 1) {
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
                                Sprite.setGraphics(backGraphics);
                                backGraphics.setClip(0, 0, 240, 320);
                                backGraphics.setColor(0);
                                backGraphics.fillRect(0, 0, 240, 320);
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
                                mainFont.drawWrappedText(notice, lines, 126, 160, scrollLine * 15, 15, 3);
                                GameView.drawSoftKeys(backGraphics, 7, 48);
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
            visibleCellCount = 0;
            // The Graphics from paint is valid only during this call, so the static reference is
            // cleared.
            screenGraphics = null;
            return;
        }
    }
}

/*
 * The play side of the game: loading of the sprite sheets and the world tables, the update of the
 * screens that show play (loading into play, every frame of play, the screen-12 page and the
 * key-pad mini-game), areas and zones, missions and races, money and items.
 *
 * Units: world positions are in 1/256 pixels (x >> 8 gives pixels), the world is 8 x 5 areas of
 * 512 x 512 pixels, and one play tick stands for 125 ms, as in GameView.
 */
import javax.microedition.lcdui.Graphics;

final class Game {
    /** Zone records: x, y, width, height (pixels, from the area's corner), kind and argument. */
    private static short[][] zones;
    /** The actor the player walks with while driving; null on foot. */
    private static Actor walker;
    /** Zone (area << 8 | zone) the player stood in on the last tick, so prompts open once. */
    private static int lastZone = -1;
    /** Set while screen 4 is loading into play. */
    private static boolean loadingPlay;
    /** Start point of a new game: area, x, y (pixels in the area) and facing. */
    private static short[] startPoint;

    /**
     * Runs at the end of the splash: restarts the step counter so the loader begins at step 0,
     * makes the actor pool and the per-frame tables, and loads the 21 sprite sheets and the font
     * from the packs /d /i /j /k /l /m /p (chunk k of pack p is sheet number sum(packSizes[<p]) +
     * k; the one after the last sheet is the font).
     */
    static void initialize() {
        GameState.frameIndex = -1;
        for (int i = 0; i < GameState.actorPool.length; i++) {
            GameState.actorPool[i] = new Actor();
        }
        GameState.poolSize = GameState.actorPool.length;
        GameState.actorLists = new Actor[5];
        GameState.layerCounts = new int[5];
        GameState.slotActors = new Actor[256];
        GameState.slotLinks = new int[256];
        GameState.layerHeads = new int[3];
        // Slot 0 is never used; the free list runs 1, 2, ... 255 and ends with 0.
        for (int i = 1; i < 255; i++) {
            GameState.slotLinks[i] = i + 1;
        }
        GameState.freeSlotHead = 1;
        GameView.resetEffects();
        GameState.priceTable = new short[3][15];
        // The goods the player carries: price paid and amount for each of the 7 goods.
        GameState.buyBuffer = new short[14];
        GameState.policeCounts = new int[2];
        GameState.activeAreas = new int[4];
        GameState.areaSpawnSets = new int[4];
        GameState.worldFlags = new byte[16];
        GameState.missionFlags = new byte[16];
        GameState.weaponAmmo = new int[2][6];
        GameState.slotValues = new byte[16];
        // The key-pad gauge rests in its middle until a round starts.
        GameState.progressPercent = 50;
        // One minimap pixel per 16 world pixels; the map icons read it before the first minimap.
        GameState.mapScale = 16;
        int slot = 0;
        for (int pack = 0; pack < GameState.packPaths.length; pack++) {
            GameState.loadResource(GameState.packPaths[pack]);
            for (int chunk = 0; chunk < GameState.packSizes[pack]; chunk++) {
                Sprite sprite = new Sprite();
                sprite.loadPackedData(GameState.takeChunk(chunk), 0);
                if (slot < GameState.sprites.length) {
                    sprite.buildFrameImages(0, 0, -1, -1);
                    GameState.sprites[slot++] = sprite;
                } else {
                    // Every font name points at the one font sheet.
                    GameState.textFont = GameState.mainFont = GameState.titleFont = GameState.menuFont = sprite;
                    GameState.defaultFont = GameState.resultFont = GameState.moneyFont = GameState.scoreFont = sprite;
                    GameState.hudFont = GameState.currentFont = GameState.smallFont = GameState.labelFont = sprite;
                    GameState.ammoFont = GameState.textRenderer = sprite;
                }
            }
            GameState.clearCache();
        }
        // The map tiles are frames of sheet 12, like the map objects; the map markers (arrows and
        // location icons) are animations of sheet 1.
        GameState.tileRenderer = GameState.sprites[12];
        GameState.effectAnimation = new SpritePlayer(GameState.sprites[1], 0, 0);
        System.gc();
    }

    /**
     * Runs once, right after the loader has handed out the /e tables: the fonts map characters up
     * to 0x7F through byte table 0 of /e, and the corners of the 8 x 5 areas are laid out.
     */
    static void initTables() {
        Sprite.charMap = GameState.stringTable;
        GameState.areaX = new int[40];
        GameState.areaY = new int[40];
        for (int area = 0; area < 40; area++) {
            GameState.areaX[area] = (area & 7) << 9;
            GameState.areaY[area] = (area >> 3) << 9;
        }
    }

    /**
     * Loader step 2: reads the world from /d (chunks after its four sheets, as listed in
     * tools/packs/packs.txt) and indexes the map objects.
     */
    static void loadLevelData() {
        GameState.loadResource("/d");
        GameState.areaMap = GameState.takeChunk(4);
        GameState.tileGrid = GameState.takeChunk(5);
        GameState.tileAttrs = GameState.takeChunk(6);
        GameState.tileCosts = GameState.takeChunk(7);
        short[][] objects = GameState.loadShortTables(8);
        GameState.spawnPoints = GameState.loadShortTables(9);
        GameState.carSpawns = GameState.loadShortTables(10);
        GameState.parkedCars = GameState.loadShortTables(11);
        GameState.pedTable = GameState.loadShortTables(12);
        GameState.markerPeds = GameState.loadShortTables(13);
        GameState.pickupTable = GameState.loadShortTables(14);
        zones = GameState.loadShortTables(15);
        GameState.missionData = GameState.loadShortTables(16);
        GameState.routes = GameState.loadByteTable(17);
        GameState.scripts = GameState.loadByteTable(18);
        GameState.panels = GameState.loadIntArrays(19);
        Actor.carTypes = GameState.loadShortTables(20);
        byte[][] bytes = GameState.loadByteTable(21);
        short[][] shorts = GameState.loadShortTables(22);
        int[][] ints = GameState.loadIntArrays(23);
        GameState.clearCache();
        GameState.opLengths = bytes[0];
        GameState.marketPrices = bytes[1];
        GameState.specialPrices = bytes[2];
        GameState.projectileDamage = shorts[6];
        GameState.characterSprites = bytes[3];
        GameState.playerSpread = shorts[0];
        GameState.enemySpread = shorts[1];
        System.arraycopy(shorts[2], 0, GameState.shopPrices, 0, shorts[2].length);
        GameState.itemPrices = shorts[3];
        startPoint = shorts[4];
        GameState.partyMembers = shorts[5];
        GameState.weaponOdds = ints[2];
        GameState.aggressionTable = ints[3];
        GameState.speedLevels = ints[4];
        GameState.ammoPacks = ints[5];
        GameState.pedHealth = ints[6];
        GameState.carTypeData = ints[7];
        GameState.carSprites = ints[8];
        GameState.cashRanges = ints[9];
        GameState.rankThresholds = ints[10];
        int items = GameState.itemPrices.length / 3;
        GameState.licenseWorld = new byte[items];
        GameState.licenseMission = new byte[items];
        GameState.stockWorld = new byte[items];
        GameState.stockMission = new byte[items];
        GameState.despawnRange = ints[0];
        GameState.maxPeds = ints[1][0];
        GameState.maxCars = ints[1][1];
        GameState.carTypeCount = ints[1][2];
        GameState.defaultSpawnSet = ints[1][3];
        // The object pages: one per block, 18 at most (buildCellIndex walks 18).
        GameState.objectData = new short[18][];
        for (int i = 0; i < objects.length && i < 18; i++) {
            if (objects[i].length > 0) {
                GameState.objectData[i] = objects[i];
            }
        }
        GameState.buildCellIndex();
    }

    /** Paints a loading bar of the given width (0..240 pixels) at the foot of the screen. */
    static void drawLoading(int progress) {
        Graphics g = GameState.screenGraphics;
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (progress > 240) {
            progress = 240;
        }
        g.setColor(0xffffff);
        g.drawRect(19, 289, 201, 9);
        g.setColor(0xff0000);
        g.fillRect(20, 290, progress * 200 / 240, 8);
    }

    /**
     * Screen 4, one step per frame: the area is loaded while the bar fills, and play (screen 5)
     * starts when the bar is full. From the main menu the bar takes 29 steps; otherwise it takes
     * steps 24 to 78, as the paint of screen 4 draws it.
     */
    static void updatePlayLoading() {
        if (!loadingPlay) {
            loadingPlay = true;
            GameState.frameIndex = GameState.screen == GameState.mainMenu || GameState.challengeMode ? 0 : 24;
            GameState.drawGraphics.setClip(0, 0, 240, 320);
            GameState.drawGraphics.setColor(0);
            GameState.drawGraphics.fillRect(0, 0, 240, 320);
            return;
        }
        int last = GameState.screen == GameState.mainMenu ? 29 : 78;
        if (GameState.frameIndex == last - 4) {
            // Text table 1 holds the script messages in play (the credits take it over and drop it).
            GameState.loadResource("/o");
            GameState.loadStrings(1, GameState.takeChunk(37), null);
            GameState.clearCache();
            loadArea(GameState.areaId, GameState.missionIndex >= 0 ? 3 : 0);
        }
        if (GameState.frameIndex < last) {
            return;
        }
        loadingPlay = false;
        GameState.stackDepth = 0;
        GameState.inGameMenu = false;
        GameState.gamePaused = false;
        GameState.repaintFlags = -1;
        GameState.setState(5);
    }

    /**
     * Stops whatever runs (sound, messages, mission, race, actors) and loads into play: new game
     * and continue both end here.
     */
    static void stopAll() {
        if (walker != null) {
            GameState.player = walker;
        }
        GameState.stopSoundIf(255);
        GameView.clearActorsAll(true);
        GameView.resetEffects();
        GameView.clearMessages();
        GameState.messageText = "";
        GameState.promptTitle = "";
        GameState.raceActive = false;
        GameState.raceState = 0;
        GameState.raceIndex = -1;
        GameState.missionIndex = -1;
        GameState.missionType = -1;
        GameState.showTimer = false;
        GameState.scriptRunning = false;
        GameState.inCutscene = false;
        GameState.cameraMode = 0;
        GameState.inLevel = false;
        GameState.resultValue = 0;
        GameState.noticeTextId = -1;
        GameState.flyingItemFrame = -1;
        walker = null;
        lastZone = -1;
        GameState.areaId = startPoint[0];
        GameState.setState(4);
    }

    /**
     * Screen 5, every frame of play: the pause key, cutscene scripts, the message box and prompt
     * animation, the keys that are not the actors' own (car, weapon, map, trader), every actor's
     * tick, spawning, shots, areas and zones, the mission or race, the wanted level and the
     * camera.
     */
    static void updatePlay() {
        GameState.stateTimer++;
        // No menu is open in play: a menu command that pops straight back to play (GameView
        // popState -> enterScreen, e.g. 256, 263, 269) leaves the flag set, and with it the HUD
        // messages and money stay undrawn and animTick stops.
        GameState.inGameMenu = false;
        int pressed = GameState.actionInput;
        if ((pressed & 0x408000) != 0 && GameState.resultValue == 0) {
            openMenu(GameState.pauseMenu, GameState.compactLayout);
            return;
        }
        if (GameState.resultValue == 0 && retryPending) {
            retryPending = false;
            openMenu(GameState.retryMenu, GameState.compactLayout);
            return;
        }
        if (GameState.scriptRunning) {
            // A script's message box opens as the box of play does.
            if (GameState.messageText != "" && GameState.boxStep < 63) {
                GameState.boxStep++;
            }
            if (GameView.stepScript()) {
                GameState.scriptRunning = false;
                GameState.inCutscene = false;
                if (GameState.pendingEvent != -1) {
                    triggerEvent(GameState.pendingEvent);
                    GameState.pendingEvent = -1;
                }
            }
            moveCamera();
            return;
        }
        boolean boxOpen = GameState.messageText != "" && !GameState.inLevel || GameState.promptTitle != "";
        boolean still = boxOpen || GameState.resultValue != 0
                || GameState.raceActive && GameState.raceState == 0 && GameState.raceTime > 0;
        if (boxOpen) {
            // The box opens over 8 steps and is fully drawn from step 9.
            if (GameState.boxStep < 63) {
                GameState.boxStep++;
            }
        }
        if (!still) {
            GameState.tutorialTime += 125;
            if ((pressed & 0x4020) != 0 && walker == null && GameState.targetActor != null
                    && (GameState.targetActor.flags & 0x20000) != 0) {
                GameState.clearInput();
                openMenu(GameState.traderMenu, GameState.buyLayout);
                return;
            }
            if ((pressed & 1) != 0 && walker != null) {
                if (GameState.player.speed == 0) {
                    leaveCar();
                }
            } else if ((pressed & 0x4021) != 0 && walker == null) {
                Actor car = GameView.nearestCar(0, 0);
                // FIRE takes the car only when no person stands in the line of fire.
                Actor aimed = (pressed & 1) != 0 ? null : GameView.chooseTarget(GameState.player, 0, 40000);
                if (car != null && (aimed == null || (aimed.flags & 3) == 3)) {
                    GameState.clearInput();
                    enterCar(car);
                }
            }
            if ((pressed & 0x40000) != 0) {
                nextWeapon();
            }
            if ((pressed & 0x80000) != 0) {
                openMap();
                return;
            }
            // The world stands still while a box, a result or the race countdown shows (the
            // paint reads the keys for the box).
            GameView.updateAI();
            if (walker == null) {
                // On foot the player is in no actor list, so updateAI does not run its tick.
                GameState.player.tick();
            }
            if ((GameState.animTick & 3) == 0) {
                GameView.spawnWalker();
                GameView.spawnCar();
            }
            GameView.updateMovers();
            updateAreas();
            GameView.refreshPrices();
            checkZones();
        }
        updateMission();
        updateWanted();
        if (walker != null && GameState.player.stats[0] <= 0) {
            leaveCar();
        }
        if (GameState.heroHealth <= 0) {
            playerDown();
        }
        GameView.updateCamera();
        moveCamera();
    }

    /** Opens a menu over play; the back command of the menu returns to play. */
    private static void openMenu(int[] menu, int[] layout) {
        GameState.prepareMenu();
        GameView.setScreen(menu, layout);
        GameState.setState(3);
    }

    /** Set when a failed mission may be retried: the retry prompt opens after the result. */
    private static boolean retryPending;
    /** The failed mission that the retry prompt (command 134, loadArea mode 3) starts again. */
    private static int retryMission = -1;

    /** Switches to the next weapon that has rounds (the fist and weapon 1 always do). */
    private static void nextWeapon() {
        int[] ammo = GameState.weaponAmmo[GameState.faction];
        int weapon = GameState.player.attrs[3];
        do {
            weapon = (weapon + 1) % ammo.length;
        } while (weapon > 1 && ammo[weapon] == 0);
        GameState.player.attrs[3] = (byte) weapon;
        GameState.repaintFlags |= 4;
    }

    private static int isqrt(int value) {
        int root = 0;
        while ((root + 1) * (root + 1) <= value) {
            root++;
        }
        return root;
    }

    /**
     * The player takes the car (FIRE or '0' near it): the car becomes the player (kind 3, driven
     * by its tick), and the walker leaves its draw slot until the player gets out.
     */
    private static void enterCar(Actor car) {
        walker = GameState.player;
        walker.stop(0);
        walker.flags |= 0x100;
        GameView.freeSlot(walker.attrs[10], walker.attrs[9]);
        walker.attrs[9] = 0;
        walker.attrs[10] = -1;
        car.spawnId = -1;
        car.attrs[0] = 3;
        car.attrs[2] = -1;
        car.attrs[3] = walker.attrs[3];
        car.stop(0);
        setPlayer(car);
        GameState.onFoot = false;
        GameState.repaintFlags = -1;
        GameState.requestSound(8);
    }

    /** The player gets out ('0' when stopped, or when the car is wrecked) beside the car. */
    private static void leaveCar() {
        Actor car = GameState.player;
        car.attrs[0] = 5;
        car.attrs[2] = -1;
        car.stop(0);
        walker.flags &= ~0x100;
        walker.x = car.x + (car.size[0] >> 1) + 4096;
        walker.y = car.y;
        if (walker.blocked(false)) {
            walker.x = car.x - (car.size[0] >> 1) - 4096;
        }
        walker.attrs[9] = GameView.linkSlot((byte) 1, walker);
        walker.attrs[10] = (byte) (walker.attrs[9] != 0 ? 1 : -1);
        walker.attrs[3] = car.attrs[3];
        walker.refresh();
        GameState.heroHealth = walker.stats[0];
        setPlayer(walker);
        walker = null;
        GameState.onFoot = true;
        GameState.repaintFlags = -1;
    }

    /** The player goes over to another actor (car or walker), in the race too. */
    private static void setPlayer(Actor actor) {
        for (int k = 0; k < 4; k++) {
            if (GameState.racers[k] == GameState.player) {
                GameState.racers[k] = actor;
            }
        }
        GameState.player = actor;
        GameState.focusActor = actor;
    }

    /** Full city map (screen 13, '#'): the overview is drawn into the back buffer. */
    private static void openMap() {
        GameState.loadStage = 22;
        GameState.drawScreen();
        GameView.pushState();
        GameState.setState(13);
    }

    /**
     * The four areas around the player (the 2 x 2 square nearest to it) are the active ones; an
     * area that becomes active gets its parked cars, people and pickups.
     */
    private static void updateAreas() {
        int ax = (GameState.player.x >> 8) - 256 >> 9;
        int ay = (GameState.player.y >> 8) - 256 >> 9;
        ax = ax < 0 ? 0 : ax > 6 ? 6 : ax;
        ay = ay < 0 ? 0 : ay > 3 ? 3 : ay;
        for (int i = 0; i < 4; i++) {
            int area = ax + (i & 1) + (ay + (i >> 1) << 3);
            if (GameState.activeAreas[i] != area) {
                boolean wasActive = false;
                for (int k = 0; k < 4; k++) {
                    wasActive |= GameState.activeAreas[k] == area;
                }
                GameState.activeAreas[i] = area;
                GameState.areaSpawnSets[i] = GameState.areaMap[area] & 0x1f;
                if (!wasActive) {
                    GameView.spawnFromTable(GameState.areaSpawnSets[i], area);
                }
            }
        }
        int area = GameView.blockIndex(GameState.player.x, GameState.player.y);
        if (area >= 0 && area < 40) {
            GameState.areaId = area;
        }
    }

    /**
     * Opens what the zone under the player offers, once per visit: a sign, the shop, a business
     * or its licence, the garage, the debt and upgrade prompts, a deal, the pay-and-reload prompt,
     * the end of the tutorial, or a mission start (the accept prompt).
     */
    private static void checkZones() {
        int mission = GameView.missionAtPlayer(true);
        if (mission >= 0) {
            if (lastZone != 0x10000 + mission) {
                lastZone = 0x10000 + mission;
                GameState.offeredMission = mission;
                GameState.promptTitle = GameState.getText(324 + mission);
                GameState.promptYes = GameState.getText(22);
                GameState.promptNo = GameState.getText(21);
                GameState.promptChoice = true;
                GameState.boxStep = 0;
            }
            return;
        }
        int area = GameState.areaId;
        short[] z = zones[GameState.areaMap[area] & 0x1f];
        int px = (GameState.player.x >> 8) - GameState.areaX[area];
        int py = (GameState.player.y >> 8) - GameState.areaY[area];
        int found = -1;
        for (int i = 0; i < z.length; i += 6) {
            if (px >= z[i] && py >= z[i + 1] && px < z[i] + z[i + 2] && py < z[i + 1] + z[i + 3]) {
                found = i;
            }
        }
        if (found < 0) {
            lastZone = -1;
            GameState.signText = "";
            return;
        }
        if (lastZone == (area << 8 | found / 6)) {
            return;
        }
        lastZone = area << 8 | found / 6;
        int arg = z[found + 5];
        switch (z[found + 4]) {
            case 0:
                GameState.signText = GameState.getText(arg);
                GameState.signZone = found / 6;
                GameState.signArea = area;
                break;
            case 1:
                if (walker == null) {
                    openMenu(GameState.shopMenu, GameState.shopLayout);
                }
                break;
            case 2:
                GameState.itemIndex = arg;
                if (GameState.missionIndex >= 0 && GameState.licenseMission[arg] == 1 || GameState.licenseWorld[arg] == 1) {
                    openMenu(GameState.weaponShopMenu, GameState.questLayout);
                } else {
                    openMenu(GameState.buyMenu, GameState.tradeLayout);
                }
                break;
            case 3:
                // Leaving the garage puts the player beside this zone (GameView, back command);
                // while a mission runs the zone fields hold its target, so the garage stays shut.
                if (GameState.missionIndex >= 0) {
                    break;
                }
                GameState.zoneX = zoneX(found / 6, area);
                GameState.zoneY = zoneY(found / 6, area);
                GameState.zoneW = z[found + 2];
                GameState.zoneH = z[found + 3];
                openMenu(GameState.garageMenu, GameState.compactLayout);
                break;
            case 4:
                if (GameState.debt > 0) {
                    openMenu(GameState.payMenu, GameState.upgradeLayout);
                }
                break;
            case 5:
                GameState.speedIndex = GameState.speedIndex < GameState.speedLevels.length - 1 ? GameState.speedIndex
                        : GameState.speedLevels.length - 1;
                openMenu(GameState.confirmMenu, GameState.compactLayout);
                break;
            case 6:
                GameState.dealPrice = arg * 100;
                openMenu(GameState.resultMenu, GameState.resultLayout);
                break;
            case 7:
                openMenu(GameState.infoMenu, GameState.infoLayout);
                break;
            case 8:
                if (GameState.tutorialActive) {
                    openMenu(GameState.worldMenu, GameState.compactLayout);
                }
                break;
            default:
                break;
        }
    }

    /** Police pressure follows the wanted level, which drops after 20 s out of police sight. */
    private static void updateWanted() {
        if (GameState.wantedLevel > 0 && !GameState.policeVisible) {
            GameState.wantedTimer += 125;
            if (GameState.wantedTimer > 20000) {
                GameState.wantedTimer = 0;
                GameState.wantedLevel--;
                GameState.repaintFlags = -1;
            }
        } else {
            GameState.wantedTimer = 0;
        }
        GameState.policePressure = GameState.wantedLevel;
        GameState.policeRatio = GameState.wantedLevel * 20;
    }

    /** The player is down: a mission fails, and the player starts again at the start point. */
    private static void playerDown() {
        if (walker != null) {
            leaveCar();
        }
        if (GameState.missionIndex >= 0) {
            failMission(true);
        }
        GameState.wantedLevel = 0;
        GameState.policePressure = 0;
        GameState.heroHealth = 100;
        addMoney(-(GameState.cashTotals[GameState.faction] / 10));
        loadArea(startPoint[0], 0);
    }

    /** Camera: pans step by step (mode 2) or follows its target (modes 0 and 1), then redraws. */
    private static void moveCamera() {
        if (GameState.cameraMode == 2) {
            GameState.camX += GameState.dirX * 125;
            GameState.camY += GameState.dirY * 125;
            // An axis with no step (under 12500 to go, GameView.advanceScript) has arrived.
            if ((GameState.dirX == 0 || (GameState.dirX > 0 ? GameState.camX >= GameState.targetX
                    : GameState.camX <= GameState.targetX))
                    && (GameState.dirY == 0 || (GameState.dirY > 0 ? GameState.camY >= GameState.targetY
                    : GameState.camY <= GameState.targetY))) {
                GameState.camX = GameState.targetX;
                GameState.camY = GameState.targetY;
                GameState.cameraMode = 3;
            }
        } else if (GameState.cameraMode != 3) {
            GameState.camX += GameState.targetX - GameState.camX >> 2;
            GameState.camY += GameState.targetY - GameState.camY >> 2;
        }
        GameState.camX = GameState.camX < 0 ? 0 : GameState.camX > 986880 ? 986880 : GameState.camX;
        GameState.camY = GameState.camY < 0 ? 0 : GameState.camY > 584448 ? 584448 : GameState.camY;
        GameState.cameraX = GameState.camX >> 8;
        GameState.cameraY = GameState.camY >> 8;
        resetCamera();
        GameState.drawScreen();
    }

    /** Puts the view offsets on the camera at once (after a jump of the camera). */
    static void resetCamera() {
        GameState.viewOffsetX = -GameState.cameraX;
        GameState.viewOffsetY = 18 - GameState.cameraY;
    }

    /**
     * Loads the area into play. Mode 0 puts the player at the start point; mode 3 restarts the
     * running (or just failed) mission at its start zone. The active areas are filled and the
     * camera jumps to the player.
     */
    static void loadArea(int area, int mode) {
        if (walker != null) {
            GameState.player = walker;
        }
        GameView.clearActorsAll(true);
        GameView.resetEffects();
        GameView.clearMessages();
        GameState.areaId = area;
        GameState.city = 0;
        GameState.inLevel = false;
        GameState.onFoot = true;
        GameState.messageText = "";
        GameState.promptTitle = "";
        GameState.signText = "";
        walker = null;
        lastZone = -1;
        for (int i = 0; i < 4; i++) {
            GameState.activeAreas[i] = -1;
        }
        if (mode == 3 && retryMission >= 0) {
            GameState.missionIndex = retryMission;
            retryMission = -1;
        }
        Actor player = GameState.player;
        if (player == null) {
            player = GameState.player = new Actor();
        }
        int x = GameState.areaX[area] + startPoint[1];
        int y = GameState.areaY[area] + startPoint[2];
        if (mode == 3 && GameState.missionIndex >= 0) {
            short[] record = GameState.missionData[GameState.missionIndex];
            x = (zoneX(record[2], record[1]) >> 8) + zoneWidth(record[2], record[1]) / 2;
            y = (zoneY(record[2], record[1]) >> 8) + zoneHeight(record[2], record[1]) + 16;
        }
        player.setup((byte) 0, x, y, GameState.sprites[5], 10 + GameState.faction, (byte) 0, -1, GameState.heroHealth, 192, 35,
                -1);
        player.setDirection(startPoint[3]);
        player.attrs[3] = 1;
        player.refresh();
        GameState.focusActor = player;
        GameState.cameraMode = 0;
        updateAreas();
        GameView.setCamera(player.originX() - 30720, player.originY() - 35328);
        if (mode == 3 && GameState.missionIndex >= 0) {
            beginMission();
        }
    }

    /**
     * Starts the accepted mission (missionData[missionIndex]: type, start area and zone, target
     * area and zone, reward / 100, time limit in s, race route, script, next mission, briefing
     * text, notice text; -1 or 0 where unused).
     */
    private static void beginMission() {
        short[] record = GameState.missionData[GameState.missionIndex];
        GameState.missionType = record[0];
        GameState.missionStep = 0;
        GameState.zoneX = zoneX(record[4], record[3]);
        GameState.zoneY = zoneY(record[4], record[3]);
        GameState.zoneW = zoneWidth(record[4], record[3]);
        GameState.zoneH = zoneHeight(record[4], record[3]);
        GameState.missionValue = 0;
        GameState.missionMax = 1;
        GameState.showTimer = false;
        if (record[6] > 0) {
            GameState.missionValue = -1;
            GameState.raceTime = GameState.missionMax = record[6] * 1000;
            GameState.showTimer = true;
        }
        GameState.statusText = GameState.getText(324 + GameState.missionIndex);
        if (GameState.missionType == 2) {
            Actor target = GameView.spawnActor(2);
            target.setup((byte) 8, (GameState.zoneX >> 8) + GameState.zoneW / 2, (GameState.zoneY >> 8) + GameState.zoneH / 2,
                    GameState.sprites[5], 9, (byte) 1, 2, GameState.pedHealth[9], 85, 35, -1);
            target.flags |= 0x800;
            target.refresh();
            GameState.missionTarget = target;
        }
        if (record[7] >= 0) {
            startRace(record[7]);
        }
        if (record[8] >= 0) {
            GameState.scriptIndex = record[8];
            GameState.scriptPos = -1;
            GameState.scriptRunning = true;
            GameState.inCutscene = true;
            GameView.advanceScript();
        }
        GameState.briefingText = record[10] >= 0 ? GameState.getText(record[10]) : "";
        if (GameState.briefingText != "") {
            // The briefing (screen 14) first; its back key returns to play.
            GameState.scrollLine = 0;
            GameView.pushState();
            GameState.setState(14);
        }
        GameState.repaintFlags = -1;
    }

    /** Race on the route: the player and three rival cars, a 4-second countdown first. */
    private static void startRace(int route) {
        GameState.raceActive = true;
        GameState.raceState = 0;
        GameState.raceTime = 4000;
        raceClock = 0;
        GameState.raceIndex = route;
        GameState.routeIndex = route;
        GameState.routePos = 0;
        GameView.advancePath();
        GameState.bestScore = 0;
        GameState.playerRank = 0;
        GameState.racers[0] = GameState.player;
        GameState.scores[0] = 0;
        for (int k = 1; k < 4; k++) {
            Actor car = GameView.spawnActor(3);
            int type = k % GameState.carTypeCount;
            car.attrs[16] = (byte) type;
            car.setup((byte) 6, (GameState.player.x >> 8) - 40 * k, GameState.player.y >> 8,
                    GameState.sprites[GameState.carSprites[type * 3]], -1, (byte) 1, -1, 3300, 500, 70, -1);
            car.flags |= 0x800;
            car.setDirection(GameState.player.attrs[1]);
            GameState.racers[k] = car;
            GameState.scores[k] = 0;
        }
    }

    /** Mission and race checks of one tick: timer, target reached or destroyed, checkpoints. */
    private static void updateMission() {
        if (raceEndTimer > 0 && (raceEndTimer -= 125) <= 0) {
            boolean won = GameState.playerRank == 0;
            // The race's record in the save: its best place, won, and the best winning time.
            int race = GameState.raceIndex;
            if (GameState.raceFinishPlace[race] == 0 || GameState.playerRank + 1 < GameState.raceFinishPlace[race]) {
                GameState.raceFinishPlace[race] = (byte) (GameState.playerRank + 1);
            }
            if (won) {
                GameState.raceWon[race] = 1;
                if (GameState.raceBestTimes[race] == 0 || raceClock < GameState.raceBestTimes[race]) {
                    GameState.raceBestTimes[race] = raceClock;
                }
            }
            GameState.raceActive = false;
            GameState.raceState = 0;
            if (won) {
                completeMission();
            } else {
                failMission(true);
            }
            return;
        }
        if (GameState.missionIndex < 0 || GameState.missionType < 0 || GameState.resultValue != 0) {
            return;
        }
        if (GameState.raceActive) {
            if (GameState.raceState == 0 && GameState.raceTime <= 0) {
                updateRace();
            }
            return;
        }
        if (GameState.showTimer && (GameState.raceTime -= 125) <= 0) {
            GameState.raceTime = 0;
            failMission(true);
            return;
        }
        if (GameState.missionType == 2) {
            if (GameState.missionTarget == null || GameState.missionTarget.stats[0] <= 0) {
                completeMission();
            }
            return;
        }
        if (GameState.player.overlapsRect(GameState.zoneX, GameState.zoneY, GameState.zoneX + (GameState.zoneW << 8),
                GameState.zoneY + (GameState.zoneH << 8))) {
            completeMission();
        }
    }

    /** Counts down the race result before the mission ends. */
    private static int raceEndTimer;

    /** Race time since the countdown ended (ms). */
    private static int raceClock;

    /** The player's checkpoints; the rivals score their own in their tick (AI mode 5). */
    private static void updateRace() {
        raceClock += 125;
        int playerSlot = 0;
        for (int i = 0; i < 4; i++) {
            if (GameState.racers[i] == GameState.player) {
                playerSlot = i;
            } else if (GameState.racers[i].attrs[2] == -1) {
                // The rivals set off when the countdown is over.
                GameState.racers[i].attrs[2] = 5;
            }
        }
        if (GameState.player.overlapsRect(GameState.zoneX, GameState.zoneY, GameState.zoneX + (GameState.zoneW << 8),
                GameState.zoneY + (GameState.zoneH << 8))) {
            GameState.scores[playerSlot]++;
            GameState.routePos += 2;
            if (GameState.routePos >= GameState.routes[GameState.routeIndex].length) {
                GameView.rankRacers();
                GameState.raceState = GameState.playerRank + 1;
                GameState.boxStep = 0;
                raceEndTimer = 3000;
                return;
            }
            GameView.advancePath();
        }
        GameView.rankRacers();
    }

    /** Success: reward, mission bits (this one done, the next one open), result and notice. */
    private static void completeMission() {
        int mission = GameState.missionIndex;
        short[] record = GameState.missionData[mission];
        addMoney(record[5] * 100);
        setMissionState(GameState.city * 38 + mission, 2);
        if (record[9] >= 0) {
            setMissionState(GameState.city * 38 + record[9], 1);
        }
        stopMission();
        GameState.resultValue = record[5] > 0 ? record[5] * 100 : 1;
        GameState.resultTimer = 5000;
        GameState.stateTimer = 0;
        GameState.noticeTextId = record[11];
        GameState.syncSaveRecord(true);
    }

    /** Failure: the result shows, then (retry) the retry or give-up prompt. */
    private static void failMission(boolean retry) {
        int mission = GameState.missionIndex;
        stopMission();
        GameState.resultValue = -1;
        GameState.resultTimer = 5000;
        GameState.stateTimer = 0;
        GameState.failReasonId = -1;
        if (retry) {
            retryMission = mission;
            retryPending = true;
        }
    }

    private static void setMissionState(int id, int state) {
        GameState.missionStates[id / 4] = (byte) (GameState.missionStates[id / 4] & ~(3 << (id % 4 << 1)) | state << (id % 4 << 1));
    }

    /** Drops everything of the running mission: its actors, timer, race and briefing. */
    private static void stopMission() {
        for (int list = 0; list < 5; list++) {
            Actor next;
            for (Actor a = GameState.actorLists[list]; a != null; a = next) {
                next = a.next;
                if ((a.flags & 0x800) != 0 && a != GameState.player) {
                    GameView.removeActor(list, a);
                }
            }
        }
        GameState.missionTarget = null;
        GameState.missionIndex = -1;
        GameState.missionType = -1;
        GameState.showTimer = false;
        GameState.raceActive = false;
        GameState.raceState = 0;
        GameState.raceIndex = -1;
        GameState.briefingText = "";
        GameState.statusText = null;
        raceEndTimer = 0;
        GameState.repaintFlags = -1;
    }

    /**
     * Ends the running mission without success (given up, abandoned, or its actor destroyed); in
     * play the failure result shows.
     */
    static void endMission() {
        retryMission = -1;
        if (GameState.missionIndex < 0) {
            return;
        }
        stopMission();
        if (GameState.screenId == 5) {
            GameState.resultValue = -1;
            GameState.resultTimer = 5000;
            GameState.stateTimer = 0;
            GameState.failReasonId = -1;
        }
    }

    /** A message box or prompt has closed: an accepted mission starts now. */
    static void closeBox() {
        GameState.boxStep = 0;
        GameState.repaintFlags = -1;
        if (GameState.missionIndex >= 0 && GameState.missionType < 0) {
            beginMission();
        }
    }

    /** Script event: 0..15 switches on that world flag, 16 and up opens mission event - 16. */
    static void triggerEvent(int event) {
        if (event < 16) {
            GameState.worldFlags[event] = 1;
        } else {
            setMissionState(GameState.city * 38 + event - 16, 1);
        }
    }

    /** After the tutorial: its hints, messages and flags are cleared. */
    static void clearTutorial() {
        GameView.clearMessages();
        GameState.messageText = "";
        GameState.signText = "";
        GameState.noticeTextId = -1;
        GameState.tutorialTime = 0;
        GameState.arrowEffectCount = 0;
        GameState.hintEffectCount = 0;
        for (int i = 0; i < GameState.missionFlags.length; i++) {
            GameState.missionFlags[i] = 0;
        }
        GameState.repaintFlags = -1;
    }

    /** New game: missions, areas, businesses, debts and the key-pad level start over. */
    static void resetProgress() {
        GameState.missionIndex = -1;
        GameState.missionType = -1;
        GameState.city = 0;
        GameState.progress = 0;
        GameState.areaId = startPoint[0];
        GameState.speedIndex = 0;
        GameState.debt = -1;
        GameState.itemCount = 0;
        GameState.collectibleCount = 0;
        GameState.tutorialActive = true;
        GameState.briefingText = "";
        for (int i = 0; i < 16; i++) {
            GameState.worldFlags[i] = 0;
            GameState.missionFlags[i] = 0;
        }
        for (int i = 0; i < GameState.licenseWorld.length; i++) {
            GameState.licenseWorld[i] = 0;
            GameState.licenseMission[i] = 0;
            GameState.stockWorld[i] = 0;
            GameState.stockMission[i] = 0;
        }
    }

    /** New game: health, wanted level and ammunition of both characters start over. */
    static void resetStats() {
        GameState.heroHealth = 100;
        GameState.wantedLevel = 0;
        GameState.wantedTimer = 0;
        GameState.policePressure = 0;
        for (int faction = 0; faction < 2; faction++) {
            for (int weapon = 0; weapon < GameState.weaponAmmo[faction].length; weapon++) {
                GameState.weaponAmmo[faction][weapon] = 0;
            }
        }
    }

    /** Adds (or, negative, takes) money of the current character. */
    static void addMoney(int amount) {
        GameState.cashTotals[GameState.faction] += amount;
        GameState.repaintFlags = -1;
    }

    /** The player gets one carried item (the shop's item 35). */
    static void grantItem(int item) {
        GameState.itemCount++;
        GameState.repaintFlags = -1;
    }

    /**
     * A pickup has flown to the HUD. By pickup type: 0 money, 1 health, 2..4 one clip of that
     * weapon, others one collectible.
     */
    static void collectItem(int type, int value) {
        // Pickups placed on the map carry no value of their own: they give 100.
        if (value == 0) {
            value = 100;
        }
        if (type == 0) {
            addMoney(value);
        } else if (type == 1) {
            GameState.heroHealth = (short) (GameState.heroHealth + value > 100 ? 100 : GameState.heroHealth + value);
            if (walker == null) {
                GameState.player.stats[0] = GameState.heroHealth;
            }
        } else if (type <= 4) {
            GameState.weaponAmmo[GameState.faction][type] = (GameState.weaponAmmo[GameState.faction][type] + 262144 & ~0xffff)
                    + GameState.ammoPacks[type];
        } else {
            GameState.collectibleCount++;
        }
        GameState.requestSound(5);
        GameState.repaintFlags = -1;
    }

    /** Shakes the screen and vibrates, stronger for higher values (3 for a blast). */
    static void shakeScreen(int strength) {
        GameState.shakeTimer = strength * 3;
        GameState.vibrate(strength * 100);
    }

    /**
     * Draws one tutorial key arrow: on the ellipse of radii rx, ry around (x, y), in the
     * direction (dx, dy), pointing outward, with the key's digit beside it; outline only when
     * asked.
     */
    static void drawKeyArrow(int dx, int dy, int x, int y, int color, int rx, int ry, int size, int key, boolean outline) {
        int len = isqrt(dx * dx + dy * dy);
        if (len == 0) {
            return;
        }
        int cx = x + dx * rx / 2 / len;
        int cy = y + dy * ry / 2 / len;
        int tipX = cx + dx * size / len;
        int tipY = cy + dy * size / len;
        int sideX = -dy * size / 2 / len;
        int sideY = dx * size / 2 / len;
        Graphics g = GameState.screenGraphics;
        g.setColor(color);
        if (outline) {
            g.drawLine(cx + sideX, cy + sideY, tipX, tipY);
            g.drawLine(cx - sideX, cy - sideY, tipX, tipY);
            g.drawLine(cx + sideX, cy + sideY, cx - sideX, cy - sideY);
        } else {
            g.fillTriangle(cx + sideX, cy + sideY, cx - sideX, cy - sideY, tipX, tipY);
        }
        GameState.hudFont.drawText(String.valueOf(key), cx - dx * 8 / len, cy - dy * 8 / len, Graphics.HCENTER | Graphics.VCENTER);
    }

    /** Left edge of zone z of the area, in 1/256 pixels. */
    static int zoneX(int zone, int area) {
        return GameState.areaX[area] + zones[GameState.areaMap[area] & 0x1f][zone * 6] << 8;
    }

    /** Top edge of zone z of the area, in 1/256 pixels. */
    static int zoneY(int zone, int area) {
        return GameState.areaY[area] + zones[GameState.areaMap[area] & 0x1f][zone * 6 + 1] << 8;
    }

    /** Width of zone z of the area, in pixels. */
    static int zoneWidth(int zone, int area) {
        return zones[GameState.areaMap[area] & 0x1f][zone * 6 + 2];
    }

    /** Height of zone z of the area, in pixels. */
    static int zoneHeight(int zone, int area) {
        return zones[GameState.areaMap[area] & 0x1f][zone * 6 + 3];
    }

    /**
     * Draws the minimap cells from (x0, y0) to (x1, y1), ends excluded, into the 48 x 48 ring
     * image: one pixel per mapScale pixels of the world, coloured by the tile's class.
     */
    static void redrawTiles(int x0, int y0, int x1, int y1) {
        Graphics g = GameState.mapGraphics;
        for (int cx = x0; cx < x1; cx++) {
            for (int cy = y0; cy < y1; cy++) {
                int cost = GameView.terrainCost(cx * GameState.mapScale << 8, cy * GameState.mapScale << 8);
                g.setColor(GameState.paletteColors[cost]);
                g.fillRect((cx % 48 + 48) % 48, (cy % 48 + 48) % 48, 1, 1);
            }
        }
    }

    /**
     * Draws a panel: records of six ints (op, x, y, w, h, arg). Op 0 fills and op 1 outlines the
     * rectangle in colour arg (0xRRGGBB), op 2 writes text arg at (x, y) with anchor w in the menu
     * font (palette as set by the caller), op 3 draws frame arg of sheet 11.
     */
    static void drawPanel(Graphics g, int[] panel) {
        for (int i = 0; i + 5 < panel.length; i += 6) {
            switch (panel[i]) {
                case 0:
                    g.setColor(panel[i + 5]);
                    g.fillRect(panel[i + 1], panel[i + 2], panel[i + 3], panel[i + 4]);
                    break;
                case 1:
                    g.setColor(panel[i + 5]);
                    g.drawRect(panel[i + 1], panel[i + 2], panel[i + 3], panel[i + 4]);
                    break;
                case 2:
                    GameState.currentFont.setPalette(GameState.palette);
                    GameState.currentFont.drawText(GameState.getText(panel[i + 5]), panel[i + 1], panel[i + 2], panel[i + 3]);
                    break;
                case 3:
                    GameState.sprites[11].drawSprite(panel[i + 5], panel[i + 1], panel[i + 2], 0);
                    break;
                default:
                    break;
            }
        }
    }

    /** Screen 12 (pause entry 80): shows its page until FIRE or the right soft key. */
    static void updatePage() {
        if ((GameState.actionInput & 0x40c020) != 0) {
            GameState.requestSound(4);
            GameView.popState();
        }
    }

    /** Keys hit and keys missed in the key-pad round. */
    private static int hits;
    private static int misses;

    /**
     * Screen 15, the key-pad game. The key to press (2, 4, 6, 8 or 0) shows in the middle of the
     * pad; the player presses it (or up, left, right, down, FIRE) before its time runs out. Each
     * key fills the next slot of the row; hits push the gauge from 50 toward 100 and misses toward
     * 1. Its grade (35, 50, 75, 100) sets the winnings: the stake (100 x speedLevels of the level
     * bought last) times half the grade, paid at the end of the round when it is played in the
     * game. Then the dealer closes; the right soft key asks to leave (prompt 26: 28 leaves, 27
     * stays).
     */
    static void updateKeyPad() {
        // A bought key-pad level (command 382) brings a new stake: a new round with the dealer.
        if (GameState.dealerStock > 0 || GameState.slotCount == 0 || GameState.sprites[3] == null) {
            GameState.dealerStock = 0;
            GameState.dealerOpen = true;
            startKeyPadRound();
        }
        if ((GameState.actionInput & 0x408000) != 0) {
            GameView.setScreen(GameState.soundMenu, GameState.compactLayout);
            GameState.setState(3);
            return;
        }
        if (GameState.menuPhase != 3 || !GameState.dealerOpen) {
            return;
        }
        GameState.menuTimer += 125;
        if (GameState.pendingKey == -1) {
            GameState.pendingKey = KEYS[GameState.random(0, 5)];
            GameState.menuTimer = 0;
            return;
        }
        int key = -1;
        for (int k = 0; k < 5; k++) {
            if ((GameState.actionInput & KEY_BITS[k]) != 0) {
                key = KEYS[k];
            }
        }
        if (key > 0) {
            // The pad lights the key pressed.
            GameState.highlightedKey = key;
            GameState.highlightTimer = 3;
        }
        int window = 2000 - 150 * GameState.speedIndex;
        if (key == -1 && GameState.menuTimer < (window < 600 ? 600 : window)) {
            return;
        }
        if (key == GameState.pendingKey) {
            hits++;
            GameState.slotValues[GameState.selectedSlot] = (byte) key;
        } else {
            // A miss shows as 1, a key the pad does not have.
            misses++;
            GameState.slotValues[GameState.selectedSlot] = 1;
        }
        GameState.selectedSlot++;
        // The gauge starts at 50: every hit moves it toward 100, every miss toward 1.
        GameState.progressPercent = 50 + (hits * 50 - misses * 49) / GameState.slotCount;
        int grade = GameState.progressPercent >= 100 ? 4 : GameState.progressPercent >= 75 ? 3
                : GameState.progressPercent >= 50 ? 2 : GameState.progressPercent >= 35 ? 1 : 0;
        // The stake is the level bought last (command 382 moves speedIndex on after paying).
        int stake = GameState.speedLevels[GameState.speedIndex > 0 ? GameState.speedIndex - 1 : 0];
        GameState.pendingMoney = 100 * stake * grade / 2;
        GameState.pendingKey = -1;
        GameState.repaintFlags |= 0xffff;
        if (GameState.selectedSlot >= GameState.slotCount) {
            GameState.menuPhase = 1;
            GameState.dealerOpen = false;
            if (GameState.inGameMenu) {
                addMoney(GameState.pendingMoney);
            }
            GameState.pendingMoney = 0;
            GameState.requestSound(GameState.progressPercent >= 50 ? 5 : 6);
        }
    }

    /** The five keys of the pad and the key bits that press them (digit or arrow / FIRE). */
    private static final int[] KEYS = {2, 4, 6, 8, 0};
    private static final int[] KEY_BITS = {0x404, 0x1010, 0x2040, 0x900, 0x4021};

    /**
     * Sets up a key-pad round (screen 15): sheet 3 (freed by command 28) is loaded again when
     * needed, the title is the dealer's text, the row holds dealerType slots, and the stake is the
     * last key-pad level bought.
     */
    static void startKeyPadRound() {
        if (GameState.sprites[3] == null) {
            GameState.loadResource("/d");
            Sprite sprite = new Sprite();
            sprite.loadPackedData(GameState.takeChunk(3), 0);
            sprite.buildFrameImages(0, 0, -1, -1);
            GameState.clearCache();
            GameState.sprites[3] = sprite;
        }
        if (GameState.dealerType == 0) {
            // As command 266 does: no dealer type yet means the usual 8 keys.
            GameState.dealerType = 8;
        }
        GameState.slotCount = GameState.dealerType < GameState.slotValues.length ? GameState.dealerType
                : GameState.slotValues.length;
        GameState.selectedSlot = 0;
        for (int i = 0; i < GameState.slotValues.length; i++) {
            GameState.slotValues[i] = -2;
        }
        hits = 0;
        misses = 0;
        GameState.progressPercent = 50;
        GameState.pendingMoney = 0;
        GameState.pendingKey = -1;
        if (GameState.speedIndex >= GameState.speedLevels.length) {
            GameState.speedIndex = GameState.speedLevels.length - 1;
        }
        GameState.menuPhase = 0;
        GameState.repaintFlags = -1;
    }

    /** Before the slot row is drawn: sheet 3 on its first palette, the row within its array. */
    static void prepareKeyPadRow() {
        GameState.sprites[3].setPalette(0);
        if (GameState.slotCount > GameState.slotValues.length) {
            GameState.slotCount = GameState.slotValues.length;
        }
    }

    /** While a key waits: the key to press in the middle of the pad, and its time left. */
    static void drawKeyPadPrompt(Graphics g) {
        int window = 2000 - 150 * GameState.speedIndex;
        window = window < 600 ? 600 : window;
        int left = GameState.pendingKey == -1 ? 0 : (int) (window - GameState.menuTimer) * 160 / window;
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(103, 124, 34, 32);
        g.fillRect(40, 268, 160, 5);
        g.setColor(0x20c020);
        g.fillRect(40, 268, left < 0 ? 0 : left, 5);
        if (GameState.pendingKey != -1) {
            GameState.textFont.drawText(String.valueOf(GameState.pendingKey), 120, 140, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * One key slot centred at (x, y): a large one on the pad, a small one in the row. Value: a
     * digit, -1 for the slot now played ("?"), -2 for an empty slot, 1 for a miss ("X"). Mode 0 is
     * the current slot, 1 a plain one, 2 a lit one.
     */
    static void drawSlot(Graphics g, int x, int y, int value, int mode, boolean large) {
        int size = large ? 30 : 19;
        g.setColor(mode == 2 ? 0xffcc00 : mode == 0 ? 0x404040 : 0x202060);
        g.fillRect(x - size / 2, y - size / 2, size, size);
        g.setColor(mode == 0 ? 0xffffff : 0x8080c0);
        g.drawRect(x - size / 2, y - size / 2, size - 1, size - 1);
        if (value == -2) {
            return;
        }
        String label = value == -1 ? "?" : value == 1 ? "X" : String.valueOf(value);
        GameState.textFont.drawText(label, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }
}

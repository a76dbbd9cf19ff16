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
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameState extends Canvas implements Runnable {
    private static byte[][] resourceData;
    static int savedLevel;
    static boolean optionEnabled;
    static boolean completed;
    /**
     * Sprite sheets; slot 12 supplies the scenery frames and groups that drawObject draws and
     * buildCellIndex measures.
     */
    static Sprite[] frameImages = new Sprite[21];
    static int frameCounter;
    static int scrollX;
    static int scrollY;
    static int noNoTimer;
    static int timedRaceTime;
    static long timedRaceDuration;
    static long sessionStart;
    static boolean soundEnabled = true;
    public static int screenMode;
    static int tickCount;
    static Image backgroundImage;
    static int difficulty;
    private static boolean saveDiskVisible;
    /**
     * One array per element type, made of 13-short object records: +0 and +1 are the coordinates
     * passed to getSpriteBounds, with +1 also used as base y for sorting; +2 is a direct frame, +3
     * a group, +4 a value whose low 3 bits reach the draw calls, +6 a fallback group source, and
     * +7 a mode tested by collectCells.
     */
    static short[][] objectData;
    static byte startMusic;
    static byte raceFailed;
    static byte defaultedTo1_1;
    static byte emblemNumber;
    static boolean hardMode;
    static int[][] raceStatus;
    static short heroHealth;
    static byte characterIndex;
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
    static int playerName;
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
    private static int[] raceBestTimes;
    /**
     * Per-tile type; the low 5 bits pick the element used to index objectData, cellIndex and
     * cellSprites.
     */
    static byte[] tileTypes;
    /**
     * World origin of each tile; collectCells subtracts it to find the local cell and adds it to
     * an object's y to get its base y.
     */
    static int[] tileXOffset;
    static int[] tileYOffset;
    /**
     * Four-int rectangle scratch (left, top, right, bottom). getSpriteBounds fills it in
     * buildCellIndex, and collectCells rewrites it in place as its query area.
     */
    static int[] cellBuffer;
    private static byte[] saveBuffer;
    /**
     * Per element, 256 packed words, one per cell: the first cellSprites index in bits 11-21, the
     * end index in bits 0-10, and bit 22 set once collectCells has visited the cell.
     */
    static int[][] cellIndex;
    /**
     * Per element, the object indices listed cell by cell; an entry is negative when its object
     * reaches outside the block.
     */
    static short[][] cellSprites;
    /**
     * Queue entries are packed object keys built by collectCells, or -1 markers that open a group;
     * -2 entries are skipped by the duplicate search.
     */
    private static int[] drawQueue;
    /**
     * Count of used drawQueue entries, markers included; renderArea sets it back to 0.
     */
    static int activeCount;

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
                saveBuffer[0] = (byte) savedLevel;
                saveBuffer[1] = (byte) (soundEnabled ? 1 : 0);
                saveBuffer[2] = progressStep;
                saveBuffer[189] = characterIndex;
                saveBuffer[190] = (byte) (hardMode ? 1 : 0);
                // Only the active character's total is capped, keeping it within nine decimal
                // digits before both totals are stored big-endian in bytes 3-10.
                if (cashTotals[characterIndex] > 999999999) {
                    cashTotals[characterIndex] = 999999999;
                }
                saveBuffer[3] = (byte) (cashTotals[0] >> 24);
                saveBuffer[4] = (byte) (cashTotals[0] >>> 16);
                saveBuffer[5] = (byte) (cashTotals[0] >>> 8);
                saveBuffer[6] = (byte) cashTotals[0];
                saveBuffer[7] = (byte) (cashTotals[1] >> 24);
                saveBuffer[8] = (byte) (cashTotals[1] >>> 16);
                saveBuffer[9] = (byte) (cashTotals[1] >>> 8);
                saveBuffer[10] = (byte) cashTotals[1];
                saveBuffer[11] = characterIndex;
                saveBuffer[12] = lifeCounts[0];
                saveBuffer[13] = lifeCounts[1];
                saveBuffer[14] = (byte) difficulty;
                saveBuffer[15] = (byte) heroHealth;
                System.arraycopy(raceStartTimes, 0, saveBuffer, 16, 3);
                System.arraycopy(missionStates, 0, saveBuffer, 19, 15);
                // Cash gives one point per 100000, capped at 25; for example 1234567 cash plus 0
                // bonus gives 12.
                int cashRating = 25 > (cashTotals[characterIndex] + bonusCash) / 100000
                        ? (cashTotals[characterIndex] + bonusCash) / 100000 : 25;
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
                    saveBuffer[103 + (i << 2)] = (byte) (raceStatus[1][i] >> 24);
                    saveBuffer[103 + (i << 2) + 1] = (byte) (raceStatus[1][i] >>> 16);
                    saveBuffer[103 + (i << 2) + 2] = (byte) (raceStatus[1][i] >>> 8);
                    saveBuffer[103 + (i << 2) + 3] = (byte) raceStatus[1][i];
                }
                saveBuffer[138] = defaultedTo1_1;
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
                    savedLevel = record[0] & 0xff;
                    soundEnabled = record[1] == 1;
                    progressStep = record[2];
                    characterIndex = record[189];
                    hardMode = record[190] == 1;
                    // Each byte is masked with 0xff before shifting so a negative byte's sign
                    // extension cannot overwrite the higher bytes.
                    cashTotals[0] = (record[3] & 0xff) << 24 | (record[4] & 0xff) << 16 | (record[5] & 0xff) << 8
                            | record[6] & 0xff;
                    cashTotals[1] = (record[7] & 0xff) << 24 | (record[8] & 0xff) << 16 | (record[9] & 0xff) << 8
                            | record[10] & 0xff;
                    // Byte 11 is read after byte 189, so characterIndex ends up with byte 11's
                    // value.
                    characterIndex = record[11];
                    lifeCounts[0] = record[12];
                    lifeCounts[1] = record[13];
                    difficulty = record[14];
                    heroHealth = (short) record[15];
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
                        raceStatus[1][i] = (record[103 + (i << 2)] & 0xff) << 24
                                | (record[103 + (i << 2) + 1] & 0xff) << 16
                                | (record[103 + (i << 2) + 2] & 0xff) << 8 | record[103 + (i << 2) + 3] & 0xff;
                    }
                    // Slot 1 of both status rows is not taken from the record; it is set from
                    // raceFinishOrder[1], as resetGame also does.
                    raceStatus[0][1] = raceFinishOrder[1];
                    raceStatus[1][1] = raceFinishOrder[1];
                    // Bytes 138 and 139, saved from defaultedTo1_1 and emblemNumber, each fill two
                    // fields: startMusic and defaultedTo1_1, then raceFailed and emblemNumber.
                    startMusic = record[138];
                    raceFailed = record[139];
                    defaultedTo1_1 = startMusic;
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
                    timedRaceDuration = (long) ((record[182] & 0xff) << 24 | (record[183] & 0xff) << 16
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
        characterIndex = 0;
        timedEventsOn = 0;
        timedEventIndex = 0;
        timedEventCount = 0;
        // Both characters start with 10 cash, 100 health and three lives for slot 0.
        cashTotals[0] = 10;
        cashTotals[1] = 10;
        heroHealth = 100;
        characterIndex = 0;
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
        defaultedTo1_1 = 0;
        emblemNumber = raceFailed;
        playerName = -1;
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
     * Draws the 13-short object record at offset i with sheet 12 at position q, ao. A direct frame
     * at +2 takes priority; otherwise the group at +3 is drawn, and a record with both set to -1
     * draws nothing. Only the low 3 bits of +4 are passed on.
     */
    private static void drawObject(final short[] objs, final int i, final int q, final int ao) {
        short spriteRotH = objs[i + 2];
        short spriteRotD = objs[i + 3];
        short intHeight = objs[i + 4];
        Sprite s = GameState.frameImages[12];
        if (spriteRotH != -1) {
            s.drawFrame(spriteRotH, q, ao, intHeight & 7);
            return;
        }
        if (spriteRotD != -1) {
            s.drawGroup(spriteRotD, q, ao, intHeight & 7);
        }
    }

    /**
     * Must run after objectData and frameImages[12] are set. For each element it scans every
     * object once per cell, so the work grows as 256 times the object count.
     */
    static final void buildCellIndex() {
        // Shared scratch list of indices for one element; its 1536 slots stay below 2047, the
        // limit of the 11-bit fields packed into cellIndex.
        short[] cells = new short[1536];
        Sprite s = GameState.frameImages[12];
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
                for (int spriteIdx = 0; spriteIdx < objs.length; spriteIdx += 13) {
                    short spriteRotH = objs[spriteIdx + 2];
                    int spriteRotD = objs[spriteIdx + 3];
                    short g2 = objs[spriteIdx + 6];
                    // Objects with a direct frame at +2 are never placed in any cell.
                    if (spriteRotH != -1) continue;
                    if (spriteRotD == -1) {
                        // A record without a group at +3 falls back to the first group index
                        // derived from +6.
                        spriteRotD = s.getGroupIndex(g2, 0);
                    }
                    s.getSpriteBounds(GameState.cellBuffer, spriteRotD, objs[spriteIdx], objs[spriteIdx + 1], objs[spriteIdx + 4]);
                    storeObjectBounds(ele, spriteIdx / 13, GameState.cellBuffer);
                    if (!intersectsBounds(GameState.cellBuffer, x, y, x + 32, y + 32)) continue;
                    // negative entries mark objects reaching outside the 512x512 block
                    if (GameState.cellBuffer[0] >= 0 && GameState.cellBuffer[1] >= 0 && GameState.cellBuffer[2] <= 512 && GameState.cellBuffer[3] <= 512) {
                        cells[totalSprites] = (short)(spriteIdx / 13);
                    } else {
                        cells[totalSprites] = (short)(-spriteIdx / 13);
                    }
                    // When the scratch list fills, the method returns at once, leaving this
                    // element and all later ones without cellSprites.
                    if (++totalSprites >= cells.length) return;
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
     * Passes its third argument on as collectCells' groupIndex, with noRot false and disableFacing
     * -1.
     */
    static final void collectCellsLimited(final int[] cellBuffer, final int maxScreenY, final int disableFacing) {
        collectCells(cellBuffer, maxScreenY, disableFacing, false, -1);
    }

    /**
     * Each call opens a new group with a -1 marker and then queues each qualifying object once. An
     * object already queued is skipped, unless groupIndex names a group other than the one that
     * holds it.
     */
    static final void collectCells(final int[] cellBuffer, final int maxScreenY, final int groupIndex, final boolean noRot, final int disableFacing) {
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
                // The coordinates are passed to tileIndex multiplied by 256.
                int cell = GameView.tileIndex(px << 8, py << 8);
                int ele = GameState.tileTypes[cell] & 0x1F;
                if (GameState.cellIndex[ele] != null) {
                    int dx = px - GameState.tileXOffset[cell];
                    int gx = dx / 32;
                    int dyTmp = py - GameState.tileYOffset[cell];
                    // Uses the same cell numbering as buildCellIndex, taken relative to the tile's
                    // origin.
                    int ul = gx + ((dyTmp / 32) << 4);
                    // Bit 22 lies above both 11-bit fields, so it does not disturb the two reads
                    // below.
                    GameState.cellIndex[ele][ul] |= 1 << 22;
                    int firstIndex = (GameState.cellIndex[ele][ul] >> 11) & 0x7FF;
                    int sc = GameState.cellIndex[ele][ul] & 0x7FF;
                    short[] objs = GameState.objectData[ele];
                    for (int ndx = firstIndex; ndx < sc; ndx++) {
                        short indxHey;
                        // A negative entry only flags an object reaching outside the block; its
                        // magnitude is the object index.
                        if ((indxHey = GameState.cellSprites[ele][ndx]) < 0) {
                            indxHey = (short)(-indxHey);
                        }
                        int indx = indxHey * 13;
                        // With noRot set, only objects that have a fallback group at +6 or a
                        // nonzero +7 pass; without it, only objects whose +7 is 0 pass.
                        if (noRot && objs[indx + 6] == -1 && objs[indx + 7] == 0) continue;
                        if (!noRot && objs[indx + 7] != 0) continue;
                        boolean overlaps = true;
                        short spriteRotD = objs[indx + 3];
                        // Objects with a nonzero +7 are treated as groupless, so neither of the
                        // exclusion tests below can remove them.
                        if (objs[indx + 7] != 0) {
                            spriteRotD = -1;
                        }
                        // When a cutoff is given, an object whose +7 is 0 and whose base y is at
                        // most maxScreenY is excluded, except a group-26 object whose base y is
                        // above maxScreenY - 30. Groups 181-187 are always excluded.
                        if (maxScreenY != -1000000 && objs[indx + 1] + GameState.tileYOffset[cell] <= maxScreenY && (objs[indx + 1] + GameState.tileYOffset[cell] <= maxScreenY - 30 || spriteRotD != 26) && objs[indx + 7] == 0 || spriteRotD >= 181 && spriteRotD <= 187) {
                            overlaps = false;
                        }
                        if (disableFacing == 5 && spriteRotD >= 58 && spriteRotD <= 64) {
                            overlaps = false;
                        }
                        if (overlaps) {
                            // The key holds the record offset in bits 20 and up, the element in
                            // bits 10-19 and the tile in bits 0-9; for example, offset 26, element
                            // 3 and tile 5 give 26 << 20 | 3 << 10 | 5.
                            int newFacing = ((indx & 0xFFF) << 20) | ((ele & 0x3FF) << 10) | (cell & 0x3FF);
                            // skip objects already queued, within the requested group or in any group
                            int outdex = -1;
                            // outdex counts -1 markers to track which group each entry lies in.
                            // The comparison ignores the tile bits, so the same object reached
                            // through another tile of the same element counts as already queued.
                            for (int q = 0; q < GameState.activeCount; q++) {
                                if (GameState.drawQueue[q] == -1) {
                                    outdex++;
                                } else if (GameState.drawQueue[q] != -2 && (GameState.drawQueue[q] & 0xFFFFFC00) == (newFacing & 0xFFFFFC00)) {
                                    // A match found in another group leaves overlaps true, so the
                                    // object is queued again in the current group.
                                    if (groupIndex != outdex && groupIndex != -1) {
                                        break;
                                    }
                                    overlaps = false;
                                    break;
                                }
                            }
                            if (overlaps) {
                                // insert sorted by base y within the current group
                                int idx = GameState.activeCount;
                                // Earlier entries whose base y is at least the new one's are
                                // shifted up by one. Stopping at a -1 marker confines the sort to
                                // the current group, keeping it in ascending base y with new ties
                                // placed first.
                                while (idx > 0) {
                                    if (GameState.drawQueue[idx - 1] != -1 && objs[indx + 1] + GameState.tileYOffset[cell] <= GameState.objectData[GameState.drawQueue[idx - 1] >> 10 & 0x3FF][(GameState.drawQueue[idx - 1] >> 20 & 2047) + 1] + GameState.tileYOffset[GameState.drawQueue[idx - 1] & 0x3FF]) {
                                        GameState.drawQueue[idx] = GameState.drawQueue[idx - 1];
                                        idx--;
                                    } else {
                                        break;
                                    }
                                }
                                GameState.drawQueue[idx] = newFacing;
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
    static void renderArea(final int x, final int y, final int w, final int h) {
        GameState.activeCount = 0;
        setViewport(x, y, w, h);
        paintSprites(y + h / 2);
    }

    /**
     * Loads cellBuffer with the area as left, top, right and bottom, then queues it with the
     * no-cutoff value -1000000 and -1.
     */
    static final void setViewport(final int x, final int y, final int w, final int h) {
        int spriteImg = -1;
        int spriteRotD = -1000000;
        int disableFacing = h;
        int disableCellHash = w;
        int q = y;
        int i = x;
        cellBuffer[0] = i;
        cellBuffer[1] = q;
        cellBuffer[2] = i + disableCellHash;
        cellBuffer[3] = q + disableFacing;
        collectCellsLimited(cellBuffer, spriteRotD, spriteImg);
    }
}

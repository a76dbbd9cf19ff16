/*
 * Draws and collision-tests map objects that are stored as 13-short records in the objectData
 * pages, all through sprite sheet 12. collidesWithSprite zeroes activeCount, fills drawQueue
 * through collectAllCells and passes the result to checkCollision, and paintSprites walks the same
 * queue. Each queue entry packs a record offset, a page and an object index. A value of -1 ends a
 * run and -2 marks an entry already consumed, so both walkers first turn the leading -1 into -2
 * and then handle entries up to the next -1. Record slots 9..12 cache bounds relative to the
 * object's offset.
 */
import javax.microedition.lcdui.Canvas;

public final class GameState extends Canvas implements Runnable {

    private static byte[][] chunks;
    /**
     * Only index 12 is used here, as the sheet for every map object.
     */
    static Sprite[] spriteSheets = new Sprite[21];
    static int frameCounter2;
    static int scrollX;
    static int scrollY;
    static long elapsedTicks;
    static boolean autoScroll = false;
    static byte[] imageData;
    /**
     * One short array per page, with records of 13 shorts: x, y, two sprite ids, draw flags,
     * linked object index, base frame, override frame, frame counter, then cached bounds in slots
     * 9..12.
     */
    static short[][] objectData;
    static int[] objectOffsetX;
    static int[] objectOffsetY;
    /**
     * Scratch rectangle that the Sprite measuring calls write and the intersection tests read.
     */
    static int[] clipBounds;
    static int[] savedBounds;
    static int camX;
    static int camY;
    static int[][] cellIndex;
    private static int activeTileCount;
    /**
     * Holds up to 50 distinct keys of the form page << 16 | record offset.
     */
    private static int[] activeTileIds;
    /**
     * Packed entries such as (26 << 20) | (3 << 10) | 5, which decode to record offset 26, page 3
     * and object 5.
     */
    private static int[] drawQueue;
    static int activeCount;

    /**
     * Draws each queued object whose world y is below limit, or whose group is 26. It marks every
     * entry it reaches as -2, so a later call does not draw it again.
     */
    static final void paintSprites(int limit) {
        int cutoffY = limit;
        if (objectData == null) return;
        short[][] objects = objectData;
        Sprite sprite;
        int savedFrame = (sprite = spriteSheets[12]).getPageIndex();
        // The page index is shifted by half the palette count while autoScroll is set, and it is
        // restored at the end.
        if (sprite.autoWrap) {
            if (autoScroll) sprite.setPageIndex(sprite.getPageIndex() + sprite.paletteCount / 2);
            else sprite.setPageIndex(sprite.getPageIndex());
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
                int baseX = objectOffsetX[objIndex];
                int baseY = objectOffsetY[objIndex];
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
                int screenX = worldX - camX;
                // Screen y has a fixed 18-pixel offset from the camera.
                int screenY = worldY - camY + 18;
                if (worldY > cutoffY || groupId == 26) { // group 26 bypasses the y-check
                    if (groupId < 181 || groupId > 187) { // groups 181..187 are not drawn here
                        // Records that still have a part id are neither drawn nor consumed here.
                        if (partId != -1) continue;
                        if (groupId != -1) {
                            sprite.drawGroup(groupId, screenX, screenY, drawFlags & 7);
                        } else {
                            int frameIndex;
                            if (objects[pageNo][cellOffset + 7] != 0) {
                                // The low byte of slot 8 acts as a frame counter. Below the total
                                // advance minus one it picks the frame, and after that the group's
                                // last frame is held.
                                if ((objects[pageNo][cellOffset + 8] & 255) < sprite.getTotalAdvance(objects[pageNo][cellOffset + 7]) - 1) {
                                    frameIndex = sprite.pickWeightedIndex((int) frameId, (long) (objects[pageNo][cellOffset + 8] & 255));
                                } else {
                                    frameIndex = sprite.getGroupSize(frameId) - 1;
                                }
                            } else {
                                // Frames that are not overridden animate from the global tick
                                // count.
                                frameIndex = sprite.pickWeightedIndex(frameId, elapsedTicks);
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
        } catch (Exception e1) {
            System.out.println(new StringBuffer().append(e1).append(" for trames paint 1").toString());
        }
        // This restore runs after the try block, so it also runs when an Exception is caught.
        sprite.setPageIndex(savedFrame);
    }

    /**
     * Collects the objects near the actor's bounds (or each of its three parts)
     * and tests them for collision with the actor.
     */
    static boolean collidesWithSprite(Actor player) {
        // Returns false at once when there is no object data, no player, or attribute 6 of the
        // player equals 10.
        if (objectData == null || player == null || player.attributes[6] == 10) return false;
        int[] bounds = player.collider.getBounds();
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
        Sprite sprite = spriteSheets[12];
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
            int baseX = objectOffsetX[objIndex];
            int baseY = objectOffsetY[objIndex];
            short linked;
            if ((linked = objData[cellOffset + 5]) >= 0 && linked != objIndex) continue;
            if (player == null) {
                // Slots 9..12 plus the object offset give a coarse box, which is tested before the
                // costlier per-sprite measurement.
                int objAX1 = objData[cellOffset + 9] + baseX;
                int objAY1 = objData[cellOffset + 10] + baseY;
                int objAX2 = objData[cellOffset + 11] + baseX;
                int objAY2 = objData[cellOffset + 12] + baseY;
                if (!Actor.intersects(bounds, objAX1, objAY1, objAX2, objAY2)) continue;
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
            sprite.measureSprite(clipBounds, groupId, 0, drawX, drawY, drawFlags);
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
                        int cellPos = cellOffset;
                        int page = pageNo;
                        // For example, page 3 and offset 26 give key 196608 + 26 = 196634.
                        // Duplicates are not added, and keys past 50 are dropped.
                        int key = pageNo << 16 | cellPos;
                        int slot;
                        for (slot = 0; slot < activeTileCount && key != activeTileIds[slot]; slot++) {
                        }
                        if (slot >= activeTileCount && activeTileCount < 50) activeTileIds[activeTileCount++] = key;
                        if (groupId < 34) objData[cellOffset + 7] = 16; // 0x10
                        else objData[cellOffset + 7] = 15; // 0xf
                        int camLeft = camX;
                        int camTop = camY;
                        // Converts the camera position to 16-pixel tiles. For example, camX 100
                        // and camY 40 give a redraw region from tile (6, 2) to tile (22, 21).
                        int tileX = camLeft / 16;
                        int tileY = camTop / 16;
                        redrawRegion(tileX, tileY, tileX + 16, tileY + 19);
                        objData[cellOffset + 8] = 0;
                        sprite.getSpriteBounds(clipBounds, groupId, drawX, drawY, drawFlags);
                        // The record offset divided by 13 gives the cell number that
                        // storeObjectBounds expects.
                        storeObjectBounds(page, cellOffset / 13, clipBounds);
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
    private static void computeObjectBounds(int page, int cell) {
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
            spriteSheets[12].measureGroup(clipBounds, groupId, posX, posY, drawFlags);
        } else if (partId != -1) {
            spriteSheets[12].getSpriteBounds(clipBounds, partId, posX, posY, drawFlags);
        } else if (frameId != -1) {
            int frameIndex;
            if (objectData[page][offset + 7] != 0) {
                if ((objectData[page][offset + 8] & 255) < spriteSheets[12].getTotalAdvance(objectData[page][offset + 7]) - 1) {
                    frameIndex = spriteSheets[12].pickWeightedIndex((int) frameId, (long) (objectData[page][offset + 8] & 255));
                } else {
                    frameIndex = spriteSheets[12].getGroupSize(frameId) - 1;
                }
            } else {
                frameIndex = spriteSheets[12].pickWeightedIndex(frameId, elapsedTicks);
            }
            spriteSheets[12].measureFrame(clipBounds, frameId, frameIndex, posX, posY, drawFlags & 7);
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
}

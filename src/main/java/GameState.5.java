/*
 * Renders a tile map into a 256-pixel-wide back buffer that works as a wrapping ring of 16 by 19
 * cells of 16 pixels, and holds the text tables and the paged text screen. drawScreen compares the
 * camera cell with the cell last drawn and calls redrawRegion either for the whole view or only
 * for the newly exposed strips. redrawRegion draws terrain cells through drawTile, then the object
 * parts listed in drawQueue. drawSprite draws a moving sprite into the same ring, split at the
 * wrap edges, then repaints object parts on the cells it covers. All state is in shared static
 * fields, so loadTextTable must fill a table before getStringAt or drawMenu reads it, and the back
 * buffer must exist before any drawing.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas implements Runnable {
    private static byte[][] dataBlocks;
    private static DataStore dataStore;
    /**
     * Slot 12 holds the sheet used for map object parts in redrawRegion and drawSprite.
     */
    static Sprite[] spriteSheets = new Sprite[21];
    static int scrollX;
    static int scrollY;
    static Graphics screenGraphics2 = null;
    static int dirtyFlag;
    static int hoverIndex;
    static String appVersion = "x.x.x";
    private static InputStream resourceStream = null;
    static int[] pendingIds = new int[0];
    public static int rng;
    static int[][] itemTable;
    static boolean autoScroll = false;
    static int mapScaleY;
    static int cameraY2;
    static Sprite textRenderer;
    /**
     * One array per sheet id, 13 shorts per part: position at 0 and 1, frame at 2, group at 3,
     * flags at 4, owner filter at 5, and a box at 9 to 12; a part is drawn only while field 7 is
     * zero.
     */
    static short[][] objectData;
    /**
     * Read in pairs with enemyList by the same index: enemyList gives the object id and enemyIds
     * its sheet id.
     */
    static int[] enemyIds;
    static int[] enemyList;
    public static int emptyMarker;
    static int currentMode;
    static boolean isMenuScreen;
    static int specialState;
    static int bufferX;
    static int bufferY;
    static int bufferW;
    private static int[] pixelBuf;
    static Sprite tileRenderer;
    /**
     * Four 2-bit palette slots per byte, highest bits first.
     */
    static byte[] paletteIndex;
    /**
     * 1024 tile bytes per 32x32-cell block, indexed by column plus row times 32.
     */
    static byte[] tileIndexes;
    /**
     * 256 bytes per block, each byte packing four 2-bit cell attributes, highest bits first.
     */
    static byte[] tileAttrs;
    /**
     * Block map with eight blocks per row: entry gx + gy*8 gives, in its low five bits, the block
     * for that 32x32-cell area.
     */
    static byte[] directionTable;
    static int[] objectOffsetX;
    static int[] objectOffsetY;
    /**
     * Up to three tables of strings, indexed first by table and then by string id.
     */
    private static String[][] textTable;
    private static short[][] stringIndexes;
    public static Image backBuffer;
    public static Graphics drawGraphics;
    /**
     * focusedItem and focusedItemPrev hold the column and row of the top-left cell last drawn into
     * the ring; -1 in both forces a full redraw.
     */
    static int focusedItem;
    static int focusedItemPrev;
    /**
     * Camera position at the last drawScreen pass, used to tell which way the view moved.
     */
    private static int prevCamX;
    private static int prevCamY;
    static int loadStage;
    /**
     * loadStage seen at the last map-view drawScreen; a change triggers rebuildBackBuffer.
     */
    private static int lastScreenState;
    static int[] clipBounds;
    static int[] palette;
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
    private static int[] pointsBuf;
    static int camX;
    static int camY;
    /**
     * Page of the text screen to show; 0 is the first page.
     */
    private static int listCursor;
    /**
     * Number of text pages, counted in resetGame.
     */
    private static int optionCount;
    private static int optionType;
    /**
     * drawMenu reads menuTimerA lines starting at string id menuTimerB.
     */
    private static int menuTimerA;
    private static int menuTimerB;
    private static int menuState;
    static int nextScreenId;
    static int screenId;
    /**
     * Entries pack part offset, sheet id and object id; -1 ends the list and -2 marks an entry to
     * skip.
     */
    private static int[] drawQueue;
    /**
     * Number of drawQueue entries the redrawRegion loops scan.
     */
    static int activeCount;

    static void samplePixel(Actor playerEnt) {
        // Copies the back-buffer pixel at (bufferW/2, bufferW/2) into pixelBuf.
        backBuffer.getRGB(pixelBuf, 0, 1, bufferW / 2, bufferW / 2, 1, 1);
        drawGraphics.getDisplayColor(16711680);
        drawGraphics.getDisplayColor(6579300);
    }

    // Splits zero-terminated UTF-8 strings; bytes 1 and 2 are control codes followed by one argument byte.
    static void loadTextTable(int tableId, byte[] data, byte[] extra) {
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

    static void freeTextTable(int tableId) {
        // Drops the strings and indexes of table 1 and asks for a collection.
        stringIndexes[1] = null;
        textTable[1] = null;
        System.gc();
    }

    static String concat(String first, String second) {
        return new StringBuffer().append(first).append(second).toString();
    }

    static String getString(int id) {
        return getStringAt(0, id);
    }

    static String getStringAt(int table, int id) {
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
            mapScaleY = 180;
            cameraY2 = 232;
            if (mapScaleY > 256) {
                mapScaleY = 256;
            }
            if (cameraY2 > 256) {
                cameraY2 = 256;
            }
            // Each 1024-byte block of tileIndexes becomes a 32x32-cell patch, eight patches per
            // row. Block 9 lands at (32, 32), and cell 31 inside it lands 31*180/256 = 21 pixels
            // across.
            for(int t = 0; t < tileIndexes.length / 1024; t++) {
                int baseX = (t % 8) << 5;
                int baseY = (t / 8) << 5;
                for(int i = 0; i < 32; i++) {
                    for(int j = 0; j < 32; j++) {
                        int idx = tileIndexes[(t << 10) + i + (j << 5)] & 255;
                        // The shift (3 - (idx & 3)) * 2 picks the 2-bit slot. idx 5 reads byte 1
                        // at bits 4 and 5, and that slot picks palette entry 0 to 3.
                        drawGraphics.setColor(palette[paletteIndex[idx / 4] >> (3 - (idx & 3) << 1) & 3]);
                        drawGraphics.fillRect(baseX + i * mapScaleY / 256, baseY + j * cameraY2 / 256, 1, 1);
                    }
                }
            }
        }
        // Marks the ring as undrawn so the next drawScreen does a full redraw.
        focusedItem = -1;
        focusedItemPrev = -1;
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
            Sprite spr;
            if (objectData != null) {
                // The page is saved so that the palette shift below can be undone at the end; with
                // autoWrap and autoScroll set, the page moves by half of paletteCount.
                int savePage = (spr = spriteSheets[12]).getPageIndex();
                if (spr.autoWrap) {
                    if (autoScroll) {
                        spr.setPageIndex(spr.getPageIndex() + spr.paletteCount / 2);
                    } else {
                        spr.setPageIndex(spr.getPageIndex());
                    }
                }

                Sprite.setGraphics(drawGraphics);
                activeCount = 0;
                // activeCount is zeroed first. The loops below read drawQueue only up to the
                // activeCount left after this call, with the window widened by 16 pixels on each
                // side and offset by scrollX and scrollY.
                setViewport(x0 + scrollX - 16, y0 + scrollY - 16, x - x0 + 32, y - y0 + 32);

                int sprID;
                // The first -1 is turned into -2 so the draw loop skips it instead of stopping
                // there; any later -1 ends the loop.
                for(sprID = 0; sprID < activeCount; ++sprID) {
                    if (drawQueue[sprID] == -1) {
                        drawQueue[sprID] = -2;
                        break;
                    }
                }

                for(sprID = 0; sprID < activeCount; ++sprID) {
                    if (drawQueue[sprID] != -2) {
                        if (drawQueue[sprID] == -1) {
                            break;
                        }

                        // queue entry packs part offset (12 bits), sheet (10 bits) and object (10 bits)
                        int partID = drawQueue[sprID] >> 20 & 4095;
                        int sheetID = drawQueue[sprID] >> 10 & 1023;
                        int datID = drawQueue[sprID] & 1023;
                        short[] sprDat;
                        if ((sprDat = objectData[sheetID]) != null) {
                            int offX = objectOffsetX[datID];
                            int offY = objectOffsetY[datID];
                            int paramPtr;
                            // A negative owner field lets the part draw for any object; otherwise
                            // only the matching object id draws it.
                            if ((sprDat[paramPtr = partID + 5] < 0 || sprDat[paramPtr] == datID) && sprDat[partID + 7] == 0) {
                                int partX = sprDat[partID] + offX;
                                int partY = sprDat[partID + 1] + offY;
                                int bx2 = sprDat[partID + 9] + offX;
                                int by2 = sprDat[partID + 10] + offY;
                                int x1 = sprDat[partID + 11] + offX;
                                int y1 = sprDat[partID + 12] + offY;
                                // Strict overlap test of the part's box, shifted by the object
                                // offset, against the region; the overlap x2..x3, y2..y3 is then
                                // mapped into the ring modulo 256 and 304.
                                if (x1 > x0 && bx2 < x && y1 > y0 && by2 < y) {
                                    int x2 = bx2 > x0 ? bx2 : x0;
                                    int x3 = x1 > x ? x : x1;
                                    int y2 = by2 > y0 ? by2 : y0;
                                    int y3 = y1 > y ? y : y1;
                                    int screenX1 = x2 % 256;
                                    int screenX2 = x3 % 256;
                                    int screenY1 = y2 % 304;
                                    int screenY2 = y3 % 304;
                                    // the back buffer wraps around, so a part may be split into up to four pieces
                                    if (screenX1 < screenX2) {
                                        if (screenY1 < screenY2) {
                                            drawGraphics.setClip(screenX1, screenY1, screenX2 - screenX1, screenY2 - screenY1);
                                            drawTileSprite(sprDat, partID, screenX1 + (partX - x2), screenY1 + (partY - y2));
                                        } else {
                                            drawGraphics.setClip(screenX1, screenY1, screenX2 - screenX1, 304 - screenY1);
                                            drawTileSprite(sprDat, partID, screenX1 + (partX - x2), screenY1 + (partY - y2));
                                            drawGraphics.setClip(screenX1, 0, screenX2 - screenX1, screenY2);
                                            drawTileSprite(sprDat, partID, screenX1 + (partX - x2), screenY1 + (partY - y2) - 304);
                                        }
                                    } else if (screenY1 < screenY2) {
                                        drawGraphics.setClip(screenX1, screenY1, 256 - screenX1, screenY2 - screenY1);
                                        drawTileSprite(sprDat, partID, screenX1 + (partX - x2), screenY1 + (partY - y2));
                                        drawGraphics.setClip(0, screenY1, screenX2, screenY2 - screenY1);
                                        drawTileSprite(sprDat, partID, screenX1 + (partX - x2) - 256, screenY1 + (partY - y2));
                                    } else {
                                        // Wraps on both axes: four clipped copies, shifted by 256,
                                        // by 304, or by both.
                                        drawGraphics.setClip(screenX1, screenY1, 256 - screenX1, 304 - screenY1);
                                        drawTileSprite(sprDat, partID, screenX1 + (partX - x2), screenY1 + (partY - y2));
                                        drawGraphics.setClip(screenX1, 0, 256 - screenX1, screenY2);
                                        drawTileSprite(sprDat, partID, screenX1 + (partX - x2), screenY1 + (partY - y2) - 304);
                                        drawGraphics.setClip(0, screenY1, screenX2, 304 - screenY1);
                                        drawTileSprite(sprDat, partID, screenX1 + (partX - x2) - 256, screenY1 + (partY - y2));
                                        drawGraphics.setClip(0, 0, screenX2, screenY2);
                                        drawTileSprite(sprDat, partID, screenX1 + (partX - x2) - 256, screenY1 + (partY - y2) - 304);
                                    }
                                }
                            }
                        }
                    }
                }

                Sprite.restoreGraphics();
                // Restores the page and the full clip so that later drawing is unaffected.
                spr.setPageIndex(savePage);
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
                int sx = (bufferX + camX) / 16;
                int sy = (bufferY + camY) / 16;
                if (sx < 0) {
                    sx = 0;
                }
                if (sy < 0) {
                    sy = 0;
                }
                // Cells per side, both taken from bufferW: bufferW 240 gives 239/16 + 2 = 16.
                int ex = (bufferW - 1) / 16 + 2;
                Sprite.setGraphics(drawGraphics);
                for(int sx2 = sx; sx2 < sx + ex; sx2++) {
                    for(int sy2 = sy; sy2 < sy + ex; sy2++) {
                        drawTile(sx2, sy2);
                    }
                }
                Sprite.restoreGraphics();
            }
        } else {
            // A new loadStage rebuilds the buffer and forces a full redraw.
            if (loadStage != lastScreenState) {
                focusedItem = -1;
                focusedItemPrev = -1;
                rebuildBackBuffer();
                lastScreenState = loadStage;
            }
            // Stage 22 leaves the ring untouched.
            if (loadStage != 22) {
                int cx = camX;
                int cy = camY;
                int x0 = cx / 16;
                int y0 = cy / 16;
                int x1 = prevCamX / 16;
                int y1 = prevCamY / 16;
                // While the camera stays within the same cell, nothing is redrawn and only the
                // previous position is updated.
                if (x0 != focusedItem || y0 != focusedItemPrev) {
                    // redraw everything after a jump, otherwise only the newly exposed rows and columns
                    if (focusedItem == -1 && focusedItemPrev == -1 || (x0 - x1 > 0 ? x0 - x1 : -(x0 - x1)) >= 16 || (y0 - y1 > 0 ? y0 - y1 : -(y0 - y1)) >= 19) {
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
                        // camX going from 0 to 16 gives columns 16 to 17, only column 16, which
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
                        int endX1 = baseX + 16;
                        endY = prevCamY < cy ? baseY + 19 : baseY;
                        int endY11 = prevCamY < cy ? baseY2 + 19 : baseY2;
                        if (endY == endY11) {
                            if (cy > prevCamY) {
                                --endY;
                            } else if (cy < prevCamY) {
                                ++endY11;
                            }
                        }

                        redrawRegion(endX, endY, endX1, endY11);
                    }
                    // Stores the drawn cell and the camera for the next pass.
                    focusedItem = x0;
                    focusedItemPrev = y0;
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
        int px = cellX;
        int py = cellY;
        // The map is split into 32x32-cell blocks; directionTable picks the block, and the index
        // inside it is column plus row times 32.
        int gx = cellX / 32;
        int gy = py / 32;
        int rx = px % 32;
        int ry = py % 32;
        int grp = directionTable[gx + (gy << 3)] & 31;
        int pos = rx + (ry << 5);
        // The low 16 bits hold the tile byte and bits 16-17 the cell's 2-bit attribute. Example:
        // cell (35, 2) lies in block column 1, at pos 3 + 64 = 67, so the attribute comes from
        // byte 16 at shift 0.
        int frame = (tileIndexes[(grp << 10) + pos] & 255) | (tileAttrs[(grp << 8) + pos / 4] >>> (3 - pos % 4 << 1) & 3) << 16;
        int drawCmd = frame, pal = frame;
        int frm = frame & '\uffff';
        pal >>= 16;
        int drawX;
        int drawY;
        // In the map view the cell lands in its ring slot of 16 columns by 19 rows; menu screens
        // place it relative to the camera instead.
        if (!isMenuScreen) {
            drawX = (cellX % 16) << 4;
            drawY = (cellY % 19) << 4;
        } else {
            drawX = (cellX << 4) - (bufferX + camX);
            drawY = (cellY << 4) - (bufferY + camY);
        }
        // The 2-bit attribute is passed as the final argument.
        tileRenderer.drawGroupMirrored(frm, drawX, drawY, pal);
    }

    private static void drawClippedImage(Image image, int dx, int dy, int srcX, int srcY, int imageX, int imageY) {
        // srcX and srcY act as the width and height being drawn; the rectangle is first trimmed to
        // the clip area set by clipOriginY, clipWidth and clipHeight.
        if (dx < 0) {
            srcX += dx;
            dx = 0;
        }

        if (dy < clipOriginY) {
            srcY = srcY - clipOriginY + dy;
            dy = clipOriginY;
        }

        if (dx + srcX > 0 + clipWidth) {
            srcX = 0 + clipWidth - dx;
        }

        if (dy + srcY > clipOriginY + clipHeight) {
            srcY = clipOriginY + clipHeight - dy;
        }

        // Nothing is drawn once trimming leaves no width or height.
        if (srcX > 0 && srcY > 0) {
            int cx1 = dx > 0 ? dx : 0;
            // The rectangle is then intersected with the Sprite cache area, where cacheRight and
            // cacheBottom serve as a width and height from the origin (0, cacheTop).
            int cy1 = dy > Sprite.cacheTop ? dy : Sprite.cacheTop;
            int cx2 = dx + srcX > 0 + Sprite.cacheRight ? 0 + Sprite.cacheRight : dx + srcX;
            int cy2 = dy + srcY > Sprite.cacheTop + Sprite.cacheBottom ? Sprite.cacheTop + Sprite.cacheBottom : dy + srcY;
            screenGraphics2.setClip(cx1, cy1, cx2 - cx1, cy2 - cy1);
            // Anchor 20 is TOP | LEFT, so imageX and imageY give the top-left corner.
            screenGraphics2.drawImage(image, imageX, imageY, 20);
        }
    }

    static void drawSprite(Sprite spr, int off, int frame, int x, int y, int action) {
        // An off below 0 draws group 0 of the sheet, otherwise part off; x and y are shifted right
        // by 8 to get pixels.
        int savePage = spr.getPageIndex();
        if (spr.autoWrap) {
            if (autoScroll) {
                spr.setPageIndex(spr.getPageIndex() + spr.paletteCount / 2);
            } else {
                spr.setPageIndex(spr.getPageIndex());
            }
        }

        if (off < 0) {
            spr.getSpriteBounds(pointsBuf, 0, x, y, 0);
        } else {
            spr.measureFrame(pointsBuf, off, 0, x, y, 0);
        }

        // sx and sy snap the camera to its cell, the same position drawScreen uses, and wrapX and
        // wrapY give where that cell sits in the ring.
        int sx = camX / 16 << 4;
        int sy = camY / 16 << 4;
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
            if (off < 0) {
                spr.drawGroup(0, drawX, drawY, 0);
            } else {
                spr.drawPart(off, 0, drawX, drawY, 0);
            }
        }

        if (right > spaceX && top < spaceY) {
            drawGraphics.setClip(0, wrapY, wrapX, spaceY);
            if (off < 0) {
                spr.drawGroup(0, drawX - 256, drawY, 0);
            } else {
                spr.drawPart(off, 0, drawX - 256, drawY, 0);
            }
        }

        if (right > spaceX && bottom > spaceY) {
            drawGraphics.setClip(0, 0, wrapX, wrapY);
            if (off < 0) {
                spr.drawGroup(0, drawX - 256, drawY - 304, 0);
            } else {
                spr.drawPart(off, 0, drawX - 256, drawY - 304, 0);
            }
        }

        if (left < spaceX && bottom > spaceY) {
            drawGraphics.setClip(wrapX, 0, spaceX, wrapY);
            if (off < 0) {
                spr.drawGroup(0, drawX, drawY - 304, 0);
            } else {
                spr.drawPart(off, 0, drawX, drawY - 304, 0);
            }
        }

        Sprite.restoreGraphics();
        // Page and clip are restored before the object pass.
        spr.setPageIndex(savePage);
        drawGraphics.setClip(0, 0, 256, 304);
        int minX = pointsBuf[0] >> 8;
        int minY = pointsBuf[1] >> 8;
        int maxX = (pointsBuf[0] >> 8) + (pointsBuf[2] - pointsBuf[0]);
        int maxY = (pointsBuf[1] >> 8) + (pointsBuf[3] - pointsBuf[1]);
        Sprite.setGraphics(drawGraphics);
        // redraw the map objects on every tile the sprite covers
        int startX = minX / 16 - 1 > camX / 16 ? minX / 16 - 1 : camX / 16;
        int startY = minY / 16 - 1 > camY / 16 ? minY / 16 - 1 : camY / 16;
        int endX = maxX / 16 > (camX + 240) / 16 ? (camX + 240) / 16 : maxX / 16;
        int endY = maxY / 16 > (camY + 276) / 16 ? (camY + 276) / 16 : maxY / 16;

        for(int row = startY; row <= endY; ++row) {
            for(int col = startX; col <= endX; ++col) {
                int f = row << 4;
                int l = col << 4;
                if (objectData != null) {
                    Sprite sheet;
                    // The sheet page is switched and then restored for each cell.
                    int pagex = (sheet = spriteSheets[12]).getPageIndex();
                    if (sheet.autoWrap) {
                        if (autoScroll) {
                            sheet.setPageIndex(sheet.getPageIndex() + sheet.paletteCount / 2);
                        } else {
                            sheet.setPageIndex(sheet.getPageIndex());
                        }
                    }

                    short[][] hitdat = objectData;
                    int screenX = l % 256;
                    int screenY = f % 304;
                    // Clips to this one ring cell, so repainted parts cannot spill into
                    // neighbouring cells.
                    drawGraphics.setClip(screenX, screenY, 16, 16);

                    // Every listed object is checked on every cell, with the same owner and
                    // field-7 filter that redrawRegion uses.
                    for(int j = 0; j < enemyList.length; j++) {
                        int objID = enemyList[j];
                        int sheetID = enemyIds[j];
                        if (hitdat[sheetID] != null) {
                            int offX = objectOffsetX[objID];
                            int offY = objectOffsetY[objID];

                            for(int i = 0; i < hitdat[sheetID].length; i += 13) {
                                short type;
                                if (((type = hitdat[sheetID][i + 5]) < 0 || type == objID) && hitdat[sheetID][i + 7] == 0) {
                                    int px = hitdat[sheetID][i] + offX;
                                    int py = hitdat[sheetID][i + 1] + offY;
                                    short frm = hitdat[sheetID][i + 2];
                                    short clut = hitdat[sheetID][i + 3];
                                    short flag = hitdat[sheetID][i + 4];
                                    int dx = px - l;
                                    int dy = py - f;
                                    // A frame of -1 falls back to the group in field 3, and a part
                                    // with both set to -1 draws nothing; either one is drawn only
                                    // when its measured bounds overlap this cell.
                                    if (frm != -1) {
                                        sheet.measureGroup(clipBounds, frm, px, py, flag);
                                        if (overlapsClip(clipBounds, l, f, l + 16, f + 16)) {
                                            sheet.drawFrame(frm, screenX + dx, screenY + dy, flag);
                                        }
                                    } else if (clut != -1) {
                                        sheet.getSpriteBounds(clipBounds, clut, px, py, flag);
                                        if (overlapsClip(clipBounds, l, f, l + 16, f + 16)) {
                                            // Only the low three flag bits go to drawGroup.
                                            sheet.drawGroup(clut, screenX + dx, screenY + dy, flag & 7);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    sheet.setPageIndex(pagex);
                    drawGraphics.setClip(0, 0, 256, 304);
                }
            }
        }

        Sprite.restoreGraphics();
    }

    static void resetGame(int warpId, int pointID, int death) {
        GameView.pushState();
        hoverIndex = -1;
        dirtyFlag = -1;
        setScreenMode(10);
        listCursor = 0;
        optionCount = 0;
        optionType = 0;
        menuState = 0;
        optionCount = 1;

        // one page per '*' separator line, plus the first
        for(int i = 0; i < 20; ++i) {
            String l;
            // Scans ids 49 to 68 of table 0; two '*' lines give three pages.
            if ((l = getStringAt(0, 49 + i)) != "" && l.length() == 1 && l.charAt(0) == '*') {
                ++optionCount;
            }
        }

    }

    private static void drawMenu(Graphics g) {
        if (screenId == 10) {
            // Screen 10 uses line spacing 2, every other screen 1.
            textRenderer.setLineSpacing(2);
        } else {
            textRenderer.setLineSpacing(1);
        }

        int firstLine = 0;
        int separators = 0;
        // pages are separated by lines holding a single '*'
        if (listCursor != 0) {
            // Moves to the line after the listCursor-th separator among the menuTimerA lines from
            // id menuTimerB; with fewer separators than that, the first page is shown.
            for(int i = 0; i < menuTimerA; i++) {
                String s;
                if ((s = getStringAt(0, menuTimerB + i)) != "" && s.length() == 1 && s.charAt(0) == '*') {
                    separators++;
                    if (separators == listCursor) {
                        firstLine = i + 1;
                        break;
                    }
                }
            }
        }

        int lastLine = menuTimerA;

        // The page ends at the next separator, or at menuTimerA if none follows.
        for(int t = firstLine + 1; t < menuTimerA; t++) {
            String line;
            if ((line = getStringAt(0, menuTimerB + t)) != "" && line.length() == 1 && line.charAt(0) == '*') {
                lastLine = t;
                break;
            }
        }

        String s3 = "";
        String s1 = s3;

        for(int i = firstLine; i < lastLine; i++) {
            s1 = concat(s1, getStringAt(0, menuTimerB + i));
            // On the list that starts at id 0, appVersion is added after the line at index 2.
            if (i == 2 && menuTimerB == 0) {
                s1 = concat(s1, appVersion);
            }
            if (i != lastLine - 1) {
                s1 = concat(s1, "\n");
            }
            // After each line and its newline, two spaces and a two-byte sequence starting with
            // control code 1 are appended.
            s3 = concat(s1, "  ");
            byte[] arr = new byte[]{1, -1};
            s1 = s3 + Sprite.fromUtf8Bytes(arr);
        }

        // wrapText returns the break table that drawWrappedText needs for this same string.
        short[] ptr = textRenderer.wrapText(s1, 222, 320);
        Sprite.setGraphics(drawGraphics);
        textRenderer.drawWrappedText(s1, ptr, 120, 150, 0, -1, 3);
        Sprite.restoreGraphics();
    }

    static void setScreenMode(int mode) {
        // Switching screens clears any pending next screen and resets emptyMarker to 65535.
        nextScreenId = -1;
        emptyMarker = 65535;
        screenId = mode;
    }
}

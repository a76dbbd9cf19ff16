import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//-----------------------------------------------------------------------

final class Sprite
{
    /* Shared graphics context + scratch pixel buffers, used by every Sprite instance. */
    private static Graphics graphics;
    private static Graphics savedGraphics;
    private static int[] flipTransforms = { 0, 2, 1, 3, 5, 7, 4, 6 };
    private static int[] pixelBuffer;
    static int lastTextWidth;
    static int lastTextHeight;
    private static int cjkCharWidth = 12;
    static byte[] charMap;
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static int lineSpacing = 2;
    private static short[] lineBreaks = new short[100];
    static int tabStop;
    private static int rangeStart = -1;
    private static int rangeEnd = -1;
    private static int defaultLineHeight = 12;
    private int savedTextPalette;
    private boolean drawingText;
    private static int[] scratchPixels = new int[10240];

    int frameCount;                      // number of frames
    private short[] frameX;              // X in atlas
    private short[] frameY;              // Y in atlas
    private byte[] frameWidth;           // frame width
    private byte[] frameHeight;          // frame height
    byte[] frameHidden;
    private byte[] spriteTileCount;
    short[] spriteStart;
    private byte[] spriteBounds;
    byte[] tileIndex;
    private short[] tileX;
    private short[] tileY;
    private byte[] tileSlot;
    private byte[] tileFlags;
    byte[] groupSize;
    private short[] groupStart;
    private byte[] partIndex;
    private byte[] partDurations;
    private byte[] partDx;
    private byte[] partDy;
    private byte[] partFlags;
    private short[][] frameRemaps;
    private int remapIndex;
    private int flags;
    private int[][] palettes;
    private byte[] packedImageData;
    int paletteCount;
    private int paletteSize;
    private int currentPalette;
    private boolean hasAlpha;

    private short pixelFormat;

    private int indexMask;
    private int indexShift;
    private byte[] pixelData;
    private int[] frameDataOffsets;
    private Image[][] frameImages;

    /* 0=draw, 1=measure-only */
    private static int drawMode = 0;
    private static int boundsLeft;
    private static int boundsTop;
    private static int boundsRight;
    private static int boundsBottom;

    public static boolean flashEnabled = false;
    public static boolean tileMode = false;
    public static boolean fallbackSmall = false;
    public boolean autoWrap;
    static int cacheLeft;
    static int cacheTop;
    static int cacheRight;
    static int cacheBottom;

    final void loadPackedData(byte[] data, int pos)
    {
        int lo;
        int lo16;
        int lo24;
        int lo8;
        int tileCount;
        int spriteCount;
        int partCount;
        int groupCount;

        try
        {
            System.gc();
            // the header is always taken from the start of the buffer; pos only skips past it
            pos++;
            lo = data[0] & 0xFF;
            pos++;
            lo16 = lo | (data[1] & 0xFF) << 8;
            pos++;
            lo24 = lo16 | (data[2] & 0xFF) << 16;
            pos++;
            flags = lo24 | (data[3] & 0xFF) << 24;
            pos++;
            lo8 = data[4] & 0xFF;
            pos++;
            frameCount = lo8 + ((data[5] & 0xFF) << 8);

            if (frameCount > 0)
            {
                if ((flags & 0x22) != 0)
                {
                    frameX = new short[frameCount];
                    frameY = new short[frameCount];
                }

                if ((flags & 0x2) != 0) //字节
                {
                    for (int idx = 0; idx < frameCount; idx++)
                    {
                        frameX[idx] = (short)(data[pos++] & 0xFF);
                    }

                    for (int idx = 0; idx < frameCount; idx++)
                    {
                        frameY[idx] = (short)(data[pos++] & 0xFF);
                    }
                }

                if ((flags & 0x20) != 0) //短整型
                {
                    for (int idx = 0; idx < frameCount; idx++)
                    {
                        frameX[idx] = (short)(data[pos++] & 0xFF | (data[pos++] & 0xFF) << 8);
                    }

                    for (int idx = 0; idx < frameCount; idx++)
                    {
                        frameY[idx] = (short)(data[pos++] & 0xFF | (data[pos++] & 0xFF) << 8);
                    }
                }

                frameWidth = new byte[frameCount];

                for (int idx = 0; idx < frameCount; idx++)
                {
                    frameWidth[idx] = data[pos++];
                }

                frameHeight = new byte[frameCount];

                for (int idx = 0; idx < frameCount; idx++)
                {
                    frameHeight[idx] = data[pos++];
                }

                if ((flags & 0x80) != 0)
                {
                    frameHidden = new byte[frameCount];

                    for (int idx = 0; idx < frameCount; idx++)
                    {
                        frameHidden[idx] = data[pos++];
                    }

                    pos += frameCount;
                }
            }

            tileCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);

            if (tileCount > 0)
            {
                tileIndex = new byte[tileCount];

                for (int t = 0; t < tileCount; t++)
                {
                    tileIndex[t] = data[pos++];
                }

                tileX = new short[tileCount];

                for (int t = 0; t < tileCount; t++)
                {
                    if ((flags & 0x400) != 0)
                    {
                        tileX[t] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    }
                    else
                    {
                        tileX[t] = data[pos++];
                    }
                }

                tileY = new short[tileCount];

                for (int t = 0; t < tileCount; t++)
                {
                    if ((flags & 0x400) != 0)
                    {
                        tileY[t] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    }
                    else
                    {
                        tileY[t] = data[pos++];
                    }
                }

                if ((flags & 0x4000) != 0)
                {
                    tileSlot = new byte[tileCount];

                    for (int t = 0; t < tileCount; t++)
                    {
                        tileSlot[t] = data[pos++];
                    }
                }

                tileFlags = new byte[tileCount];

                for (int t = 0; t < tileCount; t++)
                {
                    tileFlags[t] = data[pos++];
                }
            }

            spriteCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);

            if (spriteCount > 0)
            {
                spriteTileCount = new byte[spriteCount];
                spriteStart = new short[spriteCount];
                spriteBounds = new byte[spriteCount << 2];
                short start = 0;

                for (int sp = 0; sp < spriteCount; sp++)
                {
                    spriteTileCount[sp] = data[pos++];
                    spriteStart[sp] = start;
                    start += (short)(spriteTileCount[sp] & 0xFF);
                    int minY = 60000;
                    int minX = 60000;
                    int maxY = -60000;
                    int maxX = -60000;

                    for (int t = spriteStart[sp]; t < start; t++)
                    {
                        int key = tileIndex[t] & 0xFF | (tileFlags[t] & 0xC0) << 2;
                        short tx = tileX[t];
                        short ty = tileY[t];
                        int right;
                        int bottom;

                        if ((tileFlags[t] & 0x4) != 0)
                        {
                            right = tx + frameHeight[key];
                            bottom = ty + frameWidth[key];
                        }
                        else
                        {
                            right = tx + frameWidth[key];
                            bottom = ty + frameHeight[key];
                        }

                        minX = minX > tx ? tx : minX;
                        minY = minY > ty ? ty : minY;
                        maxX = maxX < right ? right : maxX;
                        maxY = maxY < bottom ? bottom : maxY;
                    }

                    spriteBounds[sp << 2] = (byte)minX;
                    spriteBounds[(sp << 2) + 1] = (byte)minY;
                    spriteBounds[(sp << 2) + 2] = (byte)(maxX - minX);
                    spriteBounds[(sp << 2) + 3] = (byte)(maxY - minY);
                }
            }

            partCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);

            if (partCount > 0)
            {
                partIndex = new byte[partCount];

                for (int idx = 0; idx < partCount; idx++)
                {
                    partIndex[idx] = data[pos++];
                }

                partDurations = new byte[partCount];

                for (int idx = 0; idx < partCount; idx++)
                {
                    partDurations[idx] = data[pos++];
                }

                partDx = new byte[partCount];

                for (int idx = 0; idx < partCount; idx++)
                {
                    partDx[idx] = data[pos++];
                }

                partDy = new byte[partCount];

                for (int idx = 0; idx < partCount; idx++)
                {
                    partDy[idx] = data[pos++];
                }

                partFlags = new byte[partCount];

                for (int idx = 0; idx < partCount; idx++)
                {
                    partFlags[idx] = data[pos++];
                }
            }

            groupCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);

            if (groupCount > 0)
            {
                groupSize = new byte[groupCount];
                groupStart = new short[groupCount];
                short offset = 0;

                for (int gi = 0; gi < groupCount; gi++)
                {
                    groupSize[gi] = data[pos++];
                    groupStart[gi] = offset;
                    offset += groupSize[gi] & 0xFF;
                }
            }


            flags |= data[pos++] & 0xFF | (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 24;


            if ((flags & 0x1000000) != 0)
            {
                short fmt = (short)(data[pos++] & 0xFF | (data[pos++] & 0xFF) << 8);
                paletteCount = data[pos++] & 0xFF;
                paletteSize = data[pos++] & 0xFF;

                if (paletteSize == 0)
                {
                    paletteSize = 256;
                }

                palettes = new int[16][];

                for (int pal = 0; pal < paletteCount; pal++)
                {
                    palettes[pal] = new int[paletteSize];

                    if (fmt == -30584) //真彩色调色板
                    {
                        for (int px = 0; px < paletteSize; px++)
                        {
                            int argb;

                            if (((argb = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24)) & 0xFF000000) != 0xFF000000)
                            {
                                hasAlpha = true;
                            }

                            palettes[pal][px] = argb;
                        }
                    }

                    else if (fmt == 0x4444) //四位色
                    {
                        for (int px = 0; px < paletteSize; px++)
                        {
                            int word;

                            if (((word = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)) & 0xF000) != 0xF000)
                            {
                                hasAlpha = true;
                            }

                            palettes[pal][px] = (word & 0xF000) << 16 | (word & 0xF000) << 12 | (word & 0xF00) << 12 | (word & 0xF00) << 8 | (word & 0xF0) << 8 | (word & 0xF0) << 4 | (word & 0xF) << 4 | word & 0xF;
                        }
                    }

                    else if (fmt == 0x6505) //65536色
                    {
                        for (int px = 0; px < paletteSize; px++)
                        {
                            int lo2 = data[pos++] & 0xFF;
                            int word = lo2 + ((data[pos++] & 0xFF) << 8);
                            int alpha = 0xFF000000;

                            if (word == 0xF81F)
                            {
                                alpha = 0;
                                hasAlpha = true;
                            }

                            palettes[pal][px] = alpha | (word & 0xF800) << 8 | (word & 0xE000) << 3 | (word & 0x7E0) << 5 | (word & 0x600) >> 1 | (word & 0x1F) << 3 | (word & 0x1C) >> 2;
                        }
                    }
                }

                pixelFormat = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));

                if (pixelFormat == 0x64F0)
                {
                    int bits = paletteSize - 1;
                    indexMask = 1;
                    indexShift = 0;

                    while (bits != 0)
                    {
                        bits >>= 1;
                        indexMask <<= 1;
                        indexShift++;
                    }

                    indexMask--;
                }

                if (frameCount > 0)
                {
                    frameDataOffsets = new int[frameCount];
                    int total = 0;
                    int scan = pos;

                    for (int f = 0; f < frameCount; f++)
                    {
                        int len = (data[scan++] & 0xFF) + ((data[scan++] & 0xFF) << 8);
                        frameDataOffsets[f] = total;
                        scan += len;
                        total += len;
                    }

                    pixelData = new byte[total];

                    for (int f = 0; f < frameCount; f++)
                    {
                        int len = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                        System.arraycopy(data, pos, pixelData, frameDataOffsets[f], len);
                        pos += len;
                    }
                }
            }

            if ((flags & 0x20000000) != 0)
            {
                int len = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                pixelData = new byte[len];
                System.arraycopy(data, pos, pixelData, 0, len);
                int after = pos + len;
                paletteCount = data[after++] & 0xFF;
                paletteSize = data[after++] & 0xFF;

                if (paletteSize == 0)
                {
                    paletteSize = 256;
                }

                int stride = paletteSize * 3 + 4 + paletteSize + 4;
                packedImageData = new byte[paletteCount * stride];
                System.arraycopy(data, after, packedImageData, 0, paletteCount * stride);
            }

            frameRemaps = new short[16][];
            remapIndex = -1;
            System.gc();
        }
        catch (Exception ex) {
        }
    }

    final void buildFrameImages(int palette, int unused, int lastFrame, int sourcePalette)
    {
        int savedPalette;

        if (frameCount == 0)
        {
            return;
        }

        if (lastFrame == -1)
        {
            lastFrame = frameCount - 1;
        }

        if (frameImages == null)
        {
            frameImages = new Image[paletteCount][];
        }

        if ((flags & 0x1000000) != 0)
        {
            if (frameImages[palette] == null)
            {
                frameImages[palette] = new Image[frameCount];
            }

            if (sourcePalette >= 0)
            {
                for (int idx = 0; idx <= lastFrame; idx++)
                {
                    frameImages[palette][idx] = frameImages[sourcePalette][idx];
                }
            }
            else
            {
                savedPalette = currentPalette;
                currentPalette = palette;
                int count = 0;
                System.gc();

                for (int idx = 0; idx <= lastFrame; idx++)
                {
                    if ((flags & 0x80) == 0 || frameHidden[idx] == 0)
                    {
                        int w = frameWidth[idx] & 0xFF;
                        int h = frameHeight[idx] & 0xFF;
                        int[] px;

                        if (w > 0 && h > 0 && (px = decodePixels(idx, 0)) != null)
                        {
                            boolean anyAlpha = false;
                            int area = w * h;

                            for (int k = 0; k < area; k++)
                            {
                                if ((px[k] & 0xFF000000) != 0xFF000000)
                                {
                                    anyAlpha = true;
                                    break;
                                }
                            }

                            frameImages[palette][idx] = Image.createRGBImage(px, w, h, anyAlpha);
                        }
                    }
                }

                System.gc();
                currentPalette = savedPalette;
            }
        }

        if ((flags & 0x20000000) != 0)
        {
            try
            {
                if (frameImages[palette] == null)
                {
                    frameImages[palette] = new Image[1];
                }

                int palBytes = paletteSize * 3 + 4;
                int mapBytes = paletteSize + 4;
                System.arraycopy(packedImageData, palette * (palBytes + mapBytes), pixelData, 41, palBytes);
                System.arraycopy(packedImageData, palette * (palBytes + mapBytes) + palBytes, pixelData, 41 + palBytes + 8, mapBytes);
                frameImages[palette][0] = Image.createImage(pixelData, 0, pixelData.length);
            }

            catch (Exception ex) {
            }
        }

        System.gc();
    }

    final void releaseBuffers()
    {
        if ((flags & 0x20000000) != 0)
        {
            packedImageData = null;
        }

        pixelData = null;
        frameDataOffsets = null;
        palettes = null;
        System.gc();
    }

    final void loadFrameRemap(int index, byte[] map)
    {
        if (map == null)
        {
            return;
        }

        if (frameRemaps[index] == null)
        {
            frameRemaps[index] = new short[frameCount];
        }

        for (short k = 0; k < frameCount; k++)
        {
            frameRemaps[index][k] = k;
        }

        int pos = 0;

        while (pos < map.length)
        {
            int from = (map[pos++] & 0xFF) + ((map[pos++] & 0xFF) << 8);
            int to = (map[pos++] & 0xFF) + ((map[pos++] & 0xFF) << 8);
            frameRemaps[index][from] = (short)to;
        }
    }

    final void setPaletteIndex(int index)
    {
        remapIndex = index;
    }

    final int getDuration(int group, int part)
    {
        return partDurations[groupStart[group] + part] & 0xFF;
    }

    final int partAtTime(int group, long time)
    {
        int index = 0, total = 0;

        for (int k = 0; k < getGroupSize(group); k++)
        {
            total += getDuration(group, k);
        }

        for (long rem = time % total; rem >= 0 && index < getGroupSize(group); rem -= getDuration(group, index), index++)
        {
        }

        return index - 1;
    }

    final int getGroupSize(int group)
    {
        return groupSize[group] & 0xFF;
    }

    final int getSpriteWidth(int sprite)
    {
        return spriteBounds[(sprite << 2) + 2] & 0xFF;
    }

    final int getSpriteHeight(int sprite)
    {
        return spriteBounds[(sprite << 2) + 3] & 0xFF;
    }

    final int getGroupIndex(int group, int index)
    {
        return partIndex[groupStart[group] + index] & 0xFF;
    }

    final void measurePart(int[] bounds, int group, int part, int x, int y, int mode)
    {
        boundsLeft = 102400;
        boundsTop = 102400;
        boundsRight = -102400;
        boundsBottom = -102400;
        drawMode = 1;
        drawPart(group, part, x, y, mode);
        drawMode = 0;
        bounds[0] = boundsLeft;
        bounds[1] = boundsTop;
        bounds[2] = boundsRight;
        bounds[3] = boundsBottom;
    }

    final void getSpriteBounds(int[] bounds, int sprite, int x, int y, int unused)
    {
        bounds[0] = x + spriteBounds[sprite << 2];
        bounds[1] = y + spriteBounds[(sprite << 2) + 1];
        bounds[2] = bounds[0] + (spriteBounds[(sprite << 2) + 2] & 0xFF);
        bounds[3] = bounds[1] + (spriteBounds[(sprite << 2) + 3] & 0xFF);
    }

    final void measureTile(int[] bounds, int sprite, int index, int x, int y, int mode)
    {
        boundsLeft = 102400;
        boundsTop = 102400;
        boundsRight = -102400;
        boundsBottom = -102400;
        drawMode = 1;
        drawTile(sprite, index, x, y, mode);
        drawMode = 0;
        bounds[0] = boundsLeft;
        bounds[1] = boundsTop;
        bounds[2] = boundsRight;
        bounds[3] = boundsBottom;
    }

    final void measureFrame(int[] bounds, int frame, int x, int y, int mode)
    {
        boundsLeft = 102400;
        boundsTop = 102400;
        boundsRight = -102400;
        boundsBottom = -102400;
        drawMode = 1;
        drawFrame(frame, x, y, mode);
        drawMode = 0;
        bounds[0] = boundsLeft;
        bounds[1] = boundsTop;
        bounds[2] = boundsRight;
        bounds[3] = boundsBottom;
    }

    final int getTotalDuration(int group)
    {
        int total = 0;

        for (int k = 0; k < getGroupSize(group); k++)
        {
            total += getDuration(group, k);
        }

        return total;
    }

    static void setGraphics(Graphics g)
    {
        savedGraphics = graphics;
        graphics = g;
    }

    static void restoreGraphics()
    {
        graphics = savedGraphics;
    }

    final void drawPart(int group, int part, int x, int y, int mode)
    {
        int index = groupStart[group] + part;
        int key = partIndex[index] & 0xFF | (partFlags[index] & 0xC0) << 2;
        int px, py;

        if ((mode & 4) != 0)
        {
            if ((mode & 1) != 0)
            {
                px = x - partDx[index];
            }
            else
            {
                px = x + partDx[index];
            }

            if ((mode & 2) != 0)
            {
                py = y - partDy[index];
            }
            else
            {
                py = y + partDy[index];
            }
        }
        else
        {
            if ((mode & 1) != 0)
            {
                px = x - partDx[index];
            }
            else
            {
                px = x + partDx[index];
            }

            if ((mode & 2) != 0)
            {
                py = y - partDy[index];
            }
            else
            {
                py = y + partDy[index];
            }
        }

        drawSprite(key, px, py, mode ^ partFlags[index] & 15);
    }

    final void drawSprite(int sprite, int x, int y, int mode)
    {
        int count = spriteTileCount[sprite] & 0xFF;

        for (int i = 0; i < count; i++)
        {
            drawTile(sprite, i, x, y, mode);
        }
    }

    private void drawTile(int sprite, int index, int x, int y, int mode)
    {
        int tileIdx = spriteStart[sprite] + index;
        int tf = tileFlags[tileIdx] & 0xFF;
        int key = tileIndex[tileIdx] & 0xFF | (tf & 0xC0) << 2;

        if ((flags & 0x4000) != 0)
        {
            currentPalette = tileSlot[tileIdx] & 0xFF;
        }

        int yOut;
        int xOut;

        if ((mode & 0x4) != 0)
        {
            if ((tf & 16) != 0)
            {
                if ((mode & 1) != 0)
                {
                    yOut = y - tileX[tileIdx];
                }
                else
                {
                    yOut = y + tileX[tileIdx];
                }

                if ((mode & 2) != 0)
                {
                    xOut = x - tileY[tileIdx];
                }
                else
                {
                    xOut = x + tileY[tileIdx];
                }
            }
            else
            {
                if ((mode & 1) != 0)
                {
                    yOut = y - (tileX[tileIdx] + (frameWidth[key] & 0xFF));
                }
                else
                {
                    yOut = y + tileX[tileIdx];
                }

                if ((mode & 2) != 0)
                {
                    xOut = x - (tileY[tileIdx] + (frameHeight[key] & 0xFF));
                }
                else
                {
                    xOut = x + tileY[tileIdx];
                }
            }
        }

        else if ((tf & 16) != 0)
        {
            if ((mode & 1) != 0)
            {
                xOut = x - tileX[tileIdx];
            }
            else
            {
                xOut = x + tileX[tileIdx];
            }

            if ((mode & 2) != 0)
            {
                yOut = y - tileY[tileIdx];
            }
            else
            {
                yOut = y + tileY[tileIdx];
            }
        }
        else
        {

            if ((mode & 1) != 0)
            {
                xOut = x - (tileX[tileIdx] + (frameWidth[key] & 0xFF));
            }
            else
            {
                xOut = x + tileX[tileIdx];
            }

            if ((mode & 2) != 0)
            {
                yOut = y - (tileY[tileIdx] + (frameHeight[key] & 0xFF));
            }
            else
            {
                yOut = y + tileY[tileIdx];
            }
        }

        if ((tf & 16) != 0)
        {
            drawSprite(key, xOut, yOut, mode ^ tf & 15);
        }

        else
        {
            drawFrame(key, xOut, yOut, mode ^ tf & 15);
        }
    }

    final void drawSpriteMirrored(int sprite, int x, int y, int mode)
    {
        int count = spriteTileCount[sprite] & 0xFF;

        for (int i = 0; i < count; i++)
        {
            int tileIdx = spriteStart[sprite] + i;
            int tf = tileFlags[tileIdx] & 0xFF;
            int key = tileIndex[tileIdx] & 0xFF | (tf & 0xC0) << 2;

            if ((tf & 0x4) != 0)
            {
                mode = mode & ~3 | (mode & 1) << 1 | (mode & 2) >> 1;
            }

            drawFrame(key, x, y, mode ^ tf & 15);
        }
    }

    final void drawFrame(int frame, int x, int y, int mode)
    {
        if (remapIndex >= 0 && frameRemaps[remapIndex] != null)
        {
            frame = frameRemaps[remapIndex][frame];
        }

        int pw = frameWidth[frame] & 0xFF;
        int ph = frameHeight[frame] & 0xFF;

        if (pw <= 0 || ph <= 0)
        {
            return;
        }

        if (drawMode == 1)
        {
            if (x < boundsLeft)
            {
                boundsLeft = x;
            }

            if (y < boundsTop)
            {
                boundsTop = y;
            }

            if (x + pw > boundsRight)
            {
                boundsRight = x + pw;
            }

            if (y + ph > boundsBottom)
            {
                boundsBottom = y + ph;
            }

            return;
        }

        if (tileMode && flashEnabled && frame < 12)
        {
            tileMode = false;
            GameState.sprites[18].drawFrame(frame, x, y, mode);
            tileMode = true;
            return;
        }

        if (fallbackSmall && flashEnabled && frame < 7)
        {
            fallbackSmall = false;
            GameState.sprites[19].drawFrame(frame, x, y, mode);
            fallbackSmall = true;
            return;
        }

        if ((flags & 0x80) != 0 && frameHidden[frame] != 0)
        {
            return;
        }

        Image image = null;

        if ((flags & 0x20000000) != 0)
        {
            if (frameImages == null || frameImages[currentPalette] == null)
            {
                buildFrameImages(currentPalette, 0, 0, 0);
            }

            Image sheet = frameImages[currentPalette][0];

            switch (drawMode)
            {

            case 0:
                graphics.drawRegion(sheet, frameX[frame] & 0xFFFF, frameY[frame] & 0xFFFF, pw, ph, flipTransforms[mode & 7], x, y, 0);
                break;
            }

            return;
        }

        if ((flags & 0x1000000) != 0)
        {
            if (frameImages != null && frameImages[currentPalette] != null)
            {
                image = frameImages[currentPalette][frame];
            }

            if (image == null)
            {
                int[] src;
                if ((src = decodePixels(frame, mode)) == null)
                {
                    return;
                }

                if (pixelBuffer == null)
                {
                    pixelBuffer = new int[10240];
                }
                else if (pw * ph > pixelBuffer.length)
                {
                    pixelBuffer = new int[pw * ph];
                }

                int rows = ph;
                int cols = pw;
                int outIdx = 0;
                int[] oriented;

                switch (mode & 7)
                {
                case 1:

                    for (int r = 0; r < rows; r++)
                    {
                        int c = (r + 1) * cols;

                        for (int k = 0; k < cols; k++)
                        {
                            pixelBuffer[outIdx++] = src[--c];
                        }
                    }

                    oriented = pixelBuffer;
                    break;

                case 2:

                    for (int r = 0; r < rows; r++)
                    {
                        System.arraycopy(src, (rows - r - 1) * cols, pixelBuffer, outIdx, cols);
                        outIdx += cols;
                    }

                    oriented = pixelBuffer;
                    break;

                case 3:

                    for (int r = 0; r < rows; r++)
                    {
                        int c = (rows - r) * cols;

                        for (int k = 0; k < cols; k++)
                        {
                            pixelBuffer[outIdx++] = src[--c];
                        }
                    }

                    oriented = pixelBuffer;
                    break;

                case 4:

                    for (int r = 0; r < rows; r++)
                    {
                        for (int c = 0; c < cols; c++)
                        {
                            pixelBuffer[outIdx++] = src[(cols - 1 - c) * rows + r];
                        }
                    }

                    oriented = pixelBuffer;
                    break;

                case 5:

                    for (int r = 0; r < rows; r++)
                    {
                        for (int c = 0; c < cols; c++)
                        {
                            pixelBuffer[outIdx++] = src[(cols - 1 - c) * rows + (rows - 1 - r)];
                        }
                    }

                    oriented = pixelBuffer;
                    break;

                case 6:

                    for (int r = 0; r < rows; r++)
                    {
                        for (int c = 0; c < cols; c++)
                        {
                            pixelBuffer[outIdx++] = src[c * rows + r];
                        }
                    }

                    oriented = pixelBuffer;
                    break;

                case 7:

                    for (int r = 0; r < rows; r++)
                    {
                        for (int c = 0; c < cols; c++)
                        {
                            pixelBuffer[outIdx++] = src[c * rows + (rows - 1 - r)];
                        }
                    }

                    oriented = pixelBuffer;
                    break;

                default:
                    oriented = src;
                    break;
                }

                int clipW = pw;
                int clipH = ph;
                int offX = 0;
                int offY = 0;

                if (x < 0)
                {
                    clipW += x;
                    offX = -x;
                    x = 0;
                }

                if (y < 0)
                {
                    clipH += y;
                    offY = -y;
                    y = 0;
                }

                if (clipW > 0 && clipH > 0)
                {
                    graphics.drawRGB(oriented, offY * pw + offX, pw, x, y, clipW, clipH, hasAlpha);
                    return;
                }

                return;
            }

            switch (drawMode)
            {

            case 0:

                if ((mode & 7) == 0)
                {
                    graphics.drawImage(image, x, y, 0);
                }
                else
                {
                    graphics.drawRegion(image, 0, 0, pw, ph, flipTransforms[mode & 7], x, y, 0);
                }

                break;
            }
        }
    }

    private int[] decodePixels(int frame, int mode)
    {
        if (pixelData == null || frameDataOffsets == null)
        {
            return null;
        }

        int width = frameWidth[frame] & 0xFF;
        int height = frameHeight[frame] & 0xFF;
        byte[] pixels = pixelData;
        int src = frameDataOffsets[frame];
        int dst = 0;
        int count = width * height;
        int[] out = scratchPixels;
        int[] palette;

        if ((palette = palettes[currentPalette]) == null)
        {
            return null;
        }

        if (pixelFormat == 0x64F0)
        {
            while (dst < count)
            {
                int code = pixels[src++] & 0xFF;
                int color = palette[code & indexMask];
                int run = code >> indexShift;

                while (run-- >= 0)
                {
                    out[dst++] = color;
                }
            }
        }
        else if (pixelFormat == 0x27F1)
        {
            while (dst < count)
            {
                int code;

                if ((code = pixels[src++] & 0xFF) > 127)
                {
                    int color = palette[pixels[src++] & 0xFF];

                    for (code -= 128; code-- > 0; out[dst++] = color)
                    {
                        ;
                    }
                }
                else
                {
                    out[dst++] = palette[code];
                }
            }
        }
        else if (pixelFormat == 0x56F2)
        {
            while (dst < count)
            {
                int code;

                if ((code = pixels[src++] & 0xFF) > 127)
                {
                    for (code -= 128; code-- > 0;)
                    {
                        out[dst++] = palette[pixels[src++] & 0xFF];
                    }
                }
                else
                {
                    int color = palette[pixels[src++] & 0xFF];

                    for (; code-- > 0; out[dst++] = color)
                    {
                        ;
                    }
                }
            }
        }
        else if (pixelFormat == 0x1600)
        {
            while (dst < count)
            {
                out[dst++] = palette[pixels[src] >> 4 & 15];
                out[dst++] = palette[pixels[src] & 15];
                src++;
            }
        }
        else if (pixelFormat == 0x800)
        {
            while (dst < count)
            {
                out[dst++] = palette[pixels[src] >> 5 & 7];
                out[dst++] = palette[pixels[src] >> 2 & 7];

                if (dst >= count)
                {
                    return out;
                }

                int thirdSlot = dst++;
                int thirdHigh = pixels[src] << 1 & 6;
                src++;
                out[thirdSlot] = palette[thirdHigh | pixels[src] >> 7 & 1];
                out[dst++] = palette[pixels[src] >> 4 & 7];
                out[dst++] = palette[pixels[src] >> 1 & 7];

                if (dst >= count)
                {
                    return out;
                }

                int sixthSlot = dst++;
                int sixthHigh = pixels[src] << 2 & 4;
                src++;
                out[sixthSlot] = palette[sixthHigh | pixels[src] >> 6 & 3];
                out[dst++] = palette[pixels[src] >> 3 & 7];
                out[dst++] = palette[pixels[src] & 7];
                src++;
            }
        }
        else if (pixelFormat == 0x400)
        {
            while (dst < count)
            {
                out[dst++] = palette[pixels[src] >> 6 & 3];
                out[dst++] = palette[pixels[src] >> 4 & 3];
                out[dst++] = palette[pixels[src] >> 2 & 3];
                out[dst++] = palette[pixels[src] & 3];
                src++;
            }
        }
        else if (pixelFormat == 0x200)
        {
            while (dst < count)
            {
                out[dst++] = palette[pixels[src] >> 7 & 1];
                out[dst++] = palette[pixels[src] >> 6 & 1];
                out[dst++] = palette[pixels[src] >> 5 & 1];
                out[dst++] = palette[pixels[src] >> 4 & 1];
                out[dst++] = palette[pixels[src] >> 3 & 1];
                out[dst++] = palette[pixels[src] >> 2 & 1];
                out[dst++] = palette[pixels[src] >> 1 & 1];
                out[dst++] = palette[pixels[src] & 1];
                src++;
            }
        }
        else if (pixelFormat == 0x5602)
        {
            while (dst < count)
            {
                out[dst++] = palette[pixels[src++] & 0xFF];
            }
        }

        return out;
    }

    final void setLineSpacing(int spacing)
    {
        lineSpacing = spacing;
    }

    final short[] wrapText(String text, int maxWidth, int unused)
    {
        int length = text.length();
        short lineWidth = 0;
        short breakCount = 1;

        for (int pos = 0; pos < length; pos++)
        {
            char ch;

            if ((ch = text.charAt(pos)) == '\n' || ch == '\t')
            {
                lineBreaks[breakCount++] = (short)pos;
                lineBreaks[breakCount++] = lineWidth;
                lineWidth = 0;

                if (ch == '\t')
                {
                    int stop = (breakCount - 1) / 2;

                    if (tabStop == 0)
                    {
                        tabStop = stop;
                    }

                    for (; stop % tabStop != 0; stop++)
                    {
                        lineBreaks[breakCount++] = (short)pos;
                        lineBreaks[breakCount++] = -1;
                    }
                }
            }
            else
            {
                if (ch < ' ')
                {
                    if (ch == '\u0001')
                    {
                        pos++;
                        continue;
                    }

                    if (ch != '\u0002')
                    {
                        continue;
                    }

                    ch = text.charAt(++pos);
                }
                else if (ch <= '\u007F' && ch >= 0)
                {
                    ch = (char)charMap[ch & 0xFF];
                }

                int glyph;

                if ((glyph = ch & 0xFF) >= spriteTileCount.length)
                {
                    glyph = 0;
                }

                int advance;

                if (ch <= '\u007F' && ch >= 0)
                {
                    if (glyph == 0)
                    {
                        advance = getSpriteWidth(0) + tileX[spriteStart[0]];
                    }
                    else
                    {
                        advance = getSpriteWidth(glyph) + tileX[spriteStart[glyph]] + tileX[spriteStart[0]];
                    }
                }
                else
                {
                    advance = cjkCharWidth;
                }

                if ((lineWidth += advance) > maxWidth)
                {
                    if (pos < text.length() - 1)
                    {
                        pos--;
                        char next;

                        if ((next = text.charAt(pos + 1)) == '\u3002' || next == '\uFF1F' || next == '\uFF01' || next == '\uFF0C')
                        {
                            lineBreaks[breakCount++] = (short)pos;
                            lineBreaks[breakCount++] = (short)(lineWidth - font.charWidth(text.charAt(pos)));
                            pos--;
                        }
                        else
                        {

                            lineBreaks[breakCount++] = (short)(pos + 1);
                            lineBreaks[breakCount++] = lineWidth;
                        }
                    }
                    else
                    {
                        lineBreaks[breakCount++] = (short)(pos + 1);
                        lineBreaks[breakCount++] = lineWidth;
                    }

                    lineWidth = 0;
                }
            }
        }

        if (lineWidth != 0)
        {
            lineBreaks[breakCount++] = (short)length;
            lineBreaks[breakCount++] = lineWidth;
        }

        lineBreaks[0] = (short)(breakCount / 2);
        return lineBreaks;
    }

    final void drawWrappedText(String text, short[] breaks, int x, int y, int first, int count, int anchor)
    {
        if (breaks == null)
        {
            breaks = lineBreaks;
        }

        short lineCount = breaks[0];

        if (count < 0 || count > lineCount - first)
        {
            count = lineCount - first;
        }

        int lineHeight = defaultLineHeight;
        int step = lineSpacing + lineHeight;

        if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= step * (count - 1);
        }
        else if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= step * (count - 1) >> 1;
        }

        savedTextPalette = currentPalette;
        int line = 0;
        int idx = first;

        for (; line < count; line++, idx++)
        {
            try
            {
                rangeStart = idx > 0 ? breaks[(idx - 1 << 1) + 1] : 0;
                rangeEnd = breaks[(idx << 1) + 1];

                if (text.charAt(rangeStart) == '\n')
                {
                    rangeStart++;
                }

                int lx = x;
                int ly = y + line * step;

                if ((anchor & (Graphics.RIGHT | Graphics.HCENTER | Graphics.VCENTER | Graphics.BOTTOM)) != 0)
                {
                    if ((anchor & Graphics.RIGHT) != 0)
                    {
                        lx -= breaks[(idx + 1) << 1];
                    }
                    else if ((anchor & Graphics.HCENTER) != 0)
                    {
                        lx -= breaks[(idx + 1) << 1] >> 1;
                    }

                    if ((anchor & Graphics.BOTTOM) != 0)
                    {
                        ly -= getSpriteHeight(1);
                    }
                    else if ((anchor & Graphics.VCENTER) != 0)
                    {
                        ly -= getSpriteHeight(1) >> 1;
                    }
                }

                drawingText = false;
                drawText(text, lx, ly, 0);
            }

            catch (Exception ex) {
                System.out.println(new StringBuffer().append("drawPageB : ").append(ex.toString()).toString());
            }
        }

        rangeStart = -1;
        rangeEnd = -1;
        currentPalette = savedTextPalette;
    }

    final void measureText(String text)
    {
        lastTextWidth = 0;
        lastTextHeight = defaultLineHeight;
        int lineWidth = 0;
        int start = rangeStart >= 0 ? rangeStart : 0;
        int end = rangeEnd >= 0 ? rangeEnd : text.length();

        for (int pos = start; pos < end; pos++)
        {
            char ch;

            if ((ch = text.charAt(pos)) <= ' ')
            {
                if (ch == ' ')
                {
                    if (pos < end - 1)
                    {
                        lineWidth += getSpriteWidth(0) + tileX[spriteStart[0]];
                    }

                    continue;
                }

                if (ch == '\n')
                {
                    if (lineWidth > lastTextWidth)
                    {
                        lastTextWidth = lineWidth;
                    }

                    lineWidth = 0;
                    lastTextHeight += lineSpacing + defaultLineHeight;
                    continue;
                }

                if (ch == '\u0001')
                {
                    pos++;
                    continue;
                }

                if (ch != '\u0002')
                {
                    continue;
                }

                ch = text.charAt(++pos);
            }
            else if (ch < '\u007F')
            {
                ch = (char)charMap[ch & 0xFF];
            }

            int glyph;

            if ((glyph = ch & 0xFF) >= spriteTileCount.length)
            {
                glyph = 0;
            }

            if (ch <= '\u007F' && ch >= 0)
            {
                if (glyph == 0)
                {
                    lineWidth += getSpriteWidth(0) + tileX[spriteStart[0]];
                }
                else
                {
                    lineWidth += getSpriteWidth(glyph) + tileX[spriteStart[glyph]] + tileX[spriteStart[0]];
                }
            }
            else
            {
                lineWidth += cjkCharWidth;
            }
        }

        if (lineWidth > lastTextWidth)
        {
            lastTextWidth = lineWidth;
        }

        if (lastTextWidth > 0)
        {
            lastTextWidth -= tileX[spriteStart[0]];
        }
    }

    final void drawText(String text, int x, int y, int anchor)
    {
        boolean wasDrawing = drawingText;
        drawingText = true;
        int baseY = y - tileY[spriteStart[0]];

        if ((anchor & (Graphics.RIGHT | Graphics.HCENTER | Graphics.VCENTER | Graphics.BOTTOM)) != 0)
        {
            measureText(text);

            if ((anchor & Graphics.RIGHT) != 0)
            {
                x -= lastTextWidth;
            }
            else if ((anchor & Graphics.HCENTER) != 0)
            {
                x -= lastTextWidth >> 1;
            }

            if ((anchor & Graphics.BOTTOM) != 0)
            {
                baseY -= lastTextHeight;
            }
            else if ((anchor & Graphics.VCENTER) != 0)
            {
                baseY -= lastTextHeight >> 1;
            }
        }

        int penX = x;
        int penY = baseY;

        if (wasDrawing)
        {
            savedTextPalette = currentPalette;
        }

        int start = rangeStart >= 0 ? rangeStart : 0;
        int end = rangeEnd >= 0 ? rangeEnd : text.length();

        for (int pos = start; pos < end; pos++)
        {
            char ch;

            if ((ch = text.charAt(pos)) <= ' ')
            {
                if (ch == ' ')
                {
                    penX += getSpriteWidth(0) + tileX[spriteStart[0]];
                    continue;
                }

                if (ch == '\n')
                {
                    penX = x;
                    penY += lineSpacing + getSpriteHeight(0);
                    continue;
                }

                if (ch == '\u0001')
                {
                    int paletteCode;

                    if ((paletteCode = text.charAt(++pos) & 0xFF) == 255)
                    {
                        currentPalette = savedTextPalette;
                    }
                    else if (paletteCode < paletteCount)
                    {
                        currentPalette = paletteCode;
                    }

                    continue;
                }

                if (ch != '\u0002')
                {
                    continue;
                }

                ch = text.charAt(++pos);
            }
            else if (ch < '\u007F')
            {
                ch = (char)charMap[ch & 0xFF];
            }

            int glyph = ch & 0xFF;

            if (ch <= '\u007F' && ch >= 0)
            {
                drawSprite(ch, penX, penY, 0);

                if (glyph == 0)
                {
                    penX += getSpriteWidth(0) + tileX[spriteStart[0]];
                }
                else
                {
                    penX += getSpriteWidth(glyph) + tileX[spriteStart[glyph]] + tileX[spriteStart[0]];
                }
            }
            else
            {
                BitmapFont.setColor(0);
                BitmapFont.drawChar(graphics, ch, penX + 1, penY);
                BitmapFont.drawChar(graphics, ch, penX - 1, penY);
                BitmapFont.drawChar(graphics, ch, penX, penY + 1);
                BitmapFont.drawChar(graphics, ch, penX, penY - 1);

                if (currentPalette == 0)
                {
                    BitmapFont.setColor(0xFFFFFF);
                }
                else if (currentPalette == 1)
                {
                    BitmapFont.setColor(0xFFFFFF);
                }
                else if (currentPalette == 2)
                {
                    BitmapFont.setColor(0x00FF00);
                }
                else if (currentPalette == 3)
                {
                    BitmapFont.setColor(0xFF0000);
                }

                BitmapFont.drawChar(graphics, ch, penX, penY);
                penX += cjkCharWidth;
            }
        }

        if (wasDrawing)
        {
            currentPalette = savedTextPalette;
        }
    }

    final int drawTextBox(String text, int x, int y, int anchor, int width, boolean wrapFlag)
    {
        return drawTextBlockWithRange(text, x, y, anchor, width, 0, 50, false);
    }

    final int drawTextBlockWithRange(String text, int x, int y, int anchor, int width, int firstLine, int lastLine, boolean wrapFlag)
    {
        return drawTextLayout(text, x, y, anchor, width, firstLine, lastLine, wrapFlag, false);
    }

    final int drawTextLayout(String text, int x, int y, int anchor, int width, int firstLine, int lastLine, boolean unusedFlag, boolean drawFlag)
    {
        drawWrappedText(text, wrapText(text, width, 320), x, y, firstLine, lastLine - firstLine, anchor);
        return 0;
    }

    public static byte[] toUtf8Bytes(String text) {
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            bytes = "???".getBytes();
        }
        return bytes;
    }

    public static String fromUtf8Bytes(byte[] data) {
        String text;
        try {
            text = new String(data, 0, data.length, "UTF-8");
        } catch (Exception ex) {
            text = new String(data, 0, data.length);
        }
        return text;
    }

    public static String toPlainString(String text)
    {
        return text;
    }

    final void setPalette(int page)
    {
        if (page < paletteCount)
        {
            currentPalette = page;
        }
    }

    final int getPalette()
    {
        return currentPalette;
    }

    final void setAlpha(int unused, int alpha)
    {
        int shifted = alpha << 24;

        for (int k = 0; k < palettes[0].length; k++)
        {
            if ((palettes[0][k] & 0xFFFFFF) != 0xFF00FF)
            {
                palettes[0][k] = (shifted | palettes[0][k] & 0xFFFFFF);
            }
        }
    }
}

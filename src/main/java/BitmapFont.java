/*
 * Renders text from a packed monochrome bitmap font onto an MIDP Graphics. load parses a byte
 * array into static tables of character codes and glyph bitmaps, split into narrow glyphs (codes
 * below 0x100) and wide glyphs. drawChar clips each cell against the clip rectangle, finds the
 * code by binary search, copies the visible rows and plots their set bits through drawBits. All
 * state is static and shared, so load and setClip must run before drawChar can draw anything.
 */
import javax.microedition.lcdui.Graphics;

public final class BitmapFont
{

    private static int glyphCount = 0;

    private static int narrowCount = 0;

    private static int narrowWidth;

    private static int wideWidth;

    private static int cellHeight;

    private static int narrowStride;

    private static int wideStride;

    /**
     * Character codes in stored order; drawChar's binary search relies on them being ascending.
     */
    private static int[] codes;

    private static byte[] narrowData;

    private static byte[] wideData;

    private static int color = 0x0;

    /**
     * Left, top, right and bottom edges, with right and bottom exclusive.
     */
    private static int[] clip = new int[4];

    private static int[] origin = {0, 0};


    BitmapFont() {
        glyphCount = 0;
        narrowCount = 0;
        color = 0;
        origin[0] = 0;
        origin[1] = 0;
    }


    /**
     * Keeps only the low 24 RGB bits, so 0xFF336699 becomes 0x336699.
     */
    public static void setColor(int c) {
        color = ((c >> 16) & 0xFF) << 16
              | ((c >> 8) & 0xFF) << 8
              | (c & 0xFF);
    }


    private static boolean isWide(int code) {
        return code >= 0x100;
    }


    private static int strideFor(int code) {
        return isWide(code) ? wideStride : narrowStride;
    }


    private static int glyphSize(int code) {
        return strideFor(code) * cellHeight;
    }


    /**
     * Layout: two width bytes, a little-endian 16-bit glyph count, that many little-endian 16-bit
     * codes, then all narrow bitmaps followed by all wide ones, each stored row by row.
     */
    public static void load(byte[] raw) {
        int offset = 0;

        narrowWidth = raw[offset++] & 0xFF;
        wideWidth = raw[offset++] & 0xFF;
        cellHeight = wideWidth;

        // Rows round up to whole bytes: a 12-pixel width gives a stride of 2, so a 12-row glyph
        // takes 24 bytes.
        narrowStride = (narrowWidth + 7) / 8;
        wideStride = (wideWidth + 7) / 8;

        glyphCount = raw[offset++] & 0xFF;
        glyphCount |= (raw[offset++] & 0xFF) << 8;

        codes = new int[glyphCount];
        for (int i = 0; i < glyphCount; i++) {
            int code = (raw[offset++] & 0xFF) | ((raw[offset++] & 0xFF) << 8);
            codes[i] = code & 0xFFFF;
        }

        // The narrow glyphs are the leading run of codes below 0x100.
        int narrows = 0;
        while (narrows < glyphCount && codes[narrows] < 0x100)
            narrows++;
        narrowCount = narrows;

        narrowData = new byte[narrowCount * narrowStride * cellHeight];
        System.arraycopy(raw, offset, narrowData, 0, narrowData.length);

        wideData = new byte[wideStride * (glyphCount - narrowCount) * cellHeight];
        System.arraycopy(raw, offset + narrowData.length, wideData, 0, wideData.length);
    }


    // The arguments are ignored; the clip is always the 240x320 screen at the origin.
    public static void setClip(int x, int y, int w, int h) {
        clip[0] = origin[0];
        clip[1] = origin[1];
        clip[2] = clip[0] + 240;
        clip[3] = clip[1] + 320;
    }


    /**
     * Bit 0 is the leftmost pixel. Each pass plots eight columns and then shifts, and the loop
     * stops once no set bits remain.
     */
    private static void drawBits(Graphics g, int bits, int drawX, int drawY) {
        int x = 0;
        while (bits != 0) {
            if ((bits & 0x01) != 0)
                g.fillRect(drawX + x + 0, drawY, 1, 1);
            if ((bits & 0x02) != 0)
                g.fillRect(drawX + x + 1, drawY, 1, 1);
            if ((bits & 0x04) != 0)
                g.fillRect(drawX + x + 2, drawY, 1, 1);
            if ((bits & 0x08) != 0)
                g.fillRect(drawX + x + 3, drawY, 1, 1);
            if ((bits & 0x10) != 0)
                g.fillRect(drawX + x + 4, drawY, 1, 1);
            if ((bits & 0x20) != 0)
                g.fillRect(drawX + x + 5, drawY, 1, 1);
            if ((bits & 0x40) != 0)
                g.fillRect(drawX + x + 6, drawY, 1, 1);
            if ((bits & 0x80) != 0)
                g.fillRect(drawX + x + 7, drawY, 1, 1);

            bits >>>= 8;
            x += 8;
        }
    }


    /**
     * Returns the advance width dw whether the glyph is drawn, fully clipped or not found.
     */
    public static int drawChar(Graphics g, int code, int x, int y) {
        g.setColor(color);

        // Full-width comma, ideographic full stop and full-width exclamation sit lower in the cell
        if ((code == 0xFF0C) || (code == 0x3002) || (code == 0xFF01))
            y += cellHeight / 6;

        boolean wide = (code >= 0x100);
        int dw = wide ? wideWidth : narrowWidth;

        int drawX = x + origin[0];
        int drawY = y + origin[1];

        int clipLeft = 0;
        if (drawX < clip[0])
            clipLeft = clip[0] - drawX;

        int clipRight = 0;
        if (drawX + dw > clip[2])
            clipRight = (drawX + dw) - clip[2];

        if ((clipLeft + clipRight) >= dw)
            return dw;

        // The mask keeps columns clipLeft up to dw - clipRight. For dw 12, clipLeft 3 and
        // clipRight 0, it is 0xFFF with the low three bits cleared, giving 0xFF8.
        int mask = (int) ((1L << (dw - clipRight)) - 1);
        mask &= ~((1 << clipLeft) - 1);

        int clipTop = 0;
        if (drawY < clip[1])
            clipTop = clip[1] - drawY;

        int clipBottom = 0;
        if (drawY + cellHeight > clip[3])
            clipBottom = (drawY + cellHeight) - clip[3];

        if ((clipTop + clipBottom) >= cellHeight)
            return dw;

        // On a hit, only the rows from clipTop down are copied, taken from narrowData or wideData
        // depending on whether the index falls among the first narrowCount entries.
        byte[] glyph = null;
        int lo = 0;
        int hi = glyphCount - 1;
        int mid = glyphCount / 2;
        do {
            if (codes[mid] == code) {
                glyph = new byte[strideFor(code) * (cellHeight - clipTop)];
                if (mid < narrowCount)
                    System.arraycopy(narrowData, (strideFor(code) * clipTop) + (glyphSize(code) * mid), glyph, 0, glyph.length);
                else
                    System.arraycopy(wideData, (strideFor(code) * clipTop) + (glyphSize(code) * (mid - narrowCount)), glyph, 0, glyph.length);
                break;
            }

            if (hi <= lo) {
                System.out.println("char not found" + code);
                break;
            }

            if (codes[mid] > code)
                hi = mid - 1;
            else
                lo = mid + 1;

            mid = (hi + lo) / 2;
        } while (true);

        if (glyph == null)
            return dw;

        int yMax = cellHeight - clipBottom;
        int index = 0;

        // Each row's bytes are combined little-endian, so the first byte supplies the leftmost
        // eight pixels.
        for (int py = clipTop; py < yMax; py++) {
            int bits = (glyph[index++] & 0xFF);
            for (int i = 1; i < (dw + 7) / 8; i++)
                bits |= (glyph[index++] & 0xFF) << (i << 3);

            bits &= mask;
            drawBits(g, bits, drawX, drawY + py);
        }

        return dw;
    }

}

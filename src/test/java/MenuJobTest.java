import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** From the start through splash, loader, sound choice and title to the main menu, and moving in it. */
public class MenuJobTest {
    @Test
    public void startReachesTheMainMenuAndTheCursorSkipsHiddenEntries() throws Exception {
        GameRun.start();
        assertTrue("sound choice shown", GameRun.waitFor(() -> GameState.screenId == 3 && GameState.screen == GameState.titleMenu, 30000));
        GameRun.key(GameRun.FIRE);
        assertTrue("title shown", GameRun.waitFor(() -> GameState.screenId == 2, 3000));
        GameRun.key(GameRun.FIRE);
        assertTrue("main menu shown", GameRun.waitFor(() -> GameState.screenId == 3 && GameState.screen == GameState.mainMenu, 3000));
        assertEquals(8, GameState.screen[GameState.cursor]);
        // Continue (9) and extras (10) are hidden without a save and progress: down goes to options.
        GameRun.key(GameRun.DOWN);
        assertEquals(12, GameState.screen[GameState.cursor]);
        GameRun.key(GameRun.UP);
        GameRun.key(GameRun.UP);
        assertEquals("up from the first entry wraps to the last", 15, GameState.screen[GameState.cursor]);
        // The font of characters above 0x7F draws a glyph 32 pixels wide in full.
        byte[] font = new byte[6 + 4 * 32];
        java.util.Arrays.fill(font, (byte) -1);
        font[0] = 32;
        font[1] = 32;
        font[2] = 1;
        font[3] = 0;
        font[4] = (byte) 0xC0;
        font[5] = 0;
        BitmapFont.load(font);
        BitmapFont.setColor(0);
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(40, 40);
        BitmapFont.drawChar(image.getGraphics(), 0xC0, 0, 0);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 31, 31, 1, 1);
        assertEquals("the glyph's last pixel", 0, pixel[0] & 0xFFFFFF);
    }
}

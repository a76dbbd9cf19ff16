/*
 * Opens two main-menu screens from one shared main menu. open steps the cursor down to an entry
 * id, fires it and waits for the screen id; back presses the right soft key and checks that the
 * main menu is current again, so each test starts from the same place. The page test reads private
 * GameState fields through GameRun.field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The paged text (main menu 13, screen 10) and the credits (main menu 14, screen 9). */
public class PagesJobTest {
    @BeforeClass
    public static void openMainMenu() throws Exception {
        GameRun.toMainMenu();
    }

    private static void open(int entry, int screenId) throws InterruptedException {
        while (GameState.screen[GameState.cursor] != entry) {
            GameRun.key(GameRun.DOWN);
        }
        GameRun.key(GameRun.FIRE);
        assertTrue(GameRun.waitFor(() -> GameState.screenId == screenId, 3000));
    }

    private static void back() throws InterruptedException {
        GameRun.key(GameRun.SOFT_RIGHT);
        assertTrue("back in the main menu", GameRun.waitFor(() -> GameState.screenId == 3, 3000));
        assertEquals(GameState.mainMenu, GameState.screen);
    }

    @Test
    public void pagesSplitAtStarLinesAndStopAtBothEnds() throws Exception {
        open(13, 10);
        // Ids 49-68 of table 0 hold three lines that are only '*': four pages.
        assertEquals(4, (int) GameRun.field("textPageCount"));
        // UP on the first page keeps page 0; five DOWN presses over four pages stop at 3, the last
        // page.
        GameRun.key(GameRun.UP);
        assertEquals(0, (int) GameRun.field("textPage"));
        for (int i = 0; i < 5; i++) {
            GameRun.key(GameRun.DOWN);
        }
        assertEquals(3, (int) GameRun.field("textPage"));
        assertEquals("the page text starts at id 49", 49, (int) GameRun.field("pageTextStart"));
        back();
    }

    @Test
    public void creditLinesTakeTheirSpaceAndASecondVisitWorks() throws Exception {
        // The second visit checks that opening the credits again builds the same layout.
        for (int visit = 0; visit < 2; visit++) {
            open(14, 9);
            int y = 0;
            for (int i = 0; i < 174; i++) {
                char c = GameState.getText(1, i).charAt(0);
                assertEquals("line " + i, c == '*' || c == '-' ? -1 : y, GameState.lineOffsets[i]);
                y += c == '*' ? 0 : c == '-' ? 8 : 20;
            }
            // The limit rounds y + 160 down to a multiple of 22: y 1000 gives 1160 / 22 = 52,
            // times 22 is 1144.
            assertEquals((y + 160) / 22 * 22, GameState.scrollLimit);
            back();
        }
    }
}

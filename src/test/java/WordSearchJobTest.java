/*
 * Drives the running game with GameRun key presses and reads the word search's state through
 * GameRun.field and GameState, checking the board layout, letter selection, scoring and the way
 * back to Extras. The class setup reaches the main menu once. Each test then calls enter to open
 * the board and leave to quit to Extras, and enter only passes through the main menu when it is on
 * screen, so the tests can run in either order. Cells are numbered row * 14 + column, and cellOf
 * derives them from each slot's packed slotData.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.BeforeClass;
import org.junit.Test;

/** The word search (Extras, 32) played to a found word and left; its placement and selection rules. */
public class WordSearchJobTest {
    @BeforeClass
    public static void toMainMenu() throws Exception {
        GameRun.start();
        assertTrue(GameRun.waitFor(() -> GameState.screenId == 3 && GameState.screen == GameState.titleMenu, 30000));
        // Extras shows from progress 5 and its entry 32 from 17; missions set progress so after play.
        GameState.progress = 17;
        GameRun.key(GameRun.FIRE);
        GameRun.waitFor(() -> GameState.screenId == 2, 3000);
        GameRun.key(GameRun.FIRE);
        assertTrue(GameRun.waitFor(() -> GameState.screen == GameState.mainMenu, 3000));
    }

    @Test
    public void extrasWordSearchIsPlayedToAFoundWordAndLeft() throws Exception {
        long began = System.currentTimeMillis();
        enter();
        String word = pickWord(0);
        assertEquals(word, GameRun.field("selectedLetters"));
        // A word whose text id (the top byte of slotData) is below 10 scores a flat 100; any other
        // scores 10 per letter, so a 6-letter word gives 60.
        assertEquals(get("slotData", 0) >>> 24 < 10 ? 100 : 10 * word.length(), (int) GameRun.field("points"));
        assertTrue("the clock counts seconds", (int) GameRun.field("elapsedSeconds") <= (System.currentTimeMillis() - began) / 1000 + 1);
        leave();
    }

    @Test
    public void wordsLieInLineOnTheirOwnCellsAndAWrongCellBreaksTheSelection() throws Exception {
        enter();
        Set<String> words = new HashSet<>();
        for (int s = 0; s < 10; s++) {
            String w = text(s);
            assertTrue("each word once", words.add(w));
            // Bits 16..23 of slotData are the direction index into directionX and directionY.
            int d = get("slotData", s) >> 16 & 255;
            assertTrue("level 0 lays words down or right", d == 3 || d == 5);
            for (int i = 0; i < w.length(); i++) {
                int cell = get("cellFlags", cellOf(s, i));
                // Each cell packs its letter in the top byte, the owning slot in bits 16..23 and
                // flags in the low byte; 4 marks a word's first cell and 1 a selected cell.
                assertEquals(w.charAt(i), cell >>> 24);
                assertEquals(s, cell >> 16 & 255);
                assertEquals("start flag on the first cell only", i == 0 ? 4 : 0, cell & 255);
            }
        }
        String w = text(1);
        pick(cellOf(1, 0));
        pick(cellOf(1, 2));
        // Cell 2 is two steps from cell 0, so pressing it clears the selection and restarts it
        // with that cell alone, as the next check shows.
        assertEquals("a cell not next to the last drops the selection", 0, get("cellFlags", cellOf(1, 0)) & 1);
        assertEquals(w.substring(2, 3), GameRun.field("selectedLetters"));
        pickWord(1);
        int points = GameRun.field("points");
        assertEquals(get("slotData", 1) >>> 24 < 10 ? 100 : 10 * w.length(), points);
        // Pressing a cell of the already found word again must leave the score unchanged.
        pick(cellOf(1, w.length() - 1));
        assertEquals("a found word counts once", points, (int) GameRun.field("points"));
        leave();
    }

    private static void enter() throws Exception {
        if (GameState.screen == GameState.mainMenu) {
            choose(10);
            assertTrue(GameRun.waitFor(() -> GameState.screen == GameState.extrasMenu, 3000));
        }
        choose(32);
        assertTrue("board built", GameRun.waitFor(() -> GameState.screenId == 16 && GameState.menuPhase == 1, 5000));
    }

    /** The right soft key asks to quit; yes (387) goes back to Extras. */
    private static void leave() throws Exception {
        GameRun.key(GameRun.SOFT_RIGHT);
        assertTrue(GameRun.waitFor(() -> GameState.screen == GameState.saveMenu, 3000));
        choose(387);
        assertTrue(GameRun.waitFor(() -> GameState.screenId == 3 && GameState.screen == GameState.extrasMenu, 3000));
    }

    private static void choose(int id) throws Exception {
        // Steps down at most 9 entries, comparing the low 16 bits of the entry under the cursor
        // with id; fire is pressed even if id was never reached.
        for (int i = 0; i < 9 && (GameState.screen[GameState.cursor] & 0xffff) != id; i++) {
            GameRun.key(GameRun.DOWN);
        }
        GameRun.key(GameRun.FIRE);
    }

    private static String pickWord(int slot) throws Exception {
        String w = text(slot);
        for (int i = 0; i < w.length(); i++) {
            pick(cellOf(slot, i));
        }
        return w;
    }

    /** Moves the cursor there with the arrows (they repeat while held, so it may overshoot) and presses fire. */
    private static void pick(int cell) throws Exception {
        for (int i = 0; i < 80; i++) {
            int row = GameRun.field("cursorRow"), col = GameRun.field("cursorCol");
            // Fixes the column first, then the row: for cell 30 the cursor goes to column 2, then
            // to row 2. The 80-step cap ends a run that never settles.
            if (row * 14 + col == cell) {
                break;
            }
            GameRun.key(col < cell % 14 ? GameRun.RIGHT : col > cell % 14 ? GameRun.LEFT : row < cell / 14 ? GameRun.DOWN : GameRun.UP);
        }
        GameRun.key(GameRun.FIRE);
    }

    private static String text(int slot) throws Exception {
        return GameState.getText(2, get("slotData", slot) >>> 24);
    }

    private static int cellOf(int slot, int i) throws Exception {
        int v = get("slotData", slot), d = v >> 16 & 255;
        // slotData holds the start row in bits 0..7 and the start column in bits 8..15, and each
        // letter adds one direction step; at i = 0, row 1 and column 3 give cell 17.
        return ((v & 255) + i * get("directionY", d)) * 14 + (v >> 8 & 255) + i * get("directionX", d);
    }

    private static int get(String name, int i) throws Exception {
        return ((int[]) GameRun.field(name))[i];
    }
}

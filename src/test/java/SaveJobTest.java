/*
 * Checks a quit and reload. The test reaches the main menu, where Continue carries the hidden
 * flag, starts a new game, sets cash and both race rows, then quits through the pause menu until
 * the game loop ends. It then clears those fields, reads the record back with
 * syncSaveRecord(false) and expects the set values, and rebuilds the main menu to see the cursor
 * land on Continue.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new game, quitting from the pause menu (saved, the loop ends), Continue offered with a save. */
public class SaveJobTest {
    @Test
    public void newGameThenQuitSavesEndsTheGameAndOffersContinue() throws Exception {
        GameRun.start();
        assertTrue(GameRun.waitFor(() -> GameState.screen == GameState.titleMenu, 30000));
        GameRun.key(GameRun.FIRE);
        GameRun.key(GameRun.FIRE);
        assertTrue(GameRun.waitFor(() -> GameState.screen == GameState.mainMenu, 3000));
        assertTrue("no save: Continue hidden", (GameState.mainMenu[2] & 0x20000) != 0);
        GameRun.key(GameRun.FIRE);
        assertTrue("new game plays", GameRun.waitFor(() -> GameState.screenId == 5, 10000));
        GameState.cashTotals[GameState.faction] = 1234;
        // Entry 1 of each row is reset from raceFinishOrder when a record is read.
        int[][] races = {{1, GameState.raceFinishOrder[1], 3, 4, 5}, {6, GameState.raceFinishOrder[1], 8, 9, 10}};
        // Clones keep the expected rows apart from the arrays the game holds.
        GameState.raceStatus[0] = races[0].clone();
        GameState.raceStatus[1] = races[1].clone();
        GameRun.key(GameRun.SOFT_RIGHT);
        assertTrue(GameRun.waitFor(() -> GameState.screen == GameState.pauseMenu, 3000));
        while ((GameState.screen[GameState.cursor] & 0xffff) != 82) {
            GameRun.key(GameRun.UP);
        }
        GameRun.key(GameRun.FIRE);
        // Entry 82 opens a further list where UP lands on 22, which ends the loop.
        GameRun.key(GameRun.UP);
        assertEquals(22, GameState.screen[GameState.cursor]);
        GameRun.key(GameRun.FIRE);
        assertTrue("quit ends the loop", GameRun.waitFor(() -> GameState.quitting && GameState.screenId == -1, 3000));
        // Cleared so the values checked after the read can only come from the record.
        GameState.cashTotals[GameState.faction] = 0;
        GameState.raceStatus[0] = new int[5];
        GameState.raceStatus[1] = new int[5];
        // hasSave takes the read's result before the main menu is rebuilt below.
        assertTrue(GameState.hasSave = GameState.syncSaveRecord(false));
        assertEquals(1234, GameState.cashTotals[GameState.faction]);
        assertArrayEquals("both race rows come back", races, GameState.raceStatus);
        GameView.enterScreen(GameState.mainMenu, 1, GameState.menuSizes);
        assertEquals("a save: Continue shown and chosen", 9, GameState.screen[GameState.cursor]);
    }
}

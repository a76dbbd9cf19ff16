/*
 * Drives the options menu through the running game. The class setup opens options from the main
 * menu once, and the tests run in name order, so the two option tests share that open menu and the
 * z_ test, which leaves it, runs last. choose steps the cursor down to an entry id and fires it.
 * The save test writes the record with syncSaveRecord(true), changes the fields, then reads it
 * with syncSaveRecord(false) and expects the chosen values back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Main menu -> options (12): sound mode (34), vibration (35), kept in the save record; the sound level menu (15). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsJobTest {
    @BeforeClass
    public static void openOptions() throws Exception {
        GameRun.toMainMenu();
        GameRun.key(GameRun.DOWN);
        GameRun.key(GameRun.FIRE);
        assertTrue("options shown", GameRun.waitFor(() -> GameState.screen == GameState.optionsMenu, 3000));
    }

    private static void choose(int entry) throws InterruptedException {
        // The low 16 bits hold the entry id; higher bits carry flags, such as 0x20000, which
        // SaveJobTest reads as hidden.
        while ((GameState.screen[GameState.cursor] & 0xffff) != entry) {
            GameRun.key(GameRun.DOWN);
        }
        GameRun.key(GameRun.FIRE);
    }

    @Test
    public void soundModeCyclesThroughFourAndModeZeroSilencesRequests() throws Exception {
        for (int i = 0; i < 4; i++) {
            // The expected mode is worked out before the press: from 3, (3 + 1) % 4 gives 0, so
            // four presses end on the mode the loop started from.
            int next = (GameState.soundLevel + 1) % 4;
            choose(34);
            assertEquals(next, GameState.soundLevel);
            // The entry's click is requested after the cycle: it plays in modes 1-3 only.
            assertEquals(next == 0 ? -1 : 4, GameState.currentSound);
        }
    }

    @Test
    public void soundModeAndVibrationSurviveTheSaveRecord() throws Exception {
        choose(34);
        // Entry 35 toggles vibration, so the expected value is the opposite of the current one.
        boolean vibration = !GameState.vibrationEnabled;
        choose(35);
        assertEquals(vibration, GameState.vibrationEnabled);
        int mode = GameState.soundLevel;
        assertTrue(GameState.syncSaveRecord(true));
        // Both fields get other values before the read, so matching values afterwards can only
        // come from the record.
        GameState.soundLevel = (mode + 1) % 4;
        GameState.vibrationEnabled = !vibration;
        assertTrue(GameState.syncSaveRecord(false));
        assertEquals(mode, GameState.soundLevel);
        assertEquals(vibration, GameState.vibrationEnabled);
    }

    @Test
    public void z_soundLevelMenuSetsTheLevelAndLeaves() throws Exception {
        GameRun.key(GameRun.SOFT_RIGHT);
        assertTrue(GameRun.waitFor(() -> GameState.screen == GameState.mainMenu, 2000));
        // Runs last because it leaves options for the main menu and opens another menu from there.
        choose(15);
        assertTrue(GameRun.waitFor(() -> GameState.screen == GameState.helpMenu, 2000));
        choose(38);
        assertTrue("back in the main menu", GameRun.waitFor(() -> GameState.screen == GameState.mainMenu, 2000));
        assertEquals(1, GameState.soundLevel);
    }
}

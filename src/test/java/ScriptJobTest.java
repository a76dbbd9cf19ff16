import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The opening script of mission 0: camera pan, a message box that pages, the script to its end. */
public class ScriptJobTest {
    @Test
    public void openingScriptPagesAndEnds() throws Exception {
        GameRun.newGame();
        // Mission 0 starts below the start point: its prompt, then the briefing, then script 0.
        for (int i = 0; i < 16 && GameState.promptTitle == ""; i++) {
            GameRun.key(GameRun.DOWN);
        }
        assertTrue("prompt open", GameRun.waitFor(() -> GameState.boxStep > 8, 3000));
        GameRun.key(GameRun.FIRE);
        assertTrue("briefing", GameRun.waitFor(() -> GameState.screenId == 14, 3000));
        GameRun.key(GameRun.SOFT_RIGHT);
        // The camera pans to the target zone; the box of message 0 (6 lines) opens.
        assertTrue("message box", GameRun.waitFor(() -> GameState.messageText != "" && GameState.boxStep > 8, 8000));
        assertTrue(GameState.scriptRunning);
        String first = GameState.messageText;
        assertEquals(6, GameState.lineBreaks[0]);
        assertEquals(0, GameState.messageLine);
        GameRun.key(GameRun.FIRE);
        assertSame("same message, next page", first, GameState.messageText);
        assertEquals(4, GameState.messageLine);
        GameRun.key(GameRun.FIRE);
        assertTrue("next message", GameRun.waitFor(() -> GameState.messageText != first && GameState.messageText != "", 2000));
        assertTrue(GameRun.waitFor(() -> GameState.boxStep > 8, 3000));
        GameRun.key(GameRun.FIRE);
        // The camera pans back to the player and the script ends: its event (world flag 1) fires.
        assertTrue("script ended", GameRun.waitFor(() -> !GameState.scriptRunning, 8000));
        assertFalse(GameState.inCutscene);
        assertEquals("", GameState.messageText);
        assertEquals(1, GameState.worldFlags[1]);
        assertSame(GameState.player, GameState.focusActor);
        assertEquals(0, GameState.missionIndex);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The key-pad game (Extras, 33) takes keys, scores by hits and misses, and ends. */
public class KeyPadJobTest {
    private static final int[] PAD = {2, 4, 6, 8, 0};

    @Test
    public void hitsFillTheGaugeMissesEmptyItAndTheRoundEnds() throws Exception {
        GameRun.start();
        assertTrue(GameRun.waitFor(() -> GameState.screen == GameState.titleMenu, 30000));
        // Extras shows from progress 5, which missions set after play.
        GameState.progress = 5;
        GameRun.key(GameRun.FIRE);
        GameRun.key(GameRun.FIRE);
        assertTrue(GameRun.waitFor(() -> GameState.screen == GameState.mainMenu, 3000));
        GameRun.key(GameRun.DOWN);
        GameRun.key(GameRun.FIRE);
        assertTrue(GameRun.waitFor(() -> GameState.screen == GameState.extrasMenu, 3000));
        GameRun.key(GameRun.FIRE);
        assertTrue("key-pad shown", GameRun.waitFor(() -> GameState.screenId == 15 && GameState.menuPhase == 3, 3000));
        int slots = GameState.slotCount;
        boolean hit = false;
        while (GameState.menuPhase == 3) {
            assertTrue(GameRun.waitFor(() -> GameState.pendingKey != -1 || GameState.menuPhase != 3, 3000));
            int key = GameState.pendingKey;
            // The first key is a miss (the next key of the pad), the others hit.
            GameRun.key(48 + (hit ? key : PAD[(indexOf(key) + 1) % 5]));
            hit = true;
        }
        assertEquals("one miss, the rest hits", 50 + ((slots - 1) * 50 - 49) / slots, GameState.progressPercent);
        assertEquals("the round ends after its slots", 1, GameState.menuPhase);
    }

    private static int indexOf(int key) {
        int i = 0;
        while (PAD[i] != key) {
            i++;
        }
        return i;
    }
}

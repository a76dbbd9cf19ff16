/*
 * Plays in one world started once in the class setup. The walk test moves left, checks that the
 * player and the camera moved and that the pause menu holds the world still; the crate test walks
 * right until under the crate, then up into it. JUnit does not fix their order here, so the crate
 * test stops on positions rather than counting from the start point.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** New game -> play (screens 4, 5): walking, the camera, the pause menu; rule: scenery stops the player. */
public class PlayJobTest {
    @BeforeClass
    public static void newGame() throws Exception {
        GameRun.newGame();
    }

    @Test
    public void walkPauseAndResume() throws Exception {
        // Positions are in 1/256 of a pixel, which is why the tests shift them right by 8 to get
        // pixels.
        int x = GameState.player.x, y = GameState.player.y, camera = GameState.cameraX;
        GameRun.key(GameRun.LEFT);
        GameRun.key(GameRun.LEFT);
        assertTrue("walks left", GameState.player.x < x);
        assertEquals(y, GameState.player.y);
        assertTrue("the camera follows", GameState.cameraX < camera);
        GameRun.key(GameRun.SOFT_RIGHT);
        assertTrue(GameRun.waitFor(() -> GameState.screenId == 3, 2000));
        assertSame(GameState.pauseMenu, GameState.screen);
        assertEquals(79, GameState.screen[GameState.cursor]);
        x = GameState.player.x;
        GameRun.key(GameRun.FIRE);
        assertTrue("resumed", GameRun.waitFor(() -> GameState.screenId == 5, 2000));
        assertEquals("the world stood still while paused", x, GameState.player.x);
    }

    @Test
    public void aCrateStopsThePlayer() throws Exception {
        // /d 8: a 32 x 32 crate at x 284-316, y 184-216 of area 0, up and right of the start (256, 256).
        for (int i = 0; i < 20 && GameState.player.x >> 8 < 292; i++) {
            GameRun.key(GameRun.RIGHT);
        }
        assertTrue("under the crate", GameState.player.x >> 8 >= 292);
        int y = GameState.player.y >> 8;
        for (int i = 0; i < 12; i++) {
            GameRun.key(GameRun.UP);
        }
        assertTrue("walked up to the crate", GameState.player.y >> 8 < y - 20);
        // 216 is the crate's lower edge: the player reached it but stayed below.
        assertTrue("stopped below the crate", GameState.player.y >> 8 > 216);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A mission offered, accepted, failed, retried and won (saved); the race after it counts down, ranks, is abandoned and retried. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionJobTest {
    @BeforeClass
    public static void newGame() throws Exception {
        GameRun.newGame();
    }

    /** Walks into a start marker and says yes to its prompt. */
    private static void accept(int code, int mission) throws Exception {
        assertTrue("offered", GameRun.hold(code, () -> GameState.promptTitle != "", 8000));
        assertEquals(mission, GameState.offeredMission);
        // A press while the box still opens only opens it: the prompt stays.
        GameState.boxStep = 2;
        GameRun.key(GameRun.FIRE);
        assertTrue("prompt stays", GameState.promptTitle != "" && GameState.missionIndex != mission);
        assertTrue("prompt open", GameRun.waitFor(() -> GameState.boxStep > 8, 3000));
        GameRun.key(GameRun.FIRE);
        assertEquals(mission, GameState.missionIndex);
    }

    /** Mission 0's briefing shows; back returns to play, its script skipped and its clock running. */
    private static void briefingToPlay() throws Exception {
        assertTrue("briefing", GameRun.waitFor(() -> GameState.screenId == 14, 2000));
        GameRun.key(GameRun.SOFT_RIGHT);
        assertTrue(GameRun.waitFor(() -> GameState.screenId == 5, 2000));
        while (GameState.scriptRunning) {
            GameRun.key(GameRun.SOFT_LEFT);
        }
        assertEquals(0, GameState.missionIndex);
        assertTrue("the timer runs", GameState.showTimer && GameState.raceTime < 60000);
    }

    @Test
    public void a_missionAcceptedFailedRetriedAndWon() throws Exception {
        accept(GameRun.DOWN, 0);
        briefingToPlay();
        // The clock run out: the retry prompt, and retry shows the briefing again over play.
        GameState.raceTime = 125;
        assertTrue("retry prompt", GameRun.waitFor(() -> GameState.screen == GameState.retryMenu && GameState.screenId == 3, 12000));
        GameRun.key(GameRun.FIRE);
        briefingToPlay();
        // Around the scenery and the end of the tutorial to the target zone (376..424, 376..424).
        GameRun.hold(GameRun.UP, () -> GameState.player.y >> 8 < 334, 4000);
        assertTrue(GameRun.hold(GameRun.RIGHT, () -> GameState.player.x >> 8 > 395, 8000));
        assertTrue("won", GameRun.hold(GameRun.DOWN, () -> GameState.resultValue != 0, 4000));
        assertEquals(500, GameState.resultValue);
        assertEquals(510, GameState.cashTotals[0]);
        assertTrue("notice", GameRun.waitFor(() -> GameState.screenId == 17, 9000));
        GameRun.key(GameRun.SOFT_RIGHT);
        assertTrue(GameRun.waitFor(() -> GameState.screenId == 5, 2000));
        GameState.missionStates[0] = 0;
        assertTrue(GameState.syncSaveRecord(false));
        assertEquals("0 done, 1 open: saved", 6, GameState.missionStates[0]);
    }

    @Test
    public void b_raceRanksTakesCheckpointsInOrderIsLostRetriedAndAbandoned() throws Exception {
        assertTrue("result over", GameRun.waitFor(() -> GameState.resultValue == 0, 12000));
        // The race start (144..168, 344..368) is left of the mission target.
        GameRun.hold(GameRun.UP, () -> GameState.player.y >> 8 < 334, 4000);
        boolean left = GameRun.hold(GameRun.LEFT, () -> GameState.player.x >> 8 < 180, 12000);
        assertTrue("at " + (GameState.player.x >> 8) + "," + (GameState.player.y >> 8), left);
        accept(GameRun.DOWN, 1);
        assertTrue(GameState.raceActive);
        assertTrue("countdown", GameRun.waitFor(() -> GameState.raceTime > 0 && GameState.raceTime < 4000, 2000));
        assertTrue("started", GameRun.waitFor(() -> GameState.raceTime <= 0, 5000));
        assertTrue("the rivals set off", GameRun.waitFor(() -> GameState.racers[3].attrs[2] == 5, 2000));
        assertSame("ranked", GameState.player, GameState.racers[GameState.playerRank]);
        // Set onto the road among the racing cars, the player must not be run down by them here.
        GameState.player.stats[0] = Short.MAX_VALUE;
        // The garage (232..280, 120..168) stays shut: the zone fields hold the checkpoint.
        int checkpointX = GameState.zoneX;
        GameState.player.x = 256 << 8;
        GameState.player.y = 144 << 8;
        Thread.sleep(500);
        assertEquals(5, GameState.screenId);
        assertEquals(checkpointX, GameState.zoneX);
        // A checkpoint further on does not count; the current one does.
        int pos = GameState.routePos;
        byte[] route = GameState.routes[GameState.routeIndex];
        GameState.player.x = Actor.nodeX(route[pos + 5], route[pos + 4]);
        GameState.player.y = Actor.nodeY(route[pos + 5], route[pos + 4]);
        Thread.sleep(500);
        assertEquals(pos, GameState.routePos);
        // A rival far ahead: the player, through every checkpoint, finishes second and loses.
        Actor rival = GameState.racers[GameState.playerRank == 0 ? 1 : 0];
        for (int k = 0; k < 4; k++) {
            if (GameState.racers[k] == rival) {
                GameState.scores[k] = 50;
            }
        }
        while (GameState.raceState == 0 && GameState.routePos < route.length) {
            int at = GameState.routePos;
            GameState.player.x = GameState.zoneX + (64 << 8);
            GameState.player.y = GameState.zoneY + (64 << 8);
            assertTrue("checkpoint " + at, GameRun.waitFor(() -> GameState.routePos != at || GameState.raceState != 0, 1000));
        }
        assertSame(rival, GameState.racers[0]);
        assertEquals("second", 2, GameState.raceState);
        assertTrue("lost", GameRun.waitFor(() -> GameState.resultValue == -1, 5000));
        assertEquals("place saved", 2, GameState.raceFinishPlace[0]);
        assertEquals(0, GameState.raceWon[0]);
        assertTrue("retry prompt", GameRun.waitFor(() -> GameState.screen == GameState.retryMenu && GameState.screenId == 3, 12000));
        assertEquals(134, GameState.screen[GameState.cursor] & 0xffff);
        GameRun.key(GameRun.FIRE);
        assertTrue("retried", GameRun.waitFor(() -> GameState.screenId == 5 && GameState.raceActive, 3000));
        assertEquals(1, GameState.missionIndex);
        // Abandoned from the pause menu: back in play, the race and the mission gone.
        GameRun.key(GameRun.SOFT_RIGHT);
        assertTrue(GameRun.waitFor(() -> GameState.screen == GameState.pauseMenu, 2000));
        GameRun.key(GameRun.DOWN);
        assertEquals(17, GameState.screen[GameState.cursor] & 0xffff);
        GameRun.key(GameRun.FIRE);
        while ((GameState.screen[GameState.cursor] & 0xffff) != 25) {
            GameRun.key(GameRun.DOWN);
        }
        GameRun.key(GameRun.FIRE);
        assertTrue("abandoned", GameRun.waitFor(() -> GameState.screenId == 5 && !GameState.raceActive, 2000));
        assertEquals(-1, GameState.missionIndex);
    }
}

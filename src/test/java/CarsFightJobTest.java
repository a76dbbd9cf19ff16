import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * In play: shooting a pedestrian down, the wanted level and police, a pickup, taking
 * the nearest car, driving through a barrier and getting out; rules: damage by the shot's age, despawning.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CarsFightJobTest {
    @BeforeClass
    public static void newGame() throws Exception {
        GameRun.newGame();
    }

    /** Pauses play (the world stands still), runs the change, and resumes. */
    private static void whilePaused(Runnable change) throws Exception {
        GameRun.key(GameRun.SOFT_RIGHT);
        assertTrue(GameRun.waitFor(() -> GameState.screenId == 3, 2000));
        change.run();
        GameRun.key(GameRun.FIRE);
        assertTrue(GameRun.waitFor(() -> GameState.screenId == 5, 2000));
    }

    private static Actor pedestrian(int x, int y) {
        Actor a = GameView.spawnActor(2);
        GameView.spawnInto(a, x, y, false, -1);
        a.attrs[2] = 0;
        return a;
    }

    private static boolean listed(int list, Actor a) {
        for (Actor o = GameState.actorLists[list]; o != null; o = o.next) {
            if (o == a) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_shotsHurtByAgeAKillRaisesTheWantedLevelAndPoliceCome() throws Exception {
        GameRun.key(GameRun.UP);
        Actor[] ped = new Actor[1];
        // 150 px up, between the crates: the shot is 6 ticks old when it gets there.
        whilePaused(() -> ped[0] = pedestrian(GameState.player.x, GameState.player.y - 150 * 256));
        int full = ped[0].stats[1];
        GameRun.key(GameRun.FIRE);
        assertTrue("hit", GameRun.waitFor(() -> ped[0].stats[0] < full, 2000));
        int damage = full - ped[0].stats[0];
        assertTrue("a shot does more than 1 but less than near by: " + damage, damage > 1 && damage < 25);
        for (int i = 0; i < 10 && ped[0].stats[0] > 0; i++) {
            GameRun.key(GameRun.FIRE);
        }
        assertEquals("shot down", 0, ped[0].stats[0]);
        assertEquals(1, GameState.wantedLevel);
        // Police come once a mission above 5 is open (progress, from GameView.missionAtPlayer): open mission 6.
        GameState.missionStates[1] |= 1 << 4;
        Actor[] police = new Actor[1];
        assertTrue("police spawned", GameRun.waitFor(() -> {
            for (Actor o = GameState.actorLists[2]; o != null; o = o.next) {
                if ((o.flags & 0x20) != 0) {
                    police[0] = o;
                    return true;
                }
            }
            return false;
        }, 10000));
        assertEquals("armed by the wanted level", 1, police[0].attrs[3]);
    }

    @Test
    public void b_aPickupFliesToTheHudAndIsCollected() throws Exception {
        // /d 14: money at (256, 200), 50 px above the player.
        int cash = GameState.cashTotals[0];
        for (int i = 0; i < 12 && GameState.cashTotals[0] == cash; i++) {
            GameRun.key(GameRun.UP);
        }
        assertTrue("collected", GameRun.waitFor(() -> GameState.cashTotals[0] == cash + 100, 3000));
    }

    @Test
    public void c_fireTakesTheNearestCarWhichBreaksABarrierAndIsLeft() throws Exception {
        GameState.wantedLevel = 0;
        Actor walker = GameState.player;
        // /d 11: the saloon at (180, 300), the police car at (392, 300); walk down to the saloon.
        while (walker.y >> 8 < 250) {
            GameRun.key(GameRun.DOWN);
        }
        Actor saloon = null;
        for (Actor o = GameState.actorLists[3]; o != null; o = o.next) {
            if (saloon == null || o.distanceTo(walker) < saloon.distanceTo(walker)) {
                saloon = o;
            }
        }
        assertEquals(180, saloon.x >> 8);
        GameRun.key(GameRun.FIRE);
        assertSame("the nearest car taken", saloon, GameState.player);
        assertEquals(3, saloon.attrs[0]);
        // /d 8: the barrier (frame 28) at x 320-352, y 284-316, in front of the saloon.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameRun.UP);
        GameRun.waitFor(() -> GameState.objectData[0][4 * 13 + 7] != 0, 8000);
        Thread.sleep(1000);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(GameRun.UP);
        assertEquals("the barrier broke", 16, GameState.objectData[0][4 * 13 + 7]);
        assertTrue("drove through it", saloon.x >> 8 > 300);
        assertTrue("stopped", GameRun.waitFor(() -> GameState.player.speed == 0, 8000));
        GameRun.key(48);
        assertSame("on foot again", walker, GameState.player);
        assertTrue(GameState.onFoot);
        assertEquals("the car stays parked", 5, saloon.attrs[0]);
    }

    @Test
    public void d_actorsFarFromThePlayerAreRemoved() throws Exception {
        Actor[] peds = new Actor[2];
        whilePaused(() -> {
            peds[0] = pedestrian(GameState.player.x, GameState.player.y - 100 * 256);
            // /d 23: people go beyond 600 px (despawnRange[2] 360000 squared px).
            peds[1] = pedestrian(GameState.player.x + 620 * 256, GameState.player.y);
        });
        int nearX = peds[0].x, farX = peds[1].x;
        // A removed actor goes back to the pool, and a new spawn may take it at once.
        assertTrue("far is gone, screen " + GameState.screenId + ", player at " + (GameState.player.x >> 8),
                GameRun.waitFor(() -> !listed(2, peds[1]) || peds[1].x != farX, 3000));
        assertTrue("near stays", listed(2, peds[0]) && peds[0].x == nearX);
    }

    /** Rule of the aim: facing up (sector 4), who stands below is not in front, even far to a side. */
    @Test
    public void e_aimSectorUpExcludesWhoStandsBelow() {
        Actor shooter = new Actor(), other = new Actor();
        other.x = -200 << 8;
        other.y = 40 << 8;
        assertFalse(GameView.inDirection(shooter, other, 4));
        other.y = -40 << 8;
        assertTrue(GameView.inDirection(shooter, other, 4));
    }
}

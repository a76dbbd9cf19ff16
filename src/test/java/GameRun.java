import java.util.function.BooleanSupplier;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Starts the game in MicroEmulator inside the test's JVM and presses its keys as a player would. */
final class GameRun {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "GloftAMGA"});
        if (!waitFor(() -> display() != null && display().getCurrent() != null, 60000)) {
            throw new IllegalStateException("the MIDlet shows nothing");
        }
    }

    /** Starts the game and passes the sound choice and the title: the main menu shows. */
    static void toMainMenu() throws Exception {
        start();
        org.junit.Assert.assertTrue("sound choice", waitFor(() -> GameState.screen == GameState.titleMenu, 30000));
        key(FIRE);
        key(FIRE);
        org.junit.Assert.assertTrue("main menu", waitFor(() -> GameState.screen == GameState.mainMenu, 3000));
        // Some walkers go for the player (aggressionTable, 5 in 100). One that catches the player
        // downs them, which ends a running mission and puts the player back at the start point with
        // a tenth of the cash gone: in the tests, from before play starts, none does.
        java.util.Arrays.fill(GameState.aggressionTable, 0);
    }

    /** A new game from the main menu: play shows. */
    static void newGame() throws Exception {
        toMainMenu();
        key(FIRE);
        org.junit.Assert.assertTrue("play entered", waitFor(() -> GameState.screenId == 5, 15000));
    }

    /** Presses and releases a key, each held for two frames of the game loop. */
    static void key(int code) throws InterruptedException {
        display().keyPressed(code);
        Thread.sleep(250);
        display().keyReleased(code);
        Thread.sleep(250);
    }

    /** Holds a key until the condition holds (at most millis), then releases it. */
    static boolean hold(int code, BooleanSupplier until, long millis) throws InterruptedException {
        display().keyPressed(code);
        boolean ok = waitFor(until, millis);
        display().keyReleased(code);
        Thread.sleep(250);
        return ok;
    }

    /** A GameState field that is private to the game. */
    @SuppressWarnings("unchecked")
    static <T> T field(String name) throws Exception {
        java.lang.reflect.Field f = GameState.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(null);
    }

    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    private static DisplayAccess display() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null ? null : access.getDisplayAccess();
    }
}

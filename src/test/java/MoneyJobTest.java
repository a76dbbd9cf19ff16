import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import org.junit.Test;

/** The market's caps, a business licence bought and sold again, the shop's checks and a sale. */
public class MoneyJobTest {
    @Test
    public void marketCapsLicenceRoundTripAndShopChecks() throws Exception {
        GameRun.newGame();

        // A trader (what GameView.spawnInto makes of every 20th walker once world flag 1 is set)
        // just below the player, who faces down: FIRE opens the trader prompt, its second entry
        // the market.
        assertTrue("a walker", GameRun.waitFor(() -> walker() != null, 10000));
        Actor trader = walker();
        trader.flags |= 0x20000;
        trader.stats[6] = 400;
        trader.stats[7] = 0;
        GameState.player.x = trader.x;
        GameState.player.y = trader.y - (16 << 8);
        GameState.cashTotals[0] = 10;
        GameRun.key(GameRun.DOWN);
        GameRun.key(GameRun.FIRE);
        assertTrue("trader prompt", GameRun.waitFor(() -> GameState.screen == GameState.traderMenu, 2000));
        Thread.sleep(1500);
        GameRun.key(GameRun.DOWN);
        GameRun.key(GameRun.FIRE);
        assertSame(GameState.marketMenu, GameState.screen);
        // Buying the first good: the amount is capped by the cash, then by the market's stock.
        GameRun.key(GameRun.FIRE);
        GameRun.key(GameRun.FIRE);
        assertEquals(2, GameState.tradeStep);
        GameState.cashTotals[0] = GameState.sellPrices[0] * 2 + 1;
        walk(GameRun.RIGHT, () -> false, 1500);
        assertEquals(2, GameState.tradeAmount);
        GameRun.key(GameRun.FIRE);
        GameState.cashTotals[0] = 100000;
        int stock = GameState.sellPrices[1], price = GameState.sellPrices[0], marketCash = GameState.sellPrices[14];
        GameRun.key(GameRun.FIRE);
        GameRun.key(GameRun.FIRE);
        walk(GameRun.RIGHT, () -> GameState.tradeAmount >= stock + 1, (stock + 5) * 300);
        assertEquals(stock, GameState.tradeAmount);
        GameRun.key(GameRun.FIRE);
        assertEquals(100000 - stock * price, GameState.cashTotals[0]);
        assertEquals(2 + stock, GameState.buyPrices[1]);
        assertEquals(marketCash + stock * price, GameState.sellPrices[14]);
        // Selling back: the market has none left, so step 1 sells; it pays 4/5 of the price.
        int cash = GameState.cashTotals[0], paid = GameState.buyPrices[0];
        assertEquals(price * 4 / 5, paid);
        GameRun.key(GameRun.FIRE);
        assertFalse(GameState.buying);
        GameRun.key(GameRun.FIRE);
        GameRun.key(GameRun.RIGHT);
        int sold = GameState.tradeAmount;
        assertTrue(sold > 0);
        GameRun.key(GameRun.FIRE);
        assertEquals(cash + paid * sold, GameState.cashTotals[0]);
        assertEquals(2 + stock - sold, GameState.buyPrices[1]);
        assertEquals(sold, GameState.sellPrices[1]);
        GameRun.key(GameRun.SOFT_RIGHT);
        assertTrue("back in play", GameRun.waitFor(() -> GameState.screenId == 5, 2000));
        GameState.player.x = 256 << 8;
        GameState.player.y = 256 << 8;
        GameState.cashTotals[0] = 5000;

        // The business left of the start: no licence yet, so the buy prompt (cursor on "No").
        assertTrue("licence prompt", walk(GameRun.LEFT, () -> GameState.screen == GameState.buyMenu));
        Thread.sleep(1500);
        GameRun.key(GameRun.UP);
        GameRun.key(GameRun.FIRE);
        assertEquals(1, GameState.licenseWorld[0]);
        assertEquals(4000, GameState.cashTotals[0]);
        // Out and in again: the owner's menu; its second entry opens the sell prompt.
        walk(GameRun.RIGHT, () -> false, 1500);
        assertTrue("owner's menu", walk(GameRun.LEFT, () -> GameState.screen == GameState.weaponShopMenu));
        Thread.sleep(1500);
        GameRun.key(GameRun.DOWN);
        GameRun.key(GameRun.FIRE);
        assertSame(GameState.sellMenu, GameState.screen);
        Thread.sleep(1500);
        GameRun.key(GameRun.UP);
        GameRun.key(GameRun.FIRE);
        assertEquals(0, GameState.licenseWorld[0]);
        assertEquals(5000, GameState.cashTotals[0]);

        // The shop right of the start: full health, no wanted level and too little money refuse.
        // (Slowly: the goods bought above weigh the player down.)
        assertTrue("shop", walk(GameRun.RIGHT, () -> GameState.screen == GameState.shopMenu, 25000));
        Thread.sleep(1500);
        GameState.cashTotals[0] = 10;
        GameState.heroHealth = 100;
        assertEquals("health " + GameState.heroHealth + " cursor", 1, GameState.cursor);
        GameRun.key(GameRun.FIRE);
        assertEquals(220, GameState.notice);
        GameRun.key(GameRun.DOWN);
        GameRun.key(GameRun.DOWN);
        GameRun.key(GameRun.FIRE);
        assertEquals(219, GameState.notice);
        GameRun.key(GameRun.DOWN);
        GameRun.key(GameRun.DOWN);
        GameRun.key(GameRun.FIRE);
        assertEquals(217, GameState.notice);
        // With the money: a confirm step, then one clip of weapon 2 for 100.
        GameState.cashTotals[0] = 1000;
        GameRun.key(GameRun.DOWN);
        GameRun.key(GameRun.FIRE);
        assertTrue(GameState.confirmPending);
        GameRun.key(GameRun.FIRE);
        assertEquals(900, GameState.cashTotals[0]);
        assertEquals(4, GameState.weaponAmmo[0][2] >> 16);
    }

    /** A walker (not one who stands in place), as chooseTarget accepts them. */
    private static Actor walker() {
        Actor a = GameState.actorLists[2];
        while (a != null && (a.attrs[6] > 1 || a.attrs[0] != 8)) {
            a = a.next;
        }
        return a;
    }

    private static boolean walk(int key, BooleanSupplier until) throws InterruptedException {
        return walk(key, until, 10000);
    }

    /** Holds the key a press at a time until the condition holds or the time is up. */
    private static boolean walk(int key, BooleanSupplier until, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!until.getAsBoolean() && System.currentTimeMillis() < end) {
            GameRun.key(key);
        }
        return until.getAsBoolean();
    }
}

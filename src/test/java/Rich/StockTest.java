/*
 * Trades stock at the stock junction through the running game and checks the price model directly.
 * Prices are in hundredths, so a buy takes 50 shares of the selected district for price/2. Selling
 * returns the 50 shares at the current price. The other tests clamp prices and trends by calling
 * updatePrices on rows set to edge values, and format hundredths with formatMoney by reflection.
 */
package Rich;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

public class StockTest extends Phone {

    static int[] held(int district) throws Exception {
        return ((int[][]) get(yy, "holdings"))[district];
    }

    static void selectSecond() throws Exception {
        // Waits for the text to finish so the DOWN press moves the selection instead of only
        // completing the text.
        until("the stock screen", () -> yy.getState() == TRADE && hud.isFinished());
        press(DOWN);
        until("the second district", () -> num(yy, "selection") == 1 && num(yy, "subState") == 0);
    }

    @Test
    public void theStockJunctionBuysAndSellsAtTheCurrentPrice() throws Exception {
        newGame(0);
        int[][] prices = map.getPrices();
        landAt(1, 1); // a stock junction
        selectSecond();
        int price = prices[1][0];
        freeze();
        set(yy, "cash", price / 2);
        thaw();
        // With cash at exactly price/2 the buy is refused and YY stays in TRADE.
        press(LEFT_SOFT);
        Thread.sleep(300);
        assertEquals("买进 needs more than half the price", TRADE, yy.getState());
        assertEquals(0, held(1)[1]);

        freeze();
        set(yy, "cash", 50000);
        thaw();
        press(LEFT_SOFT);
        until("bought", () -> yy.getState() == PAUSE);
        // 50 shares at a price of 3000 hundredths cost 50 × 30 = 1500, which is price/2; the
        // holdings record the price paid and the count.
        assertEquals(50000 - price / 2, yy.getCash());
        assertEquals(price, held(1)[0]);
        assertEquals(50, held(1)[1]);
        assertTrue(text().indexOf("买进一些[C]雅猪[A]公司的股票") > 0);

        freeze();
        // Tripling the price before selling makes the proceeds price × 3 / 2.
        prices[1][0] = price * 3;
        landAt(1, 1);
        selectSecond();
        press(RIGHT_SOFT); // 卖出
        until("sold", () -> yy.getState() == PAUSE);
        assertEquals(50000 - price / 2 + price * 3 / 2, yy.getCash());
        assertEquals(0, held(1)[1]);

        // The clones keep the old numbers in case the rows are changed in place.
        int[][] before = {prices[0].clone(), prices[1].clone(), prices[9].clone()};
        until("the next player's turn", () -> get(game, "currentPlayer") != yy);
        assertFalse("prices move every turn",
                Arrays.deepEquals(before, new int[][] {prices[0], prices[1], prices[9]}));
    }

    @Test
    public void pricesStayBetween200And90000AndTurnAtTheBounds() throws Exception {
        freeze();
        int[][] prices = map.getPrices();
        // The rows are reset every round, so each of the 50 updates starts from the same edge
        // values.
        for (int round = 0; round < 50; round++) {
            prices[0] = new int[] {150, 150, -900};
            prices[1] = new int[] {89000, 89000, 900};
            prices[2] = new int[] {5000, 5000, 5000};
            map.updatePrices(true);
            assertEquals(200, prices[0][0]);
            assertTrue("a price at the floor turns up", prices[0][2] > 0);
            assertTrue(prices[1][0] <= 90000);
            assertTrue("a price at the ceiling turns down", prices[1][2] < 0);
            assertTrue("the trend is at most +1000", prices[2][2] <= 1000);
            for (int i = 0; i < prices.length; i++) {
                assertTrue(prices[i][0] >= 200 && prices[i][0] <= 90000);
                assertTrue(prices[i][2] >= -1000 && prices[i][2] <= 1000);
            }
        }
        thaw();
    }

    @Test
    public void aDropUnderOnePercentKeepsItsMinusSign() throws Exception {
        // the stock screen shows prices and trends given in hundredths
        Method format = TycoonPlayer.class.getDeclaredMethod("formatMoney", int.class);
        format.setAccessible(true);
        // Values are in hundredths: -50 is -0.5 and keeps its minus sign, while -5 shows as 0.
        assertEquals("-0.5", format.invoke(yy, -50));
        assertEquals("-1.5", format.invoke(yy, -150));
        assertEquals("0.5", format.invoke(yy, 50));
        assertEquals("0", format.invoke(yy, -5));
    }
}

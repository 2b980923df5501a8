/*
 * Exercises buying lots, building on them and paying rent in the first city. Each test places YY
 * one frame from a road cell and lets the running game finish the walk. landOn returns the popup
 * question, if any. answer presses a soft key once the text is fully typed, then waits for PAUSE.
 * Each scenario freezes the loop again before changing fields, because landOn leaves it running.
 */
package Rich;

import static org.junit.Assert.*;

import org.junit.Test;

// Level 0 (芙蓉镇): road cell (2,1) sits above lot (2,2), (5,1) above (5,2), (6,1) above (6,2).
public class LandTest extends Phone {

    // YY lands on (x, y); returns the question it is asked, or null.
    static String landOn(int x, int y) throws Exception {
        landAt(x, y);
        until("YY lands", () -> {
            // Typed text is finished on each poll so a message never holds the walk up.
            skipText();
            return yy.getState() != MOVE;
        });
        // Only the DIALOG and RESULT states carry a popup question; every other stop yields null.
        return yy.getState() == DIALOG || yy.getState() == RESULT ? (String) get(get(yy, "popup"), "message") : null;
    }

    static void answer(int key) throws Exception {
        // A key pressed while text is still typing would only finish the text, so the answer waits
        // until the text ends.
        until("the text ends", () -> hud.isFinished());
        press(key);
        until("the answer is taken", () -> yy.getState() == PAUSE);
    }

    @Test
    public void yesBuysTheLandNoLeavesItAndTooLittleCashSaysSo() throws Exception {
        newGame(0);
        freeze();
        lot(2, 2, 0, 0);
        lot(6, 2, 0, 0);
        lot(5, 2, 0, 0);
        int price = map.getValue(cell(2, 2));
        int cash = yy.getCash();
        assertEquals("地价" + price + "，购买？", landOn(2, 1));
        answer(LEFT_SOFT);
        assertEquals(cash - price, yy.getCash());
        assertEquals(1, map.getOwner(cell(2, 2)));

        cash = yy.getCash();
        assertNotNull(landOn(6, 1));
        answer(RIGHT_SOFT);
        assertEquals(cash, yy.getCash());
        assertEquals(0, map.getOwner(cell(6, 2)));

        freeze();
        set(yy, "cash", map.getValue(cell(5, 2)) - 1);
        assertNull(landOn(5, 1));
        until("资金不足", () -> "[F]歪歪[A]资金不足".equals(text()));
        assertEquals(0, map.getOwner(cell(5, 2)));
    }

    @Test
    public void yesRaisesOwnBuildingOneStageAtATimeUpToThree() throws Exception {
        newGame(0);
        freeze();
        lot(2, 2, 1, 0);
        int value = map.getValue(cell(2, 2));
        for (int stage = 1; stage <= 3; stage++) {
            int cash = yy.getCash();
            // Each stage costs scaleCost of the lot's value at that stage; owner 1 is YY, as the
            // purchase in the previous test shows.
            assertEquals("造价" + map.scaleCost(value, stage) + "，盖楼？", landOn(2, 1));
            answer(LEFT_SOFT);
            assertEquals(cash - map.scaleCost(value, stage), yy.getCash());
            assertEquals(stage, map.getStage(cell(2, 2)));
            freeze();
        }
        int cash = yy.getCash();
        // Stage 3 is the top, so landing again asks nothing and costs nothing.
        assertNull("no fourth stage", landOn(2, 1));
        assertEquals(3, map.getStage(cell(2, 2)));
        assertEquals(cash, yy.getCash());
        assertEquals(3, yy.getStat(2));
    }

    @Test
    public void rentGoesToTheOwnerButNotWhileTravellingAndBullyingTurnsItAround() throws Exception {
        newGame(0);
        freeze();
        lot(2, 2, 2, 1);
        lot(5, 2, 0, 0);
        // Rent for a stage 1 lot is an eighth of the value, truncated, times 3: a value of 1000
        // gives 125 × 3 = 375.
        int rent = map.getValue(cell(2, 2)) / 8 * 3;
        int cash = yy.getCash(), owner = pp.getCash();
        assertNull(landOn(2, 1));
        assertTrue(text().startsWith("本地属于[F]皮皮[A]，需要支付[C]" + rent + "[A]元租金\n"));
        assertEquals(cash - rent, yy.getCash());
        assertEquals(owner + rent, pp.getCash());

        freeze();
        set(pp, "pendingTurns", 2);
        landOn(2, 1);
        assertTrue(text().startsWith("地主[F]皮皮[A]旅游中，免付租金。"));
        assertEquals(cash - rent, yy.getCash());

        freeze();
        set(pp, "pendingTurns", 0);
        set(yy, "lockTurns", 2); // 欺行霸市
        landOn(2, 1);
        // While YY's lockTurns run, PP pays YY 500 instead of collecting rent.
        assertEquals(cash - rent + 500, yy.getCash());
        assertEquals(owner + rent - 500, pp.getCash());
    }

    @Test
    public void landPricesFollowTheValueTheStageAndInflation() throws Exception {
        // Only the bits from 8 up are set, giving the lot a land value of 4, which prices at 1000
        // per price level.
        int lot = 4 << 8; // land value 4 on the map
        int level = map.getPriceLevel();
        assertEquals(1000 * level, map.getValue(lot));
        assertEquals(1000 * level * 2 / 3, map.scaleCost(map.getValue(lot), 2));
        // Stage n costs value × n / 3, truncated and summed from stage 1: 333 + 666 + 999 = 1998,
        // while stage 0 sums to nothing.
        assertEquals(333 + 666 + 999, map.cumulativeCost(1000, 3));
        assertEquals(0, map.cumulativeCost(1000, 0));
        set(map, "priceLevel", level * 2);
        // Doubling the price level doubles the value; the level is restored afterwards because the
        // map is shared with later tests.
        assertEquals(2000 * level, map.getValue(lot));
        set(map, "priceLevel", level);
    }

    @Test
    public void rentAddsTheOwnersLotsAlongTheRoadOnce() throws Exception {
        newGame(0);
        freeze();
        lot(4, 0, 0, 0);
        lot(5, 2, 2, 0);
        lot(6, 2, 2, 2);
        lot(7, 2, 1, 1);
        for (int i = 0; i < 8; i++) map.tickTimers();
        // Only PP's lots count here: (4,0) is unowned and (7,2) belongs to YY.
        int expected = map.getValue(cell(5, 2)) / 8 + map.getValue(cell(6, 2)) / 8 * 9;
        assertEquals(expected, map.sumAdjacentYield(2, 6, 1));
        // A second call straight after the first returns 0.
        assertEquals("lots just paid for blink and are not counted", 0, map.sumAdjacentYield(2, 6, 1));
        thaw();
    }
}

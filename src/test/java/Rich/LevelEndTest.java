/*
 * Plays whole levels out through the running game. A player left without cash is out, and the last
 * rival out moves YY to the next city. The last city ends in the credits, and growth in total
 * wealth doubles prices. Progress is driven by playUntil, which rolls for YY and declines every
 * question.
 */
package Rich;

import static org.junit.Assert.*;

import org.junit.Test;

public class LevelEndTest extends Phone {

    @Test
    public void yyWithNoCashLosesTheLevelAndGoesBackToTheMenu() throws Exception {
        newGame(0);
        freeze();
        lot(2, 2, 1, 0);
        set(yy, "cash", 0);
        thaw();
        until("YY is out", () -> yy.isOver());
        assertTrue(text().endsWith("[C]歪歪失败了"));
        // Losing hands YY's lot back to no owner.
        assertEquals("YY's land is given up", 0, map.getOwner(cell(2, 2)));
        until("the main menu", () -> {
            skipText();
            return !inGame() && screen.scene.isOpen();
        });
        assertEquals("继续游戏", ((String[]) get(screen.scene, "items"))[0]);
    }

    @Test
    public void theLastRivalOutSendsYYToTheNextCity() throws Exception {
        // Reset so the assertion below shows that winning raised it to 1.
        GameController.maxLevel = 0;
        newGame(0);
        freeze();
        set(pp, "cash", 0);
        thaw();
        playUntil("深圳 with all three", () -> num(game, "level") == 1 && !tt.isOver());
        assertEquals(1, GameController.maxLevel);
        // YY starts the next city with 70000 and PP with 100000.
        assertEquals(70000, yy.getCash());
        assertEquals(100000, pp.getCash());
    }

    @Test
    public void afterTheLastCityComesTheEnding() throws Exception {
        newGame(3);
        freeze();
        set(pp, "cash", 0);
        set(tt, "cash", 0);
        thaw();
        playUntil("the ending", () -> text() != null && text().endsWith("[C]---游戏结束---"));
        until("the main menu", () -> {
            skipText();
            return !inGame() && screen.scene.isOpen();
        });
        assertEquals(4, GameController.maxLevel);
    }

    @Test
    public void pricesDoubleWhenTheWealthGrowsByHalfAgain() throws Exception {
        newGame(0);
        freeze();
        int value = map.getValue(cell(2, 2));
        int wealth = num(map, "lastWealth");
        set(yy, "cash", yy.getCash() + wealth * 3 / 5 + 1);
        // The cash added is 60% of the recorded wealth plus one: with 100000 recorded, 60001 more
        // passes the half-again mark.
        thaw();
        until("the news", () -> num(map, "lastWealth") != wealth);
        assertEquals(2, map.getPriceLevel());
        assertEquals("政府降低银行贷款利率，公布一系列经济优惠政策，物价普遍上涨。", text());
        assertEquals(2 * value, map.getValue(cell(2, 2)));
        // After the news, the recorded wealth catches up with the current total.
        assertEquals(game.totalWealth(), num(map, "lastWealth"));
    }
}

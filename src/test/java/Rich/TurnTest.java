/*
 * Plays whole turns through key presses on the test run's shared game. It picks a city for a new
 * game, rolls the dice and lets the rivals play, opens the asset table, and toggles the minimap
 * and the sound. Waits poll until the game reaches a named state; state edited between freeze and
 * thaw is set up before the game goes on.
 */
package Rich;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TurnTest extends Phone {

    @Test
    public void aNewGameListsTheCitiesReachedAndStartsTheOnePicked() throws Exception {
        GameController.maxLevel = 1;
        cityList();
        // Two DOWN presses over the two cities wrap the selection back to the first.
        press(DOWN);
        press(DOWN);
        assertEquals("only 芙蓉镇 and 深圳 are listed", 0, num(screen, "selectedLevel"));
        press(DOWN);
        // A third DOWN selects the second city, and the left soft key starts it.
        press(LEFT_SOFT);
        until("the story", () -> text() != null && text().indexOf("深圳") >= 0);
        assertTrue(text().indexOf("启动资金：70000元") > 0);
        assertTrue(inGame());
        assertEquals(70000, yy.getCash());
        assertEquals(100000, pp.getCash());
        assertEquals(120000, tt.getCash());
        untilYourTurn();
        assertEquals("查询资产", ((String[]) get(screen.scene, "items"))[0]);
        assertTrue("保存游戏 is enabled in a game", ((boolean[]) get(screen.scene, "itemEnabled"))[2]);
    }

    @Test
    public void aNumberKeyRollsTheDiceAndTheRivalsPlayByThemselves() throws Exception {
        newGame(0);
        int px = pp.getCellX(), py = pp.getCellY();
        press(Canvas.KEY_NUM3);
        until("YY walks", () -> yy.getState() == MOVE);
        int dice = num(yy, "rollValue");
        // The walk is one step longer than the stored roll value, e.g. a value of 2 walks 3 steps.
        assertEquals(dice + 1, stepsWalked());
        // Any prompt that comes up is answered no until the turn passes on.
        until("皮皮's turn", () -> {
            sayNo();
            return get(game, "currentPlayer") == pp;
        });
        untilYourTurn();
        assertTrue("皮皮 walked", pp.getCellX() != px || pp.getCellY() != py);
    }

    @Test
    public void theAssetQueryShowsTheTableUntilAKey() throws Exception {
        newGame(0);
        freeze();
        lot(2, 2, 1, 1);
        set(yy, "cash", 56789);
        thaw();
        choose(MENU_CONTINUE);
        assertTrue(num(game, "statsTicks") > 4);
        assertTrue(game.isBusy());
        Pen pen = new Pen();
        game.draw(pen);
        // The total is cash plus the lot's land value plus the cost of its one building level.
        int total = 56789 + map.getValue(cell(2, 2)) + map.cumulativeCost(map.getValue(cell(2, 2)), 1);
        // The table is drawn cell by cell, two columns at a time: header, cash, lots, buildings,
        // stocks, stamina, friendliness and total.
        assertEquals("种类|种类|歪歪|歪歪|皮皮|皮皮|现金|5.6万|" + wan(pp.getCash()) + "土地|1|0|房产|1|0|股票|0|0|"
                + "体力|" + yy.getStat(4) + "|" + pp.getStat(4) + "|友好|0|0|总计|" + wan(total) + wan(pp.getStat(6)),
                pen.drawn.toString());
        press(Canvas.KEY_NUM1);
        until("the map again", () -> num(game, "statsTicks") == 0);
        assertEquals(DECIDE, yy.getState());
    }

    @Test
    public void starShowsTheMinimapAndPoundTurnsTheSound() throws Exception {
        newGame(0);
        // The probe point switches corners with the player's half of the screen.
        int x = yy.isLeftHalf() ? 138 : 2;
        int y = yy.isLeftHalf() ? 2 : 172;
        int plain = pixel(x, y);
        press(Canvas.KEY_STAR);
        assertTrue(flag(map, "showLabels"));
        assertTrue("the minimap's frame", pixel(x, y) != plain);
        press(Canvas.KEY_STAR);
        assertFalse(flag(map, "showLabels"));
        assertEquals(plain, pixel(x, y));
        boolean sound = GameController.soundEnabled;
        press(Canvas.KEY_POUND);
        assertEquals(!sound, GameController.soundEnabled);
        press(Canvas.KEY_POUND);
        assertEquals(sound, GameController.soundEnabled);
        // The state is still DECIDE, so neither key started a roll.
        assertEquals("neither key rolls", DECIDE, yy.getState());
    }

    static String wan(int value) {
        // Formats to one decimal in units of 10000 with truncation, e.g. 56789 gives 5, then 6789
        // / 1000 = 6, so "5.6万|".
        return value / 10000 + "." + value % 10000 / 1000 + "万|";
    }

    // Paints the game screen as the phone does and reads one pixel.
    static int pixel(int x, int y) throws Exception {
        freeze();
        Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        map.markDirty();
        screen.paint(image.getGraphics());
        thaw();
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masking drops the alpha byte, so pixels compare as plain RGB.
        return rgb[0] & 0xffffff;
    }
}

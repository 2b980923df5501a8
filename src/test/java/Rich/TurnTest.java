package Rich;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TurnTest extends Phone {

    @Test
    public void aNewGameListsTheCitiesReachedAndStartsTheOnePicked() throws Exception {
        GameController.maxLevel = 1;
        cityList();
        press(DOWN);
        press(DOWN);
        assertEquals("only 芙蓉镇 and 深圳 are listed", 0, num(screen, "selectedSlot"));
        press(DOWN);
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
        assertEquals(dice + 1, stepsWalked());
        until("皮皮's turn", () -> {
            sayNo();
            return get(game, "currentTile") == pp;
        });
        untilYourTurn();
        assertTrue("皮皮 walked", pp.getCellX() != px || pp.getCellY() != py);
    }

    @Test
    public void theAssetQueryShowsTheTableUntilAKey() throws Exception {
        newGame(0);
        choose(MENU_CONTINUE);
        assertTrue(num(game, "pendingSteps") > 4);
        assertTrue(game.isBusy());
        assertEquals("the table's black page", 0, pixel(100, 150));
        press(Canvas.KEY_NUM1);
        until("the map again", () -> num(game, "pendingSteps") == 0);
        assertEquals(DECIDE, yy.getState());
    }

    @Test
    public void starShowsTheMinimapAndPoundTurnsTheSound() throws Exception {
        newGame(0);
        int x = yy.isLeftHalf() ? 138 : 2;
        int y = yy.isLeftHalf() ? 2 : 172;
        assertTrue(pixel(x, y) != 0);
        press(Canvas.KEY_STAR);
        assertTrue(flag(map, "showLabels"));
        assertEquals("the minimap's frame", 0, pixel(x, y));
        press(Canvas.KEY_STAR);
        assertFalse(flag(map, "showLabels"));
        boolean sound = GameController.soundEnabled;
        press(Canvas.KEY_POUND);
        assertEquals(!sound, GameController.soundEnabled);
        press(Canvas.KEY_POUND);
        assertEquals(sound, GameController.soundEnabled);
        assertEquals("neither key rolls", DECIDE, yy.getState());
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
        return rgb[0] & 0xffffff;
    }
}

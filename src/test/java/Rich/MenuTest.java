/*
 * Checks the start-up splash and the main menu outside a game. It covers the splash text and its
 * hand-over to a new game screen, and arrow movement that skips a disabled item and wraps at both
 * ends. It also covers a standalone OptionMenu wrapping past disabled edge items, and the help
 * form's return to the menu.
 */
package Rich;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTest extends Phone {

    @Test
    public void theSplashSaysLoadingThenTheMainMenuOpensByItself() throws Exception {
        GameScreen first = screen;
        CatMID.currentScreen = null; // a first start has no game screen yet
        SplashScreen splash = new SplashScreen(CatMID.instance); // as CatMID.startApp does
        CatMID.instance.pauseApp(); // the phone pauses while the splash shows
        Pen pen = new Pen();
        splash.paint(pen); // the phone shows it
        // Each drawString is recorded followed by '|', so the loading text shows up twice here.
        assertEquals("载入中，请等待....|载入中，请等待....|", pen.drawn.toString());
        // currentScreen was cleared above, so a non-null screen can only be the one the splash
        // creates.
        until("the splash hands on", () -> CatMID.currentScreen != null);
        attach();
        assertTrue(screen != first);
        assertEquals(GameCanvas.stateEnded, splash.getState());
        assertTrue("the splash image stays behind the menu", get(screen, "backgroundImage") != null);
        assertFalse(inGame());
        assertEquals("继续游戏", ((String[]) get(screen.scene, "items"))[0]);
    }

    @Test
    public void theArrowsMoveAndSkipTheDisabledSaveOutsideAGame() throws Exception {
        while (num(screen.scene, "selected") != MENU_CONTINUE) press(UP);
        // From 继续游戏, the first down reaches 新游戏.
        press(DOWN);
        assertEquals(MENU_NEW_GAME, num(screen.scene, "selected"));
        press(DOWN);
        // Outside a game the save item is disabled, so down jumps straight to help.
        assertEquals("保存游戏 is skipped", MENU_HELP, num(screen.scene, "selected"));
        press(UP);
        assertEquals(MENU_NEW_GAME, num(screen.scene, "selected"));
        press(UP);
        press(UP);
        // Two ups from 新游戏 pass the top and wrap to exit.
        assertEquals("up from the top goes to the bottom", MENU_EXIT, num(screen.scene, "selected"));
        press(RIGHT_SOFT);
        assertTrue("outside a game the right soft key does not close the menu", screen.scene.isOpen());
    }

    @Test
    public void theArrowsWrapPastADisabledFirstOrLastItem() throws Exception {
        String[] items = {"一", "二", "三"};
        Image fill = Image.createImage("/mbk.png");
        OptionMenu menu = new OptionMenu(items, new boolean[] {false, true, true}, fill, FONT);
        // handleKey(LEFT_SOFT) returns the chosen item counted from 1; the result of this first
        // call is not used.
        menu.handleKey(LEFT_SOFT);
        menu.handleKey(DOWN);
        menu.handleKey(UP);
        // 3 is the bottom of the three items.
        assertEquals("up past a disabled first item goes to the bottom", 3, menu.handleKey(LEFT_SOFT));
        menu = new OptionMenu(items, new boolean[] {true, true, false}, fill, FONT);
        menu.handleKey(LEFT_SOFT);
        menu.handleKey(DOWN);
        menu.handleKey(DOWN);
        assertEquals("down past a disabled last item goes to the top", 1, menu.handleKey(LEFT_SOFT));
    }

    @Test
    public void helpShowsTheFormAndUnderstoodReturns() throws Exception {
        choose(MENU_HELP);
        until("the help form", () -> CatMID.getDisplay().getCurrent() instanceof HelpForm);
        Displayable help = CatMID.getDisplay().getCurrent();
        ((HelpForm) help).commandAction(null, help); // 了解
        // The check uses screen identity and an open menu, since the help form had replaced the
        // screen.
        until("back at the menu", () -> CatMID.getDisplay().getCurrent() == screen && screen.scene.isOpen());
        assertFalse(inGame());
    }
}

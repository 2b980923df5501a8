/*
 * Starts a game, picks new game and answers yes to the save question, then expects one saved
 * record and the city list. After cancelling back to the menu, exit outside a game ends the MIDlet
 * at once.
 */
package Rich;

import static org.junit.Assert.*;

import org.junit.Test;

public class QuitTest extends Phone {

    @Test
    public void newGameInAGameAsksToSaveAndOutsideAGameExitQuits() throws Exception {
        newGame(0);
        choose(MENU_NEW_GAME);
        until("保存目前进度？", () -> "保存目前进度？".equals(get(screen.dialog, "message")));
        press(LEFT_SOFT); // 是
        until("the city list", () -> flag(screen, "showingLevels"));
        assertFalse(inGame());
        assertEquals(1, ExitTest.saves());
        press(RIGHT_SOFT); // 取消
        until("the main menu", () -> screen.scene.isOpen());
        choose(MENU_EXIT);
        // No wait is needed: with no game to save, the exit takes effect within choose.
        assertNull("no question outside a game", CatMID.instance);
        assertEquals(GameCanvas.stateEnded, screen.getState());
    }
}

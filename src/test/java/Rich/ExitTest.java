/*
 * Checks that choosing exit inside a game asks whether to save, and that answering yes writes one
 * record to the "rh2" store before the MIDlet ends.
 */
package Rich;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest extends Phone {

    static int saves() throws Exception {
        // Opening with create set gives a count of 0 when nothing has been saved yet, instead of
        // failing.
        RecordStore store = RecordStore.openRecordStore("rh2", true);
        int n = store.getNumRecords();
        store.closeRecordStore();
        return n;
    }

    @Test
    public void inAGameExitAsksToSaveAndYesSavesBeforeExiting() throws Exception {
        newGame(0);
        choose(MENU_EXIT);
        until("保存目前进度？", () -> "保存目前进度？".equals(get(screen.dialog, "message")));
        assertEquals(0, saves());
        press(LEFT_SOFT); // 是
        until("the game exits", () -> CatMID.instance == null);
        assertEquals(1, saves());
        assertEquals(GameCanvas.stateEnded, screen.getState());
    }
}

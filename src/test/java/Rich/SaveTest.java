/*
 * Round-trips saved games. The first test changes cash, a lot, holdings, a skill level, a stock
 * price and the sound, then saves. It scrambles the live state and checks that continue brings
 * every value back. The second feeds game.save bytes straight into game.load, and checks that a
 * record with a changed first byte is ignored. The third swaps the emulator's record storage for
 * one reporting no free space and checks that the save still closes its store.
 */
package Rich;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

import org.junit.Test;

public class SaveTest extends Phone {

    @Test
    public void saveThenContinueRestoresTheGame() throws Exception {
        newGame(1); // 深圳
        freeze();
        set(yy, "cash", 12345);
        set(pp, "cash", 54321);
        lot(3, 3, 1, 2);
        ((int[][]) get(yy, "holdings"))[3] = new int[] {4000, 50};
        ((int[][]) get(yy, "skillLevels"))[0][0] = 4;
        map.getPrices()[0][0] = 7777;
        thaw();
        // Turning sound off before saving gives the later check a saved value to find, since
        // soundEnabled is forced true before loading.
        press(Canvas.KEY_POUND); // sound off
        choose(MENU_SAVE);

        cityList();
        press(RIGHT_SOFT); // 取消
        until("the main menu", () -> !inGame() && screen.scene.isOpen());
        // maxLevel, the sound and the map are reset to level 0, so each assertion after continuing
        // can only pass if its value came from the save.
        GameController.maxLevel = 0;
        GameController.soundEnabled = true;
        map.startLevel(0, hud, players);

        choose(MENU_CONTINUE);
        until("the game", () -> inGame());
        assertEquals(1, num(game, "level"));
        assertEquals(1, GameController.maxLevel);
        assertFalse(GameController.soundEnabled);
        assertEquals(12345, yy.getCash());
        assertEquals(54321, pp.getCash());
        assertEquals(1, map.getOwner(cell(3, 3)));
        assertEquals(2, map.getStage(cell(3, 3)));
        assertArrayEquals(new int[] {4000, 50}, ((int[][]) get(yy, "holdings"))[3]);
        assertEquals(4, ((int[][]) get(yy, "skillLevels"))[0][0]);
        assertEquals(7777, map.getPrices()[0][0]);
        assertTrue(text().indexOf("地点：深圳") > 0);
    }

    @Test
    public void aPlayerOutOfTheLevelKeepsOnlyItsStateAndAStrangeRecordIsIgnored() throws Exception {
        newGame(0); // 糖糖 is not in 芙蓉镇
        freeze();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        game.save(new DataOutputStream(bytes));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        tt.save(new DataOutputStream(out));
        // Four bytes only: a player not in the level keeps just its state.
        assertEquals(4, out.size());

        int cash = yy.getCash(), x = yy.getCellX();
        set(yy, "cash", 1);
        set(yy, "cellX", x + 1);
        game.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(cash, yy.getCash());
        assertEquals(x, yy.getCellX());
        assertTrue(tt.isOver());

        byte[] strange = bytes.toByteArray();
        // Changing the first byte must make load ignore the record, leaving cash at 1.
        strange[0]++;
        set(yy, "cash", 1);
        game.load(new DataInputStream(new ByteArrayInputStream(strange)));
        assertEquals(1, yy.getCash());
        thaw();
    }

    @Test
    public void aSaveThatFindsTheStorageFullStillClosesTheStore() throws Exception {
        newGame(0);
        freeze();
        Common phone = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager storage = phone.getRecordStoreManager();
        // Every store now reports zero bytes free.
        phone.setRecordStoreManager(new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                return 0; // the phone's storage is full
            }
        });
        try {
            screen.saveGame();
            // a store left open can't be deleted, so the next save couldn't replace it
            RecordStore.deleteRecordStore("rh2");
        } finally {
            // The original storage and the frame loop come back even if the save throws, so later
            // tests keep working.
            phone.setRecordStoreManager(storage);
            thaw();
        }
    }
}

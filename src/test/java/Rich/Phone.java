package Rich;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;

/**
 * Test helper: the phone. Starts Rich.CatMID once per test class in MicroEmulator's headless
 * host, presses the keys the default device sends and reads the objects that run.
 */
public abstract class Phone {
    /**
     * The key codes the default device sends: arrows and soft keys are negative.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Main-menu item indexes, top to bottom.
     */
    static final int MENU_CONTINUE = 0, MENU_NEW_GAME = 1, MENU_SAVE = 2, MENU_HELP = 3, MENU_EXIT = 4;
    // player states
    static final int DECIDE = 1, MOVE = 2, DIALOG = 3, PAUSE = 4, RESULT = 5, TRADE = 6, MENU = 7;

    static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    static GameScreen screen;
    static GameController game;
    static CityMap map;
    static TypewriterText hud;
    static TycoonPlayer[] players;
    static TycoonPlayer yy, pp, tt;

    interface Check {
        boolean ok() throws Exception;
    }

    // A Graphics that draws nothing and writes down the text drawn, with its colour.
    static class Pen extends Graphics {
        int color;
        StringBuffer drawn = new StringBuffer();

        public void setColor(int r, int g, int b) {
            color = (r << 16) | (g << 8) | b;
        }

        public void setColor(int rgb) {
            color = rgb;
        }

        public void drawChar(char c, int x, int y, int anchor) {
            // Each character is logged with its colour in hex, so tests can check the colour of
            // every character.
            drawn.append(c).append('=').append(Integer.toHexString(color)).append(' ');
        }

        public void drawString(String text, int x, int y, int anchor) {
            drawn.append(text).append('|');
        }

        public void setFont(Font font) {
        }

        public void setClip(int x, int y, int w, int h) {
        }

        public void fillRect(int x, int y, int w, int h) {
        }

        public void drawRect(int x, int y, int w, int h) {
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
        }

        public void drawImage(Image img, int x, int y, int anchor) {
        }
    }

    @BeforeClass
    public static void startPhone() throws Exception {
        // With the system class loader, the MIDlet's classes and static fields are the same ones
        // the tests read.
        org.microemu.app.Headless.main(new String[] {"--quiet", "--usesystemclassloader", "Rich.CatMID"});
        attach();
    }

    // Waits for the main menu of the screen the MIDlet shows and takes hold of its game.
    static void attach() throws Exception {
        until("the main menu opens by itself", () -> CatMID.currentScreen != null
                && CatMID.getDisplay().getCurrent() == CatMID.currentScreen
                && CatMID.currentScreen.scene.isOpen());
        // Everything below is read by reflection from the screen that is live now.
        screen = CatMID.currentScreen;
        game = (GameController) get(screen, "controller");
        map = (CityMap) get(game, "board");
        hud = (TypewriterText) get(game, "hud");
        players = (TycoonPlayer[]) get(game, "players");
        // Player 0 is YY, 1 is PP and 2 is TT.
        yy = players[0];
        pp = players[1];
        tt = players[2];
    }

    static void until(String what, Check check) throws Exception {
        // Polls every 5 ms for up to 40 s, then fails with the players' states and the text.
        long end = System.currentTimeMillis() + 40000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                // Before the first attach the players are not known yet.
                fail("timed out: " + what + (yy == null ? "" : "; player states " + yy.getState() + ","
                        + pp.getState() + "," + tt.getState() + "; text " + text()));
            }
            Thread.sleep(5);
        }
    }

    static void press(int key) {
        // Calls the screen's handler directly on the test thread.
        screen.keyPressed(key);
    }

    static Field field(Object o, String name) throws Exception {
        // Walks up the superclasses until the field is found. Only Object's missing field is
        // thrown.
        for (Class c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                // Lets private fields be read and written.
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o);
    }

    static int num(Object o, String name) throws Exception {
        return field(o, name).getInt(o);
    }

    static boolean flag(Object o, String name) throws Exception {
        return field(o, name).getBoolean(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o, value);
    }

    static String text() throws Exception {
        return (String) get(hud, "text");
    }

    static int cell(int x, int y) throws Exception {
        // The map is indexed by row first: [y][x].
        return ((int[][]) get(map, "currentMap"))[y][x];
    }

    static boolean inGame() throws Exception {
        return flag(screen, "inGame");
    }

    // Stops the frame loop; thaw() starts it again.
    static void freeze() throws Exception {
        screen.stop();
        // Waits so a frame already under way can end before the test edits state.
        Thread.sleep(200);
    }

    static void thaw() {
        screen.beginFrame();
    }

    // Types the text to its end, as a key does.
    static void skipText() {
        if (!hud.isFinished()) hud.finish();
    }

    // Answers whatever YY is asked with the right soft key: 否, 走啦.
    static void sayNo() throws Exception {
        skipText();
        int s = yy.getState();
        // Keys are sent only when YY is asked and the text is done; otherwise the key would finish
        // the text or act on another player's turn.
        if (hud.isFinished() && get(game, "currentPlayer") == yy
                && (s == DIALOG || s == RESULT || s == TRADE || s == MENU)) {
            press(RIGHT_SOFT);
        }
    }

    // YY waits for the dice: still so a few frames later, not just handing the turn on.
    static boolean yourTurn() throws Exception {
        for (int look = 0; look < 2; look++) {
            if (look > 0) Thread.sleep(150);
            // Both looks, 150 ms apart, must pass, so a DECIDE that only hands the turn on is not
            // mistaken for a wait on the dice.
            if (get(game, "currentPlayer") != yy || yy.getState() != DECIDE || num(yy, "stepCounter") <= 4
                    || !hud.isFinished() || game.isBusy() || screen.scene.isOpen()) {
                return false;
            }
        }
        return true;
    }

    static void untilYourTurn() throws Exception {
        until("YY's turn", () -> {
            sayNo();
            return yourTurn();
        });
    }

    // Plays YY (a number key to roll, 否 to every question) until the check holds.
    static void playUntil(String what, Check check) throws Exception {
        until(what, () -> {
            sayNo();
            if (yourTurn()) press(Canvas.KEY_NUM5);
            return check.ok();
        });
    }

    // Picks a main menu item with the arrows and the left soft key.
    static void choose(int item) throws Exception {
        until("the menu opens", () -> {
            sayNo();
            // Presses only while the menu is closed and the game is idle; a press otherwise could
            // be taken as something else.
            if (!screen.scene.isOpen() && !game.isBusy()) press(LEFT_SOFT);
            return screen.scene.isOpen();
        });
        // DOWN wraps and skips disabled items, so any enabled item is reached.
        while (num(screen.scene, "selected") != item) {
            press(DOWN);
        }
        press(LEFT_SOFT);
    }

    // 新游戏 → (in a game: 保存目前进度？ 否) → the city list.
    static void cityList() throws Exception {
        boolean wasInGame = inGame();
        choose(MENU_NEW_GAME);
        if (wasInGame) {
            until("保存目前进度？", () -> "保存目前进度？".equals(get(screen.dialog, "message")));
            // 否: the city list comes without saving.
            press(RIGHT_SOFT);
        }
        until("the city list", () -> flag(screen, "showingLevels"));
    }

    // Starts the city from the city list; then waits for YY's turn.
    static void newGame(int city) throws Exception {
        // The city list offers cities only up to maxLevel, so it is raised first.
        if (GameController.maxLevel < city) GameController.maxLevel = city;
        cityList();
        while (num(screen, "selectedLevel") != city) {
            press(DOWN);
        }
        press(LEFT_SOFT);
        untilYourTurn();
    }

    // YY is one frame from ending its walk on road cell (x, y).
    static void lastStepTo(int x, int y) throws Exception {
        set(yy, "cellX", x);
        set(yy, "cellY", y);
        set(yy, "targetX", x);
        set(yy, "targetY", y);
        set(yy, "rollValue", 0);
        set(yy, "stepCounter", 5);
        set(yy, "state", MOVE);
    }

    // YY ends its walk on road cell (x, y) at the next frame.
    static void landAt(int x, int y) throws Exception {
        freeze();
        lastStepTo(x, y);
        thaw();
    }

    // Lot (x, y) gets an owner (0: none) and a building stage.
    static void lot(int x, int y, int owner, int stage) throws Exception {
        map.setOwner(x, y, owner);
        // The true call starts the lot at stage 0, and each false call raises one stage.
        map.advanceStage(x, y, true);
        for (int i = 0; i < stage; i++) map.advanceStage(x, y, false);
    }

    // Counts the steps YY walks until it stops, answering 否 on the way.
    static int stepsWalked() throws Exception {
        // One-element arrays, because the lambda cannot assign local variables.
        int[] steps = {0};
        int[] at = {yy.getCellX(), yy.getCellY()};
        until("YY stops walking", () -> {
            if (yy.getCellX() != at[0] || yy.getCellY() != at[1]) {
                // Moving more than one cell at a time, or diagonally, fails the walk.
                if (Math.abs(yy.getCellX() - at[0]) + Math.abs(yy.getCellY() - at[1]) != 1) {
                    fail("a step must go to the next cell");
                }
                steps[0]++;
                at[0] = yy.getCellX();
                at[1] = yy.getCellY();
            }
            sayNo();
            // TRADE is a pause on the way, not the end of the walk.
            return yy.getState() != MOVE && yy.getState() != TRADE;
        });
        return steps[0];
    }
}

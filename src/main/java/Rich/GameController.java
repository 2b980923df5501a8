package Rich;

import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
  * This class is the main game controller.
  * It manages the main 'tiles' that the players are moving around on.
  * Also, it asks the current player to update on every screen update.
  */
public class GameController
{
    // Game states
    private int level = 0;
    private boolean levelComplete = false;
    private Sound musicSound;
    private Sound effectSound;
    /**
     * Highest level reached, shared by all controllers and raised in startLevel.
     */
    static int maxLevel = 0;

    // Option to turn sound on or off.
    public static boolean soundEnabled = true;

    byte[] effectData = new byte[] {
 		2, 74, 58, 64, 4, 0, 17, 
 		38, 70, 36, 98, 70, -124, 32, 66, -120, 35,
 		0, 0 };

    byte[] musicData = new byte[] {
 		2, 74, 58, 64, 4, 0, 17, 
 		28, -126, 44,27+ 12, 2, -112, 45,18- 15, 16, 55,
 		0, 0 };

    // Pieces to hold the board and the players.
    private CityMap board;
    private TypewriterText hud;
    private int statsTicks = 0;

    // The players of the game.  Take turns in this order.
    private TycoonPlayer[] players = { null, null, null };
    private int currentIndex = 0;
    private TycoonPlayer currentPlayer = null;
    private Image diceIcon;
    private Image backgroundImage;
    private Image statIcon;

    /**
      * Construct the controller and most pieces of the Tycoon application.
      */
    public GameController(Image background,  Font font) throws Exception
    {

	// Remember the background image
	backgroundImage = background;

	// Load music.
	musicSound= new Sound(musicData, Sound.FORMAT_TONE);
	effectSound = new Sound(effectData, Sound.FORMAT_TONE);

	// Create the Board and the heads up display (hud)
	board = new CityMap();
	hud = new TypewriterText(this, font);

	// Load images shared by the players.
	diceIcon = Image.createImage("/sz.png");
  statIcon = Image.createImage("/sc.png");

	// Create the players.
	players[0] = new TycoonPlayer(1, "yy", board, "歪歪", players, hud, diceIcon,backgroundImage, font,statIcon);
	players[1] = new TycoonPlayer(2, "pp", board, "皮皮", players, hud, diceIcon,backgroundImage, font,statIcon);
	players[2] = new TycoonPlayer(3, "pin", board, "糖糖", players, hud, diceIcon,backgroundImage, font,statIcon);

}

    void playMusic() {
	if (!soundEnabled) return;

	// Don't interrupt a sound that is already playing.
	if (musicSound.getState() == Sound.SOUND_PLAYING) return;
	// Either sound playing blocks both methods, so music and effect never overlap.
	if (effectSound.getState() == Sound.SOUND_PLAYING) return;

	musicSound.setGain(240);
	musicSound.play(1);
    }

    void playEffect() {
	if (!soundEnabled) return;

	// Don't interrupt a sound that is already playing.
	if (musicSound.getState() == Sound.SOUND_PLAYING) return;
	if (effectSound.getState() == Sound.SOUND_PLAYING) return;

	effectSound.setGain(240);
	effectSound.play(1);
    }

    /**
      * Restore the game state from a stream.
      */
    void load(DataInputStream dis) throws Exception 
    {
	// Read the current game state.
	if (dis.readInt() != 0x12345678) return;
	// Without the marker the stream is ignored and the current game is left as it was. The read
	// order must match save(): marker, level, index, board, then players in array order.
	level = dis.readInt();
	currentIndex = dis.readInt();
	board.loadState(dis, level, hud, players);

	// Read each player.
	for (int i = 0; i < players.length; i++) {
	    players[i].load(dis);
	}

	// currentIndex comes straight from the stream; a value outside 0..2 throws here.
	currentPlayer = players[currentIndex];
    }

    void save(DataOutputStream dos) throws Exception 
    {
	// Write the current game state.
	dos.writeInt(0x12345678);
	dos.writeInt(level);
	dos.writeInt(currentIndex);
	board.saveState(dos);

	// Write each player.
	for (int i = 0; i < players.length; i++) {
	    players[i].save(dos);
	}
    }

    /**
     * A new game starts at startLevel; otherwise startLevel is ignored and the level advances by
     * one.
     */
    void startLevel(boolean startNewGame, int startLevel) 
    {
	levelComplete = false;

	statsTicks = 0;

	for (int i = 0; i < players.length; i++) {
	    players[i].reset(startNewGame);
	}

	if (startNewGame) {
	    // New game is restarting the level.
	    level = startLevel;
	} else {
	    // If it is not a new game, advance to next level.
	    level++;
	}

	if (maxLevel < level) maxLevel = level;

	// Reset the board and show the instructions for the next level.
	if (!board.startLevel(level, hud, players)) {
	    // There are no more levels so end of the game.

	    playEffect();

	    hud.start(
"[D]经历了4年的艰苦磨难，歪歪终于取得了巨大的成功。在接下来的岁月里。。。[A]\n"
+"2007年，[F]歪歪，糖糖[A]在上海举行隆重婚礼，政，商界要人云集[A]\n"
+"2008年，[F]歪歪[A]被评为中国十大杰出青年\n"

+"2009年，[F]歪歪[A]进军国际市场，取得巨大成功。\n"
+"2011年，[F]歪歪[A]成为《财富》杂志封面人物。\n"

+"2012年，[F]歪歪[A]荣登全球富豪榜首，同年被评为世界风云人物\n"

+"[C]---游戏结束---", null, 3);
	    // update() returns true once this closing text has finished.
	    levelComplete = true;
	}

	// Start with the first player.
	currentPlayer = players[0];
	currentIndex = 0;

	// Make an audible hint that the level is starting.
	playEffect();
    }

    // Refresh the screen.
    boolean update(GameScreen screen)
	{
	boolean screenUpdated = false;

	// showStats() sets 200 ticks and each update uses one. During the wait only the stats table is
	// shown, and timers and players are skipped. At zero the map is marked dirty so it repaints.
	if (statsTicks > 0) {
	    statsTicks--;

	    if (statsTicks == 0) {
		board.markDirty();
		
		return false;
	    }

	    return screenUpdated;
	}

	// Update map timers.
	if (board.tickTimers()) screenUpdated = true;

	// While HUD text is still typing, no player is updated.
	if (!hud.isFinished()) {
	    hud.advanceByTime();

	    if (hud.isFinished()) board.markDirty();

	    screen.flushScreen();
	    return false;
	}

	if (screenUpdated) {
	    screen.flushScreen();
	    return false;
	}

	// No text showing - return end of game or level.
	if (levelComplete) {
	    screen.flushScreen();
	    return true;
	}

	// Check if player has lost the level.
	if (players[0].isOver()) {
	    
	    // A later update returns true once the HUD text is finished and no timer redraws, ending
	    // the level.
	    levelComplete = true;
	    return false;
	}

	// Check game won and send player to new level or finish the game.
	if (players[0].isWon()) {
	    // The level argument is ignored because this is not a new game.
	    startLevel(false, level);
	    return false;
	}

	// Update the current player.
	boolean updateScreen = false;
	if (currentPlayer != null) {
	    if (currentPlayer.update(this, screen) == true) updateScreen = true;
	}

	// Runs after every player update, using the wealth of the players still in the game.
	board.checkInflation(totalWealth(), hud);

	if (updateScreen) {
	    screen.flushScreen();
	}

	return false; //Level is not complete
    }

    boolean isBusy()
	{
	// Without a current player nothing counts as busy, not even the stats wait or HUD text.
	if (currentPlayer == null) return false;

	if (statsTicks > 0) return true;
	if (!hud.isFinished()) return true;

	return currentPlayer.isBusy();
    }

    void draw(Graphics g)
	{
	g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

	if (statsTicks > 0) {
	    // While waiting, only the first player's stats table is shown.
	    players[0].drawStatsTable(g);
	    return;
	}

	// Don't paint the map while the current player trades stocks or picks a skill.
	if (currentPlayer==null||(currentPlayer.getState() != TycoonPlayer.STATE_TRADE && currentPlayer.getState() != TycoonPlayer.STATE_MENU)) {
	    //background tiles
	    board.paintTiles(g);
	    //player tiles
	    board.paintMap(g, players, currentPlayer);
	}

		boolean drawLeft = true;
		if (currentPlayer != null) {
		    // The minimap goes on the half of the screen away from the current player.
		    drawLeft = !currentPlayer.isLeftHalf();
		}
		board.paintMinimap(g, drawLeft, players);

	// Show the HUD (stats and popups) last.
	if (currentPlayer != null) {
	    currentPlayer.drawHud(g);
	}
	hud.paint(g);
    }

    void onKey(int keyValue) 
    {
	// Keys cut the stats wait short only while more than 4 ticks remain; with 1 to 4 left they
	// fall through to the other keys. Setting 1 lets the next update end the wait.
	if (statsTicks > 4) {
	    // Cut the wait short.
	    statsTicks = 1;

	} else if (keyValue==Canvas.KEY_STAR) {
		board.toggleLabels();
	
	} else if (keyValue==Canvas.KEY_POUND) {
	    soundEnabled = ! soundEnabled;

	} else if (!hud.isFinished()) {
	    hud.finish();

	} else if (currentPlayer != null) {
	    currentPlayer.onKey(keyValue);

	}
    }

    void showStats()
    {
	statsTicks = 200;
    }

    // Sum of stats 0 and 3 over all players still in the game.
    int totalWealth() {
	// Example: stats (100, 50) and (200, 0), with the third player out, give 350.
	int total = 0;
	for (int i = 0; i < players.length; i++) {
	    if (!players[i].isOver()) {
		total += players[i].getStat(0) + players[i].getStat(3);
	    }
	}
	return total;
    }

	// Advance to the next player.
    void nextPlayer() 
    {
	// Skip players that are out of the game.
	do {
	    // Advance to the next player.
	    if (++currentIndex >= players.length) {
		// A full round is over: start again with the first player.
		currentIndex = 0;
		// Wrapping to the first player plays the effect and updates prices with true. Every other
		// step uses false, including steps over players who are out.
		playEffect();
		board.updatePrices(true);
	    } else {
		board.updatePrices(false);
	    }

	    // At least one player must still be in the game, or this loop never ends.
	    currentPlayer = players[currentIndex];
	
	} while (currentPlayer.isOver());

	// The positions of the players have changed so make sure map is refreshed.
	board.markDirty();
    }

    void resetBoard() 
    {
	board.markDirty();
    }


}

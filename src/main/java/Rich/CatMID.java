/*
 * MIDlet entry point that shows a splash canvas on first start and redisplays the existing game
 * screen on later starts. The static instance and currentScreen let other classes fetch the
 * display, switch to the game screen or exit; exitApp stops the game loop before the MIDlet
 * reports destruction.
 */
package Rich;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {
    static CatMID instance;
    static GameScreen currentScreen = null;

    public CatMID() 
    {
	instance = this;
    }

    public void startApp() 
    {
	if (currentScreen == null) {
	    // First start: show the splash screen.
	    GameCanvas splashScreen = new SplashScreen(this);
	    // The splash canvas already started its loop thread in its constructor; this call only
	    // makes it current.
	    splashScreen.setScreen(splashScreen);
	} else {
	    Display.getDisplay(this).setCurrent(currentScreen);
	}
    }

    static Display getDisplay() 
    {
	return Display.getDisplay(instance);
    }

    static void showGameScreen(Image backgroundImage) 
    {
	currentScreen = new GameScreen(instance, backgroundImage);
	currentScreen.setScreen(currentScreen);
    }

    public void pauseApp() 
    {
	if (currentScreen != null) { // 欢迎画面时还没有游戏画面
	    currentScreen.pause();
	}
    }

    public void destroyApp(boolean unconditional) 
    {
    }

    public static void exitApp() 
    {
	currentScreen.terminate();
	instance.destroyApp(true);
	instance.notifyDestroyed();
	instance = null;
    }
}

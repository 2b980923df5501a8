package Rich;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
  * Canvas with a game loop and support for arbitrary frame delays.
  */
public abstract class GameCanvas extends FullCanvas implements Runnable
{
    private Thread thread = null;
    public static final byte stateIdle = 0;
    public static final byte stateActive = 1;
    public static final byte statePaused = 2;
    public static final byte stateSuspended = 3;
    public static final byte stateHidden = 4;
    public static final byte stateEnded = 5;

    public static int screenWidth = 176;
    public static int screenHeight = 208;

    // Game state
    protected byte state = stateIdle;
    protected byte lastState = stateIdle;
    protected int frameDelay = 0;
    private boolean stateChanged = false;

    protected OptionMenu scene;	    // Current menu scene.
    protected MIDlet midlet;

    public GameCanvas(MIDlet m) 
    {
	// Remember this MIDlet
	midlet = m;

	// Start the game loop.
	thread = new Thread(this);
	// The loop starts here, before any subclass constructor has run. State is still stateIdle, so
	// the loop only sleeps until beginFrame makes it active.
	thread.start();
    }

    // Get the current game state.
    byte getState() 
    { 
	return state;
    }

    // Set the frame delay in milliseconds.
    // 0 causes the loop to set the game state to 'stateEnded'.
    void setDelay(int d) 
    {
	frameDelay = d;
    }

    // --------------------------------------------
    // Abstract functions
    // Derive from this class to implement these functions.
    // --------------------------------------------
    protected abstract void updateFrame();
    // --------------------------------------------

    void setScreen(Displayable screen) 
    {
	Display.getDisplay(midlet).setCurrent(screen);
    }

    public void run() 
    {

	// Loop forever until someone sets state to 'stateEnded'.
	long lastTime = System.currentTimeMillis();
	// Ends only through terminate() or a zero frameDelay reached during a processed frame.
	while (state != stateEnded) {
	    try {
		// If showing a scene, check if it is animating.
		if (scene != null) {
		    if (scene.isOpen()) {
			// Animate MenuScene.
			scene.stepArrowAnimation();
			scene.repaintArea(this);
		    } else if (scene.isDirty()) {
			scene.repaintArea(this);
		    }
		}

		// If the game is active, and the scene is not animating, update the frame.
		// If delay is set to 0 the loop will be terminated.
		if (scene == null || !scene.isOpen()) {
		    if (state == stateActive) {
			updateFrame();
		    } else {
			stateChanged = false;
		    
			if (frameDelay > 0) {
			    Thread.sleep(frameDelay);
			} else {
			    // Without a frame delay, limit spinning a bit.
			    Thread.sleep(50);
			}
			// This skips the delay block, so a zero frameDelay does not end the loop while the
			// game is not active.
			continue;
		    }
		}

		// Handle delay of the frame.
		if (frameDelay > 0) {
		    long t = System.currentTimeMillis();
		    if (t - lastTime < frameDelay) {
			// Allow wake-up to re-sync frame.
			Thread.sleep(frameDelay - (t - lastTime));
		    }
		    lastTime = System.currentTimeMillis();
		} else {
		    // With an open scene this is reached even when the game is not active, so animating
		    // menus need a positive frameDelay.
		    state = stateEnded;
		}
	    }
	    catch (Exception e) {
		// A failed pass also skips that pass's frame delay.
		e.printStackTrace();
		// Try to recover.
	    }
	}

	stateChanged = false;
	thread = null;
    }

   boolean beginFrame() 
   {
	if (state != stateIdle) return false;

	state = stateActive;
	return true;
    }

    protected void paint(Graphics g) 
    {
	if (scene != null) scene.paint(g, state);
    }

    protected int handleInput(int key) 
    {
	if (scene == null) {
	    return 0;
	}

	int value = scene.handleKey(key);

	// If we're showing a menu then make sure we're active to animate it.
	if (scene.isOpen()) {
	    if (state != stateActive) {
		lastState = state;

		// Game isn't active so resume game.
		if (state == stateIdle) beginFrame();
		else resume();
    	    }
	} else {
	    // Restore the previous state.
	    if (lastState != stateEnded) {
		// A saved stateActive needs no restore. lastState starts as stateIdle, so the first key
		// handled with no menu open calls stop().
		switch (lastState) {
		case stateIdle:
		    stop();
		    break;
		case statePaused:
		    pause();
		    break;
		}

		lastState = stateEnded;
	    }
	}

	return value;
    }

    boolean isStateValid(byte s) 
    {
	// Check if this instance is a valid state transition.
	switch (s) {
	// stateActive, stateEnded and unknown values are always accepted.
	case stateActive:	    // Start.
	    break;

	case stateIdle:	    // Stop.
	    // Can only stop if Active or Paused.
	    if (state == stateActive || state == statePaused) break;
	    return false;

	case statePaused:	    // Paused.
	    // Can only pause if Active.
	    if (state == stateActive) break;
	    return false;

	case stateSuspended: 
	    if (state == stateIdle) break;
	    return false; 

	case stateHidden:
	    if (state == statePaused) break;
	    return false;
	}

	return true;
    }

    boolean resume() 
    {
	// Can only resume if it is Paused.
	if (state != statePaused) return false;

	// Resume from pause.
	state = stateActive;
	return true;
    }

    boolean stop()
    {
	// Ignore if the game is already in this state.
	if (state == stateIdle) return false;
	state = stateIdle;
	stateChanged = true;
	return true;
    }

    boolean pause()
    {
	// Can only pause if it is Active.
	if (state != stateActive) return false;

	// Pause game.
	state = statePaused;
	stateChanged = true;
	return true;
    }

    void terminate()
    {
	// Signal termination of thread.
	state = stateEnded;
	thread = null;
    }

    /**
     * Only an active game is paused, and showNotify resumes only a paused one, so an idle game
     * stays idle across hiding.
     */
    protected void hideNotify() {
	// Pause the game if it is active.
	pause();
    }

    protected void showNotify() {
	// Resume the game if it is paused.
	resume();
    }
}

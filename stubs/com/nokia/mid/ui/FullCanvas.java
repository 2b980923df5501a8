/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.FullCanvas (no registry serves it).
 * Only what Rich calls: an abstract Canvas that takes the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Lacks Nokia's key constants such as KEY_SOFTKEY1.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}

/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.DirectGraphics (no registry serves it).
 * Only what Rich calls: drawing an image flipped, or rotated by 90, 180 or 270 degrees
 * counter-clockwise.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Declares far fewer members than Nokia's interface.
 */
public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}

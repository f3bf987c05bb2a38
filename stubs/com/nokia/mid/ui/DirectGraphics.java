/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves. It holds
 * only what the game calls, and sits on the emulator's class path beside the game, as the phone's
 * own API would.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Drawing beyond MIDP's Graphics, obtained through DirectUtils.getDirectGraphics.
 */
public interface DirectGraphics {

    /**
     * Draws the image flipped and rotated. The manipulation adds up 0x2000 (flip horizontally),
     * 0x4000 (flip vertically) and 90, 180 or 270 (degrees counter-clockwise); flips come before
     * the rotation. The anchor places the manipulated image.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}

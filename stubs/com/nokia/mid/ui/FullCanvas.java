/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves. It holds
 * only what the game calls, and sits on the emulator's class path beside the game, as the phone's
 * own API would.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that covers the whole screen, with no title, ticker or soft key labels.
 */
public abstract class FullCanvas extends Canvas {

    /**
     * Commands can still be added in this stub, unlike Nokia's FullCanvas, whose addCommand throws
     * IllegalStateException.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}

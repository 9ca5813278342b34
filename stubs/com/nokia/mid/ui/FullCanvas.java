/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: a plain Canvas
 * that goes full screen, so that the MIDlet runs in MicroEmulator. It is not Nokia's class.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas
    extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}

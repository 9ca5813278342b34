/*
 * The MIDlet entry point, holding the app-wide static settings. The first startApp creates the
 * display and game canvas. It then reads MIDlet-Description to set the transport and server mode,
 * initialises and shows the canvas, and calls Bootstrap.start. Later calls only clear paused.
 * pauseApp sets paused, which NetworkConnection's loop checks before sending.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet
    extends MIDlet
{
    public static MainMidlet instance = null;
    public static GameBase gameCanvas;
    public static Display display;
    public static String userId = "";
    public static String userPassword = "";
    public static int version = 234;
    public static boolean useProxy;
    public static short serverMode;
    public static boolean isMale = true;
    public static boolean useSocket;
    public static boolean paused;
    public static boolean smallScreen;

    public final void startApp()
    {
        String description;
        if (display == null)
        {
            display = Display.getDisplay(this);
            description = getAppProperty("MIDlet-Description");
            // The canvas is built before the description is parsed, so flags set below override
            // any values set during construction.
            gameCanvas = new GameBase();
            if (description != null)
            {
                // The checks run in order, so a description with both "cmwap" and "socket" ends up
                // in socket mode.
                if (description.indexOf("cmwap") >= 0)
                {
                    useProxy = true;
                    useSocket = false;
                }
                if (description.indexOf("socket") >= 0)
                {
                    useProxy = false;
                    useSocket = true;
                }
                // ".h" wins over ".N"; with neither present, serverMode keeps its current value.
                if (description.indexOf(".h") >= 0)
                    serverMode = 1;
                else if (description.indexOf(".N") >= 0)
                    serverMode = 2;
            }
            gameCanvas.init();
            display.setCurrent(gameCanvas);
            Bootstrap.start();
        }
        paused = false;
    }

    public final void pauseApp()
    {
        // A null display means startApp never set anything up, so pausing exits instead.
        if (display == null){
            exitApp();
        }else{
            paused = true;
        }
    }

    public final void destroyApp(boolean flag)
    {
    }

    public final void exitApp()
    {
        try
        {
            notifyDestroyed();
        }
        catch (Exception ignored)
        {
        }
    }

    public MainMidlet()
    {
        instance = this;
    }
 
}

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
        String s;
        if (display == null)
        {
            display = Display.getDisplay(this);
            s = getAppProperty("MIDlet-Description");
            gameCanvas = new GameBase();
            if (s != null)
            {
                if (s.indexOf("cmwap") >= 0)
                {
                    useProxy = true;
                    useSocket = false;
                }
                if (s.indexOf("socket") >= 0)
                {
                    useProxy = false;
                    useSocket = true;
                }
                if (s.indexOf(".h") >= 0)
                    serverMode = 1;
                else if (s.indexOf(".N") >= 0)
                    serverMode = 2;
                s.indexOf("DEBUG");
            }
            gameCanvas.init();
            display.setCurrent(gameCanvas);
            Bootstrap.start();
        }
        paused = false;
    }

    public final void pauseApp()
    {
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
            return;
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

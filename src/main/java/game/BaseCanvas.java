/*
 * A full-screen canvas base that holds app-wide static state: screen size, default font, pointer
 * support, the sound flag and a network client created on first use. The constructor measures the
 * screen once. On the first construction, while font is still null, it forces MainMidlet into
 * socket mode, so getNetwork picks NetworkConnection unless those flags change later. Static
 * helpers load images, play fixed tone sequences and send text messages. A pointer release records
 * pointer support, notifies GameBase, then passes the point to the overridable handlePointer.
 */
package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public abstract class BaseCanvas
    extends FullCanvas
{
    /**
     * Filled by getNetwork on first use and reused afterwards; nothing here resets it, so the
     * flags at that first call fix the implementation.
     */
    public static NetworkClient network = null;
    /**
     * Zero means not yet measured; the constructor fills it only while it is still zero.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static Font font;
    static boolean initialized = false;
    public static boolean soundEnabled = true;
    public static int leftSoftKey = -6;
    public static int rightSoftKey = -7;
    /**
     * Set either by hasPointerEvents or by the first actual pointer release, and never cleared
     * here.
     */
    public static boolean hasPointer = false;
    static String imagePaths[] = {
        "/u/images/logo.png", "/u/images/MainPic.png"
    };

    /**
     * Only socket mode without proxy gets NetworkConnection; for example useProxy=false and
     * useSocket=true give NetworkConnection, while any proxy setting or socket off gives
     * OfflineNetwork.
     */
    public static final NetworkClient getNetwork()
    {
        if (network == null)
        {
            if (MainMidlet.useProxy || !MainMidlet.useSocket)
                network = new OfflineNetwork();
            else
                network = new NetworkConnection();
        }
        return network;
    }

    public static final boolean isValid()
    {
    	return true;
    }

    public static final void setSoundEnabled(boolean flag)
    {
        soundEnabled = flag;
    }

    /**
     * isValid always returns true here, so the first call flips initialized and later calls do
     * nothing.
     */
    public static final void initOnce()
    {
        try
        {
            if (isValid() && !initialized)
                initialized = true;
        }
        catch (Exception ignored) { }
    }

    /**
     * param indexes the five tone rows, 0 to 4; an out-of-range index throws inside the try and is
     * only printed, so no sound plays.
     */
    public static final void playSound(int param)
    {
        if (!soundEnabled)
            return;
        if (!initialized)
            initOnce();

        // The table is rebuilt on every call, not cached.
        byte tones[][] =
        {
        		{2, 74, 58, 64, 4, 0, 17, 32, -54, -88, 55, 68, -110, -95, 120, 0, 0},
                {2, 74, 58, 64, 4, 0, 9, 36, -85, -28, 80, 0},
                {2, 74, 58, 64, 4, 0, 15, 34, -62, 112, -111, 47, 2, -80, 57, 0, 0},
                {2, 74, 58, 64, 4, 0, 65, 30, -62, -20, 53, 3, -112, -84, 105, -107, -53, -80, -84, 43, 23, -127, 88, 19, -127, 86, 32, -29, 43, -100, -123, 100, -109, -127, 88, 23, -123, 82, -16, 43, 10, -59, -31, 92, -44, 14, 32, 0},
                {2, 74, 58, 64, 4, 0, 13, 30, -85, -58, 32, -78, 48, 0, 0}
        };
        try
        {
            new Sound(tones[param], 1).play(1);
        }
        catch (Exception e)
        {
            System.out.println(e);
        }
    }

    BaseCanvas()
    {
        // font is null only before the first construction finishes, because the constructor sets
        // it last.
        if (font == null)
        {
            MainMidlet.useSocket = true;
            MainMidlet.useProxy = false;
            MainMidlet.serverMode = 2;
            MainMidlet.smallScreen = false;
        }
        if (screenWidth == 0)
            screenWidth = getWidth();
        if (screenHeight == 0)
            screenHeight = getHeight();
        // A height below 116 is raised only when smallScreen is set, so a reported 100 becomes
        // 116; the first construction clears smallScreen just above.
        if (screenHeight < 116 && MainMidlet.smallScreen)
            screenHeight = 116;
        if (!hasPointer)
            hasPointer = hasPointerEvents();
        font = Font.getDefaultFont();
    }

    public static final Image loadImage(String path)
    {
        try
        {
            return Image.createImage(path);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Declared final so subclasses cannot skip the pointer bookkeeping; they override
     * handlePointer instead.
     */
    protected final void pointerReleased(int x, int y)
    {
        hasPointer = true;
        GameBase.onPointerUsed();
        handlePointer(x, y);
    }

    protected void handlePointer(int x, int y)
    {
    }

    public static final boolean isSmsAllowed()
    {
        return true;
    }

    /**
     * Opens an sms: connection to the given number, sends the text as a text message and returns
     * false if any step threw; isSmsAllowed is always true here.
     */
    public static final boolean sendSms(String text, String phone)
    {
        if (!isSmsAllowed())
            return false;
        
        boolean success = true;
        MessageConnection connection = null;
        try
        {
            String address = "sms://" + phone;
            connection = (MessageConnection) Connector.open(address);
            TextMessage message = (TextMessage) connection.newMessage("text");
            message.setAddress(address);
            message.setPayloadText(text);
            connection.send(message);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            success = false;
        }
        // The close sits outside the try, so a connection opened before a failed send is still
        // closed.
        if (connection != null)
            try
            {
                connection.close();
            }
            catch (Exception ignored)
            {
            }
        return success;
    }

}

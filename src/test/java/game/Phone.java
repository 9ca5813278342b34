/*
 * Starts the MIDlet headless, then gives tests helpers that post key, pointer and command events
 * through the emulator's display, read GameBase's shared statics, and capture output or queued
 * frames. The MIDlet reacts on its own threads, so every check goes through waitFor, which polls
 * until the condition holds or the test fails.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts MainMidlet in MicroEmulator's Headless, as the program starts, and drives it as a player does. */
public final class Phone
{
    public static void start(String... options)
    {
        // Four fixed options, then the caller's options, with the MIDlet class last; two caller
        // options give an array of 7.
        String args[] = new String[options.length + 5];
        args[0] = "--rms";
        args[1] = "memory";
        args[2] = "--appclassloader";
        args[3] = "system";
        System.arraycopy(options, 0, args, 4, options.length);
        args[args.length - 1] = "game.MainMidlet";
        Headless.main(args);
        // Returns only once Bootstrap has set activeGame.
        waitFor("the MIDlet to start", () -> GameBase.activeGame != null);
    }

    public static void waitFor(String what, BooleanSupplier condition)
    {
        // Polls every 20 ms for up to 15 seconds and then fails the test with the description it
        // was given.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                Assert.fail("waited in vain for " + what);
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    public static void waitForMessage(String title)
    {
        // The title alone is not enough: the message view must also be current, so an old title
        // left after a dismissal does not count.
        waitFor("the message " + title, () -> GameBase.currentView == GameBase.messageView && title.equals(GameBase.messageTitle));
    }

    public static String messageText()
    {
        return GameBase.messageText;
    }

    public static String account()
    {
        return GameBase.accountField.getString();
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess(MainMidlet.instance).getDisplayAccess();
    }

    public static boolean showsLoginForm()
    {
        return GameBase.loginForm != null && display().getCurrent() == GameBase.loginForm;
    }

    /** Presses and releases the key of a game action, such as Canvas.FIRE. */
    public static void key(int gameAction)
    {
        keyCode(MainMidlet.gameCanvas.getKeyCode(gameAction));
    }

    public static void keyCode(int keyCode)
    {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        handled();
    }

    public static void tap(int x, int y)
    {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        handled();
    }

    /** Waits until the display has handled the events posted before. */
    static void handled()
    {
        boolean done[] = new boolean[1];
        // callSerially runs after the events already posted, so the flag shows they have been
        // handled. An array is used because the lambda needs an effectively final variable.
        MainMidlet.display.callSerially(() -> done[0] = true);
        waitFor("the display's events", () -> done[0]);
    }

    /** Fills the login form and chooses one of its commands. */
    public static void loginForm(String account, String password, String mobile, String command)
    {
        waitFor("the login form", Phone::showsLoginForm);
        GameBase.accountField.setString(account);
        GameBase.passwordField.setString(password);
        GameBase.mobileField.setString(mobile);
        javax.microedition.lcdui.Command c = command.equals("登录") ? GameBase.loginCommand
            : command.equals("注册") ? GameBase.registerCommand : GameBase.exitCommand;
        // Sends the command straight to the form, as a menu choice would.
        display().commandAction(c, GameBase.loginForm);
    }

    /** What the game queued for the server since the last call. */
    public static String sent()
    {
        // Clears the buffer after reading it, so each call returns only what was queued since the
        // one before. The cast fails under OfflineNetwork.
        StringBuffer buffer = ((NetworkConnection) BaseCanvas.network).sendBuffer;
        String s = buffer.toString();
        buffer.setLength(0);
        return s;
    }

    /** What the stand-ins printed while the task ran. */
    public static String printed(Runnable task)
    {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try
        {
            task.run();
        }
        finally
        {
            // System.out is restored even if the task throws.
            System.setOut(out);
        }
        return bytes.toString();
    }

    /** Makes the table's sync version stale, as after a lost frame. */
    public static void forgetSyncVersion()
    {
        GameBase.syncVersion = -1;
    }
}

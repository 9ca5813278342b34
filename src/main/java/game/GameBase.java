/*
 * Keeps the session in static fields and draws the view that currentView selects. init loads the
 * images, paint draws one view, and every key or pointer event goes to activeGame's hooks,
 * followed by afterInput. handleResponse reads each server line into UrlParams, copies the seat
 * data it carries, then switches on the leading number: registration and login replies, seating, a
 * new hand and table updates. showMessage and dismissMessage use gameState to send the player from
 * a message either to the table or to the login form. tick, run by Bootstrap's timer, counts the
 * turn clock down and reconnects a dropped session.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

/**
 * The one canvas on screen: the connect view, the message view and the table view, the login
 * form, and the messages from the game server. The game at the table (activeGame) fills in the
 * hooks.
 */
public class GameBase
    extends BaseCanvas
{
    public static final int connectView = 0;
    public static final int messageView = 1;
    public static final int tableView = 2;

    /**
     * Progress of the connection. paint fills the bar in sixths, so any value of 6 or more draws a
     * full bar.
     */
    public static int connectState = 0;
    public static int currentView = connectView;
    /**
     * When null, the connect view shows no status line; otherwise the network's elapsed text is
     * added to the end of it.
     */
    public static String statusText = null;
    /** -600 logged out, 0 at the table, -300 the session must be reconnected. */
    public static int gameState = -600;
    /**
     * paint and every input handler send table events here; paint skips the table view while it is
     * null.
     */
    public static GameBase activeGame = null;
    /**
     * Cleared by messages 600 and 25 and set again on seating, in applyResult and in resetSession.
     */
    public static boolean syncPaused = true;
    /**
     * Copied from the "vr" field of any message that carries one and returned by getSyncVersion.
     */
    static int syncVersion = 0;

    public static int gameId = 0;
    public static int matchFlag = 0;
    public static int limit = 0;
    public static int imageIndex = 0;
    public static int userInfoVersion = 0;
    public static String userName = "";
    public static String resourcePath = "/u/images/";

    /**
     * "-2" marks an empty seat; handleResponse then sets that seat's avatar to -1.
     */
    public static String seatUserIds[] = {"-2", "-2", "-2", "-2"};
    public static String playerNames[] = {"", "", "", ""};
    /** Avatar index of each seat, -1 for an empty seat. */
    public static int seatPlayers[] = {-1, -1, -1, -1};
    public static int mySeat = 0;
    public static int currentTurn = -1;
    /**
     * -2 after sendReady, -4 asks afterInput to send ready, and 100 to 106 lets tick run the turn
     * clock.
     */
    public static int clientState = 0;
    /**
     * Seconds left in the player's turn; tick counts it down to 0 and then stops.
     */
    public static int timeLeft = -1;

    public static int softButtonX;
    public static int softButtonY;
    public static int softButtonWidth;
    public static int softButtonHeight;
    public static Image softButtonImage;
    static Image avatarSheet;
    public static int avatarSheetWidth;
    public static int avatarSize;
    public static int lineHeight;
    public static String waitingText = "等待其他玩家...";

    static Image images[];
    static String messageTitle = "";
    static String messageText = "";

    static Form loginForm;
    static TextField accountField;
    static TextField passwordField;
    static TextField mobileField;
    static Command loginCommand;
    static Command registerCommand;
    static Command exitCommand;

    /** Segments a to g of the digits 0 to 9, bit 0 for a (top) to bit 6 for g (middle). */
    static final int digitSegments[] = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};

    public final void init()
    {
        // One image for each entry of imagePaths; paint uses entries 1 and 0 on the connect view
        // and skips an entry that is null.
        images = new Image[imagePaths.length];
        for (int i = 0; i < imagePaths.length; i++)
            images[i] = loadImage(imagePaths[i]);
        avatarSheet = loadImage("/u/images/avatars.png");
        softButtonImage = loadImage("/u/images/softButton.png");
        // The avatar sheet is a single row of 40 equal cells, so the cell width is the sheet width
        // divided by 40 and the cell height is the sheet height.
        avatarSheetWidth = avatarSheet.getWidth();
        avatarSize = avatarSheet.getHeight();
        lineHeight = font.getHeight();
        // onPointerUsed reads softButtonImage, so this call has to come after that image is
        // loaded.
        if (hasPointer)
            onPointerUsed();
        currentView = connectView;
    }

    protected final void paint(Graphics g)
    {
        g.setFont(font);
        // The table view leaves all painting to the game, including the background, so nothing
        // else is drawn under it.
        if (currentView == tableView && activeGame != null)
        {
            activeGame.paintGame(g);
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (currentView == messageView)
        {
            paintMessage(g);
            return;
        }
        if (images[1] != null)
            g.drawImage(images[1], screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
        if (images[0] != null)
            g.drawImage(images[0], screenWidth / 2, screenHeight / 4, Graphics.TOP | Graphics.HCENTER);
        int y = screenHeight - 16;
        g.setColor(0xffffff);
        g.drawRect(10, y, screenWidth - 21, 6);
        // The fill is (screenWidth - 20) * min(connectState, 6) / 6 pixels. With a width of 176
        // and state 3 that is 156 * 3 / 6 = 78. drawRect covers width + 1 pixels, so its frame
        // ends on the same column as a full fill.
        g.fillRect(10, y, (screenWidth - 20) * Math.min(connectState, 6) / 6, 6);
        if (statusText != null)
            drawOutlinedString(g, 0, 0xffffff, 0xffffff, statusText + getNetwork().getElapsedText(),
                screenWidth / 2, y - 4 - lineHeight, Graphics.TOP | Graphics.HCENTER);
    }

    final void paintMessage(Graphics g)
    {
        // Lines start at x = 10, so wrapping to screenWidth - 20 leaves the same 10-pixel margin
        // on each side.
        Vector lines = wrapText(messageText, screenWidth - 20);
        // One row for the title and one per line, each lineHeight + 2 high, plus 6 pixels above
        // and below. With 3 lines and lineHeight 12 that is 4 * 14 + 12 = 68.
        int h = (lines.size() + 1) * (lineHeight + 2) + 12;
        int y = (screenHeight - h) / 2;
        drawPanel(g, 4, y, screenWidth - 8, h);
        g.drawString(messageTitle, screenWidth / 2, y + 6, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < lines.size(); i++)
            g.drawString((String) lines.elementAt(i), 10, y + 6 + (i + 1) * (lineHeight + 2), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Breaks by character, not by word. A line ends just before the character that would push it
     * past width, so each line holds at least one character. Empty text gives an empty Vector
     * because the loop never runs.
     */
    static final Vector wrapText(String text, int width)
    {
        Vector lines = new Vector();
        int start = 0;
        // Once i reaches the length, the || skips substringWidth, whose length i + 1 - start would
        // run past the end, and the rest of the text becomes the last line.
        for (int i = 1; i <= text.length(); i++)
            if (i == text.length() || font.substringWidth(text, start, i + 1 - start) > width)
            {
                lines.addElement(text.substring(start, i));
                start = i;
            }
        return lines;
    }

    protected final void keyPressed(int keyCode)
    {
        // On the message view any key dismisses the message, and the key goes no further.
        if (currentView == messageView)
        {
            dismissMessage();
            return;
        }
        if (currentView != tableView)
            return;
        // While the player waits for a hand (-2), the right soft key leaves the table and the game
        // never sees it.
        if (keyCode == rightSoftKey && clientState == -2)
        {
            softButtonPressed();
            return;
        }
        activeGame.onKeyPressed(keyCode, getGameAction(keyCode));
        afterInput();
    }

    protected final void pointerPressed(int x, int y)
    {
        // A press does nothing on the message view; the message is dismissed on release, in
        // handlePointer.
        if (currentView != tableView)
            return;
        activeGame.onPointerPressed(x, y);
        afterInput();
    }

    protected final void handlePointer(int x, int y)
    {
        if (currentView == messageView)
        {
            dismissMessage();
            return;
        }
        if (currentView != tableView)
            return;
        activeGame.onPointerReleased(x, y);
        afterInput();
    }

    /** After "任意键继续..." a handler leaves -4: the player is ready for the next hand. */
    static final void afterInput()
    {
        // sendReady sets clientState to -2, so the ready message goes out only once per hand.
        if (clientState == -4)
            sendReady();
        requestRepaint();
    }

    /**
     * handleResponse treats an incoming message 600 as the start of a round.
     */
    static final void sendReady()
    {
        clientState = -2;
        getNetwork().sendMessage("600");
    }

    public static final void requestRepaint()
    {
        // A no-op until MainMidlet has a canvas, so this can be called before the display exists.
        if (MainMidlet.gameCanvas != null)
            MainMidlet.gameCanvas.repaint();
    }

    public static final void onPointerUsed()
    {
        // Without a loaded image the bounds keep their old values, which stay zero if they were
        // never set.
        if (softButtonImage == null)
            return;
        softButtonWidth = softButtonImage.getWidth();
        softButtonHeight = softButtonImage.getHeight();
        // The button sits flush with the bottom-right corner of the screen.
        softButtonX = screenWidth - softButtonWidth;
        softButtonY = screenHeight - softButtonHeight;
    }

    /**
     * Any parse failure, including null, gives 0, so a real 0 cannot be told apart from bad input.
     */
    public static final int toInt(String s)
    {
        try
        {
            return Integer.parseInt(s);
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    public static final boolean isInRect(int px, int py, int x, int y, int w, int h)
    {
        // The rectangle is half-open: with x = 10 and w = 5, px values 10 to 14 are inside and 15
        // is not.
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    public static final void drawSheetCell(Graphics g, int sheetWidth, int sheetHeight, Image sheet,
        int x, int y, int cols, int rows, int col, int row)
    {
        // Cells are equal in size, and integer division drops leftover pixels. A sheet 100 wide
        // with 3 columns gives cells 33 wide, and column 2 starts at 66.
        int w = sheetWidth / cols;
        int h = sheetHeight / rows;
        g.drawRegion(sheet, col * w, row * h, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static final void drawImageCell(Graphics g, Image sheet, int x, int y, int cols, int rows, int col, int row)
    {
        drawSheetCell(g, sheet.getWidth(), sheet.getHeight(), sheet, x, y, cols, rows, col, row);
    }

    /** Draws text in an outline, the upper half in topColor and the lower half in bottomColor. */
    public static final void drawOutlinedString(Graphics g, int outlineColor, int topColor, int bottomColor,
        String s, int x, int y, int anchor)
    {
        // Four copies shifted by one pixel in each direction form the outline.
        g.setColor(outlineColor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        // clipRect can only narrow the clip, so the caller's clip is saved here and restored
        // before each half. Splitting at y plus half the font height assumes y is the top of the
        // text, as with a TOP anchor.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        int half = g.getFont().getHeight() / 2;
        g.clipRect(0, 0, screenWidth, y + half);
        g.setColor(topColor);
        g.drawString(s, x, y, anchor);
        g.setClip(cx, cy, cw, ch);
        g.clipRect(0, y + half, screenWidth, screenHeight);
        g.setColor(bottomColor);
        g.drawString(s, x, y, anchor);
        g.setClip(cx, cy, cw, ch);
    }

    public static final void drawPanel(Graphics g, int x, int y, int w, int h)
    {
        // The border is drawn one pixel smaller so it stays inside the fill. The colour is left
        // black for the text that callers draw next.
        g.setColor(0xffffcc);
        g.fillRoundRect(x, y, w, h, 8, 8);
        g.setColor(0x996600);
        g.drawRoundRect(x, y, w - 1, h - 1, 8, 8);
        g.setColor(0);
    }

    public static final void drawAvatar(Graphics g, int seat, int x, int y, boolean mirror)
    {
        // Empty seats hold -1 and draw nothing.
        if (avatarSheet == null || seatPlayers[seat] < 0)
            return;
        int w = avatarSheetWidth / 40;
        // The avatar index modulo 40 picks the column, and mirroring flips the avatar
        // horizontally.
        g.drawRegion(avatarSheet, seatPlayers[seat] % 40 * w, 0, w, avatarSize,
            mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** A seven-segment digit in a w x h box; thick segments are 2 pixels wide. */
    public static final void drawDigit(char c, int x, int y, int w, int h, int color, boolean thick,
        boolean background, Graphics g)
    {
        // The background is filled before the character is checked, so a non-digit such as a space
        // still clears the cell.
        if (background)
        {
            g.setColor(0);
            g.fillRect(x - 1, y - 1, w + 2, h + 2);
        }
        if (c < '0' || c > '9')
            return;
        int bits = digitSegments[c - '0'];
        int t = thick ? 2 : 1;
        // m is the top row of the middle bar. With h = 11 and thin segments, m = 5. The upper
        // verticals span m + t rows so they reach that bar, and the lower verticals run from m to
        // the bottom.
        int m = (h - t) / 2;
        g.setColor(color);
        // Bits 1, 2, 4, 8, 16, 32 and 64 select segments a to g. For example, 7 is 0x07: top,
        // upper right and lower right.
        if ((bits & 1) != 0)
            g.fillRect(x, y, w, t);
        if ((bits & 2) != 0)
            g.fillRect(x + w - t, y, t, m + t);
        if ((bits & 4) != 0)
            g.fillRect(x + w - t, y + m, t, h - m);
        if ((bits & 8) != 0)
            g.fillRect(x, y + h - t, w, t);
        if ((bits & 16) != 0)
            g.fillRect(x, y + m, t, h - m);
        if ((bits & 32) != 0)
            g.fillRect(x, y, t, m + t);
        if ((bits & 64) != 0)
            g.fillRect(x, y + m, w, t);
    }

    public static final void showMessage(String title, String text)
    {
        messageTitle = title;
        messageText = text;
        currentView = messageView;
        // Puts the canvas back on screen in case the login form is showing.
        MainMidlet.display.setCurrent(MainMidlet.gameCanvas);
        requestRepaint();
    }

    static final void dismissMessage()
    {
        // While logged out (-600, also the state at start-up) a message leads to the login form;
        // otherwise it goes back to the table.
        if (gameState == -600)
            showLoginForm();
        else
        {
            currentView = tableView;
            requestRepaint();
        }
    }

    static final void showLoginForm()
    {
        // The form and its commands are built only once; later calls reuse them.
        if (loginForm == null)
        {
            loginForm = new Form("登录");
            accountField = new TextField("帐号", "", 20, TextField.ANY);
            passwordField = new TextField("密码", "", 20, TextField.PASSWORD);
            mobileField = new TextField("手机号码", "", 20, TextField.PHONENUMBER);
            loginForm.append(accountField);
            loginForm.append(passwordField);
            loginForm.append(mobileField);
            loginCommand = new Command("登录", Command.OK, 1);
            registerCommand = new Command("注册", Command.SCREEN, 2);
            exitCommand = new Command("退出", Command.EXIT, 3);
            loginForm.addCommand(loginCommand);
            loginForm.addCommand(registerCommand);
            loginForm.addCommand(exitCommand);
            loginForm.setCommandListener(new CommandListener()
            {
                public final void commandAction(Command c, Displayable d)
                {
                    onLoginCommand(c);
                }
            });
        }
        // Refilled on every showing, so after a registration the field holds the id that the reply
        // stored in MainMidlet.userId.
        accountField.setString(MainMidlet.userId);
        MainMidlet.display.setCurrent(loginForm);
    }

    static final void onLoginCommand(Command c)
    {
        if (c == loginCommand)
        {
            // The credentials are stored in MainMidlet before connect(2) runs, since the
            // connection is handed no arguments here.
            MainMidlet.userId = accountField.getString();
            MainMidlet.userPassword = passwordField.getString();
            getNetwork().connect(2, null, null);
        }
        else if (c == registerCommand)
        {
            // Registration passes account, password and mobile number as arguments, with an empty
            // fourth entry.
            getNetwork().connect(1, null, new String[] {
                accountField.getString(), passwordField.getString(), mobileField.getString(), ""});
        }
        else if (c == exitCommand)
        {
            // Flushes before exiting so that anything still queued is sent.
            getNetwork().flushBuffer();
            MainMidlet.instance.exitApp();
        }
    }

    /** Handles one message from the game server. */
    public static final void handleResponse(String s)
    {
        UrlParams msg = new UrlParams(s);
        // Both keys are searched with a leading "&", so they are found only after the first field
        // of the message.
        if (s.indexOf("&vr=") >= 0)
            syncVersion = msg.getIntParam("vr");
        // Seat data is read only when uid0 is present, and then every seat up to seatCount is
        // overwritten.
        if (s.indexOf("&uid0=") >= 0)
            for (int i = 0; i < GameConfig.seatCount; i++)
            {
                seatUserIds[i] = msg.getParam("uid" + i);
                playerNames[i] = msg.getParam("name" + i);
                seatPlayers[i] = seatUserIds[i].equals("-2") ? -1 : msg.getIntParam("img" + i);
            }
        // A leading number with no case here only updates the seat data and repaints.
        switch (msg.getLeadingInt())
        {
        case 1:
            // A ret of 0 means success; any other value shows the server's msg text under a
            // failure title.
            if (msg.getIntParam("ret") == 0)
            {
                MainMidlet.userId = msg.getParam("uid");
                showMessage("注册成功", "您的帐号是" + MainMidlet.userId + "，请用它登录！");
            }
            else
                showMessage("注册失败", msg.getParam("msg"));
            break;
        case 2:
            // After a successful login the profile is stored and connect(5) follows at once, with
            // no message shown.
            if (msg.getIntParam("ret") == 0)
            {
                userName = msg.getParam("uname");
                gameId = msg.getIntParam("gameid");
                limit = msg.getIntParam("limit");
                userInfoVersion = msg.getIntParam("uiv");
                getNetwork().connect(5, null, null);
            }
            else
                showMessage("登录失败", msg.getParam("msg"));
            break;
        case 27:
            // The seat comes from myTurn. initLayout runs before the view changes, and sendReady
            // leaves clientState at -2 while the player waits.
            mySeat = msg.getIntParam("myTurn");
            gameState = 0;
            syncPaused = true;
            activeGame.initLayout();
            currentView = tableView;
            sendReady();
            break;
        case 600:
            syncPaused = false;
            activeGame.startRound(msg);
            break;
        case 25:
            syncPaused = false;
            activeGame.onMessage(msg);
            break;
        case 601:
            activeGame.onMessage(msg);
            break;
        }
        requestRepaint();
    }

    /** The hand is over: the table stops asking for the state until the next hand. */
    public static final void applyResult(UrlParams msg)
    {
        syncPaused = true;
    }

    /** Leaves the table for the login form. */
    public static final void softButtonPressed()
    {
        // gameState is set first so that any later dismissMessage leads to the login form. Message
        // 10 is sent before the game's images are released.
        gameState = -600;
        getNetwork().sendMessage("10");
        activeGame.releaseImages();
        showLoginForm();
    }

    /** Resets the session's state once the game server is lost. */
    public static final void resetSession()
    {
        syncPaused = true;
        // Setting clientState to 0 takes it out of 100 to 106, so tick stops the clock.
        clientState = 0;
        currentTurn = -1;
        timeLeft = -1;
    }

    /**
     * The clock, once a second: counts the player's time down at the table, and reconnects a
     * session that dropped, after one second of "正在重连..." on the connect view.
     */
    static final void tick()
    {
        // The timeLeft > 0 test makes onTimeout run exactly once, on the tick that brings it to 0.
        if (currentView == tableView && clientState >= 100 && clientState <= 106 && timeLeft > 0)
        {
            timeLeft--;
            if (timeLeft == 0)
                activeGame.onTimeout();
            requestRepaint();
        }
        // && binds tighter than ||, so this runs either for a pending -300 or while at the table
        // (0) with a closed network.
        if (gameState == -300 || gameState == 0 && getNetwork().isClosed())
        {
            // The first such tick only shows the connect view and returns, so the reconnect
            // happens one tick, or one second, later.
            if (currentView != connectView)
            {
                currentView = connectView;
                requestRepaint();
                return;
            }
            // Setting 0 uses up a -300; if the connection closes again, the closed check triggers
            // this once more.
            gameState = 0;
            getNetwork().connect(5, null, null);
        }
    }

    public final int getSyncVersion()
    {
        return syncVersion;
    }

    /**
     * From here on are hooks the active game overrides. The defaults do nothing, so table events
     * are ignored without a game.
     */
    public void initLayout()
    {
    }

    protected void startRound(UrlParams msg)
    {
    }

    public void onMessage(UrlParams msg)
    {
    }

    public void onKeyPressed(int keyCode, int gameAction)
    {
    }

    public void onPointerPressed(int x, int y)
    {
    }

    public void onPointerReleased(int x, int y)
    {
    }

    public void paintGame(Graphics g)
    {
    }

    public void onTimeout()
    {
    }

    public void releaseImages()
    {
    }
}

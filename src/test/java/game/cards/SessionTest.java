/*
 * Starts one server and one MIDlet for the whole class. A raw client takes seat 0 first; the
 * MIDlet then connects, registers, logs in, plays hands, loses the server and exits. Each test
 * starts from the GameBase statics, table and server seats that the previous test left, so the
 * tests cannot run alone or in another order. Every check polls through Phone.waitFor because the
 * MIDlet reacts on its own threads.
 */
package game.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static game.cards.TableRulesTest.options;
import static game.cards.TableRulesTest.table;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import game.BaseCanvas;
import game.GameBase;
import game.GameConfig;
import game.MainMidlet;
import game.Phone;
import server.GameServer;

/**
 * A player's session end to end against the stand-in server, in the order a player meets it. The
 * methods run in name order and each goes on from where the one before left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest
{
    static GameServer server;
    /**
     * Created before the MIDlet starts and told to leave in e_.
     */
    static RawClient first;

    /** A second client on a raw socket: it joins, says it is ready, and later leaves. */
    static final class RawClient
    {
        final Socket socket;
        final DataOutputStream out;
        final DataInputStream in;

        /**
         * Joins with message 27 and then says it is ready with 600, reading one reply to each.
         */
        RawClient(String uid) throws IOException
        {
            socket = new Socket("localhost", GameServer.PORT);
            out = new DataOutputStream(socket.getOutputStream());
            in = new DataInputStream(socket.getInputStream());
            frame("27&uid=" + uid + "&uname=raw" + uid + "&imgidx=1&prior=0");
            frame("600");
        }

        /**
         * Waits for exactly one reply to every frame except 10, for which nothing is read.
         */
        void frame(String s) throws IOException
        {
            out.writeUTF(s);
            out.flush();
            if (!s.equals("10"))
                in.readUTF();
        }
    }

    @BeforeClass
    public static void startServerAndPhone() throws IOException
    {
        server = new GameServer();
        server.start();
        // The first client holds seat 0 and its hand waits for it, so the MIDlet waits at the table.
        first = new RawClient("777");
        // Set before Phone.start, so idle heartbeats come every 100 ms from the start.
        GameConfig.heartbeatInterval = 100;
        Phone.start();
    }

    @AfterClass
    public static void stopServer() throws IOException
    {
        server.stop();
    }

    static void waitForTurn(final int round)
    {
        // scrollSpeed 0 means the option row has stopped moving, so taps computed from scrollX
        // land on the buttons.
        Phone.waitFor("the player's turn in round " + round, () -> GameBase.clientState == 102
            && GameBase.currentTurn == GameBase.mySeat && table().round == round && table().scrollSpeed == 0);
    }

    static void tapOption(int index)
    {
        // Buttons are buttonWidth wide with 1-pixel gaps, and the tap goes 8 pixels inside one.
        // With scrollX 0 and buttonWidth 40, option 1 is tapped at x = 49.
        Phone.tap(table().scrollX + index * (CardTable.buttonWidth + 1) + 8, CardTable.buttonY + 8);
    }

    static void tapBetButton(int index)
    {
        // Each entry holds x, y, width and height; the tap goes to the button's centre.
        int b[] = CardTable.betButtons[index];
        Phone.tap(b[0] + b[2] / 2, b[1] + b[3] / 2);
    }

    @Test
    public void a_startConnects()
    {
        // With a server listening, the first connect succeeds; the player is still logged out, so
        // dismissing the message opens the login form.
        Phone.waitForMessage("连接成功");
        Phone.key(Canvas.FIRE);
        Phone.waitFor("the login form", Phone::showsLoginForm);
    }

    @Test
    public void b_registerRefusesEmptyNameThenGivesAnId()
    {
        // An empty account is refused with the server's text. The second registration returns
        // 10001, which showLoginForm then puts into the account field.
        Phone.loginForm("", "pw", "13800000000", "注册");
        Phone.waitForMessage("注册失败");
        assertEquals("用户名和密码不能为空！", Phone.messageText());
        Phone.key(Canvas.FIRE);
        Phone.loginForm("alice", "pw", "13800000000", "注册");
        Phone.waitForMessage("注册成功");
        Phone.key(Canvas.FIRE);
        Phone.waitFor("the login form", Phone::showsLoginForm);
        assertEquals("10001", Phone.account());
    }

    @Test
    public void c_loginRefusesWrongPasswordThenSeatsThePlayer()
    {
        Phone.loginForm("10001", "nope", "", "登录");
        Phone.waitForMessage("登录失败");
        Phone.key(Canvas.FIRE);
        Phone.loginForm("10001", "pw", "", "登录");
        // clientState -2 shows that sendReady has run after seating. The raw client holds seat 0,
        // so the player gets seat 1 and seat 2 holds a computer player with avatar 3.
        Phone.waitFor("the table", () -> GameBase.currentView == GameBase.tableView && GameBase.clientState == -2);
        assertEquals(1, GameBase.mySeat);
        assertEquals("raw777", GameBase.playerNames[0]);
        assertEquals("电脑3", GameBase.playerNames[2]);
        assertEquals(3, GameBase.seatPlayers[2]);
    }

    @Test
    public void d_softButtonLeavesTheTableWhileWaiting()
    {
        // Taps 2 pixels inside the soft button's top-left corner.
        Phone.tap(GameBase.softButtonX + 2, GameBase.softButtonY + 2);
        Phone.waitFor("the login form", Phone::showsLoginForm);
        assertEquals(-600, GameBase.gameState);
        Phone.waitFor("the leave to be sent", () -> BaseCanvas.getNetwork().isClosed());
    }

    @Test
    public void e_pendingCommandGoesToLoginServer() throws IOException
    {
        // The raw client leaves first, freeing seat 0. connect(3) is then given the login command
        // directly, without the form.
        first.frame("10");
        BaseCanvas.getNetwork().connect(3, "2&uid=10001&pwd=pw", null);
        // clientState of 100 or more means a hand has started.
        Phone.waitFor("a new hand", () -> GameBase.currentView == GameBase.tableView && GameBase.clientState >= 100);
        assertEquals("alice", GameBase.userName);
        assertEquals(0, GameBase.mySeat);
    }

    @Test
    public void f_handDealsAntesAndDealerActsFirst()
    {
        waitForTurn(1);
        for (int i = 0; i < 4; i++)
            assertEquals(2, table().hands[i].size());
        assertEquals(1, table().dealerIndex);
        assertEquals("the dealer opened with a raise to 6, the others called", 6, table().usedCoins[3]);
        assertEquals(996, table().canUseCoins[0]);
        assertEquals("013", options());
    }

    @Test
    public void g_playerCallsRaisesGoesAllInAndFolds()
    {
        // Option 0 ends round 1, after which the player holds 3 cards.
        tapOption(0);
        waitForTurn(2);
        assertEquals(3, table().hands[0].size());
        assertEquals(6, table().usedCoins[0]);
        // Choosing option 1 twice opens the bet buttons (clientState 104), and bet buttons 0 and 3
        // complete the raise.
        tapOption(1);
        tapOption(1);
        assertEquals(104, GameBase.clientState);
        tapBetButton(0);
        tapBetButton(3);
        waitForTurn(3);
        assertEquals("the raise of 1 over the call", 9, table().usedCoins[0]);
        assertEquals("0123", options());
        // Moves the selection two steps right and confirms it; in round 4 one step right and a
        // confirm end the player's part of the hand.
        Phone.key(Canvas.RIGHT);
        Phone.key(Canvas.RIGHT);
        Phone.key(Canvas.FIRE);
        waitForTurn(4);
        assertEquals(54, table().usedCoins[3]);
        assertEquals("23", options());
        Phone.key(Canvas.RIGHT);
        Phone.key(Canvas.FIRE);
        Phone.waitFor("the end of the hand", () -> table().gameOver);
        // At the end of the hand seat 0's status is 105, every hand has five cards and a winner
        // above seat 0 has been recorded.
        assertEquals(105, CardTable.seatStatus[0]);
        for (int i = 0; i < 4; i++)
            assertEquals(5, table().hands[i].size());
        assertTrue(CardTable.winnerIndex > 0);
    }

    @Test
    public void h_secondClientLeavesMidHandAndIsSkipped() throws IOException
    {
        // A second raw client joins and is ready, so the next hand has another person at the
        // table.
        RawClient second = new RawClient("778");
        waitForTurn(1);
        Phone.key(Canvas.FIRE);
        Phone.waitFor("the second client's turn", () -> GameBase.currentTurn == 1);
        // It leaves during its own turn, and the hand has to go on without it.
        second.frame("10");
        waitForTurn(2);
        // The seat that left gets status 106 and uid "-2", and its hand stays at 2 cards, so it
        // was skipped.
        assertEquals(106, CardTable.seatStatus[1]);
        assertEquals("-2", GameBase.seatUserIds[1]);
        assertEquals(2, table().hands[1].size());
    }

    @Test
    public void i_anyKeyAfterTheHandIsReadyForTheNext()
    {
        Phone.key(Canvas.LEFT);
        Phone.key(Canvas.FIRE);
        Phone.waitFor("the end of the hand", () -> table().gameOver);
        // Any key after the hand ends sends ready through afterInput. The next hand starts with
        // the dealer moved to seat 3.
        Phone.key(Canvas.FIRE);
        waitForTurn(1);
        assertFalse(table().gameOver);
        assertEquals(3, table().dealerIndex);
    }

    @Test
    public void j_staleSyncVersionGetsFullState()
    {
        // Once the version is -1, the table reports a positive version again only after the full
        // state has arrived.
        Phone.forgetSyncVersion();
        Phone.waitFor("the full state", () -> table().getSyncVersion() > 0);
        waitForTurn(1);
        Phone.key(Canvas.FIRE);
        waitForTurn(2);
    }

    @Test
    public void k_reconnectRestoresTheHand() throws IOException
    {
        // tick sees the closed network and shows 正在重连... with an elapsed time ending in 秒. After
        // the restart the hand resumes at round 2 with 3 cards, and gameState is back at 0.
        server.stop();
        Phone.waitFor("正在重连...", () -> "正在重连...".equals(GameBase.statusText));
        assertTrue(BaseCanvas.getNetwork().getElapsedText().endsWith("秒"));
        server.start();
        waitForTurn(2);
        assertEquals(3, table().hands[0].size());
        assertEquals(0, GameBase.gameState);
    }

    @Test
    public void l_serverGoneShowsGprsLostThenLoginForm() throws IOException
    {
        // This time the loss ends in a GPRS中断 message that leads to the login form; the server is
        // started again for the last test.
        server.stop();
        Phone.waitForMessage("GPRS中断");
        Phone.key(Canvas.FIRE);
        Phone.waitFor("the login form", Phone::showsLoginForm);
        server.start();
    }

    @Test
    public void m_exitEndsTheMidlet()
    {
        // The exit command flushes the connection and ends the MIDlet, so the emulator's current
        // MIDlet is no longer this one.
        Phone.loginForm("10001", "pw", "", "退出");
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != MainMidlet.instance);
    }
}

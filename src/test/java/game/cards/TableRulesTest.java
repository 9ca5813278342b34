/*
 * Drives the card table through GameBase.handleResponse with server message strings, and through
 * Phone with keys and taps, then checks the static state in GameBase and the fields of the active
 * CardTable. joinTable joins seat 0 once for the whole class, and clearSent drains Phone's outbox
 * before every test, so each test sees only what it sent itself. The helpers build the deal
 * ("600") and action ("601") messages. GameBase's state carries over from one test to the next, so
 * every test starts with its own deal or full-state ("25") message.
 */
package game.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import game.GameBase;
import game.Phone;

/** The table's rules, fed as server messages to GameBase.handleResponse; the player holds seat 0. */
public class TableRulesTest
{
    /**
     * Appended to the join and deal messages; index k of uid, name and img belongs to seat k.
     */
    static final String SEATS = "&uid0=10001&name0=me&img0=0&uid1=901&name1=b1&img1=2&uid2=902&name2=b2&img2=3&uid3=903&name3=b3&img3=4";

    @BeforeClass
    public static void joinTable()
    {
        Phone.start();
        // Lets the start-up's failed connection show before messages are fed by hand, since
        // nothing listens.
        Phone.waitForMessage("连接失败");
        // Message 27 seats the player at myTurn=0; the table is then expected to wait in state -2
        // and to send "600" to ask for a hand.
        GameBase.handleResponse("27&myTurn=0" + SEATS);
        // No server here: the clock must not try to reconnect the table's session.
        GameBase.gameState = -600;
        assertEquals(-2, GameBase.clientState);
        assertEquals("600", Phone.sent());
    }

    @Before
    public void clearSent()
    {
        // Discards whatever the previous test left in the outbox, so that checks such as an empty
        // Phone.sent() hold.
        Phone.sent();
    }

    static CardTable table()
    {
        // The join in joinTable must have made a CardTable the active game, or this cast fails.
        return (CardTable) GameBase.activeGame;
    }

    static void deal(int dealer)
    {
        deal(dealer, SEATS);
    }

    static void deal(int dealer, String seats)
    {
        // Each seat gets 100 coins and two cards from PaiList, grouped by seat, so seat 1 holds 19
        // and 20; ChuPaiMaxDelay sets the turn length, 30 here.
        GameBase.handleResponse("600&myTurn=0&ZhuangJia_Idx=" + dealer
            + "&ChuPaiMaxDelay=30&CanUse0=100&CanUse1=100&CanUse2=100&CanUse3=100&PaiList=6;7;19;20;32;33;45;46" + seats + "&vr=5");
    }

    static void act(int seat, int t, int v, String lun, String cards)
    {
        // The dealer is copied from the table, so an action never moves it; isWin=-1 and
        // isStageEnd=0 keep the hand going.
        GameBase.handleResponse("601&idx=" + seat + "&t=" + t + "&v=" + v + "&isStageEnd=0&zhuang=" + table().dealerIndex
            + "&lun=" + lun + "&PaiList=" + cards + "&isWin=-1&vr=6");
    }

    /** Seat 1 deals and raises to v; seats 2 and 3 call, and the turn comes to the player. */
    static void raiseToPlayer(int v)
    {
        deal(1);
        // t=1 raises to v; seats 2 and 3 then call with t=0.
        act(1, 1, v, "1", "");
        act(2, 0, 0, "1", "");
        act(3, 0, 0, "1", "");
    }

    static String options()
    {
        StringBuffer sb = new StringBuffer();
        // Joins the option codes into one string, e.g. "013" for call, raise and fold.
        for (int i = 0; i < table().options.size(); i++)
            sb.append(table().options.elementAt(i));
        return sb.toString();
    }

    @Test
    public void dealPaysAntesAndDealerActsFirst()
    {
        deal(2);
        CardTable t = table();
        for (int i = 0; i < 4; i++)
        {
            assertEquals(2, t.hands[i].size());
            // The ante is 4 a seat, so 100 - 4 leaves 96 to use.
            assertEquals(4, t.usedCoins[i]);
            assertEquals(96, t.canUseCoins[i]);
        }
        Card c = (Card) t.hands[1].elementAt(0);
        assertEquals(1, c.suit);
        // Card 19 gives suit 1 and rank 6, since 19 = 1 * 13 + 6.
        assertEquals(6, c.rank);
        assertEquals(2, GameBase.currentTurn);
        // 102 marks the seat that must act; clientState 101 means another seat's turn, while 102
        // means the player's own, as at the next deal(0).
        assertEquals(102, CardTable.seatStatus[2]);
        assertEquals(101, GameBase.clientState);
        assertFalse(GameBase.syncPaused);
    }

    @Test
    public void optionsFollowDealerAndCeiling()
    {
        deal(0);
        assertEquals(102, GameBase.clientState);
        // As dealer with nothing to call, the player can raise (1) or fold (3) but not call.
        assertEquals("the dealer raises or folds", "13", options());
        raiseToPlayer(8);
        assertEquals(0, GameBase.currentTurn);
        assertEquals("call, raise or fold in round 1", "013", options());
        raiseToPlayer(16);
        assertEquals("no raise at the ceiling of 16", "03", options());
    }

    @Test
    public void betMenuKeepsLimitsAndSendsTotalStake()
    {
        deal(0);
        CardTable t = table();
        // FIRE opens the bet menu (state 104); a tap that misses every button leaves the state at
        // 102.
        Phone.tap(100, Canvas.FIRE);
        assertEquals("a tap off the buttons chooses nothing", 102, GameBase.clientState);
        Phone.key(Canvas.FIRE);
        assertEquals(104, GameBase.clientState);
        Phone.key(Canvas.FIRE);
        assertEquals("+1", 1, t.betAmount);
        Phone.key(Canvas.RIGHT);
        Phone.key(Canvas.FIRE);
        assertEquals("+10", 11, t.betAmount);
        Phone.key(Canvas.FIRE);
        // A second +10 is clamped: 1 + 10 + 10 = 21 exceeds the cap of 12, which is the round-1
        // ceiling of 16 less the ante of 4 already paid.
        assertEquals("at most 16 in round 1, 4 of it paid", 12, t.betAmount);
        Phone.key(Canvas.RIGHT);
        Phone.key(Canvas.FIRE);
        assertEquals("min", 0, t.betAmount);
        Phone.key(Canvas.RIGHT);
        Phone.key(Canvas.FIRE);
        // Confirming with a bet of 0 shows this popup and sends nothing.
        assertEquals("请加注!", t.popupText);
        assertEquals("", Phone.sent());
        Phone.key(Canvas.RIGHT);
        Phone.key(Canvas.FIRE);
        assertEquals("back", 102, GameBase.clientState);
        Phone.key(Canvas.FIRE);
        Phone.key(Canvas.RIGHT);
        Phone.key(Canvas.FIRE);
        Phone.key(Canvas.DOWN);
        Phone.key(Canvas.FIRE);
        // The reopened menu adds 10, and the message carries the total stake, 10 + 4 = 14, rather
        // than the 10 added.
        assertEquals("601&t=1&v=14", Phone.sent());
        // Once its action is sent, the player holds no turn until the server answers.
        assertEquals(-1, GameBase.currentTurn);
    }

    @Test
    public void otherSeatsRaiseFoldAndLeaveMoveTheTurn()
    {
        deal(1);
        CardTable t = table();
        act(1, 1, 8, "1", "");
        assertEquals(8, t.currentBet);
        assertEquals(92, t.canUseCoins[1]);
        // The popup shows the 4 coins that take seat 1 from its stake of 4 to 8.
        assertEquals("4", t.popupText);
        assertEquals(2, GameBase.currentTurn);
        act(2, 3, 4, "1", "");
        // t=3 folds (status 105) and t=4 leaves (status 106); a seat that leaves has its uid set
        // to "-2".
        assertEquals(105, CardTable.seatStatus[2]);
        assertEquals(3, GameBase.currentTurn);
        act(3, 4, 4, "1", "");
        assertEquals("逃跑", t.popupText);
        assertEquals(106, CardTable.seatStatus[3]);
        assertEquals("-2", GameBase.seatUserIds[3]);
        assertEquals(0, GameBase.currentTurn);
        assertEquals(102, GameBase.clientState);
        act(1, 4, 8, "1", "");
        assertEquals("a seat that leaves out of turn keeps the turn where it is", 0, GameBase.currentTurn);
        // No seats string this time, so seat 3 stays empty and pays no ante.
        deal(0, "");
        assertEquals("the seat left empty has no stake in the next hand", 0, t.usedCoins[3]);
    }

    @Test
    public void newRoundDealsOneCardToSeatsStillInAndDealerOpens()
    {
        deal(1);
        CardTable t = table();
        act(1, 1, 8, "1", "");
        act(2, 3, 4, "1", "");
        act(3, 0, 8, "1", "");
        // "lun=2" opens round 2, and PaiList holds one new card per seat, with 0 for seat 2, which
        // folded and gets none.
        act(0, 0, 8, "2", "8;21;0;47");
        assertEquals(2, t.round);
        assertEquals(3, t.hands[0].size());
        assertEquals(3, t.hands[1].size());
        assertEquals(2, t.hands[2].size());
        assertEquals(3, t.hands[3].size());
        assertEquals(8, t.usedCoins[0]);
        // The new round opens with the dealer, seat 1.
        assertEquals(1, GameBase.currentTurn);
        assertEquals(102, CardTable.seatStatus[1]);
    }

    @Test
    public void handEndShowsEveryCardAndAnyKeyIsReady()
    {
        deal(3);
        CardTable t = table();
        // isStageEnd=1 ends the hand, isWin names seat 2, and PaiList reveals every seat's cards.
        GameBase.handleResponse("601&idx=3&t=3&v=4&isStageEnd=1&zhuang=3&lun=1&PaiList=6;7;19;20;32;33;45;46&isWin=2&vr=7");
        assertTrue(t.gameOver);
        assertEquals(2, CardTable.winnerIndex);
        assertTrue(GameBase.syncPaused);
        for (int i = 0; i < 4; i++)
            assertEquals(2, t.hands[i].size());
        Phone.key(Canvas.LEFT);
        // Any key, LEFT here, leaves the finished hand and asks for the next one with "600".
        assertEquals(-2, GameBase.clientState);
        assertEquals("600", Phone.sent());
        assertFalse("the waiting table's paint is over", t.painting);
    }

    @Test
    public void fullStateRestoresTheHand()
    {
        GameBase.handleResponse("25&myTurn=0&ZhuangJia_Idx=2&CurwhosTurn=0&CurClientState=101&ChuPaiMaxDelay=30"
            + "&CurwhosTurnUseTime=12&CurrentLun=3&CurrCoin=20&Used0=12&Used1=20&Used2=20&Used3=4&CanUse0=88&CanUse1=80"
            + "&CanUse2=80&CanUse3=96&Status0=102&Status1=101&Status2=101&Status3=105"
            + "&PaiList=6;7;8;9;19;20;21;22;32;33;34;35;45;46;0;0&vr=9");
        CardTable t = table();
        assertEquals(3, t.round);
        assertEquals(4, t.hands[0].size());
        // Seat 3's "45;46;0;0" gives two cards; each 0 stands for a card the seat does not hold.
        assertEquals(2, t.hands[3].size());
        assertEquals(20, t.currentBet);
        assertEquals(80, t.canUseCoins[1]);
        assertEquals(105, CardTable.seatStatus[3]);
        // 30 s of ChuPaiMaxDelay less 12 s already used leaves 18, or 17 if the clock ticks once
        // before the check.
        assertTrue(GameBase.timeLeft == 18 || GameBase.timeLeft == 17);
        assertEquals(102, GameBase.clientState);
        // Round 3 adds option 2, all-in.
        assertEquals("all-in from round 3", "0123", options());
        // The sync version comes from vr=9 in the full-state message.
        assertEquals(9, t.getSyncVersion());
        assertFalse(GameBase.syncPaused);
    }

    @Test
    public void timeoutFoldsOnThePlayersTurn()
    {
        deal(0);
        GameBase.timeLeft = 2;
        // With 2 s left, the clock runs out on the player's turn and sends a fold (t=3) with no v.
        Phone.waitFor("the fold at 0", () -> table().actionSent);
        assertEquals("601&t=3", Phone.sent());
        assertEquals("不要了", table().popupText);
    }

    @Test
    public void pendingCoinsArePotWhileAnotherSeatIsSlow()
    {
        deal(1);
        assertEquals("no time has passed", 0, table().getPendingCoins());
        // Winds the clock back 10 s on seat 1's turn, so coins are counted as pending.
        GameBase.timeLeft = table().lastTimeLeft - 10;
        assertEquals(16, table().getPendingCoins());
        GameBase.currentTurn = 0;
        assertEquals("the player's own turn", 0, table().getPendingCoins());
    }
}

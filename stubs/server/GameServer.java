/*
 * Stand-in for the game server, which is not rebuilt here: a plain server on port 84 that speaks
 * the client's protocol (writeUTF / readUTF frames, commands joined with '|') only as far as lets
 * the MIDlet's code run. Accounts live in memory, there is one table of four seats, and a bot
 * plays every seat that no client holds. It is not the real game server.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class GameServer
{
    public static final int PORT = 84;
    static final int SEATS = 4;
    static final int MAX_DELAY = 30;

    static final class Account
    {
        String uid;
        String name;
        String pwd;
        int coins = 1000;
        int img;
    }

    /** A client that holds a seat; it keeps the seat across connections until it leaves ("10"). */
    static final class Player
    {
        Account account;
        int seat;
        int lastSentVr = -1;
        LinkedList<String> queue = new LinkedList<String>();
    }

    static final class Hand
    {
        Account accounts[] = new Account[SEATS];
        Player players[] = new Player[SEATS];
        int canUse[] = new int[SEATS];
        int used[] = new int[SEATS];
        int status[] = new int[SEATS];
        boolean acted[] = new boolean[SEATS];
        int cards[][] = new int[SEATS][5];
        int cardCount[] = new int[SEATS];
        List<Integer> deck = new ArrayList<Integer>();
        int zhuang;
        int turn;
        int lun = 1;
        int bet = 4;
        long turnStart = System.currentTimeMillis();
    }

    final Map<String, Account> accounts = new HashMap<String, Account>();
    final Player holders[] = new Player[SEATS];
    final Account bots[] = new Account[SEATS];
    final List<Socket> sockets = new ArrayList<Socket>();
    int nextUid = 10001;
    int dealer = -1;
    int vr = 0;
    Hand hand;
    ServerSocket listener;

    public GameServer()
    {
        for (int s = 0; s < SEATS; s++)
        {
            bots[s] = new Account();
            bots[s].uid = String.valueOf(900 + s);
            bots[s].name = "电脑" + (s + 1);
            bots[s].img = s + 1;
        }
    }

    public static void main(String args[]) throws IOException
    {
        new GameServer().start();
        System.out.println("Stand-in game server listening on port " + PORT);
    }

    /** Listens on port 84; the accounts, seats and hand outlive a stop() and start(). */
    public synchronized void start() throws IOException
    {
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(PORT));
        listener = server;
        new Thread()
        {
            public void run()
            {
                try
                {
                    while (true)
                        serve(server.accept());
                }
                catch (IOException closed)
                {
                }
            }
        }.start();
    }

    /** Closes the port and every connection. */
    public synchronized void stop() throws IOException
    {
        listener.close();
        for (Socket socket : sockets)
            socket.close();
        sockets.clear();
    }

    synchronized void serve(final Socket socket)
    {
        sockets.add(socket);
        new Thread()
        {
            public void run()
            {
                Player player[] = new Player[1];
                try
                {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    while (true)
                    {
                        String frame = in.readUTF();
                        String reply = answer(frame, player);
                        if (reply != null)
                        {
                            out.writeUTF(reply);
                            out.flush();
                        }
                    }
                }
                catch (IOException closed)
                {
                }
                try
                {
                    socket.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }.start();
    }

    /** Handles each command of a frame; returns the one answer, or null for a frame of "10". */
    synchronized String answer(String frame, Player player[])
    {
        String reply = null;
        for (String command : frame.split("\\|"))
        {
            String direct = handle(command, player);
            if (direct != null)
                reply = direct;
        }
        if (frame.equals("10"))
            return null;
        Player p = player[0];
        if (reply == null && p != null)
            reply = p.queue.poll();
        if (reply == null)
            reply = "8";
        if (p != null && reply.indexOf("&vr=") >= 0)
            p.lastSentVr = Integer.parseInt(param(reply, "vr"));
        return reply;
    }

    String handle(String command, Player player[])
    {
        Player p = player[0];
        int code = Integer.parseInt(command.split("&")[0]);
        switch (code)
        {
        case 0:
            return "0";
        case 1:
            return register(param(command, "uname"), param(command, "pwd"));
        case 2:
            Account a = accounts.get(param(command, "uid"));
            if (a == null || !a.pwd.equals(param(command, "pwd")))
                return "2&ret=1&msg=帐号或密码错误！";
            return "2&ret=0&uid=" + a.uid + "&uname=" + a.name + "&gameid=1&limit=0&uiv=1";
        case 27:
            player[0] = join(param(command, "uid"), param(command, "uname"), param(command, "imgidx"));
            return player[0] == null ? "8" : "27&myTurn=" + player[0].seat + seats();
        case 600:
            if (p == null)
                return null;
            if (hand == null)
                startHand();
            else if (inHand(p))
                p.queue.add(fullState(p));
            return null;
        case 601:
            if (inHand(p) && hand.turn == p.seat)
            {
                String v = param(command, "v");
                act(p.seat, Integer.parseInt(param(command, "t")), v.length() == 0 ? 0 : Integer.parseInt(v));
                runBots();
            }
            return null;
        case 8:
            String sent = param(command, "vr");
            if (sent.length() > 0 && inHand(p) && Integer.parseInt(sent) != p.lastSentVr)
            {
                p.queue.clear();
                return fullState(p);
            }
            return null;
        case 10:
            if (p == null)
                return null;
            if (inHand(p))
            {
                act(p.seat, 4, 0);
                runBots();
            }
            holders[p.seat] = null;
            player[0] = null;
            return null;
        }
        return null;
    }

    String register(String name, String pwd)
    {
        if (name.length() == 0 || pwd.length() == 0)
            return "1&ret=1&msg=用户名和密码不能为空！";
        Account a = new Account();
        a.uid = String.valueOf(nextUid++);
        a.name = name;
        a.pwd = pwd;
        accounts.put(a.uid, a);
        return "1&ret=0&uid=" + a.uid + "&uname=" + name;
    }

    /** The seat this uid holds, else the lowest seat that no client holds. */
    Player join(String uid, String name, String img)
    {
        for (Player p : holders)
            if (p != null && p.account.uid.equals(uid))
                return p;
        for (int s = 0; s < SEATS; s++)
            if (holders[s] == null)
            {
                Account a = accounts.get(uid);
                if (a == null)
                {
                    a = new Account();
                    a.uid = uid;
                    a.name = name;
                    a.pwd = "";
                    accounts.put(uid, a);
                }
                a.img = img.length() == 0 ? 0 : Integer.parseInt(img);
                Player p = new Player();
                p.account = a;
                p.seat = s;
                holders[s] = p;
                return p;
            }
        return null;
    }

    String seats()
    {
        StringBuilder sb = new StringBuilder();
        for (int s = 0; s < SEATS; s++)
        {
            Account a = holders[s] != null ? holders[s].account : bots[s];
            sb.append("&uid").append(s).append('=').append(a.uid).append("&name").append(s).append('=')
                .append(a.name).append("&img").append(s).append('=').append(a.img);
        }
        return sb.toString();
    }

    boolean inHand(Player p)
    {
        return p != null && hand != null && hand.players[p.seat] == p && hand.status[p.seat] != 106;
    }

    /** Bots in every seat no client holds, ante 4, two cards each; the next dealer acts first. */
    void startHand()
    {
        Hand h = new Hand();
        for (int suit = 0; suit < 4; suit++)
            for (int rank = 6; rank <= 12; rank++)
                h.deck.add(suit * 13 + rank);
        Collections.shuffle(h.deck);
        dealer = (dealer + 1) % SEATS;
        for (int s = 0; s < SEATS; s++)
        {
            h.players[s] = holders[s];
            h.accounts[s] = holders[s] != null ? holders[s].account : bots[s];
            h.canUse[s] = h.accounts[s].coins;
            h.status[s] = 101;
            pay(h, s, 4);
            deal(h, s);
            deal(h, s);
        }
        h.zhuang = h.turn = dealer;
        h.status[dealer] = 102;
        hand = h;
        vr++;
        StringBuilder sb = new StringBuilder();
        sb.append("&ZhuangJia_Idx=").append(dealer).append("&ChuPaiMaxDelay=").append(MAX_DELAY);
        for (int s = 0; s < SEATS; s++)
            sb.append("&CanUse").append(s).append('=').append(h.canUse[s]);
        sb.append("&PaiList=").append(cardList(h, 2)).append(seats()).append("&vr=").append(vr);
        for (Player p : h.players)
            if (p != null)
                p.queue.add("600&myTurn=" + p.seat + sb);
        runBots();
    }

    void deal(Hand h, int s)
    {
        h.cards[s][h.cardCount[s]++] = h.deck.remove(h.deck.size() - 1);
    }

    void pay(Hand h, int s, int amount)
    {
        h.used[s] += amount;
        h.accounts[s].coins -= amount;
    }

    /** count cards a seat, grouped by seat, "0" for a card the seat does not hold. */
    static String cardList(Hand h, int count)
    {
        StringBuilder sb = new StringBuilder();
        for (int s = 0; s < SEATS; s++)
            for (int i = 0; i < count; i++)
                sb.append(sb.length() > 0 ? ";" : "").append(i < h.cardCount[s] ? h.cards[s][i] : 0);
        return sb.toString();
    }

    static boolean isIn(Hand h, int s)
    {
        return h.status[s] >= 101 && h.status[s] <= 103;
    }

    /** The turn passes as the client's CardTable.nextActivePlayer passes it. */
    static int nextActive(Hand h, int start)
    {
        for (int i = 1; i < SEATS; i++)
            if (isIn(h, (start + i) % SEATS))
                return (start + i) % SEATS;
        return start;
    }

    /** t: 0 call, 1 raise to v, 2 all-in, 3 fold, 4 left. */
    void act(int s, int t, int v)
    {
        Hand h = hand;
        if (t == 0)
            pay(h, s, h.bet - h.used[s]);
        else if (t == 1 || t == 2)
        {
            int total = t == 2 ? 54 : v;
            pay(h, s, total - h.used[s]);
            if (total > h.bet)
            {
                h.bet = total;
                Arrays.fill(h.acted, false);
            }
        }
        h.status[s] = t == 3 ? 105 : t == 4 ? 106 : 101;
        h.acted[s] = true;
        int in = 0;
        int winner = -1;
        boolean roundDone = true;
        for (int i = 0; i < SEATS; i++)
            if (isIn(h, i))
            {
                in++;
                winner = i;
                roundDone &= h.acted[i] && h.used[i] == h.bet;
            }
        boolean stageEnd = in == 1 || roundDone && h.lun == 4;
        String cards = "";
        if (stageEnd)
        {
            for (int i = 0; i < SEATS; i++)
                if (isIn(h, i) && rankSum(h, i) > rankSum(h, winner))
                    winner = i;
            for (int i = 0; i < SEATS; i++)
                h.accounts[winner].coins += h.used[i];
            cards = cardList(h, h.lun + 1);
            hand = null;
        }
        else if (h.turn == s)
        {
            if (roundDone)
            {
                h.lun++;
                Arrays.fill(h.acted, false);
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < SEATS; i++)
                {
                    if (isIn(h, i))
                        deal(h, i);
                    sb.append(i > 0 ? ";" : "").append(isIn(h, i) ? h.cards[i][h.lun] : 0);
                }
                cards = sb.toString();
                if (!isIn(h, h.zhuang))
                    h.zhuang = nextActive(h, h.zhuang);
                h.turn = h.zhuang;
            }
            else
                h.turn = nextActive(h, s);
            h.status[h.turn] = 102;
            h.turnStart = System.currentTimeMillis();
        }
        vr++;
        String msg = "601&idx=" + s + "&t=" + t + "&v=" + h.used[s] + "&isStageEnd=" + (stageEnd ? 1 : 0)
            + "&zhuang=" + h.zhuang + "&lun=" + h.lun + "&PaiList=" + cards + "&isWin=" + (stageEnd ? winner : -1)
            + "&vr=" + vr;
        for (int i = 0; i < SEATS; i++)
            if (h.players[i] != null && h.status[i] != 106)
                h.players[i].queue.add(msg);
    }

    static int rankSum(Hand h, int s)
    {
        int sum = 0;
        for (int i = 0; i < h.cardCount[s]; i++)
            sum += h.cards[s][i] % 13;
        return sum;
    }

    /** Bots act at once: open the round with a small raise under the ceiling, else call. */
    void runBots()
    {
        while (hand != null && hand.players[hand.turn] == null)
        {
            Hand h = hand;
            int ceiling = h.lun == 1 ? 16 : h.lun == 2 ? 29 : 54;
            boolean opening = true;
            for (boolean a : h.acted)
                opening &= !a;
            if (opening && h.bet < ceiling)
                act(h.turn, 1, Math.min(h.bet + 2, ceiling));
            else
                act(h.turn, 0, 0);
        }
    }

    /** The "25" message: the whole hand as seat p sees it. */
    String fullState(Player p)
    {
        Hand h = hand;
        StringBuilder sb = new StringBuilder("25&myTurn=").append(p.seat).append("&ZhuangJia_Idx=").append(h.zhuang)
            .append("&CurwhosTurn=").append(h.turn).append("&CurClientState=").append(h.status[p.seat])
            .append("&ChuPaiMaxDelay=").append(MAX_DELAY).append("&CurwhosTurnUseTime=")
            .append((System.currentTimeMillis() - h.turnStart) / 1000).append("&CurrentLun=").append(h.lun)
            .append("&CurrCoin=").append(h.bet);
        for (int s = 0; s < SEATS; s++)
            sb.append("&Used").append(s).append('=').append(h.used[s]);
        for (int s = 0; s < SEATS; s++)
            sb.append("&CanUse").append(s).append('=').append(h.accounts[s].coins);
        for (int s = 0; s < SEATS; s++)
            sb.append("&Status").append(s).append('=').append(h.status[s]);
        return sb.append("&PaiList=").append(cardList(h, h.lun + 1)).append("&vr=").append(vr).toString();
    }

    static String param(String command, String key)
    {
        int i = command.indexOf("&" + key + "=");
        if (i < 0)
            return "";
        int start = i + key.length() + 2;
        int end = command.indexOf('&', start);
        return command.substring(start, end < 0 ? command.length() : end);
    }
}

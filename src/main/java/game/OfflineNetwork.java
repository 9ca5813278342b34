/*
 * Every connect shows the same message whatever its type; sends and flushes are dropped, isClosed
 * always reports true and the elapsed text is empty, so the connect view adds nothing to the
 * status.
 */
package game;

/**
 * The network of cmwap mode, where the phone has no socket: no connection is made and nothing
 * is sent; connecting tells the player that the game cannot be played in this mode.
 */
public final class OfflineNetwork
    implements NetworkClient
{
    public final void connect(int type, String command, String args[])
    {
        GameBase.showMessage("无法连接", "cmwap方式不能连接游戏服务器，请改用socket方式！");
    }

    public final void sendMessage(String s)
    {
    }

    public final void flushBuffer()
    {
    }

    public final boolean isClosed()
    {
        return true;
    }

    public final String getElapsedText()
    {
        return "";
    }

    public final void run()
    {
    }
}

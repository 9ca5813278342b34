/*
 * What the game needs from a connection: connect by type with an optional command or arguments,
 * send, flush, a closed check and elapsed text.
 */
package game;

/**
 * The connection to the game server as the game uses it: NetworkConnection over a socket, or
 * OfflineNetwork when the phone has no socket (cmwap).
 */
public interface NetworkClient
    extends Runnable
{
    public void connect(int type, String command, String args[]);

    public void sendMessage(String s);

    public void flushBuffer();

    public boolean isClosed();

    public String getElapsedText();
}

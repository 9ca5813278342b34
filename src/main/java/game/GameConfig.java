/*
 * Mutable connection settings read by other code; getServerUrl builds a socket URL from host on
 * the fixed port 84.
 */
package game;

public final class GameConfig
{
    public static int seatCount = 4;
    /** Milliseconds between two heartbeats while the session is idle. */
    public static int heartbeatInterval = 1000;
    public static String host = "localhost";
    public static String partnerId = "0";

    public static final String getServerUrl()
    {
        return new StringBuffer().append("socket://").append(host).append(":84").toString();
    }
}

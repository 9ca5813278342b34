/*
 * A socket-based NetworkClient that runs on its own thread. connect records the login type,
 * command and arguments, then starts run. Types below 5 make one request and read one reply
 * through buildRequest. Type 5 and above log in with buildLoginRequest, then loop every 100 ms:
 * send queued commands joined by '|', send a heartbeat when idle, and pass each reply to
 * GameBase.handleResponse. Other threads queue commands with sendMessage and stop the loop with
 * flushBuffer or waitForStop. The flags closed, flushing, needReconnect and MainMidlet.paused
 * steer the loop, and progress is published through GameBase.connectState and statusText.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class NetworkConnection
    implements NetworkClient
{
    /**
     * For types above 1, a non-null value is sent as the request in place of the built "2&..."
     * login string.
     */
    String pendingCommand;
    String[] loginArgs;
    int loginType;
    private StreamConnection connection;
    boolean closed;
    /**
     * Set when a session send fails outside a flush. The next login then sends prior=1 and keeps
     * the queued buffer, and run ends by showing the reconnect status.
     */
    boolean needReconnect;
    Thread thread;
    /**
     * Once set, sendMessage drops new messages, and the loop ends 3 seconds after
     * lastActivityTime.
     */
    boolean flushing;
    /**
     * Appends and drains both lock this buffer, so the two threads never interleave on it.
     */
    StringBuffer sendBuffer;
    DataOutputStream outStream;
    DataInputStream inStream;
    /**
     * Adds up String lengths, that is characters, not encoded bytes.
     */
    long sentBytes;
    long receivedBytes;
    long startTime;
    long lastActivityTime;
    String lastResponse;
    /**
     * Time of the last send or heartbeat; it drives the heartbeat interval and the 40-second stale
     * check in sendMessage.
     */
    long lastSendTime;
    /**
     * URL of the open connection; null after closeStreams, which forces the next open to
     * reconnect.
     */
    String currentUrl;

    public NetworkConnection()
    {
        connection = null;
        closed = true;
        needReconnect = false;
        thread = null;
        sendBuffer = new StringBuffer(200);
        outStream = null;
        inStream = null;
        sentBytes = 0L;
        receivedBytes = 0L;
        startTime = 0L;
        lastActivityTime = 0L;
        lastResponse = null;
        lastSendTime = 0L;
        flushing = false;
        currentUrl = null;
        lastSendTime = System.currentTimeMillis();
    }

    /**
     * Counts whole seconds since startTime. Under 60 it shows seconds with one suffix; otherwise
     * it shows whole minutes with another, so 125 s gives "2" plus the minute suffix.
     */
    public final String getElapsedText()
    {
        long seconds = (System.currentTimeMillis() - startTime) / 1000L;
        if (seconds < 60L)
            return seconds + "\u79D2";
        return seconds / 60L + "\u5206\u949F";
    }

    public final boolean isClosed()
    {
        return closed;
    }

    /**
     * Marks the session closed, then yields until thread is cleared (by disconnect or a no-reply
     * send), the app pauses, or 3 seconds pass.
     */
    public final void waitForStop()
    {
        needReconnect = false;
        closed = true;
        long start = System.currentTimeMillis();
        for (;;)
        {
            if (MainMidlet.paused || thread == null || System.currentTimeMillis() - start >= 3000L)
                break;
            Thread.yield();
        }

        GameBase.connectState = 0;
    }
    
    /**
     * Stores state + 1, so -1 maps to 0, the same value waitForStop leaves, and 5 maps to 6.
     */
    final void setState(int state)
    {
    	GameBase.connectState = state + 1;
    	GameBase.requestRepaint();
    }

    /**
     * closed is cleared before the thread starts, so run's loop does not exit at once; if creating
     * or starting the thread throws, the session is disconnected.
     */
    public final void connect(int type, String command, String args[])
    {
        try
        {
            GameBase.currentView = GameBase.connectView;
            GameBase.statusText = null;
            setState(0);
            MainMidlet.display.setCurrent(MainMidlet.gameCanvas);
            loginType = type;
            pendingCommand = command;
            loginArgs = args;
            flushing = false;
            thread = new Thread(this);
            closed = false;
            thread.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            disconnect();
        }
    }

    public final void showStatus(String s)
    {
        if (startTime == 0L)
            startTime = System.currentTimeMillis();
        setState(5);
        GameBase.statusText = s;
    }

    public final void clearSendBuffer()
    {
        if (sendBuffer.length() > 0)
            sendBuffer.delete(0, sendBuffer.length());
    }

    /**
     * Appends with a '|' separator, so "a" then "b" go out together as "a|b". If the app is not
     * paused, gameState is at least -10 and nothing was sent for over 40 s, the link is treated as
     * stale: it is torn down, gameState becomes -300 and a reconnect status is shown.
     */
    public final void sendMessage(String s)
    {
    	if(s == null)return;
        if (flushing)
            return;
        synchronized (sendBuffer)
        {
            if (sendBuffer.length() > 0)
                sendBuffer.append('|');
            sendBuffer.append(s);
        }
        if(!MainMidlet.paused && GameBase.gameState >= -10 &&
            System.currentTimeMillis() - lastSendTime > 40000L)
        {
            disconnect();
            needReconnect = false;
            lastSendTime = System.currentTimeMillis();
            GameBase.gameState = -300;
            showStatus("\u6b63\u5728\u91cd\u8fde...");
        }
    }

    /**
     * Discards queued commands and sets flushing so new ones are ignored; waitForStop then sets
     * closed, so the loop exits on its next check.
     */
    public final void flushBuffer()
    {
        try
        {
            if (!closed)
            {
                clearSendBuffer();
                flushing = true;
                lastActivityTime = System.currentTimeMillis();
                waitForStop();
            }
        }
        catch (Exception ignored) { }
    }

    private void disconnect()
    {
        closed = true;
        closeStreams();
        thread = null;
    }

    public final void run()
    {
        // Types from 5 up keep a session loop; lower ones are a single login/register exchange
        if (loginType >= 5)
        {
            try
            {
                // connectState is 1 while logging in and becomes 0 once the session loop starts.
                setState(0);
                buildLoginRequest();
                setState(-1);
                while (!closed)
                {
                    // After a flush, the loop closes itself once 3 s have passed since flushBuffer
                    // ran.
                    if (flushing && System.currentTimeMillis() - lastActivityTime >= 3000L)
                        closed = true;
                    // Cleared every pass, so a reply is handled only in the pass that read it.
                    lastResponse = null;
                    if (!closed && !MainMidlet.paused && sendBuffer.length() > 0){
                    	try
                        {
	                        String commands;
	                        // Reading and clearing under one lock means a concurrent sendMessage
	                        // append cannot slip in between and be lost.
	                        synchronized (sendBuffer)
	                        {
	                            commands = sendBuffer.toString();
	                            clearSendBuffer();
	                        }
	                        sendCommand(commands);
	                        lastSendTime = System.currentTimeMillis();
                        }
                        catch (IOException e)
                        {
                        	disconnect();
                        	// A failure during a flush is an intended shutdown, not a reason to
                        	// reconnect.
                        	if(!flushing){
                        		 needReconnect = true;
                        	}
                        	closed = true;
                            e.printStackTrace();
                        }
                    }else if(!closed && !MainMidlet.paused && !flushing && System.currentTimeMillis() - lastSendTime >= GameConfig.heartbeatInterval){
                        try
                        {
                            // The heartbeat is "8", plus "&vr=" and the game's sync version when a
                            // game is active and sync is not paused.
                            String heartbeat = "8" + (GameBase.activeGame != null && !GameBase.syncPaused ? "&vr=" + GameBase.activeGame.getSyncVersion() : "");
                            sendRaw(heartbeat, false);
                            lastSendTime = System.currentTimeMillis();
                        }
                        catch (Exception e1)
                        {
                            disconnect();
                            needReconnect = true;
                            closed = true;
                            e1.printStackTrace();
                        }
                    }
                    // Handler exceptions are only printed, so one bad reply does not end the
                    // session.
                    if (!closed && !MainMidlet.paused && lastResponse != null && lastResponse.length() > 0)
	                    try
	                    {
	                        GameBase.handleResponse(lastResponse);
	                    }
	                    catch (Exception e)
	                    {
	                        e.printStackTrace();
	                    }
                    if(!closed){ 
                    	try
		                {
                    		Thread.sleep(100);
		                }
		                catch (Exception ignored)
		                {
		                }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                disconnect();
            }
            if (needReconnect)
                showStatus("\u6b63\u5728\u91cd\u8fde...");
            return;
        }
        try
        {
            // buildRequest both sends the request and returns the reply. closed is checked again
            // because waitForStop may have closed the session meanwhile.
            String s = buildRequest();
            if (closed)
                return;
            setState(3);
            if (closed)
                return;
            // For type 0 while gameState is -600, a success message is shown instead of handling
            // the reply.
            if (loginType == 0 && GameBase.gameState == -600)
                GameBase.showMessage("\u8fde\u63a5\u6210\u529f", "\u8fde\u63a5\u6210\u529f\uff01\u53ef\u4ee5\u6ce8\u518c\u6216\u767b\u5f55\u6e38\u620f\u4e86\uff01");
            else
                GameBase.handleResponse(s);
            setState(-1);
        }
        catch (Exception e)
        {
            // Any failure disconnects; only in state -600 is a failure message shown, with the
            // exception text appended.
            disconnect();
            if (GameBase.gameState == -600)
            {
                GameBase.showMessage("\u8fde\u63a5\u5931\u8d25", "\u8bf7\u68c0\u67e5\u8fde\u63a5\u8bbe\u7f6e\u6216\u7a0d\u540e\u518d\u8bd5!" + e.getMessage());
            }
        }
    }

    /**
     * Each close has its own try, so one failure does not skip the rest; clearing currentUrl makes
     * openOutput and sendSocketRequest reopen next time.
     */
    private void closeStreams()
    {
        currentUrl = null;
        try
        {
            if (inStream != null)
                inStream.close();
        }
        catch (Exception ignored){}
        inStream = null;
        try{
            if (outStream != null)
                outStream.close();
        }
        catch (Exception ignored){}
        outStream = null;
        try
        {
            if (connection != null)
                connection.close();
        }
        catch (Exception ignored){}
        connection = null;
    }

    /**
     * The input stream opens on the first read. serverMode 0 uses the local decoder; every other
     * mode uses DataInputStream.readUTF.
     */
    private String readResponse()
        throws IOException
    {
        if (inStream == null)
            inStream = connection.openDataInputStream();
        if (MainMidlet.serverMode == 0)
        {
            return readModifiedUtf(inStream);
        }
        else
        {
            return inStream.readUTF();
        }
    }

    /**
     * Reads a 2-byte unsigned length, then that many bytes, and decodes 1-, 2- and 3-byte
     * sequences. For example, 0xC3 0xA9 gives ((0x03 << 6) | 0x29) = 0xE9.
     */
    public static final String readModifiedUtf(DataInputStream stream)
        throws IOException
    {
        int length = stream.readUnsignedShort();
        StringBuffer buffer = new StringBuffer(length);
        byte[] bs = new byte[length];
        int pos = 0;
        int idx = 0;
        // Reads byte by byte; end of stream returns -1, which becomes 0xFF, and the decoder
        // rejects it.
        while (idx < length)
            bs[idx++] = (byte) stream.read();
        while (pos < length)
        {
            int c;
            byte b1;
            byte b2;
            switch ((c = bs[pos] & 0xff) >> 4)
            {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // 0xxxxxxx
                pos++;
                buffer.append((char) c);
                break;
            case 12:
            case 13:
                // 110x xxxx 10xx xxxx
                pos += 2;
                // A lead byte whose sequence would run past the declared length is rejected.
                if (pos > length)
                    throw new UTFDataFormatException();
                // The second byte must have the form 10xxxxxx.
                if (((b1 = bs[pos - 1]) & 0xc0) != 0x80)
                    throw new UTFDataFormatException();
                buffer.append((char) (((c & 0x1f) << 6) | (b1 & 0x3f)));
                break;
            case 14:
                // 1110 xxxx 10xx xxxx 10xx xxxx
                pos += 3;
                if (pos > length)
                    throw new UTFDataFormatException();
                b1 = bs[pos - 2];
                b2 = bs[pos - 1];
                if ((b1 & 0xc0) != 0x80 || (b2 & 0xc0) != 0x80)
                    throw new UTFDataFormatException();
                buffer.append((char) (((c & 0x0f) << 12) | ((b1 & 0x3f) << 6)
                                    | ((b2 & 0x3f) << 0)));
                break;
            // Classes 8 to 11 are stray continuation bytes, and 15 covers 4-byte leads and 0xFF.
            default:
                // 10xx xxxx, 1111 xxxx
                throw new UTFDataFormatException();
            }
        }
        return new String(buffer);
    }

    /**
     * Writes s with writeUTF unless it is null, then reads one reply. With noReply it ends the
     * session instead: it sets closed and clears thread so waitForStop returns at once. An
     * IOException is rethrown only when a reply was expected.
     */
    public final void sendRaw(String s, boolean noReply)
        throws IOException
    {
        try
        {
            if (s != null)
            {
                outStream.writeUTF(s);
                outStream.flush();
            }
            if (!noReply)
                lastResponse = readResponse();
            else
            {
                closed = true;
                lastResponse = null;
                thread = null;
            }
            if (s != null)
                sentBytes += s.length();
            if (lastResponse != null)
                receivedBytes += lastResponse.length();
        }
        catch (IOException e)
        {
        	e.printStackTrace();
            lastResponse = null;
            if (!noReply)
                throw e;
        }
    }

    /**
     * Only the exact string "10" is treated as the final no-reply command; a batch such as "10|x"
     * still waits for a reply.
     */
    private void sendCommand(String s)
        throws IOException
    {
        boolean noReply = "10".equals(s);
        sendRaw(s, noReply);
    }

    /**
     * Reopens when GameConfig's URL differs from the open one or no connection exists; otherwise
     * it reuses the connection and reopens only a missing output stream.
     */
    private void openOutput()
        throws IOException
    {
        String url;
        if (!(url = GameConfig.getServerUrl()).equals(currentUrl) || connection == null)
        {
            closeStreams();
            currentUrl = url;
            connection = (StreamConnection) Connector.open(currentUrl);
            outStream = connection.openDataOutputStream();
        }
        else
        if (outStream == null)
            outStream = connection.openDataOutputStream();
    }

    /**
     * Builds the "27&v=..." session login. When reconnecting, it sends prior=1 and keeps queued
     * commands so they go out after the login. A failed send is retried once on a fresh
     * connection. A reply not starting with "27" shows a failure message and closes the session.
     * An IOException closes everything, sets gameState to -600 and resets the session.
     */
    private void buildLoginRequest()
    {
        StringBuffer buffer = new StringBuffer(100);
        // append(int) writes the digits, so the request starts with "27".
        buffer.append(27);
        buffer.append("&v=" + MainMidlet.version);
        buffer.append("&ism=1");
        buffer.append("&gameid=");
        buffer.append(GameBase.gameId);
        buffer.append("&bishaiflag=");
        buffer.append(GameBase.matchFlag);
        buffer.append("&limit=");
        buffer.append(GameBase.limit);
        buffer.append("&prior=");
        buffer.append(needReconnect ? 1 : 0);
        buffer.append("&imgidx=");
        buffer.append(GameBase.imageIndex);
        buffer.append("&sex=" + (MainMidlet.isMale ? "0" : "1"));
        buffer.append("&uid=" + MainMidlet.userId + "&uiv=" + GameBase.userInfoVersion + "&uname=" + GameBase.userName);
        buffer.append("&m=" + (BaseCanvas.isSmsAllowed() ? 1 : 0));

        if (!needReconnect)
            clearSendBuffer();
        try
        {
            openOutput();
            try
            {
                sendRaw(buffer.toString(), false);
            }
            catch (Exception e)
            {
            	e.printStackTrace();
            	closeStreams();
            	openOutput();
            	sendRaw(buffer.toString(), false);
            }
            if(lastResponse!=null && lastResponse.startsWith("27")){
            	GameBase.handleResponse(lastResponse);
            }else{
                GameBase.showMessage("登录失败", "返回数据无效！" + lastResponse);
                closed = true;
            }
        }
        catch (IOException e)
        {
            closeStreams();
            closed = true;
            GameBase.gameState = -600;
            GameBase.resetSession();
            GameBase.showMessage("GPRS\u4E2D\u65AD", "\u8BF7\u91CD\u65B0\u767B\u5F55\uFF01");
        }
        // Cleared on every path, so only one login after a failure is marked as a reconnect.
        needReconnect = false;
    }

    /**
     * Uses GameConfig.host on fixed port 84 and reuses the connection while the URL matches.
     * inStream is nulled on a new connection so readResponse opens it from that connection. Any
     * failure closes everything and is rethrown as an IOException.
     */
    private String sendSocketRequest(String s)
        throws IOException
    {
        String url = "socket://" + GameConfig.host + ":84";
        try
        {
            if (!url.equals(currentUrl) || connection == null)
            {
                closeStreams();
                currentUrl = url;
                connection = (StreamConnection) Connector.open(currentUrl);
                outStream = connection.openDataOutputStream();
                inStream = null;
            }
            else
            if (outStream == null)
                outStream = connection.openDataOutputStream();
            outStream.writeUTF(s);
            outStream.flush();
            return readResponse();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            closeStreams();
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Type 1 builds a request from loginArgs[0] to [3], so it needs four elements. Types above 1
     * send pendingCommand if it is set, or else build "2&...", adding pid only for type 2. Types 0
     * and below send "0". A send failure becomes an IOException with a fixed message.
     */
    private String buildRequest()
        throws IOException
    {
    	String s = "0";
        if (loginType == 1)
        	s = new StringBuffer().append("1&uname=").append(loginArgs[0]).append("&pwd=")
            	.append(loginArgs[1]).append("&sex=")
            	.append(MainMidlet.isMale ? "0" : "1").append("&mobileno=")
        	.append(loginArgs[2]).append("&v=").append(MainMidlet.version).append("&ism=1")
        	.append("&imgidx=").append(GameBase.imageIndex).append("&ouid=").append(MainMidlet.userId).append("&opwd=")
        	.append(MainMidlet.userPassword).append("&re=").append(loginArgs[3]).toString();
        else if (loginType > 1 && (s = pendingCommand) == null)
			s = new StringBuffer().append("2&uid=").append(MainMidlet.userId).append("&v=")
				.append(MainMidlet.version).append("&pwd=").append(MainMidlet.userPassword)
				.append("&ism=1").append("&m=").append(BaseCanvas.isSmsAllowed() ? 1 : 0)
				.append("&imgidx=").append(GameBase.imageIndex).append("&proxy=")
				.append(MainMidlet.useProxy ? "1" : "0")
				.append(loginType == 2 ? "&pid=" + GameConfig.partnerId : "")
				.append("&sex=").append(MainMidlet.isMale ? "0" : "1").toString();
        try
        {
            return sendSocketRequest(s);
        }
        catch (Exception e)
        {
            closeStreams();
            e.printStackTrace();
        }
        throw new IOException("\u8FDE\u63A5\u5931\u8D25!");
    }

}

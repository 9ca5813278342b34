/*
 * Starts one MIDlet for the whole class with nothing listening on port 84, then checks the
 * failed-connection path and BaseCanvas's sound and SMS services. It also checks
 * NetworkConnection's frame reader. All tests share that MIDlet, so sound is turned back on in
 * finally.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.UTFDataFormatException;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The MIDlet started with no game server on port 84, and the phone's services. */
public class StartTest
{
    @BeforeClass
    public static void start()
    {
        Phone.start();
    }

    @Test
    public void noServerShowsConnectionFailureThenLoginForm()
    {
        // gameState is still -600 at start-up, so dismissing the failure message leads to the
        // login form.
        Phone.waitForMessage("连接失败");
        Phone.key(Canvas.FIRE);
        Phone.waitFor("the login form", Phone::showsLoginForm);
    }

    @Test
    public void soundReachesSpeakerUntilSilenced()
    {
        // Sound output is printed to System.out, where Phone.printed captures it; once sound is
        // off, nothing is printed.
        assertTrue(Phone.printed(() -> BaseCanvas.playSound(2)).contains("Sound: play 17 bytes"));
        BaseCanvas.setSoundEnabled(false);
        try
        {
            assertEquals("", Phone.printed(() -> BaseCanvas.playSound(2)));
        }
        finally
        {
            BaseCanvas.setSoundEnabled(true);
        }
    }

    @Test
    public void smsGoesOutThroughThePhone()
    {
        boolean sent[] = new boolean[1];
        String out = Phone.printed(() -> sent[0] = BaseCanvas.sendSms("hello", "10086"));
        assertTrue(sent[0]);
        assertTrue(out, out.contains("SMS to sms://10086: hello"));
    }

    @Test
    public void readModifiedUtfDecodesFrameAndRefusesBadByte() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // writeUTF writes a two-byte length followed by modified UTF-8, the same framing the
        // reader expects.
        new DataOutputStream(bytes).writeUTF("601&t=1 跟é");
        String frame = NetworkConnection.readModifiedUtf(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals("601&t=1 跟é", frame);
        try
        {
            // A length of 2, then 'a' and 0x85, a continuation byte with no lead byte, must be
            // refused.
            NetworkConnection.readModifiedUtf(new DataInputStream(new ByteArrayInputStream(new byte[] {0, 2, 'a', (byte) 0x85})));
            fail("a lone continuation byte was decoded");
        }
        catch (UTFDataFormatException expected)
        {
        }
        // With no cmwap in the description, the socket network is in use.
        assertFalse(BaseCanvas.network instanceof OfflineNetwork);
    }
}

/*
 * Writes a temporary descriptor whose description contains cmwap and starts the MIDlet with it.
 * The test then checks that the first connect shows 无法连接 and that the network chosen is
 * OfflineNetwork.
 */
package game;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/** A MIDlet-Description holding "cmwap": no socket, OfflineNetwork says the game cannot connect. */
public class CmwapTest
{
    @Test
    public void cmwapModeShowsOfflineMessage() throws Exception
    {
        File jad = File.createTempFile("cmwap", ".jad");
        jad.deleteOnExit();
        FileOutputStream out = new FileOutputStream(jad);
        out.write("MIDlet-Description: Show hand cmwap\n".getBytes("UTF-8"));
        out.close();
        Phone.start("--propertiesjad", jad.getPath());
        Phone.waitForMessage("无法连接");
        assertTrue(BaseCanvas.network instanceof OfflineNetwork);
    }
}

/*
 * Drives RfbProto directly over recordings built with Rec, to check the versions, security types
 * and refusal reasons of the handshake. The same recordings are then played through OrkMP to check
 * the three ways to a VNC password (PASSWORD, ENCPASSWORD, the password panel) and a
 * SocketFactory. handshake() makes the client's calls in the order the protocol needs, so each
 * recording must hold the server's bytes in that order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.applet.Applet;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.net.URI;

import org.junit.Test;

// The handshake as the recording holds it, and the ways to the recording and its password.
// Needs a display (CI: Xvfb at DISPLAY=:99).
public class RfbProtoTest
{
    static final int BLUE = 0x0000ff;

    // walks the handshake as OrkMP.connectAndAuthenticate does, then reads ServerInit
    static RfbProto handshake(Rec rec, String password) throws Exception
    {
        // The recording's file URL is read as the server's byte stream.
        RfbProto rfb = new RfbProto(rec.write(), new OrkMP(), false);
        rfb.readVersionMsg();
        rfb.writeVersionMsg();
        int auth = rfb.negotiateSecurity();
        // Security type 16 (Tight) brings capabilities, a tunnel choice and a second auth
        // negotiation before the real auth type is known.
        if (auth == 16)
        {
            rfb.initCapabilities();
            rfb.setupTunneling();
            auth = rfb.negotiateAuthenticationTight();
        }
        // Type 2 is VNC authentication and takes the password; any other type goes through
        // authenticateNone.
        if (auth == 2)
        {
            rfb.authenticateVNC(password);
        }
        else
        {
            rfb.authenticateNone();
        }
        rfb.readServerInit();
        return rfb;
    }

    static Rec init(Rec rec)
    {
        // A 20 x 10 ServerInit followed by an update header with no rectangles.
        return rec.serverInit(20, 10, 32, 24, 255, 255, 255, 16, 8, 0).update(0);
    }

    static void assertRefused(Rec rec, String reason) throws Exception
    {
        try
        {
            handshake(rec, "secret");
            // fail throws an AssertionError, which is not an Exception, so a handshake that passes
            // is not caught below.
            fail("not refused");
        }
        catch (Exception e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains(reason));
        }
    }

    @Test
    public void versionsAndSecurityTypes() throws Exception
    {
        // 3.3: the server names the type in a word
        RfbProto rfb = handshake(init(new Rec().str("RFB 003.003\n").u32(1)), null);
        // In 3.3 form the security type is a word, here 1 (None).
        assertEquals(3, rfb.clientMinor);
        assertEquals(20, rfb.framebufferWidth);
        assertEquals("test", rfb.desktopName);
        // a 3.8 server answered as 3.3 by its client
        assertEquals(3, handshake(init(new Rec().str("RFB 003.008\n").u32(1)), null).clientMinor);
        // 3.7: a list, and no SecurityResult after None
        rfb = handshake(init(new Rec().str("RFB 003.007\n").u8(2).u8(5).u8(1)), null);
        // The list holds types 5 and 1, and the client takes None.
        assertEquals(7, rfb.clientMinor);
        assertEquals(10, rfb.framebufferHeight);
        // 3.8 with the Tight type: a tunnel, VNC authentication, then ServerInit's capabilities
        Rec tight = new Rec().str("RFB 003.008\n").u8(2).u8(1).u8(16)
            .u32(1).u32(0).str("TGHTNOTUNNEL").u32(1).u32(2).str("STDVVNCAUTH_")
            .bytes(new byte[16]).u32(0)
            .serverInit(20, 10, 32, 24, 255, 255, 255, 16, 8, 0).u16(1).u16(0).u16(0).u16(0)
            .u32(0).str("TGHTCU_TEXT_").u8(3);
        // The 16 zero bytes are the challenge; the client's response is not in the recording.
        rfb = handshake(tight, "secret");
        assertTrue(rfb.protocolTightVNC);
        // The 3 after the capability lists is read as the next message type, ServerCutText in RFB.
        assertEquals(RfbProto.ServerCutText, rfb.readServerMessageType());
    }

    @Test
    public void refusalsThrowTheirReasons() throws Exception
    {
        // In 3.8 a list of zero types is followed by the length and text of the reason.
        assertRefused(new Rec().str("RFB 003.008\n").u8(0).u32(8).str("go away!"), "go away!");
        // In 3.3 a type word of 0 means failure, with the reason after it.
        assertRefused(new Rec().str("RFB 003.003\n").u32(0).u32(4).str("busy"), "busy");
        // SecurityResult 1 after VNC authentication fails, and its reason follows.
        assertRefused(new Rec().str("RFB 003.008\n").u8(1).u8(2).bytes(new byte[16]).u32(1).u32(12).str("bad password"),
            "bad password");
        // Type 30 is offered alone and the client supports none of the offered types.
        assertRefused(new Rec().str("RFB 003.008\n").u8(1).u8(30), "supported security type");
        assertRefused(new Rec().str("XYZ 003.008\n"), "not of an RFB session");
    }

    // a VNC-authenticated recording of one blue update
    static String vncAuthRecording() throws Exception
    {
        // A VNC challenge, SecurityResult 0 and an 8 x 8 ServerInit, then at 50 ms one blue
        // update.
        Rec rec = new Rec().str("RFB 003.008\n").u8(1).u8(2).bytes(new byte[16]).u32(0)
            .serverInit(8, 8, 32, 24, 255, 255, 255, 16, 8, 0).at(50).update(1).fill(0, 0, 8, 8, BLUE).at(100);
        return rec.write();
    }

    static boolean plays(OrkMP v) throws Exception
    {
        return Rec.waitFor(5000, () -> v.vc != null && v.vc.memImage != null && Rec.rgbAt(v, 7, 7) == BLUE);
    }

    @Test
    public void eachPasswordPathPlays() throws Exception
    {
        assertTrue(plays(Rec.start("HOST", "localhost", "FBSURL", vncAuthRecording(), "PASSWORD", "secret")));

        // ENCPASSWORD: the password encrypted with the fixed key, in hex
        byte[] pw = "secret\0\0".getBytes();
        // The 8-byte, NUL-padded password is encrypted in place, then written as two hex digits a
        // byte.
        new DesCipher(new byte[8]).encrypt(pw, 0, pw, 0);
        StringBuilder hex = new StringBuilder();
        for (byte b : pw)
        {
            hex.append(String.format("%02x", b));
        }
        OrkMP v = Rec.start("HOST", "localhost", "FBSURL", vncAuthRecording(), "ENCPASSWORD", hex.toString());
        // The decoded password keeps its NUL padding after "secret".
        assertTrue(v.passwordParam.startsWith("secret"));
        assertTrue(plays(v));

        // neither: the password panel asks, and Enter in its field goes on
        OrkMP asked = Rec.start("HOST", "localhost", "FBSURL", vncAuthRecording());
        assertTrue(Rec.waitFor(5000, () -> OrkMPPageTest.find(asked.vncContainer, AuthPanel.class) != null));
        AuthPanel panel = OrkMPPageTest.find(asked.vncContainer, AuthPanel.class);
        // Text and Enter are applied on the event thread, the ActionEvent standing for Enter.
        EventQueue.invokeAndWait(() ->
        {
            panel.passwordField.setText("secret");
            panel.passwordField.dispatchEvent(new ActionEvent(panel.passwordField, ActionEvent.ACTION_PERFORMED, ""));
        });
        assertTrue(plays(asked));
    }

    public static class Factory implements SocketFactory
    {
        /**
         * Static, so it counts across every test in the run.
         */
        static int sockets = 0;

        public Socket createSocket(String urlPath, int debugLevel, Applet applet)
        {
            // Only the String[] overload opens the recording.
            return null;
        }

        // serves "rec:" followed by a file path
        public Socket createSocket(String urlPath, int debugLevel, String[] args)
        {
            sockets++;
            // An unconnected Socket whose input stream opens the file named after "rec:" (4
            // characters), from its start on each call.
            return new Socket()
            {
                public InputStream getInputStream() throws java.io.IOException
                {
                    return new FileInputStream(urlPath.substring(4));
                }
            };
        }
    }

    @Test
    public void socketFactoryServesTheRecording() throws Exception
    {
        String path = new File(new URI(vncAuthRecording())).getPath();
        // The factory is named by the nested class's binary name.
        OrkMP v = Rec.start("HOST", "localhost", "FBSURL", "rec:" + path, "PASSWORD", "secret",
            "SocketFactory", "RfbProtoTest$Factory");
        assertTrue(plays(v));
        // The recording was opened through the factory at least twice.
        assertTrue(Factory.sockets >= 2);
    }
}

/*
 * Drives a running OrkMP through its controls and page parameters, checking the time offset, the
 * sound position and the drawn colour after each action. Recordings from rec change a 4 x 4
 * desktop's colour at set times, so the colour at 0, 0 tells which part is showing. start waits
 * for the first picture. Playback runs in real time, so assertTime compares times within 300 ms.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JTextField;

import org.junit.Test;

// The viewer's controls through OrkMP as it joins the parts. Needs a display and the sound
// stand-in (CI: Xvfb at DISPLAY=:99, stubs/sound-stand-in.sh).
public class OrkMPControlsTest
{
    static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff;

    // first, green from 2 s, blue from 4 s, to the end at 10 s
    static String rec(int first) throws Exception
    {
        // write returns the file's URI as a string, used as FBSURL and later as a path to
        // overwrite.
        return Rec.of(4, 4).update(1).fill(0, 0, 4, 4, first).at(2000).update(1).fill(0, 0, 4, 4, GREEN)
            .at(4000).update(1).fill(0, 0, 4, 4, BLUE).at(10000).update(0).write();
    }

    static OrkMP start(String... args) throws Exception
    {
        OrkMP v = Rec.start(args);
        // A nonzero pixel means the first fill has been drawn.
        assertTrue("no picture", Rec.waitFor(5000, () -> v.vc != null && v.vc.memImage != null && Rec.rgbAt(v, 0, 0) != 0));
        return v;
    }

    static void assertTime(String what, long expected, OrkMP v)
    {
        long t = v.getCurrTimeOffsetInMSec();
        assertTrue(what + ": " + t + ", expected about " + expected, Math.abs(t - expected) <= 300);
    }

    // silence, 8 kHz, 16 bit, mono
    static String wav(int ms) throws Exception
    {
        File f = File.createTempFile("ork", ".wav");
        f.deleteOnExit();
        // 8000 frames a second of 2 bytes each is 16 bytes and 8 frames per millisecond.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[ms * 16]),
            new AudioFormat(8000, 16, 1, true, false), ms * 8), AudioFileFormat.Type.WAVE, f);
        return f.toURI().toString();
    }

    @Test
    public void pauseQuickMovesStopAndARewindFromTheCache() throws Exception
    {
        String url = rec(RED);
        OrkMP v = start("HOST", "localhost", "FBSURL", url, "AUDIOURL", wav(10000), "CACHE", "Yes",
            "QUICK_REWIND_SECS", "-2", "QUICK_ADVANCE_SECS", "3");
        assertEquals("play, pause, stop, quick ones", 5, v.audioButtonPanel.getComponentCount());
        assertTrue("no sound", Rec.waitFor(2000, () -> v.audioPlayer.positionMSec > 0));
        v.pause();
        Thread.sleep(200);
        long t = v.getCurrTimeOffsetInMSec(), sound = v.audioPlayer.positionMSec;
        int rgb = Rec.rgbAt(v, 0, 0);
        Thread.sleep(500);
        // Over 500 ms of pause, the offset, the sound and the picture all hold still.
        assertEquals(t, v.getCurrTimeOffsetInMSec());
        assertEquals(sound, v.audioPlayer.positionMSec);
        assertEquals(rgb, Rec.rgbAt(v, 0, 0));
        // Advancing by 3 s while paused moves the offset but leaves the player paused, and the
        // desktop's clock follows.
        v.quickRewindAdvance(v.quickAdvanceSecs);
        assertTime("advanced while paused", t + 3000, v);
        assertTrue(v.paused);
        assertEquals("the desktop's clock", v.getCurrTimeOffsetInMSec(), v.rfb.clockMs(), 300);
        v.play();
        // The rewind of -2 s lands at t + 3000 - 2000 = t + 1000; half a second of play then gives
        // t + 1500.
        v.quickRewindAdvance(v.quickRewindSecs);
        assertTime("rewound while playing", t + 1000, v);
        Thread.sleep(500);
        assertTime("played on after the rewind", t + 1500, v);
        // the file changes; a rewind reads the recording kept in memory
        Files.copy(Paths.get(new URI(rec(BLUE))), Paths.get(new URI(url)), StandardCopyOption.REPLACE_EXISTING);
        // Stop puts both the offset and the slider back to 0.
        v.stop();
        assertEquals(0, v.getCurrTimeOffsetInMSec());
        assertEquals(0, v.sliderPanel.fbsTracker.getValue());
        assertTrue(v.rfb.cache.IsCached(url));
        v.play();
        Thread.sleep(500);
        // Red, not the new file's blue, at 500 ms, well before the green at 2 s.
        assertEquals(RED, Rec.rgbAt(v, 0, 0));
        v.destroy();
    }

    @Test
    public void tagButtonsStepWithinTheTagsAndTheSliderSeeks() throws Exception
    {
        // The tags are given out of order; the checks show them sorted by time, with 2500 ms as
        // tag 1 and 4500 ms as tag 2.
        OrkMP v = start("HOST", "localhost", "FBSURL", rec(RED), "TAGS", "b,two,4500,2;a,one,2500");
        SliderPanel p = v.sliderPanel;
        // The slider counts 10 per millisecond here, so the 2500 ms tag is marked at 25000 and a
        // value of 10000 is 1000 ms.
        assertTrue("tag marks", p.fbsTracker.getPaintLabels() && p.labelTable.containsKey(25000));
        // next_tag from the last tag stays on it, just as previous_tag from the first does below.
        v.gotoTag("last_tag");
        v.gotoTag("next_tag");
        assertEquals(2, v.currentTag);
        assertTime("last tag", 4500, v);
        assertEquals(BLUE, Rec.rgbAt(v, 0, 0));
        v.gotoTag("first_tag");
        v.gotoTag("previous_tag");
        assertEquals(1, v.currentTag);
        assertTime("first tag", 2500, v);
        assertEquals(GREEN, Rec.rgbAt(v, 0, 0));
        v.playCurrentTag();
        Thread.sleep(500);
        assertTime("playing the current tag", 2850, v);
        // a drag: values while adjusting, then one seek on release
        p.fbsTracker.setValueIsAdjusting(true);
        p.fbsTracker.setValue(10000);
        p.fbsTracker.setValueIsAdjusting(false);
        assertTime("dragged to a tenth", 1000, v);
        assertTrue(Rec.waitFor(500, () -> Rec.rgbAt(v, 0, 0) == RED));
        v.destroy();
    }

    @Test
    public void startsAtTheOffsetCountsDownAndStopsAtTheEnd() throws Exception
    {
        String url = Rec.of(4, 4).update(1).fill(0, 0, 4, 4, RED).at(1000).update(1).fill(0, 0, 4, 4, GREEN)
            .at(3000).update(0).write();
        OrkMP v = start("HOST", "localhost", "FBSURL", url, "TIMEOFFSETSEC", "1", "TIMECOUNTDOWN", "Yes");
        // Green within 300 ms shows that play began at the 1 s offset, not at 0.
        assertTrue("not started at 1 s", Rec.waitFor(300, () -> Rec.rgbAt(v, 0, 0) == GREEN));
        assertTrue(v.getCurrTimeOffsetInMSec() >= 1000);
        JTextField current = (JTextField) v.sliderPanel.getComponent(0);
        // The wait's result is ignored; the assertion after it reports the actual text.
        Rec.waitFor(500, () -> current.getText().equals("00:01"));
        assertEquals("00:01", current.getText());
        // At the end of the 3 s recording, the player pauses itself and returns to the start.
        assertTrue("no stop at the end", Rec.waitFor(3000, () -> v.paused));
        Thread.sleep(300);
        assertEquals(0, v.getCurrTimeOffsetInMSec());
        assertEquals(0, v.sliderPanel.fbsTracker.getValue());
        // Back at 0, the field reads the full 3 s.
        assertEquals("00:03", current.getText());
        v.destroy();
    }

    @Test
    public void layoutColoursSizeAndClosing() throws Exception
    {
        String url = rec(RED);
        // Without player controls there is no slider or button panel, yet tag navigation still
        // seeks.
        OrkMP v1 = start("HOST", "localhost", "FBSURL", url, "SHOWPLAYERCONTROLS", "No", "TAGS", "a,one,2500");
        assertNull(v1.sliderPanel);
        assertNull(v1.audioButtonPanel);
        v1.gotoTag("next_tag");
        assertTrue(Rec.waitFor(300, () -> Rec.rgbAt(v1, 0, 0) == GREEN));
        v1.destroy();
        // MINIAPP gives a 260-wide slider and a grey background; with no quick rewind or advance
        // settings, only three buttons remain.
        OrkMP v = start("HOST", "localhost", "FBSURL", url, "SHOWPLAYERTAGCONTROLS", "No", "MINIAPP", "Yes");
        assertEquals(0, v.tagsButtonPanel.getComponentCount());
        assertEquals("no quick buttons", 3, v.audioButtonPanel.getComponentCount());
        assertEquals(260, v.sliderPanel.getSliderWidth());
        assertEquals(new Color(0xCCCACA), v.sliderPanel.getBgColor());
        v.destroy();
        // Colours are accepted both in hex form and by name.
        v = start("HOST", "localhost", "FBSURL", url, "BGCOLOR", "#336699", "FGCOLOR", "white",
            "WIDTH", "700", "HEIGHT", "500", "RESIZABLE", "Yes");
        assertEquals(new Color(0x336699), v.sliderPanel.getBgColor());
        assertEquals(Color.WHITE, v.audioButtonPanel.getFgColor());
        assertEquals(700, v.appletWidth);
        assertEquals(500, v.appletHeight);
        // 4 x 4 pixels in 45 x 90 less the controls' 5 x 50: 1000 %
        v.resizeApplet(45, 90);
        assertEquals(40, v.vc.scaledWidth);
        assertEquals(40, v.vc.getWidth());
        // closing the window, as in a page (on its own the player would exit)
        v.inAnApplet = true;
        v.windowClosing(null);
        assertTrue(v.rfb.closed());
        assertTrue(!v.vncFrame.isVisible());
    }
}

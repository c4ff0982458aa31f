/*
 * Drives OrkPlayerApplet directly on short u-law WAV files of silence. It checks the millisecond
 * position through play, pause, seek and stop, the duration read from a file, and the line gain
 * set by the volume control. The last test runs it inside OrkMP with sound and no recording.
 * Positions are compared with the wall clock within a tolerance, since playback runs in real time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.FloatControl;

import org.junit.Test;

// Needs the sound stand-in (stubs/sound-stand-in.sh) and, as OrkMP is an Applet, a display
// (CI: Xvfb at DISPLAY=:99).
public class OrkPlayerAppletTest
{
    /**
     * A new player for each test, as JUnit makes a new instance for each test method.
     */
    OrkPlayerApplet player = new OrkPlayerApplet(new OrkMP());

    // Writes a u-law WAV of silence, 8 kHz mono, of the given length.
    static String wav(long ms) throws Exception
    {
        AudioFormat pcm = new AudioFormat(8000, 16, 1, true, false);
        // 16-bit PCM at 8000 Hz is 16 bytes and 8 frames per millisecond; converting to u-law
        // halves the bytes but keeps the frames, so 1500 ms stays 12000 frames.
        AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(new byte[(int) ms * 16]), pcm, ms * 8);
        File f = File.createTempFile("ork", ".wav");
        f.deleteOnExit();
        AudioSystem.write(AudioSystem.getAudioInputStream(AudioFormat.Encoding.ULAW, in), AudioFileFormat.Type.WAVE, f);
        return f.toURI().toString();
    }

    void assertNear(String what, long expected, long tolerance)
    {
        long at = player.positionMSec;
        assertTrue(what + ": position " + at + ", expected about " + expected, Math.abs(at - expected) <= tolerance);
    }

    @Test
    public void durationComesFromFormatAndFrameCount() throws Exception
    {
        // 12000 frames at 8000 a second is 1500 ms.
        assertEquals(1500, player.calculateAudioDurationInMsec(wav(1500)));
    }

    @Test
    public void positionFollowsPlayPauseSeekAndStop() throws Exception
    {
        String url = wav(4000);
        long t0 = System.currentTimeMillis();
        player.playFromOffsetInMsec(url, 500);
        Thread.sleep(1000);
        // Started at 500 ms, the position should have gained about the wall time since t0.
        assertNear("played from 500 ms", 500 + System.currentTimeMillis() - t0, 300);
        player.pause();
        // The line's frame count is read after the pause, to show that the line itself stops and
        // not only the reported position.
        long frames = player.line.getLongFramePosition();
        Thread.sleep(200);
        long held = player.positionMSec;
        Thread.sleep(500);
        assertNear("paused", held, 0);
        assertEquals("the line played on", frames, player.line.getLongFramePosition());
        // A seek while paused sets the position at once and exactly, without playing.
        player.SeekAudioPlayerMSec(3000);
        Thread.sleep(500);
        assertNear("sought while paused", 3000, 0);
        t0 = System.currentTimeMillis();
        player.play(url);
        Thread.sleep(500);
        assertNear("played on from 3000 ms", 3000 + System.currentTimeMillis() - t0, 300);
        player.stop();
        assertNear("stopped", 0, 0);
        // as OrkMP.stop() does: a pause after the stop, then play from the start
        player.pause();
        t0 = System.currentTimeMillis();
        player.play(url);
        Thread.sleep(500);
        // After the stop, play starts from 0, not from where the pause was.
        assertNear("played from the start", System.currentTimeMillis() - t0, 300);
        player.stop();
    }

    @Test
    public void volumeControlSetsTheLineGain() throws Exception
    {
        String url = wav(3000);
        player.defineVolumePanel();
        player.enableButtons();
        player.playFromOffsetInMsec(url, 0);
        Thread.sleep(300);
        assertNotNull("no line opened", player.line);
        // -6.02 dB is 20·log10(0.5), so the value 50 gives half the amplitude.
        player.volumeSlider.setValue(50);
        FloatControl gain = (FloatControl) player.line.getControl(FloatControl.Type.MASTER_GAIN);
        assertEquals(-6.02, gain.getValue(), 0.01);
        // the next line gets the same level
        player.playFromOffsetInMsec(url, 0);
        Thread.sleep(300);
        gain = (FloatControl) player.line.getControl(FloatControl.Type.MASTER_GAIN);
        assertEquals(-6.02, gain.getValue(), 0.01);
        player.stop();
    }

    @Test
    public void soundAlonePlaysUnderTheSliderAndThePageSwitchesIt() throws Exception
    {
        // Sound only, with no FBSURL: the slider runs over the sound's length.
        OrkMP v = Rec.start("HOST", "localhost", "AUDIOURL", wav(3000), "SHOWPLAYERTAGCONTROLS", "No");
        assertTrue(Rec.waitFor(5000, () -> v.sliderPanel != null && v.audioPlayer.playThread != null));
        assertEquals(3000, v.totalDurationInMSec);
        String other = wav(2000);
        // The three-argument form also replaces the tags, and the new sound sets the length to
        // 2000 ms.
        v.playAudio(other, 1, "t,x,500");
        assertEquals(1, v.totalTags);
        assertEquals(2000, v.totalDurationInMSec);
        v.playAudio(other, 0);
        assertTrue(Rec.waitFor(2000, () -> v.audioPlayer.playThread != null));
        // after a stop, the slider runs on from the page's offset, for a new sound and the same one
        v.stop();
        String third = wav(4000);
        v.playAudio(third, 1);
        // The offset passes 1 s and the player is left playing, not paused after the stop.
        assertTrue(Rec.waitFor(1000, () -> v.getCurrTimeOffsetInMSec() > 1000));
        assertTrue("left paused", !v.paused);
        // The tag string ";" holds no tags, so the slider's marks are cleared and next_tag keeps
        // currentTag at 0.
        v.playAudio(third, 2, ";");
        // Starting at 2 s, the offset is at least 2000 at once.
        assertTrue(v.getCurrTimeOffsetInMSec() >= 2000);
        assertTrue(Rec.waitFor(1000, () -> v.getCurrTimeOffsetInMSec() > 2000));
        assertTrue("old tags on the slider", v.sliderPanel.fbsTracker.tags.isEmpty());
        v.gotoTag("next_tag");
        assertEquals(0, v.currentTag);
        v.destroy();
        // with no controls, the page's new sound plays
        OrkMP hidden = Rec.start("HOST", "localhost", "AUDIOURL", other, "SHOWPLAYERCONTROLS", "No");
        assertTrue(Rec.waitFor(5000, () -> hidden.audioPlayer.playThread != null));
        hidden.stop();
        hidden.playAudio(third, 0);
        assertNotNull(hidden.audioPlayer.playThread);
        hidden.destroy();
    }
}

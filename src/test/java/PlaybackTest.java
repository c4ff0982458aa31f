/*
 * Plays generated recordings through OrkMP.main (via Rec.start) and checks the picture decoded
 * into vc.memImage. Playback runs on its own threads, so each check polls with Rec.waitFor up to a
 * deadline. The tests cover pacing, pause, seeks both ways with CACHE on, stop and replay, and a
 * recording cut short.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Recordings played through OrkMP's own start. Needs a display (CI: Xvfb at DISPLAY=:99).
public class PlaybackTest
{
    static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff;

    @Test
    public void playsAtTheRecordedPaceToTheLastPicture() throws Exception
    {
        // Rec.of opens the first block at 100 ms, so the blue update comes 600 ms after the red
        // one; the check below allows 400.
        String url = Rec.of(8, 8).update(1).fill(0, 0, 8, 8, RED).at(700).update(1).fill(0, 0, 4, 4, BLUE).write();
        OrkMP v = Rec.start("HOST", "localhost", "FBSURL", url);
        assertTrue(Rec.waitFor(5000, () -> v.vc != null && v.vc.memImage != null && Rec.rgbAt(v, 0, 0) == RED));
        long shown = System.currentTimeMillis();
        assertTrue(Rec.waitFor(3000, () -> Rec.rgbAt(v, 0, 0) == BLUE));
        assertTrue("the second update came early", System.currentTimeMillis() - shown > 400);
        // Blue fills only the top-left 4x4, so the corner (7,7) stays red.
        assertEquals(RED, Rec.rgbAt(v, 7, 7));
        // The duration is the last block's timestamp.
        assertEquals(700, v.totalDurationInMSec);
    }

    @Test
    public void pauseHoldsAndSeeksGoBothWaysFromTheCache() throws Exception
    {
        // The empty update at 8000 ms keeps the recording playing past the blue one at 2000 ms.
        String url = Rec.of(4, 4).update(1).fill(0, 0, 4, 4, RED).at(1000).update(1).fill(0, 0, 4, 4, GREEN)
            .at(2000).update(1).fill(0, 0, 4, 4, BLUE).at(8000).update(0).write();
        OrkMP v = Rec.start("HOST", "localhost", "FBSURL", url, "CACHE", "Yes");
        assertTrue(Rec.waitFor(5000, () -> v.vc != null && v.vc.memImage != null && Rec.rgbAt(v, 0, 0) == RED));
        v.pause();
        Thread.sleep(1500);
        assertEquals("pause did not hold the picture", RED, Rec.rgbAt(v, 0, 0));
        // 2500 ms is past blue (2000), and 1500 ms below is past green (1000).
        v.seekViewerMSecs(2500);
        assertTrue("no seek forward", Rec.waitFor(1000, () -> Rec.rgbAt(v, 0, 0) == BLUE));
        v.seekViewerMSecs(1500);
        assertTrue("no seek back", Rec.waitFor(1000, () -> Rec.rgbAt(v, 0, 0) == GREEN));
        assertTrue(v.rfb.cache.IsCached(url));
        v.play();
        assertTrue(Rec.waitFor(1500, () -> Rec.rgbAt(v, 0, 0) == BLUE));
        v.stop();
        // Stop puts both the protocol clock and the viewer's offset back to 0.
        assertEquals(0, v.rfb.clockMs());
        assertEquals(0, v.getCurrTimeOffsetInMSec());
        v.play();
        assertTrue("not played again from the start", Rec.waitFor(2500, () -> Rec.rgbAt(v, 0, 0) == GREEN));
    }

    @Test
    public void recordingCutShortShowsTheOfflineDesktop() throws Exception
    {
        Rec rec = Rec.of(4, 4).update(1).fill(0, 0, 4, 4, RED).at(300).update(1).fill(0, 0, 4, 4, BLUE);
        // The file size is taken after the blue block is closed into it.
        int size = rec.at(600).file.size();
        // Cutting 20 bytes drops that block's timestamp and the last 16 bytes of the blue update,
        // so blue never arrives.
        OrkMP v = Rec.start("HOST", "localhost", "FBSURL", rec.write(size - 20), "Show Offline Desktop", "Yes");
        assertTrue(Rec.waitFor(5000, () -> v.rfb != null && v.rfb.closed()));
        assertEquals(RED, Rec.rgbAt(v, 0, 0));
        assertTrue(v.vncFrame.getTitle().endsWith("[disconnected]"));
    }
}

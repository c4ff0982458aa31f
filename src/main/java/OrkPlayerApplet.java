/*
 * Runs audio playback on a thread of its own, started and ended by the synchronized public calls.
 * startPlayback creates the thread running playStream, which opens the stream, skips to the start
 * offset, opens a line, writes it in small chunks and derives positionMSec from the frames the
 * line has played. The lock object guards playThread, line and paused between the controlling
 * calls and that thread. endPlayback hands ownership over by setting playThread to null, and each
 * loop of the thread checks playThread == me, so an ended thread stops writing and no longer
 * touches the shared state. The volume slider sets gainDb, which is applied whenever a line opens
 * and on each slider change.
 */
import java.awt.Dimension;
import java.net.URL;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * Plays the audio track (WAV, AU or AIFF; PCM, u-law or a-law) on a Java Sound line of its own,
 * from a thread of its own, and keeps the position in step with the frames the line has played.
 */
class OrkPlayerApplet
{
    static LogManager logger = new LogManager(OrkPlayerApplet.class);

    OrkMP viewer;
    // true while no OrkMP viewer drives the player
    boolean standalone = true;
    // position in the file, in ms
    volatile long positionMSec = 0;
    // the thread and line of the playback in progress, null when none
    volatile Thread playThread;
    SourceDataLine line;
    private volatile boolean paused = false;
    private final Object lock = new Object();
    private String url;
    private float gainDb = 0;
    private JPanel volumePanel;
    JSlider volumeSlider;

    OrkPlayerApplet(OrkMP viewer)
    {
        this.viewer = viewer;
    }

    // Opens the file, decoding u-law and a-law to 16 bit signed PCM.
    static AudioInputStream openStream(String url) throws Exception
    {
        AudioInputStream in = AudioSystem.getAudioInputStream(new URL(url));
        AudioFormat f = in.getFormat();
        // Signed or unsigned PCM passes through unchanged; any other encoding, such as u-law or
        // a-law, is converted to 16-bit signed little-endian PCM with two bytes a channel in each
        // frame and the source's sample rate as frame rate.
        if (f.getEncoding() != AudioFormat.Encoding.PCM_SIGNED && f.getEncoding() != AudioFormat.Encoding.PCM_UNSIGNED)
        {
            AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, f.getSampleRate(), 16,
                f.getChannels(), f.getChannels() * 2, f.getSampleRate(), false);
            in = AudioSystem.getAudioInputStream(pcm, in);
        }
        return in;
    }

    public long calculateAudioDurationInMsec(String url)
    {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new URL(url)))
        {
            // For example, 80000 frames at 8000 frames a second give 10000 ms. Any failure to open
            // or read the file gives 0.
            return (long) (in.getFrameLength() * 1000 / in.getFormat().getFrameRate());
        }
        catch (Exception e)
        {
            logger.error("calculateAudioDurationInMsec() " + url + ": " + e);
            return 0;
        }
    }

    public synchronized void playFromOffsetInMsec(String url, long ms)
    {
        logger.debug("playFromOffsetInMsec() " + url + " at " + ms + " ms");
        // The old thread is ended first, and waited for up to two seconds, before the new one is
        // started, so two threads do not normally share the line.
        endPlayback();
        startPlayback(url, ms, false);
    }

    public synchronized void play(String url)
    {
        // A live thread here means playback is paused, so it is resumed rather than restarted and
        // the url argument is not used. Restarting the line and waking waitWhilePaused both let
        // the thread continue.
        if (playThread != null)
        {
            synchronized (lock)
            {
                paused = false;
                if (line != null)
                {
                    line.start();
                }
                lock.notifyAll();
            }
        }
        else
        {
            // With no thread, playback starts from the stored position: 0 after stop, or the
            // target of a seek made while idle.
            startPlayback(url, positionMSec, false);
        }
    }

    public synchronized void pause()
    {
        synchronized (lock)
        {
            // The stopped line plays nothing more, and the thread waits in waitWhilePaused before
            // its next write.
            paused = true;
            if (line != null)
            {
                line.stop();
            }
        }
    }

    public synchronized void stop()
    {
        endPlayback();
        positionMSec = 0;
    }

    public synchronized void SeekAudioPlayerMSec(long ms)
    {
        logger.debug("SeekAudioPlayerMSec() " + ms + " ms");
        if (playThread != null)
        {
            endPlayback();
            // The paused state is carried over, so a paused player stays paused at the new
            // position.
            startPlayback(url, ms, paused);
        }
        else
        {
            // Nothing is playing, so the position is only stored for the next play.
            positionMSec = ms;
        }
    }

    private void startPlayback(String url, long ms, boolean pausedAtStart)
    {
        this.url = url;
        // The position is set at once, so readers see the target before the new thread makes its
        // first update.
        positionMSec = ms;
        paused = pausedAtStart;
        playThread = new Thread(() -> playStream(url, ms), "OrkPlayerApplet");
        playThread.start();
    }

    // Ends the playback in progress and waits for its thread; the position stays where it was.
    private void endPlayback()
    {
        Thread t;
        synchronized (lock)
        {
            // Clearing playThread under the lock is what ends the old thread: its loops and its
            // position updates all check playThread == me.
            t = playThread;
            playThread = null;
            if (line != null)
            {
                line.stop();
                // Flushing empties the line's queue so that a thread blocked in write or drain can
                // return. notifyAll wakes a thread waiting while paused.
                line.flush();
            }
            lock.notifyAll();
        }
        if (t != null)
        {
            try
            {
                // The join gives up after two seconds. A thread still running after that can no
                // longer change positionMSec, and in its finally block it only clears line and
                // playThread when they are still its own.
                t.join(2000);
            }
            catch (InterruptedException e)
            {
                logger.error("endPlayback() interrupted");
            }
        }
    }

    private void playStream(String url, long startMs)
    {
        Thread me = Thread.currentThread();
        SourceDataLine l = null;
        try (AudioInputStream in = openStream(url))
        {
            AudioFormat f = in.getFormat();
            int frameSize = f.getFrameSize();
            // The skip is counted in whole frames before it is turned into bytes, so it ends on a
            // frame boundary: 1500 ms at 8000 frames a second and 2-byte frames gives 12000
            // frames, or 24000 bytes. The loop stops early if skip returns 0 at the end of the
            // stream.
            long skip = (long) (startMs * f.getFrameRate() / 1000) * frameSize;
            while (skip > 0)
            {
                long n = in.skip(skip);
                if (n <= 0)
                {
                    break;
                }
                skip -= n;
            }
            l = AudioSystem.getSourceDataLine(f);
            l.open(f);
            synchronized (lock)
            {
                // The playback may have been ended or replaced while the file was opening. In that
                // case the line is never published, and the finally block closes it.
                if (playThread != me)
                {
                    return;
                }
                line = l;
                // The gain is applied under the lock once line is set, so a slider change made
                // meanwhile is not lost.
                applyGain();
                if (!paused)
                {
                    l.start();
                }
            }
            // a twentieth of a second a write, so the position moves in small steps
            byte[] buf = new byte[frameSize * Math.max(1, (int) f.getFrameRate() / 20)];
            int n;
            while (playThread == me && (n = in.read(buf)) > 0)
            {
                int off = 0;
                // write may accept less than it is given, so off moves on by what was written. The
                // loop leaves the rest of the chunk once the playback is ended.
                while (off < n && waitWhilePaused(me))
                {
                    off += l.write(buf, off, n - off);
                    // The line counts frames from when it was opened, so startMs is added:
                    // starting at 1500 ms with 4000 frames played at 8000 a second gives 2000 ms.
                    updatePosition(me, l, startMs, f);
                }
            }
            // play out what the line holds, waiting again if paused meanwhile
            while (waitWhilePaused(me))
            {
                // If pause stopped the line during the drain, the loop goes round and waits until
                // play or the end of this playback.
                l.drain();
                updatePosition(me, l, startMs, f);
                if (!paused)
                {
                    break;
                }
            }
            logger.debug("playStream() ended at " + positionMSec + " ms");
        }
        catch (Exception e)
        {
            logger.error("playStream() " + url + ": " + e);
        }
        finally
        {
            synchronized (lock)
            {
                // A newer playback may already have installed its own line and thread. Those are
                // left alone, and only this thread's own line is closed.
                if (line == l)
                {
                    line = null;
                }
                if (playThread == me)
                {
                    playThread = null;
                }
            }
            if (l != null)
            {
                l.close();
            }
        }
    }

    // Returns false once this playback has been ended.
    private boolean waitWhilePaused(Thread me) throws InterruptedException
    {
        synchronized (lock)
        {
            while (paused && playThread == me)
            {
                lock.wait();
            }
            // The result tells the caller whether this thread still owns the playback after the
            // wait.
            return playThread == me;
        }
    }

    private void updatePosition(Thread me, SourceDataLine l, long startMs, AudioFormat f)
    {
        long ms = startMs + (long) (l.getLongFramePosition() * 1000 / f.getFrameRate());
        synchronized (lock)
        {
            if (playThread == me)
            {
                positionMSec = ms;
            }
        }
    }

    // Sets the open line's gain to the volume control's level.
    private void applyGain()
    {
        if (line != null && line.isControlSupported(FloatControl.Type.MASTER_GAIN))
        {
            FloatControl c = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
            // The gain is clamped to the control's range, since -80 dB or the computed value may
            // lie outside it.
            c.setValue(Math.max(c.getMinimum(), Math.min(c.getMaximum(), gainDb)));
        }
    }

    public void defineVolumePanel()
    {
        volumeSlider = new JSlider(0, 100, 100);
        volumeSlider.setToolTipText("Volume");
        volumeSlider.setPreferredSize(new Dimension(80, volumeSlider.getPreferredSize().height));
        // The slider stays disabled until enableButtons is called.
        volumeSlider.setEnabled(false);
        volumeSlider.addChangeListener(e ->
        {
            // slider level to decibels: 100 is 0 dB, 50 is -6 dB, 0 is silence
            int v = volumeSlider.getValue();
            synchronized (lock)
            {
                // Examples: 25 gives about -12 dB; 0 gives -80 dB, because log10(0) is minus
                // infinity. The lock is held because applyGain reads line, which the playback
                // thread sets under the same lock.
                gainDb = v == 0 ? -80f : (float) (20 * Math.log10(v / 100.0));
                applyGain();
            }
        });
        volumePanel = new JPanel();
        volumePanel.setBackground(viewer.getBgColor());
        volumeSlider.setBackground(viewer.getBgColor());
        volumePanel.add(volumeSlider);
    }

    public JPanel getVolumePanel()
    {
        return volumePanel;
    }

    public void enableButtons()
    {
        // This needs defineVolumePanel to have run first, since volumeSlider is created there.
        volumeSlider.setEnabled(true);
    }
}

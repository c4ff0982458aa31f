/*
 * Tests the rules behind the player's controls: OrkMP parameter reading, tag stepping and colours,
 * RamFileCache completion and reads, SeekSlider tooltips, and SliderPanel time text, label places
 * and line pieces. read() builds an OrkMP from name/value pairs without starting it. tag() builds
 * single tags. panel() gives such an OrkMP a fixed duration, tag list and selected tag before
 * building a SliderPanel, and times() reads that panel's two time fields.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTextField;

import org.junit.Test;

// The rules under the player's controls. Needs a display (CI: Xvfb at DISPLAY=:99).
public class OrkRulesTest
{
    // an OrkMP that has read its name/value pairs, not started
    static OrkMP read(String... args)
    {
        OrkMP v = new OrkMP();
        // Both fields are set before readParameters, which then takes its pairs from mainArgs.
        v.inAnApplet = false;
        v.mainArgs = args;
        v.readParameters();
        return v;
    }

    static OrkTag tag(String type, long ms, int secs)
    {
        OrkTag t = new OrkTag();
        t.setTagtype(type);
        t.setTagtext(type);
        t.setStartOffsetInMSec(ms);
        t.setDurationInSec(secs);
        return t;
    }

    @Test
    public void tagsAreParsedSortedAndSteppedWithinBothEnds()
    {
        // Entries are split on ';' and fields on ','; a missing duration reads as 0, an empty text
        // stays empty, and the tags come out sorted by start offset (b, a, c becomes a, b, c) with
        // the 1-based currentTag on the first.
        OrkMP v = read("HOST", "h", "tags", "b,two,9000,3;a,one,2000;c,,15000");
        assertEquals(3, v.totalTags);
        assertEquals(1, v.currentTag);
        String all = "";
        for (OrkTag t : v.tags)
        {
            all += t.getTagtype() + "," + t.getTagtext() + "," + t.getStartOffsetInMSec() + "," + t.getDurationInSec() + ";";
        }
        assertEquals("a,one,2000,0;b,two,9000,3;c,,15000,0;", all);
        // Stepping stops at both ends: back from tag 1 stays 1, and on from tag 3 of 3 stays 3.
        v.gotoPreviousTag();
        assertEquals(1, v.currentTag);
        v.gotoLastTag();
        v.gotoNextTag();
        assertEquals(3, v.currentTag);
        v.gotoPreviousTag();
        assertEquals(2, v.currentTag);
        v.gotoFirstTag();
        assertEquals(1, v.currentTag);
        // With no tags, currentTag is 0 and no step moves it.
        OrkMP none = read("HOST", "h");
        none.gotoNextTag();
        assertEquals(0, none.currentTag);
        none.gotoPreviousTag();
        assertEquals(0, none.currentTag);
        none.gotoFirstTag();
        assertEquals(0, none.currentTag);
    }

    @Test
    public void parametersAreNameValuePairs()
    {
        // Names match whatever their case ("host", "SessionId"), and the trailing TIMECOUNTDOWN
        // has no value after it.
        OrkMP v = read("host", "h", "SessionId", "s-1", "SocketFactory", "QUICK_ADVANCE_SECS", "QUICK_ADVANCE_SECS", "7", "TIMECOUNTDOWN");
        assertEquals("h", v.host);
        assertEquals("s-1", v.getSessionid());
        // names sit at even places only: a value that reads like a name is a value
        assertEquals(7, v.quickAdvanceSecs);
        assertEquals("QUICK_ADVANCE_SECS", v.readParameter("socketfactory", false));
        assertNull("a name without a value", v.readParameter("TIMECOUNTDOWN", false));
        assertNull(v.readParameter("FBSURL", false));
    }

    @Test
    public void appColoursTakeNamesHexAndNull()
    {
        OrkMP v = read("HOST", "h", "MINIAPP", "Yes", "FGCOLOR", "white", "BGCOLOR", "#336699");
        assertEquals(Color.WHITE, v.getFgColor());
        assertEquals(new Color(0x336699), v.getBgColor());
        // With true the call sets the background and returns it; the foreground stays white.
        assertEquals(Color.RED, v.setAppColors(true, "red"));
        assertEquals(Color.RED, v.getBgColor());
        assertEquals(Color.WHITE, v.getFgColor());
        assertEquals("an unknown name keeps the colour", Color.RED, v.setAppColors(true, "no such colour"));
        // With false the call sets the foreground, and null leaves it null.
        v.setAppColors(false, null);
        assertNull(v.getFgColor());
    }

    @Test
    public void cacheServesOnlyCompleteFilesFromItsReadPointer()
    {
        RamFileCache c = new RamFileCache();
        // Marking an unknown file complete, or a store that got no bytes, leaves it incomplete.
        c.MarkComplete("f");
        c.AddBytes("f", new byte[0], 0);
        c.MarkComplete("f");
        assertTrue("an empty store was completed", c.CachingIsIncomplete("f"));
        c.AddBytes("f", new byte[] { 1, 2, 3, 4, 5, 6 }, 6);
        // Only the given count is taken: 4 of the 5 bytes, so the store holds 1 to 10.
        c.AddBytes("f", new byte[] { 7, 8, 9, 10, 11 }, 4);
        assertNull("read before completion", c.ReadBytes("f", 4));
        c.MarkComplete("f");
        // Bytes added after completion are dropped, as the reads below never return 99.
        c.AddBytes("f", new byte[] { 99 }, 1);
        // Reads of 4 give 1-4, 5-8, then a short 9-10, then null at the end, after which the read
        // pointer is back at the start.
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, c.ReadBytes("f", 4));
        assertArrayEquals(new byte[] { 5, 6, 7, 8 }, c.ReadBytes("f", 4));
        assertArrayEquals(new byte[] { 9, 10 }, c.ReadBytes("f", 4));
        assertNull(c.ReadBytes("f", 4));
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, c.ReadBytes("f", 4));
    }

    @Test
    public void tooltipNamesTheNearestTagWithinATwentyFifth()
    {
        // 280 px less 15 px margins: 400 ms a pixel from x=15; a twentyfifth is 4000 ms
        SeekSlider s = new SeekSlider(JSlider.HORIZONTAL, 0, 100000, 0, null, 100000);
        s.setBounds(0, 0, 280, 40);
        // With no tags the tip is "Seek". Below, x=69 is 21600 ms: 1600 from a, 2400 from b, so a.
        // x=72 is 22800 ms, nearer b. x=84 is 27600 ms, 3600 from b. x=85 is 28000 ms, 4000 away,
        // so the distance must be under a twentyfifth.
        assertEquals("Seek", tip(s, 65));
        s.tags = Arrays.asList(tag("a", 20000, 0), tag("b", 24000, 2));
        assertEquals("a-a [20.0 sec - 0 sec]", tip(s, 69));
        assertEquals("b-b [24.0 sec - 2 sec]", tip(s, 72));
        assertEquals("b-b [24.0 sec - 2 sec]", tip(s, 84));
        assertEquals("", tip(s, 85));
        assertEquals("", tip(s, 200));
        s.tags = Arrays.asList(tag(null, 20000, 0));
        // A tag whose type and text are null gives only the bracketed times.
        assertEquals(" [20.0 sec - 0 sec]", tip(s, 65));
    }

    static String tip(SeekSlider s, int x)
    {
        return s.getToolTipText(new MouseEvent(s, MouseEvent.MOUSE_MOVED, 0, 0, x, 10, 0, false));
    }

    static SliderPanel panel(long duration, boolean countdown, List<OrkTag> tags)
    {
        OrkMP v = read("HOST", "h", "NOREC_TAGTYPE_NAME", "gap");
        v.hasScreen = true;
        v.totalDurationInMSec = duration;
        v.tags = tags;
        v.totalTags = tags == null ? 0 : tags.size();
        // currentTag 2 makes the second tag of the list the selected one.
        v.currentTag = 2;
        return new SliderPanel(v, countdown);
    }

    static String times(SliderPanel p, long ms)
    {
        p.setCurrentTimeOffset(ms);
        // Component 0 holds the elapsed or remaining time and component 2 the total.
        return ((JTextField) p.getComponent(0)).getText() + " " + ((JTextField) p.getComponent(2)).getText();
    }

    @Test
    public void timeTextCountsUpDownAndShowsHours()
    {
        // 65999 ms shows as 01:05, since seconds are cut, not rounded. Counting down, 200000 -
        // 65999 = 134001 ms shows as 02:14.
        assertEquals("01:05 03:20", times(panel(200000, false, null), 65999));
        assertEquals("02:14 03:20", times(panel(200000, true, null), 65999));
        SliderPanel p = panel(7200000, false, null);
        assertEquals("1:02:05 2:00:00", times(p, 3725000));
        assertEquals("the total is past an hour", "0:10:00 2:00:00", times(p, 600000));
    }

    @Test
    public void labelsTakeTheNearestFreePlace()
    {
        SliderPanel p = panel(100000, false, null);
        for (int pos : new int[] { 1, 2, 500, 501 })
        {
            p.labelTable.put(pos, new JLabel());
        }
        // Label places in use are 1, 2, 500 and 501; a free place is returned as it is.
        assertEquals(400, p.getBestLabelPosition(400));
        // 500 is taken, so the nearest free place, 499, one below, wins over 502.
        assertEquals(499, p.getBestLabelPosition(500));
        // From 1 the answer is 3, past the taken 2, and not 0.
        assertEquals(3, p.getBestLabelPosition(1));
        for (int pos = 497; pos <= 503; pos++)
        {
            p.labelTable.put(pos, new JLabel());
        }
        // Every place within three of 500 is now taken; 496 and 504, four away, are not tried, so
        // -1.
        assertEquals(-1, p.getBestLabelPosition(500));
    }

    @Test
    public void linesArePiecesOf50And10And2Pixels()
    {
        // 350 px slider, 320 px of time: 10 s of 100 s is 32 px, three 10 px pieces and a 2 px one
        SliderPanel p = panel(100000, false, null);
        // At 312.5 ms a pixel, a 10 px piece is 3125 ms, and each label sits at its piece's
        // centre: 20000 + 1562 = 21562, then 24687 and 27812, and the 2 px piece starting at 29375
        // has its centre at 29687.
        p.displayLine(20000, 10, SliderPanel.currTagImageName, true);
        assertEquals("[21562, 24687, 27812, 29687]", new TreeSet<>(p.labelTable.keySet()).toString());
        // two tag marks, the selected tag's 10 s line (4 pieces) and the 4 s gap tag's pause
        // line (12 px: a 10 px and a 2 px piece)
        p = panel(100000, false, Arrays.asList(tag("gap", 5000, 4), tag("note", 20000, 10)));
        // The 4 s gap comes to 12.8 px and is counted as 12.
        assertEquals(2 + 2 + 4, p.labelTable.size());
    }
}

/*
 * A Swing slider whose tooltip shows the tag nearest to the time under the mouse. getToolTipText
 * maps the pointer's x position across the track to a time, picks the tag with the closest start
 * offset within a window of one twenty-fifth of the total duration, and returns its tooltip text,
 * "Seek" when there are no tags, or an empty string when none is close enough.
 */
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JSlider;

public class SeekSlider extends JSlider
{
    static final long serialVersionUID = 1L;
    static LogManager logger = new LogManager(SeekSlider.class);

    public List <OrkTag> tags = null;
    public long totalDurationInMSec = 0;

    SeekSlider(int value, int min, int max, int initial, List <OrkTag> tagsParam, long totalDurationParam)
    {
        // JSlider takes these as orientation, minimum, maximum and value, so the parameter named
        // value supplies the orientation.
        super(value, min, max, initial);
        tags = tagsParam;
        totalDurationInMSec = totalDurationParam;
    }

    @Override
    public String getToolTipText(MouseEvent ev)
    {
        if ((tags == null) || tags.isEmpty()) return "Seek";

        float diff, min = totalDurationInMSec;
        float closestTime, thresh;
        OrkTag closestTag = null;

        Point p = ev.getPoint() ;
        Rectangle box = this.getBounds(new Rectangle());

        // With a total of 100000 ms the window is 4000 ms; with a border of 15 on a 530-pixel
        // slider, x = 265 maps to 100000 * 250 / 500 = 50000 ms, so a tag at 52000 ms is shown but
        // one at 55000 ms is not.
        thresh = totalDurationInMSec / 25.0f;
        // map the mouse position to a time, leaving a 15 pixel margin on each side
        closestTime = (float) totalDurationInMSec * (p.x - SliderPanel.SLIDER_BORDER) / (box.width - 2 * SliderPanel.SLIDER_BORDER);

        // min starts at the total duration, so the first tag inside the window is taken, and the
        // strict comparison keeps the earlier tag when two are equally close.
        for (int i = 0; i < tags.size(); i++)
        {
            diff = Math.abs(closestTime - tags.get(i).getStartOffsetInMSec());
            if ((diff < thresh) && (diff < min))
            {
                closestTag = tags.get(i);
                min = diff;
            }
        }
        return (closestTag != null) ? closestTag.getTagToolTip() : "";
    }

    public List <OrkTag> getTags()
    {
        return tags;
    }

    public void setTags(List <OrkTag> tags) {
        this.tags = tags;
    }
}

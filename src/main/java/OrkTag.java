/**
 * Holds one tag on a recording: a type, a free text, a start offset kept in milliseconds and a
 * duration in whole seconds, and formats them into a tooltip line. The seconds-based start
 * accessors convert to and from the same millisecond field.
 */
public class OrkTag
{
    static final long serialVersionUID = 1L;
    static LogManager logger = new LogManager(OrkTag.class);

    private String tagtype = "" ;
    private String tagtext = "" ;

    private long  startOffsetInMSec = 0;
    private int   durationInSec = 0;

    public String getTagToolTip()
    { 
        // The dash appears only when the type has non-blank text; type "A", text "x", offset 1500
        // ms and duration 3 give "A-x [1.5 sec - 3 sec]".
        return getTagtype() + ((getTagtype().trim().length() > 0) ? "-" : "") + getTagtext() + " " +
            "[" + getStartOffsetInSec() + " sec" +
            " - " + durationInSec + " sec" + "]" ;
    }

    public long getStartOffsetInMSec() {
        return startOffsetInMSec;
    }

    public void setStartOffsetInMSec(long startOffset) {
        this.startOffsetInMSec = startOffset;
    }

    public int getDurationInSec() {
        return durationInSec;
    }

    public void setDurationInSec(int duration) {
        this.durationInSec = duration;
    }

    public float getStartOffsetInSec() { return startOffsetInMSec / 1000.0f; }

    public void setStartOffsetInSec(float offset) {
        // The cast drops fractions of a millisecond, so 1.5 stores 1500 and 0.0009 stores 0.
        startOffsetInMSec = (long) (offset * 1000);
    }

    /**
     * A null passed to the setter is turned into an empty string on first read, so this getter
     * never returns null.
     */
    public String getTagtext() {	if (tagtext == null) tagtext = ""; return tagtext; }
    public void  setTagtext(String text) {	tagtext = text; }

    public String getTagtype() {if (tagtype == null) tagtype = ""; return tagtype; }
    public void  setTagtype(String type) {	tagtype = type; }
}

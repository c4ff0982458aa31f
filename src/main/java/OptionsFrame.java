import java.awt.Choice;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Playback settings read by OrkMP and the canvas. The frame is never shown; OrkMP changes
 * choices 3 and 5 while recording and applies them with setEncodings/setColorFormat.
 */
class OptionsFrame extends Frame implements ItemListener
{
    static final long serialVersionUID = 1L;
    static LogManager logger = new LogManager(OptionsFrame.class);
    static final String[] names = { "Encoding", "Compression level", "JPEG quality",
        "Cursor shape updates", "Use CopyRect", "Restricted colors", "Scaling factor" };
    static final String[][] values = {
        { "Auto", "Raw", "RRE", "CoRRE", "Hextile", "Zlib", "Tight", "ZRLE" },
        { "Default", "1", "2", "3", "4", "5", "6", "7", "8", "9" },
        { "JPEG off", "1", "2", "3", "4", "5", "6", "7", "8", "9" },
        { "Enable", "Ignore", "Disable" },
        { "Yes", "No" },
        { "Yes", "No" },
        { "Auto", "50", "75", "100", "125", "150", "200" } };
    static final String[] defaults = { "Auto", "Default", "6", "Enable", "Yes", "No", "100" };
    // RFB encoding numbers in the order of the Encoding choice (-1 = Auto)
    static final int[] encodingNumbers = { -1, 0, 2, 4, 5, 6, 7, 16 };

    Choice[] choices = new Choice[names.length];
    OrkMP viewer;
    // the defaults match the default choices
    int preferredEncoding = -1;
    boolean useCopyRect = true;
    int compressLevel = -1;
    int jpegQuality = 6;
    boolean requestCursorUpdates = true;
    boolean ignoreCursorUpdates = false;
    boolean eightBitColors = false;
    int scalingFactor = 100;
    boolean autoScale = false;

    OptionsFrame(OrkMP viewer)
    {
        super("Options");
        this.viewer = viewer;
        setLayout(new GridLayout(0, 2));
        for (int i = 0; i < names.length; i++)
        {
            choices[i] = new Choice();
            for (String v : values[i])
            {
                choices[i].add(v);
            }
            choices[i].select(defaults[i]);
            choices[i].addItemListener(this);
            add(new Label(names[i]));
            add(choices[i]);
        }
        pack();
    }

    // Read choices 0-4 and pass the encodings on to the viewer.
    void setEncodings()
    {
        preferredEncoding = encodingNumbers[choices[0].getSelectedIndex()];
        compressLevel = choices[1].getSelectedIndex() == 0 ? -1 : choices[1].getSelectedIndex();
        jpegQuality = choices[2].getSelectedIndex() == 0 ? -1 : choices[2].getSelectedIndex();
        String cursor = choices[3].getSelectedItem();
        requestCursorUpdates = !cursor.equals("Disable");
        ignoreCursorUpdates = cursor.equals("Ignore");
        useCopyRect = choices[4].getSelectedItem().equals("Yes");
        logger.debug("setEncodings() preferred=" + preferredEncoding + " cursor=" + cursor);
        viewer.setEncodings();
    }

    // The recording fixes its own pixel format, so only the flag is kept.
    void setColorFormat()
    {
        eightBitColors = choices[5].getSelectedItem().equals("Yes");
    }

    public void itemStateChanged(ItemEvent evt)
    {
        if (evt.getSource() == choices[5])
        {
            setColorFormat();
        }
        else if (evt.getSource() != choices[6])
        {
            setEncodings();
        }
    }
}

/*
 * A frame with a file name field and one toggle button that starts and stops saving the session.
 * Each press flips recording and passes the file name, or null to stop, to
 * viewer.setRecordingStatus. The field is disabled while saving, so the name cannot change
 * mid-session. checkSecurity is a static test for whether files may be written at all.
 */
import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

/**
 * Starts and stops saving the session to a file through OrkMP.setRecordingStatus.
 */
class RecordingFrame extends Frame implements ActionListener
{
    static final long serialVersionUID = 1L;
    static LogManager logger = new LogManager(RecordingFrame.class);
    OrkMP viewer;
    TextField fileName = new TextField("vncsession.fbs", 30);
    Button recordButton = new Button("Record");
    boolean recording = false;

    // True when files may be written in the working folder.
    @SuppressWarnings("removal")
    static boolean checkSecurity()
    {
        SecurityManager sm = System.getSecurityManager();
        if (sm == null)
        {
            // With no security manager, nothing restricts writing.
            return true;
        }
        try
        {
            // Only the default file name in the working folder is tested, not the name typed into
            // the field.
            sm.checkWrite(new File("vncsession.fbs").getAbsolutePath());
            return true;
        }
        catch (SecurityException e)
        {
            logger.debug("checkSecurity() writing files not allowed: " + e);
            return false;
        }
    }

    RecordingFrame(OrkMP viewer)
    {
        super("Session recording");
        this.viewer = viewer;
        setLayout(new FlowLayout());
        add(new Label("File:"));
        add(fileName);
        add(recordButton);
        recordButton.addActionListener(this);
        pack();
    }

    public void actionPerformed(ActionEvent evt)
    {
        // The flag is flipped first, so the viewer gets the file name on the first press and null
        // on the next.
        recording = !recording;
        viewer.setRecordingStatus(recording ? fileName.getText() : null);
        recordButton.setLabel(recording ? "Stop recording" : "Record");
        fileName.setEnabled(!recording);
        // The frame is packed again because the button's label changes width.
        pack();
    }
}

import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Shown under an error or "Disconnected" message: its button starts the player afresh
 * with its parameters, as reloading the page would.
 */
public class ReloginPanel extends Panel implements ActionListener
{
    static final long serialVersionUID = 1L;
    static LogManager logger = new LogManager(ReloginPanel.class);
    OrkMP viewer;
    Button reloginButton;

    public ReloginPanel(OrkMP viewer)
    {
        this.viewer = viewer;
        setLayout(new FlowLayout(FlowLayout.CENTER));
        reloginButton = new Button("Login again");
        reloginButton.addActionListener(this);
        add(reloginButton);
    }

    // Only reached in an applet: standalone, OrkMP exits instead of showing the message.
    public void actionPerformed(ActionEvent evt)
    {
        logger.debug("actionPerformed() starting the player again");
        // end what the old session left running
        if (viewer.hasAudio)
        {
            viewer.audioPlayer.stop();
        }
        if (viewer.sliderPanel != null && viewer.sliderPanel.timeSlider != null)
        {
            viewer.sliderPanel.timeSlider.stopThread = true;
        }
        viewer.destroy();
        // back to the state of a new applet, which init() expects
        viewer.rfb = null;
        viewer.sliderPanel = null;
        viewer.hasScreen = false;
        viewer.hasAudio = false;
        viewer.init();
        viewer.start();
    }
}

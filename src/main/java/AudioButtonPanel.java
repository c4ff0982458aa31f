/*
 * Builds a left-aligned row of audio transport buttons (play, pause, stop, and optionally quick
 * rewind and quick advance) for an OrkMP viewer and forwards their clicks to it. The constructor
 * creates each button through the inherited configureButton, so all start disabled until
 * enableButtons is called, and adds each one's share to the panel's running width. A click first
 * gets the base class handling, which moves focus to the viewer desktop, and is then matched by
 * its source to the matching viewer call.
 */
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

class AudioButtonPanel extends ButtonPanel implements ActionListener  {
  
  static final long serialVersionUID = 1L;
  static LogManager logger = new LogManager(AudioButtonPanel.class);
  
  private JButton stopButton;
  private JButton pauseButton;
  private JButton playButton;
  private JButton quickRewindButton;
  private JButton quickAdvanceButton;
  
  AudioButtonPanel(OrkMP viewer)  {
    super(viewer);

    // Zero horizontal and vertical gaps pack the buttons edge to edge.
    setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    
    // play
    playButton = configureButton("icon_play.png", "Play", "Play", false);

    // widen the play button in mini app mode
    if (isMiniApp()) {
      // In mini app mode configureButton has already set the preferred size to the 20x25 icon
      // size, so this makes it 30x25.
      Dimension dim = new Dimension(playButton.getPreferredSize().width + 10, playButton.getPreferredSize().height);
      playButton.setPreferredSize(dim);
    }

    add(playButton);
    playButton.addActionListener(this);
    // Each added button raises the running width by 2 x SPACE_WIDTH = 20, so the three fixed
    // buttons give 60 and both optional ones bring it to 100.
    setButtonPanelWidth(getButtonPanelWidth() + SPACE_WIDTH*2);
    
    
    // pause
    pauseButton = configureButton("icon_pause.png", "Pause", "Pause", false);
    add(pauseButton);
    pauseButton.addActionListener(this);
    setButtonPanelWidth(getButtonPanelWidth() + SPACE_WIDTH*2);
    
    // stop
    stopButton = configureButton("icon_stop.png", "Stop", "Stop", false);
    add(stopButton);
    stopButton.addActionListener(this);
    setButtonPanelWidth(getButtonPanelWidth() + SPACE_WIDTH*2);
    
    // quickRewind
    if (viewer != null && viewer.quickRewindSecs != 0) {
      quickRewindButton = configureButton("icon_quick_rewind.png", "|<<", "Rewind " + Math.abs(viewer.quickRewindSecs) + " secs", true);
      add(quickRewindButton);
      quickRewindButton.addActionListener(this);
      setButtonPanelWidth(getButtonPanelWidth() + SPACE_WIDTH*2);
    }
 
    // quickAdvance
    if (viewer != null && viewer.quickAdvanceSecs != 0) {
      quickAdvanceButton = configureButton("icon_quick_advance.png", ">>|", "Advance " + Math.abs(viewer.quickAdvanceSecs) + " secs", true);
      add(quickAdvanceButton); 
      quickAdvanceButton.addActionListener(this);
      setButtonPanelWidth(getButtonPanelWidth() + SPACE_WIDTH*2);
    }
  }
  
  public void enableButtons() {
    stopButton.setEnabled(true);
    pauseButton.setEnabled(true);
    playButton.setEnabled(true);
    if (getViewer() != null && getViewer().quickRewindSecs != 0)  quickRewindButton.setEnabled(true);
    if (getViewer() != null && getViewer().quickAdvanceSecs != 0) quickAdvanceButton.setEnabled(true);
  }
  
  public void disableButtonsOnDisconnect() {
    pauseButton.setEnabled(false);
    playButton.setEnabled(false);
    // the stop and quick rewind/advance buttons stay enabled
    validate();
  }
  
  public void actionPerformed(ActionEvent evt) {
    super.actionPerformed(evt);

    if (getViewer() != null) {
      if (evt.getSource() == stopButton) {
        getViewer().stop();
      }
      else if (evt.getSource() == pauseButton) {
        getViewer().pause();
      }
      else if (evt.getSource() == playButton) {
        getViewer().play();
      }
      else if (evt.getSource() == quickRewindButton) {
        // The signed offset goes to the viewer as stored, while the tooltip shows only its
        // magnitude.
        getViewer().quickRewindAdvance(getViewer().quickRewindSecs);
      }
      else if (evt.getSource() == quickAdvanceButton) {
        getViewer().quickRewindAdvance(getViewer().quickAdvanceSecs);
      }
    }
    else logger.error("actionPerformed() viewer is null, no action taken");
  }
}

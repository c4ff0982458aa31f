/*
 * Base panel that holds the shared look of a row of viewer control buttons and text fields: a mini
 * app flag, colors, insets and preferred sizes, read from the OrkMP viewer at construction.
 * Subclasses build their controls through configureButton and configureText, keep a running width
 * in buttonPanelWidth, and override the enable and disable hooks. Its default click handling only
 * moves focus to the viewer desktop.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

class ButtonPanel extends JPanel implements ActionListener  {
  
  static final long serialVersionUID = 1L;
  static LogManager logger = new LogManager(ButtonPanel.class);
  private OrkMP viewer;
  /**
   * Defaults to mini app mode, which stays in force when the panel is built with a null viewer.
   */
  private boolean miniApp = true;
  
  final Color DEFAULT_MINIAPP_BACKGROUND_COLOR = Color.decode("#CCCACA"); 
  final Color DEFAULT_MINIAPP_FOREGROUND_COLOR = Color.BLACK;
  final Color DEFAULT_BACKGROUND_COLOR = null;
  final Color DEFAULT_FOREGROUND_COLOR = null;  // null keeps the Look and Feel colors
  
  final int BUTTON_MINIAPP_ICON_WIDTH = 20;
  final int BUTTON_MINIAPP_ICON_HEIGHT = 25;
  
  final int BUTTON_ICON_WIDTH = 30;
  final int BUTTON_ICON_HEIGHT = 50;
  
  final int BUTTON_TEXT_WIDTH = 60;
  final int BUTTON_TEXT_HEIGHT = 50;
  
  final int SPACE_WIDTH = 10;
  
  /**
   * Instance fields initialize in declaration order, so these defaults depend on the constants
   * above being declared first; the constructor may then replace them with the viewer's colors,
   * including null.
   */
  private Color bgColor = DEFAULT_MINIAPP_BACKGROUND_COLOR;
  private Color fgColor = DEFAULT_MINIAPP_FOREGROUND_COLOR;
  private Insets buttonInsets = new Insets(2,2,2,2);
  private Dimension textButtonDim = new Dimension(BUTTON_TEXT_WIDTH, BUTTON_TEXT_HEIGHT); 
  private Dimension iconButtonDim = new Dimension(BUTTON_MINIAPP_ICON_WIDTH, BUTTON_MINIAPP_ICON_HEIGHT);
  
  private int buttonPanelWidth = 0;
  
  ButtonPanel(OrkMP viewer)  {
    this.viewer = viewer;
    if (viewer != null) {
      setMiniApp(viewer.miniApp);
      if (!isMiniApp()) {
        // Full mode icon buttons are 30x50 instead of 20x25; this must be set here because
        // subclass constructors call configureButton right after super.
        iconButtonDim = new Dimension(BUTTON_ICON_WIDTH, BUTTON_ICON_HEIGHT);
      }
      
      // A null color from the viewer is kept, and configureButton and configureText then leave the
      // Look and Feel colors in place.
      setBgColor(viewer.getBgColor());
      setFgColor(viewer.getFgColor());
    }
  }
  
  // subclasses will override
  public void enableButtons() { }
  
  // subclasses will override
  public void disableButtonsOnDisconnect() { 
    validate();
  }
  
  // Subclasses override
  public void enableRemoteAccessControls(boolean allow) { }
  
  // default is move focus to viewer desktop
  public void actionPerformed(ActionEvent evt) {
    if (viewer != null) {
      viewer.moveFocusToDesktop();
    }
  }
  
  public JButton configureButton(String iconName, String label, String tooltip, boolean useIconDim) {
    
    JButton button = null;
    
    // icon button
    if (isMiniApp()) {
      // If the resource is missing, createImageIcon returns null and the button is created with no
      // icon.
      ImageIcon icon = createImageIcon(iconName, label);
      button = new JButton(icon);
      button.setPreferredSize(iconButtonDim);
    }
    
    // text button
    else {
      button = new JButton(label); 
      // Text buttons are 60x50 unless the caller asks for the icon size, as the quick rewind and
      // advance buttons do.
      button.setPreferredSize(useIconDim ? iconButtonDim : textButtonDim);
    }
    
    // common settings
    button.setToolTipText(tooltip);
    // Every new button starts disabled; subclasses enable it later through enableButtons.
    button.setEnabled(false);
    button.setMargin(buttonInsets);
    if (getBgColor() != null)  button.setBackground(getBgColor());
    if (getFgColor() != null)  button.setForeground(getFgColor());
    
    // remove border
    if (isMiniApp()) button.setBorder(BorderFactory.createEmptyBorder());  
    
    return button;
    
  }

  public JTextField configureText(String text, 
                                  String tooltip, 
                                  Dimension dim, 
                                  boolean bold, 
                                  int alignment,
                                  boolean editable) {
    JTextField textField = new JTextField(text);
    textField.setToolTipText(tooltip);
    // A non-editable field is also disabled, so it cannot take focus or input.
    textField.setEnabled(editable);
    textField.setPreferredSize(dim);
    textField.setMargin(buttonInsets);
    if (getBgColor() != null)  textField.setBackground(getBgColor());
    if (getFgColor() != null)  textField.setForeground(getFgColor());
    
    textField.setHorizontalAlignment(alignment);
    textField.setBorder(BorderFactory.createEmptyBorder());
    textField.setPreferredSize(dim);
    
    // Keeps the current font family and size, switching only the style to bold.
    if (bold)  textField.setFont(new Font(textField.getFont().getName(), Font.BOLD, textField.getFont().getSize()));
  
    return textField;
  }
      
  public ImageIcon createImageIcon(String path, String description) {
    // getClass() is the runtime subclass, so a relative name resolves against that class's package
    // on the classpath.
    URL imgURL = getClass().getResource(path);
    if (imgURL != null) {
      return new ImageIcon(imgURL, description);
    } 
    logger.debug("createImageIcon() couldn't find file: " + path);
    return null;
  }
  
  public OrkMP getViewer() {
    return viewer; 
  }

  public void setViewer(OrkMP viewer) {
    this.viewer = viewer;
  }

  public Color getBgColor() {
    return bgColor;
  }

  public void setBgColor(Color bgColor) {
    this.bgColor = bgColor;
  }

  public Color getFgColor() {
    return fgColor;
  }

  public void setFgColor(Color fgColor) {
    this.fgColor = fgColor;
  }
  
  public Insets getButtonInsets() {
    // Falls back to the default 2-pixel insets; setButtonInsets ignores null, so this field keeps
    // a value.
    if (buttonInsets == null) {
      buttonInsets = new Insets(2,2,2,2);
    }
    return buttonInsets;
  }

  public void setButtonInsets(Insets buttonInsets) {
    if (buttonInsets != null) {
      this.buttonInsets = buttonInsets;
    }
  }
    
  public int getButtonPanelWidth() {
    return buttonPanelWidth;
  }

  public void setButtonPanelWidth(int buttonPanelWidth) {
    this.buttonPanelWidth = buttonPanelWidth;
  }
  
  public boolean isMiniApp() {
    return miniApp;
  }

  public void setMiniApp(boolean miniApp) {
    this.miniApp = miniApp;
  }
}

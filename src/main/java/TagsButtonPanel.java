/*
 * Builds a left-aligned, gapless row of tag navigation buttons, led by a "Tags:" field in the mini
 * app or by a disabled spacer button otherwise. Each control added widens the panel width kept by
 * the ButtonPanel base class. A click goes first to the base class handler, then is matched by
 * source to a viewer call: gotoTag with a fixed keyword, or playCurrentTag. When showTagControls
 * is false the constructor returns early and every control stays null, so enableButtons,
 * disableButtons and enableTagsField may only be called after the controls exist.
 */
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JTextField;

/*
 * Creates the panel that holds the buttons and texts related to the tags:
 *  - text field for the tags (mini app only)
 *  - button: go to first tag
 *  - button: go to previous tag
 *  - button: play current tag
 *  - button: go to next tag
 *  - button: go to last tag
 */
class TagsButtonPanel extends ButtonPanel implements ActionListener {

	static final long serialVersionUID = 1L;
	static LogManager logger = new LogManager(TagsButtonPanel.class);
	private JTextField tagsField;
	
	private JButton firstTagButton, previousTagButton, playCurrentTagButton,nextTagButton, lastTagButton;
	/**
	 * The spacer is as tall as the icon buttons and SPACE_WIDTH wide.
	 */
	private Dimension spaceDim=new Dimension(SPACE_WIDTH,BUTTON_ICON_HEIGHT);
	private 	JButton space;
	TagsButtonPanel(OrkMP viewer){
		super(viewer);
		setLayout(new FlowLayout(FlowLayout.LEFT, 0,0));

		// Returning here leaves the panel empty and its width unchanged.
		if (viewer.showTagControls==false)
			return;
		
		if (isMiniApp()){
			tagsField=configureText("Tags:", "", new Dimension(35, 25), true, JTextField.CENTER, false);
		
			this.add(tagsField);
			setButtonPanelWidth(getButtonPanelWidth()+SPACE_WIDTH*2);
		}
		else{
			space=new JButton("");
			space.setEnabled(false);
			space.setPreferredSize(spaceDim);
			this.add(space);
			// The spacer adds one SPACE_WIDTH, while the field and each button add two; five
			// buttons plus the spacer add 11 SPACE_WIDTH in total.
			setButtonPanelWidth(getButtonPanelWidth()+SPACE_WIDTH);
		}
		
		firstTagButton = configureButton("icon_first_tag.png", "|<","First tag",true);
		this.add(firstTagButton);
    	firstTagButton.addActionListener(this);
    	setButtonPanelWidth(getButtonPanelWidth()+SPACE_WIDTH*2);


		previousTagButton = configureButton("icon_previous_tag.png", "<","Previous tag",true);
		this.add(previousTagButton);
    	previousTagButton.addActionListener(this);    	
    	setButtonPanelWidth(getButtonPanelWidth()+SPACE_WIDTH*2);


		playCurrentTagButton = configureButton("icon_play_tag.png", "<html>Play<br>Tag</html","Play current tag",false);
		this.add(playCurrentTagButton);
    	playCurrentTagButton.addActionListener(this);    	
    	setButtonPanelWidth(getButtonPanelWidth()+SPACE_WIDTH*2);

		nextTagButton = configureButton("icon_next_tag.png", ">","Next tag",true);
		this.add(nextTagButton);
    	nextTagButton.addActionListener(this);    
    	setButtonPanelWidth(getButtonPanelWidth()+SPACE_WIDTH*2);

    	lastTagButton = configureButton("icon_last_tag.png", ">|","Last tag",true);
		this.add(lastTagButton); 
    	lastTagButton.addActionListener(this);
    	setButtonPanelWidth(getButtonPanelWidth()+SPACE_WIDTH*2);
	}
	
	/**
	 * Only the mini app creates the text field, so the call does nothing in the other layout.
	 */
	public void enableTagsField(boolean yes){
		if (isMiniApp()){
		 this.tagsField.setEnabled(yes);
		}
	}
	public void enableButtons(){
		 this.previousTagButton.setEnabled(true);
		 this.nextTagButton.setEnabled(true);
		 this.playCurrentTagButton.setEnabled(true);
		 this.firstTagButton.setEnabled(true);
		 this.lastTagButton.setEnabled(true); 
	}
	public void disableButtons(){
		 this.previousTagButton.setEnabled(false);
		 this.nextTagButton.setEnabled(false);
		 this.playCurrentTagButton.setEnabled(false);
		 this.firstTagButton.setEnabled(false);
		 this.lastTagButton.setEnabled(false); 
	}
	/**
	 * The base class handles the event first. Each branch then matches a button by identity, so an
	 * event from any other source reaches only the base handler.
	 */
	public   void actionPerformed(ActionEvent event) {
		super.actionPerformed(event);
		if (getViewer()!=null){

			if (event.getSource() == this.firstTagButton){
				getViewer().gotoTag("first_tag");
			}
			else if (event.getSource() == this.previousTagButton){
				getViewer().gotoTag("previous_tag");
			}
			else if (event.getSource() == this.playCurrentTagButton){
				getViewer().playCurrentTag();
			}
			else if (event.getSource() == this.nextTagButton){
				getViewer().gotoTag("next_tag");
			}
			else if (event.getSource() == this.lastTagButton){
				getViewer().gotoTag("last_tag");
			}
			
		}
		else{
			logger.error("actionPerformed() viewer is null, no action taken");
		}
				
	}
	

}

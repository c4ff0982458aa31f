/*
 * Builds a horizontal seek bar between two read-only time fields, draws the viewer's tags on the
 * bar as icons, and keeps bar and fields in step with playback. Slider values run from 0 to
 * 100000: a time maps to the position time/duration*100000, and a position maps back to a
 * percentage by dividing by 1000. The inner TimeSliderThread adds 100 ms to its offset every 100
 * ms while not paused and pushes the offset into setTimeValue. A drag by the user sets
 * NewValueComing, which makes setTimeValue drop those pushes until the drag ends and stateChanged
 * asks the viewer to seek. displayTags fills labelTable with tag icons; through displayLine and
 * getBestLabelPosition it also adds rows of line images whose widths add up to the pixel length of
 * a span.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SliderPanel extends JPanel implements ActionListener, WindowListener, ChangeListener{
	static final long serialVersionUID = 1;
	static LogManager logger = new LogManager(SliderPanel.class);
	    static final int SLIDER_MIN = 0;
	    static final int SLIDER_MAX = 100000;
	    static final int SLIDER_INIT = 0;
	    /**
	     * Dividing a slider value by this gives a percentage: with SLIDER_MAX 100000, a value of
	     * 25000 becomes 25.0.
	     */
	    static final int SLIDER_UNIT_IN_PERC=1000;
	    /**
	     * Equal to SLIDER_MAX, so a fraction of the duration times this value is a slider
	     * position: 30 s of 120 s gives 25000.
	     */
	    static final int SCALE_FACTOR=100000;
	    static final int DEFAULT_CURRENT_TIME_POSITION=5000;
	    static final int DEFAULT_TOTAL_TIME_POSITION=95000;
	    static final String INIT_TIME_OFFSET="00:00";
	    static final int MAX_SLIDER_WIDTH=650;
	    static final int SLIDER_WIDTH=350;
	    static final int SLIDER_HEIGHT=43; //without tags
	    static final int SLIDER_HEIGHT_WITH_TAGS=50;
	    static final int SLIDER_BORDER=15;//empirical number to normalize time in tags with size of the slider

	    static final int SLIDER_MINIAPP_WIDTH=260;
	    static final int SLIDER_MINIAPP_HEIGHT=50;

	    static final String ICON_TAG_POINT="icon_tag_span.png";
	    static final String ICON_TAG_POINT_SELECTED="icon_tag_span_selected.png";
	    static final String ICON_TAG_SPAN="icon_tag_span.png";
	    static final String ICON_TAG_SPAN_SELECTED="icon_tag_span_selected.png";
	    static final String ICON_2PIXEL_PAUSE_LINE="icon_blackline_top_2px.png";
	    static final String ICON_10PIXEL_PAUSE_LINE="icon_blackline_top_10px.png";
	    static final String ICON_50PIXEL_PAUSE_LINE="icon_blackline_top_50px.png";
	    static final String ICON_2PIXEL_CURRENT_TAG="icon_redline_bottom_2px.png";
	    static final String ICON_10PIXEL_CURRENT_TAG="icon_redline_bottom_10px.png";
	    static final String ICON_50PIXEL_CURRENT_TAG="icon_redline_bottom_50px.png";
	    static final String ICON_50PIXEL_BLANK="icon_blank_50px.png";
	   
	    /**
	     * Ordered from widest to narrowest (50, 10, 2 pixels), so index i here matches
	     * linesToUse[i] and step[i] in displayLine.
	     */
	    static final String[] pauseImageName = {ICON_50PIXEL_PAUSE_LINE, ICON_10PIXEL_PAUSE_LINE, ICON_2PIXEL_PAUSE_LINE};
	    static final String[] currTagImageName = {ICON_50PIXEL_CURRENT_TAG, ICON_10PIXEL_CURRENT_TAG, ICON_2PIXEL_CURRENT_TAG};

	    final Color DEFAULT_MINIAPP_BACKGROUND_COLOR=Color.decode("#CCCACA");
	    final Color DEFAULT_MINIAPP_FOREGROUND_COLOR=Color.BLACK;
	    
	    
	    final Color DEFAULT_BACKGROUND_COLOR= null;
	    final Color DEFAULT_FOREGROUND_COLOR=null;

	    
	    OrkMP viewer;	
		SeekSlider fbsTracker;
	    /**
	     * True from the first adjusting change event of a drag until the drag ends; while true,
	     * setTimeValue ignores timer updates.
	     */
	    boolean NewValueComing = false;
	    /**
	     * Maps a slider position to the label drawn there; displayTags, displayLine and
	     * getBestLabelPosition share it, and it becomes the slider's label table. Each position
	     * holds one label, so a later put at the same key replaces the earlier label.
	     */
	    Hashtable <Integer, JLabel> labelTable =  new Hashtable<Integer, JLabel> ();
	    
	    boolean countDown = false; //true=countdown; false=countup
	    /**
	     * Offsets in milliseconds are added to this reference's millis and then formatted as clock
	     * time, so 75000 ms prints as 01:15.
	     */
	    Calendar timeRefInMSec=null;
	    
	    TimeSliderThread timeSlider = null;
	    
	    private int sliderWidth = SLIDER_WIDTH;
	    /**
	     * Both constructor branches replace this value, with either the mini-app height or a
	     * height that depends on whether there are tags.
	     */
	    private int sliderHeight = 350;
	    private long durationInMsec = 0;
	    private JTextField currentTimeInSecs = new JTextField(INIT_TIME_OFFSET);
	    private JTextField totalTimeInSecs = new JTextField(INIT_TIME_OFFSET);   
		private Color bgColor=DEFAULT_MINIAPP_BACKGROUND_COLOR;
		private Color fgColor=DEFAULT_MINIAPP_FOREGROUND_COLOR;
		private boolean miniApp=true;
		
	    public SliderPanel( OrkMP viewer, boolean countdown //true=countdown; false=countup
	    ) {
	    	super(new BorderLayout());
	    	if (viewer == null){
	    		logger.error("SliderPanel() invalid viewer null, exiting.");
	    	}
	    	else{
	    		miniApp=viewer.miniApp;
	    		setBgColor(viewer.getBgColor());
	    		setFgColor(viewer.getFgColor());
	    	}
	    	
	    	timeRefInMSec = Calendar.getInstance();
	    	// set(...) leaves the millisecond field alone, and getInstance filled it from the
	    	// current time, so it is zeroed separately; otherwise the displayed seconds could be
	    	// off.
	    	timeRefInMSec.set(0,0,0, 0, 0, 0);
	    	timeRefInMSec.set(Calendar.MILLISECOND, 0);
    	    this.viewer = viewer;
    	    countDown = countdown;
    	    
    	    // The BorderLayout passed to super is replaced here, so the panel lays out its
    	    // children left to right with no gaps.
    	    setLayout(new FlowLayout(FlowLayout.LEFT, 0,0));
    	    durationInMsec= viewer.totalDurationInMSec;
    	    
	        fbsTracker= new SeekSlider(JSlider.HORIZONTAL,
	                                      SLIDER_MIN, SLIDER_MAX, SLIDER_INIT,viewer.tags, durationInMsec);
	        fbsTracker.addChangeListener(this);
	
	        fbsTracker.setToolTipText("Seek");
	        fbsTracker.setName("Seek");
	        if (miniApp){
	        	sliderWidth=SLIDER_MINIAPP_WIDTH;
	        	sliderHeight=SLIDER_MINIAPP_HEIGHT;
	        }
	        else{
		        // The width grows by 10 px for each tag beyond 10 and is capped at 650: 5 tags
		        // give 350, 20 tags give 450, 40 tags give 650.
		        sliderWidth= Math.min(MAX_SLIDER_WIDTH, SLIDER_WIDTH+Math.max(0,10*(viewer.totalTags-10)));
		        sliderHeight=viewer.tags!=null && !viewer.tags.isEmpty()?SLIDER_HEIGHT_WITH_TAGS:SLIDER_HEIGHT;
	        }
	        Dimension sliderDimension = new Dimension(sliderWidth, sliderHeight);
	        fbsTracker.setPreferredSize(sliderDimension);
	        //to color the line between maximum and knob
	        fbsTracker.putClientProperty("JSlider.isFilled", Boolean.TRUE);
	        // displayTags also builds the tag labels here. The bold, read-only styling is applied
	        // only when it returns true, but setCurrentTimeOffset applies the same styling on
	        // every call.
	        if (displayTags(viewer) ){
	        	currentTimeInSecs.setEditable(false);
			    currentTimeInSecs.setFont(new Font(currentTimeInSecs.getFont().getName(),Font.BOLD,currentTimeInSecs.getFont().getSize()));
	        	totalTimeInSecs.setEditable(false);
	        	totalTimeInSecs.setFont(new Font(totalTimeInSecs.getFont().getName(),Font.BOLD,totalTimeInSecs.getFont().getSize()));
	        }
	        // Shows 00:00 as the current time and fills in the total time before the panel is
	        // first shown.
	        setCurrentTimeOffset(0);

	        Dimension timeLabelDimension= new Dimension(40,sliderHeight);
	        if (getBgColor()!=null){
	        	currentTimeInSecs.setBackground(getBgColor());
	        }
	        if (getFgColor()!=null){
	        	currentTimeInSecs.setForeground(getFgColor());
	        }
	        currentTimeInSecs.setPreferredSize(timeLabelDimension);
	        currentTimeInSecs.setHorizontalAlignment(JTextField.CENTER);
	        currentTimeInSecs.setBorder(BorderFactory.createEmptyBorder());
	        //Turn on ticks at major tick marks.
	        fbsTracker.setPaintTicks(true);
	        // Major ticks every 10000 units, which is one tenth of the bar.
	        fbsTracker.setMajorTickSpacing(SCALE_FACTOR/10);
	        if (getBgColor()!=null){
	        	fbsTracker.setBackground(getBgColor());
	        }
	        if (getFgColor()!=null){
	        	fbsTracker.setForeground(getFgColor());
	        }
	        
	        fbsTracker.setBorder(BorderFactory.createEmptyBorder());
	        if (getBgColor()!=null){
	        	totalTimeInSecs.setBackground(getBgColor());
	        }
	        if (getFgColor()!=null){
	        	totalTimeInSecs.setForeground(getFgColor());
	        }
	        totalTimeInSecs.setPreferredSize(timeLabelDimension);
	        totalTimeInSecs.setHorizontalAlignment(JTextField.CENTER);
	        totalTimeInSecs.setBorder(BorderFactory.createEmptyBorder());

	        add(currentTimeInSecs);
	        // FlowLayout ignores the constraint, so the order of the add calls alone places
	        // current time, slider and total time.
	        add(fbsTracker,BorderLayout.LINE_START);
	       
	        add(totalTimeInSecs);
	        
	        // The thread is only created here; starting it is left to the caller.
	        if (this.viewer!=null)	        	
	        	timeSlider 	= new TimeSliderThread(this.durationInMsec);

	    }

	    /**
	     * Re-reads the duration from the stored viewer and the tags from the argument, hands both
	     * to the slider and the duration to the timer thread, then rebuilds the labels. The timer
	     * thread must already exist.
	     */
	    void updateSlider(OrkMP viewer){
	    	durationInMsec= this.viewer.totalDurationInMSec;
	    	fbsTracker.totalDurationInMSec=durationInMsec;
	    	fbsTracker.tags=viewer.tags;
	    	timeSlider.durationInMsec=durationInMsec;
	    	
	    	displayTags(viewer);
	    }
	    /**
	     * Registers this panel with the window; every window callback below is empty.
	     */
	    void addWindowListener(Window w){
	    	w.addWindowListener(this);
	    }

	public void windowIconified(WindowEvent e) {
		
	}

	public void windowDeiconified(WindowEvent e) {
		
	}

	public void windowOpened(WindowEvent e) {
		
	}

	public void windowClosing(WindowEvent e) {
		
	}

	public void windowClosed(WindowEvent e) {
		
	}

	public void windowActivated(WindowEvent e) {
		
	}

	public void windowDeactivated(WindowEvent e) {
		
	}

	/**
	 * A programmatic setValue fires a non-adjusting event while NewValueComing is false, so it
	 * never triggers a seek. When a drag ends, the value becomes a percentage: 42000 / 1000 =
	 * 42.0.
	 */
	public void stateChanged(ChangeEvent e) {
        JSlider source = (JSlider)e.getSource();
        if (!source.getValueIsAdjusting()) {
        	//End of changing. Asking viewer to change time
        	if (NewValueComing){
        		NewValueComing=false;
        		float timeInPerc = (float)source.getValue()/SLIDER_UNIT_IN_PERC;
        		this.viewer.seekViewerPerc(timeInPerc);        		
        	}

        }
        else{
        	if (!NewValueComing)
        		NewValueComing=true;
        }
		

	}

	public void actionPerformed(ActionEvent e) {
		
	}
	/**
	 * Does nothing during a drag so the knob does not jump back under the user. Otherwise it
	 * updates the text and the knob: 30000 ms of 120000 ms gives position 25000.
	 */
	public void setTimeValue (long  timeInMSec){
		if (fbsTracker.getValueIsAdjusting() || NewValueComing)
			return;
		setCurrentTimeOffset(timeInMSec);
		int position=(int)((float)timeInMSec/durationInMsec*SCALE_FACTOR);
		fbsTracker.setValue(position);
		
		
	}
	/**
	 * The argument is multiplied by the duration without dividing by 100, so it acts as a
	 * fraction: 0.25 with 120000 ms gives 30000, which is returned.
	 */
	public long setCurrentTimeOffsetInPerc (float offsetInPerc){
		long offsetInMSec=(long)(offsetInPerc*durationInMsec);
		setCurrentTimeOffset(offsetInMSec);
		return offsetInMSec;
	}
	public void setCurrentTimeOffset (long currentTimeInMSec){
		SimpleDateFormat sdf= new SimpleDateFormat("mm:ss");
		// Hours appear when the current offset or the total reaches one hour. The total uses the
		// same format.
		if (Math.max(currentTimeInMSec, durationInMsec)>=(60*60*1000)){
			sdf= new SimpleDateFormat("H:mm:ss");
		}
		// The total shows zero unless the viewer has audio or screen content.
		long totalTimeToShow=timeRefInMSec.getTimeInMillis();
		if (viewer!=null && (viewer.hasAudio || viewer.hasScreen)){
			totalTimeToShow=timeRefInMSec.getTimeInMillis()+durationInMsec;
		}
		long currTimeToShow=timeRefInMSec.getTimeInMillis()+currentTimeInMSec;
		// Countdown shows the time remaining: with a duration of 120000 and a current time of
		// 30000 the field reads 01:30.
		if (countDown && (viewer.hasAudio || viewer.hasScreen)  ){
			currTimeToShow=timeRefInMSec.getTimeInMillis()+durationInMsec-currentTimeInMSec;
		}
		
		currentTimeInSecs.setText(sdf.format(currTimeToShow));
	    currentTimeInSecs.setEditable(false);
	    currentTimeInSecs.setFont(new Font(currentTimeInSecs.getFont().getName(),Font.BOLD,currentTimeInSecs.getFont().getSize()));
	       
		totalTimeInSecs.setText(sdf.format(totalTimeToShow));
	    totalTimeInSecs.setEditable(false);
       
	    totalTimeInSecs.setFont(new Font(totalTimeInSecs.getFont().getName(),Font.BOLD,totalTimeInSecs.getFont().getSize()));
	    // Handing the table to the slider again makes it pick up any labels added since.
	    fbsTracker.setLabelTable(labelTable);
		
		
	}
    /**
     * Returns an ImageIcon, or null if the path was invalid.
     */
    protected ImageIcon createImageIcon(String path,
                                               String description) {
        // The class sits in the default package, so a relative path resolves from the classpath
        // root.
        URL imgURL = getClass().getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL, description);
        } else {
        	logger.debug("createImageIcon() couldn't find file: " + path);
            return null;
        }
    }
    
    /**
     * With no tags it hides the labels and returns false. With a zero duration it returns false
     * and leaves the old labels as they are. Otherwise it clears the table, adds an icon for each
     * tag, then adds pause lines, and returns true.
     */
    public boolean displayTags(OrkMP viewer){
    	List <OrkTag> tags=viewer.tags;
    	if ( tags==null || tags.isEmpty()){
    		if (fbsTracker!=null){
    			fbsTracker.setPaintLabels(false);
    		}
    		return false;
    	}
    	logger.debug("displayTags() tags size="+(tags!=null?tags.size():0));
    	long duration=viewer.totalDurationInMSec;
    	if (duration==0){
    		logger.error("displayTags() Duration=0, cannot calculate tags positions.");
    		return false;
    	}
    	int tagPosition=0;
    	labelTable.clear();
    	String imageName;

    	// Counts from 1 to compare with viewer.currentTag.
    	for (int currTag=1; currTag<=tags.size(); currTag++){
    		OrkTag tag=tags.get(currTag-1);
    		JLabel tagLabel;
    		// The multiply is done in double: a tag at 60000 ms in 240000 ms lands at 25000.
    		tagPosition=(int)( tag.getStartOffsetInMSec() * (double)SCALE_FACTOR / duration );
    		
    		String imageTooltip="";
			String tagType="";
    		// For a span that is the current tag, red lines are drawn under its length with force
    		// set, so they take exact positions and may replace labels already there.
    		if (tag.getDurationInSec() > 0){    			
    			//tag with a duration
    			if (currTag==viewer.currentTag){
    				imageName=ICON_TAG_POINT_SELECTED;    			
    				displayLine(tag.getStartOffsetInMSec(), tag.getDurationInSec(), currTagImageName, true);
    			}
    			else{
    				imageName=ICON_TAG_SPAN;
    			}    			
    		} else {
   				if (currTag==viewer.currentTag){
    				imageName=ICON_TAG_POINT_SELECTED;
    			}
    			else{
    				imageName=ICON_TAG_POINT;
    			}    			
    		}
			tagType=""+tag.getTagtype();
			imageTooltip=tagType+"-"+tag.getTagtext();
    		if (imageName!=null){
           		ImageIcon imageIcon=createImageIcon(imageName, imageTooltip);
        		tagLabel = new JLabel(imageIcon);
        		// Tag icons go in before any pause line, so two tags with the same position leave
        		// only the later icon.
        		labelTable.put(tagPosition, tagLabel);        			
    		}

    	}
    	//Display tags not-recorded
    	for (int currTag=1; currTag<=tags.size(); currTag++){
    		OrkTag tag=tags.get(currTag-1);
    		if (tag.getTagtype().equalsIgnoreCase(viewer.getNoRecTagtypeName()) 
    				&& tag.getDurationInSec()!=0){
    			displayLine(tag.getStartOffsetInMSec(), tag.getDurationInSec(), pauseImageName,false);
    		}
    	}

    	
        if (labelTable!=null && !labelTable.isEmpty()){
        	fbsTracker.setLabelTable(labelTable);
	        fbsTracker.setPaintLabels(true);
        	
        }        
    	return true;
    	
    }
    
    /**
     * Splits a span into 50, 10 and 2 pixel images laid end to end from its start, and stores each
     * one in labelTable at the centre of the slice it covers.
     */
    public void displayLine (long startOffsetInMSec, int lineDurationInSec, String[] imageName, boolean force){
    	

    	
    	logger.debug("displayLine() startOffsetInMSec="+startOffsetInMSec+" lineDurationInSec="+lineDurationInSec
    			+" totalDurationInSec="+(durationInMsec/1000));
    	// Strips the margins at both ends: a width of 350 leaves 320 usable pixels.
    	int realSliderWidth=sliderWidth-SLIDER_BORDER*2; //sliderWidth - minimum - maximum 
    	// Pixels covered by the span: 320 * 30 s * 1000 / 120000 ms = 80.
    	int pixelToUse=(int)((float)realSliderWidth*(float)lineDurationInSec*1000/(float)durationInMsec);
    	int[] linesToUse={0,0,0};
    	// 80 px gives one 50 px image, then 30 % 50 = 30 gives three 10 px images, then 0 gives no
    	// 2 px images. For 67 px the counts are 1, 1 and 3, and the last odd pixel is dropped.
    	linesToUse[0]=(int)Math.floor((pixelToUse-pixelToUse%50)/50f);
    	linesToUse[1]=(int)Math.floor((pixelToUse%50)/10f);
    	linesToUse[2]=(int)Math.floor((float)(pixelToUse%10/2));
    	
    	int[] step={0,0,0};
    	// Slider units covered by one image of each width over 320 px: 15625, 3125 and 625.
    	step[0]=(int)(50*SCALE_FACTOR/(float)realSliderWidth);
    	step[1]=(int)(10*SCALE_FACTOR/(float)realSliderWidth);
    	step[2]=(int)(2*SCALE_FACTOR/(float)realSliderWidth);
    	int startPos=(int)(startOffsetInMSec*(float)SCALE_FACTOR/(float)durationInMsec);
    	
    	
    	for (int i=0; i<linesToUse.length; i++){
    		// Placing each image half a step past the running start centres it on its slice.
    		int halfStep=step[i]/2;
    		for (int j=0; j<linesToUse[i]; j++){
   				ImageIcon imageIcon=createImageIcon(imageName[i], "");
   				int imagePosition=startPos+halfStep;
   				if (force==false){
   					imagePosition=getBestLabelPosition(imagePosition);
   				}
   				// A position of 0, or -1 from getBestLabelPosition when no slot is free, is
   				// skipped without advancing startPos, so the next image tries the same slice.
   				if (imagePosition>0){
   					JLabel lineLabel = new JLabel(imageIcon);
   					labelTable.put(imagePosition, lineLabel);
   					startPos+=step[i];
   				}
   				else{
   					//Skip this drawing
   					logger.error("displayLine() error drawing line at slider offset="+(startPos+halfStep));
   				}
   				
   				
    		}
    		
    	}
    	    	
    	
    }
    
    /**
     * Returns the position itself if it is free. Otherwise it tries +1, -1, +2, -2, +3, -3,
     * skipping positions of 0 or less, and returns -1 if all are taken. Example: 5000 and 5001 are
     * taken and 4999 is free, so it returns 4999.
     */
    public int getBestLabelPosition(int initialPosition){
    	//position to check on the slider
    	int result=-1;
    	
		if (labelTable.get(initialPosition)!=null){
			//position is occupied
			for (int j=1; j<4; j++){
				//position (+1, -1, +2, -2, +3, -3) is free
				if (labelTable.get(initialPosition+j)==null){
					return initialPosition+j;
				}				
				else{
					if(initialPosition-j>0 && labelTable.get(initialPosition-j)==null){
						return initialPosition-j;
					}						
				}
				
			}
		}
		else{
			//position is free
			return initialPosition;
		}
		return result;

    }

    public int getSliderWidth() {
		return sliderWidth;
	}
	/**
	 * Sleeps 100 ms per pass and counts up only while not paused. Once past the duration it calls
	 * viewer.stop and skips the display update, but it keeps looping until stopThread is set.
	 * Exceptions, including interrupts, are swallowed, so only stopThread ends the loop, after
	 * which the offset is reset to 0.
	 */
	public class TimeSliderThread extends Thread    {
	    /**
	     * Both flags are volatile because other threads set them while run reads them.
	     */
	    volatile boolean stopThread =false;
	    volatile boolean paused = false;
	    long timeOffsetInMSec=0;
	    long durationInMsec=0;
	    public TimeSliderThread(long duration){
	    	durationInMsec=duration;
	    }

	    public void init(){
	    }

	    public void run(){
	    	while (!stopThread){
	        	try{
		        	TimeSliderThread.sleep(100);
		        	//While the video is running, the timer should be increased. A way to stop the timer is by using pauseTimer() and resumeTimer
		        	if (!paused){
		        		timeOffsetInMSec+=100;
		        	}	        	
		        	if (timeOffsetInMSec>durationInMsec){
		        		viewer.stop();
		        		continue;	        		
		        	}
		        	if (viewer.sliderPanel!=null){
		        		viewer.sliderPanel.setTimeValue(timeOffsetInMSec);
		        	}
	        	}
	        	catch (Exception e){
	        	}
	    	}
    		timeOffsetInMSec=0;
	       	logger.debug("TimerSliderThread run() thread exiting.");
	        
	    }
	    /**
	     * Resets the text and the knob to zero and leaves the timer paused; the thread keeps
	     * running, and resumeTimer counts again from zero.
	     */
	    public void stopTimer(){
    		if (viewer.sliderPanel!=null){
    			viewer.sliderPanel.setCurrentTimeOffset(0);
    			viewer.sliderPanel.fbsTracker.setValue(0);
    		}
    		timeOffsetInMSec=0;
    		paused=true;	    		
	    }
	    public void pauseTimer(){
	    	paused=true;
	    }
	    public void resumeTimer(){
	    	paused=false;
	    }
		public long getTimeOffsetInMSec() {
			return timeOffsetInMSec;
		}
		/**
		 * Lets a seek move the counter so later ticks continue from the new offset.
		 */
		public void setTimeOffsetInMSec(long timeOffsetInMSec) {
			this.timeOffsetInMSec = timeOffsetInMSec;
		}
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

	
}

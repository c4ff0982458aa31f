/*
 * Plays back a recorded session: a framebuffer stream opened by RfbProto from the FBSURL
 * parameter, an audio file played by OrkPlayerApplet, or both, kept in step with a slider timer.
 * init reads the parameters and builds the containers, then starts a thread whose run method
 * measures both durations, builds the control bar and canvas, and then either drives the
 * framebuffer protocol loop or starts audio-only playback. Play, pause, seek and stop each fan out
 * to whichever of the audio player, RfbProto and slider timer exist, guarded by the hasAudio and
 * hasScreen flags. Tags parsed from a semicolon/comma list are sorted by offset and walked with a
 * 1-based currentTag index. When started from main, parameters come from command-line name/value
 * pairs instead of applet parameters.
 */
import java.applet.Applet;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.JPanel;

/**
 * New Class for Vnc Audio/Mediaplayer Applet.
 *
 */
public class OrkMP extends Applet implements java.lang.Runnable, WindowListener
 {
	
	static final long serialVersionUID = 1L;
	static LogManager logger = new LogManager(OrkMP.class);
    /**
     * Command names accepted by gotoTag, compared ignoring case; any other string moves no tag
     * index but still seeks to the current tag.
     */
    final String FIRST_TAG = "first_tag";
    final String LAST_TAG = "last_tag";
    final String PREVIOUS_TAG = "previous_tag";
    final String NEXT_TAG = "next_tag";
    /**
     * Separators used by parseTags: ";" splits the list into tags and "," splits one tag into its
     * fields.
     */
    final String TAG_SEPARATOR_TOKEN = ";";
    final String TAG_FIELD_SEPARATOR_TOKEN = ",";
    /**
     * Null means no explicit color; readParameters applies these in place of the mini-app colors
     * when MINIAPP is not YES.
     */
    final Color DEFAULT_BACKGROUND_COLOR = null;
    final Color DEFAULT_FOREGROUND_COLOR = null;
    final Color DEFAULT_MINIAPP_BACKGROUND_COLOR = Color.decode("#CCCACA");
    final Color DEFAULT_MINIAPP_FOREGROUND_COLOR = Color.BLACK;
    /**
     * Mini-app sizes are the field defaults; init switches the popup size and readParameters
     * switches the applet size to the larger values when MINIAPP is not YES.
     */
    final int DEFAULT_MINIAPP_WINDOW_WIDTH = 340;
    final int DEFAULT_MINIAPP_WINDOW_HEIGHT = 75;
    final int DEFAULT_WINDOW_WIDTH = 800;
    final int DEFAULT_WINDOW_HEIGHT = 632;
    final int DEFAULT_MINIAPP_APPLET_WIDTH = 340;
    final int DEFAULT_MINIAPP_APPLET_HEIGHT = 75;
    final int DEFAULT_APPLET_WIDTH = 1024;
    final int DEFAULT_APPLET_HEIGHT = 768;
    /**
     * Cleared only by main; it selects where readParameter looks and whether fatal errors stop a
     * thread or exit the JVM.
     */
    boolean inAnApplet = true;
    boolean inSeparateFrame = false;
    String [] mainArgs;
    RfbProto rfb;
    Thread playerThread;
    Frame vncFrame;
    Container vncContainer;
    ScrollPane desktopScrollPane;
    GridBagLayout gridbag;
    AudioButtonPanel audioButtonPanel;
    TagsButtonPanel tagsButtonPanel;
    public static void main(String[] argv) 
    {
        // Command-line arguments are read as alternating name and value, e.g. HOST h FBSURL u; a
        // separate frame is forced so init wraps the applet in its own Frame.
        OrkMP v = new OrkMP();
        v.mainArgs = argv;
        v.inAnApplet = false;
        v.inSeparateFrame = true;
        v.init();
        v.start();
    }
    /**
     * Stays null until displayMenuAndScreen runs with controls shown, so every user checks it and
     * its timeSlider first.
     */
    SliderPanel sliderPanel = null;
    Label connStatusLabel;
    VncCanvas vc;
    OrkPlayerApplet audioPlayer = null;
    OptionsFrame options;
    ClipboardFrame clipboard;
    RecordingFrame rec;
    /**
     * Lock shared by setRecordingStatus, checkRecordingStatus, startRecording and stopRecording
     * around sessionFileName, recordingActive and recordingStatusChanged.
     */
    Object recordingSync;
    String sessionFileName;
    boolean recordingActive;
    boolean recordingStatusChanged;
    String cursorUpdatesDef;
    String eightBitColorsDef;
    String socketFactory;
    String host;
    String playURL;
    String audioPlayURL;
    /**
     * Taken from TIMEOFFSETSEC and returned by getTimeOffsetSec; later seeks do not update it.
     */
    int playOffsetSec = 0;
    boolean countDown = false;
    boolean paused = false;
    int port;
    String passwordParam;
    boolean showControls;
    boolean showTagControls = true;
    boolean offerRelogin;
    boolean showOfflineDesktop;
    int deferScreenUpdates;
    int deferCursorUpdates;
    int deferUpdateRequests;
    /**
     * Whole seconds of a seek asked for before framebuffer playback exists; run and seekSlider
     * start audio and the slider from it, and stop resets it to 0.
     */
    int preStartSeekRequest = 0;
    /**
     * hasScreen comes from a non-null playURL in init or from setFbsURL; hasAudio is set only by
     * initAudio with a non-blank URL.
     */
    boolean hasAudio = false;
    boolean hasScreen = false;
    boolean usingCache = false;
    List<OrkTag> tags = null;
    /**
     * 1-based index into tags, 0 meaning no tag; kept between 1 and totalTags by the goto methods.
     */
    int currentTag = 0;
    int totalTags = 0;
    /**
     * Set in run to the longer of the framebuffer and audio durations; setAudioURL and
     * playAudioAtMillisecOffset replace it with the audio duration alone.
     */
    long totalDurationInMSec = 0;
    long audioDurationInMSec = 0;
    String sessionid = "";
    /**
     * Popup size handed to resizeApplet when run starts audio-only playback.
     */
    int viewerPopupWidth = DEFAULT_MINIAPP_WINDOW_WIDTH;
    int viewerPopupHeight = DEFAULT_MINIAPP_WINDOW_HEIGHT;
    int appletWidth = DEFAULT_MINIAPP_APPLET_WIDTH;
    int appletHeight = DEFAULT_MINIAPP_APPLET_HEIGHT;
    boolean appletResizable = false;
    int quickRewindSecs = 0;
    int quickAdvanceSecs = 0;
    String noRecTagtypeName = null;
    private Color fgColor = DEFAULT_MINIAPP_FOREGROUND_COLOR;
    private Color bgColor = DEFAULT_MINIAPP_BACKGROUND_COLOR;
    boolean miniApp = false;
    public static Applet refApplet;
    /**
     * Last encoding list sent by setEncodings; nEncodingsSaved stays 0 until the first send, which
     * makes the automatic choice start with EncodingTight.
     */
    int encodingsSaved[];
    int nEncodingsSaved;
    public void init() 
    {
    	//read version info
    	FileUtil.getVersionInfo(OrkMP.class.getName(),this.getClass().getResourceAsStream("version.txt"));
        // Must run first: it settles inSeparateFrame, miniApp, playURL and the tag list used
        // below. A positive TIMEOFFSETSEC reaches seekViewerMSecs here while hasScreen and
        // hasAudio are still false, so it is only stored in preStartSeekRequest, e.g. 90 seconds
        // gives 90.
        readParameters();
        refApplet = this;
        // Standalone, the applet sits in the centre of the new frame; an applet asking for a new
        // window gets an empty frame that becomes the container for all later content instead.
        if (inSeparateFrame) 
        {
            vncFrame = new Frame("TightVNC");
            if (!inAnApplet) 
            {
                vncFrame.add("Center", this);
            }
            vncContainer = vncFrame;
        } 
        else 
        {
            vncContainer = this;
        }
        recordingSync = new Object();
        options = new OptionsFrame(this);
        clipboard = new ClipboardFrame(this);
        // The recording window exists only when its security check passes; rec stays null
        // otherwise, which disconnect and destroy test for.
        if (RecordingFrame.checkSecurity()) 
        {
            rec = new RecordingFrame(this);
        }
        sessionFileName = null;
        recordingActive = false;
        recordingStatusChanged = false;
        cursorUpdatesDef = null;
        eightBitColorsDef = null;
        // add window listener to the frame
        if(inSeparateFrame) {
        	// windowClosing then disconnects and, standalone, exits.
        	vncFrame.addWindowListener(this);
        }
        //add the AudioPlayer instance
        audioPlayer = new OrkPlayerApplet(this);
        //check mediaplayer or viewer mode?
        hasScreen = playURL!=null;
        if(!miniApp) {
	        viewerPopupWidth = DEFAULT_WINDOW_WIDTH;
	        viewerPopupHeight = DEFAULT_WINDOW_HEIGHT;
        }
        // Started last so that the player, options and container exist before run uses them; all
        // network work and GUI building happen on this thread, not the caller's.
        playerThread = new Thread(this);
        playerThread.start();
    }
    // Override update() to avoid flicker
    public void update(Graphics g) 
    {

    }
    //playback controls
    public void play() 
    {
    	// Resumes each source that exists: audio replays audioPlayURL through the player, the
    	// framebuffer stream resumes and the slider timer resumes; paused is cleared last so
    	// quickRewindAdvance reads the new state.
    	if(hasAudio)
    	{
    		audioPlayer.play(audioPlayURL);
    	}
    	if(hasScreen) {
    		rfb.resume();
    	}
    	if(sliderPanel!=null && sliderPanel.timeSlider!=null)
    	{
    		sliderPanel.timeSlider.resumeTimer();
    	}
    	paused = false;
    }

    public void pause() 
    {
    	// Mirror of play; paused is set true so quickRewindAdvance knows to leave playback paused
    	// after its seek.
    	if(hasAudio) 
    	{
    		audioPlayer.pause();
    	}
    	if(hasScreen) {
    		rfb.pause();
    	}
    	if(sliderPanel!=null && sliderPanel.timeSlider!=null)
    	{
    		sliderPanel.timeSlider.pauseTimer();
    	}
    	paused = true;
    }
    
    public void setTimeOffsetSec(int seconds) {
		// Only seeks; playOffsetSec keeps its TIMEOFFSETSEC value, so getTimeOffsetSec does not
		// reflect this call.
		seekViewerSeconds(seconds);
	}
    public int getTimeOffsetSec() {
    	return playOffsetSec;
    }
    public void seekViewerSeconds(int seconds) 
    {
        logger.debug("seekViewerSeconds() Seeking to " + seconds + " seconds");
        // Converts whole seconds to milliseconds, e.g. 90 becomes 90000, and shares the
        // millisecond path below.
        long msec = seconds * 1000; 
        seekViewerMSecs(msec);
    }
    
    public void seekViewerMSecs(long msec) {
        logger.debug("seekViewerMSecs() Seeking to " + msec + " milli-seconds");
        // Before framebuffer playback exists the request is stored in whole seconds and audio, if
        // present, seeks at once; once it exists only RfbProto seeks. The slider is moved in both
        // cases.
        if(!hasScreen)
        {
        	// The cast binds before the division, so the value is truncated to whole seconds: 2750
        	// ms is stored as 2.
        	preStartSeekRequest = (int) msec/1000;
            logger.debug("seekViewerMSecs() RFB system not initialized, stored seek request");
        	if(hasAudio)
        	{
        		audioPlayer.SeekAudioPlayerMSec(msec);
        	}
        }
        else
        {
        	rfb.seekOffsetInMSecs(msec);
        }
    	if(sliderPanel!=null && sliderPanel.timeSlider!=null)
    	{
    		sliderPanel.timeSlider.setTimeOffsetInMSec(msec);
    	}
    }


    public void seekViewerPerc(float perc) {
    	// Percent of the total duration, e.g. perc 25 with totalDurationInMSec 600000 gives 150000
    	// ms. Only one target seeks, the screen if present otherwise audio; unlike seekViewerMSecs
    	// no pre-start request is stored and the slider field is written directly.
    	long msec = (long) (perc * totalDurationInMSec/100);
        logger.debug("seekViewerPerc() Seeking viewer in percentage " + perc + " in msec=" + msec);
    	//check if video is initialized or not
        if(hasScreen) {
        	rfb.seekOffsetInMSecs(msec);
        } else if(hasAudio) {
        	 audioPlayer.SeekAudioPlayerMSec(msec);
        }
    	if(sliderPanel!=null && sliderPanel.timeSlider!=null)
    	{
    		sliderPanel.timeSlider.timeOffsetInMSec = msec;
    	}
    }

    // Create the applet GUI and start applet's operation.
    //
    public void run() 
    {
        // Shared constraint holder later filled by showConnectionStatus, askPassword and
        // displayMenuAndScreen.
        gridbag = new GridBagLayout();
        try 
        {
            // Stays 0 without a screen, so the total becomes the audio duration alone.
            long fbsDuration = 0;
            //calculate the audio duration first
            initAudio(audioPlayURL);
            // Audio is measured first; with a screen the connection, handshake and initialisation
            // run in order, then all framebuffer updates are gathered before the framebuffer
            // duration is read.
            if(hasScreen)
            {
	            connectAndAuthenticate();
	            doProtocolInitialisation();	        
	            rfb.getTotalFrameBufferUpdates();
	        	fbsDuration = rfb.getTotalDurationInMSec();
            }	        
            //calculate total playback duration here
            totalDurationInMSec = Math.max(fbsDuration, audioDurationInMSec);
            logger.debug("run() Total media duration in millisecs=" + totalDurationInMSec 
            		+ " fbs duration=" + fbsDuration
            		+ " audioDurationInMSec=" + audioDurationInMSec
            );
            // The GUI is built only after totalDurationInMSec is known.
            displayMenuAndScreen();
            moveFocusToDesktop();
            // With a screen this blocks running the protocol loop until it ends or throws;
            // audio-only playback starts from the stored pre-start seek, aligns the slider and
            // applies the popup size.
            if(hasScreen)
            {
            	processNormalProtocol();
            }
            else if(hasAudio)
            {
            	logger.debug("run(): Playing " + audioPlayURL);
                // The long literal makes the seconds-to-milliseconds product a long, e.g. 12 gives
                // 12000.
                audioPlayer.playFromOffsetInMsec(audioPlayURL,preStartSeekRequest * 1000L);
                seekSlider();
                resizeApplet(viewerPopupWidth, viewerPopupHeight);
            }
        } 
        catch (NoRouteToHostException e) 
        {
            // Specific network exceptions are caught before IOException, of which they are
            // subclasses, so each gets its own message; every path ends in fatalError except the
            // offline-desktop case.
            fatalError("Network error: no route to server: " + host, e);
        } 
        catch (UnknownHostException e) 
        {
            fatalError("Network error: server name unknown: " + host, e);
        } 
        catch (ConnectException e) 
        {
            fatalError("Network error: could not connect to server: "
                    + host + ":" + port, e);
        } 
        catch (EOFException e) 
        {
            // With Show Offline Desktop the last frame stays visible: input is disabled, the
            // stream closed and the buttons greyed out instead of replacing the view with an
            // error.
            if(showOfflineDesktop) 
            {
                e.printStackTrace();
                logger.debug("Network error: remote side closed connection");
                if (vc != null) 
                {
                    vc.enableInput(false);
                }
                // Change window title
                if (inSeparateFrame) 
                {
                    vncFrame.setTitle(rfb.desktopName + " [disconnected]");
                }
                if (rfb != null && !rfb.closed()) 
                {
                    rfb.close();
                }
                if (showControls && audioButtonPanel != null) 
                {
                    audioButtonPanel.disableButtonsOnDisconnect();
                    if (inSeparateFrame) 
                    {
                        vncFrame.pack();
                    } 
                    else 
                    {
                        validate();
                    }
                }
        	} 
            else 
            {
        		fatalError("Network error: remote side closed connection", e);
        	}
        } 
        catch (IOException e) 
        {
            // Messages are used when non-empty; otherwise the exception's toString gives at least
            // its class name.
            String str = e.getMessage();
            if (str != null && str.length() != 0) 
            {
                fatalError("Network Error: " + str, e);
            } 
            else 
            {
                fatalError(e.toString(),e);
            }
        } 
        catch (Exception e) 
        {
            String str = e.getMessage();
            if (str != null && str.length() != 0) 
            {
                fatalError("Error: " + str, e);
            } 
            else 
            {
                fatalError(e.toString(),e);
            }
        }
    }

    //
    // Create GUI: VncCanvas container (always), button panel (if needed).
    //
    private void displayMenuAndScreen() 
    {
        // Put awt.Canvas (VncCanvas) into container.
        //
        vncContainer.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        // Base constraints reused for the canvas further down, where weights and fill are added.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.anchor = GridBagConstraints.NORTH;
        
        // Controls are built only when SHOWPLAYERCONTROLS is not No; the volume panel must be
        // defined before getVolumePanel is called below.
        if (showControls) 
        {
        	this.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        	sliderPanel = new SliderPanel(this, countDown);            
            audioButtonPanel = new AudioButtonPanel(this);
            tagsButtonPanel = new TagsButtonPanel(this);
        	audioPlayer.defineVolumePanel();
        	Box controlBox = Box.createHorizontalBox();
        	// Mini-app layout: the slider gets its own box and the buttons with volume share a
        	// second; both go into the left-aligned flow container.
        	if(miniApp)
        	{
        		//place button panel separately
                Box buttonBox = Box.createHorizontalBox();
                controlBox.add(sliderPanel);//slider
                buttonBox.add(audioButtonPanel);//audio buttons
                buttonBox.add(audioPlayer.getVolumePanel());
                buttonBox.add(tagsButtonPanel);//tags button
                vncContainer.add(controlBox);
                vncContainer.add(buttonBox);
        	}
        	else
        	{
	            // Full layout places everything on one row: volume (audio only), audio buttons,
	            // tag buttons, then the slider.
	            if(hasAudio) {
	            	controlBox.add(audioPlayer.getVolumePanel());
	            }
	            controlBox.add(audioButtonPanel);//audio buttons
	            controlBox.add(tagsButtonPanel);//tags button
	            controlBox.add(sliderPanel);//slider
                int totalControlBoxWidth = sliderPanel.getSliderWidth()
                		+ audioButtonPanel.getButtonPanelWidth()
                		+ tagsButtonPanel.getButtonPanelWidth();
                // Pads the bar to the applet width with a white filler, e.g. appletWidth 1024 and
                // controls 900 px wide give a 124 px filler; a bar exactly 1024 wide still adds a
                // filler of width 0.
                if(totalControlBoxWidth < (appletWidth + 1))
                {
                	logger.debug("displayMenuAndScreen() appletWidth=" + appletWidth 
                			+ " control bar width=" + totalControlBoxWidth
                			+ " (buttonPanel width=" + (audioButtonPanel.getButtonPanelWidth() + tagsButtonPanel.getButtonPanelWidth())
                                + ", sliderPanel width=" + sliderPanel.getSliderWidth()
                                + ")");
                	JPanel bfPanel = new JPanel();
                	bfPanel.setPreferredSize(new Dimension(appletWidth - totalControlBoxWidth, SliderPanel.SLIDER_HEIGHT));
                	bfPanel.setBackground(Color.WHITE);
                	controlBox.add(bfPanel);
                }
	            vncContainer.add(controlBox);
        	}
        }
        try 
        {
            // In a separate auto-scaling frame the canvas is limited to the screen size less 32 px
            // each way, leaving room for scrollbars; if the screen size cannot be read, 0 by 0
            // yields limits of -32 by -32. Otherwise 0 by 0 is passed.
            if (options.autoScale && inSeparateFrame) 
            {
                // Auto-scaling selected: leave place for scrollbars.
                Dimension dim;
                try 
                {
                    dim = vncContainer.getToolkit().getScreenSize();
                } 
                catch (Exception e) 
                {
                    dim = new Dimension(0, 0);
                }
                createCanvas(dim.width - 32, dim.height - 32);
            } 
            else 
            {
                createCanvas(0, 0); 
                // auto-scaling is disabled or working as applet
            }
        } 
        catch (IOException e) 
        {
            String str = e.getMessage();
            if (str != null && str.length() != 0) 
            {
                fatalError("Network Error: " + str, e);
            } 
            else 
            {
                fatalError(e.toString(),e);
            }
        }
        // The canvas is given the audio URL so it can control audio during playback.
        if(hasAudio) {
        	//set the vncCanvas for audio playback control
        	vc.setAudioUrl(audioPlayURL);
        }
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        // In a frame the canvas sits in a panel inside a scroll pane, and the title shows the
        // desktop name or, without a screen, the audio URL; the frame is packed and shown before
        // the canvas resizes it.
        if (inSeparateFrame) 
        {
            // Place VncCanvas component in a ScrollPane.
            Panel canvasPanel = new Panel();
            canvasPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
            canvasPanel.add(vc);
            desktopScrollPane = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
            gbc.fill = GridBagConstraints.BOTH;
            gridbag.setConstraints(desktopScrollPane, gbc);
            desktopScrollPane.add(canvasPanel);
            vncFrame.add(desktopScrollPane);
            vncFrame.setTitle(hasScreen ? rfb.desktopName : audioPlayURL);
            vncFrame.pack();
            vncFrame.show();
            vc.resizeDesktopFrame();
        } 
        else 
        {
            // Just place the VncCanvas component in the applet.
            gridbag.setConstraints(vc, gbc);
            add(vc);
            validate();
        }
        if(showControls) 
        {
        	// Buttons are enabled only after the canvas is placed; updateTagsButtons then disables
        	// the tag buttons again when no tags were given.
        	audioButtonPanel.enableButtons();
            audioPlayer.enableButtons();
        	if(showTagControls)
        	{
            	tagsButtonPanel.enableTagsField(true);
            	tagsButtonPanel.enableButtons();
            	updateTagsButtons();
        	}
        }
        if (!inSeparateFrame)
        {
            // Applet mode only; appletWidth and appletHeight come from the mode defaults or WIDTH
            // and HEIGHT.
            setPreferredSize(new Dimension(appletWidth, appletHeight));
        }
    }


    // Create the desktop canvas
    //
    void createCanvas(int maxWidth, int maxHeight) 
    throws IOException
    {
        // Check if we should use a VncCanvas2 instance (Java 2D API is
        // available.)
        vc = null;
        try 
        {
            // Probing for Graphics2D by name means VncCanvas2 is loaded only when the 2D API
            // exists; the constructor is looked up by the runtime class and two int parameters,
            // and the Integer arguments are unboxed by newInstance. Any failure leaves vc null and
            // falls through to the plain canvas.
            Class.forName("java.awt.Graphics2D");
            vc = (VncCanvas)Class.forName("VncCanvas2")
                .getConstructor(new Class[] {
                    this.getClass(),
                    Integer.TYPE, Integer.TYPE
                })
                    .newInstance(new Object[] {
                        this,
                         maxWidth,
                         maxHeight
                    });
        } 
        catch (Exception e) 
        {
            logger.debug("Warning: Java 2D API is not available");
        }
        // If we failed, use a VncCanvas instance.
        if (vc == null) 
        {
            vc = new VncCanvas(this, maxWidth, maxHeight);
        }
    }

    void processNormalProtocol() 
    throws Exception
    {
        try 
        {
            // Exceptions are rethrown to run while playerThread is set; once it has been cleared
            // they are logged and dropped.
            vc.processNormalProtocol();
        } 
        catch (Exception e) 
        {
            if (playerThread != null) 
            {
                // Report all exceptions, except those arised
                // because the applet is being stopped.
                throw e;
            } 
            else 
            {
                logger.debug("Ignoring RFB socket exceptions because " +
                		"applet is stopping");
            }
        }
    }

    void connectAndAuthenticate()
    throws Exception 
    {
        // Shows and lays out the status label first so progress is visible before any network
        // activity.
        showConnectionStatus("Initializing...");
        if (inSeparateFrame) 
        {
            vncFrame.pack();
            vncFrame.show();
        } 
        else 
        {
            validate();
        }
        showConnectionStatus("Connecting to " + host + ", port " + port + "...");
        // The stream is opened from playURL; host and port appear only in the status text. The
        // version exchange, security negotiation and authentication follow in the order RFB
        // requires.
        if(playURL!=null) 
        {
        	rfb = new RfbProto(playURL, this, usingCache);
        	showConnectionStatus("Connected to server");
        	rfb.readVersionMsg();
        	showConnectionStatus("RFB server supports protocol version "+ rfb.serverMajor + "." + rfb.serverMinor);
        	rfb.writeVersionMsg();
        	showConnectionStatus("Using RFB protocol version " + rfb.clientMajor + "." + rfb.clientMinor);
        	int authScheme = rfb.negotiateSecurity();
        	int subAuthScheme;
        	// Scheme 16 sets up capabilities and tunneling and then negotiates the real
        	// authentication scheme; other values are used directly.
        	if (authScheme == 16) 
        	{
        		// TightVNC protocol
        		showConnectionStatus("Enabling TightVNC protocol extensions");
        		rfb.initCapabilities();
        		rfb.setupTunneling();
        		subAuthScheme = rfb.negotiateAuthenticationTight();
        	} 
        	else 
        	{
        		subAuthScheme = authScheme;
        	}
        	// 1 needs no credentials, 2 uses a password, and any other value throws, which run
        	// reports through fatalError.
        	switch (subAuthScheme) 
        	{
        	case 1:
        		showConnectionStatus("No authentication needed");
        		rfb.authenticateNone();
        		break;
        	case 2:
        		showConnectionStatus("Performing standard VNC authentication");
        		// A PASSWORD or ENCPASSWORD parameter takes priority; without one the user is
        		// asked through an on-screen panel.
        		if (passwordParam != null) 
        		{
        			rfb.authenticateVNC(passwordParam);
        		} 
        		else 
        		{
        			String pw = askPassword();
        			rfb.authenticateVNC(pw);
        		}
        		break;
        	default:
        		throw new Exception("Unknown authentication scheme " + subAuthScheme);
        	}
        }
    }
    void showConnectionStatus(String msg) 
    {
        // Null removes the label if it is shown and returns, used once the protocol is initialised
        // and before a password prompt.
        if (msg == null) 
        {
            if (vncContainer.isAncestorOf(connStatusLabel)) 
            {
                vncContainer.remove(connStatusLabel);
            }
            return;
        }

        logger.debug(msg);
        // One label is created lazily and reused for every message, each prefixed with "Status: ".
        if (connStatusLabel == null) 
        {
            connStatusLabel = new Label("Status: " + msg);
            connStatusLabel.setFont(new Font("Helvetica", Font.PLAIN, 12));
        } 
        else 
        {
            connStatusLabel.setText("Status: " + msg);
        }
        // Prevents adding the same label twice when several messages follow one another.
        if ( !vncContainer.isAncestorOf(connStatusLabel) ) 
        {
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.weightx = 1.0;
            gbc.weighty = 1.0;
            gbc.insets = new Insets(20, 30, 20, 30); // top, left, bottom, right
            gridbag.setConstraints(connStatusLabel, gbc);
            vncContainer.add(connStatusLabel);
        }
        if (inSeparateFrame) 
        {
            vncFrame.pack();
        } 
        else 
        {
            validate();
        }
    }
    String askPassword()
    throws Exception 
    {
        // The status label is removed so the password panel takes its place.
        showConnectionStatus(null);
        AuthPanel authPanel = new AuthPanel(this);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.ipadx = 100;
        gbc.ipady = 50;
        gridbag.setConstraints(authPanel, gbc);
        vncContainer.add(authPanel);
        if (inSeparateFrame) 
        {
            vncFrame.pack();
        } 
        else 
        {
            validate();
        }
        // Focus goes to the password field; the panel is removed from the container once
        // getPassword returns.
        authPanel.moveFocusToDefaultField();
        String pw = authPanel.getPassword();
        vncContainer.remove(authPanel);
        return pw;
    }
    void doProtocolInitialisation() 
    throws IOException 
    {
        // Client init precedes server init; the server reply fills desktopName and the framebuffer
        // size later used for titles and resizeApplet scaling.
        rfb.writeClientInit();
        rfb.readServerInit();
        logger.debug("Desktop name is " + rfb.desktopName);
        logger.debug("Desktop size is " + rfb.framebufferWidth + " x "+ rfb.framebufferHeight);
        setEncodings();
        // Removes the status label now that the desktop is ready.
        showConnectionStatus(null);
    }
    void setEncodings() 
    {
        // Full selection: always builds the list and sends it if it differs from the last one.
        setEncodings(false);
    }
    void autoSelectEncodings() 
    {
        // Automatic selection only: returns without sending unless throughput calls for a
        // different preferred encoding.
        setEncodings(true);
    }
    void setEncodings(boolean autoSelectOnly) 
    {
        // Nothing is sent until the options exist and RfbProto is in its normal protocol phase.
        if (options==null || rfb==null || !rfb.inNormalProtocol) 
        {
            return;
        }
        int preferred = options.preferredEncoding;
        // Preferred -1 means automatic: the first list uses EncodingTight, above 2000 kbit/s it
        // moves to Hextile, below 1000 to Tight, and between them keeps encodingsSaved[0], e.g.
        // 2500 kbit/s while on Tight switches to Hextile and 1500 keeps the current one.
        if (preferred == -1) 
        {
            long kbitsPerSecond = rfb.kbitsPerSecond();
            if (nEncodingsSaved < 1) 
            {
                // Choose Tight or ZRLE encoding for the very first update.
                logger.debug("Using Tight/ZRLE encodings");
                preferred = RfbProto.EncodingTight;
            } 
            else if (kbitsPerSecond > 2000 && encodingsSaved[0] != RfbProto.EncodingHextile) 
            {
                logger.debug("Throughput " + kbitsPerSecond + " kbit/s - changing to Hextile encoding");
                preferred = RfbProto.EncodingHextile;
            } 
            else if (kbitsPerSecond < 1000 && encodingsSaved[0] != RfbProto.EncodingTight) 
            {
                logger.debug("Throughput " + kbitsPerSecond + " kbit/s - changing to Tight/ZRLE encodings");
                preferred = RfbProto.EncodingTight;
            } 
            else if (autoSelectOnly)
            {
                // Current encoding is already OK, nothing to do.
                return;
            }
            else 
            {
                // Continue using current (old) encoding.
                preferred = encodingsSaved[0];
            }
        } 
        else if (autoSelectOnly) 
        {
            return;
        }
        // build the encoding list, preferred encoding first
        int[] encodings = new int[20];
        int nEncodings = 0;
        encodings[nEncodings++] = preferred;
        if (options.useCopyRect) 
        {
            encodings[nEncodings++] = RfbProto.EncodingCopyRect;
        }
        if (preferred != RfbProto.EncodingTight)
        {
            encodings[nEncodings++] = RfbProto.EncodingTight;
        }
        if (preferred != RfbProto.EncodingZRLE) 
        {
            encodings[nEncodings++] = RfbProto.EncodingZRLE;
        }
        if (preferred != RfbProto.EncodingHextile) 
        {
            encodings[nEncodings++] = RfbProto.EncodingHextile;
        }
        if (preferred != RfbProto.EncodingZlib) 
        {
            encodings[nEncodings++] = RfbProto.EncodingZlib;
        }
        if (preferred != RfbProto.EncodingCoRRE) 
        {
            encodings[nEncodings++] = RfbProto.EncodingCoRRE;
        }
        if (preferred != RfbProto.EncodingRRE) 
        {
            encodings[nEncodings++] = RfbProto.EncodingRRE;
        }
        // Levels 0 to 9 map to -256 to -247, e.g. level 6 gives -250; quality 0 to 9 maps to -32
        // to -23, e.g. 5 gives -27. Values outside 0 to 9 add no entry.
        if (options.compressLevel >= 0 && options.compressLevel <= 9) 
        {
            encodings[nEncodings++] = -256 + options.compressLevel;
        }
        if (options.jpegQuality >= 0 && options.jpegQuality <= 9) 
        {
            encodings[nEncodings++] = -32 + options.jpegQuality;
        }
        if (options.requestCursorUpdates) 
        {
            encodings[nEncodings++] = RfbProto.EncodingXCursor;
            encodings[nEncodings++] = RfbProto.EncodingRichCursor;
            if (!options.ignoreCursorUpdates) 
            {
                encodings[nEncodings++] = RfbProto.EncodingPointerPos;
            }
        }
        encodings[nEncodings++] = RfbProto.EncodingLastRect;
        encodings[nEncodings++] = RfbProto.EncodingNewFBSize;
        // The list is sent only if its length or any entry differs from the last one sent.
        boolean encodingsWereChanged = false;
        if (nEncodings != nEncodingsSaved) 
        {
            encodingsWereChanged = true;
        } 
        else 
        {
            for (int i = 0; i < nEncodings; i++) 
            {
                if (encodings[i] != encodingsSaved[i]) 
                {
                    encodingsWereChanged = true;
                    break;
                }
            }
        }
        if (encodingsWereChanged) 
        {
            try 
            {
                // After a send the canvas frees its software cursor; encodingsSaved is replaced
                // after the attempt whether or not the write threw.
                rfb.writeSetEncodings(encodings, nEncodings);
                if (vc != null) 
                {
                    vc.softCursorFree();
                }
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
            encodingsSaved = encodings;
            nEncodingsSaved = nEncodings;
        }
    }
    void setCutText(String text) 
    {
        try 
        {
            // Clipboard text is sent only during the normal protocol phase; write errors are
            // printed and not passed on.
            if ((rfb != null) && rfb.inNormalProtocol) 
            {
                rfb.writeClientCutText(text);
            }
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }
    void setRecordingStatus(String sessionFileName) 
    {
        // Producer side of the recording handshake: a file name starts or switches recording, null
        // stops it, and checkRecordingStatus acts on it later.
        synchronized (recordingSync) 
        {
            this.sessionFileName = sessionFileName;
            recordingStatusChanged = true;
        }
    }

    boolean checkRecordingStatus() 
    throws IOException 
    {
        // Consumes the flag once under the lock: a pending non-null name starts recording and
        // returns true, a pending null stops it; no pending change returns false.
        synchronized (recordingSync) 
        {
            if (recordingStatusChanged) 
            {
                recordingStatusChanged = false;
                if (sessionFileName != null) 
                {
                    startRecording();
                    return true;
                } 
                else 
                {
                    stopRecording();
                }
            }
            return false;
        }
    }
    protected void startRecording() 
    throws IOException 
    {
        synchronized(recordingSync) 
        {
            // On the first start the selections at option indexes 3 and 5 are saved, forced to
            // Disable and No, locked and applied; while already recording, the open session is
            // closed before the new file starts.
            if (!recordingActive) 
            {
                // Save old options and change settings for
                // convenient recording.
                Choice[] choices = options.choices;
                cursorUpdatesDef = choices[3].getSelectedItem();
                eightBitColorsDef = choices[5].getSelectedItem();

                choices[3].select("Disable");
                choices[3].setEnabled(false);
                options.setEncodings();

                choices[5].select("No");
                choices[5].setEnabled(false);
                options.setColorFormat();
            } 
            else 
            {
                // Save current session recording.
                rfb.closeSession();
            }
            logger.debug("Recording the session in " + sessionFileName);
            rfb.startSession(sessionFileName);
            recordingActive = true;
        }
    }
    protected void stopRecording() 
    throws IOException 
    {
        synchronized(recordingSync) 
        {
            // Restores and re-enables the selections saved by startRecording before closing the
            // session; the name and active flag are cleared even when nothing was recording.
            if (recordingActive) 
            {
                Choice[] choices = options.choices;
                choices[3].select(cursorUpdatesDef);
                choices[3].setEnabled(true);
                options.setEncodings();
                choices[5].select(eightBitColorsDef);
                choices[5].setEnabled(true);
                options.setColorFormat();
                rfb.closeSession();
                logger.debug("Session recording stopped.");
            }
            sessionFileName = null;
            recordingActive = false;
        }
    }
    //
    // read vnc applet parameters and set the defaults
    //
    void readParameters() 
    {
        /*determine host here*/
        host = readParameter("HOST", !inAnApplet);
        if (host == null) 
        {
            host = getCodeBase().getHost();
            if (host.equals("")) 
            {
                fatalError("HOST parameter not specified");
            }
        }
        // PORT is parsed only when non-blank; a non-numeric value throws NumberFormatException out
        // of init.
        String str = readParameter("PORT", false);
        if(!(str == null || str.trim().length() <= 0))
        {
        	port = Integer.parseInt(str);
        }
        /*determine play url here*/
        playURL = readParameter("FBSURL", false);
        if(playURL == null) 
        {
        	logger.debug("FBSURL parameter not specified");
        }
        /*Determine audio play url here*/
        audioPlayURL = readParameter("AUDIOURL", false);
        if(audioPlayURL == null) 
        {
        	logger.debug("AUDIOURL parameter not specified");
        }
        /*Determine timeOffset here*/
        playOffsetSec = readIntParameter("TIMEOFFSETSEC", 0);
        if(playOffsetSec >  0) 
        {
        	logger.debug("TIMEOFFSETSEC set to " + playOffsetSec + " second(s)");
        	//set new value
        	setTimeOffsetSec(playOffsetSec);
        }
        //Determine timecountdown
        str = readParameter("TIMECOUNTDOWN", false);
        countDown = str!=null && str.equalsIgnoreCase("YES");
        str = readParameter("CACHE", false);
        // The double negation means true only for Yes in any case; the same pattern is used for
        // the other Yes/No parameters below.
        if(!(str == null || !str.equalsIgnoreCase("Yes")))
        {
        	usingCache = true;
        }
        readPasswordParameters();//reads password parameters
        if (inAnApplet) 
        {
            // Only applets read this; standalone runs already get a separate frame from main.
            str = readParameter("Open New Window", false);
            if (str != null && str.equalsIgnoreCase("Yes"))
            {
                inSeparateFrame = true;
            }
        }
        /*Show player controls*/
        showControls = true;
        // Controls are shown unless the parameter is No in any case; tag controls follow the same
        // rule.
        str = readParameter("SHOWPLAYERCONTROLS", false);
        if(!(str == null || !str.equalsIgnoreCase("No")))
        {
            showControls = false;
        }
        showTagControls = true;
        str = readParameter("SHOWPLAYERTAGCONTROLS", false);
        if(!(str == null || !str.equalsIgnoreCase("No")))
        {
        	showTagControls = false;
        }
        offerRelogin = true;
        str = readParameter("Offer Relogin", false);
        if (str != null && str.equalsIgnoreCase("No")) 
        {
            offerRelogin = false;
        }
        showOfflineDesktop = false;
        str = readParameter("Show Offline Desktop", false);
        if (str != null && str.equalsIgnoreCase("Yes")) 
        {
            showOfflineDesktop = true;
        }
        //Read user tags here... read only, not editable
        str = readParameter("TAGS", false);
        // A non-blank TAGS list is parsed now, setting tags, totalTags and currentTag before the
        // GUI exists.
        if(!(str == null || str.trim().length() == 0))
        {
        	getTags(str);
        }
        /*Check miniapp*/
        str = readParameter("MINIAPP", false);
        if(!(str==null || !str.equalsIgnoreCase("YES")))
        {
        	miniApp = true;
        }
        // Full-size defaults replace the mini-app ones here, before FGCOLOR, BGCOLOR, WIDTH and
        // HEIGHT are read, so explicit parameters still win.
        if(!miniApp) {
	        setBgColor(DEFAULT_BACKGROUND_COLOR);
	        setFgColor(DEFAULT_FOREGROUND_COLOR);
	        appletWidth = DEFAULT_APPLET_WIDTH;
	        appletHeight = DEFAULT_APPLET_HEIGHT;
        }
        /*Read FGCOLOR and BGCOLOR*/
        str = readParameter("FGCOLOR", false);
        logger.debug("readParameters() FGCOLOR=" + str);
        // Blank color parameters leave the current color; unknown names also keep it, see
        // setAppColors.
        if(!(str==null || str.trim().length()<=0)) {
	        setAppColors(false, str);
        }
        str = readParameter("BGCOLOR", false);
        logger.debug("readParameters() BGCOLOR=" + str);
        if(!(str==null || str.trim().length()<=0)) {
	        setAppColors(true, str);
        }
        str = readParameter("SESSIONID", false);
        logger.debug("readParameters() SESSIONID=" + str);
        if(!(str==null || str.trim().length()<=0)) {
        	setSessionid(str);
        }
        // Defaults apply when a parameter is absent or not a number.
        deferScreenUpdates = readIntParameter("Defer screen updates", 20);
        deferCursorUpdates = readIntParameter("Defer cursor updates", 10);
        deferUpdateRequests = readIntParameter("Defer update requests", 50);
        socketFactory = readParameter("SocketFactory", false);
        //read width and height params in applet mode
        appletWidth = readIntParameter("WIDTH", appletWidth);
        appletHeight = readIntParameter("HEIGHT", appletHeight);
        /*Check resizable*/
        str = readParameter("RESIZABLE", false);
        logger.debug("readParameters() RESIZABLE=" + str);
        if(!(str==null || !str.equalsIgnoreCase("Yes")))
        {
        	appletResizable = true;
        }
        // Both default to 0 when the parameters are missing or not numeric.
        quickRewindSecs = readIntParameter("QUICK_REWIND_SECS", quickRewindSecs);
        quickAdvanceSecs = readIntParameter("QUICK_ADVANCE_SECS", quickAdvanceSecs);
        noRecTagtypeName = readParameter("NOREC_TAGTYPE_NAME", false);
    }
    private void readPasswordParameters() 
    {
        // The "ENCPASSWORD" parameter allows the password to be passed
        // in encrypted form.  If "ENCPASSWORD" is not found then try
        // "PASSWORD" which takes a plain-text password.
        String encPasswordParam = readParameter("ENCPASSWORD", false);
        // ENCPASSWORD takes priority; PASSWORD is read only when it is absent.
        if (encPasswordParam == null) 
        {
            passwordParam = readParameter("PASSWORD", false);
        } 
        else 
        {
            // Decrypt the ENCPASSWORD into passwordParam using a
            // fixed key.
            byte[] pw = { 0, 0, 0, 0, 0, 0, 0, 0 };
            // Hex pairs fill at most 8 bytes: a 20-character string uses only its first 16
            // characters, a shorter one leaves the remaining bytes at zero, and an odd last
            // character is ignored. A non-hex pair throws NumberFormatException.
            int len = encPasswordParam.length() / 2;
            if (len > 8) len = 8;
            for (int i = 0; i < len; i++) 
            {
                String hexStr = encPasswordParam.substring(i*2, i*2+2);
                pw[i] = (byte) Integer.parseInt(hexStr, 16);
            }
            byte[] fixedkey = { 0, 0, 0, 0, 0, 0, 0, 0 };
            DesCipher des = new DesCipher(fixedkey);
            // Decrypts the 8 bytes in place; the result becomes a String using the platform
            // default charset, so any zero bytes stay as characters.
            des.decrypt(pw, 0, pw, 0);
            passwordParam = new String(pw);
        }
    }
    /**
     * Read a parameter specified either as an applet parameter or,
     * when running standalone, as a name/value pair of the command line.
     *
     */
    public String readParameter(String name, boolean required) 
    {
        // Applet mode reads getParameter directly; a missing required value is fatal.
        if(inAnApplet) 
        {
            String s = getParameter(name);
            if (s == null && required) 
            {
                fatalError(name + " parameter not specified");
            }
            return s;

        }
        // Standalone mode scans even positions as names, case-insensitively, and returns the
        // following value; the first match wins. A name in the last position has no value, so the
        // index error is caught and null returned, e.g. {"HOST","h","PORT"} gives null for PORT.
        for (int i = 0; i < mainArgs.length; i+=2)
        {
            if (mainArgs[i].equalsIgnoreCase(name))
            {
                try 
                {
                    return mainArgs[i+1];
                }
                catch (Exception e)
                {
                    if (required)
                    {
                        fatalError(name + " parameter not specified");
                    }
                    return null;
                }
            }
        }
        if(required)
        {
            fatalError(name + " parameter not specified");
        }
        return null;
    }
    /**
     * Missing or non-numeric values silently return the default.
     */
    int readIntParameter(String name, int defaultValue) 
    {
        String str = readParameter(name, false);
        int result = defaultValue;
        if (str != null) 
        {
            try 
            {
                result = Integer.parseInt(str);
            } 
            catch (NumberFormatException e) { }
        }
        return result;
    }
    // Move focus to the desktop component.
    void moveFocusToDesktop()
    {
        // Focus is requested only once the canvas is actually inside the container.
        if (vncContainer != null && vc != null &&
                vncContainer.isAncestorOf(vc))
        {
            vc.requestFocus();
        }
    }
    // Close applet resources and close connection.
    public synchronized void disconnect() 
    {
        // Stops audio, closes the stream and disposes the dialog windows; standalone exits with
        // status 0, an applet shows a Disconnected message.
        logger.debug("Disconnect");
        if(hasAudio)
        {
        	audioPlayer.stop();
        }
        if (rfb != null && !rfb.closed()) 
        {
            rfb.close();
        }
        options.dispose();
        clipboard.dispose();
        if (rec != null) 
        {
            rec.dispose();
        }
        if (!inAnApplet)
        {
            System.exit(0);
        }
        else 
        {
            showMessage("Disconnected");
        }
    }
    public synchronized void fatalError(String str) 
    {
        // An applet stops the calling thread, e.g. the one running init when a required parameter
        // is missing; standalone exits with status 1.
        logger.debug(str);
        if (inAnApplet) 
        {
            Thread.currentThread().stop();
        } 
        else
        {
            System.exit(1);
        }
    }
    public synchronized void fatalError(String str, Exception e) 
    {
        // A closed stream means the protocol thread ended on its own, so the error is only logged
        // and no message replaces the view.
        if (rfb != null && rfb.closed()) 
        {
            logger.debug("RFB thread finished");
            return;
        }
        logger.debug(str);
        e.printStackTrace();
        if (rfb != null) 
        {
            rfb.close();
        }
        // Applets replace their content with the message; standalone exits with status 1.
        if (inAnApplet) 
        {
            showMessage(str);
        } 
        else 
        {
            System.exit(1);
        }
    }
    void showMessage(String msg) 
    {
        // All content is removed before the message is shown; with offerRelogin a ReloginPanel is
        // stacked under the label in a one-column grid.
        vncContainer.removeAll();
        Label errLabel = new Label(msg, Label.CENTER);
        errLabel.setFont(new Font("Helvetica", Font.PLAIN, 12));
        if (offerRelogin) 
        {
            Panel aboutPanel = new Panel(new GridLayout(0, 1));
            Panel outerPanel = new Panel(new FlowLayout(FlowLayout.LEFT));
            outerPanel.add(aboutPanel);
            vncContainer.setLayout(new FlowLayout(FlowLayout.LEFT, 30, 16));
            vncContainer.add(outerPanel);
            Panel line1 = new Panel(new FlowLayout(FlowLayout.CENTER));
            line1.add(errLabel);
            aboutPanel.add(line1);
            aboutPanel.add(new ReloginPanel(this));
        } 
        else 
        {
            vncContainer.setLayout(new FlowLayout(FlowLayout.LEFT, 30, 30));
            vncContainer.add(errLabel);
        }
        if (inSeparateFrame) 
        {
            vncFrame.pack();
        } 
        else 
        {
            validate();
        }
    }

    //tags functions
    private void getTags(String str) {
    	// A non-empty list resets the index to the first tag; an empty result sets both counters
    	// to 0.
    	tags = parseTags(str); 
        if(tags!=null && !tags.isEmpty()) { 
        	currentTag = 1;//reset current tag
        	totalTags = tags.size();
        } else {
        	currentTag = 0;
        	totalTags = 0;
        }
    }
    //parseTags()
    /**
     * @param tagList
     * @return List<OrkTag>
     */
    private List<OrkTag> parseTags(String tagList)
    {
    	// Empty tags between semicolons are skipped by the tokenizer. Commas are returned as
    	// tokens so a doubled comma yields an empty field, e.g. "call,,1200" gives type call,
    	// empty text and offset 1200; a leading comma is dropped, so ",x,5" gives type x. Fields
    	// after the fourth are ignored, and a non-numeric offset or duration throws
    	// NumberFormatException.
    	List<OrkTag> tlist = new ArrayList<>();
        StringTokenizer tList = new StringTokenizer(tagList, TAG_SEPARATOR_TOKEN);
        String tagField;
        int countTags = tList.countTokens();
        while(countTags > 0 && tList.hasMoreElements())
        {
            //retrieve each tag field separated by ,
            String tElement = (String) tList.nextElement();
            logger.debug("parseTags() tag=" + tElement);

            StringTokenizer fList = new StringTokenizer(tElement, TAG_FIELD_SEPARATOR_TOKEN, true);
            int j = 0;
            //prepare new object
            OrkTag oTag = new OrkTag();
            String prevToken = "";
            while(fList.hasMoreElements())
            {
                tagField = (String) fList.nextElement();
                if(tagField.equals(TAG_FIELD_SEPARATOR_TOKEN))
                {
                    if(!tagField.equals(prevToken))
                    {
                    	prevToken = tagField;
                        continue;
                    }
                    else
                    {
                        tagField = "";
                    }
                }
                if(j==0)
                {
                    //tag type as first field
                    oTag.setTagtype(tagField);
                }
                else if(j==1)
                {
                    //tag text
                    oTag.setTagtext(tagField);
                }
                else if(j==2)
                {
                    //offset in millisec
                    oTag.setStartOffsetInMSec(Long.parseLong(tagField));
                }
                else if(j==3)
                {
                    //duration in seconds - optional
                    oTag.setDurationInSec(Integer.parseInt(tagField));
                }
                j++;
                prevToken = tagField;
            }
            //add to the list
            tlist.add(oTag);
        }
        //finally sort tags in ascending order of their offsets
        if(tlist!=null && !tlist.isEmpty())
        {
        	// Ascending by start offset; the sort is stable, so tags with equal offsets keep their
        	// input order.
        	Collections.sort(tlist, new tagComparator("offset", true));
        }
        logger.debug("parseTags() " + countTags + " found.");
        return tlist;
    }
    public void playCurrentTag() {
    	// With a current tag, playback pauses and seeks 150 ms before the tag, floored at 0, e.g.
    	// 5000 gives 4850 and 100 gives 0; without one everything stops. Playback is resumed in
    	// both cases.
    	if(currentTag > 0) {
	        //gotoTag before play
	        pause();//pause before seek
	        long offset = tags.get(currentTag - 1).getStartOffsetInMSec(); 
	        //adjust offset by 150 ms
	        seekViewerMSecs(Math.max(offset - 150, 0));
	        if(sliderPanel!=null) sliderPanel.displayTags(this);
	        logger.debug("gotoTag() moving to tag at offset " + offset + " msecs...");
    	} else {
    		stop();
    	}
    	play();
    }
    public void gotoTag(String tag) {
        // After the index moves, playback runs for 150 ms from 150 ms before the tag and then
        // pauses, so the view shows the tag position and stays paused.
        if(tag.equalsIgnoreCase(FIRST_TAG)) {
        	gotoFirstTag();
        } else if(tag.equalsIgnoreCase(LAST_TAG)) {
        	gotoLastTag();
        } else if(tag.equalsIgnoreCase(PREVIOUS_TAG)) {
        	gotoPreviousTag();
        } else if(tag.equalsIgnoreCase(NEXT_TAG)) {
        	gotoNextTag();
        }
        //gotoTag before play
        if(currentTag > 0) {
        	pause();//pause before seek
	        long offset = tags.get(currentTag - 1).getStartOffsetInMSec(); 
	        logger.debug("gotoTag() moving to tag at offset " + offset + " msec (current tag=" + currentTag + " total tags=" + totalTags + ")");
	        //adjust offset by 150 ms
	        seekViewerMSecs(Math.max(offset - 150, 0));
	        if(sliderPanel!=null) sliderPanel.displayTags(this);
	        try {
	        	play();
	        	Thread.sleep(150);//try to make the seek happen
	        	pause();
	        } catch(Exception e) {
	        	logger.error("gotoTag() exception " + e);
	        }
        }
    }
    public void gotoFirstTag() {
    	// With no tags the index stays at 0.
    	currentTag = ((totalTags > 0)?1:0);
    }
    public void gotoLastTag() {
    	// 0 when there are no tags.
    	currentTag = totalTags;
    }
    public void gotoPreviousTag() {
    	// Clamped below: from tag 1 it stays 1, and from 0 it becomes 1 when tags exist or stays 0
    	// otherwise.
    	currentTag--;
    	if(currentTag < 1) {
    		if(totalTags > 0) {
    			currentTag = 1;
    		} else {
    			currentTag = 0;	
    		}
    	}
    }
    public void gotoNextTag() {
    	// Clamped to totalTags, so with no tags it returns to 0.
    	currentTag++;
    	if(currentTag > totalTags) {
    		currentTag = totalTags;
    	}
    }

    public void stop()
    {
    	// Stops each source and the slider timer, clears the pending pre-start seek, then sets
    	// paused through pause.
    	if(hasScreen) {
    		rfb.stop();
    	}
    	if(hasAudio)
    	{
    		audioPlayer.stop();
    	}
    	if(sliderPanel!=null && sliderPanel.timeSlider!=null)
    	{
    		sliderPanel.timeSlider.stopTimer();
    	}
    	preStartSeekRequest = 0;
    	pause();
    }
    // Release the applet resources.
    //
    public void destroy() 
    {
    	// Releases the dialogs, closes the stream and disposes any separate frame.
    	logger.debug("Destroying applet");
        vncContainer.removeAll();
        options.dispose();
        clipboard.dispose();
        if(rec != null) 
        {
            rec.dispose();
        }
        if(rfb != null && !rfb.closed()) 
        {
            rfb.close();
        }
        if(inSeparateFrame) 
        {
            vncFrame.dispose();
        }
    }
    // Enable/disable keyboard and mouse processing by VncCanvas.
    public void enableInput(boolean on) 
    {
        // Delegates to the canvas, which exists only after displayMenuAndScreen has run.
        vc.enableInput(on);
    }


    //
    // Handle the "window closing" event of the frame.
    //
    public void windowClosing(java.awt.event.WindowEvent evt) 
    {
        // disconnect runs only once a stream exists; standalone it exits itself, so the exit below
        // is reached only without one.
        logger.debug("Closing window");
        // Close the applet
        if(rfb != null) {
            disconnect();
        }
        vncContainer.hide();
        // If stand-alone, exit from the system
        if(!inAnApplet) 
        {
            System.exit(0);
        }
    }
    /**
     * Required by WindowListener; only closing is handled.
     */
    public void windowActivated(java.awt.event.WindowEvent evt) { }
    public void windowDeactivated(java.awt.event.WindowEvent evt) { }
    public void windowOpened(java.awt.event.WindowEvent evt) { }
    public void windowClosed(java.awt.event.WindowEvent evt) { }
    public void windowIconified(java.awt.event.WindowEvent evt) { }
    public void windowDeiconified(java.awt.event.WindowEvent evt) { }
    
    
    //resizing applet and autosizing the canvas size as well
    public void resizeApplet(int width, int height) 
    {
    	// Only when RESIZABLE is Yes; without options, stream and canvas only the popup size is
    	// stored, which is all that happens in audio-only playback.
    	if(!appletResizable) {
    		logger.debug("resizeApplet() resizing not permitted.");
    		return;//don't resize
    	}
    	logger.debug("resizeApplet() called with width=" + width + " height=" + height);
    	//re-calibrate the applet size
		viewerPopupWidth = width;
		viewerPopupHeight = height;
		//adjust the scaling factor of the applet
		int maxScale = 100;
		int newScale = maxScale;//Default
		if(options!=null && rfb!=null && vc!=null)
		{
			int appReservedHeight = 50;//pixels
			int appReservedWidth = 5;//pixels
			// Scale is a whole percent that fits both axes after reserving 5 px and 50 px: a 800
			// by 632 popup with a 1024 by 768 framebuffer gives 79500/1024 = 77 and 58200/768 =
			// 75, so 75, and the canvas becomes 768 by 576.
			int scaleWithHeight = (viewerPopupHeight - appReservedHeight)*maxScale/rfb.framebufferHeight;
			newScale = Math.min(((viewerPopupWidth - appReservedWidth)*maxScale/rfb.framebufferWidth), scaleWithHeight);
			// The canvas is resized only when the percentage changes.
			if(newScale!=options.scalingFactor)
			{
				logger.debug("resizeApplet() scaling occurring... new scalingFactor=" + newScale +
						" old scalingFactor=" + options.scalingFactor
						);
			    vc.scaledWidth = (int) ((float)rfb.framebufferWidth * newScale/maxScale);
			    vc.scaledHeight = (int) ((float)rfb.framebufferHeight * newScale/maxScale);
			    options.scalingFactor = newScale;
			    vc.resizeDesktopFrame();
			    logger.debug("resizeApplet() new scaledWidth=" + vc.scaledWidth +
			    		" new scaledHeight="+ vc.scaledHeight +
						" (framebuffer width=" + rfb.framebufferWidth +
						" height=" + rfb.framebufferHeight + ")"
			    		);
			}
		}
    }
    public void quickRewindAdvance(int advancingSeconds) {
        logger.debug("quickRewindAdvance() advancing/rewinding " + advancingSeconds + " seconds...");
    	// Zero returns at once; playback is paused first, and the earlier paused state decides how
    	// it ends.
    	long offset = 0;
    	if(advancingSeconds == 0) {
    		return;
    	}
        long pauseDelay = 150;//msecs
        long normalErrorMsecs = 500;//msecs
        boolean wasPaused = paused;
    	pause();
    	// Forward targets stop 500 ms before the end, e.g. at 10000 ms, +30 s and a 35000 ms total
    	// give 34500; backward targets stop at 0, e.g. 10000 ms and -15 s give 0.
    	if(advancingSeconds > 0) {
    		//adjust for normal error
        	offset = Math.min((getCurrTimeOffsetInMSec() + advancingSeconds * 1000), (totalDurationInMSec - normalErrorMsecs));
    	} else {
    		offset = Math.max((getCurrTimeOffsetInMSec() + advancingSeconds * 1000), 0);
    	}
    	// A paused player seeks 150 ms early, plays for 150 ms and pauses again, so it stays
    	// paused near the target; a playing one seeks and carries on.
    	if(wasPaused) {
	    	seekViewerMSecs(Math.max(offset - pauseDelay, 0));
	    	try {
	    		play();
	    		Thread.sleep(pauseDelay);//required delay for successful seek
	    		pause();
	    	} catch(Exception e) {
	    		logger.error("quickRewindAdvance() exception " + e);
	    	}
    	} else {
    		seekViewerMSecs(offset);
    		play();
    	}
    }
    public String getNoRecTagtypeName() {
    	// Null becomes an empty string, stored and returned.
    	if(noRecTagtypeName==null) {
    		noRecTagtypeName = "";
    	}
    	return noRecTagtypeName;
    }
    public long getCurrTimeOffsetInMSec() {
    	// Reads the slider position; without a slider it returns 0, so quick seeks then count from
    	// the start.
    	if(sliderPanel!=null && sliderPanel.timeSlider!=null)
    	{
    		return sliderPanel.timeSlider.getTimeOffsetInMSec();
    	} else {
    		logger.error("getCurrTimeOffsetInMSec() could not get current playback cursor position!!!");
    		return 0;
    	}
    }
    //inner class for sorting list ascending or descending 
    class tagComparator implements Comparator<OrkTag>
    {
    	 private String sortOrder;
    	 private String sortField;

    	 public tagComparator(String field, boolean isAscending)
    	 {
    		 this.sortOrder = (isAscending)?"asc":"desc";
    	   	 this.sortField = field;
    	 }

    	 public int compare(OrkTag tag1, OrkTag tag2){
    	  int ret = 0;
    	  if(sortField!=null && sortField.contains("offset"))
    	  {
    		  if(tag1.getStartOffsetInMSec() > tag2.getStartOffsetInMSec())
    		  {
    			  ret = 1;
    		  }
    		  else if(tag1.getStartOffsetInMSec() < tag2.getStartOffsetInMSec())
    		  {
    			  ret = -1;
    		  }
    	  }
    	  ret = (sortOrder.equals("desc"))?-ret:ret;
    	  return ret;
    	 }
    }
    //method to dynamically change the colors of the applet
    public Color setAppColors(boolean isBackground, String color) {
    	// Starts from the current color, so an unlisted name keeps it; null clears it, a "#" value
    	// goes through Color.decode, which throws NumberFormatException on bad hex, and named
    	// colors match ignoring case. The applied color is returned.
    	Color colorX = (isBackground?getBgColor():getFgColor());
    	if(color==null) {
    		//return default color
    		colorX = null;
    	} else if(color.startsWith("#")) {
    		colorX = Color.decode(color);
    	} else {
    		//other colors
    		if(color.equalsIgnoreCase("BLACK")) {
    			colorX = Color.BLACK;
    		} else if(color.equalsIgnoreCase("WHITE")) {
    			colorX = Color.WHITE;
    		} else if(color.equalsIgnoreCase("BLUE")) {
    			colorX = Color.BLUE;
    		} else if(color.equalsIgnoreCase("CYAN")) {
    			colorX = Color.CYAN;
    		} else if(color.equalsIgnoreCase("DARK_GRAY")) {
    			colorX = Color.DARK_GRAY;
    		} else if(color.equalsIgnoreCase("GRAY")) {
    			colorX = Color.GRAY;
    		} else if(color.equalsIgnoreCase("GREEN")) {
    			colorX = Color.GREEN;
    		} else if(color.equalsIgnoreCase("LIGHT_GRAY")) {
    			colorX = Color.LIGHT_GRAY;
    		} else if(color.equalsIgnoreCase("MAGENTA")) {
    			colorX = Color.MAGENTA;
    		} else if(color.equalsIgnoreCase("ORANGE")) {
    			colorX = Color.ORANGE;
    		} else if(color.equalsIgnoreCase("PINK")) {
    			colorX = Color.PINK;
    		} else if(color.equalsIgnoreCase("RED")) {
    			colorX = Color.RED;
    		} else if(color.equalsIgnoreCase("YELLOW")) {
    			colorX = Color.YELLOW;
    		}
    	}
    	//set the new color
    	if(isBackground) {
    		setBgColor(colorX);
    	} else {
    		setFgColor(colorX);
    	}
    	return colorX;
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
	public String getFbsURL() {
		return playURL;
	}

	public void setFbsURL(String fbsURL) {
		// Blank URLs are ignored; otherwise screen mode is set, and the connection is made by run
		// when it reads hasScreen.
		if(!(fbsURL == null || fbsURL.trim().length() <= 0))
		{
			playURL = fbsURL;
			hasScreen = true;
		}
	}

	public String getAudioURL() {
		return audioPlayURL;
	}

	public void initAudio(String audioPlayURL) {
    	logger.debug("initAudio() audioURL=" + audioPlayURL + " previous audioURL=" + this.audioPlayURL);
		// Null or blank keeps the earlier URL and audio state; otherwise audio is marked present,
		// the player is switched out of standalone mode and the duration is measured from the new
		// URL.
		if(!(audioPlayURL == null || audioPlayURL.trim().length() <= 0))
		{
			this.audioPlayURL = audioPlayURL;
			audioPlayer.standalone = false;
			//calculate total audio duration here!!!
			hasAudio = true;
            audioDurationInMSec = audioPlayer.calculateAudioDurationInMsec(this.audioPlayURL);
		}
	}
	
	public void seekSlider() {
    	// The slider moves to the pre-start second; its timer thread is started only while still
    	// NEW, since a Thread cannot be started twice.
    	if(sliderPanel!=null && sliderPanel.timeSlider!=null)
    	{
    		sliderPanel.timeSlider.setTimeOffsetInMSec(preStartSeekRequest * 1000);
    		if(sliderPanel.timeSlider.getState() == Thread.State.NEW) {
    			sliderPanel.timeSlider.start();
    		}
    	}		
	}
	/*
     * public play method(s) for audio only playback
     */
	public void setAudioURL(String url) {
		/*setting url here*/
		initAudio(url);
		// The total becomes the audio duration even when a screen was loaded.
		totalDurationInMSec = audioDurationInMSec;
	}
	public void playAudio(int offsetSec) {
		logger.debug("playAudio() offsetInSec=" + offsetSec);
		// The long cast comes before the multiply so large offsets keep their value, e.g. 90 gives
		// 90000.
		playAudioAtMillisecOffset((long)offsetSec*1000);		
	}
    public void playAudio(String url, int offsetSec) {
    	logger.debug("playAudio() audioURL=" + url + " offsetInSec=" + offsetSec);
    	playAudioAtMillisecOffset(url, (long)offsetSec*1000);
    }
    public void playAudio(String url, int offsetSec, String tagsCsvList) {
    	logger.debug("playAudio() audioURL=" + url + " offsetInSec=" + offsetSec + " tagsCSVList=" + tagsCsvList);
    	playAudioAtMillisecOffset(url, (long)offsetSec*1000, tagsCsvList);
    }
    public void playAudioAtMillisecOffset(long offsetInMilliSec) {
    	logger.debug("playAudioAtMillisecOffset() offsetInMilliSec=" + offsetInMilliSec);
    	// Without initialised audio only the tag buttons are refreshed. Otherwise the pre-start
    	// value is truncated to seconds while audio starts at the exact offset, e.g. 12500 ms
    	// gives 12 s on the slider.
    	if(hasAudio)//can be calling play without init()
    	{
    		totalDurationInMSec = audioDurationInMSec;
    		if(sliderPanel!=null && sliderPanel.timeSlider!=null)
    		{
    			sliderPanel.updateSlider(this);
    			sliderPanel.timeSlider.resumeTimer();
    		}
    		preStartSeekRequest = (int) (offsetInMilliSec/1000);
    		audioPlayer.playFromOffsetInMsec(audioPlayURL, offsetInMilliSec);
    		seekSlider();
    		paused = false;
    	}
    	updateTagsButtons();
    }
    public void playAudioAtMillisecOffset(String url, long offsetInMilliSec) {
    	logger.debug("playAudioAtMillisecOffset() audioURL=" + url + " offsetInMilliSec=" + offsetInMilliSec);
        // A different URL, ignoring case, is loaded first; the same URL stops playback, which also
        // clears the pending seek, before starting again at the offset.
        if(!url.equalsIgnoreCase(audioPlayURL))
        {
        	initAudio(url);
        	playAudioAtMillisecOffset(offsetInMilliSec);
        }
        else
        {
	        this.stop();
	        /*same url again: restart playback and timer at the given offset */
	        playAudioAtMillisecOffset(offsetInMilliSec);
        }
    }
    public void playAudioAtMillisecOffset(String url, long offsetInMilliSec, String tagsCsvList) {
    	logger.debug("playAudioAtMillisecOffset() audioURL=" + url + " offsetInMilliSec=" + offsetInMilliSec + " tagsCSVList=" + tagsCsvList);
    	// Tags are replaced before playback so the final updateTagsButtons call reflects the new
    	// list.
    	getTags(tagsCsvList);
    	playAudioAtMillisecOffset(url, offsetInMilliSec);
    }
    public void updateTagsButtons() {
    	// Does nothing until tag controls exist and are shown; otherwise buttons are enabled only
    	// for a non-empty tag list.
    	if(tagsButtonPanel==null || !showTagControls) {
    		return;//no tag buttons
    	}
    	if(tags!=null && !tags.isEmpty()) {
    		tagsButtonPanel.enableButtons();//all set
    	} else {
    		tagsButtonPanel.disableButtons();
    	}
    }
	public String getSessionid() {
		return sessionid;
	}
	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}
}

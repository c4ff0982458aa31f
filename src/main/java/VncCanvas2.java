import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * This class does the actual work of displaying the image.
 */

class VncCanvas2 extends VncCanvas {

	static final long serialVersionUID = 1L;
	static LogManager logger = new LogManager(VncCanvas2.class);	  
      

      
	/**
	 * Create a new VNC canvas that will be used by the interactive viewer.
	 * The canvas is fixed size and is added to its container directly
	 * @param v
	 * @throws IOException
	 */
	public VncCanvas2(OrkMP v) throws IOException {
		super(v);
		// Runs after either superclass constructor, so both canvas kinds get it.
		disableFocusTraversalKeys();
	}

	/**
	 * Create a new VNC canvas with scaling options enabled. 
	 * The canvas is resized according to the user needs and is added to container.
	 * @param v
	 * @param newScalingFactor
	 * @param vncContainer
	 * @throws IOException
	 */
	public VncCanvas2(OrkMP v, int newScalingFactor, int vncContainer) throws IOException {
		super(v, newScalingFactor, vncContainer);
		disableFocusTraversalKeys();		
	}
	
	/**
	 * Produce the scaled image when scaling is enabled. The method resizes the image in one step without applying filters.
	 * 
	 * @param g the graphics where the image will be drawn
	 */
	@Override
	public void paintScaledFrameBuffer(Graphics g) {
		Graphics2D g2D = (Graphics2D)g;
        // Scales in one drawImage call with only a quality hint. The null observer means no
        // repaint is requested if the image is incomplete.
        g2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2D.drawImage(memImage, 0, 0, scaledWidth , scaledHeight, null);	          
	}
	  

	/**
	 * Turning off focus traversal keys lets Tab reach the canvas's key handling instead of moving
	 * focus.
	 */
	private void disableFocusTraversalKeys() {
	    // Disable focus traversal keys through reflection.
	    try {
	      // Looked up by reflection, so a missing method or any call failure is ignored and the
	      // keys stay enabled.
	      Class c = this.getClass();
	      Method m = c.getMethod("setFocusTraversalKeysEnabled",
	          new Class[]{boolean.class});
	      Object[] obj = new Object[1];
	      obj[0] = new Boolean(false);
	      m.invoke(this, obj);
	    } catch (Exception e) {
	    	//Ignore the exception.
	    }
	}
  };

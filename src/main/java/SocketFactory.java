import java.applet.Applet;
import java.io.IOException;
import java.net.Socket;

/**
 * This interface must be implemented to create a {@link Socket} used by the VncViewer. The implementation
 * can decide how to create the Socket. It can for example use the applet to find information about the 
 * codebase or just create the Socket.  
 *
 */
public interface SocketFactory {
	/**
	 * Fields in an interface are implicitly public static final.
	 */
	static LogManager logger = new LogManager(SocketFactory.class);
	
	/**
	 * Creates a Socket.
	 * 
	 * @param applet applet that gives access to the applet's environment 
	 *
	 */
	Socket createSocket(String urlPath, int debugLevel,  Applet applet) throws IOException;
	/**
	 * Variant that takes arguments instead of an applet environment.
	 */
	Socket createSocket(String urlPath, int debugLevel, String[] args) throws IOException;

}

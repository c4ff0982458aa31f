import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for a web page's applet host (no browser here runs applets). It gives an OrkMP the
 * NAME VALUE pairs of the command line as its PARAM tags (names case-insensitive), the current
 * folder as code base and document base (a file: URL, so give HOST), shows the applet in a Frame
 * of WIDTH x HEIGHT (800 x 600 by default), calls init() and start(), and then, as a page's
 * script would, calls a public method of OrkMP for each line of standard input: its name then
 * its arguments separated by spaces (int, long, float, boolean or String); a returned value is
 * printed. Run against the built jar:
 *   java -cp target/orkmp.jar stubs/AppletHost.java HOST localhost FBSURL file:/x.fbs
 */
@SuppressWarnings("removal")
public class AppletHost implements AppletStub, AppletContext
{
    static LogManager logger = new LogManager(AppletHost.class);
    Map<String, String> params = new HashMap<>();
    URL base;
    OrkMP applet = new OrkMP();

    public static void main(String[] args)
    throws Exception
    {
        AppletHost host = new AppletHost();
        for (int i = 0; i + 1 < args.length; i += 2)
        {
            host.params.put(args[i].toLowerCase(), args[i + 1]);
        }
        host.base = new File(".").getCanonicalFile().toURI().toURL();
        host.applet.setStub(host);
        Frame frame = new Frame("AppletHost");
        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                System.exit(0);
            }
        });
        host.applet.setPreferredSize(new Dimension(host.intParam("WIDTH", 800), host.intParam("HEIGHT", 600)));
        frame.add(host.applet);
        frame.pack();
        host.applet.init();
        host.applet.start();
        frame.setVisible(true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null)
        {
            String[] words = line.trim().split("\\s+");
            if (words[0].length() > 0)
            {
                host.call(words);
            }
        }
    }

    // Calls the public method named words[0] taking words.length - 1 arguments.
    void call(String[] words)
    {
        for (Method m : OrkMP.class.getMethods())
        {
            Class<?>[] types = m.getParameterTypes();
            if (!m.getName().equals(words[0]) || types.length != words.length - 1)
            {
                continue;
            }
            Object[] a = new Object[types.length];
            try
            {
                for (int i = 0; i < types.length; i++)
                {
                    a[i] = convert(types[i], words[i + 1]);
                }
            }
            catch (IllegalArgumentException e)
            {
                continue; // try another method of that name
            }
            try
            {
                Object r = m.invoke(applet, a);
                if (m.getReturnType() != void.class)
                {
                    System.out.println(words[0] + " returned " + r);
                }
            }
            catch (InvocationTargetException e)
            {
                logger.error(words[0] + " threw " + e.getCause());
            }
            catch (IllegalAccessException e)
            {
                logger.error(words[0] + ": " + e);
            }
            return;
        }
        logger.error("no public method " + words[0] + " taking these " + (words.length - 1) + " arguments");
    }

    static Object convert(Class<?> type, String s)
    {
        if (type == int.class) return Integer.valueOf(s);
        if (type == long.class) return Long.valueOf(s);
        if (type == float.class) return Float.valueOf(s);
        if (type == boolean.class) return Boolean.valueOf(s);
        if (type == String.class) return s;
        throw new IllegalArgumentException("no conversion to " + type);
    }

    int intParam(String name, int defaultValue)
    {
        String s = getParameter(name);
        return s == null ? defaultValue : Integer.parseInt(s);
    }

    // AppletStub
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return base; }
    public URL getCodeBase() { return base; }
    public String getParameter(String name) { return params.get(name.toLowerCase()); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }

    // AppletContext: nothing here
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return null; }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
    public void showDocument(URL url) { }
    public void showDocument(URL url, String target) { }
    public void showStatus(String status) { }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}

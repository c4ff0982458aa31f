/*
 * Runs OrkMP as an applet whose stub and context are one proxy that answers from params. It checks
 * what init reads from those parameters, then lets the player thread fail on a recording that
 * cannot be opened. The relogin panel that appears must start the player again on a new thread,
 * keeping the requested offset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Label;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

// Needs a display (CI: Xvfb at DISPLAY=:99).
public class OrkMPPageTest
{
    Map<String, String> params = new HashMap<>();

    // The page: PARAM tags (names case-insensitive) and a code base on host "localhost".
    AppletStub page()
    {
        // One proxy serves as both stub and context, so getAppletContext returns the proxy itself;
        // any other method gets null.
        return (AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { AppletStub.class, AppletContext.class }, (p, m, a) ->
            {
                switch (m.getName())
                {
                // Keys are stored in upper case, so parameter names match in any case.
                case "getParameter": return params.get(((String) a[0]).toUpperCase());
                case "getCodeBase": case "getDocumentBase": return new URL("http://localhost/page/");
                case "getAppletContext": return p;
                case "isActive": return true;
                default: return null;
                }
            });
    }

    static <T> T find(Container c, Class<T> type)
    {
        // Depth first: a component's children are searched before its next sibling. The first
        // match in that order is returned, or null if there is none.
        for (Component x : c.getComponents())
        {
            if (type.isInstance(x))
            {
                return type.cast(x);
            }
            T t = x instanceof Container ? find((Container) x, type) : null;
            if (t != null)
            {
                return t;
            }
        }
        return null;
    }

    @Test
    public void readsPageParametersThenOffersReloginOnBadRecording() throws Exception
    {
        params.put("SESSIONID", "s-42");
        params.put("TIMEOFFSETSEC", "7");
        params.put("TAGS", "note,later,3000;note,sooner,1000");
        params.put("FBSURL", "file:/nonexistent/none.fbs");
        OrkMP viewer = new OrkMP();
        viewer.setStub(page());
        viewer.init();
        // The host is taken from the code base.
        assertEquals("localhost", viewer.host);
        assertEquals("s-42", viewer.getSessionid());
        assertEquals(7, viewer.getTimeOffsetSec());
        assertEquals(7, viewer.preStartSeekRequest);
        assertEquals(2, viewer.totalTags);
        // Tags are ordered by time, so sooner at 1000 ms comes before later at 3000 ms.
        assertEquals("sooner", viewer.tags.get(0).getTagtext());

        Thread first = viewer.playerThread;
        // The bad file ends the first player thread; the join waits up to 10 s for that.
        first.join(10000);
        ReloginPanel relogin = find(viewer, ReloginPanel.class);
        assertNotNull("no relogin panel after the error", relogin);
        assertTrue(find(viewer, Label.class).getText().contains("none.fbs"));

        // its button starts the player again, which fails again the same way
        EventQueue.invokeAndWait(() -> relogin.actionPerformed(null));
        assertNotSame(first, viewer.playerThread);
        viewer.playerThread.join(10000);
        ReloginPanel again = find(viewer, ReloginPanel.class);
        assertNotNull("no relogin panel after starting again", again);
        assertNotSame(relogin, again);
        assertEquals(7, viewer.preStartSeekRequest);
    }
}

// A plain stand-in for the browser page that embeds the applet: no browser or applet viewer
// that runs applets can be had here. It hands mwSaveIE the page's <param> values, given as
// name=value arguments, shows it in a Frame, starts it as a browser does, and prints where
// the browser would go next.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AppletPage implements AppletStub, AppletContext {

    Map<String, String> params = new HashMap<String, String>();
    Frame frame = new Frame("mwSaveIE");
    mwSaveIE applet = new mwSaveIE();

    public AppletPage(String[] args) {
        for (String arg : args) {
            int i = arg.indexOf('=');
            if (i > 0) {
                params.put(arg.substring(0, i), arg.substring(i + 1));
            }
        }
        applet.setStub(this);
    }

    public void run() {
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        frame.add(applet);
        frame.setSize(400, 100);
        frame.setVisible(true);
        applet.init();
        applet.start();
        // a browser paints the applet once it has started: it shows the message that init left
        applet.repaint();
    }

    public static void main(String[] args) {
        new AppletPage(args).run();
    }

    // AppletStub
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return null; }
    public URL getCodeBase() { return null; }
    public String getParameter(String name) { return params.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }

    // AppletContext
    public void showDocument(URL url) {
        System.out.println("showDocument: " + url);
    }
    public void showDocument(URL url, String target) {
        showDocument(url);
    }
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return null; }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return null; }
    public void showStatus(String status) { }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return null; }
}

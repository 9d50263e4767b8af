/*
 * Drives the applet through AppletPage against a local HTTP server on a free port, which serves
 * fixed bytes at /a.bin, answers 404 elsewhere and records each request's Cookie header, while
 * System.out is captured to read where showDocument sent the browser. Each test calls startPage,
 * which runs the page on its own thread while answer presses a key until page.applet.fd stops
 * showing. The tests then check the saved file, the cookie, the background colour, the painted
 * failure message, and what saveAttachment returns after showTarget.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Runs the applet as AppletPage does, under Xvfb, with AWT's own Save dialog answered by a
// Robot in the working directory (target/dialog) and the attachment served on 127.0.0.1.
public class mwSaveIETest {

    static final byte[] BYTES = "attachment bytes\n".getBytes();

    HttpServer server;
    String base;
    String cookieSeen;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    AppletPage page;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            cookieSeen = exchange.getRequestHeaders().getFirst("Cookie");
            if (exchange.getRequestURI().getPath().equals("/a.bin")) {
                // The declared length equals BYTES.length, so the client gets exactly the bytes
                // the saved file is compared with.
                exchange.sendResponseHeaders(200, BYTES.length);
                exchange.getResponseBody().write(BYTES);
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Autoflush makes each println reach out at once, so startPage can read it as soon as run
        // returns.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
        server.stop(0);
        // Every test calls startPage, so page is set by the time this runs.
        page.frame.dispose();
    }

    // starts the page with the dialog answered by key; what is left after
    // "showDocument: " in its output is where the browser was sent
    String startPage(String szFile, String path, String bgColor, int key) throws Exception {
        // Deleting first keeps a file left by an earlier run from passing or failing the file
        // checks.
        new File(szFile).delete();
        page = new AppletPage(new String[] {"szFile=" + szFile, "szUrl=" + base + path,
            "szRed=" + base + "done", "szCancel=" + base + "cancel", "szCookie=SID=42",
            "bgColor=" + bgColor});
        answer(key, () -> { page.run(); return null; });
        String text = out.toString();
        return text.substring(text.indexOf("showDocument: ") + 14).trim();
    }

    Object answer(int key, Callable<Object> call) throws Exception {
        FutureTask<Object> task = new FutureTask<Object>(call);
        new Thread(task).start();
        Robot robot = new Robot();
        // Waits at most 100 × 100 ms, about 10 s, for fd to be set and showing before any key is
        // sent.
        for (int i = 0; i < 100 && (page.applet.fd == null || !page.applet.fd.isShowing()); i++) {
            Thread.sleep(100);
        }
        // The key is pressed again about once a second for as long as fd is still showing, so a
        // press that arrives too early is simply repeated.
        while (page.applet.fd.isShowing()) {
            Thread.sleep(500);
            robot.keyPress(key);
            robot.keyRelease(key);
            Thread.sleep(500);
        }
        // Returns the call's result, waiting up to 30 s; a failure in the call is rethrown as an
        // ExecutionException.
        return task.get(30, TimeUnit.SECONDS);
    }

    @Test
    public void initSavesTheAttachmentAndGoesToRed() throws Exception {
        assertEquals(base + "done", startPage("saved.bin", "a.bin", "ffcc00", KeyEvent.VK_ENTER));
        assertArrayEquals(BYTES, Files.readAllBytes(new File("saved.bin").toPath()));
        assertEquals("SID=42", cookieSeen);
        // ffcc00 parses as red 0xff, green 0xcc, blue 0x00.
        assertEquals(new Color(0xff, 0xcc, 0x00), page.applet.getBackground());
    }

    @Test
    public void initGoesToCancelWhenCancelledOrTheDownloadFails() throws Exception {
        // "zz" is not hex, so no background should be set.
        assertEquals(base + "cancel", startPage("cancelled.bin", "a.bin", "zz", KeyEvent.VK_ESCAPE));
        assertFalse(new File("cancelled.bin").exists());
        assertFalse(page.applet.isBackgroundSet());

        // Without the reset, indexOf would find the first run's cancel line again.
        out.reset();
        assertEquals(base + "cancel", startPage("missing.bin", "missing.bin", "ffcc00", KeyEvent.VK_ENTER));
        // the applet's area as paint draws it, against the failure's message drawn alone
        BufferedImage area = new BufferedImage(600, 20, BufferedImage.TYPE_INT_RGB);
        BufferedImage message = new BufferedImage(600, 20, BufferedImage.TYPE_INT_RGB);
        page.applet.paint(area.getGraphics());
        message.getGraphics().drawString("SaveAtt 4.- " + base + "missing.bin", 10, 10);
        assertArrayEquals(message.getRGB(0, 0, 600, 20, null, 0, 600), area.getRGB(0, 0, 600, 20, null, 0, 600));
    }

    @Test
    public void scriptSavesOnlyToTheTargetThatShowTargetReturned() throws Exception {
        // Escape cancels the first dialog, so init goes to cancel and the page stays up for the
        // scripted calls below.
        startPage("pick.bin", "a.bin", "ffcc00", KeyEvent.VK_ESCAPE);
        Callable<Object> pick = () -> page.applet.showTarget("pick.bin");

        String target = (String) answer(KeyEvent.VK_ENTER, pick);
        assertEquals(new File("pick.bin").getAbsolutePath(), target);
        new File(target + ".other").delete();
        // A path other than the one just chosen gives -3 and writes nothing.
        assertEquals(-3, page.applet.saveAttachment(base + "a.bin", target + ".other", "SID=42"));
        assertFalse(new File(target + ".other").exists());
        // the choice was used by that call
        assertEquals(-3, page.applet.saveAttachment(base + "a.bin", target, "SID=42"));
        assertFalse(new File(target).exists());

        // A fresh choice is needed before the next save.
        target = (String) answer(KeyEvent.VK_ENTER, pick);
        // A string that is not a URL gives -1.
        assertEquals(-1, page.applet.saveAttachment("no url", target, "SID=42"));

        // a target that can't be created as a file
        new File("pick.bin").delete();
        // A directory at the chosen path keeps the file from being created, which gives -4.
        new File("pick.bin").mkdir();
        target = (String) answer(KeyEvent.VK_ENTER, pick);
        assertEquals(-4, page.applet.saveAttachment(base + "a.bin", target, "SID=42"));
        new File("pick.bin").delete();
    }
}

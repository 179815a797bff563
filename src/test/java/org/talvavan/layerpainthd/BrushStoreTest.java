/*
 * Starts the brush store server as a separate Java process and opens the store dialog. The test
 * then calls the dialog's JavaScript bridge the way the page would, from a background thread. It
 * waits for the downloaded brush to appear in the list and checks that it marks the canvas. The
 * server process is always destroyed and awaited in the finally block, even when an assertion
 * fails.
 */
package org.talvavan.layerpainthd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The store stand-in stubs/BrushStoreServer.java runs on this machine; target/hosts (pom.xml's
 * jdk.net.hosts.file) points brushstore.example at the loopback address, and the server's
 * certificate is the trust store. The test does the store page's part: it calls the bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class BrushStoreTest {
    private static Process startServer() throws Exception {
        // The hosts file maps the store host name and localhost to the loopback address; it is
        // written before anything resolves those names.
        Files.writeString(Paths.get("target/hosts"), InetAddress.getLoopbackAddress().getHostAddress()
                + " brushstore.example localhost\n");
        // The java launcher runs the single source file directly. Error output is merged into
        // standard output so one reader sees everything.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/BrushStoreServer.java",
                "443", "target/brushstore.p12", "changeit").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        // Lines before the ready line are echoed to help diagnose failures. A null line means the
        // process ended before it was ready, which the assertion reports.
        while ((line = out.readLine()) != null && !line.startsWith("Brush store stand-in on port")) {
            System.out.println(line);
        }
        assertTrue("the store stand-in did not start", line != null);
        return p;
    }

    private static WebView webView(View v) {
        if (v instanceof WebView) return (WebView) v;
        // This is a depth-first search, and the loop condition rechecks instanceof so that a plain
        // view ends the loop at once and returns null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = webView(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    @Test
    public void brushPickedInTheStoreIsAddedByItsFileNameAndDraws() throws Exception {
        Process server = startServer();
        try {
            CanvasActivity act = Host.start(Host.TABLET);
            DialogFragment store = BrushScriptTest.addBrush(act, DialogAddBrush.IDX_STORE);
            WebView web = webView(store.getDialog().getWindow().getDecorView());
            DialogBrushStore.dialogStore bridge =
                    (DialogBrushStore.dialogStore) shadowOf(web).getJavascriptInterface("dialogStore");
            TabOption option = act.mView.UI().Tab().panelOption();
            int n = option.currentBrushNum();
            // The bridge method runs on its own thread, as a page's call would. join waits only
            // for the call itself, because the brush reaches the list later.
            Thread page = new Thread(() -> bridge.brush_dl(7));
            page.start();
            page.join();
            // Up to 20 settle rounds run until the count changes, so a failed download ends at the
            // assertion instead of hanging.
            for (int i = 0; i < 20 && option.currentBrushNum() == n; i++) Host.settle();
            assertEquals(n + 1, option.currentBrushNum());
            assertEquals("brush_7", option.currentBrush().mName);
            assertEquals(11, CanvasActivity.nGetBrushSize(), 0.01);
            // The drag passes through the sampled pixel, so a changed value shows the new brush
            // drew.
            int before = Host.pixel(act, 640, 500);
            Host.drag(act, 560, 500, 720, 500);
            assertNotEquals(before, Host.pixel(act, 640, 500));
        } finally {
            server.destroy();
            server.waitFor();
        }
    }
}

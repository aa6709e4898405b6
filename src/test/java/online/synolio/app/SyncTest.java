/*
 * Runs the sync path end to end. A local HttpServer serves a small PDF-headed body per version.
 * The test hands manifest JSON to the WebView's SynolioBridge object, then checks the status,
 * toast, stored files and forwarded cookie, and that a PDF is fetched again only when its version
 * changes. The server handler records each request's Cookie header. It also records whether the
 * final file name already existed while the body was still held back. goOnline runs before each
 * test so activities start online.
 */
package online.synolio.app;

import static online.synolio.app.MainActivityTest.goOnline;
import static online.synolio.app.MainActivityTest.start;
import static online.synolio.app.MainActivityTest.status;
import static online.synolio.app.MainActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private HttpServer server;
    private final List<String> cookies = new ArrayList<>();
    /**
     * One entry per download: true if the final file name existed before the body was written.
     */
    private final List<Boolean> namedBeforeComplete = new ArrayList<>();

    @Before public void serve() throws Exception {
        // Port 0 lets the system pick a free port, and manifest reads the actual one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/book.pdf", ex -> {
            cookies.add(ex.getRequestHeaders().getFirst("Cookie"));
            // The query string carries the version, which names both the body text and the
            // expected file.
            String version = ex.getRequestURI().getQuery();
            byte[] body = ("%PDF-1.4 version " + version).getBytes();
            // Headers go out with the full length and are flushed, then the body is held back.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().flush();
            // While the body is on its way, a file under the version's name would pass for a complete download
            File pdfs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "offline_pdfs");
            // Waits up to 300 × 10 ms, about 3 s, for any file in offline_pdfs starting with
            // book_2_ and the version. Only then does it check for the finished name.
            for (int i = 0; i < 300 && pdfs.list((d, n) -> n.startsWith("book_2_" + version)).length == 0; i++) LockSupport.parkNanos(10_000_000);
            // True here would mean a half-received download already sat under its final name.
            namedBeforeComplete.add(new File(pdfs, "book_2_" + version + ".pdf").exists());
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        goOnline();
    }

    @After public void stop() { server.stop(0); }

    /**
     * Fetches the object the activity registered on the WebView under the name SynolioBridge.
     */
    private static MainActivity.SyncBridge bridge(MainActivity a) {
        return (MainActivity.SyncBridge) shadowOf((WebView) a.findViewById(R.id.webView)).getJavascriptInterface("SynolioBridge");
    }

    /** Hands the page's manifest text to the bridge, as the page's script does, and waits for the status. */
    private static void sync(MainActivity a, String json) throws Exception {
        // The status is cleared so the loop can tell when a new one arrives. The loop polls up to
        // 500 × 10 ms, idling the main looper each time so work posted to it runs.
        TextView status = a.findViewById(R.id.syncStatus);
        status.setText("");
        bridge(a).receiveSync(json);
        for (int i = 0; i < 500 && status.getText().length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String manifest(String version) {
        // The version goes in the query, e.g. version "2" asks the handler for body and file
        // book_2_2.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/book.pdf?" + version;
        return "{server_time:'2026-12-17 09:00',books:["
                + "{id:1,title:'Tales',author:'Ann',file_type:'text',chapters:[{title:'One',content:'a'},{title:'Two',content:'b'}]},"
                + "{id:2,title:'Atlas',author:'Bo',file_type:'pdf',version:'" + version + "',pdf_url:'" + url + "'}]}";
    }

    @Test public void pageLoadAndSyncButtonFetchTheManifest() {
        MainActivity a = start();
        WebView w = a.findViewById(R.id.webView);
        // Finishing a page load injects a script that fetches the manifest, and the status shows
        // "Syncing…".
        shadowOf(w).getWebViewClient().onPageFinished(w, "https://bookshelf.example/");
        assertTrue(shadowOf(w).getLastEvaluatedJavascript().contains("fetch('/api/offline-sync.php'"));
        assertEquals("Syncing…", status(a));
        // Replaces the last evaluated script, so the next assertion sees the sync button's script
        // and not the page-load one.
        w.evaluateJavascript("", null);
        a.findViewById(R.id.syncButton).performClick();
        assertTrue(shadowOf(w).getLastEvaluatedJavascript().contains("SynolioBridge.receiveSync(t)"));
    }

    @Test public void storesBooksAndDownloadsEachPdfVersionOnce() throws Exception {
        MainActivity a = start();
        a.findViewById(R.id.offlineButton).performClick();
        // A cookie for the server's origin, which the PDF request is expected to carry.
        CookieManager.getInstance().setCookie("http://127.0.0.1:" + server.getAddress().getPort() + "/", "session=abc");
        sync(a, manifest("1"));
        assertEquals("Synced", status(a));
        assertEquals("SYNOLIO offline library updated.", ShadowToast.getTextOfLatestToast());
        File v1 = new File(a.getFilesDir(), "offline_pdfs/book_2_1.pdf");
        assertTrue(v1.exists());
        assertEquals(List.of("session=abc"), cookies);
        List<String> shown = texts(a.findViewById(R.id.offlineList));
        assertTrue(shown.contains("Atlas") && shown.contains("Tales"));

        // The same version again makes no new request.
        sync(a, manifest("1"));
        assertEquals(1, cookies.size());

        // A new version is downloaded once, and the previous version's file is removed.
        sync(a, manifest("2"));
        assertEquals(2, cookies.size());
        assertFalse(v1.exists());
        assertTrue(new File(a.getFilesDir(), "offline_pdfs/book_2_2.pdf").exists());
        // Neither download left its final name visible before its body arrived.
        assertEquals(List.of(false, false), namedBeforeComplete);
    }

    @Test public void reportsLoginAndErrors() throws Exception {
        MainActivity a = start();
        // syncNeedsLogin sets the login status, and text that is not JSON ends in "Sync error".
        bridge(a).syncNeedsLogin();
        assertEquals("Log in to sync", status(a));
        sync(a, "<html>login</html>");
        assertEquals("Sync error", status(a));
    }
}

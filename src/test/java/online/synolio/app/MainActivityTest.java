/*
 * Drives MainActivity under Robolectric and checks four things: the first screen offline and
 * online, which links stay inside the WebView, switching between the web view and the offline
 * panel, and listing and opening stored books. Connectivity is faked by giving the active network
 * the internet capability through shadows. Each test calls goOnline before start when it needs the
 * online path, because the activity reads connectivity during setup. The static helpers goOnline,
 * start, status and texts are also used by SyncTest.
 */
package online.synolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Activities built before this call see no internet capability and start offline, as
     * startsOfflineOrOnline asserts.
     */
    static void goOnline() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /**
     * setup() runs the lifecycle through resume, so the returned activity already shows its first
     * screen.
     */
    static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    static String status(MainActivity a) { return ((TextView) a.findViewById(R.id.syncStatus)).getText().toString(); }

    /** The texts a view shows, in order. */
    static List<String> texts(View v) {
        // Walks depth-first, taking a parent's text before its children's. A row with a title, a
        // subtitle and a button yields those three strings in that order, since a Button is a
        // TextView.
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /**
     * Returns true when the installed WebViewClient lets the WebView load the URL itself, and
     * false when the client takes over the link.
     */
    private static boolean stays(WebView w, String url) {
        // A minimal request: only the URL varies, and everything else describes a tapped
        // main-frame GET.
        WebResourceRequest r = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        WebViewClient c = shadowOf(w).getWebViewClient();
        return !c.shouldOverrideUrlLoading(w, r);
    }

    @Test public void startsOfflineOrOnline() {
        // With no capability set, the activity shows the offline panel and its empty-list text,
        // and the WebView never loads a page.
        MainActivity off = start();
        assertEquals("Offline", status(off));
        assertEquals(View.VISIBLE, off.findViewById(R.id.offlinePanel).getVisibility());
        assertTrue(String.join("", texts(off.findViewById(R.id.offlineList))).contains("No offline books yet."));
        assertNull(shadowOf((WebView) off.findViewById(R.id.webView)).getLastLoadedUrl());

        // goOnline affects only activities started afterwards, so a fresh one is built.
        goOnline();
        MainActivity on = start();
        assertEquals("Online", status(on));
        assertEquals(View.GONE, on.findViewById(R.id.offlinePanel).getVisibility());
        assertEquals("https://bookshelf.example/", shadowOf((WebView) on.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test public void browsesTheSite() {
        goOnline();
        // The controller is kept so recreate() can simulate a configuration change. The pushed
        // history entry checks that the WebView comes back on that page rather than the home page.
        ActivityController<MainActivity> rotating = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf((WebView) rotating.get().findViewById(R.id.webView)).pushEntryToHistory("https://bookshelf.example/books/1");
        rotating.recreate();
        assertEquals("https://bookshelf.example/books/1", ((WebView) rotating.get().findViewById(R.id.webView)).getUrl());

        MainActivity a = start();
        WebView w = a.findViewById(R.id.webView);
        // A subdomain of the site stays in the app. A host that only ends with the same letters,
        // without a dot boundary, does not.
        assertTrue(stays(w, "https://bookshelf.example/books/1"));
        assertTrue(stays(w, "https://m.bookshelf.example/"));
        assertFalse(stays(w, "https://notbookshelf.example/"));
        assertFalse(stays(w, "https://elsewhere.example/x"));
        // The link that left the WebView is handed to other apps as an ACTION_VIEW intent.
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://elsewhere.example/x", out.getDataString());

        View bar = a.findViewById(R.id.progressBar);
        // Progress below 100 shows the bar, and 100 hides it.
        shadowOf(w).getWebChromeClient().onProgressChanged(w, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadowOf(w).getWebChromeClient().onProgressChanged(w, 100);
        assertEquals(View.GONE, bar.getVisibility());

        // Two history entries let the first back press call goBack once instead of finishing. The
        // second press, with no history left, finishes the activity.
        shadowOf(w).pushEntryToHistory("https://bookshelf.example/");
        shadowOf(w).pushEntryToHistory("https://bookshelf.example/books/2");
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        assertFalse(a.isFinishing());
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test public void switchesViews() {
        MainActivity off = start();
        // Offline, the sync button only shows a toast.
        off.findViewById(R.id.syncButton).performClick();
        assertEquals("Connect to the internet to sync.", ShadowToast.getTextOfLatestToast());

        goOnline();
        MainActivity a = start();
        // The offline button switches to the panel even when online. No manifest is stored yet, so
        // the status reports "Never".
        a.findViewById(R.id.offlineButton).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.offlinePanel).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.swipeRefresh).getVisibility());
        assertEquals("Offline • last sync Never", status(a));
        a.findViewById(R.id.onlineButton).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.offlinePanel).getVisibility());
        assertEquals("Online", status(a));
        a.findViewById(R.id.offlineButton).performClick();
        // Back on the offline panel returns to the web view rather than finishing.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.VISIBLE, a.findViewById(R.id.swipeRefresh).getVisibility());
        assertFalse(a.isFinishing());
    }

    @Test public void listsAndOpensOfflineBooks() throws Exception {
        // Seeds the database before the activity starts, so its list reads these rows.
        BookDb db = new BookDb(RuntimeEnvironment.getApplication());
        db.applyManifest(new JSONObject("{server_time:'2026-12-01 10:00',books:["
                + "{id:1,title:'Zebra Tales',author:'Ann',file_type:'text',chapters:[]},"
                + "{id:2,title:'Atlas',author:'Bo',file_type:'pdf',version:'1'}]}"));
        MainActivity a = start();
        a.findViewById(R.id.offlineButton).performClick();
        assertEquals("Offline • last sync 2026-12-01 10:00", status(a));
        ViewGroup list = a.findViewById(R.id.offlineList);
        // Book rows start at child index 2. Atlas (id 2) comes before Zebra Tales (id 1), so rows
        // are not in id order. Each row reads title, then author and upper-cased file type, then
        // the button.
        assertEquals(List.of("Atlas", "Bo • PDF", "Read Offline"), texts(list.getChildAt(2)));
        assertEquals(List.of("Zebra Tales", "Ann • TEXT", "Read Offline"), texts(list.getChildAt(3)));

        ((ViewGroup) list.getChildAt(3)).getChildAt(2).performClick();
        // The text book's button opens OfflineReaderActivity with book_id and title extras.
        Intent text = shadowOf(a).getNextStartedActivity();
        assertEquals(OfflineReaderActivity.class.getName(), text.getComponent().getClassName());
        assertEquals(1, text.getIntExtra("book_id", 0));
        assertEquals("Zebra Tales", text.getStringExtra("title"));

        View readPdf = ((ViewGroup) list.getChildAt(2)).getChildAt(2);
        readPdf.performClick();
        // No path is stored for the PDF yet, so nothing starts and a toast explains why.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("This PDF has not finished downloading yet."));
        // Once an existing file is recorded as the book's path, the same button opens
        // PdfReaderActivity.
        File pdf = new File(a.getFilesDir(), "atlas.pdf");
        assertTrue(pdf.createNewFile());
        db.setPdfPath(2, pdf.getPath());
        readPdf.performClick();
        assertEquals(PdfReaderActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}

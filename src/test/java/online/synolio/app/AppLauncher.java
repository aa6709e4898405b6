package online.synolio.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: launches MainActivity as a launcher does and prints its first screen. Not run by `mvn test`. */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("Status: " + MainActivityTest.status(a));
        System.out.println("Page: " + shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl());
        for (String text : MainActivityTest.texts(a.findViewById(R.id.offlineList))) System.out.println(text.trim());
    }
}

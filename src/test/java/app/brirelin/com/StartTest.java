/*
 * Checks MainActivity at start: it runs under MyApp, titles the toolbar with the app name, and
 * loads HOME with MyApp.getHeaders(). An openURL extra replaces HOME only when its host is the
 * app's own.
 */
package app.brirelin.com;

import android.content.Intent;

import androidx.appcompat.widget.Toolbar;

import app.brirelin.com.activities.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void startsOnTheHomePageWithTheAppsHeaders() {
        MainActivity activity = start(new Intent());
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        assertEquals(activity.getString(R.string.app_name), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals(HOME, web(activity).getLastLoadedUrl());
        assertEquals(MyApp.getHeaders(), web(activity).getLastAdditionalHttpHeaders());
    }

    @Test
    public void openUrlReplacesTheHomePageOnlyOnTheAppsHost() {
        // A foreign host, and one where brirelin is only a label under another domain, both fall
        // back to HOME.
        assertEquals(HOME, web(start(new Intent().putExtra("openURL", "https://example.com/"))).getLastLoadedUrl());
        assertEquals(HOME, web(start(new Intent().putExtra("openURL", "https://brirelin.example.com/"))).getLastLoadedUrl());
        // The www subdomain, with a query, is accepted as the app's host.
        String page = "https://www.brirelin.com/news?id=3";
        assertEquals(page, web(start(new Intent().putExtra("openURL", page))).getLastLoadedUrl());
    }
}

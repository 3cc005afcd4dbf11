package app.brirelin.com;

import android.content.Intent;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import app.brirelin.com.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static final String HOME = "https://brirelin.com/";

    static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static ShadowWebView web(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.MainActivity_webView));
    }

    @After
    public void restoreHome() {
        MyApp.homeUrl = HOME; // an openURL start replaces it for the rest of the process
    }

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
        assertEquals(HOME, web(start(new Intent().putExtra("openURL", "https://example.com/"))).getLastLoadedUrl());
        String page = "https://www.brirelin.com/news?id=3";
        assertEquals(page, web(start(new Intent().putExtra("openURL", page))).getLastLoadedUrl());
    }
}

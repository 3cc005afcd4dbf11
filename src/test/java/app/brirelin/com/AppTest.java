package app.brirelin.com;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.brirelin.com.activities.MainActivity;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

// MainActivity started as the host starts it: MyApp from the manifest, then the launcher activity.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final String HOME = "https://brirelin.com/";

    @After
    public void restoreHome() {
        MyApp.homeUrl = HOME; // an openURL start replaces it for the rest of the process
    }

    static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static ShadowWebView web(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.MainActivity_webView));
    }

    static WebViewClient client(MainActivity activity) {
        return web(activity).getWebViewClient();
    }

    static Intent nextStarted() {
        ShadowLooper.idleMainLooper();
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}

/*
 * Base for the Robolectric tests: start builds MainActivity through its lifecycle, and web, client
 * and bridge reach into its WebView's shadow. The other helpers run a local HTTP server, wait on
 * background threads, unmount external storage and read the next started activity. reset runs
 * after every test to undo static state that outlives a test in the same process.
 */
package app.brirelin.com;

import android.app.Application;
import android.content.Intent;
import android.os.storage.StorageManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import app.brirelin.com.activities.MainActivity;
import app.brirelin.com.webview.WebAppBridge;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// MainActivity started as the host starts it: MyApp from the manifest, then the launcher activity.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final String HOME = "https://brirelin.com/";

    // what stays in the process from one test to the next
    @After
    public void reset() {
        MyApp.homeUrl = HOME; // an openURL start replaces it
        // The provider's cached path setup would otherwise keep pointing into an earlier test's
        // directories.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear(); // each test has its own data dir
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

    static WebAppBridge bridge(MainActivity activity) {
        // This is the same object the page reaches as Android, so tests call its methods as the
        // page would.
        return (WebAppBridge) web(activity).getJavascriptInterface("Android");
    }

    // waits for background work (a download, a Volley request) while the main looper runs
    static void waitFor(Callable<Boolean> done) throws Exception {
        // At most 500 rounds of 20 ms, about 10 seconds. Idling the main looper each round runs
        // what background threads posted with runOnUiThread or post.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Fails the test if the condition never came true in time.
        assertTrue(done.call());
    }

    // a small HTTP server on 127.0.0.1 for the pages and files the app fetches
    static HttpServer serve(HttpHandler handler) throws IOException {
        // Port 0 takes any free port, which url reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    // shared storage unmounted: its cache dir is gone and the storage service can't make it, so getExternalCacheDir() is null
    static void unmountExternalStorage(MainActivity activity) throws IOException {
        File external = activity.getExternalCacheDir();
        Files.delete(external.toPath());
        // The link points at a sibling that does not exist, so the path is a dangling link instead
        // of a directory.
        Files.createSymbolicLink(external.toPath(), external.toPath().resolveSibling("unmounted"));
        ReflectionHelpers.setField(activity.getSystemService(StorageManager.class), "mStorageManager", null);
    }

    static Intent nextStarted() {
        // Idling first runs activity starts that were posted to the main thread; the result is
        // null when nothing was started.
        ShadowLooper.idleMainLooper();
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}

/*
 * Drives each WebAppBridge method the way the page's JavaScript would, and checks the effects
 * through Robolectric shadows. These include started intents, the WebView's loads, toasts,
 * dialogs, the clipboard, text-to-speech, the cache dir and the download manager. Uploads go to a
 * local HTTP server that decodes the posted JPEG and answers with its size, so a test can see how
 * the bridge scaled the picture.
 */
package app.brirelin.com;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import app.brirelin.com.activities.MainActivity;
import app.brirelin.com.activities.ShareVideo;
import app.brirelin.com.activities.Shareimg;
import app.brirelin.com.g.LoadingDialog;
import app.brirelin.com.webview.WebAppBridge;

import com.onesignal.OneSignal;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Base64;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BridgeTest extends AppTest {

    /**
     * JUnit makes a new instance for every test, so these fields give each test its own activity,
     * bridge and shadows.
     */
    private final MainActivity activity = start(new Intent());
    private final WebAppBridge bridge = bridge(activity);
    private final ShadowWebView web = web(activity);
    private final ShadowPackageManager packages = shadowOf(activity.getPackageManager());

    /**
     * Makes a view intent for url resolve to an activity in packageName, which tells the shadow
     * package manager a browser is installed.
     */
    private void browserOpens(String url, String packageName) {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = packageName;
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
    }

    private static void assertOpenedInTheBrowser(String page) {
        Intent opened = nextStarted();
        assertEquals(page, opened.getDataString());
        // A null package means the intent was not pinned to an app or a Custom Tab browser.
        assertNull(opened.getPackage());
    }

    @Test
    public void opensPagesInTheirAppsOrElsewhere() {
        bridge.facebook("brirelin");
        assertEquals("fb://page/brirelin", nextStarted().getDataString());

        // no Instagram, Google+, YouTube or Twitter app and no Custom Tab browser: the browser
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checks on, starting an intent that nothing resolves throws
        // ActivityNotFoundException, and the bridge is expected to fall back to the page's own
        // URL.
        String[] pages = {"https://instagram.com/b", "https://plus.google.com/b", "https://youtube.com/b", "http://twitter.com/b"};
        for (String page : pages)
            browserOpens(page, "org.browser");
        bridge.insta(pages[0]);
        assertOpenedInTheBrowser(pages[0]);
        bridge.googleplus(pages[1]);
        assertOpenedInTheBrowser(pages[1]);
        bridge.openyoutube(pages[2]);
        assertOpenedInTheBrowser(pages[2]);
        // opentwt gets only the id b; the expected page pages[3] is built from it.
        bridge.opentwt("b");
        assertOpenedInTheBrowser(pages[3]);

        // With checks off again and the app's package installed, the id goes to that app's profile
        // screen as user_id.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(false);
        PackageInfo twitter = new PackageInfo();
        twitter.packageName = "com.twitter.android";
        packages.installPackage(twitter);
        bridge.opentwt("42");
        Intent profile = nextStarted();
        assertEquals("com.twitter.android.ProfileActivity", profile.getComponent().getClassName());
        assertEquals("42", profile.getStringExtra("user_id"));

        // a browser that supports Custom Tabs opens them
        browserOpens("http://", "org.tabs");
        ResolveInfo service = new ResolveInfo();
        packages.addResolveInfoForIntent(new Intent("android.support.customtabs.action.CustomTabsService").setPackage("org.tabs"), service);
        bridge.CustomTab("https://brirelin.com/help");
        Intent tab = nextStarted();
        // The package set on the intent is the one getPackageName returned.
        assertEquals("org.tabs", tab.getPackage());
        assertEquals("https://brirelin.com/help", tab.getDataString());
    }

    @Test
    public void controlsThePage() {
        // With history to go back to, goBack steps back in the WebView.
        web.setCanGoBack(true);
        bridge.goBack();
        assertEquals(1, web.getGoBackInvocations());
        web.setCanGoBack(false);
        ((WebView) activity.findViewById(R.id.MainActivity_webView)).loadUrl("https://brirelin.com/news");
        // Without history, goBack is expected to load the home page, not step back from the news
        // page.
        bridge.goBack();
        assertEquals(HOME, web.getLastLoadedUrl());
        bridge.clearHistory();
        assertTrue(web.wasClearHistoryCalled());

        String[] kinds = {"warning", "error", "success", "info"};
        // The index doubles as the type passed with each message, 0 to 3.
        for (int kind = 0; kind < 4; kind++) {
            bridge.showToast(kinds[kind], kind);
            assertEquals(kinds[kind], ShadowToast.getTextOfLatestToast());
        }
        // An empty message shows no toast, so the count stays at four.
        bridge.showToast("", 1);
        assertEquals(4, ShadowToast.shownToastCount());

        bridge.showloadingDialog();
        LoadingDialog loading = (LoadingDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        bridge.dismaseLoadingDialog();
        assertFalse(loading.isShowing());

        bridge.showad(); // none loads offline: nothing happens

        // closex finishes the activity with result code 103 and the URL under url.
        bridge.closex("https://brirelin.com/done");
        ShadowActivity closed = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(103, closed.getResultCode());
        assertEquals("https://brirelin.com/done", closed.getResultIntent().getStringExtra("url"));
        MainActivity other = start(new Intent());
        // The string undefined, what JavaScript passes for a missing value, still finishes, but
        // with RESULT_CANCELED.
        bridge(other).closex("undefined");
        assertTrue(other.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
    }

    @Test
    public void handsThePushIdToThePage() {
        bridge.runp("");
        bridge.getOnesignalId();
        assertEquals(HOME, web.getLastLoadedUrl()); // offline OneSignal has no user id yet

        // the service's part: registration answered with an id, kept the way the SDK keeps it
        ReflectionHelpers.callStaticMethod(OneSignal.class, "updateUserIdDependents",
                ReflectionHelpers.ClassParameter.from(String.class, "user-7"));
        // With an id known, runp calls the page's init and getOnesignalId calls its
        // setOnesignalId, each with the id quoted.
        bridge.runp("");
        assertEquals("javascript:init('user-7');", web.getLastLoadedUrl());
        bridge.getOnesignalId();
        assertEquals("javascript:setOnesignalId('user-7');", web.getLastLoadedUrl());
    }

    @Test
    public void speaksSharesAndCopiesText() {
        bridge.spk("hello");
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow engine never initialises by itself; the test calls onInit, and the text asked
        // for earlier is then spoken.
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("hello", speech.getLastSpokenText());

        bridge.sharetext("a quote");
        // sharetext starts a chooser; the share intent itself is carried as its EXTRA_INTENT.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("a quote", share.getStringExtra(Intent.EXTRA_TEXT));

        bridge.copyy("a code");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("a code", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.copyOk), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearsTheCacheAndTellsTheFreedSize() throws IOException {
        File cached = new File(activity.getCacheDir(), "page.bin");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            // 3 * 1024 * 1024 = 3,145,728 bytes, which the toast reports as 3 in the larger unit.
            out.write(new byte[3 * 1024 * 1024]);
        }
        bridge.clearappcilent();
        assertTrue(web.wasClearCacheCalled());
        assertTrue(web.wasClearHistoryCalled());
        assertFalse(cached.exists());
        // The expected strings are compared exactly, including the units and spacing the bridge
        // writes.
        assertEquals("Cache cleared: 3 ميغابايت", ShadowToast.getTextOfLatestToast());
        // With external storage unmounted and the page file already gone, the second clear frees
        // nothing and reports zero.
        unmountExternalStorage(activity);
        bridge.clearappcilent();
        assertEquals("Cache cleared:  0 بايت ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startsTheShareScreensAndDownloads() {
        // The extras match what ShareVideo and Shareimg read: url and mainurl.
        bridge.shareVideo("https://brirelin.com/v/clip.mp4");
        Intent video = nextStarted();
        assertEquals(ShareVideo.class.getName(), video.getComponent().getClassName());
        assertEquals("https://brirelin.com/v/clip.mp4", video.getStringExtra("url"));
        bridge.shareimg("https://brirelin.com/i/cat.png");
        Intent image = nextStarted();
        assertEquals(Shareimg.class.getName(), image.getComponent().getClassName());
        assertEquals("https://brirelin.com/i/cat.png", image.getStringExtra("mainurl"));

        String file = "https://brirelin.com/files/book%20one.pdf?v=2";
        bridge.dw(file);
        // Without the permissions, dw asks for them under request code 1050.
        assertEquals(1050, shadowOf(activity).getLastRequestedPermission().requestCode);
        // These are the same three permissions CameraGalleryDialog.hasPermissions checks.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        bridge.dw(file);
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(Uri.parse(file), shadowOf(request).getUri());
        // The saved name is the decoded last path segment: book%20one.pdf?v=2 becomes book
        // one.pdf, with the query dropped.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("Download/book one.pdf"));
    }

    // the upload server: answers with the size of the JPEG it receives as "img", or refuses on /full
    private static HttpServer uploadServer() throws IOException {
        return serve(exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            String answer = "{\"success\":false,\"msg\":\"storage full\"}";
            if (!exchange.getRequestURI().getPath().endsWith("/full")) {
                // Everything after the first img= is taken, so img must be the last form field. It
                // is URL-decoded, then MIME Base64 decoded into the JPEG bytes.
                String img = URLDecoder.decode(form.substring(form.indexOf("img=") + 4), "UTF-8");
                BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(img)));
                // The answer names the file after the received size, width x height, so a picture
                // 80 wide and 40 high answers /u/80x40.jpg.
                answer = "{\"success\":true,\"data\":\"/u/" + jpeg.getWidth() + "x" + jpeg.getHeight() + ".jpg\"}";
            }
            byte[] body = answer.getBytes("UTF-8");
            // The length given is the byte count of the UTF-8 body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @Test
    public void uploadsAPictureFromTheGalleryOrTheCamera() throws Exception {
        // the host's MediaStore here gives a 100x100 picture for any Uri
        HttpServer server = uploadServer();
        try {
            // With 40, 80 and false, the 100x100 picture arrives 80 wide and 40 high; the same
            // with true, below, arrives as 40x40.
            bridge.upfile(40, 80, url(server, "/upload"), "pic1", false);
            ShadowDialog.getLatestDialog().findViewById(R.id.galleryBtn).performClick();
            ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(101, pick.requestCode);
            assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
            // A gallery result carries the picked picture's content Uri as its data.
            activity.onActivityResult(101, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/images/7")));
            // The upload runs off the main thread; the bridge reports back by loading a
            // Javascript: URL, with the capital J it writes.
            waitFor(() -> web.getLastLoadedUrl().startsWith("Javascript:"));
            // Slashes in the answered URL come back escaped inside the JSON.
            assertEquals("Javascript:loadImage({\"id\":\"pic1\",\"url\":\"\\/u\\/80x40.jpg\"})", web.getLastLoadedUrl());

            bridge.upfile(40, 80, url(server, "/upload"), "pic2", true);
            ShadowDialog.getLatestDialog().findViewById(R.id.cameraBtn).performClick();
            ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(100, capture.requestCode);
            assertTrue(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT) instanceof Uri);
            // A camera result has no data; the photo is at the EXTRA_OUTPUT Uri handed out when
            // the camera button was pressed.
            activity.onActivityResult(100, Activity.RESULT_OK, null);
            waitFor(() -> web.getLastLoadedUrl().contains("pic2"));
            assertEquals("Javascript:loadImage({\"id\":\"pic2\",\"url\":\"\\/u\\/40x40.jpg\"})", web.getLastLoadedUrl());
            // a picture already at the asked size comes back as it is, not recycled
            assertFalse(WebAppBridge.scaleBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888), 100, 100).isRecycled());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void uploadErrorsAreShown() throws Exception {
        activity.onActivityResult(100, Activity.RESULT_OK, null); // a camera result after the activity was recreated
        assertEquals(activity.getString(R.string.errorFetchingPic), ShadowToast.getTextOfLatestToast());

        HttpServer server = uploadServer();
        Intent picked = new Intent().setData(Uri.parse("content://media/images/7"));
        try {
            // On /full the server answers success false, and its msg is expected as the toast.
            bridge.upfile(40, 80, url(server, "/full"), "pic1", false);
            ShadowDialog.getLatestDialog().findViewById(R.id.galleryBtn).performClick();
            activity.onActivityResult(101, Activity.RESULT_OK, picked);
            waitFor(() -> "storage full".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            server.stop(0);
        }
        bridge.upfile(40, 80, url(server, "/upload"), "pic1", false); // the server is gone
        ShadowDialog.getLatestDialog().findViewById(R.id.galleryBtn).performClick();
        activity.onActivityResult(101, Activity.RESULT_OK, picked);
        // A refused connection shows the loadingImageError toast instead.
        waitFor(() -> activity.getString(R.string.loadingImageError).equals(ShadowToast.getTextOfLatestToast()));
        // Nothing was handed to the page, so the last load is still the home page.
        assertEquals(HOME, web.getLastLoadedUrl());
    }
}

/*
 * Robolectric tests of the flows that depend on outside services: a OneSignal push shown in the
 * foreground and opened from the tray, Facebook and Google sign-in started from the page's
 * JavaScript bridge, NoBackActivity's result, and the ShareVideo and Shareimg screens. The
 * services' answers are built by reflection or constructed directly and fed into the activity's
 * callbacks. Downloads go to a local HttpServer that serves fixed bytes. Each server is stopped in
 * a finally block, and the same URL is then reused to show that an unreachable file makes the
 * screen finish with the loadError toast.
 */
package app.brirelin.com;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Parcelable;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import app.brirelin.com.activities.MainActivity;
import app.brirelin.com.activities.NoBackActivity;
import app.brirelin.com.activities.ShareVideo;
import app.brirelin.com.activities.Shareimg;

import app.brirelin.com.webview.WebAppBridge;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationController;
import com.onesignal.OneSignal;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushSignInAndScreensTest extends AppTest {

    /**
     * Every request, whatever its path, gets status 200 with the body's length as its content
     * length, so the path only matters to the app, for example for file names.
     */
    private static HttpServer serveBytes(final byte[] body) throws Exception {
        return serve(exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /**
     * An 8 by 8 ARGB bitmap encoded as PNG gives decoders a small but valid image.
     */
    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void pushWhileOpenShowsTheDialogAndATappedPushOpensItsLink() throws Exception {
        // The controller is kept rather than only the activity so that a new intent can later be
        // delivered to this same activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        HttpServer server = serveBytes(png());
        try {
            // The custom field is a JSON string holding the notification id i and the link u. The
            // icon field licon points at the local server, so the dialog's icon download really
            // happens.
            JSONObject payload = new JSONObject().put("title", "Sale").put("alert", "Half price today")
                    .put("licon", url(server, "/icon.png"))
                    .put("custom", new JSONObject().put("i", "n1").put("u", "https://brirelin.com/sale").toString());
            // the push service's part: a notification arrives while the app is open
            OSNotification notification = ReflectionHelpers.callConstructor(OSNotification.class,
                    ClassParameter.from(JSONObject.class, payload));
            // The controller that carries the notification to the app's handlers is built by
            // reflection, with this app context and payload.
            Object job = ReflectionHelpers.callConstructor(OSNotificationController.class,
                    ClassParameter.from(Context.class, activity.getApplicationContext()),
                    ClassParameter.from(OSNotification.class, notification), ClassParameter.from(JSONObject.class, payload),
                    ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                    ClassParameter.from(Long.class, System.currentTimeMillis() / 1000));
            // Firing the foreground handlers directly reaches the app's handler just as an
            // arriving push would.
            ReflectionHelpers.callStaticMethod(OneSignal.class, "fireForegroundHandlers",
                    ClassParameter.from(OSNotificationController.class, job));

            // The handler is expected to show a dialog filled from the payload's title and alert.
            final Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("Sale", ((TextView) dialog.findViewById(R.id.notificationTitle)).getText().toString());
            assertEquals("Half price today", ((TextView) dialog.findViewById(R.id.notificationMessage)).getText().toString());
            // The icon arrives asynchronously from the server, so the test waits until a bitmap
            // drawable is set.
            waitFor(() -> ((ImageView) dialog.findViewById(R.id.notificationIcon)).getDrawable() instanceof BitmapDrawable);
            // The open button loads the push's u link in this activity's WebView.
            dialog.findViewById(R.id.notificationOpen).performClick();
            assertEquals("https://brirelin.com/sale", web(activity).getLastLoadedUrl());

            // the user taps a notification in the tray
            ReflectionHelpers.callStaticMethod(OneSignal.class, "handleNotificationOpen",
                    ClassParameter.from(Activity.class, activity),
                    ClassParameter.from(JSONArray.class, new JSONArray().put(payload.put("custom",
                            new JSONObject().put("i", "n2").put("u", "https://brirelin.com/news").toString()))),
                    ClassParameter.from(String.class, "n2"));
            // Reusing the same payload object with put replaces only custom, so the tapped push
            // keeps its title and icon but carries id n2 and a new link. It must start
            // MainActivity with that link in openURL.
            Intent open = nextStarted();
            assertNull(nextStarted()); // the link opens in the app, not also in a browser
            assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
            assertEquals("https://brirelin.com/news", open.getStringExtra("openURL"));
            // Delivering the intent to the running activity must make it load the link.
            controller.newIntent(open);
            assertEquals("https://brirelin.com/news", web(activity).getLastLoadedUrl());
        } finally {
            // Stop with zero delay so the port is released at once, even when an assertion failed.
            server.stop(0);
        }
    }

    // the page calls MainActivity's own bridge methods by name, as the WebView does
    private static void call(Object bridge, String method) throws Exception {
        // getMethod finds only public methods. setAccessible is still needed because a public
        // method of a class the test cannot access throws IllegalAccessException when invoked.
        Method jsMethod = bridge.getClass().getMethod(method);
        jsMethod.setAccessible(true);
        jsMethod.invoke(bridge);
    }

    /**
     * FBlogin must start Facebook's login screen asking for email, public_profile and
     * user_birthday. A cancel, an empty answer and a token whose profile cannot be fetched each
     * end in the loginError toast.
     */
    @Test
    public void facebookLoginAsksForItsPermissionsAndTellsOfCancelAndError() throws Exception {
        MainActivity activity = start(new Intent());
        Robolectric.setupContentProvider(FacebookInitProvider.class, "app.brirelin.com.FacebookInitProvider"); // the host's part
        call(bridge(activity), "FBlogin");
        // The login request travels inside the started intent's bundle; its permission set is read
        // back by reflection.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        Object request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        assertEquals(new HashSet<>(Arrays.asList("email", "public_profile", "user_birthday")),
                ReflectionHelpers.callInstanceMethod(request, "getPermissions"));

        // A cancelled login must tell the user through the loginError toast.
        activity.onActivityResult(login.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.loginError), ShadowToast.getTextOfLatestToast());
        call(bridge(activity), "FBlogin");
        activity.onActivityResult(login.requestCode, Activity.RESULT_OK, null); // an answer without a result
        // A count of two proves a new toast was shown, not that the first one is still the latest.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.loginError), ShadowToast.getTextOfLatestToast());

        // the login screen's part: it answers with a token; the profile request then fails here (no Graph server), so no profile comes back
        AccessToken token = new AccessToken("token1", FacebookSdk.getApplicationId(), "user1", Arrays.asList("email", "public_profile", "user_birthday"),
                null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        // The result the login screen would return is built by reflection from the request and the
        // token.
        Parcelable result = ReflectionHelpers.callStaticMethod(Class.forName("com.facebook.login.LoginClient$Result"), "createTokenResult",
                ClassParameter.from(request.getClass(), request), ClassParameter.from(AccessToken.class, token));
        call(bridge(activity), "FBlogin");
        activity.onActivityResult(login.requestCode, Activity.RESULT_OK, new Intent().putExtra("com.facebook.LoginFragment:Result", result));
        // The profile request fails asynchronously, so the test waits for the third toast before
        // checking its text.
        waitFor(() -> ShadowToast.shownToastCount() == 3);
        assertEquals(activity.getString(R.string.loginError), ShadowToast.getTextOfLatestToast());
    }

    /**
     * GoogleLogin must start sign-in with request code 25. A successful answer is passed into the
     * page, and a cancel shows loginError.
     */
    @Test
    public void googleLoginGivesThePageTheAccount() throws Exception {
        MainActivity activity = start(new Intent());
        call(bridge(activity), "GoogleLogin");
        assertEquals(25, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // the sign-in service's part: it answers with an account
        GoogleSignInAccount account = GoogleSignInAccount.zab("id1", "token1", "ann@example.com", "Ann B", "Ann", "B",
                Uri.parse("https://brirelin.com/ann.png"), 4102444800L, "ann", new HashSet<Scope>());
        // The extras mimic the account and status Google sign-in returns in its result intent.
        activity.onActivityResult(25, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account)
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        // The page receives a javascript: URL calling GmailLogin with the token, email, display
        // name and photo URL, each quoted and with its slashes escaped as \/.
        assertEquals("javascript:GmailLogin(\"token1\",\"ann@example.com\",\"Ann B\",\"https:\\/\\/brirelin.com\\/ann.png\")",
                web(activity).getLastLoadedUrl());

        activity.onActivityResult(25, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.loginError), ShadowToast.getTextOfLatestToast());
    }

    /**
     * NoBackActivity must load its openURL page with the app's headers, and closex must finish it
     * with result code 103 and the given url.
     */
    @Test
    public void noBackActivityShowsItsPageAndClosesWithAResult() {
        String page = "https://brirelin.com/offer?noBack+ad";
        // setup() runs create, start and resume, so the page load has already been asked for when
        // the shadow is read.
        Activity screen = Robolectric.buildActivity(NoBackActivity.class, new Intent().putExtra("openURL", page)).setup().get();
        ShadowWebView web = shadowOf((WebView) screen.findViewById(R.id.MainActivity_webView));
        assertEquals(page, web.getLastLoadedUrl());
        assertEquals(MyApp.getHeaders(), web.getLastAdditionalHttpHeaders());
        ((WebAppBridge) web.getJavascriptInterface("Android")).closex("https://brirelin.com/done");
        assertTrue(screen.isFinishing());
        assertEquals(103, shadowOf(screen).getResultCode());
        assertEquals("https://brirelin.com/done", shadowOf(screen).getResultIntent().getStringExtra("url"));
    }

    /**
     * Starts a screen whose single extra carries the URL, and runs it through create, start and
     * resume.
     */
    private static Activity startScreen(Class<? extends Activity> screen, String extra, String url) {
        return Robolectric.buildActivity(screen, new Intent().putExtra(extra, url)).setup().get();
    }

    /**
     * The started intent wraps an ACTION_SEND with the given MIME type. The file it streams is
     * checked by its Uri's last path segment.
     */
    private static void assertOffered(String type, String file) {
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        assertEquals(file, ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
    }

    /**
     * Called after the server is stopped, so the load must fail; the screen is expected to finish
     * on its own and show loadError.
     */
    private static void assertUnreachableIsTold(Class<? extends Activity> screen, String extra, String url) throws Exception {
        Activity failed = startScreen(screen, extra, url);
        waitFor(failed::isFinishing);
        assertEquals(failed.getString(R.string.loadError), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareVideoDownloadsAndOffersTheVideo() throws Exception {
        // These bytes are not a real video; the screen only copies them, and they are compared
        // byte for byte.
        byte[] video = "a short video".getBytes("UTF-8");
        HttpServer server = serveBytes(video);
        String clip = url(server, "/v/clip.mp4?t=1");
        try {
            // The query part ?t=1 is dropped, so only the last path segment names the file.
            assertEquals("clip.mp4", ShareVideo.fileNameFromUrl(clip));
            Activity screen = startScreen(ShareVideo.class, "url", clip);
            waitFor(screen::isFinishing);
            assertOffered("video/*", "clip.mp4");
            // The cached copy must equal the served bytes exactly.
            assertArrayEquals(video, Files.readAllBytes(new File(screen.getCacheDir(), "clip.mp4").toPath()));
        } finally {
            server.stop(0);
        }
        assertUnreachableIsTold(ShareVideo.class, "url", clip);
    }

    @Test
    public void shareimgShowsAndOffersTheImage() throws Exception {
        HttpServer server = serveBytes(png());
        String picture = url(server, "/i/cat.png");
        try {
            // Shareimg reads its URL from the mainurl extra, not url.
            Activity screen = startScreen(Shareimg.class, "mainurl", picture);
            // The image loads asynchronously, so the test waits for a bitmap before pressing
            // share.
            waitFor(() -> ((ImageView) screen.findViewById(R.id.shareImage)).getDrawable() instanceof BitmapDrawable);
            screen.findViewById(R.id.shareBtn).performClick();
            assertOffered("image/*", "cat.png");
        } finally {
            server.stop(0);
        }
        assertUnreachableIsTold(Shareimg.class, "mainurl", picture);
    }
}

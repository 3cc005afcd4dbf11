/*
 * Robolectric tests of MainActivity's main screen. Each test calls the activity's own callbacks
 * directly: its WebViewClient and WebChromeClient, the navigation menu, the drawer, the back key,
 * the swipe-refresh listener and the download listener. It then checks the views, the WebView
 * shadow's last loaded URL and headers, the intents started, the toasts and the latest dialog. The
 * activity, its WebView and that WebView's shadow are made once per test instance, so counters
 * such as reload and go-back invocations start at zero in every test. Steps inside a test depend
 * on their order, because each check reads whatever came latest.
 */
package app.brirelin.com;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.brirelin.com.activities.MainActivity;
import app.brirelin.com.activities.NoBackActivity;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTest {

    /**
     * The Play Store details link for the app's package; both the rate action and the share text
     * are expected to use exactly this string.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=app.brirelin.com";
    /**
     * JUnit builds a new instance for every test method, so each test gets its own activity,
     * started with an intent that has no extras. These three fields must stay in this order
     * because each one reads the field above it.
     */
    private final MainActivity activity = start(new Intent());
    private final WebView webView = activity.findViewById(R.id.MainActivity_webView);
    private final ShadowWebView web = shadowOf(webView);

    /**
     * A failed load must swap the progress bar for the error layout, and a new page start must
     * swap them back. The Chrome client's title must reach the toolbar, and the SSL dialog must
     * refuse the certificate whichever button is pressed.
     */
    @Test
    public void pageFeedbackShowsProgressErrorTitleAndSslRefusal() {
        View progress = activity.findViewById(R.id.progressBar);
        View error = activity.findViewById(R.id.errorLoadingLayout);
        WebViewClient client = client(activity);

        // A load failure reported for the home URL; the test expects the error layout shown and
        // the progress bar gone.
        client.onReceivedError(webView, -2, "offline", HOME);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, progress.getVisibility());
        // The reload button must reach WebView.reload exactly once; the shadow's counter starts at
        // zero for this fresh activity.
        activity.findViewById(R.id.reloadBtn).performClick();
        assertEquals(1, web.getReloadInvocations());
        // Starting a page clears the error state again, so a retry after a failure shows progress
        // rather than the old error.
        client.onPageStarted(webView, HOME, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.GONE, error.getVisibility());

        // The title the page reports through the WebChromeClient must become the toolbar's title.
        web.getWebChromeClient().onReceivedTitle(webView, "News");
        assertEquals("News", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());

        // an invalid certificate is never passed, whichever button is tapped
        for (final int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            // A one-element array lets the anonymous handler record which method ran, since the
            // captured local must be effectively final. It is made anew on each pass, so a value
            // left from the first button cannot satisfy the second.
            final String[] answer = new String[1];
            // The SslError argument is null, so the test also requires the activity to show its
            // dialog without reading the error.
            client.onReceivedSslError(webView, new SslErrorHandler() {
                @Override
                public void proceed() {
                    answer[0] = "proceed";
                }

                @Override
                public void cancel() {
                    answer[0] = "cancel";
                }
            }, null);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            // Runs anything the click posted to the main looper before the recorded answer is
            // read.
            ShadowLooper.idleMainLooper();
            assertEquals("cancel", answer[0]);
        }
    }

    /**
     * Checks how shouldOverrideUrlLoading routes each kind of link, and that every one of them is
     * consumed (returns true).
     */
    @Test
    public void linksRouteOutsideToCustomTabsOrStayInTheApp() {
        WebViewClient client = client(activity);
        // A tel: link leaves the app as an ACTION_VIEW intent carrying the same number.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+100200"));
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:+100200", call.getDataString());

        // A link on the app's host carrying the openchrome marker in its query must leave the
        // WebView for an outside view.
        String tab = "https://brirelin.com/page?openchrome";
        assertTrue(client.shouldOverrideUrlLoading(webView, tab));
        assertEquals(tab, nextStarted().getDataString()); // no Custom Tab browser here: the browser

        // A link to another host is consumed without starting anything; the WebView is sent back
        // to HOME instead, and no intent is queued.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/"));
        assertEquals(HOME, web.getLastLoadedUrl());
        assertNull(nextStarted());

        // An ordinary page on the app's host loads in the same WebView with MyApp.getHeaders(), so
        // in-app navigation carries the same headers as the first load.
        String page = "https://brirelin.com/news";
        assertTrue(client.shouldOverrideUrlLoading(webView, page));
        assertEquals(page, web.getLastLoadedUrl());
        assertEquals(MyApp.getHeaders(), web.getLastAdditionalHttpHeaders());

        // A noBack marker in the query opens NoBackActivity, passing the whole URL in the openURL
        // extra.
        String noBack = "https://brirelin.com/page?noBack+ad";
        assertTrue(client.shouldOverrideUrlLoading(webView, noBack));
        Intent opened = nextStarted();
        assertEquals(NoBackActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(noBack, opened.getStringExtra("openURL"));
    }

    /**
     * Covers every navigation item: the page items load their URL and close the drawer, rate and
     * share start intents, and cache clearing reports the size removed. Exit must show a dialog.
     */
    @Test
    public void drawerItemsOpenTheirPagesAndCloseTheDrawer() throws IOException {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Ids are kept as strings so one String[][] holds both the menu id, which is parsed back
        // below, and the URL that item must load.
        String[][] pages = {{"" + R.id.nav_main, HOME}, {"" + R.id.nav_contactus, HOME + "contact"},
                {"" + R.id.nav_moreapp, HOME + "more-apps"}, {"" + R.id.nav_pravicy, HOME + "privacy"}};
        for (String[] page : pages) {
            // The drawer is opened without animation and the looper is idled, so it is fully open
            // before the item is picked.
            drawer.openDrawer(GravityCompat.START, false);
            ShadowLooper.idleMainLooper();
            nav.getMenu().performIdentifierAction(Integer.parseInt(page[0]), 0);
            assertEquals(page[1], web.getLastLoadedUrl());
            // Closing is animated, so frames are driven before asking whether the drawer is still
            // open.
            frames(drawer);
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        }

        // Rate and share do not touch the WebView; the helpers below read the intents they start.
        nav.getMenu().performIdentifierAction(R.id.nav_rateapp, 0);
        assertStorePageOpened();
        nav.getMenu().performIdentifierAction(R.id.nav_share, 0);
        assertAppShared();

        // Puts 2048 bytes into the cache directory so the clear has a known size to report: 2048 /
        // 1024 gives the 2 in the expected toast.
        try (FileOutputStream out = new FileOutputStream(new File(activity.getCacheDir(), "page.bin"))) {
            out.write(new byte[2048]);
        }
        nav.getMenu().performIdentifierAction(R.id.deletCache, 0);
        assertEquals("Cache cleared: 2 كيلوبايت", ShadowToast.getTextOfLatestToast());
        // The clear must really delete the file, not only report it.
        assertFalse(new File(activity.getCacheDir(), "page.bin").exists());
        // With external storage unmounted and the internal cache already emptied, the second clear
        // must report zero, with the exact spacing given.
        unmountExternalStorage(activity);
        nav.getMenu().performIdentifierAction(R.id.deletCache, 0);
        assertEquals("Cache cleared:  0 بايت ", ShadowToast.getTextOfLatestToast());

        // Exit does not finish at once; it shows a confirmation dialog.
        nav.getMenu().performIdentifierAction(R.id.nav_exit, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Used both by the menu's rate item and by the heart dialog's rate button.
     */
    private void assertStorePageOpened() {
        assertEquals(STORE, nextStarted().getDataString());
    }

    /**
     * The started intent wraps the share intent in EXTRA_INTENT, as a chooser does. The shared
     * text is share_message, one space, then STORE.
     */
    private void assertAppShared() {
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.share_message) + " " + STORE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    // the renderer's part: the frames that draw the drawer sliding
    private static void frames(View view) {
        // Each pass moves the main looper clock one 16 ms frame and lets the drawer's
        // computeScroll continue its settle. Thirty passes give 480 ms, which the tests rely on
        // being enough for the drawer to finish closing.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            view.computeScroll();
        }
    }

    /**
     * Checks each heart dialog button in turn, opening a fresh dialog through the toolbar menu for
     * each one.
     */
    @Test
    public void heartDialogButtons() {
        // With activity checking on, startActivity throws when nothing resolves the intent. Only
        // the Facebook web page is registered below, so the like button must fall through to it.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        String facebookPage = "http://www.facebook.com/" + activity.getString(R.string.facebookID);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(facebookPage)), new ResolveInfo());

        // More apps loads its page in the WebView and dismisses the dialog.
        Dialog heart = openHeart();
        heart.findViewById(R.id.HeartDialog_MoreApp).performClick();
        assertEquals(HOME + "more-apps", web.getLastLoadedUrl());
        assertFalse(heart.isShowing());
        openHeart().findViewById(R.id.HeartDialog_LikeApp).performClick();
        assertEquals(facebookPage, nextStarted().getDataString()); // no Facebook app: the web page
        // Checking is turned off again so the rate and share intents, which nothing is registered
        // for, can start.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(false);
        openHeart().findViewById(R.id.HeartDialog_RateApp).performClick();
        assertStorePageOpened();
        openHeart().findViewById(R.id.HeartDialog_ShareApp).performClick();
        assertAppShared();
        openHeart().findViewById(R.id.HeartDialog_dismaseDialog).performClick();
        assertFalse(heart.isShowing());
        // The close button finishes the whole activity, not just the dialog.
        openHeart().findViewById(R.id.HeartDialog_closeBtn).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Each call clicks the toolbar's heart item and requires that the newest dialog is showing.
     */
    private Dialog openHeart() {
        shadowOf(activity).clickMenuItem(R.id.heartIcon);
        Dialog heart = ShadowDialog.getLatestDialog();
        assertTrue(heart.isShowing());
        return heart;
    }

    /**
     * Back first closes an open drawer, even when the page has history. The next back goes back in
     * the WebView, and with no history left it asks before leaving.
     */
    @Test
    public void backClosesTheDrawerThenGoesBackThenAsksToLeave() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ShadowLooper.idleMainLooper();
        // History is faked on the shadow so the first back shows that the drawer takes priority
        // over going back.
        web.setCanGoBack(true);
        activity.onBackPressed();
        frames(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // Zero go-backs proves the first press only closed the drawer.
        assertEquals(0, web.getGoBackInvocations());
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        web.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Each swipe reloads the current page in place, and the spinner stops when that page finishes.
     */
    @Test
    public void swipeReloadsThePageAndStopsWhenItFinishes() {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.MainActivity_SwipeContainer);
        // The listener is taken by reflection from SwipeRefreshLayout's field mListener so the
        // refresh can be fired directly.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(swipe, "mListener");
        String page = "https://brirelin.com/news";
        // A page is loaded first so each reload can be checked by the last loaded URL still being
        // that page.
        webView.loadUrl(page);
        for (int i = 0; i < 3; i++) { // the third would show an interstitial, but none loads offline
            // Mimics the spinner state a real swipe sets, so onPageFinished has something to turn
            // off.
            swipe.setRefreshing(true);
            refresh.onRefresh();
            assertEquals(page, web.getLastLoadedUrl());
        }
        assertNull(nextStarted());
        // Finishing the page must clear the refreshing flag set above.
        client(activity).onPageFinished(webView, page);
        assertFalse(swipe.isRefreshing());
    }

    /**
     * The ads SDK must be initialised, a banner must be placed in the ad container, and an
     * interstitial must have started loading.
     */
    @Test
    public void adsAreSetUp() {
        assertNotNull(MobileAds.getInitializationStatus());
        FrameLayout container = activity.findViewById(R.id.MainActivity_adContiner);
        AdView banner = (AdView) container.getChildAt(0);
        assertEquals(activity.getString(R.string.BannerAdmobId), banner.getAdUnitId());
        // Screen width in dp is pixels divided by density, truncated by the cast; for example, 480
        // px at density 1.5 gives 320 dp. The banner must use the anchored adaptive size for that
        // width.
        int widthDp = (int) (activity.getResources().getDisplayMetrics().widthPixels / activity.getResources().getDisplayMetrics().density);
        assertEquals(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, widthDp), banner.getAdSize());
        // The interstitial is read from the activity's private field interstitialAd; it must
        // already be loading after start.
        InterstitialAd interstitial = ReflectionHelpers.getField(activity, "interstitialAd");
        assertEquals(activity.getString(R.string.fullAd), interstitial.getAdUnitId());
        assertTrue(interstitial.isLoading());
    }

    /**
     * A download without the needed permissions only asks for them. Once they are granted, the
     * same download is queued in DownloadManager and a toast says it began.
     */
    @Test
    public void downloadsAskForPermissionThenQueue() {
        String file = "https://brirelin.com/files/report.pdf";
        web.getDownloadListener().onDownloadStart(file, "", "", "application/pdf", 10);
        // 1050 is the request code the activity is expected to use for this permission request.
        assertEquals(1050, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The three permissions are granted on the application shadow so the second attempt passes
        // the activity's permission check.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        web.getDownloadListener().onDownloadStart(file, "", "", "application/pdf", 10);
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals(Uri.parse(file), shadowOf(request).getUri());
        // The file is saved under the public Download folder, named after the URL's last path
        // segment.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("Download/report.pdf"));
        // The toast confirms the download began.
        assertEquals(activity.getString(R.string.downloadBegin), ShadowToast.getTextOfLatestToast());
    }
}

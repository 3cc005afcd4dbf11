/*
 * Hosts the app's web content in a CustomWebView, with a navigation drawer, toolbar,
 * swipe-to-refresh, and an AdMob banner and interstitial around it. The start URL comes from a
 * native library as Base64 text, and an openURL extra can replace it if it passes isAppUrl. Page
 * script reaches the activity through a bridge named "Android" to start Facebook or Google sign-in
 * and to prepare image picks. Results go back into the page as javascript: URLs. The bridge's
 * UploadListener stores the upload target, size, crop mode and camera URI in fields that
 * onActivityResult and uploadImage read later. initAdMob must run before setupWebView, because the
 * bridge and the page client capture the interstitial instance when they are built.
 */
package app.brirelin.com.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.brirelin.com.AppMessages;
import app.brirelin.com.MyApp;
import app.brirelin.com.R;
import app.brirelin.com.Speaker;
import app.brirelin.com.g.CameraGalleryDialog;
import app.brirelin.com.g.LoadingDialog;
import app.brirelin.com.g.NotificationDialog;
import app.brirelin.com.webview.CustomWebView;
import app.brirelin.com.webview.PageLoadClient;
import app.brirelin.com.webview.WebAppBridge;

import base.BaseActivity;

import static app.brirelin.com.MyApp.homeUrl;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;

import es.dmoral.toasty.Toasty;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the single web view and the state that the bridge, ad, picker and sign-in callbacks share;
 * these callbacks read the fields at the moment they fire, not when they were registered.
 */
public class MainActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    // Webview Settings
    CustomWebView webView;
    /**
     * Used by the drawer toggle, and TitleChromeClient replaces its title with each page's title
     * once the page reports one.
     */
    private Toolbar toolbar;
    private LoadingDialog loadingDialog;
    /**
     * Null until the first upload, then kept for every later upload.
     */
    private RequestQueue requestQueue;
    private ProgressBar progressBar;
    private View errorLayout;
    private View reloadButton;
    private SwipeRefreshLayout swipeRefresh;

    // AdsContainer
    private AdView bannerAd;
    /**
     * One instance is shared by swipe refresh, link interception, the bridge and PageLoadClient;
     * after each close or failed load it is reloaded rather than replaced.
     */
    private InterstitialAd interstitialAd;
    private FrameLayout adContainer;
    private String pendingUrl;

    //////////////////////////////////
    // Native methods
    public native String MoreAppKey();

    /**
     * Each of these native getters returns Base64 text, which the drawer and heart dialog decode
     * as UTF-8 into a URL for the web view.
     */
    public native String PravicyKey();

    public native String ContactKey();

    //////////////////////////////////
    private Dialog heartDialog;
    /**
     * Never reset, so the modulo test in the refresh listener fires on refreshes 3, 6, 9 and so
     * on.
     */
    private int refreshCount = 0;
    /**
     * Created on the first push notification and reused for later ones.
     */
    private NotificationDialog notificationDialog;
    private String uploadUrl; //base64 image url for upload
    private String uploadId; //img tag id for upload

    static {
        // The library must be loaded before MainAppKey is called just below, because native
        // methods are resolved against it.
        System.loadLibrary("native-lib");

        try {
            // Sets the shared MyApp.homeUrl once, when the class is loaded; setupWebView may later
            // replace it with an openURL extra.
            homeUrl = new String(Base64.decode(MainAppKey(), Base64.DEFAULT), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Only reachable if UTF-8 were unsupported, and every Java platform is required to
            // support it.
            e.printStackTrace();
        }
    }

    ///////////////////////////////////////
    ///// Image uploading variables ///////

    Speaker speaker = null;
    /**
     * Target size from the page's prepareUpload call, handed to fitBitmap or scaleBitmap when a
     * picked photo returns.
     */
    private int imageWidth, imageHeight;
    /**
     * Chooses fitBitmap over scaleBitmap for the next picked image.
     */
    private boolean circularCrop = false;
    /**
     * Set by the bridge's onFileSelected before the camera opens; read back when request code 100
     * returns.
     */
    private Uri imageUri;
    private GoogleSignInClient googleSignInClient;
    /**
     * Null until the first Facebook login, after which onActivityResult forwards every result to
     * it.
     */
    private CallbackManager callbackManager;

    /**
     * A native method that is implemented by the 'native-lib' native library,
     * which is packaged with this application.
     */
    public static native String MainAppKey();

    //////////////// Helpers methods///////////////////
    public static void clearAppCache(Context context) {
        // Removes the internal cache directory and then the external one, each including the
        // directory itself; deleteRecursive reports failure by returning false, so the catch only
        // covers thrown errors.
        try {
            File dir = context.getCacheDir();
            deleteRecursive(dir);
            deleteRecursive(context.getExternalCacheDir());
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Deletes depth-first and stops at the first child that cannot be deleted, leaving that
     * child's later siblings in place; null or a path that does not exist returns false.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            // Children go first because File.delete fails on a directory that is not empty.
            for (String child : fileOrDirectory.list()) {
                if (!deleteRecursive(new File(fileOrDirectory, child))) {
                    return false;
                }
            }

            return fileOrDirectory.delete();
        } else if (fileOrDirectory != null && fileOrDirectory.isFile()) {
            return fileOrDirectory.delete();
        } else {
            return false;
        }
    }

    /**
     * Converts the screen width from pixels to dp for the adaptive banner; for example, 1080 px at
     * density 2.75 gives 392.7, which the int cast truncates to 392 dp.
     */
    private AdSize createAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        int adWidth = (int) (adWidthPixels / density);

        // The SDK picks the banner height for that width in the current orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    ////////////////////////////////////
    //  Google sign in method
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        // getResult rethrows a failed sign-in as ApiException, which gets the same error toast as
        // a null account.
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            // Signed in successfully, show authenticated UI.
            if (account != null) {
                // Calls the page's GmailLogin with the ID token, email, name and photo URL;
                // JSONObject.quote makes each a valid JS string literal, and String.valueOf turns
                // a missing value into the text "null" instead of failing.
                webView.loadUrl("javascript:GmailLogin(" + JSONObject.quote(String.valueOf(account.getIdToken())) + ","
                        + JSONObject.quote(String.valueOf(account.getEmail())) + ","
                        + JSONObject.quote(String.valueOf(account.getDisplayName())) + ","
                        + JSONObject.quote(String.valueOf(account.getPhotoUrl())) + ")");
            } else {
                Toasty.error(MainActivity.this, getResources().getString(R.string.loginError), Toast.LENGTH_SHORT, true).show();
            }
        } catch (ApiException exception) {
            exception.printStackTrace();
            Toasty.error(MainActivity.this, getResources().getString(R.string.loginError), Toast.LENGTH_SHORT, true).show();
        }
    }

    /////////////////////////////////////////////////
    ///////////////Overriding methods////////////////
    @Override
    protected void attachBaseContext(Context newBase) {
        // ViewPump wraps the base context so every view this activity inflates passes through its
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before any findViewById call below can find its views.
        setContentView(R.layout.activity_main2);
        // Created before setupWebView because the JsBridge constructor captures this dialog.
        loadingDialog = new LoadingDialog(this);
        progressBar = findViewById(R.id.progressBar);
        errorLayout = findViewById(R.id.errorLoadingLayout);
        reloadButton = findViewById(R.id.reloadBtn);


        setupToolbar();
        // Must come before setupWebView: JsBridge and PageLoadClient receive interstitialAd's
        // current value when they are built, so swapping these calls would hand them null.
        initAdMob();
        setupWebView();
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });
        // Attached here and detached in onDestroy.
        speaker = new Speaker();
        speaker.attach(this);

        // Assigned after setupWebView even though onPageFinished uses it; that callback reads the
        // field when it runs, after onCreate has returned.
        swipeRefresh = findViewById(R.id.MainActivity_SwipeContainer);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        // A null tint list keeps each drawer icon's own colours.
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(this);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshCount++;
                // every third refresh shows the interstitial ad
                if (refreshCount % 3 == 0)
                    if (interstitialAd != null && interstitialAd.isLoaded())
                        interstitialAd.show();
                    else
                        Log.d("admob", "interstatial ad not laoded");

                // Reloads the current page by URL; an empty URL falls back to reload().
                if (webView.getUrl().isEmpty())
                    webView.reload();
                else
                    webView.loadUrl(webView.getUrl());
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main2, menu);
        return true;
    }

    @Override
    @SuppressLint("NewApi")
    public void onDestroy() {

        // The speaker is detached before the web view is destroyed, then the superclass finishes
        // teardown.
        speaker.detach();

        webView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // While the activity is running, an openURL extra from a new intent loads in the existing
        // web view, but only if it passes isAppUrl; anything else is ignored.
        String url = intent.getStringExtra("openURL");
        if (url != null && !url.isEmpty() && isAppUrl(url))
            webView.loadUrl(url);
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar heart icon opens the same dialog as the drawer's exit item and the final
        // back press.
        if (id == R.id.heartIcon) {
            showHeartDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((MyApp) getApplicationContext()).setNotificationListener(new MyApp.NotificationListener() {

            @Override
            public void onNotification(final String title, final String message, final String link, final String icon) {

                // The listener may be called off the main thread, so the work is posted to it;
                // showNotification builds a dialog and passes it the web view.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showNotification(title, message, link, icon);
                    }
                });
            }
        });
    }

    /**
     * Pairs with onResume: clearing the listener means a push is only shown while this activity is
     * in the foreground.
     */
    @Override
    protected void onPause() {
        ((MyApp) getApplicationContext()).setNotificationListener(null);
        super.onPause();
    }

    //////////////////////////////////////
    // Helper methods
    private static boolean isAppUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (host == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)))
            return false;
        String[] labels = host.toLowerCase(Locale.ROOT).split("\\.");
        // A single-label host such as "localhost" becomes "", which never matches.
        host = labels.length > 1 ? labels[labels.length - 2] : "";
        return host.equals("xalwan") || host.equals("srahha") || host.equals("vego") || host.equals("brirelin");
    }

    public void openFacebookPage(String id) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + id)));
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/" + id)));
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Every branch either loads a page, starts an intent or opens a dialog; the drawer is then
        // closed and true is returned, so the item is shown as selected.
        int id = item.getItemId();
        try {
            if (id == R.id.nav_main) {
                // Each native key is decoded the same way as the static initializer does it, so
                // the main item reloads the original home URL, not an openURL override.
                webView.loadUrl(new String(Base64.decode(MainAppKey(), Base64.DEFAULT), "UTF-8"));
            } else if (id == R.id.nav_contactus) {
                webView.loadUrl(new String(Base64.decode(ContactKey(), Base64.DEFAULT), "UTF-8"));
            } else if (id == R.id.nav_moreapp) {
                webView.loadUrl(new String(Base64.decode(MoreAppKey(), Base64.DEFAULT), "UTF-8"));

            } else if (id == R.id.nav_rateapp) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getBaseContext().getPackageName())));

            } else if (id == R.id.nav_share) {
                String link = "https://play.google.com/store/apps/details?id=" + getBaseContext().getPackageName();
                String shareMessage = getResources().getString(R.string.share_message);
                shareMessage = shareMessage + " " + link;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                Intent shareIntent = Intent.createChooser(sendIntent, getResources().getString(R.string.shareTitle));
                startActivity(shareIntent);
            } else if (id == R.id.nav_pravicy) {
                webView.loadUrl(new String(Base64.decode(PravicyKey(), Base64.DEFAULT), "UTF-8"));
            } else if (id == R.id.nav_exit) {
                showHeartDialog();
            } else if (id == R.id.deletCache) {
                // The web view's cache and history are cleared first; the size is then measured
                // before clearAppCache deletes the files, so the message reports what is about to
                // be removed.
                webView.clearCache(true);
                webView.clearHistory();
                clearCacheAndNotify();

                clearAppCache(this);

            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Runs for every item, including after an encoding exception, so the drawer always closes.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    private void initFacebookLogin() {
        // Logging out first makes every call start a fresh login rather than reuse a cached
        // session.
        LoginManager.getInstance().logOut();// force logout first
        // A new manager on each call; onActivityResult forwards results to whichever one is
        // current.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                try {
                                    // The object is null when the Graph request fails; a profile
                                    // without "email" gets its own toast, because the page call
                                    // needs the email.
                                    if (object == null)
                                        Toasty.error(MainActivity.this, getString(R.string.loginError), Toast.LENGTH_SHORT, true).show();
                                    else if (object.has("email"))
                                        webView.loadUrl("javascript:FacebookLogin("
                                                + JSONObject.quote(String.valueOf(loginResult.getAccessToken().getToken())) + ","
                                                + JSONObject.quote(object.getString("name")) + ","
                                                + JSONObject.quote(object.getString("email")) + ",'null')");
                                    else
                                        Toasty.error(MainActivity.this, getString(R.string.emailRequired), Toast.LENGTH_SHORT, true).show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                // Asks the Graph me-request for these fields; only name and email are used below.
                parameters.putString("fields", "id,name,email,birthday");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Toasty.error(MainActivity.this, getResources().getString(R.string.loginError), Toast.LENGTH_SHORT, true).show();
            }

            @Override
            public void onError(FacebookException exception) {
                exception.printStackTrace();
                Toasty.error(MainActivity.this, getResources().getString(R.string.loginError), Toast.LENGTH_SHORT, true).show();
            }
        });
        // Starts the login UI; the result returns through onActivityResult into callbackManager,
        // which fires the callbacks registered above.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile", "user_birthday"));
    }

    private void startGoogleSignIn() {
        // Requests an ID token for the server client id plus the email, both of which
        // handleSignInResult sends to the page.
        GoogleSignInOptions.Builder gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        gso.requestIdToken(getString(R.string.server_client_id));
        gso.requestEmail();
        // Build a GoogleSignInClient with the options specified by gso.
        googleSignInClient = GoogleSignIn.getClient(this, gso.build());


        // Request code 25 is the value onActivityResult checks to route the result to
        // handleSignInResult.
        startActivityForResult(googleSignInClient.getSignInIntent(), 25);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Every result goes to the Facebook manager first, whatever its request code.
        if (callbackManager != null)
            callbackManager.onActivityResult(requestCode, resultCode, intent);

        //for Google sign in
        if (requestCode == 25) {
            // The superclass sees only the sign-in result; the picker branches never call it.
            super.onActivityResult(requestCode, resultCode, intent);
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
            handleSignInResult(task);
        }

        //For Image picker
        else if (requestCode == 100) {//camera
            try {
                // The camera writes to the URI that the bridge stored through onFileSelected, so
                // without it there is nothing to read.
                if (imageUri == null) {
                    Toasty.error(this, getResources().getString(R.string.errorFetchingPic), Toast.LENGTH_SHORT, true).show();
                    return;
                }
                // Reads from the stored URI rather than the returned intent, because the photo was
                // saved there.
                Bitmap photo = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                if (photo != null) {

                    // A decoded bitmap with a zero dimension is reported as a fetch error instead
                    // of being scaled.
                    if (photo.getWidth() > 0 && photo.getHeight() > 0) {

                        // circularCrop and the target size come from the page's latest
                        // prepareUpload call.
                        if (circularCrop) {
                            uploadImage(WebAppBridge.fitBitmap(photo, imageWidth, imageHeight));
                        } else {
                            uploadImage(WebAppBridge.scaleBitmap(photo, imageWidth, imageHeight));
                        }
                    } else
                        Toasty.error(this, getResources().getString(R.string.errorFetchingPic), Toast.LENGTH_SHORT, true).show();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (requestCode == 101 && null != intent && null != intent.getData()) {//gallery

            try {
                // The gallery returns its pick as intent data; a cancelled pick has a null intent
                // or data, so the condition above skips it without a message.
                Bitmap photo = MediaStore.Images.Media.getBitmap(getContentResolver(), intent.getData());
                if (photo != null) {
                    if (photo.getWidth() > 0 && photo.getHeight() > 0) {

                        if (circularCrop) {
                            uploadImage(WebAppBridge.fitBitmap(photo, imageWidth, imageHeight));
                        } else {
                            uploadImage(WebAppBridge.scaleBitmap(photo, imageWidth, imageHeight));
                        }
                    } else
                        Toasty.error(this, getResources().getString(R.string.errorFetchingPic), Toast.LENGTH_SHORT, true).show();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {

        // A back press closes the drawer first, then steps back through web history, and only
        // offers the exit dialog when neither applies.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            showHeartDialog();

        }
    }

    /**
     * Adds up file lengths recursively, and directories themselves add nothing; a folder with two
     * 1000-byte files and a subfolder holding one 500-byte file totals 2500. A null directory
     * gives 0.
     */
    public long getFolderSize(File dir) {
        long size = 0;
        if (dir == null)
            return size;
        for (File file : dir.listFiles()) {
            if (file != null && file.isDirectory()) {
                size += getFolderSize(file);
            } else if (file != null && file.isFile()) {
                size += file.length();
            }
        }
        return size;
    }

    private void showHeartDialog() {
        // The dialog and its button wiring are built once and reused on every later call.
        if (heartDialog == null) {
            heartDialog = new Dialog(this);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                View view = inflater.inflate(R.layout.heart_dialog, (ViewGroup) findViewById(R.id.HeartDialog_layout));

                setupHeartDialogButtons(view);
                heartDialog.setContentView(view);

                // The width is 90% of the screen, so 1080 px gives 972 px; the height wraps the
                // content.
                heartDialog.getWindow()
                        .setLayout((int) (getScreenWidth(this) * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
                // A transparent window background lets the layout's own shape show without the
                // default frame.
                heartDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                heartDialog.setCancelable(true);
            }
        }

        // Showing only when hidden keeps repeated back presses or taps from stacking calls.
        if (!heartDialog.isShowing())
            heartDialog.show();
    }

    /**
     * Each button except exit dismisses the dialog before acting, so it is not left open when
     * another screen or page appears.
     */
    private void setupHeartDialogButtons(View parent) {


        LinearLayout MoreApp = parent.findViewById(R.id.HeartDialog_MoreApp);
        LinearLayout LikeApp = parent.findViewById(R.id.HeartDialog_LikeApp);
        LinearLayout ShareApp = parent.findViewById(R.id.HeartDialog_ShareApp);
        LinearLayout RateApp = parent.findViewById(R.id.HeartDialog_RateApp);
        Button continueBtn = parent.findViewById(R.id.HeartDialog_dismaseDialog);
        Button exitApp = parent.findViewById(R.id.HeartDialog_closeBtn);

        // Close app button
        exitApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the whole activity; the dialog is not dismissed first.
                finish();
            }
        });

        // Close dialog button
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (heartDialog.isShowing())
                    heartDialog.dismiss();
            }
        });

        // Rate App button
        RateApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (heartDialog.isShowing())
                    heartDialog.dismiss();

                // Opens the app's store listing, built from the package name.
                v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));

            }
        });

        // Share App button
        ShareApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (heartDialog.isShowing())
                        heartDialog.dismiss();

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    String shareSub = getResources().getString(R.string.share_message);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareSub + " https://play.google.com/store/apps/details?id="
                            + getPackageName());
                    // The chooser lets the user pick a share target even when a default is set.
                    MainActivity.this.startActivity(Intent.createChooser(shareIntent, "Share This ! "));
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }

            }
        });

        // More App button
        MoreApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (heartDialog.isShowing())
                    heartDialog.dismiss();

                try {
                    // Decoded the same way as the drawer's More Apps item, so both load the same
                    // URL.
                    String url = new String(Base64.decode(MoreAppKey(), Base64.DEFAULT), "UTF-8");
                    webView.loadUrl(url);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

        // Like on facebook button
        LikeApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (heartDialog.isShowing())
                    heartDialog.dismiss();

                openFacebookPage(getString(R.string.facebookID));
            }
        });
    }


    /////////////////////////////////////////////////
    ////////////// Configuration methods ///////////
    /////////////////////////////////////////////////
    private class JsBridge extends WebAppBridge {
        /**
         * Passes the activity's current web view, loading dialog and interstitial to WebAppBridge;
         * the listener stores the page's upload request in fields that onActivityResult and
         * uploadImage read later.
         */
        public JsBridge(Context context) {
            super(context, MainActivity.this.webView, MainActivity.this.loadingDialog, MainActivity.this.interstitialAd, new UploadListener() {
                @Override
                public void prepareUpload(int imageHeight, int imageWidth, String url, String imgId, boolean circularCrop) {
                    // The callback gives height before width, so the assignments are crossed over
                    // by name, not by position.
                    MainActivity.this.imageWidth = imageWidth;
                    MainActivity.this.imageHeight = imageHeight;
                    uploadUrl = url;
                    uploadId = imgId;
                    MainActivity.this.circularCrop = circularCrop;
                }

                @Override
                public void onFileSelected(Uri imageUri) {
                    // Kept so the camera branch of onActivityResult knows where the photo was
                    // written.
                    MainActivity.this.imageUri = imageUri;
                }
            });
        }

        /////////// Called from javascript for lunch Facebook login
        @JavascriptInterface
        public void FBlogin() {
            // JavascriptInterface methods run on a WebView background thread, so the login flow is
            // posted to the main thread, where activity and UI calls belong.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initFacebookLogin();
                }
            });
        }

        /////////// Called from javascript for lunch Google login
        @JavascriptInterface
        public void GoogleLogin() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Started on the main thread for the same reason as FBlogin.
                    startGoogleSignIn();
                }
            });
        }
    }

    private void setupToolbar() {
        // Must run before the drawer toggle in onCreate, which needs the toolbar.
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.app_name));
        toolbar.setTitleTextColor(getResources().getColor(R.color.toolbarColor));
        setSupportActionBar(toolbar);
    }

    private void clearCacheAndNotify() {
        // Sums the internal and external cache directories before they are deleted.
        long folderSize = 0;
        folderSize += getFolderSize(this.getCacheDir());
        folderSize += getFolderSize(this.getExternalCacheDir());
        // The success text is joined directly to the formatted size, which starts with its own
        // leading space only in the zero case.
        AppMessages.show(this, getString(R.string.ClearSuccess) + formatFileSize(folderSize));
    }

    private void initAdMob() {
        // The completion callback is empty, so ad loading below does not wait for initialization.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        //intratial ad
        interstitialAd = new InterstitialAd(this);
        // The ad unit id comes from resources, and the first load starts at once.
        interstitialAd.setAdUnitId(getString(R.string.fullAd));
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // A fresh ad is requested after each close, so the next show has one ready.
                interstitialAd.loadAd(new AdRequest.Builder().build());

                //if user open link with no back button
                if (pendingUrl != null && !pendingUrl.isEmpty() && pendingUrl.contains("noBack+ad")) {
                    // A pending "noBack+ad" link is opened only after the ad closes.
                    openNoBackActivity(pendingUrl);
                    // Reset to empty so a later ad close does not reopen the same link.
                    pendingUrl = "";
                }


            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // A failed load is retried straight away with a new request.
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });

        //Banner ad
        adContainer = findViewById(R.id.MainActivity_adContiner);
        // The banner is built in code and added to its container; its size is set in loadBannerAd
        // before the first load.
        bannerAd = new AdView(this);
        bannerAd.setAdUnitId(getString(R.string.BannerAdmobId));
        adContainer.addView(bannerAd);
        loadBannerAd();
        Log.d("admob", "init admob");
    }

    private void setupWebView() {
        // Bound from the layout before any setting or load below uses it.
        webView = findViewById(R.id.MainActivity_webView);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        // Replaces the default user agent entirely with this fixed string.
        webView.getSettings().setUserAgentString("app.brirelin.com");
        // Exposes the bridge to page script as window.Android.
        webView.addJavascriptInterface(new JsBridge(this), "Android");

        // A launch intent's openURL extra replaces homeUrl when it passes isAppUrl; because
        // homeUrl is static, the override lasts beyond this activity.
        String url = getIntent().getStringExtra("openURL");
        if (url != null && !url.isEmpty() && isAppUrl(url))
            homeUrl = url;

        webView.loadUrl(homeUrl);

        setTitle(getResources().getString(R.string.app_name));
        // Sends page titles to the toolbar.
        webView.setWebChromeClient(new TitleChromeClient());
        webView.setWebViewClient(new PageLoadClient(MainActivity.this, progressBar, interstitialAd, errorLayout) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URLs that are not http, or that contain one of the four names anywhere, are
                // handled by PageLoadClient; other http(s) links return true, so the web view does
                // not load them.
                if (!url.startsWith("http") || url.contains("xalwan") || url.contains("srahha") || url.contains("vego") || url.contains("brirelin")) {

                    // Links marked "noBack+ad" always open in NoBackActivity, after the
                    // interstitial if one is loaded.
                    if (url.contains("noBack+ad")) {
                        if (interstitialAd != null && interstitialAd.isLoaded()) {
                            // Held until onAdClosed opens it.
                            pendingUrl = url;
                            interstitialAd.show();
                        } else {
                            openNoBackActivity(url);
                        }

                        return true;
                    }

                    return super.shouldOverrideUrlLoading(view, url);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Stops the swipe spinner whenever a page finishes, whether or not a swipe started
                // the load.
                swipeRefresh.setRefreshing(false);
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Without the permissions, it only requests them (code 1050); this download is not
                // queued, so the link has to be tapped again after they are granted.
                if (!CameraGalleryDialog.hasPermissions(MainActivity.this)) {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, 1050);
                } else {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // The file name is the text after the last slash, so ".../files/a.pdf" saves
                    // as "a.pdf" in Downloads.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, url.substring(url.lastIndexOf("/") + 1));
                    DownloadManager dm = (DownloadManager) MainActivity.this.getSystemService(Context.DOWNLOAD_SERVICE);
                    if (dm != null) {
                        dm.enqueue(request);
                        Toasty.success(MainActivity.this, getResources().getString(R.string.downloadBegin), Toast.LENGTH_SHORT, true).show();
                    }
                }
            }
        });
    }

    /////////////////////////////////////////////////
    /////////// Helpers clases and methods///////////
    /////////////////////////////////////////////////

    private class TitleChromeClient extends WebChromeClient {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // Every page title replaces the toolbar title set in setupToolbar.
            toolbar.setTitle(title);
        }

    }

    //Method to convert cache size into mb/bytes
    public static String formatFileSize(long size) {
        // Zero or a negative size returns a fixed zero-bytes label.
        if (size <= 0)
            return " 0 بايت ";
        String[] units = new String[]{"بايت", "كيلوبايت", "ميغابايت", "جيغابايت", "تيرابايت"};
        // Picks the power of 1024 from the log ratio; 1536 gives 3.186 / 3.010, which is about
        // 1.06 and truncates to 1, so the result is "1.5" followed by the unit label at index 1.
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }


    private void loadBannerAd() {
        // A new request and a freshly computed adaptive size are used on each load.
        AdRequest adRequest = new AdRequest.Builder().build();

        AdSize adSize = createAdSize();

        bannerAd.setAdSize(adSize);
        bannerAd.loadAd(adRequest);

    }

    /////////////////////////////////////////////////
    ////// To upload user images to the server //////
    /////////////////////////////////////////////////


    private void uploadImage(final Bitmap bitmap) {
        // The loading dialog stays up until the response or error listener dismisses it.
        loadingDialog.showMessage(getResources().getText(R.string.loadingImage).toString());
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // compress Bitmap to byteArrayOutputStream
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();

        // Base64.DEFAULT wraps the output with line breaks, and the text is sent exactly as
        // encoded.
        final String encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);

        // Posts to uploadUrl, which the page set through prepareUpload.
        StringRequest uploadRequest = new StringRequest(
                Request.Method.POST, uploadUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String uploadResponse) {

                try {
                    JSONObject result = new JSONObject(uploadResponse);
                    // Expects JSON with "success", then "data" holding the image URL or "msg"
                    // holding an error text.
                    if (result.getBoolean("success")) {
                        String imageUrl = result.getString("data");
                        JSONObject json = new JSONObject();
                        json.put("id", uploadId);
                        json.put("url", imageUrl);

                        // Calls the page's loadImage with an object holding the img tag id and the
                        // new URL, so the page can update that element.
                        webView.loadUrl("Javascript:loadImage(" + json + ")");
                    } else {
                        Toasty.error(MainActivity.this, result.getString("msg"), Toast.LENGTH_SHORT, true).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Placed after the try, so the dialog also closes when the response is not the
                // expected JSON.
                loadingDialog.dismissIfActive();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                loadingDialog.dismissIfActive();
                Toasty.error(MainActivity.this, R.string.loadingImageError, Toast.LENGTH_SHORT, true).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                // Volley sends these params as a form-encoded POST body under the key "img".
                Map<String, String> params = new HashMap<String, String>();
                params.put("img", encodedImage);
                return params;
            }
        };

        // Adding the request to the queue
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(MainActivity.this);
        // Volley delivers responses on the main thread, which is why both listeners touch the
        // dialog and web view directly.
        requestQueue.add(uploadRequest);
    }

    ///////////////////////////////////////
    /////// Show push notification ///////
    /////////////////////////////////////
    private void showNotification(final String title, final String message, final String link, final String icon) {

        // One dialog is created lazily and reused for every push.
        if (notificationDialog == null)
            notificationDialog = new NotificationDialog(this);

        // A push that arrives while the dialog is already showing is dropped.
        if (!notificationDialog.isShowing())
            notificationDialog.showNotification(title, message, link, icon, webView);
    }

    private void openNoBackActivity(String url) {
        // Passes the link on as openURL, the same extra key the web view's launch code reads.
        Intent noBackIntent = new Intent(this, NoBackActivity.class);
        noBackIntent.putExtra("openURL", url);
        startActivity(noBackIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

} // end class

/*
 * Exposes native actions to page JavaScript through @JavascriptInterface methods: history control,
 * opening social and video apps with Custom Tab fallbacks, toasts, loading-dialog control,
 * sharing, copying, downloads, speech, cache clearing and starting an image upload. Bridge calls
 * do not arrive on the main thread, so most methods post their work with runOnUiThread before
 * touching the WebView, dialogs or activities. Some results are pushed back into the page by
 * loading a javascript: URL into the same CustomWebView. Uploads are split: this class hands the
 * upload parameters to the UploadListener, then shows the CameraGalleryDialog, and the listener
 * later receives the chosen file.
 */
package app.brirelin.com.webview;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.brirelin.com.CustomTabLauncher;
import app.brirelin.com.MyApp;
import app.brirelin.com.R;
import app.brirelin.com.Speaker;
import app.brirelin.com.activities.ShareVideo;
import app.brirelin.com.activities.Shareimg;
import app.brirelin.com.g.CameraGalleryDialog;
import app.brirelin.com.g.LoadingDialog;

import androidx.browser.customtabs.CustomTabsIntent;

import com.google.android.gms.ads.InterstitialAd;
import com.onesignal.OneSignal;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Objects;

public class WebAppBridge {

    private Context context;
    private AppCompatActivity activity;
    private LoadingDialog loadingDialog;
    private CustomWebView webView;
    /**
     * Created on the first spk call and reused afterwards, so init runs once per bridge.
     */
    private Speaker speaker;
    private InterstitialAd interstitialAd;

    /**
     * The context is cast to AppCompatActivity, so it must be one or construction throws
     * ClassCastException. The same object serves as both context and activity.
     */
    public WebAppBridge(Context context, final CustomWebView webView, LoadingDialog loadingDialog, InterstitialAd interstitialAd, UploadListener uploadListener){
        this.context = context;
        this.activity = (AppCompatActivity) context;
        this.loadingDialog = loadingDialog;
        this.webView = webView;
        this.uploadListener = uploadListener;
        this.interstitialAd = interstitialAd;

    }

    /**
     * Static so that PageLoadClient can call it without a bridge. The context is cast to Activity,
     * so callers must pass one. The selection callback given to CustomTabLauncher opens the URI
     * with a plain ACTION_VIEW intent.
     */
    public static void openCustomTab(Context context, String url){
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(ContextCompat.getColor(context, R.color.colorPrimary));
        builder.setStartAnimations(context, R.anim.slide_in_right, R.anim.slide_out_left);
        builder.setExitAnimations(context, R.anim.slide_in_left, R.anim.slide_out_right);
        builder.setShowTitle(true);
        CustomTabsIntent customTabsIntent = builder.build();
        CustomTabLauncher.launch((Activity) context, customTabsIntent, Uri.parse(url), new CustomTabLauncher.SelectionListener() {
            @Override
            public void onSelected(Activity context, Uri uri) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        });
    }

    @JavascriptInterface
    public void goBack() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With no back history the page falls back to MyApp.homeUrl, loaded through
                // CustomWebView.loadUrl so MyApp's headers are attached.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    webView.loadUrl(MyApp.homeUrl);
                }

            }
        });
    }

    /**
     * Created on the first upfile call and then reused, so a call made while it is showing does
     * not open a second dialog.
     */
    private CameraGalleryDialog fileChooser;

    @JavascriptInterface
    public void clearHistory() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.clearHistory();
            }
        });
    }

    @JavascriptInterface
    public void facebook(final String fbPageId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The Facebook app URI is tried first. If starting it throws, for instance because
                // no app handles it, the page id is opened as a web page instead.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + fbPageId));
                    activity.startActivity(intent);
                } catch (Exception e) {

                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/" + fbPageId)));
                }
            }
        });
    }


    @JavascriptInterface
    public void CustomTab(final String url) {
        openCustomTab(context, url);
    }

    @JavascriptInterface
    public void insta(final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent likeIng = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Binding the intent to the Instagram package makes startActivity throw
                // ActivityNotFoundException when that app is absent, which triggers the Custom Tab
                // fallback.
                likeIng.setPackage("com.instagram.android");
                try {
                    activity.startActivity(likeIng);
                } catch (ActivityNotFoundException e) {
                    openCustomTab(context,url);
                }
            }
        });
    }

    @JavascriptInterface
    public void googleplus(final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // Same pattern as insta: a package-bound intent, with a Custom Tab on
                    // ActivityNotFoundException.
                    intent.setPackage("com.google.android.apps.plus");
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    openCustomTab(context,url);
                }

            }
        });
    }

    @JavascriptInterface
    public void runp(final String ee){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String ID;
                // Nothing is sent while OneSignal has no device state or user id. Otherwise the id
                // is passed to the page's init function.
                if (OneSignal.getDeviceState() != null) {
                    ID = OneSignal.getDeviceState().getUserId();
                    if (ID != null && !ID.isEmpty()) {
                        webView.loadUrl("javascript:init('" + ID + "');");
                    }
                }

            }
        });
    }

    /**
     * Returns true only if everything was deleted. A directory is emptied depth-first, and removal
     * stops at the first child that fails, leaving the rest in place; an empty directory goes
     * straight to delete(). Null, or a path that is neither file nor directory, gives false.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        boolean b = false;
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            for (String child : fileOrDirectory.list()) {
                b = deleteRecursive(new File(fileOrDirectory, child));
                if (!b)
                    return false;
            }
            return fileOrDirectory.delete();
        } else if (fileOrDirectory != null && fileOrDirectory.isFile())
            if (fileOrDirectory.delete())
                b = true;
        return b;
    }

    @JavascriptInterface
    public void clearappcilent(){
    activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Passing true clears the WebView's disk cache as well as memory.
                webView.clearCache(true);
                webView.clearHistory();
                clearAppCache();
            }
        });

    }

    private void clearAppCache(){

        // Sizes are summed before deleting so the toast reports what is about to be freed;
        // reversing the order would report close to nothing. A null external cache dir counts as
        // zero and is skipped by deleteRecursive.
        long size =  0 ;
        size += getFolderSize(context.getCacheDir());
        size +=  getFolderSize(context.getExternalCacheDir());

        Toasty.success(context,String.format(context.getResources().getString(R.string.ClearCachSuccess),formatSize(size)),Toast.LENGTH_SHORT,true).show();

        WebAppBridge.deleteRecursive(context.getCacheDir());
        WebAppBridge.deleteRecursive(context.getExternalCacheDir());
    }

    /**
     * Recursively adds the lengths of all regular files below the directory; null gives 0.
     */
    public long getFolderSize(File file) {
        long size = 0;
        if (file == null) return size;
        for (File sub : file.listFiles()) {
            if (sub != null && sub.isDirectory()) size += getFolderSize(sub);
            else if (sub != null && sub.isFile()) size += sub.length();
        }
        return size;
    }

    @JavascriptInterface
    public void getOnesignalId(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String ID;
                // Same checks as runp, but the id goes to the page's setOnesignalId function.
                if (OneSignal.getDeviceState() != null) {
                    ID = OneSignal.getDeviceState().getUserId();
                    if (ID != null && !ID.isEmpty()) {
                        webView.loadUrl("javascript:setOnesignalId('" + ID + "');");
                    }
                }

            }
        });
    }


    @JavascriptInterface
    public void openyoutube(String url) {
        // Unlike most launchers here, this runs directly on the calling thread and catches any
        // Exception before falling back to a Custom Tab.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.setPackage("com.google.android.youtube");
            activity.startActivity(intent);
        } catch (Exception e) {
            openCustomTab(context,url);

        }

    }

    /**
     * Scales to fit inside reqWidth by reqHeight, keeping the aspect ratio, so the limiting side
     * gets the requested size. Example: 400x200 into 100x100 compares aspect 1.0 against 2.0, so
     * height = 100 / 2 = 50 and the result is 100x50. If either limit is zero or negative, the
     * bitmap is returned unchanged.
     */
    public static Bitmap fitBitmap(Bitmap bitmap , int reqWidth,int reqHeight){
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if(reqHeight > 0 && reqWidth > 0) {
            int newWidth = 0;
            int newHeight =0;
            float bitmapAspect = ((float) w / (float)h);
            float reqAspect = ((float) reqWidth / (float) reqHeight);
            if(reqAspect > bitmapAspect){
                newWidth = (int) (reqHeight * bitmapAspect);
                newHeight = reqHeight;
            }else{
                newHeight = (int) (reqWidth / bitmapAspect);
                newWidth=reqWidth;
            }
            bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

        }
        return bitmap;

    }

    /**
     * Stretches to exactly newWidth by newHeight without keeping the aspect ratio; for example,
     * 200x100 to 100x100 uses scales 0.5 and 1.0. The source is recycled when a new bitmap is
     * produced, so callers must not use it afterwards. Non-positive sizes return it unchanged.
     */
    public static Bitmap scaleBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
       if(scaleHeight > 0 && scaleWidth > 0){
           Matrix matrix = new Matrix();
           matrix.postScale(scaleWidth, scaleHeight);
           Bitmap scaledBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
           if (scaledBitmap != bm) bm.recycle();
           bm = scaledBitmap;

       }
        return bm;
    }

    @JavascriptInterface
    public void closex(final String url) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Empty text and the literal text undefined both count as no URL. The activity
                // finishes either way, setting result code 103 with a url extra only when a URL
                // was given.
                if (!url.isEmpty() && !url.equals("undefined")) {
                    Intent intent = new Intent();
                    intent.putExtra("url", url);
                    activity.setResult(103, intent);
                }
                activity.finish();
            }
        });
    }


    @JavascriptInterface
    public void showToast(final String message, final int type) {
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                if (!message.isEmpty()) {
                    Toast toast;
                    // Type 0 is a warning, 1 an error and 2 a success; any other value gives an
                    // info toast without an icon. An empty message shows nothing.
                    switch (type) {
                        case 0:
                            toast = Toasty.warning(context, message, Toast.LENGTH_SHORT, true);
                            break;
                        case 1:
                            toast = Toasty.error(context, message, Toast.LENGTH_SHORT, true);
                            break;
                        case 2:
                            toast = Toasty.success(context, message, Toast.LENGTH_SHORT, true);
                            break;
                        default:
                            toast = Toasty.info(context, message, Toast.LENGTH_SHORT, false);


                    }
                    toast.show();
                }
            }
        });
    }

    @JavascriptInterface
    public void opentwt(String profileId) {
        try {
            // getPackageInfo throws NameNotFoundException when the Twitter app is not installed,
            // which sends the user to the web profile in a Custom Tab instead.
            this.activity.getPackageManager().getPackageInfo("com.twitter.android", 0);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName("com.twitter.android", "com.twitter.android.ProfileActivity");
            intent.putExtra("user_id", profileId);
            this.activity.startActivity(intent);
        } catch (PackageManager.NameNotFoundException ex) {
            openCustomTab(context,"http://twitter.com/" + profileId);
        }
    }


    @JavascriptInterface
    public void dismaseLoadingDialog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismissIfActive();
            }
        });
    }

    @JavascriptInterface
    public void showloadingDialog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.showLoading();
            }
        });
    }

    @JavascriptInterface
    public void showad() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The ad is shown only once it has loaded; otherwise the call just logs, and the
                // page gets no signal that nothing was shown.
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    Log.d("TAG", "The interstitial wasn't loaded yet.");
                }
            }
        });
    }

    @JavascriptInterface
    public void spk(final String st) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (speaker == null) {
                    speaker = new Speaker();
                    speaker.init(context);
                }
                speaker.speak(st);
            }
        });
    }

    @JavascriptInterface
    public void sharetext(final String text) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent txtIntent = new Intent(Intent.ACTION_SEND);
                    txtIntent.setType("text/plain");
                    txtIntent.putExtra(Intent.EXTRA_TEXT, text);
                    // A missing share target is only logged.
                    activity.startActivity(Intent.createChooser(txtIntent, "Share This ! "));

                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @JavascriptInterface
    public void copyy(final String txt) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // requireNonNull turns a missing clipboard service into an immediate
                // NullPointerException.
                ClipboardManager Clipboard = (ClipboardManager) Objects.requireNonNull(context.getSystemService(Context.CLIPBOARD_SERVICE));
                Clipboard.setPrimaryClip(ClipData.newPlainText("Copied Text", txt));
                Toasty.success(context, context.getResources().getString(R.string.copyOk), Toast.LENGTH_SHORT, true).show();
            }
        });
    }

    @JavascriptInterface
    public void shareVideo(final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, ShareVideo.class);
                intent.putExtra("url", url);
                context.startActivity(intent);
            }
        });
    }


    @JavascriptInterface
    public void shareimg(final String mainurl) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, Shareimg.class);
                intent.putExtra("mainurl", mainurl);
                activity.startActivity(intent);
                // The slide transition is set right after startActivity so that it applies to this
                // launch. The image URL travels in the mainurl extra.
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
    }

    @JavascriptInterface
    public void dw(String url) {

        // Downloads only when CameraGalleryDialog reports the needed permissions. Otherwise it
        // requests camera and storage permissions with request code 1050 and drops this download;
        // nothing here retries it, so the page must call dw again.
        if (CameraGalleryDialog.hasPermissions(context)) {

            DownloadManager.Request dwrequest = new DownloadManager.Request(Uri.parse(url));
            // The name from ShareVideo.fileNameFromUrl serves as both the notification title and
            // the file name in the public Downloads folder, and the notification stays after
            // completion.
            String fileName = ShareVideo.fileNameFromUrl(url);
            dwrequest.setDescription("جارِ تحميل الملف ...");
            dwrequest.setTitle(fileName);
            dwrequest.allowScanningByMediaScanner();
            dwrequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            dwrequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(dwrequest);
        } else {
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1050);
        }
    }

    /**
     * Picks the unit by the base-1024 logarithm and prints at most one decimal. Example: 1536
     * gives a logarithm of about 1.06, so d = 1, a = 1.5, and the result is 1.5 with the second
     * unit label; 1023 stays in the first unit as 1,023. Zero or negative sizes return the zero
     * label before log10 is reached.
     */
    public String formatSize(long size) {
        if (size <= 0) return " 0 بايت ";
        String[] units = new String[]{"بايت", "كيلوبايت", "ميغابايت", "جيغابايت", "تيرابايت"};
        int d = (int) (Math.log10(size) / Math.log10(1024));
        DecimalFormat format = new DecimalFormat("#,##0.#");
        double a = size / Math.pow(1024, d);
        return format.format(a) + " " + units[d];
    }

    /**
     * Set once in the constructor. It receives the upload parameters before the dialog opens and
     * then the chosen file.
     */
    private UploadListener uploadListener;

    @JavascriptInterface
    public void upfile(final int imageHeight, final int imageWidth, final String uploadUrl, final String imgId, final boolean circularCrop) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fileChooser == null) {

                    // Request codes 100 and 101 go to the dialog. Only a camera result is
                    // forwarded here, because onGallerySelected does nothing in this listener.
                    fileChooser = new CameraGalleryDialog(context, 100, 101, new CameraGalleryDialog.SelectionListener() {
                        @Override
                        public void onGallerySelected() {
                        }

                        @Override
                        public void onCameraUriReady(Uri uri) {
                            uploadListener.onFileSelected(uri);
                        }
                    });
                }

                // prepareUpload runs before show, so the listener already holds the size, target
                // URL, image id and crop mode when a file arrives. Repeated calls are ignored
                // while the dialog is open.
                if (!fileChooser.isShowing()) {
                    uploadListener.prepareUpload(imageHeight, imageWidth, uploadUrl, imgId, circularCrop);
                    fileChooser.show();
                }
            }
        });

    }


    /**
     * prepareUpload receives the parameters of one upload request, and onFileSelected receives the
     * image URI chosen for it.
     */
    public interface UploadListener {
        public void prepareUpload(int imageHeight, int imageWidth, String url, String imgId, boolean circularCrop);

        public void onFileSelected(Uri uri);
    }


}

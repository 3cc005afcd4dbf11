/*
 * Drives the page chrome around WebView loads and routes link clicks. A progress bar shows from
 * onPageStarted to onPageFinished, and the shared hasError flag keeps the error view up when
 * onReceivedError fires between them. Each link is handed to another app, shown after an
 * interstitial, opened in a Custom Tab via WebAppBridge, or reloaded in the same view with
 * MyApp.getHeaders().
 */
package app.brirelin.com.webview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.brirelin.com.MyApp;
import app.brirelin.com.R;

import com.google.android.gms.ads.InterstitialAd;

public class PageLoadClient extends WebViewClient {

    ProgressBar progressBar;
    InterstitialAd interstitialAd;
    Context context;
    private View errorView;
    boolean hasError = false;

    public PageLoadClient(Context context,ProgressBar progressBar,InterstitialAd interstitialAd,View errorView) {
        this.progressBar = progressBar;
        this.errorView = errorView;
        this.context = context;
        this.interstitialAd = interstitialAd;
    }

    private void hideErrorView(){
        errorView.setVisibility(View.GONE);
    }

    private void showErrorView(){
        errorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        progressBar.setVisibility(View.GONE);

        // Without this check, a failed load would have its error view hidden again when
        // onPageFinished follows onReceivedError.
        if (!hasError){
            hideErrorView();
        }

    }
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        hasError = false;
        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        hasError = true;
        showErrorView();
        progressBar.setVisibility(View.GONE);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }
    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.notification_error_ssl_cert_invalid);
        builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
            }
        });
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();

    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        //Check if the URL leads to an external web page and handle it accordingly.
        if(url.contains("market://") || url.contains("play.google.com") || url.contains("mailto:"
        ) || url.contains("tel:") || url.contains("vid:") || url.contains("geo:") || url.contains("intent://send/") || url.contains("whatsapp://send")){

            // The tests use contains rather than a prefix match, so a scheme anywhere in the URL
            // sends it out. The first matching branch wins, so a market link that also holds
            // showad still opens externally.
            try {

                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {

                // Any failure to start an activity, such as no app handling the scheme, shows a
                // long toast instead of crashing, and the URL still counts as handled.
                Toast.makeText(context, context.getResources().getString(R.string.ErrorMsg), Toast.LENGTH_LONG).show();
            }


            return true; // return true to indicate that this app has handled the URL.

        } else  if(url.contains("showad")){
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
            }         // Load the URL inside this app.

            // Returning false lets the WebView load the URL itself after the ad is shown, unlike
            // the later branches, which reload it through loadUrl with headers.
            return  false;
        } else  if(url.contains("newActivity+ad")){
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
            }

            return  false;

        } else  if(url.contains("copywithfullad")){
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
            }         // Load the URL inside this app.
            // The ad is shown over the page while the URL is reloaded with MyApp.getHeaders().
            // Returning true stops the WebView from loading it a second time.
            view.loadUrl(url,MyApp.getHeaders());
            return true;

        } else if (url.contains("openchrome")) {
            WebAppBridge.openCustomTab(context, url);
            return true;


        }else {
            // Default path: every ordinary link is reloaded explicitly so MyApp's headers go with
            // it, and true cancels the WebView's own load.
            view.loadUrl(url,MyApp.getHeaders());
            return true;
        }


    }
}

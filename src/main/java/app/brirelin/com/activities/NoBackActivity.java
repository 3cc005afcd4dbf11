/*
 * Loads the page in a WebView with JavaScript on, the app's user agent and PageLoadClient driving
 * the progress bar and error layout. It also exposes a WebAppBridge as Android, as the main page
 * does. The WebView is destroyed together with the activity.
 */
package app.brirelin.com.activities;

import android.os.Bundle;
import android.view.View;

import app.brirelin.com.R;
import app.brirelin.com.g.LoadingDialog;
import app.brirelin.com.webview.CustomWebView;
import app.brirelin.com.webview.PageLoadClient;
import app.brirelin.com.webview.WebAppBridge;

import base.BaseActivity;

// A page of its own (its openURL extra), opened by a "noBack+ad" link; the page's closex closes it.
public class NoBackActivity extends BaseActivity {

    private CustomWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_page);
        // Pull-to-refresh is off here; the error layout's reload button is the only way to reload.
        findViewById(R.id.MainActivity_SwipeContainer).setEnabled(false);

        webView = findViewById(R.id.MainActivity_webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUserAgentString("app.brirelin.com");
        webView.setWebViewClient(new PageLoadClient(this, findViewById(R.id.progressBar), null, findViewById(R.id.errorLoadingLayout)));
        webView.addJavascriptInterface(new WebAppBridge(this, webView, new LoadingDialog(this), null, null), "Android");
        findViewById(R.id.reloadBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });
        webView.loadUrl(getIntent().getStringExtra("openURL"));
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed first, while the activity that owns it is still intact.
        webView.destroy();
        super.onDestroy();
    }
}

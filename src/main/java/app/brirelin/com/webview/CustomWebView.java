/*
 * A WebView subclass whose single-argument loadUrl always sends MyApp.getHeaders() along with the
 * request.
 */
package app.brirelin.com.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import app.brirelin.com.MyApp;

public class CustomWebView extends WebView {

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public void loadUrl(String url) {
        super.loadUrl(url, MyApp.getHeaders());
    }
}

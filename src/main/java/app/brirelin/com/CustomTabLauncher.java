/*
 * Finds a browser package that can serve Custom Tabs and pins the prepared intent to it before
 * launching. When no such browser is installed, the caller's listener gets the same activity and
 * Uri instead.
 */
package app.brirelin.com;

import android.app.Activity;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;

// Opens a Custom Tab where a browser on the device supports them, else hands the Uri to the listener.
public class CustomTabLauncher {

    public interface SelectionListener {
        void onSelected(Activity context, Uri uri);
    }

    public static void launch(Activity activity, CustomTabsIntent customTabsIntent, Uri uri, SelectionListener fallback) {
        // With no preferred packages passed, getPackageName returns null when no installed browser
        // offers the Custom Tabs service.
        String packageName = CustomTabsClient.getPackageName(activity, null);
        if (packageName == null) {
            fallback.onSelected(activity, uri);
            return;
        }
        // Pinning the package sends launchUrl to that browser, not to whichever app would resolve
        // the plain view intent.
        customTabsIntent.intent.setPackage(packageName);
        customTabsIntent.launchUrl(activity, uri);
    }
}

/*
 * Meant to be reused: every showNotification call refills the views, clears the previous icon,
 * binds new button listeners to this push's link and WebView, and shows the dialog. The icon comes
 * from a background download that posts the decoded bitmap back to the ImageView. The text
 * therefore appears first and the icon later, or never if the download fails.
 */
package app.brirelin.com.g;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import app.brirelin.com.R;

import java.io.InputStream;
import java.net.URL;

// A push that arrives while the app is open: its title, message and icon, and a button opening its link.
public class NotificationDialog extends Dialog {

    public NotificationDialog(Context context) {
        super(context);
        setContentView(R.layout.notification_dialog);
    }

    public void showNotification(String title, String message, final String link, final String icon, final WebView webView) {
        ((TextView) findViewById(R.id.notificationTitle)).setText(title);
        ((TextView) findViewById(R.id.notificationMessage)).setText(message);
        final ImageView iconView = findViewById(R.id.notificationIcon);
        // Clearing first keeps an earlier push's icon from showing while the new one loads.
        iconView.setImageDrawable(null);
        if (icon != null && !icon.isEmpty()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A failed fetch only logs, leaving the icon empty while the dialog stays
                    // usable.
                    try (InputStream in = new URL(icon).openStream()) {
                        final Bitmap bitmap = BitmapFactory.decodeStream(in);
                        iconView.post(new Runnable() {
                            @Override
                            public void run() {
                                iconView.setImageBitmap(bitmap);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        findViewById(R.id.notificationOpen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // A push with no link only closes the dialog; otherwise its link replaces the page
                // in the given WebView.
                if (link != null && !link.isEmpty())
                    webView.loadUrl(link);
            }
        });
        findViewById(R.id.notificationClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        show();
    }
}

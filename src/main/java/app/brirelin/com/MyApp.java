/*
 * Starts the push service when the process starts and routes its two events. A push arriving while
 * the app is in the foreground goes to whatever NotificationListener an activity registered. A
 * tapped push starts MainActivity with the push's link as its openURL extra. homeUrl and
 * getHeaders are static, so activities read them without a reference to the Application.
 */
package app.brirelin.com;

import android.app.Application;
import android.content.Intent;

import app.brirelin.com.activities.MainActivity;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

import java.util.Collections;
import java.util.Map;

public class MyApp extends Application {

    // the home page: MainActivity decodes it from native-lib, an openURL extra may replace it
    public static String homeUrl;
    /**
     * Null until an activity registers one; while it is null, foreground pushes go to the tray as
     * usual.
     */
    private NotificationListener notificationListener;

    public interface NotificationListener {
        void onNotification(String title, String message, String link, String icon);
    }

    // the headers every page of the app is loaded with
    public static Map<String, String> getHeaders() {
        // The returned map is immutable, so a caller that needs more headers has to copy it first.
        return Collections.singletonMap("X-Requested-With", "app.brirelin.com");
    }

    public void setNotificationListener(NotificationListener notificationListener) {
        this.notificationListener = notificationListener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        OneSignal.initWithContext(this);
        OneSignal.setAppId(getString(R.string.onesignal_app_id));

        // a push that arrives while the app is open goes to the listener instead of the tray
        OneSignal.setNotificationWillShowInForegroundHandler(new OneSignal.OSNotificationWillShowInForegroundHandler() {
            @Override
            public void notificationWillShowInForeground(OSNotificationReceivedEvent event) {
                OSNotification notification = event.getNotification();
                if (notificationListener == null) {
                    // Completing with the notification itself lets the SDK show it in the tray.
                    event.complete(notification);
                    return;
                }
                notificationListener.onNotification(notification.getTitle(), notification.getBody(),
                        notification.getLaunchURL(), notification.getLargeIcon());
                // Completing with null keeps it out of the tray, since the listener has already
                // been handed its contents.
                event.complete(null);
            }
        });

        // a tapped push opens its link in MainActivity
        OneSignal.setNotificationOpenedHandler(new OneSignal.OSNotificationOpenedHandler() {
            @Override
            public void notificationOpened(OSNotificationOpenedResult result) {
                Intent intent = new Intent(MyApp.this, MainActivity.class);
                intent.putExtra("openURL", result.getNotification().getLaunchURL());
                // NEW_TASK is required because the start comes from the Application context, not
                // an activity. CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward
                // with the new intent instead of stacking another.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
    }
}

/*
 * Gives every screen a width in pixels from the current display metrics, which change with
 * rotation.
 */
package base;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

/** The AppCompatActivity that the app's screens extend. */
public class BaseActivity extends AppCompatActivity {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}

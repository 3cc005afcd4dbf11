/*
 * Shows a message to the user as a long toast over the given context.
 */
package app.brirelin.com;

import android.content.Context;
import android.widget.Toast;

public class AppMessages {

    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}

/*
 * Keeps one dialog reused for progress: showMessage changes the text and shows it, and showLoading
 * uses the standard loading string. dismissIfActive closes it only if shown, so it can be called
 * any number of times.
 */
package app.brirelin.com.g;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import app.brirelin.com.R;

public class LoadingDialog extends Dialog {

    private final TextView message;

    public LoadingDialog(Context context) {
        super(context);
        setContentView(R.layout.loading_dialog);
        message = findViewById(R.id.loadingMessage);
    }

    public void showMessage(String text) {
        message.setText(text);
        show();
    }

    public void showLoading() {
        showMessage(getContext().getString(R.string.loading));
    }

    public void dismissIfActive() {
        if (isShowing())
            dismiss();
    }
}

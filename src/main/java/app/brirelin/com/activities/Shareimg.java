/*
 * Reuses ShareVideo's helpers: the picture is downloaded into the cache dir and decoded on a
 * background thread, then shown on the main thread. The share button sends that same cached file.
 * A failed download, or a file that does not decode as an image, ends the screen with an error
 * toast.
 */
package app.brirelin.com.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import app.brirelin.com.R;

import base.BaseActivity;

import es.dmoral.toasty.Toasty;

import java.io.File;

// Shows the image in its "mainurl" extra and offers it to other apps.
public class Shareimg extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shareimg);
        final String url = getIntent().getStringExtra("mainurl");
        final File file = new File(getCacheDir(), ShareVideo.fileNameFromUrl(url));
        final ImageView image = findViewById(R.id.shareImage);
        final View shareButton = findViewById(R.id.shareBtn);
        // The listener is set now, but setEnabled(true) below runs only after the file is complete
        // and decoded.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareVideo.share(Shareimg.this, file, "image/*");
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                // decodeFile returns null for a file that is not an image, which takes the same
                // error path as a failed download.
                final Bitmap bitmap = ShareVideo.download(url, file) ? BitmapFactory.decodeFile(file.getPath()) : null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap == null) {
                            Toasty.error(Shareimg.this, R.string.loadError, Toast.LENGTH_SHORT, true).show();
                            finish();
                            return;
                        }
                        image.setImageBitmap(bitmap);
                        shareButton.setEnabled(true);
                    }
                });
            }
        }).start();
    }
}

/*
 * Runs the download on a plain thread, then returns to the main thread to open the share chooser
 * or show an error toast, and finishes in both cases. fileNameFromUrl, download and share are
 * static so Shareimg reuses them for pictures. The app cache dir is the shared place for the
 * downloaded file.
 */
package app.brirelin.com.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.brirelin.com.R;

import base.BaseActivity;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

// Downloads the video in its "url" extra and offers it to other apps.
public class ShareVideo extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_dialog);
        final String url = getIntent().getStringExtra("url");
        // The file sits in the cache dir under the URL's name, so a later download with the same
        // name overwrites it.
        final File file = new File(getCacheDir(), fileNameFromUrl(url));
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean downloaded = download(url, file);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (downloaded)
                            share(ShareVideo.this, file, "video/*");
                        else
                            Toasty.error(ShareVideo.this, R.string.loadError, Toast.LENGTH_SHORT, true).show();
                        finish();
                    }
                });
            }
        }).start();
    }

    // the file name that the URL ends in
    public static String fileNameFromUrl(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        return name == null || name.isEmpty() ? "download" : name;
    }

    static boolean download(String url, File file) {
        try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return true;
        } catch (Exception e) {
            // Any failure, from a malformed URL to a dropped connection, is logged and turned into
            // false.
            e.printStackTrace();
            return false;
        }
    }

    static void share(Activity activity, File file, String type) {
        // The authority must match a FileProvider declared for this package, and the file must lie
        // under one of its paths, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(type);
        send.putExtra(Intent.EXTRA_STREAM, uri);
        // The read grant lets the chosen app open the content Uri.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.shareTitle)));
    }
}

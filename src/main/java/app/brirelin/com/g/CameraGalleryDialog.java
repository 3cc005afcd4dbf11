/*
 * Both buttons dismiss the dialog, tell the listener which source was chosen, and start an
 * activity for result on the dialog's context. The caller receives the picture in onActivityResult
 * under cameraCode or galleryCode. For the camera, the listener gets the output Uri before the
 * capture starts, so it can keep it and read the photo when the result comes back without data.
 * hasPermissions lets a caller check the three permissions before showing the dialog.
 */
package app.brirelin.com.g;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.brirelin.com.R;

import java.io.File;

// Offers the camera or the gallery for a picture; the activity gets the result under the given codes.
public class CameraGalleryDialog extends Dialog {

    public interface SelectionListener {
        void onGallerySelected();

        void onCameraUriReady(Uri uri);
    }

    public CameraGalleryDialog(final Context context, final int cameraCode, final int galleryCode, final SelectionListener listener) {
        super(context);
        setContentView(R.layout.camera_gallery_dialog);
        // The cast makes a context that is not an Activity fail at construction rather than on a
        // click.
        final Activity activity = (Activity) context;

        findViewById(R.id.cameraBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The current time in milliseconds gives each capture its own file name in the
                // cache dir.
                File photo = new File(context.getCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg");
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", photo);
                listener.onCameraUriReady(uri);
                Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                capture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                // The camera app writes the photo through the content Uri, so it needs the write
                // grant as well as read.
                capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivityForResult(capture, cameraCode);
            }
        });

        findViewById(R.id.galleryBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onGallerySelected();
                Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                pick.setType("image/*");
                activity.startActivityForResult(pick, galleryCode);
            }
        });
    }

    public static boolean hasPermissions(Context context) {
        for (String permission : new String[]{Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}) {
            // Returns false at the first permission not granted; true only when all three are
            // held.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }
}

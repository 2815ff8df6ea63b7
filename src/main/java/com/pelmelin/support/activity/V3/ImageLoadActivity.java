/*
 * Base activity that gets an image either from the camera or from a content picker and passes its
 * URI to onImageResult, which subclasses override. Each entry point first checks its permission
 * through the inherited permission helper. When the permission is missing, only a request is made,
 * and the caller must start again once it is granted. Request codes 1001 for capture and 2002 for
 * pick tie each launch to its branch in onActivityResult.
 */
package com.pelmelin.support.activity.V3;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.ImageView;

import com.pelmelin.support.activity.V2.YNotifyActivity;

import java.io.File;

public class ImageLoadActivity extends YNotifyActivity {
    private Uri pendingUri = null;
    private ImageView targetView = null;

    protected void capturePhoto(ImageView imageView, File output) {
        if (!getPermissionHelper().isGranted(getPermissionHelper().getCameraCode())) {
            getPermissionHelper().request(getPermissionHelper().getCameraCode());
        } else {
            targetView = imageView;
            // The camera writes into output through this content URI, whose authority is the
            // package name plus ".provider". The URI is kept in pendingUri because
            // onActivityResult reports that value, not anything in the returned intent.
            pendingUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", output);
            Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, pendingUri);
            startActivityForResult(intentCamera, 1001);
        }
    }

    public void capturePhoto(File output) {
        capturePhoto(null, output);
    }

    public void pickImage() {
        pickImage(null);
    }

    protected void pickImage(ImageView imageView) {
        if (!getPermissionHelper().isGranted(getPermissionHelper().getStorageCode())) {
            getPermissionHelper().request(getPermissionHelper().getStorageCode());
        } else {
            targetView = imageView;
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, 2002);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 1001) {
            // Type 1 is reported for a picked image and type 0 for a captured photo.
            if (requestCode == 2002 && resultCode == RESULT_OK && data.getData() != null) {
                onImageResult(1, data.getData());
                targetView = null;
            }
        } else if (resultCode == RESULT_OK && pendingUri != null) {
            onImageResult(0, pendingUri);
            targetView = null;
        }

        // super runs for every request code and result, after any report.
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void onImageResult(int type, Uri uri) {
    }
}

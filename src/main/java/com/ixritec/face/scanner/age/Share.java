/*
 * shareButtons always saves first and then acts on type, so every share sends the gallery copy's
 * content uri. save remembers the last bitmap and its uri, so pressing several buttons on one card
 * adds one picture to the gallery, not one per button.
 */
package com.ixritec.face.scanner.age;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves the result card into the gallery and shares it: through a chooser, or straight to the VK
 * or Instagram app.
 */
public class Share {

    private String TAG = "Share";

    private final Activity activity;
    private Bitmap saved;
    private Uri savedUri;

    public Share(Activity activity) {
        this.activity = activity;
    }

    /** type is "save", "share", "vk" or "in". */
    public void shareButtons(Bitmap bitmap, String type, String text) {
        Uri uri = save(bitmap);
        if (uri == null) return;
        if (type.equals("save")) {
            Toast.makeText(activity, R.string.saved, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_TEXT, text)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (type.equals("share")) {
            activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share)));
            return;
        }
        // Any type other than save, share or vk ends up here as Instagram.
        send.setPackage(type.equals("vk") ? "com.vkontakte.android" : "com.instagram.android");
        try {
            activity.startActivity(send);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.noapp, Toast.LENGTH_SHORT).show();
        }
    }

    /** Puts the picture into the gallery once, and gives its address there. */
    private Uri save(Bitmap bitmap) {
        // The check is by object identity: a new bitmap with the same pixels is saved again.
        if (bitmap == saved) return savedUri;
        ContentValues values = new ContentValues();
        // The time in the name keeps the names of saved cards apart.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "age_" + System.currentTimeMillis() + ".png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri uri;
        // On Android 6-9 the insert itself throws without the storage permission.
        try {
            uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (IOException | RuntimeException e) {
            Log.d(TAG, "Not saved", e);
            // Nothing is remembered on failure, so the next press tries the insert again.
            return null;
        }
        saved = bitmap;
        savedUri = uri;
        return uri;
    }

    // VK is reached through its app (ACTION_SEND), so the VK lifecycle calls have nothing to do.
    public void pauseVK() {
    }

    public void resumeVK() {
    }

    public void destroyVK() {
    }

    public void activityResultVK(int requestCode, int resultCode, Intent data) {
    }
}

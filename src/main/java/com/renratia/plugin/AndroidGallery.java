/*
 * Writes a base64-encoded image to a new file in an album folder under the public pictures folder,
 * then broadcasts a media scan so the gallery lists it. The write runs on the calling thread. The
 * scan broadcast is sent only after the stream has been written and closed.
 */
package com.renratia.plugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import com.renratia.Logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AndroidGallery {
    private static final String TAG = AndroidGallery.class.getSimpleName();

    /**
     * Saves the image that Unity sends as base64 text into the gallery album, as
     * "<imagePrefix><time>.png" in a folder named after the album under the pictures folder, and
     * asks the media scanner to add it to the gallery.
     */
    public static void SavePhoto(Activity activity, String data, String imagePrefix, String album) {
        File albumDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), album);
        // The result of mkdirs is ignored. If the folder cannot be made, opening the stream below
        // throws, and the IOException branch logs and returns.
        albumDir.mkdirs();
        File file = new File(albumDir, imagePrefix + System.currentTimeMillis() + ".png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                // The decoded bytes are written unchanged, and nothing checks that they form a
                // PNG.
                out.write(Base64.decode(data, Base64.DEFAULT));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Logging.logError(TAG, "Failed to save photo to " + file, e);
            // Returning skips the scan broadcast, so the gallery is never told about a file that
            // failed to write.
            return;
        }
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }
}

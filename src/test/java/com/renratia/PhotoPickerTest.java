/*
 * Robolectric tests of PhotoPicker with native graphics, so real PNG files are encoded and
 * decoded. A test ContentProvider acts as the gallery and returns one row whose only column is a
 * file path set by each test. After PickPhoto starts a GET_CONTENT request, each test feeds back a
 * result. It then polls Unity's log for the PickedPhoto message, whose JSON says whether a scaled
 * photo was saved, where, and at what size.
 */
package com.renratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.renratia.activity.RenraTiaUnityPlayerActivity;
import com.renratia.plugin.PhotoPicker;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPickerTest {

    /** The gallery: one image, whose file path is its "_data" column. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so the provider instance Robolectric creates reads the value the test set. A
         * null value yields a row with no path.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The row always has exactly one value, and MatrixCursor.addRow rejects a row whose
            // length differs from the column count, so the caller must ask for exactly one column.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static String pickedPhoto() throws InterruptedException {
        // The expected line is UnitySendMessage(PhotoPicker, PickedPhoto, ). Dropping its closing
        // parenthesis gives the prefix of any such call, whatever its value.
        String prefix = Game.message("PhotoPicker", "PickedPhoto", "");
        // Polls up to 100 times at 50 ms each, about 5 s, since the message may be sent after the
        // result is delivered.
        for (int i = 0; i < 100; i++) {
            for (String call : Game.unity()) {
                if (call.startsWith(prefix.substring(0, prefix.length() - 1))) {
                    // Cuts out the value between that prefix and the final parenthesis. For
                    // example, UnitySendMessage(PhotoPicker, PickedPhoto, {"result":false}) yields
                    // {"result":false}.
                    return call.substring(prefix.length() - 1, call.length() - 1);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("PickedPhoto never sent");
    }

    @Test
    public void pickedImageIsScaledToTheAskedSizeAndSentToUnity() throws Exception {
        RenraTiaUnityPlayerActivity game = Game.start();
        File image = new File(game.getCacheDir(), "camera.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // The source differs from the request in both sides and in aspect ratio, so the saved
            // size proves the photo was scaled.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Gallery.path = image.getAbsolutePath();
        // Registered under the authority of the picked URI below.
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");

        // Asks for width 64 and height 32.
        PhotoPicker.PickPhoto(game, 64, 32);
        Intent pick = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The result carries only a content URI, so the picker must query the provider to find the
        // file.
        shadowOf(game).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/images/1")));

        JSONObject answer = new JSONObject(pickedPhoto());
        assertTrue(answer.getBoolean("result"));
        assertEquals(64, answer.getInt("width"));
        assertEquals(32, answer.getInt("height"));
        File photo = new File(game.getExternalCacheDir(), "photo.png");
        // The url is the file URI of photo.png in the external cache, where the picked photo is
        // written.
        assertEquals(photo.toURI().toString(), answer.getString("url"));
        Bitmap saved = BitmapFactory.decodeFile(photo.getAbsolutePath());
        assertEquals(64, saved.getWidth());
        assertEquals(32, saved.getHeight());
    }

    @Test
    public void cancelledPickOrAPickWithoutAFileSendsNoResult() throws Exception {
        RenraTiaUnityPlayerActivity game = Game.start();
        PhotoPicker.PickPhoto(game, 64, 32);
        // A cancelled result with no data intent still produces a message.
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("{\"result\":false}", pickedPhoto());

        // A provider that gives no file path for the picked image.
        ShadowLog.clear();
        Gallery.path = null;
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        PhotoPicker.PickPhoto(game, 64, 32);
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://gallery.test/images/2")));
        // A row with a null path gives the same answer as a cancel.
        assertEquals("{\"result\":false}", pickedPhoto());
    }
}

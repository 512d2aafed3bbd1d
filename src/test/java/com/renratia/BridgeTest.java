/*
 * Robolectric tests for the static bridge that Unity calls into: saving a base64 image to the
 * gallery, copying streaming assets into app storage, and the logger that writes only while
 * debugging is on. Tests that use NativeBridge first start the game activity through Game.start.
 * They then read back the files, broadcasts and log lines that Robolectric records.
 */
package com.renratia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import com.renratia.activity.RenraTiaUnityPlayerActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    @Test
    public void saveImageWritesIntoTheAlbumAndTellsTheGallery() throws Exception {
        RenraTiaUnityPlayerActivity game = Game.start();
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // The arguments run data, album, prefix, which swaps the order of the last two compared
        // with AndroidGallery.SavePhoto.
        NativeBridge.getInstance().SaveImage(Base64.encodeToString(png, Base64.DEFAULT), "Cars", "car_");

        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Cars").listFiles();
        // Expecting exactly one file relies on the album folder being empty before this test.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith("car_") && saved[0].getName().endsWith(".png"));
        // The bytes come back unchanged, because the save writes the decoded text as is.
        assertArrayEquals(png, Files.readAllBytes(saved[0].toPath()));
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The scan request is the last broadcast, sent after the file is closed.
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());
    }

    @Test
    public void streamingAssetsAreCopiedToInternalStorageOrTheGivenPath() throws Exception {
        RenraTiaUnityPlayerActivity game = Game.start();
        // A leading slash is accepted, and the file lands directly in getFilesDir.
        assertTrue(NativeBridge.getInstance().CopyStreamingAssetToInternalStorage("/userContract.txt"));
        assertTrue(new File(game.getFilesDir(), "userContract.txt").length() > 0);

        // A trailing slash names a folder, whose files are copied under the same relative path.
        assertTrue(NativeBridge.getInstance().CopyStreamingAssetToInternalStorage("fonts/"));
        assertTrue(new File(game.getFilesDir(), "fonts/vag_rounded_bold.ttf").length() > 0);

        File destination = new File(game.getFilesDir(), "policy/privacy.txt");
        // With an explicit destination, the missing policy folder is created and nothing is
        // written to getFilesDir.
        assertTrue(NativeBridge.CopyStreamingAssetToDestination("privatePolicy.txt", destination.getAbsolutePath()));
        assertTrue(new String(Files.readAllBytes(destination.toPath()), "UTF-8").startsWith("隐私政策"));
        assertFalse(new File(game.getFilesDir(), "privatePolicy.txt").exists());
    }

    @Test
    public void loggingWritesOnlyWhileEnabled() {
        // Plain log lines and error lines are both dropped while debugging is off, so only the one
        // line written while it was on reaches the tag.
        Logging.log("Bridge", "hidden");
        Logging.enableDebugging();
        Logging.log("Bridge", "shown");
        Logging.disableDebugging();
        Logging.logError("Bridge", "hidden too");
        assertEquals(1, ShadowLog.getLogsForTag("Bridge").size());
        assertEquals("shown", ShadowLog.getLogsForTag("Bridge").get(0).msg);
        // Assumes the runner emulates SDK level 35.
        assertEquals(35, NativeBridge.GetSdkLevel());
    }
}

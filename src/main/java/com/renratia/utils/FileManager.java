/*
 * Both public entry points copy assets from the APK through copyAssets, using
 * UnityPlayer.currentActivity as the context. copyAssets trims the path and probes whether it
 * names a file or a directory. It walks directories recursively through the AssetManager listing
 * and hands each file to copySingleAsset. copySingleAsset picks the target path and streams the
 * bytes with copyFile, which calls createDirectoryTree first to make the folders on the way to the
 * target.
 */
package com.renratia.utils;

import android.app.Activity;
import android.content.res.AssetManager;

import com.renratia.Logging;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies embedded assets from within the apk to the application's internal files directory.
 */
public class FileManager {
    private static final String TAG = "FileManager";

    /**
     * Copies an asset file within the APK to the given destination file path.
     *
     * @param source      Source path within the APK
     * @param destination Destination path
     * @return True if successful
     */
    public static Boolean copyAssetToDestination(String source, String destination) {

        Boolean result = false;
        Logging.log(TAG, String.format("copyAssetToDestination(%s, %s)", source, destination));

        // True only means no exception left copyAssets; a failed single-file copy is logged inside
        // copyFile and does not reach this result.
        try {
            // The destination is passed down as destFolder, which copySingleAsset uses as the full
            // target file path for each copied file.
            copyAssets(source, UnityPlayer.currentActivity, destination);
        } catch (Exception e) {
            Logging.log(TAG, "Exception while copying assets.");
            return result;
        }
        result = true;

        return result;
    }

    /**
     * Copies an asset (file or directory) within the APK to the application's internal files directory.
     *
     * @param source Source path within the APK
     * @return True if successful
     */
    public static Boolean copyAssetToInternalStorage(String source) {

        Boolean result = false;
        Logging.log(TAG, String.format("copyAssetToInternalStorage(%s)", source));
        try {
            // A null destFolder makes each file land under the files directory at its asset path,
            // e.g. the asset "fonts/a.ttf" becomes filesDir + "/fonts/a.ttf".
            copyAssets(source, UnityPlayer.currentActivity);
        } catch (Exception e) {
            Logging.log(TAG, "Exception while copying assets.");
            return result;
        }
        result = true;
        return result;
    }

    private static void copyAssets(String path, Activity ctx) {

        copyAssets(path, ctx, null);
    }

    private static void copyAssets(String path, Activity ctx, String destFolder) {

        Logging.log(TAG, String.format("copyAssets(%s, activity, %s)", path, destFolder == null ? "null" : destFolder));
        //Sanitize path
        if (path.startsWith(File.separator))
            path = path.substring(1);  //Remove leading /
        // Only one leading and one trailing separator are removed: "/dir/" becomes "dir", while
        // "dir//" becomes "dir/".
        if (path.endsWith(File.separator))
            path = path.substring(0, path.lastIndexOf(File.separator));  //Remove trailing /

        Logging.log(TAG, String.format("copyAssets() -> Asset relative path set to: %s", path));

        if (isDirectory(path, ctx)) {
            //We have a dir here. Create the directory
            createDirectoryTree(path, ctx);
            try {
                //First list all files that this directory needs and copy them one-by-one
                String[] files = ctx.getAssets().list(path);

                // Each child is joined to the parent path and copied with the same destFolder, so
                // nested folders are handled by recursion.
                for (String file : files) {
                    String newPath = path + File.separator + file;
                    Logging.log(TAG, String.format("copyAssets() -> copying asset at %s", newPath));
                    copyAssets(newPath, ctx, destFolder);
                }
            } catch (Exception e) {
                // Any failure here is logged and swallowed, so the remaining children are skipped
                // and the public methods still return true.
                Logging.log(TAG, "Something just happened.");
            }
        } else {
            //We have a file. Start copying.
            copySingleAsset(path, true, ctx, destFolder);
        }
    }

    private static Boolean copyFile(String source, String destinationFile, Activity ctx) {

        createDirectoryTree(destinationFile, ctx);
        Logging.log(TAG, String.format("FileManager.copyFile(%s, %s, %s)", source, destinationFile, ctx.getClass().getName()));

        InputStream in = null;
        OutputStream out = null;
        Boolean result = false;
        try {
            in = ctx.getAssets().open(source);

            out = new FileOutputStream(new File(destinationFile));

            int read;
            byte[] buffer = new byte[1024];
            // read returns -1 at the end of the stream, and only the bytes actually read are
            // written; a 2500-byte asset is copied as 1024, 1024 and 452 bytes.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            result = true;
        } catch (IOException ioe) {
            Logging.logError(TAG, "Exception while copying file", ioe);
        } finally {
            // Close failures are ignored so that one stream failing to close does not stop the
            // other from being closed.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }

        return result;
    }

    private static boolean copySingleAsset(String assetPath, Boolean overwrite, Activity ctx, String destFolder) {

        String defaultPath = ctx.getFilesDir().getAbsolutePath();
        String fileName = assetPath;

        if (!fileName.startsWith(File.separator))
            fileName = File.separator + fileName;

        // A caller-supplied destFolder is used unchanged as the target file; without one the
        // target is the files directory plus the asset path.
        if (destFolder == null)
            destFolder = defaultPath + fileName;

        Logging.log(TAG, "copySingleAssets. destFolder: " + destFolder + ", fileName: " + fileName + ", destFolder: " + destFolder);
        // The existence check always looks at filesDir/assetPath, even when destFolder points
        // elsewhere; with overwrite set, that file is deleted before copying.
        File existingFile = new File(ctx.getFilesDir(), assetPath);
        if (existingFile.exists()) {
            if (overwrite) {
                existingFile.delete();
            } else {
                Logging.log(TAG, "File already exists, returning true");
                //Keep the existing file
                return true;
            }
        }

        Boolean result = copyFile(assetPath, destFolder, ctx);
        if (!result) {
            Logging.log(TAG, "Failed to copy file from internal storage. Return null.");
        }
        return result;
    }

    /**
     * Drops the last path segment when a separator occurs after index 0, then rebuilds the path
     * prefix by prefix and calls mkdir for each missing one. Only prefixes that contain the
     * package name are touched, which leaves directories above the app's own storage alone. Empty
     * segments, such as the one before a leading separator, are skipped.
     */
    private static void createDirectoryTree(String destFolder, Activity ctx) {

        String dirPath = destFolder;
        if (destFolder.lastIndexOf(File.separator) > 0) {
            dirPath = destFolder.substring(0, destFolder.lastIndexOf(File.separator));
        }

        //Now create the tree
        String[] pathNodes = dirPath.split(File.separator);
        String tmpPath = "";
        for (String node : pathNodes) {
            tmpPath += File.separator + node;

            if (tmpPath.contains(ctx.getPackageName())) {
                File nodePath = new File(tmpPath);
                if (node.trim().length() > 0 && !nodePath.exists()) {
                    Logging.log(TAG, nodePath.getAbsolutePath() + " didnt exist. Creating it...");
                    nodePath.mkdir();
                } else {
                    Logging.log(TAG, nodePath.getAbsolutePath() + " already exists.");
                }
            }
        }
    }

    /**
     * Treats the path as a file when AssetManager.open succeeds, and closes the probe stream. Any
     * exception, including one for a path that does not exist, makes it report a directory.
     */
    private static Boolean isDirectory(String path, Activity ctx) {

        InputStream test = null;
        try {
            AssetManager assets = ctx.getResources().getAssets();
            test = assets.open(path);
        } catch (Exception e) {
            return true;
        } finally {
            if (test != null) {
                try {
                    test.close();
                } catch (Exception e) {
                }
            }
        }
        return false;
    }
}

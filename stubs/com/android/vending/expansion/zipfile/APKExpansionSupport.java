package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Replacement for the expansion-file library's lookup (the library is not served by a
 * registry): the app's OBB files, "main.<version>.<package>.obb" and "patch.<version>.<package>.obb",
 * in its OBB folder on shared storage.
 */
public class APKExpansionSupport {

    /** Paths of the main and (for a patch version above 0) patch files that exist. */
    public static String[] getAPKExpansionFiles(Context ctx, int mainVersion, int patchVersion) {
        ArrayList<String> found = new ArrayList<String>();
        // Unlike the library, which gives no files unless external storage is mounted, this stub
        // looks for them without checking the storage state.
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + ctx.getPackageName());
        if (mainVersion > 0) {
            File main = new File(obbDir, "main." + mainVersion + "." + ctx.getPackageName() + ".obb");
            if (main.isFile()) {
                found.add(main.getPath());
            }
        }
        if (patchVersion > 0) {
            File patch = new File(obbDir, "patch." + patchVersion + "." + ctx.getPackageName() + ".obb");
            if (patch.isFile()) {
                found.add(patch.getPath());
            }
        }
        return found.toArray(new String[0]);
    }

    /** The expansion files as one zip, or null when there are none. */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion)
            throws IOException {
        String[] files = getAPKExpansionFiles(ctx, mainVersion, patchVersion);
        return files.length == 0 ? null : new ZipResourceFile(files);
    }
}

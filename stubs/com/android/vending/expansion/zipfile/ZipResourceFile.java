package com.android.vending.expansion.zipfile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Replacement for the expansion-file library's zip reader (see APKExpansionSupport): entries are
 * read with java.util.zip, a later file (the patch) taking precedence over an earlier one.
 */
public class ZipResourceFile {
    private final ZipFile[] zips;

    public ZipResourceFile(String... paths) throws IOException {
        zips = new ZipFile[paths.length];
        for (int i = 0; i < paths.length; i++) {
            zips[i] = new ZipFile(paths[i]);
        }
    }

    /** The entry's content; FileNotFoundException when no file holds it. */
    public InputStream getInputStream(String assetPath) throws IOException {
        for (int i = zips.length - 1; i >= 0; i--) {
            ZipEntry entry = zips[i].getEntry(assetPath);
            if (entry != null) {
                return zips[i].getInputStream(entry);
            }
        }
        // A missing entry throws here, unlike the library's ZipResourceFile, which returns null.
        throw new FileNotFoundException(assetPath);
    }
}

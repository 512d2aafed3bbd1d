/*
 * Loads an image file into a Bitmap of a fixed size in two decoding passes. The first pass reads
 * only the dimensions. The second decodes pixels at a power-of-two sample size chosen from those
 * dimensions. The result is then stretched to the exact target.
 */
package com.renratia.plugin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class BitmapScaler {

    /**
     * Decodes the image file and scales it to exactly width x height. The file is decoded at the
     * largest power-of-two reduction that still covers the asked size, to spare memory. Returns
     * null when the file is not an image.
     */
    public static Bitmap scaleBitmapFile(File file, int width, int height) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // The loop doubles the sample size while another halving still leaves both sides at least
        // the target. For example, 300x200 to 64x32 goes 1, 2, 4 and stops there, because 300/8 =
        // 37 is less than 64.
        while (bounds.outWidth / (options.inSampleSize * 2) >= width
                && bounds.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (decoded == null) {
            return null;
        }
        // The aspect ratio is not kept, and filter=true smooths the resample.
        return Bitmap.createScaledBitmap(decoded, width, height, true);
    }
}

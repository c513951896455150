package de.soltavio.timevault;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Decodes pictures at a reduced size.
 */
public class BitmapLoader {
    /**
     * Decodes the file sampled down by a power of two to no less than the given size; null when
     * the file is no picture.
     */
    public static Bitmap decodeFile(int dstWidth, int dstHeight, File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (options.outWidth / (sample * 2) >= dstWidth && options.outHeight / (sample * 2) >= dstHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }
}

/*
 * Turns a picture's EXIF orientation tag into a rotation matrix, from either a file path or a
 * stream. Both public entry points build an ExifInterface and hand it to one private mapping.
 */
package de.soltavio.timevault.util;

import android.graphics.Matrix;
import android.support.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the rotation a picture's EXIF orientation asks for.
 */
public class ExifRotation {
    public static Matrix getRotationMatrix(File file) throws IOException {
        return getRotationMatrix(new ExifInterface(file.getAbsolutePath()));
    }

    public static Matrix getRotationMatrix(InputStream in) throws IOException {
        return getRotationMatrix(new ExifInterface(in));
    }

    private static Matrix getRotationMatrix(ExifInterface exif) {
        Matrix matrix = new Matrix();
        int orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        // A missing tag reads as ORIENTATION_NORMAL. Every other value, including the flipped and
        // transposed ones, falls to default, so the caller gets an identity matrix with no
        // rotation.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            default:
                break;
        }
        return matrix;
    }
}

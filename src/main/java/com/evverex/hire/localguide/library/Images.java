package com.evverex.hire.localguide.library;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.view.View;

import java.io.File;

/**
 * Decoding of image files at a reduced size, and turning pictures the way the camera's EXIF
 * orientation says.
 */
public class Images {

    private static final String TAG = "Images";

    /**
     * Decodes the file with the largest power-of-two reduction that still leaves it at least
     * reqWidth x reqHeight; a size of 0 or less puts no limit on that side. Returns null for a
     * missing or unreadable file.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        if (path == null || !new File(path).isFile()) return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int inSampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
                inSampleSize *= 2;
            }
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Turns the view that shows the picture at path by the picture's EXIF orientation.
     */
    public static void setDegreeRotation(String path, View view) {
        view.setRotation(getDegrees(path));
    }

    /**
     * Returns a copy of the bitmap turned by the EXIF orientation of the file at path, or the same
     * bitmap when no turn is needed.
     */
    public static Bitmap setDegreeRotationForBitmap(String path, Bitmap bitmap) {
        int degrees = getDegrees(path);
        if (bitmap == null || degrees == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private static int getDegrees(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return 0;
    }
}

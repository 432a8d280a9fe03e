package com.calsaza.belvirel.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

/**
 * Decoding of picked or taken photos: sampled down toward the view size, then turned upright by
 * the file's EXIF orientation. The bitmaps returned are mutable, because the photo mode draws its
 * overlays straight onto them.
 */
public class ImageUtils {

    private static final String TAG = ImageUtils.class.getName();

    private ImageUtils() {
    }

    /**
     * Decodes the file with the largest power-of-two sample size that still keeps both sides at
     * least as large as requested (a request of 0 or less on a side does not limit that side).
     * Returns null when the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        options.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            Log.w(TAG, "Unable to decode " + path);
        }
        return bitmap;
    }

    static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (width <= 0 || height <= 0) {
            return inSampleSize;
        }
        int halfWidth = width / 2;
        int halfHeight = height / 2;
        while ((reqWidth <= 0 || halfWidth / inSampleSize >= reqWidth)
                && (reqHeight <= 0 || halfHeight / inSampleSize >= reqHeight)
                && (reqWidth > 0 || reqHeight > 0)) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Rotates the bitmap by the EXIF orientation stored in the file at path (90, 180 or 270
     * degrees). Returns the bitmap unchanged when it is null, the file has no such tag or it
     * cannot be read.
     */
    public static Bitmap rotateBitmap(String path, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int orientation;
        try {
            ExifInterface exif = new ExifInterface(path);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            Log.w(TAG, "Unable to read EXIF data of " + path, e);
            return bitmap;
        }

        int degrees;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                return bitmap;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (!rotated.isMutable()) {
            rotated = rotated.copy(rotated.getConfig(), true);
        }
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }
}

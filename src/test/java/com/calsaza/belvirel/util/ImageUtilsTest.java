/*
 * Writes temporary JPEGs through jpeg() and a 4x2 marked bitmap through marked(), then checks the
 * sizes, pixels and mutability that ImageUtils returns against them. Native graphics mode makes
 * Robolectric decode, compress and draw for real, and the pixel and size assertions rely on that.
 */
package com.calsaza.belvirel.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Decoding of picked and taken photos for the photo mode: sampled to the view, turned upright. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest {
    @Test
    public void decodeSamplesByPowersOfTwoKeepingBothSidesAsRequested() throws Exception {
        String path = jpeg(800, 600, -1);
        Bitmap quarter = ImageUtils.decodeSampledBitmapFromFile(path, 200, 150);
        assertEquals(200, quarter.getWidth());
        assertEquals(150, quarter.getHeight());
        assertTrue("overlays are drawn on it", quarter.isMutable());
        // The file is 800x600 and at least 250x100 is asked for: a factor of 4 would give 200
        // wide, under 250, so the test expects a factor of 2, which gives 400x300.
        assertEquals(400, ImageUtils.decodeSampledBitmapFromFile(path, 250, 100).getWidth());
        // Zero requested sides mean no sampling is expected, so the full 800 width comes back.
        assertEquals(800, ImageUtils.decodeSampledBitmapFromFile(path, 0, 0).getWidth());
        assertNull(ImageUtils.decodeSampledBitmapFromFile(path + ".missing", 200, 150));
    }

    @Test
    public void rotateTurnsByExifOrientation() throws Exception {
        // A 4x2 bitmap with its top-left pixel dark; after the turn, where that pixel went.
        int[][] cases = {
                {ExifInterface.ORIENTATION_ROTATE_90, 1, 0},
                {ExifInterface.ORIENTATION_ROTATE_180, 3, 1},
                {ExifInterface.ORIENTATION_ROTATE_270, 0, 3}};
        // Each row is {EXIF orientation, x, y of the dark pixel after the turn}. Turning the 4x2
        // bitmap a quarter turn clockwise gives 2x4 with the old top-left at (1,0); a half turn
        // keeps 4x2 with it at (3,1).
        for (int[] c : cases) {
            // The 8x8 file only supplies the orientation, which is read from its path; the bitmap
            // that gets turned is the separate marked one.
            Bitmap turned = ImageUtils.rotateBitmap(jpeg(8, 8, c[0]), marked());
            // Quarter turns swap the sides, so only the 180 case keeps width 4.
            int w = c[0] == ExifInterface.ORIENTATION_ROTATE_180 ? 4 : 2;
            assertEquals(w, turned.getWidth());
            assertEquals(Color.BLACK, turned.getPixel(c[1], c[2]));
            assertTrue(turned.isMutable());
        }
        Bitmap upright = marked();
        // Without a turn the same instance comes back, not a copy; a missing file is treated the
        // same way.
        assertSame(upright, ImageUtils.rotateBitmap(jpeg(8, 8, -1), upright));
        assertSame(upright, ImageUtils.rotateBitmap("/no/such/photo.jpg", upright));
    }

    private static Bitmap marked() {
        Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        return bitmap;
    }

    /** A light JPEG with the given EXIF orientation (-1: none). */
    private static String jpeg(int width, int height, int orientation) throws Exception {
        File file = File.createTempFile("photo", ".jpg");
        file.deleteOnExit();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.LTGRAY);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // -1 leaves the file with no orientation tag at all.
        if (orientation >= 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return file.getPath();
    }
}

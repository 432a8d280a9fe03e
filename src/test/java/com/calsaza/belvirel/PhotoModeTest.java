/*
 * Tests photo mode under Robolectric with native graphics. Each test enters photo mode with the
 * camera button and feeds it a synthetic JPEG, either through a fake gallery provider or a fake
 * camera capture. It then idles the main looper and checks the daily translation count in the
 * purchase preferences and the image written to the public Pictures folder. photo() draws the
 * picture, and pick() sends it through the library button and Gallery. result() and remaining()
 * read back what the app produced. Gallery.picked is static state shared with the provider, so
 * pick() assigns it before the library result is delivered.
 */
package com.calsaza.belvirel;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: photo mode through MainActivity's camera button and TranslateImageFragment. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoModeTest {
    @Test
    public void pickedPhotoIsTranslatedChargedAndWritten() throws Exception {
        MainActivity activity = photoMode(AppDriver.startMain(0).get());
        // Stored turned a quarter: only the EXIF rotation makes its two glyphs one line ("Exit").
        pick(activity, photo(File.createTempFile("photo", ".jpg"), 2, true));
        // Idling runs the work the pick queued on the main looper, so the checks below see only
        // what finished by then.
        AppDriver.idle();
        // One translation takes the day's count from 10 to 9; the empty-photo test shows the same
        // start staying at 10 when nothing is found.
        assertEquals(9, remaining());
        Bitmap written = BitmapFactory.decodeFile(result().getPath());
        // 300x200 is the upright size, while the stored JPEG is 200x300, so these two checks hold
        // only if the EXIF rotation was applied before the result was written.
        assertEquals(300, written.getWidth());
        assertEquals(200, written.getHeight());
        // Two 50x40 glyphs leave 4000 dark pixels in the band ink() scans, so a count under 2000
        // means the overlay painted over at least half of them.
        assertTrue("overlay covers the glyphs", ink(written) < 2000);
        assertTrue(activity.findViewById(R.id.shareBtnToolBar).isEnabled());
    }

    @Test
    public void emptyPhotoShowsNoTranslationsPopupWithoutCharge() throws Exception {
        MainActivity activity = photoMode(AppDriver.startMain(0).get());
        pick(activity, photo(File.createTempFile("blank", ".jpg"), 0, false));
        AppDriver.idle();
        // With no glyphs, the count must stay at its starting 10 and no result file may appear.
        assertEquals(10, remaining());
        assertFalse(result().exists());
        // The latest dialog is the no-translations popup; its OK button must close it.
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        popup.findViewById(R.id.okBtn).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void leavingWhileThePhotoDecodesTranslatesNothing() throws Exception {
        ActivityController<MainActivity> controller = AppDriver.startMain(0);
        pick(photoMode(controller.get()), photo(File.createTempFile("photo", ".jpg"), 2, true));
        // The decoded picture is still on its way to the screen when the user leaves the app.
        controller.pause().stop().destroy();
        AppDriver.idle();
        assertEquals(10, remaining());
        assertFalse(result().exists());
    }

    @Test
    public void takenPhotoIsTranslated() throws Exception {
        MainActivity activity = photoMode(AppDriver.startMain(0).get());
        // Registering an activity for ACTION_IMAGE_CAPTURE gives the capture intent something to
        // resolve to in Robolectric's package manager.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE), resolver("camera"));
        AppDriver.tap(activity.findViewById(R.id.takePhotoBtn));
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        // The app names its output file in EXTRA_OUTPUT, and the test writes the turned photo
        // there before reporting success, as a camera app would.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        photo(new File(output.getPath()), 2, true);
        // Null result data: the picture reaches the app only through the output file.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        AppDriver.idle();
        assertEquals(9, remaining());
        assertEquals(300, BitmapFactory.decodeFile(result().getPath()).getWidth());
    }

    @Test
    public void liveButtonAndBackLeavePhotoModeAndRestartCamera() throws Exception {
        MainActivity activity = photoMode(AppDriver.startMain(0).get());
        // In photo mode AppDriver.camera returns null; after Back and idling it must be non-null
        // again.
        assertNull(AppDriver.camera(activity));
        AppDriver.tap(activity.findViewById(R.id.liveBtn));
        assertFalse(activity.getCameraPreview().isPhotoTranslationVisible());
        // A two-glyph live frame translating to "Exit" shows that live recognition runs again
        // after the live button.
        AppDriver.deliver(activity, AppDriver.frame(activity, 2));
        assertEquals("Exit", ((TextView) activity.findViewById(R.id.translationText)).getText().toString());

        photoMode(activity);
        // Back is pressed while the photo view is showing, so it must leave photo mode rather than
        // the activity.
        activity.onBackPressed();
        AppDriver.idle();
        assertFalse(activity.getCameraPreview().isPhotoTranslationVisible());
        assertNotNull(AppDriver.camera(activity));
    }

    @Test
    public void cameraButtonPastTheFreeTranslationsShowsUpgradePrompt() throws Exception {
        // 600 seconds of app time is past the five-minute allowance, and a reset stamped now keeps
        // the day from resetting, so 0 remaining stands.
        AppDriver.prefs().edit().putFloat("cumulativeAppTime", 600).commit();
        purchasePrefs().edit().putInt("numDailyTranslationsRemaining", 0)
                .putLong("timestampTrialReset", System.currentTimeMillis()).commit();
        MainActivity activity = AppDriver.startMain(0).get();
        AppDriver.tap(activity.findViewById(R.id.cameraBtn));
        // The camera button must not open photo mode here; the upgrade prompt takes its place.
        assertFalse(activity.getCameraPreview().isPhotoTranslationVisible());
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertNotNull(prompt.findViewById(R.id.upgradeTranslationPopup));
    }

    /**
     * Enters photo mode and asserts the photo view is showing, so a failed switch stops the
     * calling test at this point.
     */
    private static MainActivity photoMode(MainActivity activity) {
        AppDriver.tap(activity.findViewById(R.id.cameraBtn));
        assertTrue(activity.getCameraPreview().isPhotoTranslationVisible());
        return activity;
    }

    /** Picks the file in the gallery the library button opens; the picture decodes on its way to the screen. */
    private static void pick(MainActivity activity, File photo) throws Exception {
        // The gallery is installed before the library button is tapped, so the pick intent has
        // somewhere to go.
        AppDriver.installGallery();
        Gallery.picked = photo.getPath();
        // Registers Gallery under the authority "media", which is the authority of the content URI
        // delivered below.
        Robolectric.setupContentProvider(Gallery.class, "media");
        AppDriver.tap(activity.findViewById(R.id.libraryBtn));
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("the gallery is started", pick);
        // The picker must be asked for any image type, not one format.
        assertEquals("image/*", pick.intent.getType());
        // Whatever the app queries at this URI, Gallery answers with the single row holding the
        // picked path.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
    }

    private static ResolveInfo resolver(String app) {
        // Both package and class name are set, because an ActivityInfo needs both to name the
        // activity that resolves the intent.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = app;
        info.activityInfo.name = app + ".Main";
        return info;
    }

    private static File result() {
        // Fixed location of the app's translated image under the public Pictures folder; both the
        // written and the not-written checks read it.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "belvirel/belvirel_translation.jpg");
    }

    private static SharedPreferences purchasePrefs() {
        // Same preferences file the app keeps its daily translation count in.
        return RuntimeEnvironment.getApplication().getSharedPreferences("BelvirelPurchasePrefsFile", 0);
    }

    private static int remaining() {
        // Returns -1 when the count was never stored, so a missing write fails the count checks
        // instead of matching them.
        return purchasePrefs().getInt("numDailyTranslationsRemaining", -1);
    }

    /** A light 300x200 JPEG with a line of dark glyphs; turned: stored a quarter left, EXIF "rotate 90". */
    private static File photo(File file, int glyphs, boolean turned) throws Exception {
        // Temp files go away when the JVM exits, including the camera output file written into.
        file.deleteOnExit();
        Bitmap upright = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(upright);
        // The background and glyph shades come from AppDriver, the same shades its live frames
        // use.
        canvas.drawColor(Color.rgb(AppDriver.LIGHT, AppDriver.LIGHT, AppDriver.LIGHT));
        Paint ink = new Paint();
        ink.setColor(Color.rgb(AppDriver.INK, AppDriver.INK, AppDriver.INK));
        for (int g = 0; g < glyphs; g++) {
            // Glyph g spans x from 50+100g to 100+100g and y from 80 to 120; for two glyphs that
            // is 50–100 and 150–200, each 50x40.
            canvas.drawRect(50 + 100 * g, 80, 100 + 100 * g, 120, ink);
        }
        Matrix matrix = new Matrix();
        // A -90 rotation stores the 300x200 picture as 200x300, and the EXIF tag written
        // afterwards says to turn it back by 90.
        matrix.postRotate(turned ? -90 : 0);
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(upright, 0, 0, 300, 200, matrix, false).compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        // The orientation tag is added after compressing, because Bitmap.compress writes no EXIF;
        // ExifInterface rewrites the file in place.
        if (turned) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
            exif.saveAttributes();
        }
        return file;
    }

    /** Dark pixels in the glyph line's band. */
    private static int ink(Bitmap image) {
        int count = 0;
        // Scans rows 80 to 119, exactly the glyph band, over the full width; a pixel counts as ink
        // when its red channel is below 100.
        for (int y = 80; y < 120; y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                count += Color.red(image.getPixel(x, y)) < 100 ? 1 : 0;
            }
        }
        return count;
    }

    /** The gallery's media provider: its one image is the picked file. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so the test sets it without holding the provider instance Robolectric creates.
         */
        static String picked;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has only the DATA column and ignores the URI, projection and selection,
            // so every query sees the one picked file.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {picked});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * Inserts, deletes and updates change nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}

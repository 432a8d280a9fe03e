/*
 * Follows two user paths that send an error report and checks what reaches the loopback server.
 * One path freezes a live result and submits a correction from the action popup. The other feeds a
 * blank white photo through photo mode's library picker and sends the report from the no-result
 * popup. The upload runs off the main thread, so awaitUpload polls the server's recorded uploads
 * while idling the looper, and size() decodes the uploaded image to compare its dimensions.
 */
package com.calsaza.belvirel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import standin.LoopbackServers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The error reports uploaded from the frozen result's correction popup and from photo mode's no-result popup. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ErrorReportUploadTest {
    private LoopbackServers servers;

    @Before
    public void startServers() throws Exception {
        servers = LoopbackServers.start();
        // awaitUpload asserts exactly one upload, so the recorded list must start each test
        // without earlier entries.
        servers.reset();
    }

    @After
    public void stopServers() {
        LoopbackServers.stop();
    }

    @Test
    public void correctionPopupUploadsCroppedFrozenFrame() throws Exception {
        MainActivity activity = AppDriver.startMain(0).get();
        AppDriver.deliver(activity, AppDriver.frame(activity, 2));
        AppDriver.tap(activity.findViewById(R.id.pauseBtn));
        AppDriver.idle();
        AppDriver.tap(activity.findViewById(R.id.translationActionBtn));
        ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.optionList);
        // Position 4 of the action popup is the report-error option, which opens the correction
        // dialog.
        options.performItemClick(null, 4, 4);
        Dialog correction = ShadowDialog.getLatestDialog();
        ((EditText) correction.findViewById(R.id.correctedTransText)).setText("Way out");
        correction.findViewById(R.id.transCorrectionContinueBtn).performClick();

        LoopbackServers.Upload upload = awaitUpload();
        assertEquals("/errors.php", upload.path);
        // Fields 0 to 4 are the recognized text, the machine translation, the user's correction,
        // and the current and target languages. Field 5 is not checked.
        assertEquals("出口", upload.fields.get("0"));
        assertEquals("Exit", upload.fields.get("1"));
        assertEquals("Way out", upload.fields.get("2"));
        assertEquals(activity.getCurrentLanguage(), upload.fields.get("3"));
        assertEquals(activity.getLanugage().getTargetLanguage(), upload.fields.get("4"));
        assertEquals("Android", upload.fields.get("6"));
        assertEquals("img0", upload.fields.get("7"));
        // The image is named img0 both in field 7 and as the file's form field.
        assertEquals("img0", upload.fileField);
        Rect box = activity.getCameraPreview().getUITargetBox();
        // The uploaded image is the frozen frame cropped to the target box, so it matches the
        // box's size.
        assertEquals(box.width() + "x" + box.height(), size(upload.file));
    }

    @Test
    public void noTranslationsPopupUploadsPhotoWithLanguage() throws Exception {
        MainActivity activity = AppDriver.startMain(0).get();
        // Writes a 320x240 all-white PNG into the app's files directory, which gives photo mode
        // nothing to translate.
        File photo = new File(activity.getFilesDir(), "blank.png");
        Bitmap blank = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        FileOutputStream out = new FileOutputStream(photo);
        blank.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        AppDriver.installGallery();

        AppDriver.tap(activity.findViewById(R.id.cameraBtn));
        AppDriver.idle();
        AppDriver.tap(activity.findViewById(R.id.libraryBtn));
        // The library button starts an ACTION_PICK intent, which is answered below with the file's
        // URI as the chosen photo.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        AppDriver.idle();
        // With no translations found, the popup offers the send-report button.
        ShadowDialog.getLatestDialog().findViewById(R.id.sendReportBtn).performClick();

        LoopbackServers.Upload upload = awaitUpload();
        assertEquals("/photomode_upload.php", upload.path);
        assertEquals(activity.getLanugage().getSourceLanguage(), upload.fields.get("language"));
        assertEquals("image", upload.fileField);
        // The whole photo is uploaded at its original 320x240 size.
        assertEquals("320x240", size(upload.file));
    }

    /** The upload runs on its own thread: waits for it to reach the server (at most 10 s). */
    private LoopbackServers.Upload awaitUpload() throws InterruptedException {
        // Polls up to 100 times, 100 ms apart (10 s). Each idle runs what the upload thread posted
        // to the main looper.
        for (int i = 0; i < 100 && servers.uploads().isEmpty(); i++) {
            Thread.sleep(100);
            AppDriver.idle();
        }
        assertEquals(1, servers.uploads().size());
        return servers.uploads().get(0);
    }

    private static String size(byte[] jpeg) throws Exception {
        // ImageIO decodes whatever format the bytes hold; the result is "WxH", for example
        // "320x240".
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        return image.getWidth() + "x" + image.getHeight();
    }
}

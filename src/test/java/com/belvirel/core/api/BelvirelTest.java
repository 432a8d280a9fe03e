/*
 * Drives Belvirel under Robolectric through setup and licence checks, still-image and live-frame
 * translation, target-box modes, preview sizing and tap-to-focus. Each test builds Belvirel
 * through start, which idles the main looper so the work the constructor queues has run before
 * anything is asserted. Live frames come from deliver: it paints dark blocks into a light NV21
 * buffer at the pixels ShadowBelvirel.framePixel gives and hands the buffer to the shadow camera's
 * preview callback. Both listeners append to the shared events list in arrival order, so each
 * check clears it first and then reads entries by index.
 */
package com.belvirel.core.api;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;

import com.belvirel.core.api.actions.ActionListener;
import com.belvirel.core.api.actions.MultilineUIAction;
import com.belvirel.core.api.actions.SinglelineRecognizedTextAction;
import com.belvirel.core.api.actions.SinglelineResultAction;
import com.belvirel.core.api.actions.SinglelineTranslatedTextAction;
import com.belvirel.core.api.actions.SinglelineUIAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import standin.ShadowBelvirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK's own calls (jobs 22-24) on the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BelvirelTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Holds point lists, translation lists and action enums in one sequence, so a test can check
     * their relative order, such as a frame's character points arriving before its translations.
     */
    private final List<Object> events = new ArrayList<Object>();
    private final TranslationListener translations = new TranslationListener() {
        @Override
        public void newTranslations(List<BelvirelTranslation> list) {
            events.add(list);
        }
    };
    private final ActionListener actions = new ActionListener() {
        public void singlelineUIAction(SinglelineUIAction a) { events.add(a); }
        public void singlelineRecognizedTextAction(SinglelineRecognizedTextAction a) { events.add(a); }
        public void singlelineTranslatedTextAction(SinglelineTranslatedTextAction a) { events.add(a); }
        public void singlelineResultAction(SinglelineResultAction a) { events.add(a); }
        public void multilineUIAction(MultilineUIAction a) { events.add(a); }
        public void charactersDetected(List<Point> points) { events.add(points); }
    };

    @Before
    public void backCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers a back-facing camera 0 so that Camera.open() in the tests finds one.
        ShadowCamera.addCameraInfo(0, back);
        // Runs AsyncTask work on the calling thread, so a frame's results are already posted when
        // the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private Belvirel start(Context context) throws Exception {
        Belvirel belvirel = new Belvirel(context, LanguageCode.CHtoEN, translations, actions);
        // Drains what the constructor posted to the main looper, so setup has finished, or failed,
        // by the time start returns.
        ShadowLooper.idleMainLooper();
        return belvirel;
    }

    @Test
    public void setUpCopiesDataStartsEngineAndKeepsLicenceCheck() throws Exception {
        Belvirel belvirel = start(app);
        File dir = new File(app.getFilesDir(), "Translation");
        // Every database and training file listed in ResourceLoader must have been copied from
        // assets into the Translation directory.
        for (String[] names : new String[][] { ResourceLoader.DB_ARRAY, ResourceLoader.TRAINING_ARRAY }) {
            for (String name : names) {
                assertTrue(name, new File(dir, name).isFile());
            }
        }
        // The test app's own setup leaves no licence file in that directory.
        assertFalse(new File(dir, "Belvirel.license").exists());
        assertTrue(belvirel.isInitialized());
        assertEquals(LanguageCode.CHtoEN, belvirel.getLanguage());
        // The default target box spans the display width from the top edge and is one single-line
        // height tall.
        assertEquals(new Rect(0, 0, app.getResources().getDisplayMetrics().widthPixels, belvirel.getSingleLineHeight()), belvirel.getTargetBox());
        assertEquals(ProcessingModeEnum.SINGLE_LINE, belvirel.getProcessingMode());

        // Another app: its licence files come from its own assets; the engine stand-in refuses every licence.
        ApplicationInfo info = app.getApplicationInfo();
        // The wrapper shares the test app's files directory, so licence files it copies land in
        // the same Translation directory checked below.
        Context other = otherApp(true);
        // With the debuggable flag set on the shared ApplicationInfo, the refusal is an
        // InvalidParameterException carrying the message of licence result code 4.
        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals("InvalidParameterException: " + LicenseValidationResultEnum.getMessageFromInt(4), refusal(other));
        // The licence file is copied before validation refuses it.
        assertTrue(new File(dir, "Belvirel.license").exists());
        // With the flag cleared the same context counts as a release build, and the trial licence
        // is refused with a RuntimeException instead.
        info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals("RuntimeException: Belvirel cannot run in release mode with a trial license.", refusal(other));
        // A refused licence records no activation in the SDK's preferences.
        assertFalse(app.getSharedPreferences("BelvirelSDKPrefs", 0).contains("hasLoggedActivation"));
        // Without its licence files another app cannot start the SDK at all.
        assertEquals("FileNotFoundException: Belvirel.license", refusal(otherApp(false)));
    }

    /**
     * Returns "started" or the exception's simple class name and message, so a single assertEquals
     * checks both the type and the text of a refusal.
     */
    private String refusal(Context context) {
        try {
            start(context);
            return "started";
        } catch (Exception e) {
            return e.getClass().getSimpleName() + ": " + e.getMessage();
        }
    }

    @Test
    public void stillImagesAndFramesBuildTranslations() throws Exception {
        Belvirel belvirel = start(app);
        // Two 30 x 30 blocks at x 20 and 80, both from y 10, are read as one line of text; its
        // location is their union, from (20, 10) to (80 + 30, 10 + 30) = (110, 40).
        List<BelvirelTranslation> still = belvirel.processStillImage(png(new int[] { 20, 10, 30, 30 }, new int[] { 80, 10, 30, 30 }), 200, 100);
        BelvirelTranslation exit = still.get(0);
        assertEquals("出口 chūkǒu Exit 100 true", exit.getRecognizedText() + " " + exit.getRomanization() + " " + exit.getTranslation()
                + " " + exit.getTranslationScore() + " " + exit.isGoodTranslation());
        // The text and background colours are the block and fill colours that png paints.
        assertEquals(Color.rgb(0x14, 0x1e, 0x78), exit.getTextColor());
        assertEquals(Color.rgb(0xe6, 0xe6, 0xc8), exit.getTextBackgroundColor());
        assertEquals(new Rect(20, 10, 110, 40), exit.getTextLocation());

        // Runs anything still queued from the still image before the live steps begin.
        ShadowLooper.idleMainLooper();
        // Live: a 720 x 960 surface shows the 640 x 480 preview at 1.5 times, turned 90 degrees.
        Camera camera = camera(belvirel);
        // A box one single-line height tall at y 300 keeps single-line processing; 60 is its left
        // edge on the surface.
        belvirel.setTargetBox(new Rect(60, 300, 660, 300 + belvirel.getSingleLineHeight()));
        events.clear();
        // Block coordinates are taken relative to the target box and scaled by 1.5 onto the
        // surface.
        deliver(camera, new int[] { 40, 15, 30, 20 }, new int[] { 100, 15, 30, 20 });
        // Points are block centres: the first block's centre (55, 25) scales to (82.5, 37.5), and
        // adding the box corner (60, 300) and dropping fractions gives (142, 337).
        assertEquals(Arrays.asList(new Point(142, 337), new Point(232, 337)), events.get(0));
        BelvirelTranslation live = ((List<BelvirelTranslation>) events.get(1)).get(0);
        assertEquals("Exit", live.getTranslation());
        // The first block's corner (40, 15) scales to (60, 22.5) and moves to (120, 322); the
        // second block's far corner (130, 35) lands at (255, 352).
        assertEquals(new Rect(120, 322, 255, 352), live.getTextLocation());
        // The same words from a still and a frame are one translation, also as a set's key; unset
        // texts compare too.
        assertEquals(1, new HashSet<>(Arrays.asList(exit, live)).size());
        assertEquals(new BelvirelTranslation(), new BelvirelTranslation());
        // Exactly two events arrive: the points, then the translation list.
        assertEquals(2, events.size());
        events.clear();
        // A frame with no blocks still reports one value from each single-line action type, in
        // this order.
        deliver(camera);
        assertEquals(Arrays.asList(SinglelineUIAction.NONE, SinglelineRecognizedTextAction.NONE,
                SinglelineTranslatedTextAction.EMPTY_STRING, SinglelineResultAction.NONE), events);

        // A 400-pixel-tall box switches processing to multi-line.
        belvirel.setTargetBox(new Rect(60, 200, 660, 600));
        assertEquals(ProcessingModeEnum.MULTI_LINE, belvirel.getProcessingMode());
        events.clear();
        deliver(camera);
        // In multi-line mode a blank frame yields only the multi-line UI action.
        assertEquals(Arrays.asList(MultilineUIAction.NONE), events);
        // At most twelve feature markers: of thirteen glyphs every second one is marked.
        int[][] glyphs = new int[13][];
        for (int i = 0; i < glyphs.length; i++) {
            glyphs[i] = new int[] { 10 + 20 * i, 20, 10, 20 };
        }
        events.clear();
        deliver(camera, glyphs);
        // Thirteen blocks 10 wide and 20 apart are marked at every second index, 0, 2, ..., 12,
        // giving seven points.
        assertEquals(7, ((List<?>) events.get(0)).size());
    }

    @Test
    public void targetBoxModesCameraCoordinatesAndFocus() throws Exception {
        Belvirel belvirel = start(app);
        // A box 20 tall is extended downward to the single-line height: the top stays 10 and the
        // bottom becomes 85.
        belvirel.setTargetBox(new Rect(0, 10, 300, 30));
        assertEquals(new Rect(0, 10, 300, 85), belvirel.getTargetBox());
        // Height 76 still counts as single-line, while height 78 switches to multi-line.
        belvirel.setTargetBox(new Rect(0, 0, 300, 76));
        assertEquals(ProcessingModeEnum.SINGLE_LINE, belvirel.getProcessingMode());
        belvirel.setTargetBox(new Rect(0, 0, 300, 78));
        assertEquals(ProcessingModeEnum.MULTI_LINE, belvirel.getProcessingMode());
        // In vertical mode even a 300 x 300 box stays single-line.
        belvirel.setVerticalMode(true);
        belvirel.setTargetBox(new Rect(0, 0, 300, 300));
        assertEquals(ProcessingModeEnum.SINGLE_LINE, belvirel.getProcessingMode());
        belvirel.setVerticalMode(false);

        Camera camera = Camera.open();
        Camera.Parameters params = camera.getParameters();
        shadowOf(params).setSupportedFocusModes("auto", "macro", "continuous-picture");
        camera.setParameters(params);
        // setCamera picks continuous-picture when the camera offers it.
        belvirel.setCamera(camera);
        assertEquals("continuous-picture", camera.getParameters().getFocusMode());
        List<Camera.Size> sizes = Arrays.asList(camera.new Size(320, 240), camera.new Size(640, 480),
                camera.new Size(960, 540), camera.new Size(1280, 720));
        // Turned 90 degrees the surface's sides swap; sizes taller than 700 are avoided; else the nearest height.
        assertEquals(camera.new Size(960, 540), belvirel.getOptimalPreviewSize(720, 1280, sizes));
        assertEquals(camera.new Size(1280, 720), belvirel.getOptimalPreviewSize(1000, 1000, sizes));
        // Gives the camera a preview size for a 720 x 960 surface before focusing and frame
        // delivery.
        belvirel.configurePreviewSize(720, 960, camera.getParameters());

        // Focus on a 200 x 200 square at (300, 250), in camera coordinates for each rotation.
        int[][] cases = { { 0, 1000, 500, -600, -400, -200, 400 }, { 90, 500, 1000, -700, -600, -300, 200 },
                { 180, 1000, 500, 200, -400, 600, 400 }, { 270, 500, 1000, 300, -200, 700, 600 } };
        // Each case is rotation, screen width and height, then the expected focus rect. At
        // rotation 0 on 1000 x 500 the square spans x 200..400 and y 150..350; mapped to
        // -1000..1000 that is x -600..-200 and y -400..400, and rotation 180 mirrors x to
        // 200..600.
        for (int[] c : cases) {
            belvirel.setCameraRotation(c[0]);
            belvirel.setScreenAndPreviewSize(c[1], c[2], 640, 480);
            belvirel.doFocus(300, 250);
            assertEquals(new Rect(c[3], c[4], c[5], c[6]), camera.getParameters().getFocusAreas().get(0).rect);
            // Focusing switches the mode to macro and starts an autofocus run.
            assertEquals("macro", camera.getParameters().getFocusMode());
            assertTrue(shadowOf(camera).hasRequestedAutoFocus());
            // While the camera focuses no frame is read.
            assertTrue(belvirel.process(new byte[640 * 720], 640, 480).isEmpty());
            // Completing autofocus restores continuous-picture, so the next case starts from the
            // same state.
            shadowOf(camera).invokeAutoFocusCallback(true, camera);
            assertEquals("continuous-picture", camera.getParameters().getFocusMode());
        }
        params = camera.getParameters();
        shadowOf(params).setSupportedFocusModes("auto");
        camera.setParameters(params);
        belvirel.setCamera(camera);
        // With only auto offered, setCamera falls back to it.
        assertEquals("auto", camera.getParameters().getFocusMode());

        belvirel.configurePreviewSize(720, 960, camera.getParameters());
        deliver(camera, new int[] { 40, 15, 30, 20 });
        Bitmap bitmap = belvirel.getLastCameraFrameBitmap();
        // The host encodes no JPEG from NV21 (the frame decodes to a placeholder); the frame is turned and scaled to the surface.
        float[] corner = { 640, 480 };
        // The bitmap's matrix turns the frame 90 degrees and scales it by 1.5: the corner (640,
        // 480) goes to (-480, 640) and then to (-720, 960).
        shadowOf(bitmap).getCreatedFromMatrix().mapPoints(corner);
        assertEquals(-720f, corner[0], 0.01f);
        assertEquals(960f, corner[1], 0.01f);
    }

    /** The back camera, set up as CameraPreview does for a 720 x 960 surface. */
    private static Camera camera(Belvirel belvirel) {
        Camera camera = Camera.open();
        belvirel.setCamera(camera);
        // Sets the preview size that the frames in deliver are built for.
        belvirel.configurePreviewSize(720, 960, camera.getParameters());
        return camera;
    }

    /** Delivers a light preview frame with dark blocks {left, top, width, height} in the target box region. */
    private static void deliver(Camera camera, int[]... blocks) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds a full-size luminance plane followed by a half-size interleaved chroma plane,
        // hence width * height * 3 / 2 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Value 200 makes every pixel light; only luminance bytes are darkened below, so the
        // chroma plane keeps 200.
        Arrays.fill(frame, (byte) 200);
        for (int[] b : blocks) {
            for (int y = b[1]; y < b[1] + b[3]; y++) {
                for (int x = b[0]; x < b[0] + b[2]; x++) {
                    // framePixel gives the frame pixel (f[0], f[1]) for a block pixel, so blocks
                    // land where expected whatever rotation and scaling Belvirel applies.
                    int[] f = ShadowBelvirel.framePixel(x, y, size.width, size.height);
                    frame[f[1] * size.width + f[0]] = 20;
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // Runs what the callback posted to the main looper, so the listeners have fired before
        // deliver returns.
        ShadowLooper.idleMainLooper();
    }

    /** A context of another app, with (or without) licence files in its assets. */
    private Context otherApp(boolean withLicence) throws Exception {
        File apk = File.createTempFile("other", ".apk");
        apk.deleteOnExit();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        for (String name : withLicence ? new String[] { "Belvirel.license", "sign.bin", "public.pem" } : new String[0]) {
            zip.putNextEntry(new ZipEntry("assets/" + name));
            zip.closeEntry();
        }
        // A zip archive with no entries fails to close, so this extra entry keeps the apk valid
        // when no licence files are wanted.
        zip.putNextEntry(new ZipEntry("assets/none"));
        zip.close();
        // addAssetPath is not public API, hence reflection; the new AssetManager sees only the
        // temporary apk's assets.
        final AssetManager assets = AssetManager.class.newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        // Only the package name and assets differ from the test app; the files directory,
        // preferences and application info all come from app.
        return new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.example.other";
            }

            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    /** PNG bytes of a light 200 x 100 image with the given dark blocks {left, top, width, height}. */
    private static byte[] png(int[]... blocks) throws Exception {
        // The fill and block colours are the background and text colours the still-image test
        // expects.
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new java.awt.Color(0xe6e6c8));
        g.fillRect(0, 0, 200, 100);
        g.setColor(new java.awt.Color(0x141e78));
        for (int[] b : blocks) {
            g.fillRect(b[0], b[1], b[2], b[3]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}

package com.calsaza.belvirel;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.calsaza.belvirel.util.DialogManager;
import com.calsaza.belvirel.views.CameraPreview;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app as a user does in the tests: a back camera, MainActivity, frames through the camera. */
final class AppDriver {
    static final int LIGHT = 200;
    static final int INK = 20;

    private AppDriver() {
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("BelvirelPrefsFile", Context.MODE_PRIVATE);
    }

    /** Starts MainActivity after the onboarding, with the language at langIndex (-1: none chosen yet). */
    static ActivityController<MainActivity> startMain(int langIndex) {
        // Each test is a new install: no dialog of an earlier test's activity is still tracked.
        ReflectionHelpers.setStaticField(DialogManager.class, "instance", null);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // Background tasks run in place; their results reach the main looper as usual.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        prefs().edit().putBoolean("initialLoad", false).putInt("lastUsedLangIndex", langIndex).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        createSurface(controller.get().getCameraPreview());
        return controller;
    }

    /** The device creates the preview's surface once it is shown; Robolectric leaves that to the caller. */
    static void createSurface(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        idle();
    }

    static void idle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    static Camera camera(MainActivity activity) throws Exception {
        Field field = CameraPreview.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(activity.getCameraPreview());
    }

    /** Where the orange target box is on the screen: the vertical box, or the horizontal one above its handle. */
    static Rect box(MainActivity activity) {
        View vertical = activity.findViewById(R.id.verticalTargetBox);
        View box = vertical.getVisibility() == View.VISIBLE ? vertical
                : ((ViewGroup) activity.findViewById(R.id.horizontalTargetBox)).getChildAt(0);
        int[] at = new int[2];
        box.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + box.getWidth(), at[1] + box.getHeight());
    }

    /** Screen rectangles of lines of solid glyphs spread evenly over area, one rectangle a glyph. */
    static Rect[] glyphs(Rect area, int... glyphsPerLine) {
        List<Rect> glyphs = new ArrayList<>();
        int lineHeight = area.height() / (2 * glyphsPerLine.length + 1);
        for (int line = 0; line < glyphsPerLine.length; line++) {
            int top = area.top + (2 * line + 1) * lineHeight;
            int glyphWidth = area.width() / (2 * glyphsPerLine[line] + 2);
            for (int glyph = 0; glyph < glyphsPerLine[line]; glyph++) {
                int left = area.left + (2 * glyph + 1) * glyphWidth;
                glyphs.add(new Rect(left, top, left + glyphWidth, top + lineHeight));
            }
        }
        return glyphs.toArray(new Rect[0]);
    }

    /** A light NV21 frame for the open camera with lines of dark glyphs inside the orange box on the screen. */
    static byte[] frame(MainActivity activity, int... glyphsPerLine) throws Exception {
        return frame(activity, glyphs(box(activity), glyphsPerLine));
    }

    /**
     * A light NV21 frame for the open camera that the screen shows dark inside the given screen
     * rectangles: the camera turns each frame by its display orientation and the preview view
     * stretches it over its own place on the screen.
     */
    static byte[] frame(MainActivity activity, Rect... inkOnScreen) throws Exception {
        Camera camera = camera(activity);
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        byte[] frame = new byte[width * height * 3 / 2];
        // Light gray: light luminance, colourless chroma.
        Arrays.fill(frame, 0, width * height, (byte) LIGHT);
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        View preview = activity.getCameraPreview();
        int[] at = new int[2];
        preview.getLocationOnScreen(at);
        int rotation = shadowOf(camera).getDisplayOrientation();
        boolean turned = rotation % 180 != 0;
        float scaleX = preview.getWidth() / (float) (turned ? height : width);
        float scaleY = preview.getHeight() / (float) (turned ? width : height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Where the turned frame shows this pixel, counted from its top-left corner.
                int u = rotation == 90 ? height - 1 - y : rotation == 180 ? width - 1 - x : rotation == 270 ? y : x;
                int v = rotation == 90 ? x : rotation == 180 ? height - 1 - y : rotation == 270 ? width - 1 - x : y;
                float screenX = at[0] + (u + 0.5f) * scaleX;
                float screenY = at[1] + (v + 0.5f) * scaleY;
                for (Rect ink : inkOnScreen) {
                    if (ink.contains((int) screenX, (int) screenY)) {
                        frame[y * width + x] = (byte) INK;
                    }
                }
            }
        }
        return frame;
    }

    /** Delivers a frame to the camera's preview callback, as the camera does, and lets the result show. */
    static void deliver(MainActivity activity, byte[] frame) throws Exception {
        Camera camera = camera(activity);
        shadowOf(camera).invokePreviewCallback(frame);
        idle();
    }

    /** Each edge of actual lies within 3 pixels of expected's. */
    static void assertNear(Rect expected, Rect actual) {
        assertTrue(expected + " ~ " + actual, Math.abs(expected.left - actual.left) <= 3 && Math.abs(expected.top - actual.top) <= 3
                && Math.abs(expected.right - actual.right) <= 3 && Math.abs(expected.bottom - actual.bottom) <= 3);
    }

    /** Installs a gallery app that picks images the way galleries declare it: ACTION_PICK for image/*. */
    static void installGallery() throws Exception {
        ComponentName gallery = new ComponentName("gallery.example", "gallery.example.Pick");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(gallery);
        IntentFilter filter = new IntentFilter(Intent.ACTION_PICK);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        packages.addIntentFilterForActivity(gallery, filter);
    }

    /** Presses a button with a finger, down and up: the app's ImageTextButtons act on touches, not clicks. */
    static void tap(View button) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        }
        idle();
    }
}

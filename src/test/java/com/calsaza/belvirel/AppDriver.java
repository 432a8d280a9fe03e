package com.calsaza.belvirel;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.calsaza.belvirel.util.DialogManager;
import com.calsaza.belvirel.views.CameraPreview;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import standin.ShadowBelvirel;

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

    /** A light NV21 frame for the open camera with lines of solid dark glyphs inside the target box. */
    static byte[] frame(Camera camera, int... glyphsPerLine) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) LIGHT);
        int[] region = ShadowBelvirel.regionSize(size.width, size.height);
        int lineHeight = Math.max(2, region[1] / (2 * glyphsPerLine.length + 1));
        for (int line = 0; line < glyphsPerLine.length; line++) {
            int top = (2 * line + 1) * lineHeight;
            int glyphWidth = Math.max(2, region[0] / (2 * glyphsPerLine[line] + 2));
            for (int glyph = 0; glyph < glyphsPerLine[line]; glyph++) {
                int left = (2 * glyph + 1) * glyphWidth;
                for (int y = top; y < top + lineHeight; y++) {
                    for (int x = left; x < left + glyphWidth; x++) {
                        int[] f = ShadowBelvirel.framePixel(x, y, size.width, size.height);
                        frame[f[1] * size.width + f[0]] = (byte) INK;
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

    /** Presses a button with a finger, down and up: the app's ImageTextButtons act on touches, not clicks. */
    static void tap(View button) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        }
        idle();
    }
}

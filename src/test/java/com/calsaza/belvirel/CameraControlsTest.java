/*
 * Checks MainActivity's camera controls under Robolectric: freezing and resuming, the torch, zoom
 * by slider and by plus and minus, tap to focus, and the tools menu. It also covers the toolbar's
 * orientation lock, including landscape and photo mode, and the release of the orientation sensor
 * on close. Each test starts its own activity through AppDriver and acts through taps. Results are
 * read from the shadowed camera's parameters, button states and the requested orientation. Tests
 * that need a result first deliver a frame with one line of two glyphs, and zoom tests first give
 * the camera zoom parameters and make the surface again.
 */
package com.calsaza.belvirel;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.Camera;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calsaza.belvirel.views.ImageTextButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7 and 9: freeze and resume, torch, zoom, tap to focus, tools menu, orientation lock. */
@RunWith(RobolectricTestRunner.class)
public class CameraControlsTest {
    /**
     * Set at the start of each test, directly or through translated(), and read by the helpers
     * below.
     */
    private MainActivity activity;

    /** ImageTextButtons act on a touch down and up, as a finger gives them. */
    static String label(MainActivity activity, int buttonId) {
        // Reads the label from the button's child with id text; tests use it to see Freeze turn
        // into Resume and back.
        return ((TextView) activity.findViewById(buttonId).findViewById(R.id.text)).getText().toString();
    }

    static PopupWindow latestPopup() {
        // The popup shown last in the application, used for the hints that appear when freezing or
        // sharing is refused.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private ImageTextButton button(int id) {
        return (ImageTextButton) activity.findViewById(id);
    }

    private MainActivity translated() throws Exception {
        // A frame with one line of two glyphs in the target box is translated before returning, so
        // freezing has a result to hold (it reads Exit).
        activity = AppDriver.startMain(0).get();
        AppDriver.deliver(activity, AppDriver.frame(activity, 2));
        return activity;
    }

    /** The device's camera supports zoom up to maxZoom; the surface is made again so the app sets zoom up. */
    private Camera zoomCamera(int maxZoom) throws Exception {
        Camera camera = AppDriver.camera(activity);
        Camera.Parameters params = camera.getParameters();
        // zoom-supported and max-zoom are the raw parameter keys behind
        // Camera.Parameters.isZoomSupported and getMaxZoom.
        params.set("zoom-supported", "true");
        params.set("max-zoom", maxZoom);
        camera.setParameters(params);
        // The surface callbacks run again after the new parameters are set, so the app sets up
        // zoom from them; before this the zoom button is GONE.
        AppDriver.createSurface(activity.getCameraPreview());
        return camera;
    }

    @Test
    public void freezeAndResumeAfterTranslatedFrame() throws Exception {
        translated();
        // The live camera is kept now because the later released check must look at this object,
        // not at what the preview holds after freezing.
        Camera live = AppDriver.camera(activity);
        AppDriver.tap(button(R.id.pauseBtn));
        assertEquals("Resume", label(activity, R.id.pauseBtn));
        // While frozen, the screen is held in portrait and flash, flip and zoom are disabled,
        // while the translation action button appears.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertFalse(button(R.id.flashBtn).isEnabled() || button(R.id.flashBtnRight).isEnabled()
                || button(R.id.flipBtn).isEnabled() || button(R.id.zoomBtn).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.translationActionBtn).getVisibility());
        // Freezing releases the live camera and leaves the last result, Exit, on screen.
        assertTrue(shadowOf(live).isReleased());
        assertEquals("Exit", ((TextView) activity.findViewById(R.id.translationText)).getText().toString());

        AppDriver.tap(button(R.id.pauseBtn));
        assertEquals("Freeze", label(activity, R.id.pauseBtn));
        // Resuming returns to SENSOR and re-enables the controls. A new frame then goes through
        // the camera the preview holds now and again gives Exit.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        assertTrue(button(R.id.flashBtn).isEnabled() && button(R.id.zoomBtn).isEnabled());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.translationActionBtn).getVisibility());
        AppDriver.deliver(activity, AppDriver.frame(activity, 2));
        assertEquals("Exit", ((TextView) activity.findViewById(R.id.translationText)).getText().toString());
    }

    @Test
    public void freezeAndShareRefusedBeforeAResult() throws Exception {
        activity = AppDriver.startMain(0).get();
        // No frame has been translated yet, so Freeze only shows the freeze hint popup: the label
        // stays Freeze and the camera stays open.
        AppDriver.tap(button(R.id.pauseBtn));
        PopupWindow hint = latestPopup();
        assertTrue(hint.isShowing());
        assertNotNull(hint.getContentView().findViewById(R.id.freezeInstructionText));
        assertEquals("Freeze", label(activity, R.id.pauseBtn));
        assertFalse(shadowOf(AppDriver.camera(activity)).isReleased());
        // Share is refused in the same way, with a hint popup and no started activity.
        AppDriver.tap(button(R.id.shareBtn));
        assertTrue(latestPopup().isShowing());
        assertNotNull(latestPopup().getContentView().findViewById(R.id.shareInstructionText));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Freeze", label(activity, R.id.pauseBtn));
    }

    @Test
    public void torchFromEitherBarSetsFlashModeAndBothButtons() throws Exception {
        activity = AppDriver.startMain(0).get();
        Camera camera = AppDriver.camera(activity);
        // Both flash buttons toggle one torch state: the left one turns it on, the right one turns
        // it off, and both buttons show active together.
        AppDriver.tap(button(R.id.flashBtn));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(button(R.id.flashBtn).isActive() && button(R.id.flashBtnRight).isActive());
        AppDriver.tap(button(R.id.flashBtnRight));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertFalse(button(R.id.flashBtn).isActive() || button(R.id.flashBtnRight).isActive());
    }

    @Test
    public void zoomButtonShowsHolderAndSliderZoomsCamera() throws Exception {
        activity = AppDriver.startMain(0).get();
        assertEquals(View.GONE, activity.findViewById(R.id.zoomBtn).getVisibility());
        Camera camera = zoomCamera(30);
        View holder = activity.findViewById(R.id.zoomHolder);
        AppDriver.tap(button(R.id.zoomBtn));
        assertEquals(View.VISIBLE, holder.getVisibility());
        assertTrue(button(R.id.zoomBtn).isActive() && button(R.id.zoomBtnRight).isActive());
        ((SeekBar) activity.findViewById(R.id.zoom)).setProgress(12);
        assertEquals(12, camera.getParameters().getZoom());
        // The right-bar zoom button closes the holder (INVISIBLE, not GONE) and clears the active
        // state.
        AppDriver.tap(button(R.id.zoomBtnRight));
        assertEquals(View.INVISIBLE, holder.getVisibility());
        assertFalse(button(R.id.zoomBtn).isActive());
    }

    @Test
    public void plusAndMinusMoveAQuarterCappedAtTheEnds() throws Exception {
        activity = AppDriver.startMain(0).get();
        Camera camera = zoomCamera(30);
        // Each plus adds a quarter of the maximum, 30 / 4 = 7 in integer division: 7, 14, 21, 28,
        // then 35 is capped at 30 and stays there.
        int[] up = {7, 14, 21, 28, 30, 30};
        for (int expected : up) {
            activity.findViewById(R.id.plusBtn).performClick();
            assertEquals(expected, camera.getParameters().getZoom());
        }
        // Minus steps down by the same 7 from 30: 23, 16, 9, 2, then -5 is capped at 0.
        int[] down = {23, 16, 9, 2, 0, 0};
        for (int expected : down) {
            activity.findViewById(R.id.minusBtn).performClick();
            assertEquals(expected, camera.getParameters().getZoom());
        }
    }

    @Test
    public void tapOnPreviewOrGrayBarsAsksForFocus() throws Exception {
        activity = AppDriver.startMain(0).get();
        Camera camera = AppDriver.camera(activity);
        // The preview, the tap-to-focus view and the right and bottom gray bars must each start a
        // focus request.
        View[] targets = {activity.getCameraPreview(), activity.findViewById(R.id.tapToFocus),
                activity.findViewById(R.id.rightGrayBar), activity.findViewById(R.id.bottomGrayBar)};
        for (View target : targets) {
            AppDriver.tap(target);
            assertTrue(shadowOf(camera).hasRequestedAutoFocus());
            // The pending focus is completed with success before the next target is tapped.
            shadowOf(camera).invokeAutoFocusCallback(true, camera);
        }
    }

    @Test
    public void toolsMenuOpensAndCloses() throws Exception {
        activity = AppDriver.startMain(0).get();
        // The tools button toggles the menu between VISIBLE and GONE and shows the same state as
        // its active flag.
        AppDriver.tap(button(R.id.toolsBtn));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolsMenu).getVisibility());
        assertTrue(button(R.id.toolsBtn).isActive());
        AppDriver.tap(button(R.id.toolsBtn));
        assertEquals(View.GONE, activity.findViewById(R.id.toolsMenu).getVisibility());
        assertFalse(button(R.id.toolsBtn).isActive());
    }

    @Test
    public void orientationLockMenuItemLocksAndUnlocks() throws Exception {
        activity = AppDriver.startMain(0).get();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        MenuItem lock = toolbar.getMenu().findItem(R.id.lockOrientationBtn);
        // Runs the toolbar item as a menu press would. The first press locks to portrait with the
        // locked icon, and the second returns to SENSOR with the unlocked icon.
        toolbar.getMenu().performIdentifierAction(R.id.lockOrientationBtn, 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // getCreatedFromResId tells which drawable resource the icon was made from.
        assertEquals(R.drawable.orientation_locked_button, shadowOf(lock.getIcon()).getCreatedFromResId());
        toolbar.getMenu().performIdentifierAction(R.id.lockOrientationBtn, 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        assertEquals(R.drawable.orientation_unlocked_button, shadowOf(lock.getIcon()).getCreatedFromResId());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeDeviceHeldNormallyLocksToLandscape() throws Exception {
        activity = AppDriver.startMain(0).get();
        // In a landscape configuration with the display at ROTATION_0, locking asks for LANDSCAPE
        // rather than portrait.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.lockOrientationBtn, 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // The second press unlocks again, so the check below shows photo mode setting the lock by
        // itself.
        toolbar.getMenu().performIdentifierAction(R.id.lockOrientationBtn, 0);
        // Photo mode locks the orientation too.
        AppDriver.tap(activity.findViewById(R.id.cameraBtn));
        assertTrue(activity.getCameraPreview().isPhotoTranslationVisible());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void orientationSensorIsReleasedWhenTheAppCloses() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is added before the activity starts. Starting registers exactly one
        // sensor listener, and pause, stop and destroy take it away.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<MainActivity> controller = AppDriver.startMain(0);
        assertEquals(1, shadowOf(sensors).getListeners().size());
        controller.pause().stop().destroy();
        assertEquals(0, shadowOf(sensors).getListeners().size());
    }
}

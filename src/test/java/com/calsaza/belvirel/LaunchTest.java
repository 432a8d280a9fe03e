/*
 * Launches the splash screen and follows the intent it starts. launch() checks the logo and the
 * timing: nothing is started after one second of looper time, and the next screen has started by
 * two seconds. It also checks that the splash finishes itself. On the first launch the next screen
 * is the onboarding and the initialLoad flag is stored as false. With a camera registered and a
 * stored language index, the later launch goes to MainActivity, which is built from that same
 * intent and shows the translate page.
 */
package com.calsaza.belvirel;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private static Intent launch() {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The logo is the first child of the layout set as the content view.
        ViewGroup screen = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(R.drawable.belvirel_logo, shadowOf(((ImageView) screen.getChildAt(0)).getDrawable()).getCreatedFromResId());
        // Each call advances the main looper's clock by one second.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Neither Back from the next screen nor leaving the onboarding returns to the splash.
        assertTrue(splash.isFinishing());
        return next;
    }

    @Test
    public void firstLaunchOpensOnboardingLaterLaunchesTheTranslatePage() {
        assertEquals("com.calsaza.belvirel.views.fragments.OnboardingFragment", launch().getComponent().getClassName());
        // The first launch has written initialLoad as false, so the next launch skips the
        // onboarding.
        assertFalse(AppDriver.prefs().getBoolean("initialLoad", true));
        // Registers camera 0 and stores language index 0 before the second launch.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        AppDriver.prefs().edit().putInt("lastUsedLangIndex", 0).commit();
        Intent next = launch();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Builds the activity from the splash's own intent, as the system would start it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        AppDriver.idle();
        assertTrue(main.findViewById(R.id.mainCameraFrame).isShown());
        assertTrue(main.findViewById(R.id.actionbarTitle).isShown());
        assertNull(main.findViewById(R.id.fragmentLayout));
    }
}

package com.calsaza.belvirel;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calsaza.belvirel.views.fragments.OnboardingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void firstLaunchOpensOnboardingLaterLaunchOpensTranslatePage() {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        ImageView logo = (ImageView) ((ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(R.drawable.belvirel_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(OnboardingFragment.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AppDriver.prefs().getBoolean("initialLoad", true));

        Camera.CameraInfo back = new Camera.CameraInfo();
        ShadowCamera.addCameraInfo(0, back);
        AppDriver.prefs().edit().putInt("lastUsedLangIndex", 0).commit();
        splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        AppDriver.idle();
        assertTrue(main.findViewById(R.id.mainCameraFrame).isShown());
        assertNull(main.findViewById(R.id.fragmentLayout));
        assertEquals(View.VISIBLE, main.findViewById(R.id.actionbarTitle).getVisibility());
    }
}

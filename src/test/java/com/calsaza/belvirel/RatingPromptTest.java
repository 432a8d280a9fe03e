/*
 * Drives AppRater through its launch count and first-launch date in the "apprater" preferences,
 * covering the three prompt buttons. Later restarts the count, rate opens the store page and stops
 * further prompts, and no thanks stops them without opening anything. launches() seeds both
 * counters, and choose() clicks a button and then clears Robolectric's latest-dialog record, so
 * each later null check sees only new prompts.
 */
package com.calsaza.belvirel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.calsaza.belvirel.util.AppRater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {

    @Test
    public void seventhLaunchAfterThreeDaysAsksForARating() {
        launches(6, 2); // the seventh launch, but two days in: no prompt
        MainActivity activity = AppDriver.startMain(0).get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Six stored launches and a first launch four days ago: this call is the seventh launch
        // past the three-day minimum, so the dialog shows.
        launches(6, 4);
        AppRater.appLaunched(activity);
        assertEquals("Rate this app", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        choose(AlertDialog.BUTTON_NEUTRAL); // remind me later: launches counted afresh
        assertEquals(0, prefs().getLong("launch_count", -1));
        launches(6, 4);
        AppRater.appLaunched(activity);
        choose(AlertDialog.BUTTON_POSITIVE); // rate: the store page opens
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.calsaza.belvirel", store.getDataString());
        AppRater.appLaunched(activity); // never asked again
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Clearing the preferences undoes the never-ask state the rate choice left, so the
        // no-thanks path starts over.
        prefs().edit().clear().commit();
        launches(6, 4);
        AppRater.appLaunched(activity);
        choose(AlertDialog.BUTTON_NEGATIVE); // no thanks: never asked again, no store page
        AppRater.appLaunched(activity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static void launches(long count, int daysSinceFirst) {
        // 86400000 ms is one day, and the L keeps days * day in long arithmetic; four days back is
        // 345600000 ms before now.
        prefs().edit().putLong("launch_count", count)
                .putLong("date_firstlaunch", System.currentTimeMillis() - daysSinceFirst * 86400000L).commit();
    }

    private static void choose(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        AppDriver.idle();
        // Without this reset, the dismissed dialog would still count as the latest one and break
        // the null checks.
        ShadowAlertDialog.reset();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE);
    }
}

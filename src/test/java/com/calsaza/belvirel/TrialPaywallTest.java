/*
 * Tests the trial's limits: a daily translation count that resets after 24 hours, five minutes of
 * app time summed across sessions, and tester and promo time that move the subscription expiry.
 * Each test seeds the purchase preferences through start() and launches MainActivity. It then
 * drives InventoryManager directly, or through live frames and buttons, and checks stored values,
 * shown texts and the list of dialogs Robolectric has shown.
 */
package com.calsaza.belvirel;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.belvirel.core.api.ProcessingModeEnum.SINGLE_LINE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;
import static org.robolectric.shadows.ShadowDialog.getShownDialogs;

@RunWith(RobolectricTestRunner.class)
public class TrialPaywallTest {
    /**
     * Milliseconds in an hour and a day, matching the millisecond timestamps stored in the
     * preferences.
     */
    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;

    @Test
    public void lastFreeTranslationThenPaywall() throws Exception {
        // One translation left on the day and no app time spent.
        MainActivity activity = start(1, 0f).get();
        InventoryManager invMgr = UpgradePageTest.invMgr(activity);
        AppDriver.deliver(activity, AppDriver.frame(activity, 2));
        assertEquals("Exit", text(activity.findViewById(R.id.translationText)));
        // Polls at most 300 times at 10 ms, about three seconds, because the charge lands on
        // another thread; the check below fails if it never arrives.
        for (int i = 0; i < 300 && invMgr.getNumFreeTranslationsRemaining() > 0; i++) {
            Thread.sleep(10); // charged on the preview's deduction thread
        }
        assertEquals(0, invMgr.getNumFreeTranslationsRemaining());
        // at 0 within the first five minutes: still translating, the camera button opens photo mode
        AppDriver.deliver(activity, AppDriver.frame(activity, 3));
        assertEquals("Train station", text(activity.findViewById(R.id.translationText)));
        AppDriver.tap(activity.findViewById(R.id.cameraBtn));
        assertTrue(activity.getCameraPreview().isPhotoTranslationVisible());
        assertEquals(0, getShownDialogs().size());
        // past five minutes: the library button goes back to live mode, the upgrade prompt shows
        AppDriver.prefs().edit().putFloat("cumulativeAppTime", 301f).commit();
        AppDriver.tap(activity.findViewById(R.id.libraryBtn));
        assertFalse(activity.getCameraPreview().isPhotoTranslationVisible());
        Dialog prompt = getLatestDialog();
        // The prompt's title carries the day's count, here 0.
        assertEquals("0 free translations left today", text(prompt.findViewById(R.id.translationPopupTitleText)));
        prompt.findViewById(R.id.keepTrialVersion).performClick();
        assertFalse(prompt.isShowing());
        // once per session; the trial-expired text replaces the results
        AppDriver.deliver(activity, AppDriver.frame(activity, 4));
        // After the prompt is dismissed, live frames show the trial-expired text and hide the
        // translation view.
        assertEquals(activity.getString(R.string.trial_expired), text(activity.findViewById(R.id.defaultTextView)));
        assertEquals(View.GONE, activity.findViewById(R.id.translationView).getVisibility());
        // Still the first prompt's two dialogs: frame 4 raises no second prompt in this session.
        assertEquals(2, getShownDialogs().size());
        // the camera button shows the prompt instead of photo mode; Upgrade and Earn open their pages
        ListView drawer = (ListView) activity.findViewById(R.id.drawerList);
        AppDriver.tap(activity.findViewById(R.id.cameraBtn));
        assertFalse(activity.getCameraPreview().isPhotoTranslationVisible());
        AppDriver.tap(getLatestDialog().findViewById(R.id.upgradeTranslationPopup));
        // Upgrade selects drawer item 1 and Earn selects item 6; item 0 is selected in between
        // before the camera button is tapped again.
        assertEquals(1, drawer.getCheckedItemPosition());
        drawer.performItemClick(null, 0, 0);
        AppDriver.tap(activity.findViewById(R.id.cameraBtn));
        AppDriver.tap(getLatestDialog().findViewById(R.id.earnFreeTranslations));
        assertEquals(6, drawer.getCheckedItemPosition());
    }

    @Test
    public void dailyCountResetsAfter24Hours() throws Exception {
        // A reset stamped 25 hours ago is kept by start(), so the 24-hour reset applies on launch.
        purchases().edit().putLong("timestampTrialReset", System.currentTimeMillis() - 25 * HOUR).commit();
        InventoryManager invMgr = UpgradePageTest.invMgr(start(0, 0f).get());
        // The new day starts at 10, and that value is written back to the preferences.
        assertEquals(10, invMgr.getNumFreeTranslationsRemaining());
        assertEquals(10, purchases().getInt("numDailyTranslationsRemaining", -1));
        purchases().edit().putLong("timestampTrialReset", System.currentTimeMillis() - 23 * HOUR)
                .putInt("numDailyTranslationsRemaining", 3).commit();
        // 23 hours is inside the day, so the check keeps the stored 3.
        invMgr.checkAndResetTrialTimestamp();
        assertEquals(3, invMgr.getNumFreeTranslationsRemaining());
    }

    @Test
    public void fiveMinutesOfAppTimeAddUpAcrossSessions() throws Exception {
        // 240 seconds, four minutes, already spent in earlier sessions.
        ActivityController<MainActivity> controller = start(0, 240f);
        InventoryManager invMgr = UpgradePageTest.invMgr(controller.get());
        assertTrue(invMgr.isTranslationAllowed());
        Field opened = MainActivity.class.getDeclaredField("timeOfAppOpen");
        opened.setAccessible(true);
        opened.setLong(controller.get(), System.currentTimeMillis() - 2 * 60000L); // 4 + 2 minutes
        // 4 + 2 = 6 minutes is past five, so translation is refused; the repeated call must not
        // raise a second prompt.
        assertFalse(invMgr.isTranslationAllowed());
        assertFalse(invMgr.isTranslationAllowed());
        assertEquals(2, getShownDialogs().size()); // one prompt: its dim layer and its content
        controller.pause().stop();
        // Stopping adds this session's time to the stored total: 240 s plus at least 120 s gives
        // at least 360.
        assertTrue(AppDriver.prefs().getFloat("cumulativeAppTime", 0f) >= 360f);
        controller.start();
        AppDriver.idle();
        // The first refusal in the new session prompts again, adding two more shown dialogs.
        assertFalse(invMgr.isTranslationAllowed()); // the next session prompts again
        assertEquals(4, getShownDialogs().size());
    }

    @Test
    public void testerAndPromoTimeMoveTheExpiry() throws Exception {
        // 301 seconds means the free five minutes are already used.
        MainActivity activity = start(0, 301f).get();
        InventoryManager invMgr = UpgradePageTest.invMgr(activity);
        ((ListView) activity.findViewById(R.id.drawerList)).performItemClick(null, 1, 1);
        // The upgrade page is open from drawer item 1. The times just before and after registering
        // bound the 3-day tester end.
        long before = System.currentTimeMillis();
        invMgr.registerAsBetaTester();
        long testerEnd = purchases().getLong("timestampExpiration", 0);
        assertTrue(testerEnd >= before + 3 * DAY && testerEnd <= System.currentTimeMillis() + 3 * DAY);
        assertTrue(invMgr.isTranslationAllowed());
        invMgr.addPromoTime(5);
        AppDriver.idle();
        // Promo days extend the current expiry: tester end + 5 days, which the page shows as 3 + 5
        // = 8 days.
        assertEquals(testerEnd + 5 * DAY, purchases().getLong("timestampExpiration", 0));
        assertEquals(Arrays.asList("Installed", "8 Days Unlimited", "Expires on " + purchases().getString("datetimeExpiration", "?")),
                UpgradePageTest.texts(activity.findViewById(R.id.fragmentContent)).subList(0, 3));
        // tester time ends: the next charged translation finds it, the promo's end becomes the expiry
        purchases().edit().putLong("betaTesterTimestampExpiration", System.currentTimeMillis() - 1).commit();
        // A tester end set 1 ms in the past is noticed only when a translation is charged.
        invMgr.deductFreeTranslation(SINGLE_LINE, "CHtoEN", "portrait");
        assertTrue(purchases().getBoolean("expiredBetaTester", false));
        // With tester time over, the expiry falls back to the promo's end, and translating stays
        // allowed without a prompt.
        assertEquals(purchases().getLong("promoTimestampExpiration", -1), purchases().getLong("timestampExpiration", 0));
        assertTrue(invMgr.isTranslationAllowed());
        assertEquals(0, getShownDialogs().size());
        // promo time ends: no free time left, the subscription-expired prompt shows, then the paywall's
        purchases().edit().putLong("promoTimestampExpiration", System.currentTimeMillis() - 1).commit();
        // With the promo over too, no free time is left, so the expiry key is removed and
        // translation is refused.
        assertFalse(invMgr.isTranslationAllowed());
        assertFalse(purchases().contains("timestampExpiration"));
        // Index 1 is the content of the first prompt, after its dim layer at index 0; the latest
        // dialog is the paywall prompt.
        assertEquals("Free Time Ended", text(getShownDialogs().get(1).findViewById(R.id.translationPopupTitleText)));
        assertEquals("0 free translations left today", text(getLatestDialog().findViewById(R.id.translationPopupTitleText)));
    }

    @Test
    public void deductionCountsTranslationsAndCheckpoints() throws Exception {
        // A lifetime count of 4 means the next charge reaches 5.
        purchases().edit().putInt("lifetimeTranslationCount", 4).commit();
        InventoryManager invMgr = UpgradePageTest.invMgr(start(3, 0f).get());
        invMgr.deductFreeTranslation(SINGLE_LINE, "CHtoEN", "portrait");
        assertEquals(5, invMgr.getLifetimeTranslationCount());
        // The daily count seeded as 3 drops to 2.
        assertEquals(2, purchases().getInt("numDailyTranslationsRemaining", -1));
        invMgr.registerAsBetaTester(); // testers are counted but not charged
        // As a tester, the translation raises the lifetime count but leaves the daily count at 2.
        invMgr.deductFreeTranslation(SINGLE_LINE, "CHtoEN", "portrait");
        assertEquals(6, invMgr.getLifetimeTranslationCount());
        assertEquals(2, invMgr.getNumFreeTranslationsRemaining());
        // Seeding 9 makes the next charge reach 10.
        purchases().edit().putInt("lifetimeTranslationCount", 9).commit();
        invMgr.deductFreeTranslation(SINGLE_LINE, "CHtoEN", "portrait");
        List<String> checkpoints = new ArrayList<>();
        // Keeps only the checkpoint lines logged under the InventoryManager class name as tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(InventoryManager.class.getName())) {
            if (item.msg.startsWith("Translation Checkpoint")) {
                checkpoints.add(item.msg);
            }
        }
        // Counts 5 and 10 log a checkpoint and 6 logs none.
        assertEquals(Arrays.asList("Translation Checkpoint: 5", "Translation Checkpoint: 10"), checkpoints);
    }

    /** Starts the app on a trial day begun an hour ago (unless set), remaining left and appSeconds spent. */
    private static ActivityController<MainActivity> start(int remaining, float appSeconds) {
        // Seeds only when no reset time is stored, so a test's own timestamp and count win. For
        // example, dailyCountResetsAfter24Hours passes 0 but keeps its 25-hour stamp.
        if (!purchases().contains("timestampTrialReset")) {
            purchases().edit().putLong("timestampTrialReset", System.currentTimeMillis() - HOUR)
                    .putInt("numDailyTranslationsRemaining", remaining).commit();
        }
        // App time is written on every call, whatever the daily seeding did.
        AppDriver.prefs().edit().putFloat("cumulativeAppTime", appSeconds).commit();
        return AppDriver.startMain(0);
    }

    /** ImageTextButton clicks on touch, as a finger does; a plain view clicks on the same touches. */
    private static SharedPreferences purchases() {
        // Same preferences file the app keeps its trial, tester and promo state in.
        return RuntimeEnvironment.getApplication().getSharedPreferences("BelvirelPurchasePrefsFile", Context.MODE_PRIVATE);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}

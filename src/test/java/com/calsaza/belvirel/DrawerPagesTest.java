/*
 * Goes through the History, Favorites, Feedback, About and Guide pages of MainActivity's drawer,
 * at positions 3, 4, 5, 7 and 8. Translations come from frames with one line of glyphs delivered
 * through AppDriver. Charging runs off the main thread, so translate waits on the lifetime count
 * in the purchase prefs, which also shows whether a repeat is charged. List rows are built
 * straight from each list's adapter. Mails and links are read back as the activity intents the app
 * starts.
 */
package com.calsaza.belvirel;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's pages History, Favorites, Feedback, About and Guide. */
@RunWith(RobolectricTestRunner.class)
public class DrawerPagesTest {
    private static View row(MainActivity activity, int list, int position) {
        ListView view = (ListView) activity.findViewById(list);
        // Builds a new row from the adapter with no view to recycle, so it shows the adapter's
        // current data; returns null before the page has set an adapter.
        return view.getAdapter() == null ? null : view.getAdapter().getView(position, null, view);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Deductions run on the preview's own threads; waits for the lifetime count to reach count. */
    private static void translate(MainActivity activity, int glyphs, int count) throws Exception {
        // Polls for up to 50 × 20 ms = 1 s, then waits 50 ms more so that a late extra charge
        // would still fail the exact check.
        AppDriver.deliver(activity, AppDriver.frame(activity, glyphs));
        for (int i = 0; i < 50 && charged() < count; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(50);
        assertEquals(count, charged());
    }

    private static int charged() {
        // Mode 0 is MODE_PRIVATE, and a missing count reads as 0.
        return RuntimeEnvironment.getApplication().getSharedPreferences("BelvirelPurchasePrefsFile", 0).getInt("lifetimeTranslationCount", 0);
    }

    private static String mail() {
        // Mail goes out through a chooser; the mailto recipient, subject and body are in the data
        // of the intent it wraps.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString();
    }

    @Test
    public void historyListsTheLogStarsFavoritesAndKeepsTheLogOverARestart() throws Exception {
        ActivityController<MainActivity> controller = AppDriver.startMain(0);
        MainActivity activity = controller.get();
        // Two glyphs translate to Exit and three to Train station, and each is charged once.
        translate(activity, 2, 1);
        translate(activity, 3, 2);
        DrawerTest.pick(activity, 3);
        // The newest entry is row 0, so Train station comes before Exit.
        assertEquals("2 recent translations", text(activity.findViewById(R.id.mainView), R.id.xRecentTranslationsView));
        assertEquals("Train station", text(row(activity, R.id.historyListView, 0), R.id.historyTranslation));
        View exit = row(activity, R.id.historyListView, 1);
        assertEquals("出口 chūkǒu Exit", text(exit, R.id.historyText) + " " + text(exit, R.id.historyPinyin) + " " + text(exit, R.id.historyTranslation));
        // Exit is first starred, then unstarred, and each time the state must survive leaving the
        // page and opening History again.
        for (boolean favorite : new boolean[] {true, false}) {
            CheckBox star = (CheckBox) row(activity, R.id.historyListView, 1).findViewById(R.id.favoriteBtn);
            assertEquals(!favorite, star.isChecked());
            star.performClick();
            DrawerTest.pick(activity, 0);
            DrawerTest.pick(activity, 3);
            assertEquals(favorite, ((CheckBox) row(activity, R.id.historyListView, 1).findViewById(R.id.favoriteBtn)).isChecked());
        }
        // The log comes back from the prefs: Exit, already in it, is not charged again.
        controller.pause().stop().destroy();
        // After the restart, Exit is translated again but not charged, so the count stays 2; the
        // four-glyph line is charged as the third.
        activity = AppDriver.startMain(0).get();
        translate(activity, 2, 2);
        translate(activity, 4, 3);
        DrawerTest.pick(activity, 3);
        // All four entries are listed, the repeated Exit among them, with the Exit from before the
        // restart at the bottom.
        assertEquals("4 recent translations", text(activity.findViewById(R.id.mainView), R.id.xRecentTranslationsView));
        assertEquals("Exit", text(row(activity, R.id.historyListView, 3), R.id.historyTranslation));
    }

    @Test
    public void favoritesNewestFirstRemoveAndPlaceholder() throws Exception {
        MainActivity activity = AppDriver.startMain(0).get();
        // Three glyphs then two, so History row 0 is Exit and row 1 is Train station.
        translate(activity, 3, 1);
        translate(activity, 2, 2);
        DrawerTest.pick(activity, 4);
        assertTrue(activity.findViewById(R.id.noFavoritesView).isShown());
        DrawerTest.pick(activity, 3);
        // Train station is starred first and Exit second.
        row(activity, R.id.historyListView, 1).findViewById(R.id.favoriteBtn).performClick();
        row(activity, R.id.historyListView, 0).findViewById(R.id.favoriteBtn).performClick();
        // Each round leaves for Feedback and comes back to rebuild Favorites. Exit, the newest
        // favorite, comes first, then Train station once Exit is removed, then the placeholder
        // once both are gone.
        for (String shown : new String[] {"Exit", "Train station", null}) {
            DrawerTest.pick(activity, 5);
            DrawerTest.pick(activity, 4);
            View first = row(activity, R.id.favoritesListView, 0);
            assertEquals(shown == null, activity.findViewById(R.id.noFavoritesView).isShown());
            if (shown != null) {
                assertEquals(shown, text(first, R.id.historyTranslation));
                // Favorites rows hide the star and offer a remove button instead, which drops the
                // row from the list at once.
                assertFalse(first.findViewById(R.id.favoriteBtn).isShown());
                ListView list = (ListView) activity.findViewById(R.id.favoritesListView);
                int count = list.getCount();
                first.findViewById(R.id.removeFavBtn).performClick();
                assertEquals(count - 1, list.getCount());
            }
        }
    }

    @Test
    public void feedbackFaqAndMails() {
        MainActivity activity = AppDriver.startMain(0).get();
        DrawerTest.pick(activity, 5);
        // The FAQ dialog lists one text row per question-and-answer string, plus one extra row at
        // the end whose second child sends a mail with subject FAQ.
        activity.findViewById(R.id.faq_button).performClick();
        String[] faq = activity.getResources().getStringArray(R.array.faq_questions_answers);
        ViewGroup list = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.faqList);
        assertEquals(faq.length + 1, list.getChildCount());
        for (int i = 0; i < faq.length; i++) {
            assertEquals(faq[i], ((TextView) list.getChildAt(i)).getText().toString());
        }
        ((ViewGroup) list.getChildAt(faq.length)).getChildAt(1).performClick();
        assertEquals("mailto:?to=support@translator-app.example&subject=Android 3.00: FAQ", mail());
        // Pressed with a touch down and up rather than a click, the back button dismisses the
        // dialog.
        AppDriver.tap(ShadowDialog.getLatestDialog().findViewById(R.id.faqBackButton));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        activity.findViewById(R.id.bug_button).performClick();
        // The bug report body carries the app version and device details; only its start and the
        // version line are checked.
        String bug = mail();
        assertTrue(bug, bug.startsWith("mailto:?to=support@translator-app.example&subject=Android: Bug Report&body=Your message here:"));
        assertTrue(bug, bug.contains("Belvirel version: 3.00\nManufacturer: "));
        activity.findViewById(R.id.request_button).performClick();
        assertEquals("mailto:?to=feedback@translator-app.example&subject=Android 3.00: Requests"
                + "&body=Please describe the feature you would like to see.\n", mail());
    }

    @Test
    public void aboutShowsVersionWebsiteOnlineAndMail() {
        MainActivity activity = AppDriver.startMain(0).get();
        DrawerTest.pick(activity, 7);
        assertEquals("Version 3.00", text(activity.findViewById(R.id.mainView), R.id.versionText));
        activity.findViewById(R.id.websiteText).performClick();
        Intent site = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The website link opens as ACTION_VIEW on the site's address.
        assertEquals(Intent.ACTION_VIEW + " http://www.translator-app.example", site.getAction() + " " + site.getDataString());
        activity.findViewById(R.id.aboutEmailText).performClick();
        assertEquals("mailto:?to=support@translator-app.example&subject=Android 3.00: About Belvirel", mail());
        // Without a network, the website link starts nothing.
        shadowOf((ConnectivityManager) activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.websiteText).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void guideShowsThreePagesWithTheirFooters() {
        MainActivity activity = AppDriver.startMain(0).get();
        DrawerTest.pick(activity, 8);
        View page = activity.findViewById(R.id.fragmentLayout);
        ViewPager pager = (ViewPager) page.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        // Skip and Next are not shown on this page.
        assertFalse(page.findViewById(R.id.skip).isShown() || page.findViewById(R.id.next).isShown());
        int[] footers = {R.drawable.guide1_footer, R.drawable.guide2_footer, R.drawable.guide3_footer};
        // Pages are visited in the order 1, 2, then back to 0, and each must show footers[i]. The
        // idle lets the pager settle before the footer is read.
        for (int i : new int[] {1, 2, 0}) {
            pager.setCurrentItem(i);
            AppDriver.idle();
            assertTrue(page.findViewById(R.id.footer).isShown());
            assertEquals(footers[i], shadowOf(page.findViewById(R.id.footer).getBackground()).getCreatedFromResId());
        }
    }
}

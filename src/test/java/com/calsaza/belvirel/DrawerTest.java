/*
 * Drives MainActivity's navigation drawer the way a user would and checks which page each row
 * opens. The pick helper opens the drawer, clicks a row and then settles, and assertPage checks
 * the toolbar, the fragment layout, the checked row and each row's colour and icon. Some tests
 * seed the purchase preferences through purchases() before starting the activity, so the activity
 * reads those values when it starts. Other tests cover the torch across page changes, the tester
 * row's popups and the chain of Back presses that ends by finishing the activity.
 */
package com.calsaza.belvirel;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calsaza.belvirel.models.NavDrawerItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * Opens the drawer with animation off, so it is fully open once the looper has idled.
     */
    private static void openDrawer(MainActivity activity) {
        ((DrawerLayout) activity.findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START, false);
        AppDriver.idle();
    }

    /** Robolectric draws no frames: the frame a device draws next lets the drawer's slide end. */
    private static void settle(MainActivity activity) {
        AppDriver.idle();
        // The slide only ends when computeScroll runs. The idle before it runs the close that was
        // posted, and the idle after it runs what the closed drawer posts.
        activity.findViewById(R.id.drawerLayout).computeScroll();
        AppDriver.idle();
    }

    private static void back(MainActivity activity) {
        // Settling after Back lets a drawer closing because of Back finish its slide before the
        // next assertion checks isDrawerOpen.
        activity.onBackPressed();
        settle(activity);
    }

    /** Opens the drawer and picks the row at position, as the user does. */
    static void pick(MainActivity activity, int position) {
        openDrawer(activity);
        // Clicks through the ListView's item listener, as a tap on that row would.
        shadowOf((ListView) activity.findViewById(R.id.drawerList)).performItemClick(position);
        settle(activity);
    }

    /** The page with this toolbar title (null: the translate page) shows, its drawer row highlighted. */
    private static void assertPage(MainActivity activity, String title, int row) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        TextView text = (TextView) activity.findViewById(R.id.toolbarText);
        // A null title means the translate page: the globe and orientation-lock items and the
        // action-bar title show, and the fragment layout is absent.
        assertEquals(title == null, menu.findItem(R.id.globeButton).isVisible());
        assertEquals(title == null, menu.findItem(R.id.lockOrientationBtn).isVisible());
        assertEquals(title == null, activity.findViewById(R.id.actionbarTitle).isShown());
        assertEquals(title == null, activity.findViewById(R.id.fragmentLayout) == null);
        // With a null title this side is false even if the text view shows, because equals(null)
        // is false, so only page titles are checked here.
        assertEquals(title != null, text.isShown() && text.getText().toString().equals(title));
        ListView list = (ListView) activity.findViewById(R.id.drawerList);
        assertEquals(row, list.getCheckedItemPosition());
        // The rows the list shows: the page's row white with its active icon, the others orange.
        assertEquals(list.getCount(), list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            NavDrawerItem item = activity.getNavDrawerItems().get(i);
            TextView rowTitle = (TextView) list.getChildAt(i).findViewById(R.id.title);
            ImageView icon = (ImageView) list.getChildAt(i).findViewById(R.id.icon);
            assertEquals(i == row ? Color.WHITE : activity.getResources().getColor(R.color.orange), rowTitle.getCurrentTextColor());
            // Compares the resource id each row's icon drawable was created from.
            assertEquals(i == row ? item.getActiveIcon() : item.getIcon(), shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawerLayout)).isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void eachItemOpensItsPage() {
        MainActivity activity = AppDriver.startMain(0).get();
        // Index 0 is the starting state. Index i picks row i % 9, so i = 9 picks row 0 and returns
        // to the translate page. For i = 2, row 2 opens the Upgrade page but row 1 stays checked,
        // which is why rows[2] is 1.
        String[] titles = {null, "Upgrade", "Upgrade", "History", "Favorites", "Feedback", "Tester Survey", "About", "Guide", null};
        int[] rows = {0, 1, 1, 3, 4, 5, 6, 7, 8, 0};
        assertPage(activity, null, 0);
        for (int i = 1; i < titles.length; i++) {
            pick(activity, i % 9);
            assertPage(activity, titles[i], rows[i]);
        }
        assertTrue(activity.getCameraPreview().isShown());
    }

    @Test
    public void torchLeftOnComesBackAfterVisitingTwoPages() {
        MainActivity activity = AppDriver.startMain(0).get();
        // Turns the torch on while the translate page shows.
        AppDriver.tap(activity.findViewById(R.id.flashBtn));
        pick(activity, 3);
        // Leaving the translate page turns the torch off.
        assertFalse(activity.getCameraPreview().isTorchOn());
        pick(activity, 4);
        pick(activity, 0);
        // Returning to the translate page turns the torch back on, even after passing through a
        // second page.
        assertTrue(activity.getCameraPreview().isTorchOn());
    }

    @Test
    public void promoItemOpensTranslatePageWhileUsingPromoTime() {
        // Sets the promo expiry 86400000 ms (one day) after now, so the promo is still running
        // when the activity starts.
        purchases().putLong("promoTimestampExpiration", System.currentTimeMillis() + 86400000L).commit();
        MainActivity activity = AppDriver.startMain(0).get();
        pick(activity, 3);
        // While the promo runs, row 2 opens the translate page instead of the Upgrade page it
        // opens in eachItemOpensItsPage.
        pick(activity, 2);
        assertPage(activity, null, 0);
    }

    @Test
    public void testerItemShowsPopupsAndKeepsThePageWhenTesterOptedOutOrOffline() {
        purchases().putBoolean("betaTester", true).commit();
        MainActivity activity = AppDriver.startMain(0).get();
        NavDrawerItem item = activity.getNavDrawerItems().get(6);
        pick(activity, 3);
        // For a tester, row 6 shows an opt-out popup and leaves the History page in place.
        pick(activity, 6);
        assertPage(activity, "History", 3);
        Dialog popup = ShadowDialog.getLatestDialog();
        // Answering yes closes the popup and retitles row 6.
        popup.findViewById(R.id.testerOptOutPopupYes).performClick();
        assertFalse(popup.isShowing());
        assertEquals("Become a Tester", item.getTitle());
        // After opting out, the same row shows the ended popup instead.
        pick(activity, 6);
        assertPage(activity, "History", 3);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.testerEndedPopupOk));
        // With no active network, row 6 shows the no-internet popup instead.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        pick(activity, 6);
        assertPage(activity, "History", 3);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.noInternetPopupOK));
    }

    @Test
    public void backClosesDrawerReturnsToTranslateResumesFrozenViewLeavesPhotoMode() throws Exception {
        MainActivity activity = AppDriver.startMain(0).get();
        AppDriver.deliver(activity, AppDriver.frame(activity, 2));
        View action = activity.findViewById(R.id.translationActionBtn);
        // Pausing freezes the result and brings up the action button.
        AppDriver.tap(activity.findViewById(R.id.pauseBtn));
        assertTrue(action.isShown());
        pick(activity, 4);
        openDrawer(activity);
        // With the drawer open, Back only closes it and Favorites stays.
        back(activity);
        assertPage(activity, "Favorites", 4);
        back(activity);
        assertPage(activity, null, 0);
        assertTrue(action.isShown());
        // On the translate page with a frozen result, Back resumes the live view, which hides the
        // action button.
        back(activity);
        assertFalse(action.isShown());

        AppDriver.tap(activity.findViewById(R.id.cameraBtn));
        assertTrue(activity.getCameraPreview().isPhotoTranslationVisible());
        pick(activity, 4);
        // Back from a page opened in photo mode returns to photo mode.
        back(activity);
        assertTrue(activity.getCameraPreview().isPhotoTranslationVisible());
        back(activity);
        assertFalse(activity.getCameraPreview().isPhotoTranslationVisible());
        assertFalse(activity.isFinishing());
        // Only when no drawer, page, frozen result or photo mode is left does Back finish the
        // activity.
        back(activity);
        assertTrue(activity.isFinishing());
    }

    private static SharedPreferences.Editor purchases() {
        // Returns the editor uncommitted. Callers must commit before startMain for the activity to
        // see the value.
        return RuntimeEnvironment.getApplication().getSharedPreferences("BelvirelPurchasePrefsFile", 0).edit();
    }
}

/*
 * Checks the language picker and its link to the engine and the toolbar. On a first start the
 * picker opens by itself and cannot be cancelled. Picking a row sets the camera preview's language
 * and the globe icon and keeps the choice. After the activity is rebuilt, the choice is restored
 * without a new picker, and the globe item reopens a cancelable picker with that row checked.
 */
package com.calsaza.belvirel;

import android.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.belvirel.core.api.LanguageCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    /**
     * The globe icon is matched by the resource id its drawable was created from.
     */
    private static void assertLanguage(MainActivity activity, LanguageCode code, int icon) {
        assertEquals(code, activity.getCameraPreview().getLanguage());
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertEquals(icon, shadowOf(menu.findItem(R.id.globeButton).getIcon()).getCreatedFromResId());
    }

    @Test
    public void pickerOnFirstStartSetsEngineIconAndStoredIndexGlobeReopensIt() {
        ActivityController<MainActivity> controller = AppDriver.startMain(-1);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(picker.isShowing());
        assertFalse(shadowOf(picker).isCancelable());
        assertEquals(3, picker.getListView().getCount());
        // Row 1 of the three is JPtoEN.
        shadowOf(picker).clickOnItem(1);
        AppDriver.idle();
        assertFalse(picker.isShowing());
        assertLanguage(controller.get(), LanguageCode.JPtoEN, R.drawable.lang_jp);

        controller.pause().stop().destroy();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppDriver.idle();
        // No new alert dialog has been shown since the first one, so the rebuilt activity did not
        // ask again.
        assertSame(picker, ShadowAlertDialog.getLatestAlertDialog());
        assertLanguage(activity, LanguageCode.JPtoEN, R.drawable.lang_jp);
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.globeButton, 0);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again.isShowing());
        assertTrue(shadowOf(again).isCancelable());
        // The globe picker checks the stored row, 1.
        assertEquals(1, again.getListView().getCheckedItemPosition());
    }
}

package com.calsaza.belvirel;

import android.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.belvirel.core.api.LanguageCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    @Test
    public void pickerOnFirstStartSwitchesEngineIconAndStoredIndex() {
        ActivityController<MainActivity> controller = AppDriver.startMain(-1);
        MainActivity activity = controller.get();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(picker.isShowing());
        assertFalse(shadowOf(picker).isCancelable());
        assertEquals(3, picker.getListView().getCount());
        shadowOf(picker).clickOnItem(1);
        AppDriver.idle();
        assertFalse(picker.isShowing());
        assertEquals(LanguageCode.JPtoEN, activity.getCameraPreview().getLanguage());
        assertEquals(R.drawable.lang_jp, shadowOf(globe(activity).getIcon()).getCreatedFromResId());

        controller.pause().stop().destroy();
        assertEquals(1, AppDriver.prefs().getInt("lastUsedLangIndex", -1));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppDriver.idle();
        assertSame(picker, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(LanguageCode.JPtoEN, activity.getCameraPreview().getLanguage());
        assertEquals(R.drawable.lang_jp, shadowOf(globe(activity).getIcon()).getCreatedFromResId());

        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.globeButton, 0);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again.isShowing());
        assertTrue(shadowOf(again).isCancelable());
        assertEquals(1, again.getListView().getCheckedItemPosition());
    }

    private static MenuItem globe(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.globeButton);
    }
}

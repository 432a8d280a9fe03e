package com.calsaza.belvirel;

import android.graphics.Color;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /** Opens the drawer and picks the item at position from its list, as the user does. */
    static void pick(MainActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.drawerList);
        ((DrawerLayout) activity.findViewById(R.id.drawerLayout)).openDrawer(list);
        AppDriver.idle();
        shadowOf(list).performItemClick(position);
        AppDriver.idle();
    }

    /** The page shown: its toolbar title, globe and lock visibility, highlighted row. */
    static void assertPage(MainActivity activity, String title, int highlighted) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        TextView titleText = (TextView) activity.findViewById(R.id.toolbarText);
        boolean translate = title == null;
        assertEquals(translate, toolbar.getMenu().findItem(R.id.globeButton).isVisible());
        assertEquals(translate, toolbar.getMenu().findItem(R.id.lockOrientationBtn).isVisible());
        assertEquals(translate ? View.VISIBLE : View.INVISIBLE, activity.findViewById(R.id.actionbarTitle).getVisibility());
        if (translate) {
            assertNull(activity.findViewById(R.id.fragmentLayout));
            assertEquals(View.GONE, titleText.getVisibility());
        } else {
            assertNotNull(activity.findViewById(R.id.mainView).findViewById(R.id.fragmentLayout));
            assertEquals(title, titleText.getText().toString());
            assertEquals(View.VISIBLE, titleText.getVisibility());
        }
        ListView list = (ListView) activity.findViewById(R.id.drawerList);
        assertEquals(highlighted, list.getCheckedItemPosition());
        for (int i = 0; i < list.getCount(); i++) {
            TextView row = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title);
            assertEquals(i == highlighted, row.getCurrentTextColor() == Color.WHITE);
        }
        assertEquals(false, ((DrawerLayout) activity.findViewById(R.id.drawerLayout)).isDrawerOpen(list));
    }

    @Test
    public void eachItemOpensItsPage() {
        MainActivity activity = AppDriver.startMain(0).get();
        assertPage(activity, null, 0);
        String[] titles = {null, "Upgrade", "Upgrade", "History", "Favorites", "Feedback", "Tester Survey", "About", "Guide"};
        int[] highlighted = {0, 1, 1, 3, 4, 5, 6, 7, 8};
        for (int i = 1; i < 9; i++) {
            pick(activity, i);
            assertPage(activity, titles[i], highlighted[i]);
        }
        pick(activity, 0);
        assertPage(activity, null, 0);
        assertEquals(View.VISIBLE, activity.getCameraPreview().getVisibility());
    }
}

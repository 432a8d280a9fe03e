/*
 * Checks the upgrade page of MainActivity under Robolectric. It opens drawer item 1, compares the
 * visible texts with the unpaid layout, presses Buy and checks that the button gives way to its
 * sibling. It then feeds a successful purchase straight into the inventory manager's listener.
 * texts() flattens the visible TextViews depth-first for these comparisons, and invMgr() reaches
 * the listener by reading MainActivity's invMgr field through reflection.
 */
package com.calsaza.belvirel;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UpgradePageTest {
    /**
     * Compared by equals with texts(), so the order counts and any extra or missing visible text
     * fails the test.
     */
    private static final List<String> UNPAID_PAGE = Arrays.asList("Installed", "Trial Version",
            "10 free translations per day", "Upgrade", "Unlimited Translations",
            "Unlimited Chinese to English visual translations", "Buy Now", "$4.99");

    @Test
    public void upgradePageSellsTheItemAndBuyEndsUnpaid() throws Exception {
        MainActivity activity = AppDriver.startMain(0).get();
        ((ListView) activity.findViewById(R.id.drawerList)).performItemClick(null, 1, 1);
        AppDriver.idle();
        View page = activity.findViewById(R.id.fragmentContent);
        assertEquals(UNPAID_PAGE, texts(page));

        // Buy (id 0 = the item): the button gives way to the waiting line while the purchase flow runs
        View buyButton = page.findViewById(0);
        buyButton.performClick();
        assertEquals(View.GONE, buyButton.getVisibility());
        // The waiting line is taken to be the second child of the button's parent, so reordering
        // that layout breaks this check.
        assertEquals(View.VISIBLE, ((ViewGroup) buyButton.getParent()).getChildAt(1).getVisibility());
        // the store answers unpaid; refresh-inventory rebuilds the page with the Buy button again
        AppDriver.idle();
        // Looked up again rather than reusing page, since the rebuilt page need not be the same
        // view object.
        assertEquals(UNPAID_PAGE, texts(activity.findViewById(R.id.fragmentContent)));

        // the store answers a purchase (set here by the test): the item is installed, e-mail asked once
        invMgr(activity).purchaseFinishedListener.onIabPurchaseFinished(new IabResult(
                IabHelper.BILLING_RESPONSE_RESULT_OK, "paid by the test"), new Purchase("ch_to_en_visual_unlimited_0001"));
        AppDriver.idle();
        assertEquals(Arrays.asList("Installed", "Unlimited Translations", "Unlimited Chinese to English visual translations",
                "Upgrade", "You already have every upgrade."), texts(activity.findViewById(R.id.fragmentContent)));
        // Robolectric keeps the last shown dialog, so the e-mail prompt must be the newest one.
        Dialog emailPrompt = ShadowDialog.getLatestDialog();
        assertTrue(emailPrompt.isShowing());
        assertEquals("Stay in Touch", ((TextView) emailPrompt.findViewById(R.id.testerEmailPopupTitle)).getText().toString());
    }

    static InventoryManager invMgr(MainActivity activity) throws Exception {
        // Found by name, so renaming the field makes this throw NoSuchFieldException;
        // setAccessible lets the test read it whatever its access.
        Field field = MainActivity.class.getDeclaredField("invMgr");
        field.setAccessible(true);
        return (InventoryManager) field.get(activity);
    }

    /** The texts of the visible text views under view, in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        // Checking visibility in the loop condition stops the walk at a hidden group: a GONE
        // layout holding two visible TextViews adds nothing.
        for (int i = 0; view.getVisibility() == View.VISIBLE && view instanceof ViewGroup
                && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}

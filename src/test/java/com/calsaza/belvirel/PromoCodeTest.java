/*
 * Tests promo-code entry through drawer item 2 against loopback servers that record requests and
 * activations. The servers are started and reset before each test and stopped after it.
 * enterCode() fills in the prompt and returns whichever dialog is latest after idling, so each
 * check reads the outcome dialog. The second test calls InventoryManager directly to check that
 * promo days stack on top of tester days.
 */
package com.calsaza.belvirel;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.LoopbackServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PromoCodeTest {
    private LoopbackServers servers;

    @Before
    public void startServers() throws Exception {
        servers = LoopbackServers.start();
        // Reset clears requests and activations recorded by an earlier test, so counts and index 0
        // below start from nothing.
        servers.reset();
    }

    @After
    public void stopServers() {
        LoopbackServers.stop();
    }

    @Test
    public void promoCodePromptActivatesCodesFromTheServer() throws Exception {
        MainActivity activity = AppDriver.startMain(0).get();
        SharedPreferences purchases = activity.getSharedPreferences("BelvirelPurchasePrefsFile", Context.MODE_PRIVATE);

        assertEquals("Invalid Promo Code", title(enterCode(activity, "nosuch")));
        // The code typed in lower case reaches the server in upper case.
        assertEquals("NOSUCH", servers.promoRequests().get(0).get("code_name"));
        // With the servers down, the same prompt shows the server-error popup instead of a
        // verdict; the servers are started again before the valid code.
        LoopbackServers.stop();
        assertNotNull(enterCode(activity, "solo14").findViewById(R.id.serverErrorOkButton));
        LoopbackServers.start();

        enterCode(activity, "solo14");
        // Exactly one activation is recorded for the code.
        assertEquals(1, servers.promoActivations("SOLO14"));
        assertEquals("14 Days Unlimited", text(activity, R.id.installedTitle));
        assertTrue(text(activity, R.id.installedDescription).startsWith("Expires on "));
        // with promo time running, item 2 goes to the translate page
        pick(activity, 2);
        // An absent fragmentLayout means drawer item 2 now leads to the translate page instead of
        // the promo prompt.
        assertNull(activity.findViewById(R.id.fragmentLayout));

        // the promo time ends; the same code again is refused on the device without asking the server
        purchases.edit().putLong("promoTimestampExpiration", 1).commit();
        // A promo end 1 ms after the epoch is long past. The request count taken here must not
        // grow, since the mixed-case "Solo14" is refused from the codes this device already used.
        int asked = servers.promoRequests().size();
        assertEquals("Code Already Used", title(enterCode(activity, "Solo14")));
        assertEquals(asked, servers.promoRequests().size());

        // another device (no past codes) past the code's device limit
        AppDriver.prefs().edit().remove("past_promo_codes").commit();
        // Clearing past_promo_codes makes the device look new, so the server is asked and refuses
        // on its device limit; no promo expiry is left stored.
        assertEquals("Device Limit Reached", title(enterCode(activity, "SOLO14")));
        assertFalse(purchases.contains("promoTimestampExpiration"));
    }

    @Test
    public void promoDaysAddOnTopOfTesterTime() {
        MainActivity activity = AppDriver.startMain(0).get();
        InventoryManager invMgr = new InventoryManager(activity);
        // Tester registration gives 3 days; adding 7 promo days shows as 3 + 7 = 10.
        invMgr.registerAsBetaTester();
        invMgr.addPromoTime(7);
        assertEquals("10 Days Unlimited", invMgr.getFreeTimeRemaining());
        assertTrue(invMgr.isUsingPromoTime());
    }

    private static void pick(MainActivity activity, int item) {
        ((ListView) activity.findViewById(R.id.drawerList)).performItemClick(null, item, item);
        // Idling lets the drawer's page change or prompt finish before the caller reads the
        // dialogs.
        AppDriver.idle();
    }

    /** Picks drawer item 2, types the code into the prompt and submits; returns the latest dialog then. */
    private static Dialog enterCode(MainActivity activity, String code) {
        pick(activity, 2);
        Dialog prompt = ShadowDialog.getLatestDialog();
        // The promo prompt reuses the tester email popup's views, which is why the tester IDs are
        // read here and in title().
        assertEquals("Enter Promo Code", ((TextView) prompt.findViewById(R.id.testerEmailPopupTitle)).getText().toString());
        ((EditText) prompt.findViewById(R.id.testerEmailPopupInput)).setText(code);
        prompt.findViewById(R.id.testerEmailPopupSubmit).performClick();
        AppDriver.idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String title(Dialog popup) {
        return ((TextView) popup.findViewById(R.id.testerInvalidEmailPopupTitle)).getText().toString();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

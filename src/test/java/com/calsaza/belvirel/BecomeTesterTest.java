/*
 * Drives the tester survey reached from drawer item 6 against local loopback servers. It covers
 * the survey page, the e-mail prompt and its checks, the answers as the server records them, and
 * the drawer title and popups that follow. Each test starts the servers, opens MainActivity with
 * language 0 and gives the device an id, and the servers are stopped after every test. Small
 * helpers pick drawer items, press Submit, fill the e-mail prompt and read texts from the latest
 * dialog or the page.
 */
package com.calsaza.belvirel;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calsaza.belvirel.models.NavDrawerItem;
import com.calsaza.belvirel.views.fragments.UpgradeFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Map;

import standin.LoopbackServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BecomeTesterTest {
    private LoopbackServers servers;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        servers = LoopbackServers.start();
        servers.reset();
        activity = AppDriver.startMain(0).get();
        // The device id set here is what the submitted survey carries under "MAC", as
        // surveySubmissionRegistersTester checks.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("35-209900-176148-1");
    }

    @After
    public void stopServers() {
        LoopbackServers.stop();
    }

    @Test
    public void surveySubmissionRegistersTester() {
        // For a device that is not a tester, item 6 opens the survey page, whose question and
        // answer labels are checked before answering.
        pick(6);
        assertNotNull(find("How accurate are the translations"));
        assertNotNull(find("Very likely"));
        assertNotNull(activity.findViewById(R.id.tester_q2));
        assertNotNull(activity.findViewById(R.id.tester_q3));
        ((SeekBar) activity.findViewById(R.id.tester_q1)).setProgress(4);
        ((EditText) activity.findViewById(R.id.tester_comments)).setText("Fast and clear");
        // Progress 4 on the first slider comes back as "5" in the result, and the untouched second
        // slider as "3".
        submitSurvey();

        // no e-mail stored: the prompt asks for one; an invalid one shows its popup, whose OK asks again
        submitEmail("tester@mail");
        // OK on the invalid-address popup brings the prompt back, so the next submitEmail fills
        // that new prompt through getLatestDialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.testerInvalidEmailPopupOK).performClick();
        AppDriver.idle();
        submitEmail("tester@mail.example");

        // Exactly one row reaches the server, so the rejected address sent nothing.
        assertEquals(1, servers.surveyResults().size());
        Map<String, String> result = servers.surveyResults().get(0);
        assertEquals("tester_survey_1", result.get("table"));
        assertEquals("tester@mail.example", result.get("email"));
        assertEquals("5", result.get("How accurate are the translations"));
        assertEquals("3", result.get("How fast is the live translation"));
        assertEquals("Fast and clear", result.get("comments"));
        assertEquals("35-209900-176148-1", result.get("MAC"));
        // Success shows a popup whose title sits in the view with the no-internet popup's title
        // id.
        assertEquals("Thank You!", dialogText(R.id.noInternetPopupTitle));
        assertEquals("Tester Opt Out", testerItem());
        // Becoming a tester also grants the free time read here through a new InventoryManager.
        assertEquals("3 Days Unlimited", new InventoryManager(activity).getFreeTimeRemaining());

        // a tester gets the opt-out popup; once opted out, the notice
        pick(6);
        ShadowDialog.getLatestDialog().findViewById(R.id.testerOptOutPopupYes).performClick();
        assertEquals("Become a Tester", testerItem());
        pick(6);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.testerEndedPopupOk));
    }

    @Test
    public void secondAnswerFromDeviceIsDuplicateAndOptsOut() {
        // A stored account skips the e-mail prompt, so Submit goes straight to the server.
        AppDriver.prefs().edit().putString("BelvirelAccount", "tester@mail.example").commit();
        pick(6);
        submitSurvey();
        assertEquals("Tester Opt Out", testerItem());
        // the app is installed afresh on the same device and the survey answered again
        activity.getSharedPreferences("BelvirelPurchasePrefsFile", Context.MODE_PRIVATE).edit().clear().commit();
        // Clearing the purchase prefs drops the tester state but the device id stays the same.
        // Going to item 0 and back reopens the survey page for the second answer.
        pick(0);
        pick(6);
        submitSurvey();
        // The server still holds one row, so the second answer is refused as a duplicate. The app
        // shows this in the invalid-email popup's title and records an opt-out.
        assertEquals(1, servers.surveyResults().size());
        assertEquals("Already a Tester", dialogText(R.id.testerInvalidEmailPopupTitle));
        assertEquals("Become a Tester", testerItem());
        assertFalse(new InventoryManager(activity).isTester());
        assertTrue(new InventoryManager(activity).didTesterOptOut());
    }

    @Test
    public void offlineAndUnreachableSurvey() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, picking the survey shows the no-internet popup instead of the
        // page.
        shadowOf(cm).setActiveNetworkInfo(null);
        pick(6);
        assertEquals("No Internet Connection", dialogText(R.id.noInternetPopupTitle));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // Connected again but with the servers down, the page shows its error text rather than the
        // survey.
        LoopbackServers.stop();
        pick(6);
        assertNotNull(find("The survey could not be loaded. Please try again later."));
    }

    @Test
    public void emailPattern() {
        // Plus signs and dots before the @ and hyphens and extra labels after it pass. A domain
        // without a dot, a one-letter last label, a space, or nothing before the @ all fail.
        assertTrue(UpgradeFragment.isEmailValid("jo+cn.ann@mail-1.example.com"));
        assertFalse(UpgradeFragment.isEmailValid("jo@example"));
        assertFalse(UpgradeFragment.isEmailValid("jo@example.c"));
        assertFalse(UpgradeFragment.isEmailValid("jo ann@example.com"));
        assertFalse(UpgradeFragment.isEmailValid("@example.com"));
    }

    private void pick(int item) {
        ((ListView) activity.findViewById(R.id.drawerList)).performItemClick(null, item, item);
        AppDriver.idle();
    }

    private void submitSurvey() {
        find("Submit").performClick();
        AppDriver.idle();
    }

    private void submitEmail(String email) {
        // The prompt is taken as the latest dialog, so this must follow the step that showed it.
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.testerEmailPopupInput)).setText(email);
        prompt.findViewById(R.id.testerEmailPopupSubmit).performClick();
        AppDriver.idle();
    }

    private String testerItem() {
        // Index 6 of the drawer items is the tester entry, whose title follows the tester state.
        return ((NavDrawerItem) activity.getNavDrawerItems().get(6)).getTitle();
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** The text view (or button) on the page showing text, or null. */
    private TextView find(String text) {
        ArrayList<View> found = new ArrayList<View>();
        // findViewsWithText matches views whose text contains the string, ignoring case, and the
        // first match wins. Only the fragment's layout is searched, so toolbar or drawer text
        // never counts.
        activity.findViewById(R.id.fragmentLayout).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : (TextView) found.get(0);
    }
}

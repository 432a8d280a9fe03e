/*
 * Builds a non-fragment view that lists what the user already has (the purchased item, beta or
 * promo time, or the trial) and what can still be bought, and shows a buy button that hands the
 * purchase off to the inventory manager. The view is built once in the constructor and rebuilt
 * from scratch whenever a local "refresh-inventory" broadcast arrives. The class also shows
 * dialogs that collect an email address and a promo code. A promo code is checked against the
 * codes stored in shared preferences and then posted to a server by a background task. The
 * server's reply picks an error dialog or adds that many days of promo time, and the code is then
 * recorded. The promoCode field links the background task to recordPromoCode, which reads it once
 * the task ends.
 */
package com.calsaza.belvirel.views.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calsaza.belvirel.InventoryManager;
import com.calsaza.belvirel.MainActivity;
import com.calsaza.belvirel.R;
import com.calsaza.belvirel.util.MixPanelUtil;
import com.calsaza.belvirel.views.DimScreenDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain holder object rather than an Android Fragment: the caller adds the result of getView() to
 * its own hierarchy and must keep the instance alive so the broadcast receiver and click listeners
 * keep working.
 */
public class UpgradeFragment {

    /**
     * Log tag; it uses the fully qualified class name.
     */
    private static final String TAG = UpgradeFragment.class.getName();

    //billing
    private InventoryManager invMgr = null;

    /**
     * Application context taken from the activity; it is used to create every view and read every
     * resource in this class.
     */
    private Context context;
    private LayoutInflater inflater;
    /**
     * Needed for runOnUiThread and as the owner of the dialogs, which must be built on an activity
     * rather than on the application context.
     */
    private MainActivity mainActivity;
    /**
     * Root view handed out by getView(); it is inflated once and never replaced, so rebuilding
     * only touches fragLayout inside it.
     */
    private View view;
    /**
     * Container that setView appends to; it must be emptied before setView runs again, because
     * setView only adds views.
     */
    private LinearLayout fragLayout;
    /**
     * Points to the most recently built buy button. If a rebuild adds no button, it keeps pointing
     * to the old, detached one.
     */
    private LinearLayout buyButton;
    /**
     * Spinner row that swaps places with buyButton while a purchase is running; like buyButton, it
     * is replaced on each rebuild that offers an upgrade.
     */
    private LinearLayout waitingForPurchaseLayout;

    /**
     * Static, so every instance shares these fonts, and each new instance reloads them from
     * assets.
     */
    private static Typeface sysFontLight, sysFont, sysFontBold;

    private static final int DESCRIPTION_TEXT_SIZE = 14;
    private static final int TITLE_TEXT_SIZE = 16;

    /**
     * Static layout params that setView recreates on every call; views built earlier keep the
     * objects they were given.
     */
    private static LinearLayout.LayoutParams furtherIndentedParams;
    private static LinearLayout.LayoutParams buttonParams;
    private static LinearLayout.LayoutParams buttonTextParams;

    private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * Static and written by the email dialog's submit handler, so it holds the last text
     * submitted, valid or not.
     */
    private static String userEmail = "";

    /**
     * Uppercased code set by UploadTask.doInBackground and read by recordPromoCode; it stays null
     * until the first upload starts.
     */
    private String promoCode = null;

    /******************************************************************************
     *
     *      Start of Constructor
     *
     *******************************************************************************/

    public UpgradeFragment(MainActivity mainAct, InventoryManager invMgr){

        // The activity is kept for UI-thread work and dialogs; the inflater and fonts come from
        // the application context.
        this.mainActivity = mainAct;
        this.context = mainActivity.getApplicationContext();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //billing initialization
        this.invMgr = invMgr;

        sysFontLight = Typeface.createFromAsset(context.getAssets(),
                context.getString(R.string.font_light));
        sysFont = Typeface.createFromAsset(context.getAssets(),
                context.getString(R.string.font_normal));
        sysFontBold = Typeface.createFromAsset(context.getAssets(),
                context.getString(R.string.font_bold));
        // Inflated with a null parent, so the layout params from the XML root are dropped; that is
        // why explicit MATCH_PARENT params are set right after.
        view = inflater.inflate( R.layout.fragment_layout, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        //set the background fully opaque
        view.setBackgroundResource(R.drawable.fragment_background);
        // An alpha of 255 makes the drawable fully opaque, so content behind the view does not
        // show through. The inner content layout gets the same treatment below.
        view.getBackground().setAlpha(255);

        // fragLayout has to be assigned before setView runs, because setView writes every section
        // into it.
        fragLayout = (LinearLayout) view.findViewById(R.id.fragmentContent);
        fragLayout.setBackgroundResource(R.drawable.fragment_background);
        fragLayout.getBackground().setAlpha(255);

        // If there is no inventory manager, setView is skipped and the content area stays empty,
        // because setView dereferences invMgr without a check.
        if(invMgr != null) {
            // Calls block(500) on the manager's sync object and negates the result before passing
            // it as mustHaveTimedOut. A false result from block therefore shows the "temporarily
            // unavailable" text instead of the sections, unless the item is already purchased.
            setView(!invMgr.getSyncVar().block(500));
        }

        /*
        This broadcast receiver reloads the current state of the inventory
        (including the up-to-date installed items and available purchases)
        when a refresh event is broadcast
        */
        BroadcastReceiver resfreshInventoryReceiver = new BroadcastReceiver() {
            // Registered through LocalBroadcastManager, so only broadcasts sent inside this app
            // with the action "refresh-inventory" reach it.
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each refresh event leads to a full rebuild through refreshInstalled, not just an
                // update of the installed section.
                Log.v(TAG, "Received inventory refresh event");
                refreshInstalled();
            }

        };
        // The receiver is registered on the application context and is not unregistered anywhere
        // in this class.
        LocalBroadcastManager.getInstance(context).registerReceiver(
                resfreshInventoryReceiver,
                new IntentFilter("refresh-inventory"));
    }

    /******************************************************************************
     *
     *      Function to init view
     *
     *******************************************************************************/

    public void setView(boolean mustHaveTimedOut) {

        // Requires a non-null invMgr and an empty fragLayout; callers clear the layout first, as
        // refreshInstalled does. Builds either one error block, or an installed section followed
        // by an upgrade section, each with a header and a short underline.
        LinearLayout.LayoutParams installedParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // All margins go through getDP, so these dp sizes turn into pixels for the current screen
        // scale.
        installedParams.setMargins(getDP(20), 0, 0, getDP(30));

        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        headerParams.setMargins(getDP(10), getDP(10), 0, 0);

        // The underline is a 60dp by 1dp LinearLayout whose background colour draws the line.
        LinearLayout.LayoutParams headerUnderlineParams = new LinearLayout.LayoutParams(getDP(60),
                getDP(1));
        headerUnderlineParams.setMargins(getDP(10),getDP(5),0,getDP(5));

        furtherIndentedParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        furtherIndentedParams.setMargins(getDP(20), 0, 0, 0);

        buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins(getDP(20), getDP(5), 0, getDP(5));

        buttonTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonTextParams.setMargins(getDP(20), getDP(5), getDP(20), getDP(5));

        // The error block appears only when the wait timed out and the item is not known to be
        // purchased. A purchased item still gets the normal sections after a timeout, since
        // ownership does not need fresh store data.
        if(mustHaveTimedOut && !invMgr.isPurchased("ch_to_en_visual_unlimited_0001")){
            addErrorTextToLayout(fragLayout, headerParams, "Information temporarily unavailable",
                    "Please wait a few seconds and try again.");
        }
        else {
            //Installed text header + underline
            TextView installed = new TextView(context);

            installed.setTypeface(sysFontBold);
            installed.setTextSize(DESCRIPTION_TEXT_SIZE);
            installed.setLayoutParams(headerParams);
            installed.setText(R.string.installed);
            installed.setTextColor(context.getResources().getColor(R.color.grey5));
            fragLayout.addView(installed);

            LinearLayout line = new LinearLayout(context);
            line.setLayoutParams(headerUnderlineParams);
            line.setBackgroundColor(context.getResources().getColor(R.color.grey5));
            fragLayout.addView(line);

            addInstalledItemsToLayout(fragLayout);

            //Upgrade text header + underline
            TextView upgrade = new TextView(context);

            upgrade.setTypeface(sysFontBold);
            upgrade.setTextSize(DESCRIPTION_TEXT_SIZE);
            // Raises the top margin to 30dp to separate the upgrade header from the installed
            // items. headerParams is a single object that the installed header also holds, so both
            // views share the new margins.
            headerParams.setMargins(getDP(10), getDP(30), 0, 0);
            upgrade.setLayoutParams(headerParams);
            upgrade.setText(R.string.upgrade);
            upgrade.setTextColor(context.getResources().getColor(R.color.orange));
            fragLayout.addView(upgrade);

            LinearLayout orangeLine = new LinearLayout(context);
            orangeLine.setLayoutParams(headerUnderlineParams);
            orangeLine.setBackgroundColor(context.getResources().getColor(R.color.orange));
            fragLayout.addView(orangeLine);

        /*
        Populate the purchasable items, in the same format as the installed items.
        NOTE, the buy button's onClick maps the button id back to the sku ID of the purchasable item
      */
            if(!invMgr.isBillingSupported()) {
                //IAP is not supported on this device
                addErrorTextToLayout(fragLayout, furtherIndentedParams, context.getString(R.string.upgrades_unavailable_title),
                        context.getString(R.string.billing_unsupported_description));
            } else if(invMgr.getProductDetails("ch_to_en_visual_unlimited_0001", "price").equalsIgnoreCase("unavailable")){
                //product details could not be retrieved from the Play Store
                addErrorTextToLayout(fragLayout, furtherIndentedParams, context.getString(R.string.upgrades_unavailable_title),
                        context.getString(R.string.no_connection_to_play_store));
            } else if(invMgr.isPurchased("ch_to_en_visual_unlimited_0001")){
                TextView noUpgradesText = new TextView(context);

                noUpgradesText.setTypeface(sysFontLight);
                noUpgradesText.setTextSize(DESCRIPTION_TEXT_SIZE);
                noUpgradesText.setText(R.string.no_available_upgrades);
                noUpgradesText.setLayoutParams(furtherIndentedParams);
                noUpgradesText.setTextColor(context.getResources().getColor(R.color.grey3));
                fragLayout.addView(noUpgradesText);
            } else {
                addUpgradeItemsToLayout(fragLayout);
            }
        }
    }

    /**
     * Returns the same root view for the whole life of the instance.
     */
    public View getView() {return view;}

    /*
    (re)populates the list of installed items, based on the current contents of inventory
     */
    private void refreshInstalled(){
        // Wraps the rebuild in runOnUiThread so it can be called from any thread, since it touches
        // views.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "Refreshing installed items");
                // Clearing first is required because setView appends; without it a second set of
                // sections would stack under the first.
                fragLayout.removeAllViews();
                // Passes false so the timeout error never shows on a refresh; the sections are
                // always rebuilt from whatever the inventory currently holds.
                setView(false);

                // Undoes the purchase-in-progress state. If setView built a new button, these
                // fields already point to it and its spinner; otherwise they point to views that
                // are no longer attached.
                if(buyButton != null){
                    buyButton.setVisibility(View.VISIBLE);
                }
                if(waitingForPurchaseLayout != null){
                    waitingForPurchaseLayout.setVisibility(View.GONE);
                }

                fragLayout.requestLayout();
            }
        });
    }

    /*
    Helper method to add the items user already has (usually just trial version)
    */
    private void addInstalledItemsToLayout(LinearLayout fragLayout){
        // Exactly one entry is shown. A purchase wins, then active beta or promo time, then the
        // trial text.
        if(invMgr.isPurchased("ch_to_en_visual_unlimited_0001")){
            String title = invMgr.getProductDetails("ch_to_en_visual_unlimited_0001", "title");
            String desc = invMgr.getProductDetails("ch_to_en_visual_unlimited_0001", "desc");

            addInstalledItemToSection(fragLayout, title, desc);
        }else if((invMgr.getPurchaseCache().getBoolean("betaTester", false) && !invMgr.getPurchaseCache().getBoolean("expiredBetaTester", false))
                || invMgr.isUsingPromoTime()) {
            String title = invMgr.getFreeTimeRemaining();
            // The expiration is read from the purchase cache; if it is missing, the text is just
            // "Expires on " with nothing after it.
            String desc = "Expires on " + invMgr.getPurchaseCache().getString("datetimeExpiration", "");

            addInstalledItemToSection(fragLayout, title, desc);
        } else {
            addInstalledItemToSection(fragLayout, context.getString(R.string.trial_version),
                    context.getString(R.string.translations_per_day));
        }
    }

    /*
    Helper method to actually format the layout for a given item (and its description)
    */
    private void addInstalledItemToSection(LinearLayout fragLayout, String title, String desc){
        // Adds a title line and a description line, both grey and indented with the shared
        // furtherIndentedParams.
        TextView titleView = new TextView(context);
        titleView.setTypeface(sysFont);
        titleView.setTextSize(TITLE_TEXT_SIZE);
        titleView.setText(title);
        titleView.setLayoutParams(furtherIndentedParams);
        titleView.setTextColor(context.getResources().getColor(R.color.grey5));
        // Fixed ids let other code find these views by id; only one installed item is ever added,
        // so each id appears once in the layout.
        titleView.setId(R.id.installedTitle);
        fragLayout.addView(titleView);

        TextView descView = new TextView(context);
        descView.setTypeface(sysFontLight);
        descView.setTextSize(DESCRIPTION_TEXT_SIZE);
        descView.setText(desc);
        descView.setLayoutParams(furtherIndentedParams);
        descView.setTextColor(context.getResources().getColor(R.color.grey5));
        descView.setId(R.id.installedDescription);
        fragLayout.addView(descView);
    }

    /*
	This helper method should add the items user can buy to the layout
     */
    private void addUpgradeItemsToLayout(LinearLayout fragLayout){
        // Adds nothing when the item is already purchased, so calling this method after a purchase
        // is harmless.
        if(!invMgr.isPurchased("ch_to_en_visual_unlimited_0001")) {
            String unlimitedTitle = invMgr.getProductDetails("ch_to_en_visual_unlimited_0001", "title");
            String unlimitedDescription = invMgr.getProductDetails("ch_to_en_visual_unlimited_0001", "desc");
            String unlimitedPrice = invMgr.getProductDetails("ch_to_en_visual_unlimited_0001", "price");

            addUpgradeItemToSection(fragLayout, unlimitedTitle, unlimitedDescription, unlimitedPrice);
        }
    }

    /*
    Helper method to actually format the layout for a given item (and its description)
    */
    private void addUpgradeItemToSection(LinearLayout fragLayout, String title, String desc, String price){

        // Same two-line format as an installed item but in orange, followed by the buy button row.
        TextView titleView = new TextView(context);
        titleView.setTypeface(sysFont);
        titleView.setTextSize(TITLE_TEXT_SIZE);
        titleView.setText(title);
        titleView.setLayoutParams(furtherIndentedParams);
        titleView.setTextColor(context.getResources().getColor(R.color.orange));
        fragLayout.addView(titleView);

        TextView descView = new TextView(context);
        descView.setTypeface(sysFontLight);
        descView.setTextSize(DESCRIPTION_TEXT_SIZE);
        descView.setText(desc);
        descView.setLayoutParams(furtherIndentedParams);
        descView.setTextColor(context.getResources().getColor(R.color.orange));
        fragLayout.addView(descView);

        // The button id carries the item identity: getIdForItem gives 0 for this sku, and the
        // click handler maps 0 back to the same sku.
        int buttonId = getIdForItem("ch_to_en_visual_unlimited_0001");
        //Call on click method to activate buy button (and the initiate the purchase process)
        LinearLayout actionButton = addBuyButtonForItem(buttonId, price);
        fragLayout.addView(actionButton);
    }

    private LinearLayout addBuyButtonForItem(int id, String price) {
        // Returns a wrapper holding the buy button and a hidden spinner row; a click swaps which
        // of the two is visible. Both are also stored in fields so a refresh can reset them.
        LinearLayout buyButtonLayout = new LinearLayout(context);

        waitingForPurchaseLayout = new LinearLayout(context);
        waitingForPurchaseLayout.setVisibility(View.GONE);
        waitingForPurchaseLayout.setOrientation(LinearLayout.HORIZONTAL);

        // The indeterminate spinner and the waiting text show while the purchase flow is running.
        ProgressBar buyButtonSpinner = new ProgressBar(context);
        buyButtonSpinner.setIndeterminate(true);
        waitingForPurchaseLayout.addView(buyButtonSpinner);

        TextView waitingForPurchaseText = new TextView(context);
        waitingForPurchaseText.setTypeface(sysFontLight);
        waitingForPurchaseText.setTextSize(DESCRIPTION_TEXT_SIZE);
        waitingForPurchaseText.setText(R.string.waiting_for_purchase);
        waitingForPurchaseText.setTextColor(context.getResources().getColor(R.color.grey3));
        waitingForPurchaseLayout.addView(waitingForPurchaseText);

        // The button is a horizontal LinearLayout styled as a button: "buy now" text, a 1dp orange
        // divider, then the price, centred.
        buyButton = new LinearLayout(context);
        buyButton.setId(id);
        buyButton.setBackgroundResource(R.drawable.main_button);
        buyButton.setOrientation(LinearLayout.HORIZONTAL);
        buyButton.setLayoutParams(buttonParams);
        buyButton.setGravity(Gravity.CENTER);

        TextView buyNowTextView = new TextView(context);
        buyNowTextView.setText(R.string.buy_now);
        buyNowTextView.setTypeface(sysFontLight);
        buyNowTextView.setTextSize(16);
        buyNowTextView.setTextColor(context.getResources().getColor(R.color.orange));
        buyNowTextView.setLayoutParams(buttonTextParams);

        LinearLayout verticalLineView = new LinearLayout(context);
        // 1dp wide and MATCH_PARENT high, so the divider runs the full height of the button
        // between its two labels.
        verticalLineView.setLayoutParams(new LinearLayout.LayoutParams(getDP(1), ViewGroup.LayoutParams.MATCH_PARENT));
        verticalLineView.setBackgroundColor(context.getResources().getColor(R.color.orange));

        TextView priceView = new TextView(context);
        priceView.setText(price);
        priceView.setTypeface(sysFontLight);
        priceView.setTextSize(16);
        priceView.setTextColor(context.getResources().getColor(R.color.orange));
        priceView.setLayoutParams(buttonTextParams);

        buyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String item = null;
                // Only id 0 maps to an item; any other id leaves item null, and that null is
                // passed to tryPurchase as is.
                switch (v.getId()) {
                    case 0 :
                        item = "ch_to_en_visual_unlimited_0001";
                        break;
                    default:
                        break;
                }
                try {
                    // The button is hidden before tryPurchase so it cannot be tapped twice. It
                    // comes back only when a refresh event rebuilds the layout.
                    buyButton.setVisibility(View.GONE);
                    waitingForPurchaseLayout.setVisibility(View.VISIBLE);
                    invMgr.tryPurchase(item);
                } catch (IllegalStateException i){
                    Log.v(TAG, "Error launching purchase, illegal state exception thrown!");
                }
            }
        });

        buyButton.addView(buyNowTextView);
        buyButton.addView(verticalLineView);
        buyButton.addView(priceView);


        buyButtonLayout.addView(buyButton);
        buyButtonLayout.addView(waitingForPurchaseLayout);
        return buyButtonLayout;
    }

    /*
    This helper needs to know which item is associated with the button that is clicked.
    If there is only 1 upgrade, this can be hard coded to return 0, for easy lookup
     */
    private int getIdForItem(String item){
        // Case-insensitive match: the sku gives 0, and any other string gives 1, which the click
        // handler does not map to any item.
        int id;

        if(item.equalsIgnoreCase("ch_to_en_visual_unlimited_0001")){
            id = 0;
        } else {
            id = 1;
        }

        return id;
    }

    /*
    Helper if there's no inventory or something goes wrong
    */
    private void addErrorTextToLayout(LinearLayout fragLayout, LinearLayout.LayoutParams params, String title, String desc){

        // Two orange lines, a title and a description, both using the params passed in. setView
        // uses headerParams for the timeout error and furtherIndentedParams for errors in the
        // upgrade section.
        TextView titleView = new TextView(context);
        titleView.setTypeface(sysFont);
        titleView.setTextSize(DESCRIPTION_TEXT_SIZE);
        titleView.setText(title);
        titleView.setLayoutParams(params);
        titleView.setTextColor(context.getResources().getColor(R.color.orange));
        fragLayout.addView(titleView);

        TextView descView = new TextView(context);
        descView.setTypeface(sysFontLight);
        descView.setTextSize(DESCRIPTION_TEXT_SIZE);
        descView.setText(desc);
        descView.setLayoutParams(params);
        descView.setTextColor(context.getResources().getColor(R.color.orange));
        fragLayout.addView(descView);
    }

    /******************************************************************************
     *
     *      Static functions
     *
     *******************************************************************************/

    public static void showEmailPrompt(final MainActivity mainActivity) {
        // Static, so it uses the activity passed in and MainActivity's static font instead of
        // instance fields; any caller can show it without an instance.
        LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup dialogLayout = (ViewGroup) inflater.inflate(R.layout.tester_email_popup, null);

        // DimScreenDialog wraps the inflated layout; setDismissButton below makes Cancel close it
        // without saving anything.
        final DimScreenDialog dialog = new DimScreenDialog(mainActivity, dialogLayout);

        TextView title = (TextView) dialogLayout.findViewById(R.id.testerEmailPopupTitle);
        title.setText(R.string.upgrade_email_popup_title_text);
        title.setTypeface(MainActivity.sysFontLight, Typeface.BOLD);
        TextView body = (TextView) dialogLayout.findViewById(R.id.testerEmailPopupBody);
        body.setText(R.string.upgrade_email_popup_body_text);
        body.setTypeface(MainActivity.sysFontLight);

        final EditText emailInput = (EditText) dialogLayout.findViewById(R.id.testerEmailPopupInput);
        emailInput.setTypeface(MainActivity.sysFontLight);

        TextView cancel = (TextView) dialogLayout.findViewById(R.id.testerEmailPopupCancel);
        cancel.setTypeface(MainActivity.sysFontLight, Typeface.BOLD);
        dialog.setDismissButton(cancel);

        TextView submit = (TextView) dialogLayout.findViewById(R.id.testerEmailPopupSubmit);
        submit.setTypeface(MainActivity.sysFontLight, Typeface.BOLD);
        submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The text is stored in the static field before validation, so even an invalid
                // entry replaces the previous value.
                userEmail = emailInput.getText().toString();

                if(!isEmailValid(userEmail)){
                    // The Handler is created on the UI thread inside the click handler, so the
                    // invalid-email popup opens there 250ms later, after this dialog has been
                    // dismissed.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            showInvalidEmailPopup(mainActivity);
                        }
                    }, 250);
                    dialog.dismiss();
                } else {
                    //the following code increments the Quality score to track users that gave their emails
                    MixPanelUtil.getInstance().identify();
                    MixPanelUtil.getInstance().getMixpanel().getPeople().set("$email", userEmail);
                    MixPanelUtil.getInstance().getMixpanel().getPeople().increment("Quality Score", 3.0);
                    MixPanelUtil.getInstance().getMixpanel().track("Email Given", null);
                    JSONObject mixpanelProps = new JSONObject();
                    try {
                        mixpanelProps.put("Email Given", "Yes");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    MixPanelUtil.getInstance().getMixpanel().registerSuperProperties(mixpanelProps);

                    SharedPreferences settings;
                    SharedPreferences.Editor editor;

                    // Saves the address in the app's private preferences under "BelvirelAccount";
                    // apply() writes to disk asynchronously.
                    settings = mainActivity.getSharedPreferences(mainActivity.getString(R.string.prefs_name), Context.MODE_PRIVATE);
                    editor = settings.edit();

                    editor.putString("BelvirelAccount", userEmail);

                    editor.apply();


                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    public static void showInvalidEmailPopup(final MainActivity mainActivity) {
        // Error dialog for a bad email. OK closes it and reopens the email prompt after 250ms, so
        // the two dialogs alternate until a valid address is given or Cancel is pressed.
        LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup dialogLayout = (ViewGroup) inflater.inflate(R.layout.tester_invalid_email_popup, null);

        final DimScreenDialog dialog = new DimScreenDialog(mainActivity, dialogLayout);

        TextView title = (TextView) dialogLayout.findViewById(R.id.testerInvalidEmailPopupTitle);
        title.setTypeface(MainActivity.sysFontLight, Typeface.BOLD);
        TextView body = (TextView) dialogLayout.findViewById(R.id.testerInvalidEmailPopupBody);
        body.setTypeface(MainActivity.sysFontLight);

        TextView ok = (TextView) dialogLayout.findViewById(R.id.testerInvalidEmailPopupOK);
        ok.setTypeface(MainActivity.sysFontLight, Typeface.BOLD);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        showEmailPrompt(mainActivity);
                    }
                }, 250);

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public static boolean isEmailValid(String email) {
        // The pattern is compiled on every call, and matches() needs the whole string to fit. The
        // email handler only passes getText().toString(), which is never null.
        Pattern pattern = Pattern.compile(EMAIL_PATTERN);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    //Promo Code
    public void showPromoPrompt() {
        // Reuses the email popup layout: it changes the title, removes the body text and restyles
        // the input field for code entry.
        ViewGroup dialogLayout = (ViewGroup) inflater.inflate(R.layout.tester_email_popup, null);
        final DimScreenDialog dialog = new DimScreenDialog(mainActivity, dialogLayout);

        TextView title = (TextView) dialogLayout.findViewById(R.id.testerEmailPopupTitle);
        title.setText(context.getResources().getString(R.string.promo_popup_title_text));
        title.setTypeface(MainActivity.sysFontLight, Typeface.BOLD);

        TextView bodyText = (TextView) dialogLayout.findViewById(R.id.testerEmailPopupBody);
        ((ViewGroup) bodyText.getParent()).removeView(bodyText);

        final EditText codeInput = (EditText) dialogLayout.findViewById(R.id.testerEmailPopupInput);
        codeInput.setTextColor(Color.BLACK);
        codeInput.setHint(null);
        codeInput.setTypeface(MainActivity.sysFontLight);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // 15dp margins on every side and 10dp inner padding, converted to pixels by getDP.
        llp.setMargins(getDP(15), getDP(15), getDP(15), getDP(15));
        codeInput.setPadding(getDP(10), getDP(10), getDP(10), getDP(10));
        codeInput.setLayoutParams(llp);

        TextView cancel = (TextView) dialogLayout.findViewById(R.id.testerEmailPopupCancel);
        cancel.setTypeface(MainActivity.sysFontLight, Typeface.BOLD);
        dialog.setDismissButton(cancel);

        TextView submit = (TextView) dialogLayout.findViewById(R.id.testerEmailPopupSubmit);
        submit.setTypeface(MainActivity.sysFontLight, Typeface.BOLD);
        submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String code = codeInput.getText().toString();
                // Submit passes the raw text on and closes the dialog right away; the result
                // appears later as a separate popup or as promo time.
                getPromoTime(code);
                dialog.dismiss();            }
        });

        dialog.show();
    }

    public void showInvalidCodePrompt() {
        // Shown when the server answers "Invalid Promo Code"; it reuses the invalid-email layout
        // with promo text, and OK only closes it.
        ViewGroup dialogLayout = (ViewGroup) inflater.inflate(R.layout.tester_invalid_email_popup, null);
        final DimScreenDialog dialog = new DimScreenDialog(mainActivity, dialogLayout);

        TextView title = (TextView) dialogLayout.findViewById(R.id.testerInvalidEmailPopupTitle);
        title.setText(context.getResources().getString(R.string.promo_invalid_title));
        title.setTypeface(MainActivity.sysFontLight, Typeface.BOLD);
        TextView body = (TextView) dialogLayout.findViewById(R.id.testerInvalidEmailPopupBody);
        body.setText(context.getResources().getString(R.string.promo_invalid_body));
        body.setTypeface(MainActivity.sysFontLight);

        TextView ok = (TextView) dialogLayout.findViewById(R.id.testerInvalidEmailPopupOK);
        ok.setTypeface(MainActivity.sysFontLight, Typeface.BOLD);
        dialog.setDismissButton(ok);

        dialog.show();
    }

    public void showErrorPopup() {
        // Shown when the server call gives null or "error".
        ViewGroup dialogLayout = (ViewGroup) inflater.inflate(R.layout.error_popup, null);
        final DimScreenDialog dialog = new DimScreenDialog(mainActivity, dialogLayout);
        TextView okButton = (TextView) dialogLayout.findViewById(R.id.serverErrorOkButton);
        dialog.setDismissButton(okButton);

        dialog.show();
    }

    public void showDuplicateCodePrompt() {
        // Shown when the code is already in the stored list of used codes; no request is sent in
        // that case.
        ViewGroup dialogLayout = (ViewGroup) inflater.inflate(R.layout.tester_invalid_email_popup, null);
        final DimScreenDialog dialog = new DimScreenDialog(mainActivity, dialogLayout);

        TextView title = (TextView) dialogLayout.findViewById(R.id.testerInvalidEmailPopupTitle);
        title.setText(context.getResources().getString(R.string.promo_duplicate_title));
        title.setTypeface(MainActivity.sysFontLight, Typeface.BOLD);
        TextView body = (TextView) dialogLayout.findViewById(R.id.testerInvalidEmailPopupBody);
        body.setText(context.getResources().getString(R.string.promo_duplicate_body));
        body.setTypeface(MainActivity.sysFontLight);

        TextView ok = (TextView) dialogLayout.findViewById(R.id.testerInvalidEmailPopupOK);
        ok.setTypeface(MainActivity.sysFontLight, Typeface.BOLD);
        dialog.setDismissButton(ok);

        dialog.show();
    }

    public void showDeviceLimitReachedPrompt() {
        // Shown when the server answers "Device Limit Reached".
        ViewGroup dialogLayout = (ViewGroup) inflater.inflate(R.layout.tester_invalid_email_popup, null);
        final DimScreenDialog dialog = new DimScreenDialog(mainActivity, dialogLayout);

        TextView title = (TextView) dialogLayout.findViewById(R.id.testerInvalidEmailPopupTitle);
        title.setText(context.getResources().getString(R.string.promo_limit_reached_title));
        title.setTypeface(MainActivity.sysFontLight, Typeface.BOLD);
        TextView body = (TextView) dialogLayout.findViewById(R.id.testerInvalidEmailPopupBody);
        body.setText(context.getResources().getString(R.string.promo_limit_reached_body));
        body.setTypeface(MainActivity.sysFontLight);

        TextView ok = (TextView) dialogLayout.findViewById(R.id.testerInvalidEmailPopupOK);
        ok.setTypeface(MainActivity.sysFontLight, Typeface.BOLD);
        dialog.setDismissButton(ok);

        dialog.show();
    }

    private void getPromoTime(String code) {
        Log.v(TAG, "getPromoTime++");
        // The code is uppercased with the default locale, so "summer" and "Summer" both become
        // "SUMMER". That is the form checked here, sent to the server and later recorded.
        String s = code.toUpperCase();
        SharedPreferences settings;
        settings = context.getSharedPreferences(context.getResources().getString(R.string.prefs_name), 0);
        Gson gson = new Gson();
        // The stored list is a JSON array of strings written by recordPromoCode. An empty string
        // means no code has been recorded yet, so the duplicate check is skipped.
        String json = settings.getString("past_promo_codes", "");
        if(!json.equalsIgnoreCase("")){
            ArrayList<String> pastCodes = gson.fromJson(json, new TypeToken<List<String>>(){}.getType());
            if(pastCodes.contains(s)){
                Log.v(TAG, "code has been used before -- returning");
                showDuplicateCodePrompt();
                return;
            }
        }
        // The network call must not run on the UI thread, so UploadTask runs it in the background
        // and handles the reply on the UI thread.
        new UploadTask().execute(s);
        Log.v(TAG,"getPromoTime--");
    }

	/*
	 * Sends the promo code to the server for activation and returns its response
	 */
    public String retrievePromoTimeFromServer(String code) {
        // Runs on UploadTask's background thread. Posts the code as the form field code_name with
        // action=activate and returns the reply body as text.
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://www.promo-server.example/group_promo.php");
        // will return days as NUM or ERROR to indicate an error
        String responseString = null;

        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("code_name", code));
            nameValuePairs.add(new BasicNameValuePair("action", "activate"));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);

            // Returns the body text when there is a response and "error" when there is none. An
            // IOException is logged and leaves the result null, which onPostExecute treats like
            // "error".
            if(response!=null){
                InputStream in = response.getEntity().getContent(); //Get the data in the entity
                responseString = inputStreamToString(in);
            }else{
                responseString = "error";
            }

        } catch (IOException e) {
            Log.v(TAG, e.getMessage());
        }

        return responseString;
    }

    /**
     * readLine strips line endings and the lines are joined with nothing between them. A body of
     * "30\n" gives "30", while "3\n0" would also give "30".
     */
    private String inputStreamToString(InputStream is) throws IOException {
        String line = "";
        StringBuilder total = new StringBuilder();

        // Wrap a BufferedReader around the InputStream
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));

        // Read response until the end
        while ((line = rd.readLine()) != null) {
            total.append(line);
        }

        // Return full string
        return total.toString();
    }

    private void activatePromoTime(String days) {
        try {
            // The server's reply is taken as a whole number of days: "30" adds 30 days and then
            // records the code. A reply such as "abc" throws, is only logged, shows no popup and
            // records nothing.
            int daysInt = Integer.parseInt(days);
            invMgr.addPromoTime(daysInt);
            recordPromoCode();
        } catch (NumberFormatException nfe){
            Log.e(TAG, "Could not parse", nfe);
        }
    }

    private void recordPromoCode() {
        // Reads the stored JSON list, or starts an empty one, appends promoCode and writes the
        // list back, so a later getPromoTime finds it as a duplicate.
        ArrayList<String> pastCodes = new ArrayList<String>();
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = context.getSharedPreferences(context.getResources().getString(R.string.prefs_name), 0);
        editor = settings.edit();

        Gson gson = new Gson();
        String jsonGet = settings.getString("past_promo_codes", "");
        if(!jsonGet.equalsIgnoreCase("")){
            pastCodes = gson.fromJson(jsonGet, new TypeToken<List<String>>(){}.getType());
        }
        // promoCode was set in doInBackground, which AsyncTask finishes before onPostExecute calls
        // this method.
        pastCodes.add(promoCode);

        String jsonSet = gson.toJson(pastCodes);
        editor.putString("past_promo_codes", jsonSet);
        editor.apply();

        // After saving, the activation is reported to Flurry as "Promo Activated" with the code.
        // It is also tracked in Mixpanel, set as the profile's "Promo" property and registered as
        // a super property.
        HashMap<String, String> flurryProps = new HashMap<String, String>();
        flurryProps.put("Code", promoCode);
        FlurryAgent.logEvent("Promo Activated", flurryProps);
        JSONObject mixpanelEventProps = new JSONObject();
        try {
            mixpanelEventProps.put("Code", promoCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MixPanelUtil.getInstance().getMixpanel().track("Promo Activated", mixpanelEventProps);
        MixPanelUtil.getInstance().identify();
        JSONObject mixpanelPeopleProps = new JSONObject();
        try {
            mixpanelPeopleProps.put("Promo", promoCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MixPanelUtil.getInstance().getMixpanel().getPeople().set(mixpanelPeopleProps);
        MixPanelUtil.getInstance().getMixpanel().registerSuperProperties(mixpanelPeopleProps);
    }

    /**
     * Takes the uppercased code, posts it in doInBackground, and in onPostExecute picks a popup or
     * activates promo time on the UI thread.
     */
    private class UploadTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... code) {

            Log.v(TAG, "UploadTask doInBackground");
            // Stores the code on the outer instance so recordPromoCode can log it once the server
            // accepts it.
            UpgradeFragment.this.promoCode = code[0];

            return retrievePromoTimeFromServer(code[0]);
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            Log.v(TAG, "UploadTask onPostExecute");

            super.onPostExecute(result);
            // Checked in order: null or "error" (any case) means a network failure, then the two
            // known error texts, and any other reply is treated as a day count.
            if (result == null || result.equalsIgnoreCase("error")) { //networking error
                showErrorPopup();
            } else if (result.equalsIgnoreCase("Invalid Promo Code")){
                showInvalidCodePrompt();
            } else if (result.equalsIgnoreCase("Device Limit Reached")){
                showDeviceLimitReachedPrompt();
            } else {
                activatePromoTime(result);
            }
        }
    }


    private int getDP(int dp) {
        // Converts dp to pixels and rounds to nearest by adding 0.5 before truncating. With a
        // scale of 1.5, getDP(20) gives 30.5, which becomes 30, and getDP(1) gives 2.
        return (int) ((dp * MainActivity.getScale()) + 0.5f);
    }

}

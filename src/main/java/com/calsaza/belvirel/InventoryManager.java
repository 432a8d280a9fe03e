/*
 * Decides whether the user may run more translations and keeps purchases, bonus time and the daily
 * free-trial count in one SharedPreferences file. The constructor starts OpenIab billing setup.
 * The setup listener then resets the daily trial count and queries the inventory, and the
 * inventory listener caches owned SKUs and opens the sync variable. Promo days and tester days
 * each keep their own expiry, and a shared global expiry follows whichever is still running, so
 * expiring one falls back to the other. All cache writes go through a single shared editor, so any
 * commit also writes every pending put from other methods. Each translation and purchase is also
 * reported to Flurry and Mixpanel.
 */
package com.calsaza.belvirel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.ConditionVariable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.belvirel.core.api.ProcessingModeEnum;
import com.calsaza.belvirel.util.InAppBillingConfig;
import com.calsaza.belvirel.util.MixPanelUtil;
import com.calsaza.belvirel.util.Utils;
import com.calsaza.belvirel.views.fragments.UpgradeFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.util.Logger;

public class InventoryManager {

    /**
     * Name of the private preferences file that holds cached purchase flags, expiry timestamps and
     * trial counters.
     */
    private static final String PURCHASE_PREFS_NAME = "BelvirelPurchasePrefsFile";

    /**
     * Global expiry in epoch milliseconds that getFreeTimeRemaining reads; setGlobalExpirationDate
     * writes it from either the promo or the tester expiry.
     */
    private static final String EXPIRATION_TIMESTAMP_KEY = "timestampExpiration";
    private static final String PROMO_EXPIRATION_TIMESTAMP_KEY = "promoTimestampExpiration";
    private static final String TESTER_EXPIRATION_TIMESTAMP_KEY = "betaTesterTimestampExpiration";
    private static final String LIFETIME_COUNT_KEY = "lifetimeTranslationCount";
    public static final String EXPIRATION_DATETIME_KEY = "datetimeExpiration";
    public static final String TESTER_KEY = "betaTester";
    private static final String TESTER_OPTOUT_KEY = "betaTesterOptedOut";
    public static final String EXPIRED_TESTER_KEY = "expiredBetaTester";

    /**
     * Despite its name, this holds the time of the last daily trial reset, compared against 24
     * hours in checkAndResetTrialTimestamp.
     */
    private static final String DATE_LAST_OPENED_KEY = "timestampTrialReset";
    private static final String NUM_REMAINING_KEY = "numDailyTranslationsRemaining";

    /**
     * Number of free translations restored to a trial user at each daily reset.
     */
    private static final int DAILY_FREE_TRIAL_LIMIT = 10;

    private static final int NUM_TESTER_BONUS_DAYS = 3;

    private static final long TWENTY_FOUR_HR_IN_MS = 86400000; // 24*60*60*1000


    /**
     * Exact lifetime counts at which a "Translation Checkpoint" event is sent; counts between them
     * send nothing from this list.
     */
    private static final int[] CHECKPOINTS = new int[] { 2, 5, 10, 15, 20, 25, 50, 100, 150, 200 };

    private String TAG = InventoryManager.class.getName();

    private OpenIabHelper helper = null;
    private MainActivity parentActivity = null;
    private boolean connectedToPlayStore = false;
    /**
     * Set true when setup starts and cleared only after a successful inventory query; while true
     * and the network is up, isTranslationAllowed lets every translation through.
     */
    private boolean billingSetupInProgress = false;
    private boolean billingSupported = false;

    /**
     * Stays null until the first successful inventory query, so isPurchased and getProductDetails
     * fall back to the cache or "unavailable" before then.
     */
    private Inventory inventory = null;
    private boolean upgradePromptShown = false;

    /**
     * Stays 0 until checkAndResetTrialTimestamp loads it from the cache or resets it.
     */
    private int freeTranslationsRemaining = 0;
    private int currentLangIndex = -1;

    /**
     * Created closed in init and opened once the inventory query succeeds, so callers of
     * getSyncVar can block until store data is ready.
     */
    private ConditionVariable storeSyncVar = null;

    // local cache of purchases
    private SharedPreferences purchaseCache = null;
    /**
     * One editor shared by every method; a commit anywhere flushes all puts and removes queued
     * before it.
     */
    private SharedPreferences.Editor purchaseCacheEditor = null;

    private List<String> skuList = null;



    public InventoryManager(MainActivity parentActivity) {
        this.parentActivity = parentActivity;

        init();

    }


    /**
     * The billingSetupInProgress guard makes repeated calls do nothing while a setup is still
     * pending.
     */
    public void init() {
        if(!billingSetupInProgress) {
            // initialize the store: this triggers the In-App Billing service binding

            purchaseCache = parentActivity.getSharedPreferences(
                    PURCHASE_PREFS_NAME, 0);
            purchaseCacheEditor = purchaseCache.edit();


            // Set before startSetup so that a re-entrant init call during setup is ignored.
            billingSetupInProgress = true;


            storeSyncVar = new ConditionVariable(false);

            // Only this SKU is queried for details and cached from the inventory.
            skuList = new ArrayList<String>();
            skuList.add("ch_to_en_visual_unlimited_0001");
            OpenIabHelper.Options.Builder builder = new OpenIabHelper.Options.Builder()
                    .setStoreSearchStrategy(2)
                    .setVerifyMode(0)
                    .addStoreKeys(InAppBillingConfig.STORE_KEYS_MAP);
            // The application context is passed so the helper does not hold the activity.
            helper = new OpenIabHelper(parentActivity.getApplicationContext(), builder.build());

            Logger.setLoggable(!Utils.isReleaseMode());
            // Setup finishes asynchronously in setupFinishedListener, which chains the trial reset
            // and the inventory query.
            helper.startSetup(setupFinishedListener);
        }
    }

    public SharedPreferences getPurchaseCache() {
        return purchaseCache;
    }

    public void setUpgradePromptShown(boolean mUpgradePromptShown) {
        upgradePromptShown = mUpgradePromptShown;
    }

    public boolean isUpgradePromptShown() {
        return upgradePromptShown;
    }

    public ConditionVariable getSyncVar() {
        return storeSyncVar;
    }

    /**
     * Returns false when the helper has been released, so the caller can handle the result itself.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if(helper == null) return false;
        return helper.handleActivityResult(requestCode, resultCode, data);
    }

    public boolean isConnectedToPlayStore() {
        return connectedToPlayStore;
    }

    public boolean isBillingSupported() {
        return billingSupported;
    }

    /**
     * Calls the helper without a null check, so this works only between init and release.
     */
    public void tryPurchase(String sku) {
        Log.v(TAG, "Launching purchase flow");
        helper.launchPurchaseFlow(parentActivity, sku, 1001, purchaseFinishedListener);
    }


    /** Adds days to allow paywall bypass */
    public void addPromoTime(int days) {

        // Example: days = 7 adds 7 * 86400000 = 604800000 ms; the int is widened to long by the
        // multiplication, so large day counts do not overflow int.
        Date currDate = new Date();
        long currTimestamp = currDate.getTime();
        long promoExpirationTimestamp = currTimestamp
                + days * TWENTY_FOUR_HR_IN_MS;

        // if the previous subscription hasn't met its free-trial expiration time
        long expirationTimestamp;
        // A running tester period extends the existing global expiry by the promo days, so the
        // bonuses stack; otherwise the global expiry is simply now plus the promo days.
        if(this.isCurrentTester()) {
            expirationTimestamp = purchaseCache.getLong(
                    EXPIRATION_TIMESTAMP_KEY, 0);
            expirationTimestamp += days * TWENTY_FOUR_HR_IN_MS;
        } else {
            expirationTimestamp = promoExpirationTimestamp;
        }

        // This put is not committed here; the commit inside setGlobalExpirationDate writes it
        // together with the global expiry.
        purchaseCacheEditor.putLong(PROMO_EXPIRATION_TIMESTAMP_KEY,
                promoExpirationTimestamp);
        setGlobalExpirationDate(expirationTimestamp);
        // Listeners registered for "refresh-inventory" can redraw with the new expiry.
        broadcastEvent("refresh-inventory");
    }


    /**
     * Sends through LocalBroadcastManager, so only receivers inside this app get the event.
     */
    private void broadcastEvent(String event) {
        Log.v(TAG, "Broadcasting event " + event);
        Intent intent = new Intent(event);
        LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(intent);
    }

    /**
     * Besides answering, this clears an expired promo through removePromoTime, which may show the
     * expired prompt or move the global expiry to the tester period.
     */
    public boolean isUsingPromoTime() {
        long expirationTimestamp = purchaseCache.getLong(
                PROMO_EXPIRATION_TIMESTAMP_KEY, 0);
        // A missing key reads as 0 and counts as no promo.
        if (expirationTimestamp > 0) {
            long timeDiff = getTimeRemainingForTimestamp(expirationTimestamp);

            // did the timestamp passed already -> indicate that there is no
            // promo time remaining
            if (timeDiff <= 0) {

                // remove the promo time
                removePromoTime();
                return false;
            } else {
                return true;
            }
        }
        return false;
    }


    /**
     * Mirrors addPromoTime with a fixed NUM_TESTER_BONUS_DAYS (3 days = 259200000 ms) and also
     * tags the Mixpanel user as a beta tester.
     */
    public void registerAsBetaTester()
    {
        final JSONObject superProps = new JSONObject();
        try {
            superProps.put("Beta Tester", "Yes");
        } catch (final JSONException e) {
            Log.v(TAG, "", e);
        }
        MixPanelUtil.getInstance().getMixpanel().registerSuperProperties(superProps);


        Date currDate = new Date();
        long currTimestamp = currDate.getTime();

        purchaseCacheEditor.putBoolean(TESTER_KEY, true);

        long testerExpirationTimestamp = currTimestamp
                + NUM_TESTER_BONUS_DAYS * TWENTY_FOUR_HR_IN_MS;
        // if the previous subscription hasn't met its free-trial expiration
        // time
        long expirationTimestamp;
        // A running promo makes the tester days stack onto the current global expiry instead of
        // starting from now.
        if (this.isUsingPromoTime()) {
            expirationTimestamp = purchaseCache.getLong(
                    EXPIRATION_TIMESTAMP_KEY, 0);
            expirationTimestamp += NUM_TESTER_BONUS_DAYS
                    * TWENTY_FOUR_HR_IN_MS;
        } else {
            expirationTimestamp = testerExpirationTimestamp;
        }

        // The tester flag and tester expiry are written by the commit in setGlobalExpirationDate.
        purchaseCacheEditor.putLong(TESTER_EXPIRATION_TIMESTAMP_KEY,
                testerExpirationTimestamp);
        setGlobalExpirationDate(expirationTimestamp);

    }

    /**
     * Setting the opt-out flag lets showUpgradePrompt treat the user like an expired tester
     * afterwards.
     */
    public void cacheOptOut()
    {
        purchaseCacheEditor.putBoolean(TESTER_KEY, false);
        purchaseCacheEditor.putBoolean(TESTER_OPTOUT_KEY, true);
        purchaseCacheEditor.commit();
    }

    /**
     * The cache is updated before removeTesterTime so that the expiry fallback runs with the
     * tester flag already cleared.
     */
    public void optOutBetaTester()
    {

        cacheOptOut();
        removeTesterTime();

        final JSONObject superProps = new JSONObject();
        try {
            superProps.put("Beta Tester", "No");
        } catch (final JSONException e) {
            Log.e(TAG, "", e);
        }
        MixPanelUtil.getInstance().getMixpanel().registerSuperProperties(superProps);

    }

    public boolean didTesterOptOut() {
        return purchaseCache.getBoolean(TESTER_OPTOUT_KEY, false);
    }


    public boolean isTester()
    {
        return purchaseCache.getBoolean(TESTER_KEY, false);
    }


    private boolean isExpiredTester()
    {
        return purchaseCache.getBoolean(EXPIRED_TESTER_KEY, false);
    }


    /**
     * Returns true only for a tester who has not expired and whose tester expiry is stored and
     * still in the future; a missing expiry (0) returns false.
     */
    private boolean isCurrentTester() {
        if (!isTester() || isExpiredTester()) return false;
        else {
            long expirationTimestamp = purchaseCache.getLong(
                    TESTER_EXPIRATION_TIMESTAMP_KEY, 0);
            if (expirationTimestamp > 0) {
                long timeDiff = getTimeRemainingForTimestamp(expirationTimestamp);

                // did the timestamp passed already -> indicate that there is no
                // tester time remaining
                if (timeDiff <= 0) {
                    purchaseCacheEditor.putBoolean(EXPIRED_TESTER_KEY, true);
                    purchaseCacheEditor.commit();
                    removeTesterTime();
                    return false;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * return the remaining time in the form of milliseconds left on the given
     * timestamp
     */
    private long getTimeRemainingForTimestamp(long expirationTimestamp) {
        Date currDate = new Date();
        long currTimestamp = currDate.getTime();

        long diff = expirationTimestamp - currTimestamp;

        return diff;
    }

    /**
     * Builds the label shown for remaining unlimited time from the global expiry.
     */
    public String getFreeTimeRemaining()
    {
        long timestampExpiration = purchaseCache.getLong(EXPIRATION_TIMESTAMP_KEY, 0);
        long timeDiff = getTimeRemainingForTimestamp(timestampExpiration);
        float timeDiffInHours = timeDiff / (float)(60*60*1000);

        String remainingTimeDescription;
        // Above 23 hours the value is rounded to whole days: 50 h gives round(2.08) = 2 and "2
        // Days Unlimited", and 23.5 h gives round(0.98) = 1 and "1 Day Unlimited".
        if(timeDiffInHours > 23) {
            int numDays = (int)Math.round(timeDiffInHours / 24.0);
            if(numDays > 1) {
                remainingTimeDescription = String.format("%d Days Unlimited", numDays);
            }
            else {
                remainingTimeDescription = String.format("%d Day Unlimited", numDays);
            }
        }
        else {
            // Hours round up: 5.2 h gives "6 Hours Unlimited". Past expiry the difference is
            // negative, so the count shown is zero or below.
            int numHours = (int)Math.ceil(timeDiffInHours);
            if(numHours > 1) {
                remainingTimeDescription = String.format("%d Hours Unlimited", numHours);
            }
            else {
                remainingTimeDescription = String.format("%d Hour Unlimited", numHours);
            }
        }
        return remainingTimeDescription;
    }


    /**
     * Called when tester time ends or the user opts out. If a promo is still running, the global
     * expiry moves to the promo expiry; otherwise the global expiry is cleared and the expired
     * prompt is shown.
     */
    private void removeTesterTime() {
        purchaseCacheEditor.remove(TESTER_EXPIRATION_TIMESTAMP_KEY);
        // isUsingPromoTime may itself remove an expired promo before this branch is chosen.
        if (!isUsingPromoTime()) {

            purchaseCacheEditor.remove(EXPIRATION_DATETIME_KEY);
            purchaseCacheEditor.remove(EXPIRATION_TIMESTAMP_KEY);

            parentActivity.showSubscriptionExpiredPrompt();

        } else {

            long expirationTimestamp = purchaseCache.getLong(
                    PROMO_EXPIRATION_TIMESTAMP_KEY, 0);
            setGlobalExpirationDate(expirationTimestamp);
        }

        purchaseCacheEditor.commit();
    }

    /**
     * Counterpart of removeTesterTime: the global expiry falls back to the tester expiry if tester
     * time is still running, otherwise it is cleared and the expired prompt is shown.
     */
    private void removePromoTime() {
        purchaseCacheEditor.remove(PROMO_EXPIRATION_TIMESTAMP_KEY);
        if (!isCurrentTester()) {

            purchaseCacheEditor.remove(EXPIRATION_DATETIME_KEY);
            purchaseCacheEditor.remove(EXPIRATION_TIMESTAMP_KEY);

            parentActivity.showSubscriptionExpiredPrompt();

        } else {

            long expirationTimestamp = purchaseCache.getLong(
                    TESTER_EXPIRATION_TIMESTAMP_KEY, 0);
            setGlobalExpirationDate(expirationTimestamp);
        }

        purchaseCacheEditor.commit();
    }


    /**
     * Stores the same instant twice: as milliseconds for expiry checks and as a US-locale text in
     * the device's default time zone for display.
     */
    private void setGlobalExpirationDate(long timestamp) {
        Date expirationDate = new Date(timestamp);
        String format = "MMMM dd, yyyy 'at' h:mm a";
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        TimeZone tz = TimeZone.getDefault();
        sdf.setTimeZone(tz);
        String expirationString = sdf.format(expirationDate);

        Log.v(TAG, "free time expires on " + expirationString);

        // the timestamp is required to see if the
        // subscription/promo time has expired
        purchaseCacheEditor.putLong(EXPIRATION_TIMESTAMP_KEY, timestamp);

        // timestamp readable expiration string
        purchaseCacheEditor.putString(EXPIRATION_DATETIME_KEY, expirationString);
        purchaseCacheEditor.commit();

    }


    /**
     * Purchase state comes from the cache or the loaded inventory; promo time is not considered
     * here, so promo users are still counted as trial users in deductFreeTranslation.
     */
    private boolean isTrialUser() {

        boolean isTrialUser = !isPurchased("ch_to_en_visual_unlimited_0001")
                && !isCurrentTester();

        return isTrialUser;
    }

    public void setCurrentLanguageIndex(int index) {
        currentLangIndex = index;
    }

    public int getCurrentLanguageIndex() {
        return currentLangIndex;
    }

    // checks if the current user is allowed to make more translations
    public boolean isTranslationAllowed() {
        boolean ret = true;


        if((billingSetupInProgress && Utils.isNetworkConnected()) ||
               isPurchased("ch_to_en_visual_unlimited_0001") || isUsingPromoTime() || isCurrentTester() ||
                freeTranslationsRemaining > 0 || !hasSpentFiveMinutesInApp()) {
            // nothing to do here - this is just a comprehensive if clause
        } else {
            // The upgrade prompt appears once until setUpgradePromptShown(false) resets the flag.
            if(!upgradePromptShown) {
                Log.d(TAG, "Translation NOT allowed, hit pay wall");
                showUpgradePrompt();
                upgradePromptShown = true;
            }
            // Outside release mode the paywall is reached and the prompt shown, but the
            // translation is still allowed.
            if(Utils.isReleaseMode()) {
                ret = false;
            }
        }

        return ret;
    }


    /**
     * Expired or opted-out testers get a different prompt variant from the activity.
     */
    public void showUpgradePrompt() {
        boolean testerExpired = isExpiredTester() || didTesterOptOut();
        parentActivity.showUpgradePrompt(testerExpired);
    }

    /**
     * item "title" or "desc" (any case) picks that field, and any other value returns the price;
     * the call also updates connectedToPlayStore as a side effect.
     */
    public String getProductDetails(String sku, String item) {
        String ret = "";
        if (inventory != null && inventory.getSkuDetails(sku) != null) {
            connectedToPlayStore = true;
            if(item.equalsIgnoreCase("title"))
                ret = inventory.getSkuDetails(sku).getTitle();
            else if(item.equalsIgnoreCase("desc"))
                ret = inventory.getSkuDetails(sku).getDescription();
            else
                ret = inventory.getSkuDetails(sku).getPrice();
        } else {
            connectedToPlayStore = false;
            ret = "unavailable";
        }

        return ret;
    }


    // checks whether the given sku was purchased
    public boolean isPurchased(String sku) {
        boolean purchased = purchaseCache.getBoolean(sku, false);
        if (purchased) {
            // cached purchase exists
            Log.v(TAG, "Found purchase in cache");
        } else {
            // check inventory if there is such a purchase
            if (inventory == null) {
                purchased = false;
            } else if (inventory.hasPurchase(sku)) {
                purchased = true;
                purchaseCacheEditor.putBoolean(sku, true);
                purchaseCacheEditor.commit();
                Log.v(TAG, "Found purchase from inventory");
            } else {
                purchased = false;
            }
        }

        return purchased;
    }

    /**
     * Synchronized so that concurrent translations do not lose counter updates. The lifetime count
     * rises on every call, but the daily free count drops only for trial users who still have some
     * left.
     */
    public synchronized void deductFreeTranslation(ProcessingModeEnum processingMode, String language, String orientation) {
        // keep track of the cumulative number of translations made by this
        // user
        int lifetimeCount = getLifetimeTranslationCount();
        lifetimeCount++;
        purchaseCacheEditor.putInt(LIFETIME_COUNT_KEY, lifetimeCount);
        recordTranslationCheckpoint(lifetimeCount);
        logFlurryTranslation(processingMode.getValue(), language, orientation);

        // The count never goes below 0 because of the > 0 check.
        if (freeTranslationsRemaining > 0 && isTrialUser()) {
            freeTranslationsRemaining--;
            purchaseCacheEditor.putInt(NUM_REMAINING_KEY,
                    freeTranslationsRemaining);
            Log.d(TAG, "deducting free translation, remaining: " + freeTranslationsRemaining);
        }

        // One commit writes both counters; isCurrentTester inside recordTranslationCheckpoint may
        // already have committed the lifetime count earlier.
        purchaseCacheEditor.commit();
    }

    public int getLifetimeTranslationCount() {
        return purchaseCache.getInt(LIFETIME_COUNT_KEY, 0);
    }

    /**
     * Sends several kinds of analytics for one count: a checkpoint event on exact CHECKPOINTS
     * values, a usage event every fifth translation for paid or current-tester users, and one-time
     * milestones at 2 and 50.
     */
    public void recordTranslationCheckpoint(int lifetimeCount)
    {
        for (int chkpt : CHECKPOINTS) {
            if (chkpt == lifetimeCount) {
                final JSONObject props = new JSONObject();
                try {
                    props.put("Translations", lifetimeCount);
                } catch (final JSONException e) {
                    Log.v(TAG, "", e);
                }
                MixPanelUtil.getInstance().getMixpanel().track("Translation Checkpoint", props);
                Log.v(TAG, "Translation Checkpoint: " + lifetimeCount);
                break;
            }
        }

        boolean currentTester = isCurrentTester();
        // Reads only the cached flag, not the inventory, so a purchase not yet cached counts as
        // unpaid here.
        boolean unlimited = purchaseCache.getBoolean("ch_to_en_visual_unlimited_0001", false);

        final JSONObject props = new JSONObject();
        try {
            props.put("Cumulative Translations", lifetimeCount);
        } catch (final JSONException e) {
            Log.v(TAG, "", e);
        }

        // Each event stands for a batch of five translations, which is why the people property
        // grows by 5.0; for example, count 15 for a paid user adds 5.
        if(unlimited && lifetimeCount % 5 == 0) {
            MixPanelUtil.getInstance().getMixpanel().track("Paid Translations Used", props);
            MixPanelUtil.getInstance().getMixpanel().getPeople().increment("Paid Translations", 5.0);
        }
        else if(currentTester && lifetimeCount % 5 == 0) {
            MixPanelUtil.getInstance().getMixpanel().track("Tester Translations Used", props);
            MixPanelUtil.getInstance().getMixpanel().getPeople().increment("Tester Translations", 5.0);
        }
        else if(!unlimited && !currentTester && lifetimeCount % 5 == 0){
            // nothing to do here
        }
        else {
            Log.v(TAG, "cumulative translations: " + lifetimeCount);
        }


        if(lifetimeCount == 2) {
            MixPanelUtil.getInstance().getMixpanel().track("2 Translations Used", null);
        }


        // At 50 the user is identified and marked in both people and super properties, and the
        // quality score goes up by 2.
        if(lifetimeCount == 50) {
            MixPanelUtil.getInstance().identify();
            MixPanelUtil.getInstance().getMixpanel().getPeople().increment("Quality Score", 2.0);
            final JSONObject peopleProps = new JSONObject();
            try {
                peopleProps.put("Has Made 50 Translations", "Yes");
            } catch (final JSONException e) {
                e.printStackTrace();
            }
            MixPanelUtil.getInstance().getMixpanel().getPeople().set(peopleProps);

            final JSONObject superProps = new JSONObject();
            try {
                superProps.put("User Made 50 Translations", "Yes");
            } catch (final JSONException e) {
                e.printStackTrace();
            }
            MixPanelUtil.getInstance().getMixpanel().registerSuperProperties(superProps);

            MixPanelUtil.getInstance().getMixpanel().track("50 Translations Used", null);
        }
    }


    /**
     * Any mode other than SINGLE_LINE is reported as "Multi-line".
     */
    private void logFlurryTranslation(int processingMode, String language, String orientation) {
        HashMap<String, String> props = new HashMap<String, String>();
        if(processingMode == ProcessingModeEnum.SINGLE_LINE.getValue())
            props.put("Type", "Single-line");
        else
            props.put("Type", "Multi-line");
        props.put("Language", language);
        props.put("Orientation", orientation);
        FlurryAgent.logEvent("Translation", props);
    }

    public int getNumFreeTranslationsRemaining() {
        return freeTranslationsRemaining;
    }

    /**
     * Listeners check helper for null and return early, so callbacks that arrive after release do
     * nothing.
     */
    public void release() {
        Log.v(TAG, "releasing iab helper");
        if (helper != null)
            helper.dispose();
        helper = null;
    }

    /**
     * The cached flag is cleared first so that isPurchased cannot report the SKU from the cache.
     * The purchase is then consumed in the store with no result listener and removed from the
     * local inventory.
     */
    public void consume(String sku) {

        Log.v(TAG, "consuming sku " + sku);
        purchaseCacheEditor.putBoolean(sku, false);
        purchaseCacheEditor.commit();

        if (inventory != null && inventory.hasPurchase(sku)) {
            Log.v(TAG, "consuming purchase " + sku);
            Purchase p = inventory.getPurchase(sku);

            if (p != null)
                helper.consumeAsync(p, null);
            inventory.erasePurchase(sku);
        }
    }

    /**
     * Adds the stored cumulative seconds to the current session; for example, 240 s stored plus 70
     * s since open gives 310 s, which reaches the 300 s threshold.
     */
    public boolean hasSpentFiveMinutesInApp() {
        Date currDate = new Date();
        long currTimestamp = currDate.getTime();
        long timeDiff = currTimestamp - parentActivity.getTimeOfAppOpen();
        float timeDiffSeconds = timeDiff / (float)1000.0;

        float cumTimeInSeconds = parentActivity.getSharedPreferences(parentActivity.getResources().getString(R.string.prefs_name)
                , Context.MODE_PRIVATE).getFloat("cumulativeAppTime", 0.0f);
        return (cumTimeInSeconds + timeDiffSeconds >= 5*60);
    }

    /**
     * Refills the daily quota when more than 24 hours have passed since the last refill, otherwise
     * restores the saved count. A missing refill time reads as 0, so the first call always
     * refills.
     */
    public void checkAndResetTrialTimestamp() {
        Date currDate = new Date();
        long prevTimestamp = purchaseCache.getLong(DATE_LAST_OPENED_KEY, 0);
        long currTimestamp = currDate.getTime();

        if ((currTimestamp - prevTimestamp) > TWENTY_FOUR_HR_IN_MS) {
            purchaseCacheEditor.putLong(DATE_LAST_OPENED_KEY, currTimestamp);
            purchaseCacheEditor.putInt(NUM_REMAINING_KEY,
                    DAILY_FREE_TRIAL_LIMIT);
            purchaseCacheEditor.commit();
            freeTranslationsRemaining = DAILY_FREE_TRIAL_LIMIT;
        } else {
            // If the remaining count was never saved, the full daily limit is used.
            freeTranslationsRemaining = purchaseCache.getInt(
                    NUM_REMAINING_KEY, DAILY_FREE_TRIAL_LIMIT);
        }
    }


    /**
     * Shown at most once per install, tracked in a separate preferences file, because the
     * inventory listener calls this every time it finds the purchase.
     */
    private void showPurchasedToast() {
        SharedPreferences settings = parentActivity.getSharedPreferences("BelvirelPrefsFile", 0);
        boolean purchaseToastShown = settings.getBoolean("PurchaseToastShown", false);
        if(!purchaseToastShown) {
            Toast purchaseToast = Toast.makeText(parentActivity, "Unlimited translations upgrade successful", Toast.LENGTH_LONG);
            purchaseToast.setGravity(Gravity.BOTTOM, 0, Utils.getDP(100));
            purchaseToast.show();
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("PurchaseToastShown", true);
            editor.apply();
        }
    }



    /**
     * Runs after queryInventoryAsync. On failure it returns with billingSetupInProgress still true
     * and the sync variable still closed.
     */
    IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            Log.v(TAG, "Query inventory finished.");

            if(helper == null) return;

            if (result.isFailure() || inv == null) {
                Log.v(TAG, "Failed to query inventory: " + result);
                return;
            }
            Log.v(TAG, "Query inventory was successful.");

            // Setting the inventory first lets isPurchased and getProductDetails use store data
            // from now on.
            inventory = inv;


            // cache every purchased sku
            for (String sku : skuList) {
                if (inventory.hasPurchase(sku)) {


                    Purchase p = inventory.getPurchase(sku);

                    Log.v(TAG, "purchase = " + p);

                    purchaseCacheEditor.putBoolean(sku, true);


                    showPurchasedToast();
                }
            }

            // One commit writes the purchase flags of every SKU found.
            purchaseCacheEditor.commit();

            billingSetupInProgress = false;
            // Waiters on getSyncVar resume only after the cache holds the store's purchases.
            storeSyncVar.open();
        }
    };

    /**
     * Handles the result of tryPurchase.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            Log.v(TAG, "Purchase finished: " + result + ", purchase: "
                    + purchase);

            // The broadcast is sent before any check, so the UI refreshes after success, failure
            // or a released helper.
            broadcastEvent("refresh-inventory");

            if(helper == null) return;

            if (result.isFailure()) {
                Log.v(TAG, "Error purchasing: " + result);

            } else {
                Log.v(TAG, "Purchase successful.");

                purchaseCacheEditor.putBoolean(purchase.getSku(), true);
                purchaseCacheEditor.commit();

                String userName = parentActivity.getSharedPreferences(parentActivity.getResources().getString(R.string.prefs_name), Context.MODE_PRIVATE).getString("BelvirelAccount", null);
                // A missing or empty account name means no email is known yet, so the user is
                // asked for one.
                if(userName == null || userName.equalsIgnoreCase("")) {
                    UpgradeFragment.showEmailPrompt(parentActivity);
                }

                logPurchase(purchase.getSku());
                // Adding the purchase to the inventory keeps inventory.hasPurchase in line with
                // the cache until the next query.
                inventory.addPurchase(purchase);
            }
        }
    };


    /**
     * Maps the SKU to a product label for Flurry and Mixpanel, and identifies the Mixpanel user
     * and sets up push handling only once, guarded by the "hasIdentifiedPaidUser" flag.
     */
    public void logPurchase(String sku) {
        Log.v(TAG, "log purchase");
        String product = null;
        if(sku.equalsIgnoreCase("ch_to_en_visual_unlimited_0001")) {
            product = "Unlimited";
        }

        else if(sku.equalsIgnoreCase("One week sku")){
            product = "One Week";
        }

        HashMap<String, String> f_props = new HashMap<String, String>();
        f_props.put("Type", product);
        FlurryAgent.logEvent("Purchase", f_props);

        final JSONObject purchaseProps = new JSONObject();
        try {
            purchaseProps.put("Type", product);
        } catch (final JSONException e) {
            Log.v(TAG, "", e);
        }
        MixPanelUtil.getInstance().getMixpanel().track("Purchase", purchaseProps);


        SharedPreferences settings = parentActivity.getSharedPreferences(parentActivity.getResources().getString(R.string.prefs_name)
                    , Context.MODE_PRIVATE);
        boolean hasIdentifiedPaidUser = settings.getBoolean("hasIdentifiedPaidUser", false);
        if(!hasIdentifiedPaidUser) {
            MixPanelUtil.getInstance().identify();
            MixPanelUtil.getInstance().getMixpanel().getPeople().initPushHandling(parentActivity.getResources().getString(R.string.google_sender_id));

            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("hasIdentifiedPaidUser", true);
            editor.commit();
        }

        final JSONObject superProps = new JSONObject();
        String user_type = "";
        // The product label decides the "User Type" super property; any other label registers an
        // empty string.
        if(product.equalsIgnoreCase("Unlimited")) {
            user_type = "Unlimited";
        }
        else if(product.equalsIgnoreCase("One Week")) {
            user_type = "Subscription";
        }

        try {
            superProps.put("User Type", user_type);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        MixPanelUtil.getInstance().getMixpanel().registerSuperProperties(superProps);


    }

    /**
     * First callback after init. On success it refills or loads the trial count before asking for
     * inventory with SKU details, so the count is ready before billingSetupInProgress can be
     * cleared.
     */
    IabHelper.OnIabSetupFinishedListener setupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
        public void onIabSetupFinished(IabResult result) {
            Log.v(TAG, "iab setup finished");

            // On failure no inventory is queried, so the inventory stays null and
            // billingSetupInProgress stays true.
            if (!result.isSuccess()) {
                Log.v(TAG, "Problem setting up In-app Billing: " + result);
                billingSupported = false;
            } else {
                Log.v(TAG, "Successfully set up In-app Billing: " + result);
                billingSupported = true;

                if(helper == null) {
                    Log.v(TAG, "helper is null");
                    return;
                }

                checkAndResetTrialTimestamp();

                helper.queryInventoryAsync(true, skuList,
                        gotInventoryListener);
            }
        }
    };

}

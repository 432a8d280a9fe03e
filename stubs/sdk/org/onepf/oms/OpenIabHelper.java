// Stand-in for OpenIAB's OpenIabHelper, the app store's billing service. Its store sells nothing:
// set-up succeeds, the inventory query answers the catalogue's item details and no purchases, a
// purchase flow ends with a failure and no purchase, and the user owns nothing to consume. As an
// asynchronous store does, it answers its listeners on the main looper.
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpenIabHelper {

    // the store's catalogue: the item details it lists, by sku
    private static final Map<String, SkuDetails> CATALOGUE = new HashMap<String, SkuDetails>();
    static {
        CATALOGUE.put("ch_to_en_visual_unlimited_0001", new SkuDetails("ch_to_en_visual_unlimited_0001",
                "Unlimited Translations", "Unlimited Chinese to English visual translations", "$4.99"));
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Options options;
    private boolean setupDone = false;
    private boolean disposed = false;
    private int purchaseRequestCode = -1;

    public OpenIabHelper(Context context, Options options) {
        this.options = options;
    }

    /**
     * Always answers success, where OpenIAB first looks for a billing store and can report
     * failure.
     */
    public void startSetup(final IabHelper.OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                setupDone = true;
                listener.onIabSetupFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK,
                        "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final IabHelper.QueryInventoryFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!setupDone) {
                    listener.onQueryInventoryFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_ERROR,
                            "Billing is not set up."), null);
                    return;
                }
                Inventory inventory = new Inventory();
                if (querySkuDetails && moreSkus != null) {
                    for (String sku : moreSkus) {
                        SkuDetails details = CATALOGUE.get(sku);
                        if (details != null) {
                            inventory.addSkuDetails(details);
                        }
                    }
                }
                listener.onQueryInventoryFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK,
                        "Inventory refresh successful."), inventory);
            }
        });
    }

    /**
     * Opens no store purchase screen, unlike OpenIAB; only the request code is kept so
     * handleActivityResult can claim the matching result.
     */
    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
                                   final IabHelper.OnIabPurchaseFinishedListener listener) {
        purchaseRequestCode = requestCode;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_ERROR,
                        "Purchase of " + sku + " not completed."), null);
            }
        });
    }

    /**
     * Only claims results that carry the last purchase request code, where OpenIAB would read the
     * purchase from the data and finish the flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return requestCode == purchaseRequestCode;
    }

    public void consumeAsync(final Purchase purchase, final IabHelper.OnConsumeFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onConsumeFinished(purchase, new IabResult(
                            IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED,
                            "Item not owned: " + purchase.getSku()));
                }
            }
        });
    }

    /**
     * Only stops pending and later answers, where OpenIAB also unbinds from the store's service.
     */
    public void dispose() {
        disposed = true;
        setupDone = false;
    }

    // listeners are answered later on the main looper, and not at all once the helper is disposed
    private void post(final Runnable answer) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    answer.run();
                }
            }
        });
    }

    public static class Options {

        private final int storeSearchStrategy;
        private final int verifyMode;
        private final Map<String, String> storeKeys;

        private Options(int storeSearchStrategy, int verifyMode, Map<String, String> storeKeys) {
            this.storeSearchStrategy = storeSearchStrategy;
            this.verifyMode = verifyMode;
            this.storeKeys = storeKeys;
        }

        public static class Builder {

            private int storeSearchStrategy = 0;
            private int verifyMode = 0;
            private final Map<String, String> storeKeys = new HashMap<String, String>();

            public Builder setStoreSearchStrategy(int storeSearchStrategy) {
                this.storeSearchStrategy = storeSearchStrategy;
                return this;
            }

            public Builder setVerifyMode(int verifyMode) {
                this.verifyMode = verifyMode;
                return this;
            }

            public Builder addStoreKeys(Map<String, String> storeKeys) {
                this.storeKeys.putAll(storeKeys);
                return this;
            }

            public Options build() {
                return new Options(storeSearchStrategy, verifyMode, storeKeys);
            }
        }
    }
}

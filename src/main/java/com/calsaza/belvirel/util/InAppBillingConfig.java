package com.calsaza.belvirel.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The store map OpenIAB is given: the store's name mapped to that store's public key, which the
 * store uses to verify purchases.
 *
 * No key is kept in these sources: the value is an empty placeholder. Purchases therefore cannot
 * be verified with it, and nothing here can make an item count as paid.
 */
public class InAppBillingConfig {

    /**
     * OpenIAB's name for the Google Play store.
     */
    private static final String STORE_NAME_GOOGLE = "com.google.play";

    /**
     * Placeholder for the store's public key; intentionally empty.
     */
    private static final String STORE_KEY_PLACEHOLDER = "";

    public static final Map<String, String> STORE_KEYS_MAP = new HashMap<String, String>();

    private InAppBillingConfig() {
    }

    /**
     * Fills the store map. Called on every MainActivity creation; filling it again changes nothing.
     */
    public static void init() {
        STORE_KEYS_MAP.put(STORE_NAME_GOOGLE, STORE_KEY_PLACEHOLDER);
    }
}

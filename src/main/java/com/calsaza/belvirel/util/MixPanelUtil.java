package com.calsaza.belvirel.util;

import android.content.Context;
import android.provider.Settings;

import com.calsaza.belvirel.MainActivity;
import com.calsaza.belvirel.SplashScreen;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

/**
 * Hands out the one Mixpanel API instance the app logs its events and people properties to.
 * SplashScreen and MainActivity call getInstance right after storing their application context,
 * so the instance is made with that context.
 */
public class MixPanelUtil {

    /**
     * The Mixpanel project token. No token is kept in these sources: this is a placeholder.
     */
    private static final String MIXPANEL_TOKEN = "";

    private static MixPanelUtil instance;

    private final Context context;
    private final MixpanelAPI mixpanel;

    private MixPanelUtil(Context context) {
        this.context = context;
        mixpanel = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
    }

    public static synchronized MixPanelUtil getInstance() {
        if (instance == null) {
            Context context = MainActivity.getAppContext();
            if (context == null) {
                context = SplashScreen.getAppContext();
            }
            instance = new MixPanelUtil(context);
        }
        return instance;
    }

    public MixpanelAPI getMixpanel() {
        return mixpanel;
    }

    /**
     * Ties the events and the people properties that follow to this device, by its Android id.
     */
    public void identify() {
        String distinctId = null;
        if (context != null) {
            distinctId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        mixpanel.identify(distinctId);
        mixpanel.getPeople().identify(distinctId);
    }
}

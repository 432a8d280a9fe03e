// Stand-in for the MobileAppTracker attribution SDK: the install is only written to the log, nothing is sent.
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class MobileAppTracker {

    private static final String TAG = "MobileAppTracker";

    private String advertiserId;
    private String referralSource;

    public MobileAppTracker(Context context, String advertiserId, String conversionKey) {
        this.advertiserId = advertiserId;
    }

    public void setReferralSources(Activity activity) {
        referralSource = activity.getCallingPackage();
    }

    public void trackInstall() {
        Log.v(TAG, "install of advertiser " + advertiserId + " referred by " + referralSource);
    }
}

// Stand-in for the Facebook SDK's app events logger: app activation is only written to the log, nothing is sent.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";

    public static void activateApp(Context context) {
        Log.v(TAG, "app activated");
    }

    public static void deactivateApp(Context context) {
        Log.v(TAG, "app deactivated");
    }
}

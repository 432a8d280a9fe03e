// Stand-in for the Flurry analytics SDK: sessions and events are only written to the log, nothing is sent.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.v(TAG, "session started");
    }

    public static void onEndSession(Context context) {
        Log.v(TAG, "session ended");
    }

    public static void logEvent(String eventId) {
        Log.v(TAG, "event " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.v(TAG, "event " + eventId + " " + parameters);
    }
}

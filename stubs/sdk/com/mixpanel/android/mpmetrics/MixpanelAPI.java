// Stand-in for the Mixpanel analytics SDK: keeps super and people properties in memory and writes
// events to the log; nothing is sent.
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MixpanelAPI {

    private static final String TAG = "MixpanelAPI";

    private static final Map<String, MixpanelAPI> instances = new HashMap<String, MixpanelAPI>();

    private final JSONObject superProperties = new JSONObject();
    private final People people = new PeopleImpl();
    private String distinctId = null;

    private MixpanelAPI() {
    }

    public static MixpanelAPI getInstance(Context context, String token) {
        synchronized (instances) {
            MixpanelAPI instance = instances.get(token);
            if (instance == null) {
                instance = new MixpanelAPI();
                instances.put(token, instance);
            }
            return instance;
        }
    }

    public void identify(String distinctId) {
        this.distinctId = distinctId;
    }

    public void track(String eventName, JSONObject properties) {
        JSONObject event = new JSONObject();
        try {
            copy(superProperties, event);
            if (properties != null) {
                copy(properties, event);
            }
        } catch (JSONException e) {
            Log.e(TAG, "", e);
        }
        Log.v(TAG, "event " + eventName + " " + event + " for " + distinctId);
    }

    public void registerSuperProperties(JSONObject superProperties) {
        try {
            copy(superProperties, this.superProperties);
        } catch (JSONException e) {
            Log.e(TAG, "", e);
        }
    }

    public void flush() {
        Log.v(TAG, "flush");
    }

    public People getPeople() {
        return people;
    }

    private static void copy(JSONObject from, JSONObject to) throws JSONException {
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
    }

    public interface People {
        void identify(String distinctId);

        void set(String propertyName, Object value);

        void set(JSONObject properties);

        void increment(String name, double increment);

        void initPushHandling(String senderID);
    }

    private class PeopleImpl implements People {

        private final JSONObject properties = new JSONObject();
        private String peopleDistinctId = null;

        @Override
        public void identify(String distinctId) {
            peopleDistinctId = distinctId;
        }

        @Override
        public void set(String propertyName, Object value) {
            try {
                properties.put(propertyName, value);
            } catch (JSONException e) {
                Log.e(TAG, "", e);
            }
        }

        @Override
        public void set(JSONObject properties) {
            try {
                copy(properties, this.properties);
            } catch (JSONException e) {
                Log.e(TAG, "", e);
            }
        }

        /**
         * Keeps a running total in memory, where Mixpanel sends an add update for its server to
         * apply; a missing property counts as 0.
         */
        @Override
        public void increment(String name, double increment) {
            set(name, properties.optDouble(name, 0.0) + increment);
        }

        @Override
        public void initPushHandling(String senderID) {
            Log.v(TAG, "push handling for sender " + senderID + " of " + peopleDistinctId);
        }
    }
}

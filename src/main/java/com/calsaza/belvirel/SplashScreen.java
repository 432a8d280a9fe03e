package com.calsaza.belvirel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.flurry.android.FlurryAgent;
import com.mobileapptracker.MobileAppTracker;
import com.calsaza.belvirel.util.MixPanelUtil;
import com.calsaza.belvirel.util.Utils;
import com.calsaza.belvirel.views.fragments.OnboardingFragment;

import io.fabric.sdk.android.Fabric;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher screen. It stores the application context and resources in statics so that other code
 * can reach them through getAppContext and getRes.
 */
public class SplashScreen extends Activity {
    private static Context context;

    private static Resources resources;

    private static final String TAG = SplashScreen.class.getName();

    private MobileAppTracker mobileAppTracker;

    private static final int ONBOARDING_INTENT = 1;

    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
        setContentView(R.layout.normal_launch_screen);

        if (Utils.isReleaseMode()) {
            // This is only created in release mode and the field stays null otherwise, which is
            // why trackInstall below repeats the same check.
            mobileAppTracker = new MobileAppTracker(getApplicationContext(),
                    getResources().getString(R.string.mobileapptracker_advertiser_id),
                    getResources().getString(R.string.mobileapptracker_key));

            mobileAppTracker.setReferralSources(this);
        }

        SplashScreen.context = getApplicationContext();
        SplashScreen.resources = getResources();

        MixPanelUtil.getInstance();

        // allow the splash screen to appear for a bit even if reading preferences is actually instant-load
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the main looper after 2000 ms.
                SplashScreen.this.launch();
            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        // A destroyed splash (a rotation during the wait) leaves the launch to its new instance.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Null until an instance's onCreate has run.
     */
    public static Resources getRes() {
        return resources;
    }

    public static Context getAppContext() {
        return SplashScreen.context;
    }

    private void launch() {
        // Restore preferences
        SharedPreferences settings = getSharedPreferences("BelvirelPrefsFile", Context.MODE_PRIVATE);
        // A missing key counts as the first launch, so fresh installs and cleared app data both
        // take the onboarding path.
        boolean initialLoad = settings.getBoolean("initialLoad", true);
        // check to see if this is the very first load of the app.
        if (initialLoad) {
            MixPanelUtil.getInstance().getMixpanel().track("App Opened", null);
            FlurryAgent.logEvent("App Opened");

            // The pattern gives a 19-character timestamp in UTC with no zone suffix.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            MixPanelUtil.getInstance().getMixpanel().getPeople().set("First App Launch", sdf.format(new Date()));

            // log the install with MAT
            if (Utils.isReleaseMode())
                mobileAppTracker.trackInstall();

            // set the super properties
            JSONObject superProps = new JSONObject();
            // If a put throws, the error is logged and the properties added before it are still
            // registered.
            try {
                superProps.put("User Type", "Free");
                superProps.put("Beta Tester", "No");
                superProps.put("Email Given", "No");
                superProps.put("Has Shared", "No");
                superProps.put("User Spent 10 Minutes in App", "No");
                superProps.put("User Made 50 Translations", "No");
            } catch (JSONException e1) {
                Log.e(TAG, "", e1);
            }

            MixPanelUtil.getInstance().getMixpanel().registerSuperProperties(superProps);

            // update stored preferences
            SharedPreferences.Editor editor = settings.edit();
            // The flag is cleared before onboarding starts, so an interrupted onboarding is not
            // shown again on the next launch.
            editor.putBoolean("initialLoad", false);
            editor.apply();
            // Put up the first-run guide and free trial dialog
            Log.v(TAG, "loading guide and trial dialogs");
            // ONBOARDING_INTENT is the request code for this launch. This activity is finished,
            // so neither finishing nor leaving the onboarding returns to the splash.
            startActivityForResult(new Intent(this, OnboardingFragment.class), ONBOARDING_INTENT);
            finish();
        }
        // Otherwise, go ahead and launch the UI
        else {
            // Only the class of this instance is used to build the intent.
            MainActivity myActivity = new MainActivity();
            startActivity(new Intent(this, myActivity.getClass()));
            // Finished so that Back from the main screen does not return to the splash.
            finish();
        }
    }
}

package com.calsaza.belvirel.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

/**
 * Asks the user to rate the app. Every launch is counted; once the app has been launched
 * LAUNCHES_UNTIL_PROMPT times and DAYS_UNTIL_PROMPT days have passed since the first counted
 * launch, the prompt shows on each launch until the user rates or declines. "Remind me later"
 * starts the count again.
 */
public class AppRater {

    private static final String TAG = AppRater.class.getName();

    static final String PREFS_NAME = "apprater";
    static final String KEY_DONT_SHOW_AGAIN = "dontshowagain";
    static final String KEY_LAUNCH_COUNT = "launch_count";
    static final String KEY_FIRST_LAUNCH = "date_firstlaunch";

    static final int DAYS_UNTIL_PROMPT = 3;
    static final int LAUNCHES_UNTIL_PROMPT = 7;

    private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;

    private AppRater() {
    }

    /**
     * Counts this launch and shows the rating prompt when the rule above allows it. The context
     * must be an activity, as the prompt is a dialog.
     */
    public static void appLaunched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();

        long launchCount = prefs.getLong(KEY_LAUNCH_COUNT, 0) + 1;
        editor.putLong(KEY_LAUNCH_COUNT, launchCount);

        long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0);
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
            editor.putLong(KEY_FIRST_LAUNCH, firstLaunch);
        }
        editor.apply();

        if (launchCount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * DAY_MILLIS) {
            showRateDialog(context, prefs);
        }
    }

    private static void showRateDialog(final Context context, final SharedPreferences prefs) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy using this app, please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply();
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName()));
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.w(TAG, "No app store to open", e);
                        }
                    }
                })
                .setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        prefs.edit()
                                .putLong(KEY_LAUNCH_COUNT, 0)
                                .putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis())
                                .apply();
                    }
                })
                .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply();
                    }
                })
                .create();
        // Tracked so that MainActivity closes it with its other dialogs when it stops.
        final DialogManager dialogManager = DialogManager.getInstance();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dialogManager.removeDialog((AlertDialog) dialogInterface);
            }
        });
        dialog.show();
        dialogManager.addDialog(dialog);
    }
}

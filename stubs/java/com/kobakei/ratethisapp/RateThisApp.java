/*
 * Stand-in for the "rate this app" library (io.github.kobakei:ratethisapp), which no registry
 * reachable here serves. Only the members the app calls: it counts launches from the first one and
 * asks once to rate the app in the store after 10 launches or 7 days, until the user answers.
 */
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class RateThisApp {
    private static final String PREFS = "RateThisApp";
    private static final long WEEK_MILLIS = 7L * 24 * 60 * 60 * 1000;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Counts one launch; the first one also stores the install time. */
    public static void onCreate(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains("install_time")) editor.putLong("install_time", System.currentTimeMillis());
        editor.putInt("launch_times", prefs.getInt("launch_times", 0) + 1).apply();
    }

    public static void showRateDialogIfNeeded(Context context, int themeId) {
        SharedPreferences prefs = prefs(context);
        boolean due = prefs.getInt("launch_times", 0) >= 10
                || System.currentTimeMillis() - prefs.getLong("install_time", System.currentTimeMillis()) >= WEEK_MILLIS;
        if (prefs.getBoolean("opt_out", false) || !due) return;
        new AlertDialog.Builder(context, themeId)
                .setTitle("Rate this app")
                .setMessage("If you enjoy the app, please rate it in the store.")
                .setPositiveButton("Rate now", (dialog, which) -> {
                    prefs.edit().putBoolean("opt_out", true).apply();
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName())));
                    } catch (ActivityNotFoundException ignored) {
                    }
                })
                .setNeutralButton("Later", (dialog, which) -> prefs.edit().remove("install_time").putInt("launch_times", 0).apply())
                .setNegativeButton("No, thanks", (dialog, which) -> prefs.edit().putBoolean("opt_out", true).apply())
                .show();
    }
}

/*
 * Keeps a launch count in private preferences and, on each fifth launch, shows a dialog. The
 * dialog's positive button opens the app's store page, and its negative button only dismisses it.
 */
package com.dravilia.smiterinoapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts the launches in the "apprater" preferences and, every LAUNCHES_UNTIL_PROMPT launches, asks
 * in a dialog to rate the app in the store. Neither answer stops the asking for good.
 */
public class AppRater {
    private final static int LAUNCHES_UNTIL_PROMPT = 5;

    public static void app_launched(final Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // A missing count reads as 0, so the first launch stores 1. The new count is saved before
        // the check, so it advances whether or not a dialog appears.
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        prefs.edit().putLong("launch_count", launch_count).apply();

        // Counts 5, 10, 15 and so on prompt; a count of 4 or 6 leaves a remainder by the modulus
        // and shows nothing.
        if (launch_count % LAUNCHES_UNTIL_PROMPT == 0) {
            new AlertDialog.Builder(mContext)
                    .setTitle(mContext.getResources().getString(R.string.rate_title))
                    .setMessage(mContext.getResources().getString(R.string.rate_message))
                    .setPositiveButton(mContext.getResources().getString(R.string.rate_now), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mContext.getPackageName())));
                        }
                    })
                    .setNegativeButton(mContext.getResources().getString(R.string.rate_later), null)
                    .create().show();
        }
    }
}

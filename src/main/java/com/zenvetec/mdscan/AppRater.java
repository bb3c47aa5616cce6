/*
 * Decides whether to ask the user to rate the app, and shows that prompt. Counts live in the
 * "apprater" shared preferences. Each counted call adds one to launch_count and records the
 * first-launch time once. From the seventh call on, once three days have passed, the dialog
 * appears until a button sets dontshowagain. Nothing happens while FeatureGate.ownAppUrl is null,
 * since the rate button opens that URL.
 */
package com.zenvetec.mdscan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public abstract class AppRater {

    public static void showRateDialogIfNeeded(final Context context) {
        if (FeatureGate.ownAppUrl == null) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("apprater", 0);
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        long date_firstlaunch = prefs.getLong("date_firstlaunch", 0);
        if (date_firstlaunch == 0) {
            date_firstlaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstlaunch);
        }

        // The seventh counted call qualifies only if at least 259,200,000 ms (three days, small
        // enough for an int) have passed since the first launch. After that the dialog returns on
        // every call until dontshowagain is set.
        if (launch_count >= 7) {
            if (System.currentTimeMillis() >= date_firstlaunch + (3 * 24 * 60 * 60 * 1000)) {
                showRateDialog(context, editor);
            }
        }

        // The commit runs after the dialog is shown, because builder.show() does not wait for a
        // button, so the new count is saved whatever the user picks.
        editor.commit();
    }

    public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.ratedlgtitle));
        builder.setMessage(context.getString(R.string.ratemsg));

        builder.setPositiveButton(context.getString(R.string.ratedlgtitle), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // dontshowagain is stored only if starting the view activity did not throw;
                    // otherwise the prompt stays eligible.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FeatureGate.ownAppUrl)));

                    if (editor != null) {
                        editor.putBoolean("dontshowagain", true);
                        editor.commit();
                    }
                } catch (Exception e) {

                }
            }
        });

        // Later stores nothing, so the next qualifying call shows the dialog again.
        builder.setNeutralButton(context.getString(R.string.later), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setNegativeButton(context.getString(R.string.norate), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (editor != null) {
                        editor.putBoolean("dontshowagain", true);
                        editor.commit();
                    }
                } catch (Exception e) {

                }
            }
        });

        builder.show();
    }

}

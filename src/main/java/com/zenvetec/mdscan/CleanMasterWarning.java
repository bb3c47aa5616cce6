/*
 * Shows a warning dialog when any of three listed packages is installed, at most once every fifth
 * call. The dialog names the folder that holds the projects directory. showCleanMasterWarning
 * keeps a launch counter in the "cleanmasterwarning" preferences, and showWarningDialog writes the
 * don't-show-again choice there when OK is pressed.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

abstract public class CleanMasterWarning {
    public static boolean showCleanMasterWarning(final Activity activity) {
        if (!hasCleanMaster(activity)) {
            return false;
        }

        final SharedPreferences prefs = activity.getSharedPreferences("cleanmasterwarning", Context.MODE_PRIVATE);

        if (prefs.getBoolean("clw_dontshowagain", false)) {
            return false;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // On the first call the count is 0, so the dialog shows and 1 is stored. Calls that read
        // 1..4 store 2..5. At 5 it shows again, resets, and stores 1.
        long count = prefs.getLong("clw_launch_count", 0);

        boolean fShown = false;

        if (count % 5 == 0) {
            showWarningDialog(activity);
            fShown = true;
            // restart the launch counter after showing
            count = 0;
        }

        editor.putLong("clw_launch_count", count + 1);
        editor.commit();

        return fShown;
    }

    static boolean hasCleanMaster(Activity activity) {
        // One installed package is enough: the first match returns true, and NameNotFoundException
        // means that package is absent.
        String appName[] = {"com.cleanmaster.mguard", "com.cmcm.lite", "com.cleanmaster.mguard_x86"};

        for (int i = 0; i < appName.length; i++) {
            PackageManager mPackageManager = activity.getPackageManager();
            try {
                PackageInfo info = mPackageManager.getPackageInfo(appName[i], PackageManager.GET_ACTIVITIES);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return false;
    }

    public static void showWarningDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final View view = activity.getLayoutInflater().inflate(R.layout.cm_warning, null);

        final TextView textView = view.findViewById(R.id.text);

            String PPPath = AppConfig.getProjectsPath(activity);
            // Everything from ".Projects" on is cut away, so "/x/y/.Projects" becomes "/x/y/". A
            // path that lacks the marker or starts with it stays whole.
            int index = PPPath.indexOf(".Projects");
            if (index > 0) {
                PPPath = PPPath.substring(0, index);
            }


        textView.setText(activity.getText(R.string.cleanmaster1) + PPPath + activity.getText(R.string.cleanmaster2));
        builder.setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences prefs = activity.getSharedPreferences("cleanmasterwarning", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();

                        final CheckBox checkBox = view.findViewById(R.id.dontshow);
                        // The checkbox state is written on every OK, so leaving it unchecked also
                        // stores false.
                        editor.putBoolean("clw_dontshowagain", checkBox.isChecked());
                        editor.commit();
                    }
                })
        ;
        builder.show();
    }
}

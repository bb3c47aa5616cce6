package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Yes/no question before an action that replaces or removes something; only "yes" runs it.
 */
public abstract class ConfirmDialogs {
    static void confirm(Activity activity, String message, DialogInterface.OnClickListener onYes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message != null ? message : activity.getString(R.string.confirm_action));
        builder.setPositiveButton(R.string.yes, onYes);
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }
}

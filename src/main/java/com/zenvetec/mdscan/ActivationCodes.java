/*
 * Lets the user enter an activation code, but only when the payment type is promo code. A dialog
 * collects the text and isActivationCode checks it. A match saves a license file, reloads config
 * and license state, and shows a success dialog whose OK restarts the app. A mismatch opens an
 * error dialog. handleActivityResult takes no action on results and returns false.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

public abstract class ActivationCodes
{
    @SuppressWarnings("UnusedParameters")
    public static boolean handleActivityResult(
            Activity activity, int requestCode, int resultCode, final Intent data)
    {
        String unlockState = FeatureGate.isFeatureUnlocked;
        FeatureGate.PaymentType cyPayType = FeatureGate.PaymentType.CYPAY_PAYMENT;
        return false;
    }

    // Accepts a code whose byte sum is 613, or one shaped like "gpa.xxxx-xxxx-xxxx-..."
    static boolean isActivationCode(String s)
    {
        // getBytes uses the platform default charset, and Java bytes are signed, so any byte above
        // 127 adds a negative value to the sum.
        byte[] b = s.getBytes();
        int len = b.length;
        int n = 0;
        for (int i = 0; i < len; i++)
        {
            n += b[i];
        }
        // The sum test runs before the length check, so an input of any length can pass on its sum
        // alone.
        if (n == 613)
            return true;

        // The length must be at least 20 before indexing, because the shape test reads up to
        // b[18]. For example, a 19-byte input returns false here without touching the array.
        if (len < 20)
            return false;

        // Only the three-letter prefix, the dot at index 3 and the dashes at 8, 13 and 18 are
        // checked. Every other byte, and anything past index 19, can be anything.
        if ((b[0] != 'G' && b[0] != 'g') || (b[1] != 'P' && b[1] != 'p') || ((b[2] != 'A' && b[2] != 'a')) || b[3] != '.' || b[8] != '-' || b[13] != '-' || b[18] != '-')
            return false;

        return true;
    }

    /**
     * The OK listener is empty, so closing relies on AlertDialog dismissing itself when a button
     * is pressed.
     */
    static void showActivationError(Activity activity)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.activation_code_wrong));
        builder.setPositiveButton(activity.getString(android.R.string.ok),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                });
        builder.show();
    }

    public static void showActivationDialog(final Activity activity, View v)
    {
        String unlockState = FeatureGate.isFeatureUnlocked;
        FeatureGate.PaymentType cyPayType = FeatureGate.PaymentType.CYPAY_PAYMENT;
        // For any other payment type nothing is shown and the method just returns.
        if (FeatureGate.paymentType == FeatureGate.PaymentType.PROMOCODE_PAYMENT)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.activation_code_title));
            final EditText input = new EditText(activity);
            input.setText("");
            builder.setView(input);

            // Not cancelable, so the back key cannot close the entry dialog and the user must
            // press OK or Cancel.
            builder.setCancelable(false);
            builder.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // The text is lowercased before checking, which also changes the byte sum
                    // because lowercase letters have higher codes than uppercase ones.
                    String val = input.getText().toString().toLowerCase();
                    if (ActivationCodes.isActivationCode(val))
                    {
                        dialog.cancel();
                        // The license file is saved before AppConfig.initialize and
                        // FeatureGate.refreshLicense run, so both run after it is written.
                        new LicenseChecker().saveLicenseFile(activity);
                        AppConfig.initialize(activity);
                        FeatureGate.refreshLicense(activity);
                        ActivationCodes.showActivationSuccess(activity);
                    }
                    else
                    {
                        showActivationError(activity);
                    }
                }
            });
            builder.setNegativeButton(activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                }
            });

            builder.show();
        }
    }

    /**
     * Not cancelable, so the only way out is OK, which restarts the app.
     */
    private static void showActivationSuccess(final Activity activity)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.activation_code_ok));
        builder.setCancelable(false);
        builder.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                FileUtils.restartApp(activity);
            }
        });
        builder.show();
    }
}

/*
 * Shows a full-window translucent dialog with a text field, preset with optional text, plus OK and
 * Cancel buttons. OK is enabled only while the trimmed text is non-empty. Pressing OK dismisses
 * the dialog and hands the trimmed text to okCallback through the button's tag. Cancel dismisses
 * and calls cancelCallback; a click that reaches the layout root also dismisses but calls neither
 * callback.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.Dialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Put up a dialog with a text input.
 */
public abstract class TextInputDialog
{
    /**
     * Put up a dialog to prompt user for text.
     *
     * @param activity The parent activity.
     * @param text The preset text (null if none).
     * @param okCallback Callback when OK button is pressed.
     * @param cancelCallback Callback when Cancel button is pressed.
     */
    public static void showAddTextDialog(final Activity  activity,
                                         String          text,
                                         final View.OnClickListener    okCallback,
                                         final View.OnClickListener    cancelCallback)
    {
        final Dialog dialog = new Dialog(activity,
                android.R.style.Theme_Translucent_NoTitleBar);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.
                SOFT_INPUT_ADJUST_RESIZE); //To be able to resize dialog
        dialog.show();

        ViewGroup viewGroup;
        viewGroup = (ViewGroup)View.inflate(activity, R.layout.add_text, null);
        // A click on the root layout dismisses without calling either callback.
        viewGroup.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });
        dialog.setContentView(viewGroup);

        final EditText editText = (EditText) viewGroup.findViewById(R.id.edit);
        final TextView cancelButton = (TextView) viewGroup.findViewById(R.id.cancel_btn);
        final TextView okButton = (TextView) viewGroup.findViewById(R.id.ok_btn);

        // Attached before setText below so the preset text sets OK's enabled state and color.
        editText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                java.lang.String str = "" + editText.getText();
                str = str.trim();
                // Reads the whole field after trimming, so whitespace-only text counts as empty
                // and keeps OK disabled.
                if (TextUtils.isEmpty(str))
                {
                    okButton.setEnabled(false);
                    okButton.setTextColor(0xffb3b3b3); //Grey
                }
                else
                {
                    okButton.setEnabled(true);
                    okButton.setTextColor(0xff232323); //Dark
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
        editText.setText(text == null? "" : text);

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Dismissed first; cancelCallback may be null.
                dialog.dismiss();

                if (null != cancelCallback)
                    cancelCallback.onClick(cancelButton);
            }
        });

        okButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                dialog.dismiss();

                if (null != okCallback)
                {
                    // The callback reads the text from okButton.getTag(), trimmed the same way as
                    // the enable check.
                    okButton.setTag(("" + editText.getText()).trim());
                    okCallback.onClick(okButton);
                }
            }
        });
    }
}

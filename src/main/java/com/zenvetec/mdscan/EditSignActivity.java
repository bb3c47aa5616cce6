/*
 * Shows the sign-editing screen. It sets its layout, applies display options to the support action
 * bar when one exists, and sets the title; scan results are passed straight to onActivityResult.
 */
package com.zenvetec.mdscan;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.ActionBar;

public class EditSignActivity extends ToolbarActivity {

    @Override
    protected String getHelpTopic() {
        return null;
    }

    @Override
    protected Intent getBackIntent() {
        return null;
    }

    @Override
    public void onScanResult(ComponentActivity activity, int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_sign);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // A fixed option mask is applied as a whole, replacing any display options the action
            // bar had before.
            actionBar.setDisplayOptions(30);
        }

        setTitle(R.string.Edit_Sign_screen);
    }

}

/*
 * Saves the signature drawn through the inherited delegate into an app-private file named by
 * SignatureFiles.nextSignaturePngName, and records that name as the current signature. The fit
 * flags are cleared both in the constructor and again before the superclass onCreate runs.
 */
package com.zenvetec.mdscan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import java.io.FileOutputStream;

public class NewSignActivity extends DrawActivity {

    @Override
    void saveAndFinish() {
        if (delegate == null) {
            return;
        }
        FileOutputStream fos = null;
        String fname = SignatureFiles.nextSignaturePngName(this);
        try {
            fos = openFileOutput(fname, Context.MODE_PRIVATE);
            // Only a successful write records the file name, returns RESULT_OK and finishes. A
            // false result or any exception shows the same error toast and leaves the activity
            // open.
            if (delegate.writeTo(fos)) {
                Preferences.setCurSignature(this, fname);
                setResult(RESULT_OK, new Intent());
                finish();
            } else  {
                Toast toast = Toast.makeText(this, getString(2131886229), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            fos.flush();
            fos.close();
        } catch (Exception e) {
            Toast toast = Toast.makeText(this, getString(2131886229), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            if (fos != null) {
                try { fos.close(); } catch (Exception ignored) { }
            }
        }
    }

    public NewSignActivity() {
        fitWidth = false;
        fitHeight = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set again just before super.onCreate, so the superclass setup sees both flags as false.
        fitWidth = false;
        fitHeight = false;
        super.onCreate(savedInstanceState);
        if (delegate != null) {
            // A delegate created by the superclass is named "_sign".
            delegate.setName("_sign");
        }
    }
}

/*
 * Shows a long Toast reading "Camera error! " followed by the exception's localized message. It is
 * posted so it runs on the UI thread, and a null message appears as the text null.
 */
package com.zenvetec.mdscan;

import android.widget.Toast;

class CameraErrorRunnable implements Runnable {
    final BaseScanActivity activity;
    final Exception exception;

    CameraErrorRunnable(BaseScanActivity activity, Exception exception){
        this.activity = activity;
        this.exception = exception;
    }
    @Override
    public void run() {
        Toast.makeText(activity, "Camera error! " + exception.getLocalizedMessage(),
                Toast.LENGTH_LONG).show();
    }
}

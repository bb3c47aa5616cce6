/*
 * Forwards a print cancellation from the CancellationSignal to its PrintPageWriteTask by calling
 * cancel(true) on it.
 */
package com.zenvetec.mdscan;

import android.os.CancellationSignal;

class PrintPageCancelListener implements CancellationSignal.OnCancelListener {
    final PrintPageWriteTask task;

    PrintPageCancelListener(
            PrintPageWriteTask _task) {
        task = _task;
    }

    @Override
    public void onCancel() {
        task.cancel(true);
    }
}

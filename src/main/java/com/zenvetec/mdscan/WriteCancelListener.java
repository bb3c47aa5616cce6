/*
 * Forwards a print cancellation from the CancellationSignal to its PrintAllWriteTask by calling
 * cancel(true) on it.
 */
package com.zenvetec.mdscan;

import android.os.CancellationSignal;

class WriteCancelListener implements CancellationSignal.OnCancelListener {
    final PrintAllWriteTask task;

    WriteCancelListener(
            PrintAllWriteTask _task) {
        task = _task;
    }

    @Override
    public void onCancel() {
        task.cancel(true);
    }
}

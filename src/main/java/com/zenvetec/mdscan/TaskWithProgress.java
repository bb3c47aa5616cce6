/*
 * Runs process() on a new background thread behind an indeterminate progress dialog, then posts a
 * message so the dialog is dismissed and postprocess() runs on the constructor's thread, reading
 * what process() stored in subclass fields.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

public abstract class TaskWithProgress {
    public TaskWithProgress(final Activity activity) {
        final ProgressDialog progress = ProgressDialog.show(activity, "",
                activity.getString(R.string.processing), true);

        // The no-argument Handler binds to the calling thread's Looper, so the constructor must
        // run on a Looper thread such as the UI thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Any dismiss failure is swallowed so that postprocess() still runs.
                try {
                    progress.dismiss();
                } catch (Throwable e) {
                }
                postprocess();
            }
        };

        Thread t = new Thread() {
            public void run() {
                process();
                handler.sendEmptyMessage(0);
            }
        };
        t.start();
    }

    abstract void postprocess();
    abstract void process();
}

package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

/**
 * Construction shows a modal progress dialog, runs doWork on a new thread, then dismisses the
 * dialog and calls onFinished on the constructing thread.
 */
public abstract class ProgressWorkTask
{
    abstract public void doWork ();
    abstract public void onFinished ();

    public ProgressWorkTask(final Activity activity)
    {
        //----------------------------------------------
        // Show processing dialog box
        //----------------------------------------------
        final ProgressDialog dialog = ProgressDialog.show(activity, "", activity.getString(R.string.processing), true);

        // The no-argument Handler binds to the current thread's looper. The constructor must
        // therefore run on a looper thread, normally the UI thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg)
            {
                try { dialog.dismiss();} catch (Throwable tt) {}

                onFinished ();
            }
        };

        Thread workerThread = new Thread() {
            public void run() {
                try
                {
                    doWork ();
                }
                catch (Exception ex)
                {
                }
                // Reached whether doWork returns or throws an Exception, so the dialog is closed.
                // The exception itself is discarded.
                handler.sendEmptyMessage(0);
            }
        };

        // Started from the looper once the constructor has returned, so a subclass's own fields
        // (RenameTask's listener) are set before doWork reads them.
        handler.post(workerThread::start);
    }
}

package com.zenvetec.mdscan;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * Work that runs doInBackground off the UI thread and reports back on it (onPreExecute,
 * onPostExecute, onCancelled).
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /** Runs tasks in parallel, unlike execute, which queues them one after another. */
    public static final Executor EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> executeOn(Executor executor, Params... params) {
        executeOnExecutor(executor, params);
        return this;
    }
}

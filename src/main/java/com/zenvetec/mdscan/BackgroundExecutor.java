package com.zenvetec.mdscan;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * One background thread for the document's delayed exports. Jobs run one after another;
 * cancelAll drops the jobs that have not started yet.
 */
public class BackgroundExecutor {

    private static BackgroundExecutor instance = null;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final ArrayList<Future<?>> jobs = new ArrayList<Future<?>>();

    public static synchronized BackgroundExecutor getInstance() {
        if (instance == null) {
            instance = new BackgroundExecutor();
        }
        return instance;
    }

    public synchronized void execute(Runnable runnable) {
        jobs.add(executor.submit(runnable));
    }

    public synchronized void cancelAll() {
        for (Future<?> job : jobs) {
            job.cancel(false);
        }
        jobs.clear();
    }
}

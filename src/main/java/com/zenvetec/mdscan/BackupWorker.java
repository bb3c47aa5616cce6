/*
 * Makes a daily automatic backup of the documents through WorkManager. schedule enqueues a 24-hour
 * periodic request under a fixed unique name, and cancel removes it by the same name. doWork makes
 * the backup only when the backup preference allows it and at least one document exists, and it
 * reports success either way.
 */
package com.zenvetec.mdscan;

import android.content.Context;
import android.os.Build;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

public class BackupWorker extends Worker {

    public BackupWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    static void schedule(Context context) {

        WorkManager workManager = WorkManager.getInstance(context);

        Constraints constraints;
        // Device-idle is available as a WorkManager constraint only from API 23, so older devices
        // wait only for charging and enough storage.
        if (Build.VERSION.SDK_INT >= 23) {
            constraints = new Constraints.Builder()
                    .setRequiresDeviceIdle(true)
                    .setRequiresCharging(true)
                    .setRequiresStorageNotLow(true)
                    .build();
        }
        else {
            constraints = new Constraints.Builder()
                    .setRequiresCharging(true)
                    .setRequiresStorageNotLow(true)
                    .build();
        }

        PeriodicWorkRequest backupWorker = new PeriodicWorkRequest.Builder(BackupWorker.class, 24, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build();

        // KEEP leaves an already scheduled request as it is, so calling schedule again does not
        // restart the 24-hour period.
        workManager.enqueueUniquePeriodicWork("BACKUP_WORKER_NAME",
                ExistingPeriodicWorkPolicy.KEEP,
                backupWorker);
    }

    static void cancel(Context context) {
        WorkManager.getInstance(context)
                .cancelUniqueWork("BACKUP_WORKER_NAME");
    }

    @Override
    public ListenableWorker.Result doWork() {

        if (!Preferences.isNoBackup(getApplicationContext())) {
            if (Document.countDocuments(getApplicationContext()) > 0) {
                new BackupManager2().createAutoBackup(getApplicationContext());
            }
        }

        // Success is returned also when nothing was backed up, so WorkManager does not retry; the
        // next run comes with the next period.
        ListenableWorker.Result result = ListenableWorker.Result.success();

        return result;
    }
}

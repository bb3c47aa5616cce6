/*
 * Appends the batch file name carried by each received broadcast to a semicolon-separated queue.
 * The queue is kept in batch.dat under the app's scan directory and starts empty when that file
 * does not yet exist.
 */
package com.zenvetec.mdscan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;

public class FBBatchReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String filename = intent.getStringExtra("MDSCAN_BATCH_FILENAME");

        MakerNoteInfo bi = new MakerNoteInfo(filename);

        File batchQueue = new File(Preferences.getMdscanDir(context) +  "/batch.dat");

        String queue = "";
        if (batchQueue.exists()) {
            queue = Utils.readStringFromFile(batchQueue.getPath());
        }

        // The separator is added only after existing entries: "a;b" plus "c" becomes "a;b;c", and
        // an empty queue becomes just "c".
        if (queue.length() > 0) {
            queue = queue + ";";
        }

        queue= queue+filename;
        Utils.writeStringToFile(queue,batchQueue.getPath());

        Log.d("URA","URA"+queue);

    }
}

// Stand-in for the Google Play services document scanner. The scanner screen belongs to Play
// services, which this host lacks, so starting it always fails and the caller shows its error.
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GmsDocumentScanner {
    public Task<IntentSender> getStartScanIntent(Activity activity) {
        return Tasks.forException(new UnsupportedOperationException(
                "The Google document scanner is not available"));
    }
}

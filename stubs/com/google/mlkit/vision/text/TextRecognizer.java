// Stand-in for ML Kit's on-device text recognizer. Its engine is native Android code that needs
// Google Play services, which this host lacks, so every request fails and callers take their
// "no text" path.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

public class TextRecognizer implements java.io.Closeable {
    public Task<Text> process(InputImage image) {
        return Tasks.forException(new UnsupportedOperationException(
                "On-device text recognition is not available"));
    }

    @Override
    public void close() {
    }
}

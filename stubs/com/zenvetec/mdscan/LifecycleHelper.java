// Stand-in for the store licence-server check (a licence server is not rebuilt). It always
// refuses: once the screen is up, the listener is told to show its "not licensed" dialog.
package com.zenvetec.mdscan;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class LifecycleHelper {

    public interface Listener {
        void showLicenseDialog();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Activity activity;

    private final Runnable refuse = new Runnable() {
        @Override
        public void run() {
            if (activity != null && !activity.isFinishing())
                listener.showLicenseDialog();
        }
    };
    private final Listener listener;

    public LifecycleHelper(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        handler.post(refuse);
    }

    public void release() {
        handler.removeCallbacks(refuse);
        activity = null;
    }
}

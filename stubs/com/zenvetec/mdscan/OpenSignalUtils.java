// Stand-in for the OpenSignal network-measurement SDK, an analytics service that is not
// rebuilt. The SDK is not part of this build, so it is never available and its switch is hidden.
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class OpenSignalUtils {
    public static boolean isAvailable(Context context) {
        return false;
    }

    public static void showPrompt(Activity activity, View anchor) {
    }

    public static void disable(Context context) {
    }

    public static void stop(Context context) {
    }
}

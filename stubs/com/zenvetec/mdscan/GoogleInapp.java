// Stand-in for Google Play in-app billing (billing service, not rebuilt). It answers unpaid:
// the store is never available, so no purchase starts.
package com.zenvetec.mdscan;

import android.app.Activity;

public class GoogleInapp {
    public boolean canInApp(Activity activity) {
        return false;
    }

    public void adsOpoutPurchase(Activity activity) {
        Utils.notInFreeMessage(activity, 0);
    }

    public void readPDFPurchase(Activity activity) {
        Utils.notInFreeMessage(activity, 0);
    }

    public void OCRPurchase(Activity activity) {
        Utils.notInFreeMessage(activity, 0);
    }
}

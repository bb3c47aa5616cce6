// Stand-in for the ad-consent (GDPR) SDK, an ad service that is not rebuilt. This build serves
// no ads (AdsManager.useAds is 0), so there is no consent to ask for or to reset.
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Context;

public class ConsentHelper {
    public static void showConsent(Activity activity) {
    }

    public static void resetConsent(Context context) {
    }
}

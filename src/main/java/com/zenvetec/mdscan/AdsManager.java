/*
 * Holds ad network IDs and a selector for which network to use. Also exposes banner and
 * full-screen ad entry points: startAdsInView returns null here, and the other two have empty
 * bodies.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

public class AdsManager {

    static final int ADMOB_ID = 1;
    static final int MOPUB_ID = 2;

    static String adMobBannerID = "ADMOB_BANNER_ID_PLACEHOLDER";
    static String adMobFullScreenID = "ADMOB_FULLSCREEN_ID_PLACEHOLDER";
    static String mopubBannerID = "MOPUB_BANNER_ID_PLACEHOLDER";
    static String mopubFullScreenID = "MOPUB_FULLSCREEN_ID_PLACEHOLDER";
    /**
     * Chooses the ad network and is compared against ADMOB_ID and MOPUB_ID.
     */
    static int useAds = 0;

    static boolean checkInet(Activity activity) {
        ConnectivityManager conMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        // Returns true only when there is an active network that is both connected and available.
        // When there is no active network, getActiveNetworkInfo gives null.
        if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable()) return true;
        return false;
    }

    public static View startAdsInView(Activity activity)
    {
        return null;
    }

    public static void stopAdsInView(Activity activity, View adView)
    {
    }

    public static void showFullScreenAd(Activity activity)
    {
    }
}

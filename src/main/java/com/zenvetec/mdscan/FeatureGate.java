package com.zenvetec.mdscan;

import android.app.Activity;

/**
 * Build configuration and licence state. AppConfig.initialize creates it once; refreshLicense
 * re-reads the licence that LicenseChecker keeps, and every feature check reads the result.
 */
public class FeatureGate {

    enum PaymentType { NO_PAYMENT, PROMOCODE_PAYMENT, CYPAY_PAYMENT, GOOGLE_INAPP, SAMSUNG_INAPP }

    /** How this build is paid for: an activation code unlocks it. */
    static PaymentType paymentType = PaymentType.PROMOCODE_PAYMENT;

    /** Text that the licence file holds once a valid activation code was entered. */
    static final String expectedLicense = "MDScan full version";

    static final String isFeatureUnlocked = "feature_unlocked";

    /** Support address shown in the about box; a placeholder (example.com is reserved). */
    static final String SUPPORT_MAIL = "support@example.com";
    static final String appProMarketAddress = "";
    /** Store page of this app, where the rating prompt sends the user. */
    static final String ownAppUrl = "market://details?id=com.zenvetec.mdscan";
    public static final String DROPBOX_APP_KEY = "DROPBOX_APP_KEY_PLACEHOLDER";

    /** Where OCR language packs are downloaded from; the system property points it elsewhere. */
    static String baseUrl = System.getProperty("mdscan.ocr.url", "http://localhost:8080/ocr/");
    static String scriptBaseUrl = baseUrl + "script/";
    static final String ocrDataFolder = "ocr";
    /** OCR language packs can be installed from baseUrl in this build. */
    static final boolean ocrDownload = true;

    /** Google services (Drive, sign-in) are used by this build. */
    static boolean pendingInit = true;

    /** Result of the last licence check. */
    static boolean licensed = false;

    /** Set once the licence check ran and found no licence: output then carries the watermark. */
    static boolean licenseChecked = false;

    public static void refreshLicense(Activity activity) {
        licensed = new LicenseChecker().isLicensed(activity, 0);
        licenseChecked = !licensed;
    }

    /** True while the licence does not cover the feature; the caller then offers the upgrade. */
    static boolean isFeatureLocked(Activity activity, int feature) {
        return !licensed;
    }
}

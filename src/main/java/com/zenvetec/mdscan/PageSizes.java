/*
 * Builds PageLayout objects that pair the user's saved paper size with a content size, which is
 * either the saved custom document size or one of four fixed width and height pairs.
 */
package com.zenvetec.mdscan;

import android.content.Context;

public abstract class PageSizes {
    /**
     * Preferences fills a two-slot array as width then height, and the content size is passed
     * after it in the same order.
     */
    private static PageLayout createPageSize(Context context, float width, float height) {
        float[] paperSize = new float[2];
        Preferences.getPaperSize(context, paperSize);
        float pageWidth = paperSize[0];
        float pageHeight = paperSize[1];

        return new PageLayout(context, pageWidth, pageHeight, width, height);
    }

    public static PageLayout getDefaultSize(Context context) {
        float[] paperSize = new float[2];
        Preferences.getCustomDocSize(context, paperSize);
        return createPageSize(context, paperSize[0], paperSize[1]);
    }

    public static PageLayout getA7Size(Context context) {
        return createPageSize(context, 2.913f, 4.134f);
    }

    /**
     * Width comes first, so card and envelope are landscape while A7 and small format are
     * portrait.
     */
    public static PageLayout getCardSize(Context context) {
        return createPageSize(context, 3.370f, 2.125f);
    }

    public static PageLayout getSmallFormatSize(Context context) {
        return createPageSize(context, 3.5f, 4.9f);
    }

    public static PageLayout getEnvelopeSize(Context context) {
        return createPageSize(context, 6.9f, 4.9f);
    }
}

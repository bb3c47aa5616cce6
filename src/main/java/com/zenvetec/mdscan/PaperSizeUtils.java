package com.zenvetec.mdscan;

import android.icu.util.LocaleData;
import android.icu.util.ULocale;

/**
 * The locale's paper size: A4 where it measures in SI units, Letter otherwise. Settings and
 * Preferences ask it whether the locale is metric.
 */
public class PaperSizeUtils {
    static final int A4 = 0;
    static final int LETTER = 1;

    static int getDefaultPaperSize() {
        return LocaleData.getMeasurementSystem(ULocale.getDefault()) == LocaleData.MeasurementSystem.SI ? A4 : LETTER;
    }
}

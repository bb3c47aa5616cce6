/*
 * Stores and reads the app's settings through static methods over the default SharedPreferences,
 * looking the store up again on each call, so the abstract class keeps no fields and callers share
 * state only through the stored keys. Getters supply a default when a key is absent. Several of
 * them turn list-preference strings or stored ints into numbers, enums, file names or paper
 * dimensions, and send unknown codes to a fallback. WebDAV user, password and URL are kept in a
 * separate private store named "webdav". The three init methods fill in a value from the locale,
 * SDK level or resources only while it is still unset. Setters use either commit, which blocks
 * until the value is on disk, or apply, which updates memory at once and writes in the background.
 */
package com.zenvetec.mdscan;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class Preferences {
    /**
     * Stores the value with commit, so it is on disk by the time the call returns; getFolder
     * yields 0 until anything has been stored.
     */
    static public void setFolder(Context sc, int x) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("folder", x);
        ed.commit();
    }

    static public int getFolder(Context sc) {
        return PreferenceManager.getDefaultSharedPreferences(sc).getInt("folder", 0);
    }

    static public boolean isUseExportFolders(Context sc) {
        return PreferenceManager.getDefaultSharedPreferences(sc).getBoolean("use_export_folders", false);
    }

    /**
     * Returns an empty string until setDefaultFolder has stored a value.
     */
    static public String getDefaultFolder(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getString("defaultfolder", "");
    }

    static public void setDefaultFolder(Context sc, String x) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("defaultfolder", x);
        ed.commit();
    }

    /**
     * Falls back to "Common" when no document folder has been chosen, and has no setter here.
     */
    static public String getDefaultDocFolder(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getString("defaultdocfolder", "Common");
    }

    /**
     * "default_name" holds a numeric string, as a list preference does, and is parsed with
     * Integer.parseInt, so stored text that is not a number throws NumberFormatException. Codes 1
     * to 5 select a date-based format. Any other code, including the default 0, gives "Scan " plus
     * the number, for example number 7 gives "Scan 7". Every format uses Locale.US, so the digits
     * stay ASCII whatever the device locale.
     */
    static public String getDefaultName(Context sc, int number) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        int nameType = Integer.parseInt(prefs.getString("default_name", "0"));
        switch (nameType) {
            case 1:
                // For number 3 this gives "Scan 3(" followed by the two-digit year, month and day
                // joined by dots, then ")", with no space before the parenthesis.
                return "Scan " + Integer.toString(number) + "(" + new SimpleDateFormat("yy.MM.dd", Locale.US).format(new Date()) + ")";
            case 2:
                // Codes 2, 3 and 5 ignore the number, so two names built within the same second
                // come out identical.
                return new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date());
            case 3:
                return new SimpleDateFormat("yy.MM.dd HH:mm:ss", Locale.US).format(new Date());
            case 4:
                return "Scan " + Integer.toString(number) + "(" + new SimpleDateFormat("dd.MM.yy", Locale.US).format(new Date()) + ")";
            case 5:
                return new SimpleDateFormat("dd.MM.yy HH:mm:ss", Locale.US).format(new Date());
            default:
                return "Scan " + Integer.toString(number);
        }
    }

    /**
     * Unlike "default_name", this code is stored as an int rather than a string, so it is read
     * with getInt and never parsed.
     */
    static public int getDefaultJpegNameType(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getInt("default_jpeg_name", 0);
    }

    static public void setDefaultJpegNameType(Context sc, int x) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("default_jpeg_name", x);
        // apply updates the in-memory value at once, so a getDefaultJpegNameType call right after
        // this one already sees x even before the disk write ends.
        ed.apply();
    }

    /**
     * Uses the same code table as getDefaultName but takes the code from the int preference, so a
     * format added to one switch has to be added to the other to keep page names and JPEG names in
     * step.
     */
    static public String getDefaultJpegName(Context sc, int number) {
        int nameType = getDefaultJpegNameType(sc);
        switch (nameType) {
            case 1:
                return "Scan " + Integer.toString(number) + "(" + new SimpleDateFormat("yy.MM.dd", Locale.US).format(new Date()) + ")";
            case 2:
                return new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date());
            case 3:
                return new SimpleDateFormat("yy.MM.dd HH:mm:ss", Locale.US).format(new Date());
            case 4:
                return "Scan " + Integer.toString(number) + "(" + new SimpleDateFormat("dd.MM.yy", Locale.US).format(new Date()) + ")";
            case 5:
                return new SimpleDateFormat("dd.MM.yy HH:mm:ss", Locale.US).format(new Date());
            default:
                return "Scan " + Integer.toString(number);
        }
    }

    static public void setDefaultOpenedFolder(Context sc, String x) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("default_opened_folder", x);
        ed.commit();
    }

    /**
     * Empty string until setDefaultOpenedFolder has stored a path.
     */
    static public String getDefaultOpenedFolder(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getString("default_opened_folder", "");
    }

    static public boolean isBackAsUp(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getBoolean("backasup", false);
    }

    static public boolean isUnsupported(Context sc) {
        return false;
    }

    /**
     * The layout is kept as a string with default "-1" and parsed back to an int, so getUiLayout
     * returns -1 when nothing is stored.
     */
    static public int getUiLayout(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        String l = prefs.getString("ui_layout", "-1");
        return Integer.parseInt(l);
    }

    static public void setUiLayout(Context sc, int x) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor ed = prefs.edit();
        // The int goes in as a string because getUiLayout reads the key with getString, which
        // throws ClassCastException if the key holds a value of another type.
        ed.putString("ui_layout", Integer.toString(x));
        ed.commit();
    }

    /**
     * Returns 0 until setMlPreset has stored a value.
     */
    static public int getMlPreset(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getInt("mlpreset", 0);
    }

    static public void setMlPreset(Context sc, int x) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("mlpreset", x);
        ed.commit();
    }

    /**
     * Defaults to on, so the magnifier is shown until it is switched off.
     */
    static public boolean isMagnifier(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getBoolean("magnifier", true);
    }

    static public void setMagnifier(Context sc, boolean enable) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("magnifier", enable);
        ed.commit();
    }

    /**
     * Defaults to on when the key has never been written.
     */
    static public boolean isMidCorners(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getBoolean("midcorners", true);
    }

    static public void setMidCorners(Context sc, boolean enable) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("midcorners", enable);
        ed.commit();
    }

    /**
     * ML autocrop defaults to off, while batch autocrop below defaults to on.
     */
    static public boolean isMlAutocrop(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getBoolean("mlautocrop", false);
    }

    static public void setMlAutocrop(Context sc, boolean enable) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("mlautocrop", enable);
        ed.commit();
    }

    static public boolean isBatchAutocrop(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getBoolean("batchautocrop", true);
    }

    static public void setBatchAutocrop(Context sc, boolean enable) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("batchautocrop", enable);
        ed.commit();
    }

    /**
     * The default depends on the processor count: 1 or fewer cores give 0, more give 1, so a
     * 4-core device reads 1 until a value is stored.
     */
    static public int getBatchPreset(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getInt("batchpreset", AppConfig.getProcessorCount() <= 1 ? 0 : 1);
    }

    static public void setBatchPreset(Context sc, int x) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("batchpreset", x);
        ed.commit();
    }

    static public boolean isBatchSpyMode(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getBoolean("batchspymode", false);
    }

    static public void setBatchSpyMode(Context sc, boolean enable) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("batchspymode", enable);
        ed.commit();
    }

    /**
     * Same processor-count default as getBatchPreset, kept under its own key so the two presets
     * can differ.
     */
    static public int getReeditPreset(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getInt("reeditpreset", AppConfig.getProcessorCount() <= 1 ? 0 : 1);
    }

    static public void setReeditPreset(Context sc, int x) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("reeditpreset", x);
        ed.commit();
    }

    /**
     * Returns 1 when nothing is stored.
     */
    static public int getReeditCropVal(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getInt("reeditcropval", 1);
    }

    static public void setReeditCropVal(Context sc, int x) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("reeditcropval", x);
        ed.commit();
    }

    /**
     * Returns 1 when nothing is stored, unlike the batch and re-edit presets, whose default
     * depends on the core count.
     */
    static public int getPreset(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getInt("preset", 1);
    }

    static public void setPreset(Context sc, int x) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("preset", x);
        ed.commit();
    }

    /**
     * Defaults to 1 while the image setting below defaults to 0.
     */
    static public int getMergePagesDpi(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getInt("merge_pages_dpi", 1);
    }

    static public void setMergePagesDpi(Context sc, int x) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("merge_pages_dpi", x);
        ed.commit();
    }

    static public int getMergePagesImgs(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getInt("merge_pages_imgs", 0);
    }

    static public void setMergePagesImgs(Context sc, int x) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("merge_pages_imgs", x);
        ed.commit();
    }

    /**
     * The default sort code is 1, and the direction flag is kept separately under
     * "multloadsortrevers".
     */
    static public int getMultLoadSort(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getInt("multloadsort", 1);
    }

    static public boolean isMultLoadSortReverse(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        // The key is spelled "multloadsortrevers" here and in setMultLoadSortReverse; both have to
        // match exactly or the flag is lost.
        return prefs.getBoolean("multloadsortrevers", false);
    }

    static public void setMultLoadSort(Context sc, int x) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("multloadsort", x);
        ed.apply();
    }

    static public void setMultLoadSortReverse(Context sc, boolean x) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("multloadsortrevers", x);
        ed.apply();
    }

    /**
     * The theme code is a numeric string with default "0", parsed on each call.
     */
    static public int getUiTheme(Context sc) {
        String l = PreferenceManager.getDefaultSharedPreferences(sc).getString("ui_theme", "0");
        return Integer.parseInt(l);
    }

    /**
     * Themes 1 (light) and 4 (white) use the light style; see AppConfig.applyThemeColor.
     */
    static public boolean isLightTheme(Context sc) {
        int theme = getUiTheme(sc);
        return theme == 1 || theme == 4;
    }

    /**
     * The engine code is stored as a string and parsed on every call. With the default "0", this
     * check and the three below all return false until initOcrEngine or the user sets the engine.
     */
    static public boolean isOcrEngine4(Context sc) {
        String l = PreferenceManager.getDefaultSharedPreferences(sc).getString("ocr_engine", "0");
        return Integer.parseInt(l) == 4;
    }

    static public boolean isOcrEngine3(Context sc) {
        String l = PreferenceManager.getDefaultSharedPreferences(sc).getString("ocr_engine", "0");
        return Integer.parseInt(l) == 3;
    }

    static public boolean isOcrEngine2(Context sc) {
        String l = PreferenceManager.getDefaultSharedPreferences(sc).getString("ocr_engine", "0");
        return Integer.parseInt(l) == 2;
    }

    /**
     * True for engine code 1 or 2; the string is parsed once for each comparison.
     */
    static public boolean isOcrEngine1Or2(Context sc) {
        String l = PreferenceManager.getDefaultSharedPreferences(sc).getString("ocr_engine", "0");
        return Integer.parseInt(l) == 1 || Integer.parseInt(l) == 2;
    }

    /**
     * Defaults to mode 3 and is saved with apply in the setter.
     */
    static public int getGoogleScannerMode(Context sc)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getInt("google_scanner_mode", 3);
    }

    static public void setGoogleScannerMode(Context sc, int x)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("google_scanner_mode", x);
        ed.apply();
    }

    /**
     * Runs only while "ocr_engine_first_start" is still true, which it is by default, and picks
     * the engine code from the writing script of the current locale. Once a value is committed,
     * every later call returns at the first check.
     */
    static public void initOcrEngine(final Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.getBoolean("ocr_engine_first_start", true)) {
            return;
        }
        // The cleared flag and the engine code go into the same editor, so a single commit stores
        // both together.
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.putBoolean("ocr_engine_first_start", false);

        Configuration conf = context.getResources().getConfiguration();
        // ICUCompat.maximizeAndGetScript may yield null. Both branches below test for that before calling
        // compareTo.
        String currentScript = androidx.core.text.ICUCompat.maximizeAndGetScript(conf.locale);

        // With the feature enabled, Latin, Japanese, Korean, both Chinese scripts and Cyrillic get
        // engine "3", and every other script gets "0". For example, a locale whose script is
        // "Arab" stores "0".
        if (ScannerDefaults.isFeatureEnabled()) {
            // When the script is null in this branch, no commit runs, so the first-start flag is
            // not stored and the detection repeats on the next call.
            if (currentScript != null) {
                boolean isLatin = currentScript.compareTo("Latn") == 0;//Latn

                boolean isJapanese = currentScript.compareTo("Jpan") == 0;
                boolean isKorean = currentScript.compareTo("Kore") == 0;
                boolean isTraditionalChinese = currentScript.compareTo("Hant") == 0; //Hant
                boolean isSimplifiedChinese = currentScript.compareTo("Hans") == 0; //Hans
                boolean isCyrillic = currentScript.compareTo("Cyrl") == 0;//Cyrl
                if (isLatin || isJapanese || isKorean || isTraditionalChinese || isSimplifiedChinese || isCyrillic) {
                    ed.putString("ocr_engine", "3");
                    ed.commit();
                } else {
                    ed.putString("ocr_engine", "0");
                    ed.commit();
                }
            }
        } else {
            // Without the feature, only the Latin script gets engine "1"; any other script, and a
            // null script, store "0", so this branch always commits.
            if (currentScript != null && (currentScript.compareTo("Latn") == 0)) {
                ed.putString("ocr_engine", "1");
                ed.commit();
            } else {
                ed.putString("ocr_engine", "0");
                ed.commit();
            }

        }

    }

    static public boolean isNotStoreOriginal(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getBoolean("notstoreoriginal", false);
    }

    static public boolean isNotUseDefaultFolder(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getBoolean("not_use_default_folder", false);
    }

    static public boolean isGdpr(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getBoolean("gdpr", false);
    }

    static public boolean isVolToTake(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getBoolean("vol_to_take", false);
    }

    static public void setVolToTake(Context sc, boolean x) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("vol_to_take", x);
        ed.commit();
    }


    /**
     * Folders are on by default.
     */
    public static boolean isUseFolders(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getBoolean("use_folders", true);
    }

    /**
     * Autoselect is on by default and saved with commit.
     */
    public static boolean isAutoselect(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getBoolean("autoselect", true);
    }

    public static void setAutoselect(Context sc, boolean enable) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("autoselect", enable);
        ed.commit();
    }

    /**
     * "imagesize" holds either "0" or a string of the form width "x" height; only the part before
     * the first "x" is returned. For example, "1600x1200" splits into "1600" and "1200", giving
     * 1600.
     */
    public static int getImageSize(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        String s = prefs.getString("imagesize", "0");
        // "0" is returned as 0 without splitting.
        if (s.equals("0")) return 0;
        String[] sz = s.split("x");
        // A stored value with nothing before the "x", such as "x" alone, splits into an empty
        // array and gives 0. A non-numeric width throws NumberFormatException.
        if (sz.length > 0) {
            return Integer.parseInt(sz[0]);
        }
        return 0;
    }

    /**
     * Maps a requested width onto one entry of the R.array.imagesizes resource. The array must not
     * be empty, and each entry must begin with an integer followed by "x"; the bucket tests below
     * work when the entries run from widest to narrowest.
     */
    public static void setImageSize(Context s, int x) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(s);
        SharedPreferences.Editor ed = prefs.edit();
        String[] sizes = s.getResources().getStringArray(R.array.imagesizes);
        // A width above the first entry's width stores the first entry.
        if (x > Integer.parseInt(sizes[0].split("x")[0])) {
            ed.putString("imagesize", sizes[0]);
            ed.commit();
            return;
        }
        // Picks the entry whose width is at least x while the next entry's width is below x. For
        // widths 3000, 2000 and 1000, x = 1500 fails at i = 0 (1500 is not above 2000) and matches
        // at i = 1, storing the 2000 entry.
        for (int i = 0; i < sizes.length - 1; i++) {
            int ix = Integer.parseInt(sizes[i].split("x")[0]);
            int ix1 = Integer.parseInt(sizes[i + 1].split("x")[0]);
            if (x <= ix && x > ix1) {
                ed.putString("imagesize", sizes[i]);
                ed.commit();
                return;
            }
        }
        // Reached when x is at or below every width tested, for example 500 with the widths above,
        // so the last entry is stored.
        ed.putString("imagesize", sizes[sizes.length - 1]);
        ed.commit();
    }

    /**
     * The stored code is a numeric string: 0 gives JPEG quality 85, 1 gives 50, 2 gives 30, and
     * any other number also gives 85.
     */
    public static int getQuality(Context s) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(s);
        String l = prefs.getString("quality", "0");
        int qualInt = Integer.parseInt(l);
        switch (qualInt) {
            case 0:
                return 85;
            case 1:
                return 50;
            case 2:
                return 30;
            default:
                return 85;
        }
    }

    /**
     * With no stored value the units follow the locale's paper size: 0 when PaperSizeUtils reports
     * A4 as the default, 1 otherwise.
     */
    public static int getUnits(Context s) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(s);
        int defUnits = PaperSizeUtils.getDefaultPaperSize() == PaperSizeUtils.A4 ? 0 : 1;
        return prefs.getInt("units", defUnits);
    }

    public static void setUnits(Context s, int x) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(s);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("units", x);
        ed.commit();
    }

    public static void setPagesDir(Context sc, String dir) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("pagesdir", dir);
        ed.commit();
    }

    /**
     * An empty value is returned as is. A path that no longer exists yields "" but stays stored,
     * so it comes back if the directory reappears.
     */
    public static String getPagesDir(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        String dir = prefs.getString("pagesdir", "");
        if (dir.length() == 0 || new File(dir).exists()) {
            return dir;
        }
        return "";
    }

    public static void setPdfsDir(Context sc, String dir) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("pdfsdir", dir);
        ed.commit();
    }

    /**
     * Same existence check as getPagesDir, applied to the PDF directory.
     */
    public static String getPdfsDir(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        String dir = prefs.getString("pdfsdir", "");
        if (dir.length() == 0 || new File(dir).exists()) {
            return dir;
        }
        return "";
    }

    /**
     * With no stored URI, returns a file URI for a "PDFs" directory under the app's external files
     * directory; otherwise parses back the string that setPdfsUri stored with Uri.toString.
     */
    public static Uri getPdfsUri(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        String dir = prefs.getString("pdfsuri", "");
        if (dir.length() == 0) {
            dir = sc.getExternalFilesDir(null).getPath() + "/PDFs";
            return Uri.fromFile(new File(dir));
        }
        return Uri.parse(dir);
    }

    public static void setPdfsUri(Context sc, Uri dir) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("pdfsuri", dir.toString());
        ed.commit();
    }

    public static void setMdscanDir(Context ss, String dir) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ss);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("mdscandir", dir);
        ed.commit();
    }

    /**
     * Besides returning "" for a missing directory, clears "store_on_sd", while the stale
     * "mdscandir" path itself stays stored.
     */
    public static String getMdscanDir(Context ss) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ss);
        String dir = prefs.getString("mdscandir", "");
        if (dir.length() == 0 || new File(dir).exists()) {
            return dir;
        }
        // Clearing the flag here means any reader of "store_on_sd" sees false from now on, even if
        // the directory returns later.
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(ss).edit();
        ed.putBoolean("store_on_sd", false);
        ed.commit();
        return "";
    }

    /**
     * 24-bit output is on by default.
     */
    public static boolean isUse24Bit(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getBoolean("use24bit", true);
    }

    /**
     * Any exception while fetching or reading the flag, such as a ClassCastException when the key
     * holds another type, yields false.
     */
    public static boolean isPdfEncryption(Context sc) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
            return prefs.getBoolean("pdfencryption", false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Codes "0", "1" and "2" map to the basic, advanced and system writers. An unknown code drops
     * out of the switch to the advanced writer, and so does any exception raised while reading.
     */
    public static PdfExporter.PdfWriterMode getPdfWriter(Context sc) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
            String writer = prefs.getString("pdf_writer", "1");
            switch (writer) {
                case "0":
                    return PdfExporter.PdfWriterMode.PDF_WRITER_BASIC;
                case "1":
                    return PdfExporter.PdfWriterMode.PDF_WRITER_ADVANCED;
                case "2":
                    return PdfExporter.PdfWriterMode.PDF_WRITER_SYSTEM;
            }
        } catch (Exception e) {
            return PdfExporter.PdfWriterMode.PDF_WRITER_ADVANCED;
        }
        return PdfExporter.PdfWriterMode.PDF_WRITER_ADVANCED;
    }

    /**
     * Swipe-to-delete is on by default.
     */
    public static boolean isSwipeToDel(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getBoolean("swipe_to_del", true);
    }

    public static boolean isUseOldCamera(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getBoolean("useoldcamera", false);
    }

    /**
     * Off by default and saved with apply in the setter below.
     */
    public static boolean isUseTessScript(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getBoolean("use_tess_script", false);
    }

    public static void setUseTessScript(Context sc, boolean use) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("use_tess_script", use);
        ed.apply();
    }

    /**
     * Whenever DocumentTreeAccessKt.isScopedStorageAvailable() reports true, returns true without
     * reading the stored flag, so "nobackup" only matters where that check is false.
     */
    public static boolean isNoBackup(Context sc) {
        if (DocumentTreeAccessKt.isScopedStorageAvailable()) {
            return true;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getBoolean("nobackup", false);
    }

    public static void setPdfInitialDir(Context sc, String s) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("pdfinitialdir", s);
        ed.commit();
    }

    /**
     * Returns null, not an empty string, when no initial directory has been stored, so callers
     * must check for null.
     */
    public static String getPdfInitialDir(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getString("pdfinitialdir", null);
    }

    /**
     * Translates the stored string code into a CameraApi value: "0" API1, "1" API2, "2" system,
     * "3" APIX, "4" scanner.
     */
    public static CameraApi getCameraApi(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default "5" matches none of the codes and yields CAMERA_UNDEFINED, which is how
        // initCameraApi tells that no camera has been chosen yet.
        String cameraInt = prefs.getString("camera_api", "5");
        if (cameraInt.equals("0")) {
            return CameraApi.CAMERA_API1;
        } else if (cameraInt.equals("1")) {
            return CameraApi.CAMERA_API2;
        } else if (cameraInt.equals("2")) {
            return CameraApi.CAMERA_SYSTEM;
        } else if (cameraInt.equals("3")) {
            return CameraApi.CAMERA_APIX;
        } else if (cameraInt.equals("4")) {
            return CameraApi.CAMERA_SCANNER;
        } else {
            return CameraApi.CAMERA_UNDEFINED;
        }
    }

    /**
     * Stored codes come from the explicit switches in getCameraApi and setCameraApi, not from the
     * ordinals, so reordering these constants does not change what is saved.
     */
    public enum CameraApi {
        CAMERA_APIX,
        CAMERA_API2,
        CAMERA_API1,
        CAMERA_SYSTEM,
        CAMERA_SCANNER,
        CAMERA_UNDEFINED
    }

    /**
     * Inverse of getCameraApi, saved with apply.
     */
    public static void setCameraApi(Context context, CameraApi api) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        String s;
        switch (api) {
            case CAMERA_SYSTEM:
                s = "2";
                break;
            case CAMERA_API2:
                s = "1";
                break;
            case CAMERA_API1:
                s = "0";
                break;
            case CAMERA_APIX:
                s = "3";
                break;
            case CAMERA_SCANNER:
                s = "4";
                break;
            // CAMERA_UNDEFINED, and any unlisted value, is written as "0", so storing it reads
            // back as CAMERA_API1 rather than as undefined.
            default:
            case CAMERA_UNDEFINED:
                s = "0";
                break;
        }
        ed.putString("camera_api", s);
        ed.apply();
    }

    /**
     * Acts only while the stored camera is still undefined. Once a value has been written, later
     * calls change nothing.
     */
    static void initCameraApi(Context context) {
        CameraApi cam = getCameraApi(context);
        if (cam == CameraApi.CAMERA_UNDEFINED) {
            // Chooses API1 below SDK 29 or when CameraUtils.hasAllPermissions reports a permission
            // missing, and API2 otherwise.
            if (Build.VERSION.SDK_INT < 29 || !CameraUtils.hasAllPermissions(context)) { //android 10
                setCameraApi(context, CameraApi.CAMERA_API1);
            } else {
                setCameraApi(context, CameraApi.CAMERA_API2);
            }
        }
    }

    public static boolean getCam2WarningShown(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getBoolean("cam2warningshown", false);
    }

    /**
     * Only ever sets the flag to true; no method here clears it again.
     */
    public static void setCam2WarningShown(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("cam2warningshown", true);
        ed.commit();
    }

    /**
     * Empty string until a flash mode has been stored.
     */
    public static String getFlashMode(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getString("flashmode", "");
    }

    public static void setFlashMode(Context sc, String fm) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("flashmode", fm);
        ed.commit();
    }

    static public boolean isCropPdfPaper(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getBoolean("croppdfpaper", false);
    }

    /**
     * Viewing the PDF password is on by default.
     */
    static public boolean isViewPdfPassword(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getBoolean("viewpdfpassword", true);
    }

    static public void setViewPdfPassword(Context sc, boolean x) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("viewpdfpassword", x);
        ed.commit();
    }

    /**
     * Defaults to true.
     */
    static public boolean isHomeMailDate(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getBoolean("home_mail_date", true);
    }

    static public void setHomeMailDate(Context sc, boolean x) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("home_mail_date", x);
        ed.commit();
    }

    /**
     * Saving the PDF password is on by default.
     */
    static public boolean isSavePdfPassword(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getBoolean("savepdfpassword", true);
    }

    static public void setSavePdfPassword(Context sc, boolean x) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("savepdfpassword", x);
        ed.commit();
    }

    /**
     * Empty string when no address is stored.
     */
    static public String getHomeMail(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getString("home_mail", "");
    }

    static public void setHomeMail(Context sc, String x) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("home_mail", x);
        ed.commit();
    }

    static public void setHomeMailText(Context sc, String text) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("home_mail_text", text);
        ed.commit();
    }

    /**
     * The default text is built from the created_with and app_name string resources joined by a
     * space, and is rebuilt on each call even when a stored value exists.
     */
    static public String getHomeMailText(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        String s = sc.getText(R.string.created_with) + " " + sc.getText(R.string.app_name);
        return prefs.getString("home_mail_text", s);
    }

    /**
     * The share type code defaults to 0 and is read only through getShareKey.
     */
    static private int getWhatShare(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getInt("what_share", 0);
    }

    /**
     * Code 1 selects the JPEG key, 2 the ZIP key and 3 the text key; 0 and any other code select
     * the PDF key.
     */
    static private String getShareKey(Context context) {
        int whatShare = Preferences.getWhatShare(context);
        String shareName;
        switch (whatShare) {
            case 1:
                shareName = "jpeg_share_intent";
                break;
            case 2:
                shareName = "zip_share_intent";
                break;
            case 3:
                shareName = "text_share_intent";
                break;
            default:
                shareName = "pdf_share_intent";
                break;
        }
        return shareName;
    }

    /**
     * The key is resolved at call time from "what_share", so the value goes to the slot of
     * whichever share type is current.
     */
    static public void setShareValue(Context sc, String val) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        String key = getShareKey(sc);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(key, val);
        ed.commit();
    }

    /**
     * The service code is a numeric string parsed with Integer.parseInt, so non-numeric stored
     * text throws NumberFormatException.
     */
    static public int getSendLinkService(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        int service = Integer.parseInt(prefs.getString("send_link_service", "0"));
        // service 0 falls back to 1 when it is not available
        if (!DriveBackup.isPlayServicesAvailable(sc) && service == 0) {
            return 1;
        }
        return service;
    }

    /**
     * Returns false whenever Utils.canTextInPDF is false, whatever the stored choice.
     */
    static public boolean isAddTextToPdf(Context sc) {
        if (Utils.canTextInPDF()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
            return prefs.getBoolean("add_text_to_pdf", false);
        }
        return false;
    }

    /**
     * Returns null when no signature has been stored.
     */
    static public String getCurSignature(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getString("cursignature", null);
    }

    static public void setCurSignature(Context sc, String x) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("cursignature", x);
        ed.commit();
    }

    /**
     * Fills the caller's array in place rather than allocating one. It needs at least two slots
     * and receives 1.5 for each side when nothing is stored.
     */
    static public void getStampSize(Context activity, float[] stampSize) {
        stampSize[0] = PreferenceManager.getDefaultSharedPreferences(activity).getFloat("stampsizeX", 1.5f);
        stampSize[1] = PreferenceManager.getDefaultSharedPreferences(activity).getFloat("stampsizeY", 1.5f);
    }

    /**
     * Both sides are written in one commit, so the stored X and Y never come from different calls.
     */
    static public void setStampSize(Context sc, float[] size) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("stampsizeX", size[0]);
        editor.putFloat("stampsizeY", size[1]);
        editor.commit();
    }

    /**
     * Defaults to the language code "en".
     */
    static public String getOcrLanguage(Context sc) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(sc);
        String def = "en";
        return preferences.getString("ocrlanguage", def);
    }

    /**
     * Empty string when no script has been stored.
     */
    static public String getOcrScript(Context sc) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(sc);
		return preferences.getString("ocrscript", "");
    }

    static public void setOcrScript(Context sc, String ocrscript) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("ocrscript", ocrscript);
        editor.commit();
    }

    static public void setOcrLanguage(Context sc, String ocrlang) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("ocrlanguage", ocrlang);
        editor.commit();
    }

    static public void setOcrLanguageNames(Context sc, String names) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("ocrlanguagenames", names);
        editor.commit();
    }

    /**
     * Pairs with isFoldersCreated, which reads false until this stores true.
     */
    static public void setFoldersCreated(Context sc, boolean folderscreated) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("folderscreated", folderscreated);
        editor.commit();
    }

    static public boolean isFoldersCreated(Context sc) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(sc);
        return preferences.getBoolean("folderscreated", false);
    }

    /**
     * True on the first start after install only: the flag is cleared as it is read.
     */
    static public boolean isFirstRun(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        boolean first = prefs.getBoolean("first_run", true);
        if (first) {
            // apply clears the flag in memory at once, so a second call in the same process
            // already returns false.
            prefs.edit().putBoolean("first_run", false).apply();
        }
        return first;
    }

    static public boolean isOldProjectsChecked(Context sc) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(sc);
        return preferences.getBoolean("old_projects_checked", false);
    }

    /**
     * Only ever sets the flag to true; no method here clears it.
     */
    static public void setOldProjectsChecked(Context sc) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("old_projects_checked", true);
        editor.commit();
    }

    /**
     * Fills the caller's two-slot array with width and height in inches, A4 being 8.27 by 11.69.
     * The size name is read from the metric key when PaperSizeUtils reports A4 as the locale
     * default and from the imperial key otherwise, and both default to "A4".
     */
    static public void getPaperSize(Context activity, float[] paperSize) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean metric = PaperSizeUtils.getDefaultPaperSize() == PaperSizeUtils.A4;
        String s = prefs.getString(metric ? "papersize_metric" : "papersize_imperial", "A4");
        if (s.equals("A4")) {
            paperSize[0] = 8.27f;
            paperSize[1] = 11.69f;
        } else if (s.equals("Folio")) {
            paperSize[0] = 8f;
            paperSize[1] = 13f;
        } else if (s.equals("Letter")) {
            paperSize[0] = 8.5f;
            paperSize[1] = 11f;
        } else if (s.equals("Legal")) {
            paperSize[0] = 8.5f;
            paperSize[1] = 14f;
        } else if (s.equals("Executive")) {
            paperSize[0] = 7.25f;
            paperSize[1] = 10.5f;
        } else if (s.equals("Tabloid")) {
            paperSize[0] = 11f;
            paperSize[1] = 17f;
        } else if (s.equals("A3")) {
            paperSize[0] = 11.69f;
            paperSize[1] = 16.54f;
        } else if (s.equals("A7")) {
            paperSize[0] = 2.913f;
            paperSize[1] = 4.134f;
        } else if (s.equals("B4")) {
            paperSize[0] = 10.12f;
            paperSize[1] = 14.33f;
        } else if (s.equals("B5")) {
            paperSize[0] = 7.17f;
            paperSize[1] = 10.12f;
        } else if (s.equals("B6")) {
            paperSize[0] = 4.9f;
            paperSize[1] = 6.9f;
        } else if (s.equals("B7")) {
            paperSize[0] = 3.5f;
            paperSize[1] = 4.9f;
        } else if (s.equals("Business card")) {
            paperSize[0] = 2.125f;
            paperSize[1] = 3.37f;
        } else if (s.equals("US Business card")) {
            paperSize[0] = 2.0f;
            paperSize[1] = 3.5f;
        } else if (s.equals("Envelope #10")) {
            paperSize[0] = 4.125f;
            paperSize[1] = 9.5f;
        } else if (s.equals("Envelope Monarch")) {
            paperSize[0] = 3.875f;
            paperSize[1] = 7.5f;
        } else if (s.equals("Custom")) {
            getCustomPaperSize(activity, paperSize);
        } else {
            paperSize[0] = 8.27f;
            paperSize[1] = 11.69f;
        }
    }

    /**
     * Same size table as getPaperSize, but keyed by "docsize". Here "0", the default, yields 0 by
     * 0, and "-1" selects the custom document size.
     */
    static public void getDocSize(Context activity, float[] paperSize) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String s = prefs.getString("docsize", "0");
        if (s.equals("0")) {
            paperSize[0] = 0;
            paperSize[1] = 0;
        } else if (s.equals("-1")) {
            // getCustomDocSize first loads the paper size, so an unset custom document size equals
            // the current paper size.
            getCustomDocSize(activity, paperSize);
        } else if (s.equals("Folio")) {
            paperSize[0] = 8f;
            paperSize[1] = 13f;
        } else if (s.equals("Letter")) {
            paperSize[0] = 8.5f;
            paperSize[1] = 11f;
        } else if (s.equals("Legal")) {
            paperSize[0] = 8.5f;
            paperSize[1] = 14f;
        } else if (s.equals("Executive")) {
            paperSize[0] = 7.25f;
            paperSize[1] = 10.5f;
        } else if (s.equals("Tabloid")) {
            paperSize[0] = 11f;
            paperSize[1] = 17f;
        } else if (s.equals("A3")) {
            paperSize[0] = 11.69f;
            paperSize[1] = 16.54f;
        } else if (s.equals("A7")) {
            paperSize[0] = 2.913f;
            paperSize[1] = 4.134f;
        } else if (s.equals("B4")) {
            paperSize[0] = 10.12f;
            paperSize[1] = 14.33f;
        } else if (s.equals("B5")) {
            paperSize[0] = 7.17f;
            paperSize[1] = 10.12f;
        } else if (s.equals("B6")) {
            paperSize[0] = 4.9f;
            paperSize[1] = 6.9f;
        } else if (s.equals("B7")) {
            paperSize[0] = 3.5f;
            paperSize[1] = 4.9f;
        } else if (s.equals("Business card")) {
            paperSize[0] = 2.125f;
            paperSize[1] = 3.37f;
        } else if (s.equals("US Business card")) {
            paperSize[0] = 2.0f;
            paperSize[1] = 3.5f;
        } else if (s.equals("Envelope #10")) {
            paperSize[0] = 4.125f;
            paperSize[1] = 9.5f;
        } else if (s.equals("Envelope Monarch")) {
            paperSize[0] = 3.875f;
            paperSize[1] = 7.5f;
        } else {
            paperSize[0] = 8.27f;
            paperSize[1] = 11.69f;
        }
    }

    /**
     * Calls getPaperSize first so that paperSize holds the current paper dimensions as the
     * fallback when "custdocsizeX" or "custdocsizeY" is absent.
     */
    static public void getCustomDocSize(Context activity, float[] paperSize) {
        getPaperSize(activity, paperSize);
        paperSize[0] = PreferenceManager.getDefaultSharedPreferences(activity).getFloat("custdocsizeX", paperSize[0]);
        paperSize[1] = PreferenceManager.getDefaultSharedPreferences(activity).getFloat("custdocsizeY", paperSize[1]);
    }

    /**
     * Falls back to A4 in inches for each missing side. It is reached from getPaperSize only
     * through the "Custom" branch, so it does not call back into getPaperSize.
     */
    static public void getCustomPaperSize(Context activity, float[] paperSize) {
        paperSize[0] = PreferenceManager.getDefaultSharedPreferences(activity).getFloat("custpapersizeX", 8.27f);
        paperSize[1] = PreferenceManager.getDefaultSharedPreferences(activity).getFloat("custpapersizeY", 11.69f);
    }

    /**
     * Writes both sides in a single commit.
     */
    static public void setCustDocSize(Context sc, float[] size) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("custdocsizeX", size[0]);
        editor.putFloat("custdocsizeY", size[1]);
        editor.commit();
    }

    static public void setCustPaperSize(Context sc, float[] size) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("custpapersizeX", size[0]);
        editor.putFloat("custpapersizeY", size[1]);
        editor.commit();
    }

    public static boolean isFeatureDisabled(Context sc) {
        return false;
    }

    /**
     * Both translation indices default to 0.
     */
    public static int getTranslateFrom(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getInt("translate_from", 0);
    }

    public static int getTranslateTo(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getInt("translate_to", 0);
    }

    public static void setTranslateFrom(Context context, int x) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("translate_from", x);
        ed.commit();
    }

    public static void setTranslateTo(Context context, int x) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("translate_to", x);
        ed.commit();
    }

    /**
     * Codes 1 to 4 map to date, date descending, name and name descending; 0 and any unknown code
     * give NO.
     */
    public static FoldersFragment.SortOrder getFoldersSort(Context context) {
        int fsortInt = PreferenceManager.getDefaultSharedPreferences(context).getInt("folders_sort", 0);
        FoldersFragment.SortOrder fso = FoldersFragment.SortOrder.NO;
        switch (fsortInt) {
            case 1:
                fso = FoldersFragment.SortOrder.DATE;
                break;
            case 2:
                fso = FoldersFragment.SortOrder.DATE_DES;
                break;
            case 3:
                fso = FoldersFragment.SortOrder.NAME;
                break;
            case 4:
                fso = FoldersFragment.SortOrder.NAME_DES;
                break;
        }
        return fso;
    }

    /**
     * Inverse of getFoldersSort, saved with apply, with NO and any unlisted value stored as 0.
     */
    public static void setFoldersSort(Context context, FoldersFragment.SortOrder sort) {
        int sortInt;
        switch (sort) {
            case DATE:
                sortInt = 1;
                break;
            case DATE_DES:
                sortInt = 2;
                break;
            case NAME:
                sortInt = 3;
                break;
            case NAME_DES:
                sortInt = 4;
                break;
            default:
            case NO:
                sortInt = 0;
                break;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("folders_sort", sortInt);
        ed.apply();
    }

    public static boolean isAutosaveOnedrive(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("autosave_onedrive", false);
    }

    public static void setAutosaveOnedrive(Context context, boolean auto) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("autosave_onedrive", auto);
        ed.commit();
    }

    public static boolean isAutosaveYandexDrive(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("autosave_yandex_drive", false);
    }

    /**
     * Reads "autosave_drive", the same key that setAutosaveDrive writes.
     */
    public static boolean isAutosaveGdrive(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("autosave_drive", false);
    }

    public static void setAutosaveDrive(Context context, boolean auto) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("autosave_drive", auto);
        ed.commit();
    }

    public static boolean isAutosaveDropbox(Context ac) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ac);
        return prefs.getBoolean("autosave_dropbox", false);
    }

    public static void setAutosaveDropbox(Context context, boolean auto) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("autosave_dropbox", auto);
        ed.commit();
    }

    public static boolean isAutosaveWebdav(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("autosave_webdav", false);
    }

    public static void setAutosaveWebdav(Context context, boolean auto) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("autosave_webdav", auto);
        ed.apply();
    }

    /**
     * WebDAV password, URL and user are kept in the private "webdav" store rather than the default
     * one, and their getters return null when unset.
     */
    public static void setWebdavPassword(Context c, String p) {
        SharedPreferences prefs = c.getSharedPreferences("webdav", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("webdav_password", p);
        edit.apply();
    }

    public static String getWebdavPassword(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("webdav", Context.MODE_PRIVATE);
        return prefs.getString("webdav_password", null);
    }

    public static void setWebdavUrl(Context c, String p) {
        SharedPreferences prefs = c.getSharedPreferences("webdav", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("webdav_url", p);
        edit.apply();
    }

    public static String getWebdavUrl(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("webdav", Context.MODE_PRIVATE);
        return prefs.getString("webdav_url", null);
    }

    /**
     * Unlike the credentials, the remote folder name lives in the default store and has a fixed
     * default name.
     */
    public static void setWebdavFolder(Context c, String p) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("webdav_folder", p);
        edit.apply();
    }

    public static String getWebdavFolder(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        return prefs.getString("webdav_folder", "MDScan Files");
    }

    public static void setWebdavUser(Context c, String p) {
        SharedPreferences prefs = c.getSharedPreferences("webdav", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("webdav_user", p);
        edit.apply();
    }

    public static String getWebdavUser(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("webdav", Context.MODE_PRIVATE);
        return prefs.getString("webdav_user", null);
    }

    public static boolean isAutosaveJpegs(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        return prefs.getBoolean("autosave_jpegs", false);
    }

    public static boolean isAutosaveWifi(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        return prefs.getBoolean("autosave_wifi", false);
    }

    /**
     * An empty stored name is replaced by a fixed fallback name, without writing it back.
     */
    public static String getAutosaveFolderName(Context ac) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ac);
        String ret = prefs.getString("autosave_folder_name", "");
        if (ret == null || ret.length() == 0) {
            ret = "MDScan PDFs";
        }
        return ret;
    }

    /**
     * Stores the app_name resource plus " PDFs" only when no name is set yet, for example an app
     * name "X" gives "X PDFs"; an existing name is left as it is.
     */
    public static void initAutosaveFolderName(Context ac) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ac);
        String ret = prefs.getString("autosave_folder_name", "");
        if (ret == null || ret.length() == 0) {
            ret = ac.getString(R.string.app_name) + " PDFs";
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ac).edit();
            editor.putString("autosave_folder_name", ret);
            editor.apply();
        }
    }

    public static boolean isAutosaveDev(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getBoolean("autosave_dev", false);
    }

    public static void setAutosaveDev(Context context, boolean auto) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("autosave_dev", auto);
        ed.commit();
    }

    /**
     * Showing the selection area is on by default and saved with apply.
     */
    public static boolean isScannerShowSelArea(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getBoolean("scanner_show_sel_area", true);
    }

    public static void setScannerShowSelArea(Context sc, boolean show_sel_area) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("scanner_show_sel_area", show_sel_area);
        ed.apply();
    }

    static boolean isDarkTheme(Context context) {
        int theme = Preferences.getUiTheme(context);
        return theme == 1 || theme == 3;
    }

    /**
     * The camera grid and level overlays below are both off by default and saved with apply.
     */
    public static boolean isCameraGrid(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getBoolean("camera_grid", false);
    }


    public static void setCameraGrid(Context sc, boolean show_grid) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("camera_grid", show_grid);
        ed.apply();
    }

    public static boolean isCameraLevel(Context sc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        return prefs.getBoolean("camera_level", false);
    }

    public static void setCameraLevel(Context sc, boolean show_level) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sc);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("camera_level", show_level);
        ed.apply();
    }

    /**
     * The system PDF reader is used by default.
     */
    public static boolean isUseSystemPdfReader(Context ac) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ac);
        return prefs.getBoolean("usesystempdfreader", true);
    }

}

/*
 * Keeps static caches of the OCR language and script data files found under the storage root, and
 * runs the dialogs that download or delete them. refreshInstalled rebuilds both caches by checking
 * the tessdata path of every entry in languageTable and scriptCodes. downloadPack and the delete
 * helpers change files on disk and then call it, so the caches follow the disk. showDownloadDialog
 * fetches remote indexes in a background task, offers the matching names and builds a pack URL
 * from the row picked. showUninstallDialog lists what is installed and deletes the selected files.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Every member is static, so the class serves only as a holder of shared state and helpers.
 */
public abstract class OcrLanguageManager {
    // Static cache of installed language packs and scripts
    static ArrayList<InstalledPack> installedLanguages = new ArrayList<InstalledPack>();
    /**
     * Each entry's label holds the two-letter code paired with the script name in scriptCodes, and
     * that code can be empty.
     */
    static ArrayList<ScriptPack> installedScripts = new ArrayList<ScriptPack>();
    /**
     * Lines of the script index fetched by showDownloadDialog. It keeps its previous value, null
     * at first, when that fetch fails, and the download dialog hides its script checkbox while it
     * is null or empty.
     */
    static String[] remoteIndex;
    /**
     * Message of the last download or index failure, shown in a toast. Folder failures are
     * reported through AppConfig.lastError instead.
     */
    static String lastError;

    private static Boolean scriptsLoaded = false;
    // Tesseract script names, each followed by a two-letter language code
    private static String [] scriptCodes = {
            "Arabic","ar",
            "Armenian","hy",
            "Bengali","bn",
            "Canadian_Aboriginal","",
            "Cherokee","",
            "Cyrillic","ru",
            "Devanagari","",
            "Ethiopic","",
            "Fraktur","",
            "Georgian","ka",
            "Greek","el",
            "Gujarati","gu",
            "Gurmukhi","",
            "HanS","zh",
            "HanS_vert","zh",
            "HanT","zh",
            "HanT_vert","zh",
            "Hangul","",
            "Hangul_vert","",
            "Hebrew","he",
            "Japanese","ja",
            "Japanese_vert","ja",
            "Kannada","kn",
            "Khmer","km",
            "Lao","lo",
            "Latin","en",
            "Malayalam","ml",
            "Myanmar","my",
            "Oriya","or",
            "Sinhala","si",
            "Syriac","",
            "Tamil","ta",
            "Telugu","te",
            "Thaana","",
            "Thai","th",
            "Tibetan","bo",
            "Vietnamese","vi",
    };

    /**
     * OCR service packages: name, download URL, package name and service action per entry.
     */
    private static String[] ocrEngines = {
             "English", "http://www.droidbin.com/p191vf1rp8hml1vtkaik178vt7c3", "com.calroren.mdscan.ocr.english", "com.calroren.mdscan.ocr.english.OCR_SERVICE",
             "\u043f\u0457\u0405\u043f\u0457\u0405\u043f\u0457\u0405\u043f\u0457\u0405\u043f\u0457\u0405\u043f\u0457\u0405\u043f\u0457\u0405",  "http://www.droidbin.com/p191vnlsviqb05ocb7e3kr14i23", "com.calroren.mdscan.ocr.russian", "com.calroren.mdscan.ocr.russian.OCR_SERVICE",
    };

    /**
     * Tesseract language data packages.
     * An entry in the table is 3 strings: 1) Tesseract language code 2) name of the language 3) two-letter language code
     */
    private static String [] languageTable = {
        "amh", "Amharic", "am",
        "ara", "Arabic", "ar",
        "aze", "Azerbauijani", "az",
        "ben", "Bengali", "bn",
        "bul", "Bulgarian", "bg",
        "cat", "Catalan", "ca",
        "ces", "Czech", "cs",
        "chi_sim", "Simplified Chinese", "zh",
        "chi_tra", "Traditional Chinese", "zh",
        "chr", "Cherokee", "",
        "ckb", "Kurdish (Sorani)", "",
        "dan", "Danish", "da",
        "dan-frak", "Danish Fraktur", "",
        "deu", "German", "de",
        "ell", "Greek", "el",
        "eng", "English", "en",
        "enm", "Old English", "",
        "epo", "Esperanto", "eo",
        "est", "Estonian", "et",
        "fas", "Persian", "fa",
        "fin", "Finnish", "fi",
        "fra", "French", "fr",
        "frm", "Old French", "",
        "glg", "Galician", "gl",
        "heb", "Hebrew", "he",
        "hin", "Hindi", "hi",
        "hrv", "Croatian", "hr",
        "hun", "Hungarian", "hu",
        "ind", "Indonesian", "id",
        "ita", "Italian", "it",
        "jpn", "Japanese", "ja",
        "kat", "Georgian", "ka",
        "kaz", "Kazakh", "kk",
        "kor", "Korean", "ko",
        "lav", "Latvian", "lv",
        "lit", "Lithuanian", "lt",
        "nld", "Dutch", "nl",
        "nor", "Norwegian", "no",
        "pol", "Polish", "pl",
        "por", "Portuguese", "pt",
        "ron", "Romanian", "ro",
        "rus", "Russian", "ru",
        "slk", "Slovakian", "sk",
        "slv", "Slovenian", "sl",
        "sqi", "Albanian", "sq",
        "spa", "Spanish", "es",
        "srp", "Serbian", "sr",
        "swe", "Swedish", "sv",
        "tam", "Tamil", "ta",
        "tat", "Tatar", "tt",
        "tel", "Telugu", "te",
        "tgl", "Tagalog", "tl",
        "tha", "Thai", "th",
        "tur", "Turkish", "tr",
        "ukr", "Ukrainian", "uk",
        "vie", "Vietnamese", "vi",
    };

    /**
     * Parses a "code#label#path" descriptor, so "deu#German#/root/ocr" gives code deu, label
     * German and path /root/ocr. Parts after the third are ignored. With fewer than three parts
     * the constructor returns early and every field stays null.
     */
    public static class InstalledPack {
        public String label;
        public String code;
        public String path;
        public InstalledPack(String dscr){
            String [] pp = dscr.split("#");
            if ((pp == null) || (pp.length < 3)) return;
            code = pp[0];
            label = pp[1];
            path = pp[2];
        }
    }

    /**
     * Plain holder. The path is the OCR data folder, not the file itself; the file lies under
     * tessdata/script inside it.
     */
    public static class ScriptPack {
        public String code;
        public String label;
        public String path;
        public ScriptPack(String code, String label, String path){
            this.code = code;
            this.label = label;
            this.path = path;
        }
    }

    /**
     * Rescan storage for installed language packs and scripts updating internal caches
     * @param activity calling activity
     */
    static void refreshInstalled(Activity activity){
        // Fresh lists are assigned rather than the old ones cleared, so any code still holding a
        // reference to an old list keeps its old contents.
        installedLanguages = new ArrayList<>();
        installedScripts = new ArrayList<>();
        scriptsLoaded = false;
        String path = getStorageRoot(activity) + "/" + FeatureGate.ocrDataFolder;

        // Entries are triples. For i = 15 the code is "eng", so the probe is <root>/<ocr
        // folder>/tessdata/eng.traineddata, and the cache order follows languageTable.
        int size = languageTable.length / 3;
        for (int i = 0; i < size; i++){
            File f = new File(path + "/tessdata/" + languageTable[i * 3] + ".traineddata");
            if (f.exists()){
                // The descriptor is built as code#name#path, the order InstalledPack parses.
                String dscr = languageTable[i * 3] + "#" + languageTable[i * 3 + 1] + "#" + path;
                installedLanguages.add(new InstalledPack(dscr));
            }
        }
        // Entries are pairs, and script files live one level deeper, in tessdata/script.
        size = scriptCodes.length / 2;
        for (int i = 0; i < size; i++){
            File f = new File(path + "/tessdata/script/" + scriptCodes[i * 2 ] + ".traineddata");
            if (f.exists()){
                installedScripts.add(new ScriptPack(scriptCodes[i * 2 ], scriptCodes[i * 2 + 1], path));
            }
        }

        // Runs after both caches have been rebuilt. This happens on every refresh, including those
        // started by a download or a deletion.
        Preferences.initOcrEngine(activity);
    }

    /**
     * If the result belongs to the language request and succeeded, add the returned language pack
     * @param activity calling activity
     * @param requestCode request code of the finished activity
     * @param resultCode result code of the finished activity
     * @param i result data
     * @return <code>true</code> if the result was handled here
     */
    static boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent i) {
        // Only the language request code is handled. For it, a result other than RESULT_OK falls
        // through and returns false.
        if (requestCode == AppConfig.requestCodeLanguage) {
            if (resultCode == Activity.RESULT_OK) {
                // The extra must be a "code#label#path" descriptor. It is appended to the cache
                // without checking the disk or earlier entries, and the next refreshInstalled
                // rebuilds the list from disk.
                String path = i.getStringExtra("Name_path");
                if (path != null) {
                    InstalledPack p = new InstalledPack(path);
                    installedLanguages.add(p);
                }
                // Returns true for an OK result even when the extra is absent, so the caller
                // treats the result as handled.
                return true;
            }
        }
        return false;
    }

    /**
     * Download a language or script pack and unpack it into the OCR data folder
     * @param activity calling activity
     * @param url Pack location URL
     * @param script <code>true</code> for a script pack
     */
    private static void downloadPack(final Activity activity, final String url, final boolean script){
        final String _url = url;
        // The task shows a progress dialog in onPreExecute, downloads and unpacks in
        // doInBackground, and reports failures in onPostExecute. The Boolean result is true only
        // when unpacking and the rescan both completed.
        new BackgroundTask<Void, Void, Boolean>() {
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.processing), true);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // Cleared so that any message shown afterwards comes from this attempt.
                    lastError = null;
                    URL url = new URL(_url);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                    urlConnection.setRequestMethod("GET");
                    urlConnection.connect();
                    InputStream in = urlConnection.getInputStream();
                    try {

                    // The base folder is created with mkdir, one level only, before the tessdata
                    // folder is created with mkdirs.
                    File folder = new File(getStorageRoot(activity) + "/" + FeatureGate.ocrDataFolder);
                    boolean success = true;
                    if (!folder.exists())
                        success = folder.mkdir() ;

                    // Checks exists() as well as the mkdir result. Folder failures are reported
                    // through AppConfig.lastError, not the local lastError, which selects the
                    // branch in onPostExecute.
                    if (!success || !folder.exists()){
                        AppConfig.lastError = AppConfig.ErrorCode.ERROR_FOLDERS;
                        return false;
                    }

                    File folder1;
                    if (script)
                        folder1 =  new File(getStorageRoot(activity) + "/" + FeatureGate.ocrDataFolder + "/tessdata/script");
                    else
                        folder1 =  new File(getStorageRoot(activity) + "/" + FeatureGate.ocrDataFolder + "/tessdata");

                    if (!folder1.exists())
                        success = folder1.mkdirs() ;

                    if (!success || !folder1.exists()){
                        AppConfig.lastError = AppConfig.ErrorCode.ERROR_FOLDERS;
                        return false;
                    }

                    // The zip is streamed straight from the HTTP response into the target folder,
                    // with no temporary file. The rescan runs only when unpacking returned
                    // normally.
                    unzip(in, folder1);
                    refreshInstalled(activity);

                    return true;
                    } finally {
                        // Runs on the early false returns too, so the stream is closed and the
                        // connection released on every path out of the try.
                        try { in.close(); } catch (IOException ignore) {}
                        urlConnection.disconnect();
                    }
                }
                catch (Exception e) {
                    // An unzip rejection throws an IOException with no message. That leaves
                    // lastError null here, and onPostExecute then shows its fallback connection
                    // text instead.
                    lastError = e.getLocalizedMessage();
                    return false;
                }
            }

            // Any failure of dismiss is ignored so that the error report below still runs.
            protected void onPostExecute(Boolean res) {
                try {
                    progressDialog.dismiss();
                } catch (Throwable ignore) {}
                if (!res) {
                    // A folder error set by this class or earlier goes through
                    // AppConfig.showLastError. Otherwise the local message, or the fallback text
                    // when it is null or empty, appears in a long toast.
                    if (AppConfig.lastError != AppConfig.ErrorCode.ERROR_OK) {
                        AppConfig.showLastError(activity);
                    } else {
                        if ((lastError == null) || (lastError.length() == 0)) lastError = "Conection error";
                        Toast.makeText(activity, lastError, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }.execute();
    }

    /**
     * Home directory of the first installed language pack
     * @param activity calling activity
     * @return language pack path
     */
    public static String getPrimaryLanguagePath(Activity activity){
        // Returns the first cache entry. After a refresh this follows languageTable order, but
        // entries added by handleActivityResult go to the end.
        if (installedLanguages.size() > 0) return installedLanguages.get(0).path;
        return null;
    }

    /**
     * Returns the labels of the installed languages or <code>null</code> if no language is installed
     * @return Array of language labels
     */
    public static CharSequence[] getLanguageLabels(){
        // Returns null rather than an empty array when nothing is installed. Indexes match
        // getLanguageCodes, and showUninstallDialog relies on that to map labels back to codes.
        if ((installedLanguages == null) || (installedLanguages.size() == 0)) return null;
        int size = installedLanguages.size();
        CharSequence [] res = new CharSequence[installedLanguages.size()];
        for (int i = 0; i < size; i++){
            res[i] = installedLanguages.get(i).label;
        }
        return res;
    }

    /**
     * Get the full name of a language by its Tesseract language code.
     * @param code Tesseract language code
     * @return Language full name, or an empty string if unknown
     */
    public static String getLanguageName(String code){
        // Linear search over the code column, so getLanguageName("deu") returns "German" and an
        // unknown code returns "".
        int size = languageTable.length / 3;
        for (int i = 0; i < size; i++){
            String iso = languageTable[i * 3];
            if (iso.equals(code)) return languageTable[i * 3 + 1];
        }
        return "";
    }

    /**
     * Returns each pack's Tesseract code. Returns null when nothing is installed.
     */
    public static CharSequence[] getLanguageCodes(){
        // Built from the same list in the same order as getLanguageLabels, so index i of both
        // arrays refers to one pack.
        if ((installedLanguages == null) || (installedLanguages.size() == 0)) return null;
        int size = installedLanguages.size();
        CharSequence [] res = new CharSequence[installedLanguages.size()];
        for (int i = 0; i < size; i++){
            res[i] = installedLanguages.get(i).code;
        }
        return res;
    }

    /**
     * Home directory of the first installed script pack
     * @param activity calling activity
     * @return script pack path
     */
    public static String getPrimaryScriptPath(Activity activity){
        if (installedScripts.size() > 0) return installedScripts.get(0).path;
        return null;
    }

    /**
     * Returns script names such as "Latin", which are also the file names under tessdata/script,
     * or null when none are installed.
     */
    public static CharSequence[] getScriptCodes(){
        if ((installedScripts == null) || (installedScripts.size() == 0)) return null;
        int size = installedScripts.size();
        CharSequence [] res = new CharSequence[size];
        for (int i = 0; i < size; i++){
            res[i] = installedScripts.get(i).code;
        }

        return res;
    }

    /**
     * Get either private app dir or external storage root folder
     * @param activity calling activity
     * @return Folder name
     */
    private static String getStorageRoot(Activity activity){
        String root;
        // Every path in this class is built from this root, so probing, installing and deleting
        // all look in the same place. With scoped storage it is the app-specific external files
        // folder, otherwise the shared external storage root.
        if (DocumentTreeAccessKt.isScopedStorageAvailable()) {
            root = activity.getExternalFilesDir(null).getPath();
        } else {
            root = Environment.getExternalStorageDirectory().getPath();
        }
        return root;
    }

    /**
     * Display Language Pack Download Dialog
     * @param activity calling activity
     */
    public static void showDownloadDialog(final Activity activity){
        // doInBackground fetches the language index and then the script index. onPostExecute
        // builds the dialog from the language names it returns and from remoteIndex.
        new BackgroundTask<Void, Void, String[]>() {
            @Override
            protected void onPreExecute() {
            }

            protected void onPostExecute(final String[] languages) {
                // A null or empty language list, which includes a failed language index fetch,
                // shows the HTTP error toast and opens no dialog, even when the script index
                // loaded.
                if ((languageTable == null) || (languages == null) || (languages.length == 0)) {
                    lastError = activity.getString(R.string.httpError);
                    Toast.makeText(activity, lastError, Toast.LENGTH_LONG).show();
                    return;
                }

                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                LayoutInflater li = activity.getLayoutInflater();
                View sv = li.inflate(R.layout.choose_lang, null);
                final RecyclerView rv = (RecyclerView) sv.findViewById(R.id.list);
                final CheckBox cb = (CheckBox) sv.findViewById(R.id.script);
                // The script checkbox appears only when a script index is available, and it starts
                // from the saved script preference.
                if ((remoteIndex != null) && (remoteIndex.length > 0))
                    cb.setChecked(Preferences.isUseTessScript(activity));
                else
                    cb.setVisibility(CheckBox.INVISIBLE);

                rv.setLayoutManager(new LinearLayoutManager(activity));
                builder.setTitle(R.string.install_langugepack);
                builder.setView(sv);
                final AlertDialog dialog = builder.create();

                // One click handler is shared by both lists. It reads cb.isChecked() when the row
                // is clicked, so the list on screen and the branch taken always agree.
                final View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView tv = v.findViewById(R.id.textView);
                        String item = (String)tv.getText();

                        dialog.dismiss();
                        // Language mode maps the clicked display name back to its code through a
                        // reverse lookup in languageTable. The first match wins, and an unknown
                        // name ends the click with no download.
                        if(!cb.isChecked()) {
                            String code = null;
                            int size = languageTable.length / 3;
                            for (int i = 0; i < size; i++){
                                String name = languageTable[i * 3 + 1];
                                if (item.equals(name)){
                                    code = languageTable[i * 3];
                                    break;
                                }
                            }
                            if (code == null) return;

                            // The feature lock is checked after the dialog has closed, so a locked
                            // user sees only the message and no download starts.
                            if(FeatureGate.isFeatureLocked(activity, R.id.ocr_feature)){
                                Utils.notInFreeMessage(activity, R.id.ocr_feature);
                                return;
                            }

                            // For "German" this builds baseUrl + "4/deu.traineddata.zip". The
                            // preference is saved as soon as the download starts, whatever its
                            // outcome.
                            String url = FeatureGate.baseUrl + "4/" + code + ".traineddata.zip";
                            downloadPack(activity, url, false);
                            Preferences.setUseTessScript(activity, false);

                        } else {
                            // A script row's text is used as the file name directly, so "Latin"
                            // becomes baseUrl + "script/Latin.traineddata.zip".
                            String url = FeatureGate.baseUrl + "script/" + item + ".traineddata.zip";
                            downloadPack(activity, url, true);
                            Preferences.setUseTessScript(activity, true);
                        }
                    }
                }; // listener

                // The initial list is the script index only when the saved preference asks for
                // scripts and the index loaded; otherwise it is the language names.
                TextRowAdapter a = new TextRowAdapter((Preferences.isUseTessScript(activity) && (remoteIndex != null))? remoteIndex : languages, listener);
                rv.setAdapter(a);

                // Toggling swaps in a new adapter over the other list and keeps the same click
                // listener.
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(isChecked)
                            rv.setAdapter(new TextRowAdapter(remoteIndex, listener));
                        else
                            rv.setAdapter(new TextRowAdapter(languages, listener));
                    } //onCheckedChanged
                }); // setOnCheckedChangeListener

                dialog.show();
            }

            @Override
            protected String[] doInBackground(Void... params) {
                String [] languages;
                try {
                    String url;
                    lastError = null;
                    // The language index is fetched first. If it fails, null is returned and the
                    // script index is never requested.
                    url = FeatureGate.baseUrl + "4/index.txt";

                    URL url1 = new URL(url);
                    HttpURLConnection urlConnection = (HttpURLConnection) url1.openConnection();

                    urlConnection.setRequestMethod("GET");
                    urlConnection.connect();
                    InputStream in = null;
                    String index;
                    try {
                        in = urlConnection.getInputStream();
                        // The response is read in 4096-byte chunks into a growing buffer, then
                        // decoded with the platform default charset.
                        byte[] dscr = new byte[256 * 16];
                        // The whole response is read and searched.
                        ByteArrayOutputStream buf = new ByteArrayOutputStream();
                        int n;
                        while ((n = in.read(dscr)) != -1) buf.write(dscr, 0, n);
                        index = buf.toString();
                    } finally {
                        if (in != null) in.close();
                        urlConnection.disconnect();
                    }
                    // A language is offered when its code appears anywhere in the index text.
                    // Because this is a substring test, "dan" is also matched by "dan-frak".
                    // Results keep languageTable order and carry display names, not codes.
                    int size = languageTable.length / 3;
                    ArrayList<String> langs = new ArrayList<>();
                    for (int i = 0; i < size; i++) {
                        String name = languageTable[i * 3];
                        if (index.contains(name)) {
                            langs.add(languageTable[i * 3 + 1]);
                        }
                    }

                    size = langs.size();
                    String[] res = new String[size];
                    for (int i = 0; i < size; i++)
                        res[i] = langs.get(i);

                    urlConnection.disconnect();

                    languages = res;

                } catch (Exception e) {
                    lastError = e.getLocalizedMessage();
                    return null;
                }

                // Failures here are ignored, so the dialog can still open with languages only, and
                // remoteIndex keeps its earlier value.
                try {
                    String url = FeatureGate.scriptBaseUrl + "index.txt";

                    URL url1 = new URL(url);
                    HttpURLConnection urlConnection = (HttpURLConnection) url1.openConnection();

                    urlConnection.setRequestMethod("GET");
                    urlConnection.connect();
                    InputStream in = urlConnection.getInputStream();
                    try {
                    byte[] dscr = new byte[256 * 16];
                    int size = in.read(dscr);
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    for (int n = size; n != -1; n = in.read(dscr)) buf.write(dscr, 0, n);
                    String index = new String(buf.toByteArray(), 0, size < 0 ? size : buf.size());
                    // One script name per line. String.split drops trailing empty strings, so a
                    // final newline adds no empty row.
                    remoteIndex = index.split("\n");
                    } finally {
                        in.close();
                        urlConnection.disconnect();
                    }

                } catch (Exception ignore) {}

                return languages;
            }
        }.execute();
    }

    /**
     * Compare the installed language pack count with the size of the cached list
     * @param activity calling activity
     * @return <code>true</code> if the list is missing or the count differs, <code>false</code> otherwise
     */
    public static boolean isInstalledCountChanged(Activity activity){
        return ((installedLanguages == null) || (getInstalledCount(activity) != installedLanguages.size()));
    }

    /**
     * Language Pack count
     * @param activity calling activity
     * @return Installed language pack count
     */
    static int getInstalledCount(Activity activity){
        // Counts the cache only and does not look at the disk.
        return installedLanguages.size();
    }

    /**
     * Script pack count
     * @param activity calling activity
     * @return Installed script pack count
     */
    static int getScriptCount(Activity activity){
        return installedScripts.size();
    }

    /**
     * Delete the data files of the languages picked in the Uninstall dialog
     * @param items Tesseract codes of the languages to delete
     * @param activity calling activity
     */
    private static void deleteLanguages(ArrayList<String> items, Activity activity) {
        // Items are codes, not display names, and each becomes tessdata/<code>.traineddata.
        // Missing files are skipped, delete results are not checked, and the cache is rebuilt
        // afterwards.
        for(String name : items){
            File file1 = new File(getStorageRoot(activity) + "/" + FeatureGate.ocrDataFolder + "/tessdata/" + name + ".traineddata");
            if (file1.exists()) file1.delete();
        }
        OcrLanguageManager.refreshInstalled(activity);
    }

    /**
     * Delete the data files of the script packs picked in the Uninstall dialog
     * @param items Script names, picked from the dialog
     * @param activity calling activity
     */
    private static void deleteScripts(ArrayList<String> items, Activity activity) {
        // Script names are used as file names under tessdata/script, and the cache is rebuilt once
        // after all deletions.
        for(String name : items){
            File file1 = new File(getStorageRoot(activity) + "/" + FeatureGate.ocrDataFolder + "/tessdata/script/"+ name + ".traineddata");
            if (file1.exists()) file1.delete();
        }
        OcrLanguageManager.refreshInstalled(activity);
    }

    /**
     * The adapter showing now in the uninstall dialog. The OK handler reads the selection from it,
     * so only the list visible when OK is pressed is deleted from.
     */
    private static CheckListAdapter activeAdapter;
    /**
     * Written only when one kind of pack is installed: true when only scripts exist, false when
     * only languages do. Checkbox toggles never write it, and it persists across dialogs.
     */
    private static boolean scriptChecked = false;


    /**
     * Display Language Uninstall Dialog
     * @param activity calling activity
     */
    public static void showUninstallDialog(final Activity activity){
        // With neither languages nor scripts installed, the method returns without showing
        // anything.
        final CharSequence [] languages = OcrLanguageManager.getLanguageLabels();
        final CharSequence [] scripts = OcrLanguageManager.getScriptCodes();
        if (((languages == null) || (languages.length == 0))
                && ((scripts == null) || (scripts.length == 0)))return;
        // Despite the name, this holds codes aligned by index with languages, which the OK handler
        // uses to turn picked names into file codes.
        final CharSequence [] labels = OcrLanguageManager.getLanguageCodes();
        int size = languages == null? 0 : languages.length;
        final int count = size;
        size = scripts == null? 0 : scripts.length;
        final int scount = size;
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater li = activity.getLayoutInflater();
        View sv = li.inflate(R.layout.choose_lang, null);
        final RecyclerView rv = (RecyclerView) sv.findViewById(R.id.list);
        final CheckBox cb = (CheckBox) sv.findViewById(R.id.script);
        // The checkbox is shown only when both kinds exist. Otherwise it is hidden and forced to
        // the only kind present.
        if ((count > 0) && (scount > 0))
            cb.setChecked(scriptChecked);
        else {
            cb.setVisibility(CheckBox.INVISIBLE);
            scriptChecked = (scount > 0);
            cb.setChecked(scriptChecked);
        }

        rv.setLayoutManager(new LinearLayoutManager(activity));
        builder.setTitle(R.string.uninstall_ocr)
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int buttonId) {
                            }
                        })
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int buttonId) {
                                // Selections are display strings. Scripts are deleted by name;
                                // languages are mapped back to codes by index. For example,
                                // languages {"English","German"}, codes {"eng","deu"} and selected
                                // {"German"} give {"deu"}.
                                ArrayList<String> selected = activeAdapter.getSelected();
                                if (selected.size() == 0) return;
                                if(cb.isChecked())
                                    deleteScripts(selected, activity);
                                else {
                                    ArrayList<String> labels1 = new ArrayList<>();
                                    for(int i = 0; i < count; i++)
                                        if (selected.contains((String) languages[i]))
                                            labels1.add((String) labels[i]);
                                    deleteLanguages(labels1, activity);
                                }
                            }
                        });


        builder.setView(sv);
        builder.create();

        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        };

        String [] languages1 = languages != null? new String[languages.length] : null;
        String [] scripts1 = scripts != null? new String[scripts.length] : null;
        // Each kind has its own selection list, and the same list is passed to every adapter
        // rebuilt for that kind when the checkbox toggles.
        ArrayList<String> selectedLangs = new ArrayList<String>();
        ArrayList<String> selectedScripts = new ArrayList<String>();
        // The counts are zero whenever the matching array is null, so these loops never write into
        // a null array.
        for(int i = 0; i < scount; i++) scripts1[i] = (String)scripts[i];
        for(int i = 0; i < count; i++) languages1[i] = (String)languages[i];

        // The starting list follows scriptChecked and falls back to languages when no scripts are
        // installed.
        if(!scriptChecked || (scripts1 == null))
            activeAdapter = new CheckListAdapter(languages1, selectedLangs, listener, true);
        else
            activeAdapter = new CheckListAdapter(scripts1, selectedScripts, listener, true);

        rv.setAdapter(activeAdapter);

        final String[] fscripts1 = scripts1;
        final String[] flanguages1 = languages1;
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    activeAdapter = new CheckListAdapter(fscripts1, selectedScripts, listener, true);
                    rv.setAdapter(activeAdapter);
                } else {
                    activeAdapter = new CheckListAdapter(flanguages1, selectedLangs, listener, true);
                    rv.setAdapter(activeAdapter);
                }

            } //onCheckedChanged
        }); // setOnCheckedChangeListener

        builder.show();
    }

    /**
     * Unpack a zip stream into the given directory
     * @param zis input stream, opened on the zip data
     * @param targetDirectory directory to unpack into
     * @throws IOException Failed to read or write a zip component, or an entry points outside the target directory
     */
    public static final void unzip(InputStream zis, File targetDirectory) throws IOException {
        // Closing zin in the finally also closes the stream passed in.
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(zis));
        try {
        ZipEntry ze = null;
        // Each entry is resolved against the target folder. Directory entries are created, and
        // file entries overwrite any existing file of the same name.
        while ((ze = zin.getNextEntry()) != null) {
            File file = new File(targetDirectory, ze.getName());
            // Reject entries that would land outside the target directory
            if (!file.getCanonicalPath().startsWith(targetDirectory.getCanonicalPath())) {
                // An entry such as "../x" resolves outside the target, so the whole unpack stops
                // with an IOException. Entries already written stay on disk.
                throw new IOException();
            }
            if (ze.isDirectory()) {
                if (!file.exists())
                    file.mkdirs();
            } else {
                if(!file.getParentFile().exists())
                    file.getParentFile().mkdirs();
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
                        new FileOutputStream(file));
                try {
                byte[] buffer = new byte[8192];
                int read;
                // ZipInputStream.read returns -1 at the end of the current entry, so this loop
                // copies exactly one entry's data.
                while (-1 != (read = zin.read(buffer))) {
                    bufferedOutputStream.write(buffer, 0, read);
                }
                } finally {
                    bufferedOutputStream.close();
                }
            }
        }
        } finally {
            zin.close();
        }
    }

    /**
     * Defers entirely to Preferences and does not consult the installed-pack caches.
     */
    public static boolean isReady(final Activity activity){
        return Preferences.isOcrEngine1Or2(activity);
    }

}

/*
 * Static helpers for a block of recognized text: copy it to the clipboard, save it as a .txt file,
 * or translate it through a web translation service. Saving below API 19 uses an in-app filename
 * dialog and writes directly; newer versions ask the system document picker for a location and
 * expect the caller to pass the result to ProcessResult. Translation is two chained
 * TaskWithProgress jobs: the first fetches supported language directions and names, the user picks
 * a target, and the second sends the text and opens TranslatedTextActivity with the result.
 * Failures at any stage end in an alert dialog.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galdatec.FileSelector.FileOperation;
import com.galdatec.FileSelector.FileSelector;
import com.galdatec.FileSelector.OnHandleFileListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class TextUtils {

    /**
     * Puts the text on the system clipboard as plain text under the label "OCR Text".
     */
    static void Copy(Activity activity, String text) {
        ClipboardManager clipboard = (ClipboardManager)
                activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("OCR Text", text));
    }

    static void Save(final Activity activity, final String text) {

        // Below API 19 (KitKat) the storage access framework is unavailable, so the file is
        // written by path into the app's pages folder.
        if( Build.VERSION.SDK_INT < 19) {
            final Dialog dialog = new Dialog(activity);
            dialog.setContentView(R.layout.filename_dialog);

            // This dialog saves only to the configured pages folder, so the layout's
            // default-folder checkbox is hidden.
            final CheckBox cb = (CheckBox)dialog.findViewById(R.id.not_use_default_folder);
            cb.setVisibility(View.GONE);

            dialog.setTitle(activity.getString(R.string.save));

            final Document doc = Document.getDoc();
            // Default name is the project name plus the 1-based page number, e.g. current page
            // index 0 gives "<project> Page 1".
            String value = doc.getNormalizedProjectName() + " Page " + Integer.toString(Document.getCurPage() + 1);
            final EditText edit = (EditText) dialog
                    .findViewById(R.id.fileName);
            edit.setText(value);

            value = activity.getString(R.string.willbesaved) + "\n" + Globals.pagesFolder(activity);
            final TextView tv = (TextView) dialog
                    .findViewById(R.id.foldertext);
            tv.setText(value);

            View btn = dialog.findViewById(R.id.fileSaveLoad);
            btn.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // The typed name is normalized and placed in the pages folder as read at click
                    // time, so a folder changed through changeFolder is picked up.
                    String filename = Globals.pagesFolder(activity) + "/" + Utils.normalizeFName(edit.getText().toString()) + ".txt";

                    Document doc = Document.getDoc();
                    Page page = doc.getPage(Document.getCurPage());
                    page.getPageFileName();

                    dialog.dismiss();


                    {
                        // The confirmation toast and media scanner run only when the write reports
                        // success; on failure the dialog simply closes.
                        if (Utils.writeStringToFile(text, filename)) {
                            SingleMediaScanner msc = new SingleMediaScanner(activity, new File(filename));
                            // This local text shadows the captured text parameter, which was
                            // already written above.
                            String text = activity.getString(R.string.filesaved);
                            text = text + " " + filename;
                            Toast toast = Toast.makeText(activity, text, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                }
            });

            btn = dialog.findViewById(R.id.fileCancel);
            btn.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            btn = dialog.findViewById(R.id.changeFolder);
            // Opens a folder picker; the chosen path is saved as the new pages folder and the
            // dialog's folder label is refreshed, both inside setDir.
            btn.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    OnHandleFileListener handle = new OnHandleFileListener() {
                        public void handleFile(final String filePath, boolean accessable) {

                            new Utils.SetDirWithOwnedAlert(activity, accessable) {

                                @Override
                                void setDir(Activity activity) {
                                    Preferences.setPagesDir(activity, filePath);
                                    String value = activity.getString(R.string.willbesaved) + "\n" + Globals.pagesFolder(activity);
                                    final TextView tv = (TextView) dialog
                                            .findViewById(R.id.foldertext);
                                    tv.setText(value);
                                }
                            };
                        }
                    };
                    FileSelector fs = new FileSelector(activity, FileOperation.FOLDER_SAVE_IMG, handle, null);
                    fs.show();
                }
            });


            dialog.show();
        }
        else {
            // The suggested document title uses only the project name, without a page number.
            String name = Document.getDoc().getNormalizedProjectName() + ".txt";

            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TITLE, name);

            // Nothing is written here; the caller must route the result for TEXT_WRITE_CODE to
            // ProcessResult together with the same text.
            activity.startActivityForResult(intent, Globals.TEXT_WRITE_CODE);
        }
    }

    /**
     * Writes the text to the document URI returned by the picker; request and resultCode are not
     * consulted. A null resultData or URI throws inside the try, the error is swallowed, and
     * nothing is written.
     */
    public static void ProcessResult(Activity activity, int request,
                int resultCode, Intent resultData, String text) {

        OutputStream ostream = null;
        try {
            // The result data contains a URI for the document that
            // the user created.
            Uri uri = resultData.getData();
            ostream = activity.getContentResolver()
                    .openOutputStream(uri);
            OutputStreamWriter outWriter = new OutputStreamWriter(ostream);

            // For null or empty text the created document is opened and closed, leaving it empty.
            if( text != null && text.length() != 0 )
            outWriter.write(text);
            // Closing the writer flushes its buffered characters; closing only the raw stream in
            // finally would not write them.
            outWriter.close();
        }catch (Exception ex){
        }
        finally {
            try { if(ostream != null) ostream.close(); } catch(Exception ex){}
        }
    }

    /**
     * Step one of translation: fetch the language list, then show a single-choice dialog of target
     * languages reachable from the document's OCR language.
     */
    public static void YandexTranslate(final Activity activity, final String text) {
        // UI language code, sent as the ui parameter so returned language names come back in the
        // user's language.
        final String locale = activity.getResources().getConfiguration().locale.getLanguage();

        new TaskWithProgress(activity) {
            // Set by process() on the worker thread and read by postprocess() after the handler
            // message; null marks a failed request or parse.
            JSONObject jObject = null;
            Exception ex;
            // Index into the displayed target list, or -1 when nothing is selected.
            int languageTo = -1;

            void process()
            {
                DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());

                String path = "https://translate.yandex.net/api/v1.5/tr.json/getLangs?key=YOUR_YANDEX_API_KEY&ui=" + locale;
                HttpPost httppost = new HttpPost(path);
                httppost.setHeader("Content-type", "application/json");

                InputStream inputStream = null;
                try {
                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity entity = response.getEntity();

                    inputStream = entity.getContent();
                    // Reads the whole response body as UTF-8 text; the newlines appended per line
                    // are only whitespace to the JSON parser.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    String result = sb.toString();

                    if( result!=null ) {
                        jObject = new JSONObject(result);
                    }
                } catch (Exception e) {
                    jObject = null;
                    ex = e;
                }
                finally {
                    // The client is created per call, so its connection manager is shut down here
                    // to release its connections.
                    try { if(inputStream != null)inputStream.close(); } catch(Exception ex){}
                    httpclient.getConnectionManager().shutdown();
                }
            }

            void postprocess()
            {
                // A null ex means no exception was recorded, and cantTranslateEx then falls back
                // to the generic service-unavailable message.
                if( jObject == null )
                {
                    cantTranslateEx(activity, ex);
                }
                else {
                    String ocrLang = "";
                    try {
                        ocrLang = Document.getDoc().getOCRLanguage(activity);
                        // This inner locale is the OCR language's code, shadowing the UI locale
                        // above; an empty result means the OCR language has no translation code.
                        String locale = Ocr.getLangLocale(ocrLang);
                        if (locale.length() == 0) {
                            cantTranslate(activity, ocrLang);
                        } else {
                            JSONArray dirs = jObject.getJSONArray("dirs");
                            int l = dirs.length();
                            ArrayList<String> listTo = new ArrayList<>();
                            for (int i = 0; i < l; i++) {
                                // Directions look like "en-ru"; those starting with the source
                                // code keep the part after the first three characters, so "en-ru"
                                // yields "ru". This assumes a two-letter source code followed by a
                                // hyphen.
                                if (dirs.getString(i).startsWith(locale)) {
                                    listTo.add(dirs.getString(i).substring(3));
                                }
                            }

                            if (listTo.size() == 0) {
                                cantTranslate(activity, ocrLang);
                            } else {
                                // org.json throws on a missing key rather than returning null.
                                // Such errors land in the catch below, which reports them.
                                JSONObject langs = jObject.getJSONObject("langs");
                                if (langs == null) {
                                    cantTranslate(activity, ocrLang);
                                } else {
                                    l = listTo.size();
                                    CharSequence[] listToUI = new CharSequence[l];
                                    for (int i = 0; i < l; i++) {
                                        String l1 = listTo.get(i);
                                        // This maps a target code to its display name, e.g. "ru"
                                        // to the name in the UI language. An unknown code throws
                                        // and an error dialog is shown instead.
                                        String l2 = langs.getString(l1);
                                        listToUI[i] = l2;
                                    }

                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setTitle(R.string.sel_language);

                                    // The stored preference is an index into this list, not a
                                    // language code; if the list has shrunk so the index is out of
                                    // range, no item is preselected.
                                    languageTo = Prefs.getTranslateToLang(activity);
                                    if( languageTo >= l)
                                        languageTo = -1;

                                    builder.setSingleChoiceItems(listToUI, languageTo, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int item) {
                                            // Only records the selection; translation starts when
                                            // OK is pressed.
                                            languageTo = item;
                                        }
                                    });

                                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // nothing selected
                                            if (languageTo < 0)
                                                return;
                                            Prefs.setTranslateToLang(activity, languageTo);
                                            // Builds the direction string from source and chosen
                                            // target, e.g. "en" and "ru" give "en-ru", and
                                            // persists the index first so it is preselected next
                                            // time.
                                            YandexTranslate(activity, locale + "-" + listTo.get(languageTo), text);
                                        }
                                    });

                                    builder.show();
                                }
                            }
                        }
                    }catch( Exception e ){
                        // Catches JSON errors such as a missing dirs or langs key or an unknown
                        // language code.
                        cantTranslateEx(activity, e);
                    }
                }
            }
        };
    }


    /**
     * Step two: sends the text for the chosen direction and opens the translation on success.
     */
    private static void YandexTranslate(final Activity activity, final String langTo, final String text)
    {
        new TaskWithProgress(activity) {

            JSONObject jObject = null;
            Exception ex = null;

            void process() {
                InputStream inputStream = null;
                DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
                try {

                    // The text travels in the query string, so it is URL-encoded as UTF-8 to keep
                    // spaces, newlines and reserved characters intact.
                    String path = URLEncoder.encode(text, "UTF-8");

                    String url = "https://translate.yandex.net/api/v1.5/tr.json/translate?key=YOUR_YANDEX_API_KEY&text=" + path + "&lang=" + langTo;
                    HttpPost httppost = new HttpPost(url);
                    httppost.setHeader("Content-type", "application/json");

                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity entity = response.getEntity();

                    inputStream = entity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    String result = sb.toString();

                    if (result != null)
                        jObject = new JSONObject(result);

                } catch (Exception e) {
                    jObject = null;
                    ex = e;
                } finally {
                    try { if(inputStream != null)inputStream.close(); } catch(Exception ex){}
                    httpclient.getConnectionManager().shutdown();
                }
            }

            void postprocess() {
                try {
                    if (jObject == null) {
                        cantTranslateEx(activity, ex);
                    } else {
                        // The response carries its own status code; anything other than 200 shows
                        // the generic unavailable message, and a missing key throws into the
                        // catch, which does the same.
                        String code1 = jObject.getString("code");
                        if (code1 == null)
                            cantTranslate(activity, null);
                        else {
                            if (Integer.decode(code1) != 200)
                                cantTranslate(activity, null);
                            else {
                                JSONArray tt = jObject.getJSONArray("text");
                                if (tt == null || tt.length() == 0)
                                    cantTranslate(activity, null);
                                else {
                                    int l = tt.length();

                                    // Joins the returned text segments with newlines and no
                                    // trailing newline, e.g. ["a","b"] becomes "a\nb".
                                    String t = "";
                                    for (int i = 0; i < l; i++) {
                                        t += tt.getString(i);
                                        if (i != l - 1)
                                            t += "\n";
                                    }

                                    if ( t == null || t.length() == 0 )
                                        cantTranslate(activity, null);
                                    else {
                                        // The service attribution text and link are passed along
                                        // and shown next to the translation.
                                        showTranslation(activity, t, "Powered by Yandex.Translate", " http://translate.yandex.com/");
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    cantTranslate(activity, null);
                }
            }
        };
    }

    /**
     * A null ocrLang gives the generic service-unavailable message; otherwise the message names
     * the OCR language that cannot be translated from.
     */
    private static void cantTranslate(Activity activity, String ocrLang)
    {
        String text;

        if( ocrLang == null )
            text = activity.getString(R.string.service_unavailable);
        else
            text = activity.getString(R.string.cant_translate_from) + " " + Ocr.getLangName(ocrLang);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(text);
        builder.show();
    }

    private static void cantTranslateEx(Activity activity, Exception e)
    {
        if( e == null )
        {
            cantTranslate(activity, null);
            return;
        }

        // Shows the exception's localized message as is, which may be a low-level network or JSON
        // error text.
        String text = e.getLocalizedMessage();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(text);
        builder.show();
    }

    /**
     * Opens TranslatedTextActivity, passing the translation, attribution message and link as the
     * TEXT, MESSAGE and LINK extras.
     */
    private static void showTranslation(Activity activity, String text, String msg, String link)
    {
        Intent intent = new Intent(activity, TranslatedTextActivity.class);

        intent.putExtra("TEXT", text);
        intent.putExtra("MESSAGE", msg);
        intent.putExtra("LINK", link);

        activity.startActivity(intent);
    }

}

/*
 * Offers actions on a piece of text: clipboard copy, saving to a file, printing, and translation
 * with ML Kit. Translation runs as a chain: showTranslateDialog lists source languages,
 * SourceLanguageListener then lists targets, and TargetLanguageListener calls translateText. The
 * chosen positions are held in the two static index fields between the dialogs and saved in
 * Preferences. translateText does its blocking model check, download and translation inside a
 * ProgressWorkTask and reports through TranslatedTextActivity or an alert. Saving tries the system
 * create-document picker and falls back to an in-app name-and-folder dialog.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.TranslateRemoteModel;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

import filepicker.DialogType;
import filepicker.FileCallback;
import filepicker.FileChooser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;

public abstract class TextActions {

    /**
     * Positions in TranslateLanguage.getAllLanguages() chosen in the source and target dialogs;
     * written by their radio buttons and read when OK is pressed in SourceLanguageListener and
     * TargetLanguageListener.
     */
    static int sourceLanguageIndex;
    static int targetLanguageIndex;

    static void copyToClipboard(Activity activity, String text) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label describes the clip; the content is stored as plain text.
        ClipData data = ClipData.newPlainText("OCR Text", text);
        clipboard.setPrimaryClip(data);
    }

    public static void showTranslateDialog(final Activity activity, final String text) {
        Locale locale = activity.getResources().getConfiguration().locale;
        String languageTag =  locale.getLanguage();
        List<String> languages = TranslateLanguage.getAllLanguages();

        // An empty language list shows the generic service-unavailable alert instead of a dialog.
        if (languages == null || languages.size() == 0) {
            showErrorMessage(activity, null);
            return;
        }

        int n = languages.size();
        CharSequence[] languageList = new CharSequence[n];
        // Each code is shown by its name in its own language with a capital first letter, so "fr"
        // becomes "Français".
        for (int i = 0; i < n; i++) {
            String languageCode = languages.get(i);
            Locale loc = new Locale(languageCode);
            String displayName = loc.getDisplayLanguage(loc);
            String firstChar = displayName.substring(0, 1).toUpperCase();
            String restOfString = displayName.substring(1);
            languageList[i] = firstChar + restOfString;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(R.string.sel_source_language);

        // A saved position outside 0..n-1 falls back to the first entry.
        sourceLanguageIndex = Preferences.getTranslateFrom(activity);
        if (sourceLanguageIndex >= n) sourceLanguageIndex = 0;
        if (sourceLanguageIndex < 0) sourceLanguageIndex = 0;

        // Tapping an item only moves the shared index; SourceLanguageListener saves it on OK.
        alert.setSingleChoiceItems(languageList, sourceLanguageIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sourceLanguageIndex = which;
            }
        });


        // The full code list goes along so later steps can map chosen positions back to language
        // codes.
        alert.setPositiveButton(android.R.string.ok, new SourceLanguageListener(activity, languageList, languages, text));

        alert.show();
    }

    /**
     * ProgressWorkTask shows a progress dialog and runs doWork on its own thread. Its handler then
     * dismisses the dialog and calls onFinished, which shows a Wi-Fi notice, an error alert or the
     * translated text.
     */
    static void translateText(final Activity activity, final String sourceLanguage, final String targetLanguage, final String text) {
        // Read once before the work starts; it decides both the local model check and whether
        // downloads need Wi-Fi.
        final boolean allowMobileDownload = FileUtils.isMobileDataAllowed(activity);

        new ProgressWorkTask(activity) {
            String translated = null;
            Exception error = null;
            boolean wifiRequired = false;

            @Override
            public void doWork() {

                Translator translator = null;

                // The loop runs once and serves as a block any failed step can break out of, still
                // reaching translator.close below.
                do {
                    if (!allowMobileDownload) {
                        // Without mobile data both models must already be on the device; otherwise
                        // nothing is downloaded and the Wi-Fi notice is shown.
                        if (!areModelsDownloaded(TranslateLanguage.fromLanguageTag(sourceLanguage), TranslateLanguage.fromLanguageTag(targetLanguage))) {
                            wifiRequired = true;
                            break;
                        }
                    }

                    TranslatorOptions options = new TranslatorOptions.Builder().setSourceLanguage(TranslateLanguage.fromLanguageTag(sourceLanguage)).setTargetLanguage(TranslateLanguage.fromLanguageTag(targetLanguage)).build();
                    // Client for this language pair, closed after the work whether or not
                    // translation succeeded.
                    translator = Translation.getClient(options);

                    DownloadConditions.Builder builder = new DownloadConditions.Builder();
                    // Model downloads wait for Wi-Fi unless mobile data is allowed. Models already
                    // present need no download.
                    if (!allowMobileDownload) {
                        builder.requireWifi();
                    }
                    Task task = translator.downloadModelIfNeeded(builder.build());
                    try {
                        // Tasks.await blocks the worker thread until the models are ready; a
                        // failed or interrupted download is kept as the error and skips
                        // translation.
                        Tasks.await(task);
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                        error = e;
                        break;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        error = e;
                        break;
                    }

                    Task translatorTask = translator.translate(text);
                    try {

                        // A failure here leaves translated null and stores the error, both of
                        // which onFinished checks.
                        Object obj = Tasks.await(translatorTask);
                        translated = (String) obj;

                    } catch (ExecutionException e) {
                        e.printStackTrace();
                        error = e;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        error = e;
                    }

                } while (false);

                // translator is still null when the Wi-Fi check broke out early.
                if (translator != null) {
                    translator.close();
                }
            }

            @Override
            public void onFinished() {
                // The Wi-Fi case is checked first because it leaves both error and translated
                // null, which would otherwise lead to the generic error.
                if (wifiRequired) {
                    String errorMessage = activity.getString (R.string.wifi_needed);
                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                    alert.setMessage(errorMessage);
                    alert.show();
                } else if (error != null || translated == null) {
                    showErrorMessage(activity, error);
                } else {
                    // The result screen gets empty file name and link extras.
                    openTranslatedText(activity, translated, "", "");
                }
            }
        };
    }

    /**
     * Writes the text to the Uri carried by the Intent, using the platform default charset. Null
     * or empty text writes nothing, but both streams are still closed. Any exception, including
     * one from a null Intent, is swallowed.
     */
    public static void writeTextToUri(Activity activity, int requestCode, int resultCode, Intent data, String text) {
        try {
            Uri uri = data.getData();
            try (OutputStream os = activity.getContentResolver().openOutputStream(uri);
                 OutputStreamWriter w = new OutputStreamWriter(os)) {
                if (text != null && text.length() != 0) {
                    w.write(text);
                }
            }
        } catch (Exception ex) {

        }
    }

    static void saveTextAsFile(Activity activity, final String text) {
        try {
            // Throwing here sends control to the in-app dialog in the catch block, the same path
            // taken when launching the picker fails.
            if (Preferences.isUseExportFolders(activity)) {
                throw new ActivityNotFoundException();
            }

            // The suggested name is the document's safe title plus .txt, and the picker opens in
            // the public Documents directory.
            final String extendedTitle = Document.getInstance().getSafeTitle() + ".txt";

            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TITLE, extendedTitle);
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)));
            FileUtils.startActivityForResult(activity, intent, AppConfig.requestCodeTextWrite);

        } catch (Exception ex) {
            //-------------------------------------------------------------------------------------
            // document backup dialog
            //-------------------------------------------------------------------------------------
            final Dialog dialog = new Dialog(activity);

            dialog.setContentView(R.layout.filename_dialog);
            final CheckBox noDefault = (CheckBox) (dialog.findViewById(R.id.not_use_default_folder));
            noDefault.setVisibility(View.GONE);
            dialog.setTitle(activity.getString(R.string.save));

            // The default name is the title plus the one-based current page, so page index 0 gives
            // "<title> Page 1".
            String defaultName = Document.getInstance().getSafeTitle() + " Page " + Integer.toString(Document.getCurrentPage() + 1);
            EditText editName = ((EditText) dialog.findViewById(R.id.fileName));
            editName.setText(defaultName);

            String defaultPath = AppConfig.getPagesPath(activity);
            TextView pathName = ((TextView) dialog.findViewById(R.id.foldertext));
            pathName.setText(activity.getString(R.string.willbesaved) + "\n" + defaultPath);

            dialog.findViewById(R.id.fileSaveLoad).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The folder is read again at click time, so a folder picked with changeFolder
                    // takes effect.
                    String savePath = AppConfig.getPagesPath(activity);

                    EditText editText = (EditText) dialog.findViewById(R.id.fileName);
                    String fileName = editText.getText().toString();
                    // The typed name goes through Utils.normalizeFName before .txt is appended;
                    // pages path /x and name notes give /x/notes.txt.
                    fileName = Utils.normalizeFName(fileName);



                    fileName += ".txt";

                    String filePath = savePath + "/" + fileName;

                    Document.getInstance().getPage(Document.getCurrentPage()).release();

                    dialog.dismiss();
                    // Only a successful write gets a confirmation toast, centered and showing the
                    // full path; a failed write shows nothing.
                    if (Utils.writeStringToFile(text, filePath)) {
                        FileScanner fileScanner = new FileScanner(activity, new File(filePath));

                        String message = activity.getString(R.string.filesaved) + " " + filePath;

                        Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                    }
                }
            });

            dialog.findViewById(R.id.fileCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.findViewById(R.id.changeFolder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After a folder is picked, setDir stores it as the pages directory and
                    // refreshes the label in the dialog that is still open.
                    FileCallback callback = new FileCallback() {
                        @Override
                        public void onFileSelected(final String folder, boolean isNewFolder) {
                            Utils.SetDirWithOwnedAlert task = new Utils.SetDirWithOwnedAlert(activity, isNewFolder) {
                                @Override
                                void setDir(Activity activity) {
                                    Preferences.setPagesDir(activity, folder);
                                    String defaultPath = AppConfig.getPagesPath(activity);
                                    TextView pathName = ((TextView) dialog.findViewById(R.id.foldertext));
                                    pathName.setText(activity.getString(R.string.willbesaved) + "\n" + defaultPath);
                                }
                            };
                        }
                    };

                    FileChooser fileChooser = new FileChooser(activity, DialogType.FOLDER_SAVE_IMG, callback, null);
                    fileChooser.show();
                }
            });
            dialog.show();
        }
    }

    private static void showTranslationError(final Activity activity, String languageTag) {
        // Show a dialog box about failing to translate using the specified language
        String message = activity.getString(R.string.service_unavailable);
        // A language tag replaces the generic message with one naming that language; in this class
        // the method is only called with null.
        if (languageTag != null)
            message = activity.getString(R.string.cant_translate_from) + " " + OcrLanguageManager.getLanguageName(languageTag);

        final String errorMessage = message;
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setMessage(errorMessage);
        alert.show();
    }

    /**
     * A null exception falls back to the generic service-unavailable message; otherwise the
     * exception's localized message is shown unchanged.
     */
    private static void showErrorMessage(Activity activity, Exception ex) {
        if (ex == null) {
            showTranslationError(activity, null);
            return;
        }
        String err = ex.getLocalizedMessage();
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setMessage(err);
        alert.show();
    }

    /**
     * Blocks on Tasks.await until ML Kit lists the downloaded translation models, so it must run
     * off the main thread, as it does from translateText's worker. Returns true only when both
     * codes appear among the models, and any failure to list counts as not downloaded. For
     * example, source en and target de with only en downloaded give false.
     */
    static boolean areModelsDownloaded(String sourceLang, String targetLang) {
        String sourceLanguageTag = sourceLang;
        String targetLanguageTag = targetLang;
        RemoteModelManager modelManager = RemoteModelManager.getInstance();

        Task task = modelManager.getDownloadedModels(TranslateRemoteModel.class);
        Set<TranslateRemoteModel> models = null;

        try {
            models = (Set<TranslateRemoteModel>) Tasks.await(task);
        } catch (ExecutionException e) {
            e.printStackTrace();
            return false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }

        boolean has_target = false;
        boolean has_source = false;
        for (TranslateRemoteModel mm : models) {
            if (mm.getLanguage().compareTo(targetLanguageTag) == 0) has_target = true;
            if (mm.getLanguage().compareTo(sourceLanguageTag) == 0) has_source = true;
        }

        return (has_target && has_source);
    }

    /**
     * Prints the text through the print framework, wrapped to the paper width and split over as
     * many pages as it needs, with half-inch margins.
     */
    static void printText(final Activity activity, final String text) {
        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        final String title = Document.getInstance().getSafeTitle();
        // The adapter keeps the PDF and the page layouts from onLayout for onWrite to draw.
        printManager.print(title, new PrintDocumentAdapter() {
            PrintedPdfDocument document;
            List<StaticLayout> pages;

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                 CancellationSignal cancellationSignal,
                                 LayoutResultCallback callback, Bundle metadata) {
                // A new document is made on each layout pass, so changed paper or settings replace
                // the previous one.
                document = new PrintedPdfDocument(activity, newAttributes);
                // Paper size in thousandths of an inch becomes points (x72/1000) minus 72 for two
                // half-inch margins; A4 width 8268 mils gives 595 - 72 = 523 points after integer
                // division.
                int width = newAttributes.getMediaSize().getWidthMils() * 72 / 1000 - 72;
                int height = newAttributes.getMediaSize().getHeightMils() * 72 / 1000 - 72;
                TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
                // Size 11 on a canvas measured in points.
                paint.setTextSize(11);
                StaticLayout all = new StaticLayout(text == null ? "" : text, paint, width,
                        Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
                // Each page holds the lines that fit in its height.
                pages = new ArrayList<>();
                int first = 0;
                // Each pass starts a page at line first and adds lines while the next line's
                // bottom stays within height of the page's top. A page always gets at least one
                // line, even one taller than the page, and the do-while gives empty text one blank
                // page.
                do {
                    int top = all.getLineTop(first);
                    int last = first + 1;
                    while (last < all.getLineCount() && all.getLineBottom(last) - top <= height) last++;
                    // The page's lines are cut out as text and laid out again, so each page draws
                    // from its own top.
                    CharSequence part = all.getText().subSequence(all.getLineStart(first),
                            all.getLineEnd(last - 1));
                    pages.add(new StaticLayout(part, paint, width, Layout.Alignment.ALIGN_NORMAL,
                            1f, 0f, false));
                    first = last;
                } while (first < all.getLineCount());
                // true marks the content as changed, with the page count taken from the split
                // above.
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(title + ".pdf")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(pages.size()).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination,
                                CancellationSignal cancellationSignal, WriteResultCallback callback) {
                // Every page is drawn whatever ranges were requested, and ALL_PAGES is reported
                // back.
                for (int i = 0; i < pages.size(); i++) {
                    PdfDocument.Page page = document.startPage(i);
                    // Shifts drawing by 36 points, the half-inch margin taken off the width and
                    // height in onLayout.
                    page.getCanvas().translate(36, 36);
                    pages.get(i).draw(page.getCanvas());
                    document.finishPage(page);
                }
                try (FileOutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                    document.writeTo(out);
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (IOException e) {
                    callback.onWriteFailed(e.getMessage());
                } finally {
                    // The document is closed after writing, whether or not the write succeeded.
                    document.close();
                }
            }
        }, null);
    }

    /**
     * Opens TranslatedTextActivity with the text under TEXT and the file name and link under
     * MESSAGE and LINK.
     */
    private static void openTranslatedText(Activity activity, String text, String filename, String html) {
        Intent intent = new Intent(activity, TranslatedTextActivity.class);
        intent.putExtra("TEXT", text);
        intent.putExtra("MESSAGE", filename);
        intent.putExtra("LINK", html);
        activity.startActivity(intent);
    }
}

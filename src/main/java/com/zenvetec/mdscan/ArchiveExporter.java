/*
 * Copies an already exported PDF at a file path to a place the user picks on the system
 * create-document screen. export stores the path in shared static state, then opens the picker one
 * of two ways. If the calling activity is the one last passed to register, it uses that activity's
 * launcher; otherwise it starts the request under exportPdfRequest. Both routes end in saveTo,
 * which takes the stored path once.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.OutputStream;

/**
 * Send-link service 3: the exported PDF is saved where the user picks on the system's
 * create-document screen. Activities register in onCreate; any other activity gets the result
 * through handleActivityResult.
 */
public class ArchiveExporter {

    /**
     * Set by export and taken by saveTo, so each pick writes at most one file.
     */
    private static String pendingPath = null;
    private static ComponentActivity owner = null;
    private static ActivityResultLauncher<String> launcher = null;

    public static void register(final ComponentActivity activity) {
        owner = activity;
        // androidx only accepts this registration before the activity is started, so register
        // belongs in onCreate.
        launcher = activity.registerForActivityResult(new ActivityResultContracts.CreateDocument(),
                new ActivityResultCallback<Uri>() {
                    @Override
                    public void onActivityResult(Uri uri) {
                        saveTo(activity, uri);
                    }
                });
    }

    public static boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != AppConfig.exportPdfRequest) return false;
        // A cancelled pick or missing data passes a null uri, which still clears the pending path.
        saveTo(activity, (resultCode == Activity.RESULT_OK && data != null) ? data.getData() : null);
        return true;
    }

    public void export(String path, Activity activity, String title) {
        if (path == null) return;
        pendingPath = path;
        String name = Utils.normalizeFName(title) + ".pdf";

        // An activity registered earlier but since replaced falls back to the request-code route.
        if (activity == owner && launcher != null) {
            launcher.launch(name);
        } else {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/pdf");
            intent.putExtra(Intent.EXTRA_TITLE, name);
            FileUtils.startActivityForResult(activity, intent, AppConfig.exportPdfRequest);
        }
    }

    private static void saveTo(Activity activity, Uri uri) {
        String path = pendingPath;
        // Cleared before the null check, so a cancelled pick also drops the path.
        pendingPath = null;
        if (uri == null || path == null) return;

        try {
            // copyFile closes the stream.
            OutputStream out = activity.getContentResolver().openOutputStream(uri);
            if (Utils.copyFile(path, out))
                Toast.makeText(activity, activity.getString(R.string.filesaved) + " " + uri.getLastPathSegment(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // Errors such as openOutputStream failing to open the uri end here as a toast.
            Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }
}

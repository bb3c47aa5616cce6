package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import java.io.OutputStream;

/**
 * Saves every page of the current document as a JPEG into a folder the user picks: the folder
 * picker is opened for the fragment, and its result writes "title Page N.jpg" files.
 */
public class SaveFolderHelper {
    static final int requestCodeSaveJpegs = 13123;

    static void showSaveFolderDialog(Fragment fragment) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        FileUtils.startFragmentForResult(fragment, intent, requestCodeSaveJpegs);
    }

    /** True when the result was the folder pick of showSaveFolderDialog. */
    static boolean handleFolderResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != requestCodeSaveJpegs)
            return false;
        Uri treeUri = data == null ? null : data.getData();
        DocumentFile tree = treeUri == null ? null : DocumentFile.fromTreeUri(activity, treeUri);
        if (tree == null)
            return true;
        Document doc = Document.getInstance();
        int saved = 0;
        for (int i = 0; i < doc.getPageCount(); i++) {
            String name = doc.getSafeTitle() + " Page " + (i + 1) + ".jpg";
            DocumentFile file = tree.createFile("image/jpeg", name);
            if (file == null)
                continue;
            try (OutputStream os = activity.getContentResolver().openOutputStream(file.getUri())) {
                if (Utils.copyFile(doc.getPage(i).getPageImagePath(), os))
                    saved++;
            } catch (Exception e) {
                // the page is left out and counted as not saved
            }
        }
        Toast.makeText(activity, activity.getString(R.string.filesaved) + " " + saved + "/" + doc.getPageCount(), Toast.LENGTH_LONG).show();
        return true;
    }
}

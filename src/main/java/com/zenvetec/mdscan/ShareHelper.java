package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Hands a file to the apps that can send it. The file goes out under the given name: a copy
 * with that name is put in the temporary folder first.
 */
public class ShareHelper {

    public void shareFile(Activity activity, String path, String mimeType, String subject, String fileName) {
        if (path == null) return;

        File file = new File(path);
        File named = new File(FileUtils.getTempDir(activity), fileName);
        if (!named.getPath().equals(file.getPath()) && Utils.copyFile(path, named.getPath())) {
            file = named;
        }
        if (!file.exists()) return;

        Uri uri = FileUtils.getUriForFile(activity, file);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, subject));
    }
}

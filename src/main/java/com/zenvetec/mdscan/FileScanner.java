/*
 * Asks the Android media scanner to index one file. The constructor opens the connection; once it
 * connects, the file's absolute path is scanned, and the connection is closed when the scan
 * reports completion. The object must stay alive until that callback arrives.
 */
package com.zenvetec.mdscan;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public class FileScanner implements MediaScannerConnection.MediaScannerConnectionClient
{
    private File file;
    private MediaScannerConnection connection;
    public FileScanner(Context context, File f)
    {
        this.file = f;
        this.connection = new MediaScannerConnection(context, this);
        this.connection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        String path = this.file.getAbsolutePath();
        // A null MIME type lets the scanner infer the type from the file extension.
        this.connection.scanFile(path, null);
    }

    @Override
    public void onScanCompleted(String s, Uri uri) {
        this.connection.disconnect();
    }

}

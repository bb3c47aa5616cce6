package com.zenvetec.mdscan;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.Serializable;

/**
 * One document's record in PdfMetaCache: the remote id stored for each cloud service with the
 * time it was stored, and the device copy of its PDF (a path, or a document URI under scoped
 * storage).
 */
public class CacheEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    String generateUniqueName;  // Google Drive file id
    long createdTime;
    String setUniqueName;       // Dropbox file id
    long modifiedTime;
    String folderUri;           // OneDrive item id
    long sizeBytes;
    String thumbnailPath;       // WebDAV etag
    long pageCount;
    String sourcePath;          // Yandex Disk path
    long lastOpened;

    private String pdfPath;
    private String documentUri;

    /**
     * The device PDF path; the first call picks a free name in the PDFs folder.
     */
    String getPdfPath(Context context, Document document) {
        if (pdfPath == null) {
            String folder = AppConfig.getPdfsPath(context);
            new File(folder).mkdirs();
            pdfPath = folder + "/" + Utils.uniqueFileName(folder, document.getSafeTitle(), ".pdf") + ".pdf";
        }
        return pdfPath;
    }

    /**
     * The device PDF under the folder granted for PDFs; the first call creates the document.
     */
    Uri getDocumentUri(Context context, Document document) {
        if (documentUri == null) {
            Uri tree = Preferences.getPdfsUri(context);
            Uri uri = null;
            if ("file".equals(tree.getScheme())) {
                File folder = new File(tree.getPath());
                folder.mkdirs();
                uri = Uri.fromFile(new File(folder, Utils.uniqueFileName(folder.getPath(), document.getSafeTitle(), ".pdf") + ".pdf"));
            } else {
                DocumentFile folder = DocumentFile.fromTreeUri(context, tree);
                DocumentFile file = folder == null ? null : folder.createFile("application/pdf", document.getSafeTitle());
                if (file != null) uri = file.getUri();
            }
            if (uri == null) return null;
            documentUri = uri.toString();
        }
        return Uri.parse(documentUri);
    }

    /**
     * Forgets the device copy, so the next save writes a new one under the current title.
     */
    void invalidate(Context context, Document document) {
        pdfPath = null;
        documentUri = null;
    }
}

package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

/**
 * Operations on a list of documents of one folder ("" = names of the form "folder/document"),
 * run by DocumentAdapter from a ProgressWorkTask.
 */
class DocumentOps {

    void deleteDocuments(Activity activity, String folder, ArrayList docs) {
        Document.deleteDocuments(activity, folder, docs);
    }

    // Moves the documents to the default documents folder.
    void moveDocuments(Activity activity, String folder, ArrayList docs) {
        Document.moveDocuments(activity, folder, docs, Preferences.getDefaultDocFolder(activity), true);
    }

    // Copies each document into a new document of its own folder.
    void copyDocuments(Activity activity, String folder, ArrayList docs) {
        for (Object o : docs) {
            String name = (String) o;
            String target = folder.length() != 0 ? folder : name.split("/")[0];
            Document doc = new Document(activity, AppConfig.getProjectsPath(activity) + "/" + target);
            doc.importDocument(activity, folder, name, true);
            doc.setDirty(true);
            doc.save();
        }
    }

    // Writes each document as a PDF named after its title into the PDF folder.
    void exportDocuments(Activity activity, String folder, ArrayList docs) {
        for (Object o : docs)
            writePdf(activity, folder, (String) o, Preferences.getPdfsDir(activity));
    }

    // Sends the documents as PDFs in one ACTION_SEND_MULTIPLE intent.
    void shareDocuments(Activity activity, String folder, ArrayList docs) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (Object o : docs) {
            File f = writePdf(activity, folder, (String) o, activity.getExternalCacheDir().getPath());
            if (f.exists() && f.length() > 0)
                uris.add(FileUtils.getUriForFile(activity, f));
        }
        if (uris.size() == 0)
            return;
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("application/pdf");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    private File writePdf(Activity activity, String folder, String name, String dir) {
        Document doc = new Document(activity, folder, name);
        doc.loadPages(activity, doc.readDocument());
        File f = new File(dir, doc.getSafeTitle() + ".pdf");
        PdfExporter.writeDocumentToFile(doc, activity, f.getPath(), Preferences.isPdfEncryption(activity));
        return f;
    }
}

package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.yandex.authsdk.YandexAuthSdk;
import com.yandex.disk.rest.Resource;
import com.yandex.disk.rest.RestClient;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Yandex Disk autosave: sign-in keeps an OAuth token, and documents are uploaded as PDFs into the
 * folder named by the autosave folder preference. The remote path of a document's last upload is
 * kept in PdfMetaCache (sort key), so a new upload replaces it.
 */
public class YandexDriveUtils2 {

    private static final Executor executor = Executors.newSingleThreadExecutor();
    private static YandexAuthSdk sdk;

    public static void init(Activity activity) {
        if (sdk == null) {
            sdk = new YandexAuthSdk(activity.getApplicationContext());
        }
    }

    static String getToken(Context context) {
        return context.getSharedPreferences("yandex_disk", Context.MODE_PRIVATE).getString("token", null);
    }

    public void connect(Activity activity) {
        init(activity);
        String token = sdk.login();
        activity.getSharedPreferences("yandex_disk", Context.MODE_PRIVATE).edit().putString("token", token).apply();
    }

    public void disconnect(Activity activity) {
        activity.getSharedPreferences("yandex_disk", Context.MODE_PRIVATE).edit().remove("token").apply();
    }

    /**
     * Queues the upload. With skipIfRemoteNewer, an upload changed after the last local save is
     * left alone. A null path writes the PDF first.
     */
    public void uploadFile(final Context context, final Document document, final String path, final String name,
                           final boolean skipIfRemoteNewer) {
        executor.execute(() -> upload(context, document, path, name, skipIfRemoteNewer));
    }

    /**
     * Uploads the document again, signing in first when needed.
     */
    public void uploadWithAuth(Activity activity, Document document) {
        if (getToken(activity) == null) {
            connect(activity);
        }
        uploadFile(activity, document, null, document.getSafeTitle(), false);
    }

    private void upload(Context context, Document document, String path, String name, boolean skipIfRemoteNewer) {
        String token = getToken(context);
        if (token == null) return;
        try {
            RestClient client = new RestClient(context, token);
            String folder = "disk:/" + Preferences.getAutosaveFolderName(context);
            if (client.getResource(folder) == null) {
                client.makeFolder(folder);
            }

            String oldPath = PdfMetaCache.getSortKey(context, document);
            Resource old = oldPath.length() == 0 ? null : client.getResource(oldPath);
            if (old != null && skipIfRemoteNewer && old.getModified().getTime() > document.getLastSaveTime(context)) {
                return;
            }

            if (path == null) {
                path = FileUtils.buildExportPath(context, name);
                synchronized (document) {
                    PdfExporter.writeDocumentToFile(document, context, path, false);
                }
            }

            String remotePath = folder + "/" + name + ".pdf";
            if (old != null && !oldPath.equals(remotePath)) {
                client.delete(oldPath);
            }
            client.uploadFile(remotePath, true, new File(path));
            PdfMetaCache.setSortKey(context, document, remotePath);
        } catch (Exception e) {
            showToast(context, e.getLocalizedMessage());
        }
    }

    static void showToast(final Context context, final String message) {
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
        }
    }
}

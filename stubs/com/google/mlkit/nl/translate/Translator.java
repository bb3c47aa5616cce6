// Stand-in for ML Kit's on-device translator (the ML Kit translation library is not served).
// It sends the text to a LibreTranslate-style server: POST {q, source, target, format} as JSON,
// answer {translatedText}. The system property mdscan.translate.url points it at the server
// (default: this machine). Models live on the server, so a "download" only marks them present.
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.common.model.RemoteModelManager;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Translator implements java.io.Closeable {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final TranslatorOptions options;

    Translator(TranslatorOptions options) {
        this.options = options;
    }

    /**
     * The conditions argument is ignored in this stub, so no Wi-Fi or charging requirement ever
     * delays the result, while ML Kit holds the download until the conditions are met.
     */
    public Task<Void> downloadModelIfNeeded(DownloadConditions conditions) {
        if (options.source == null || options.target == null) {
            return Tasks.forException(new IllegalArgumentException("Unsupported language"));
        }
        RemoteModelManager.getInstance().markDownloaded(new TranslateRemoteModel(options.source));
        RemoteModelManager.getInstance().markDownloaded(new TranslateRemoteModel(options.target));
        return Tasks.forResult(null);
    }

    public Task<String> translate(final String text) {
        return Tasks.call(executor, new Callable<String>() {
            @Override
            public String call() throws Exception {
                String url = System.getProperty("mdscan.translate.url", "http://localhost:5000/translate");
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                JSONObject request = new JSONObject();
                request.put("q", text);
                request.put("source", options.source);
                request.put("target", options.target);
                request.put("format", "text");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.toString().getBytes("UTF-8"));
                }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new java.io.IOException("Translation failed: HTTP " + connection.getResponseCode());
                }
                try (InputStream in = connection.getInputStream()) {
                    return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getString("translatedText");
                }
            }
        });
    }

    /**
     * Does nothing in this stub, while ML Kit's close releases the translator's resources.
     */
    @Override
    public void close() {
    }
}

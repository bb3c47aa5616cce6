// Stand-in for a Firebase callable function reference (see FirebaseFunctions).
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class HttpsCallableReference {
    private static final Executor executor = Executors.newCachedThreadPool();
    private final String url;

    HttpsCallableReference(String url) {
        this.url = url;
    }

    public Task<HttpsCallableResult> call(final Object data) {
        return Tasks.call(executor, new Callable<HttpsCallableResult>() {
            @Override
            public HttpsCallableResult call() throws IOException {
                JsonObject request = new JsonObject();
                request.add("data", new Gson().toJsonTree(data));
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.toString().getBytes("UTF-8"));
                }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Fails with an IOException, not a FirebaseFunctionsException carrying an
                    // error code.
                    throw new IOException("Function call failed: HTTP " + connection.getResponseCode());
                }
                try (InputStream in = connection.getInputStream()) {
                    JsonObject response = JsonParser.parseString(new String(in.readAllBytes(), "UTF-8")).getAsJsonObject();
                    // The data is a Gson JsonElement, or null when the reply has no result key,
                    // whereas Firebase hands back plain Map, List, String, Number or Boolean
                    // values.
                    return new HttpsCallableResult(response.get("result"));
                }
            }
        });
    }
}

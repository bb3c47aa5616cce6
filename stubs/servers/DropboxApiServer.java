// Stand-in for Dropbox's API servers (api.dropboxapi.com, content.dropboxapi.com), which can't be
// reached here. One account whose files live in a local folder, with the routes that the app's calls
// through the Dropbox SDK use: the PKCE token exchange (/oauth2/token), token revoke, list_folder,
// create_folder, upload, download, delete_v2 and create_shared_link_with_settings. Answers are the
// SDK's JSON shapes computed from the stored files; a file's id is its path, so it survives an
// overwrite; a shared link is served by this server itself (GET /s/<id>/<name>). Access tokens are
// checked on each call. Run: java servers.DropboxApiServer [port [folder]]
package servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class DropboxApiServer {
    private final File root;
    private final Map<String, String> grants = new HashMap<>(); // access token -> refresh token

    private DropboxApiServer(File root) {
        this.root = root;
    }

    public static HttpServer start(int port, File folder) throws IOException {
        folder.mkdirs();
        DropboxApiServer api = new DropboxApiServer(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                api.handle(ex);
            } catch (Exception e) {
                reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange ex) throws IOException {
        String route = ex.getRequestURI().getPath();
        if (route.startsWith("/s/")) { // a shared link: the stored file
            File f = resolve(route.split("/")[2]);
            if (f.isFile()) reply(ex, 200, "application/pdf", Files.readAllBytes(f.toPath()));
            else reply(ex, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        if (route.equals("/oauth2/token")) {
            token(ex, form(new String(body, StandardCharsets.UTF_8)));
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth == null ? "" : auth.replaceFirst("^Bearer ", "");
        synchronized (grants) {
            if (!grants.containsKey(token)) {
                error(ex, 401, "invalid_access_token", new JsonObject());
                return;
            }
        }
        String argHeader = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
        JsonElement a = JsonParser.parseString(argHeader != null ? argHeader
                : body.length == 0 ? "null" : new String(body, StandardCharsets.UTF_8));
        JsonObject arg = a.isJsonObject() ? a.getAsJsonObject() : new JsonObject();
        String path = arg.has("path") ? arg.get("path").getAsString() : "";
        File f = resolve(path);
        switch (route) {
            case "/2/auth/token/revoke": // ends the grant: its access tokens and its refresh token
                synchronized (grants) {
                    grants.values().removeIf(grants.get(token)::equals);
                }
                json(ex, 200, "null");
                return;
            case "/2/files/list_folder": {
                if (!f.isDirectory()) {
                    lookupError(ex, "path");
                    return;
                }
                JsonArray entries = new JsonArray();
                File[] list = f.listFiles();
                for (File c : list == null ? new File[0] : list) entries.add(metadata(c));
                JsonObject r = new JsonObject();
                r.add("entries", entries);
                r.addProperty("cursor", "cursor" + id(f));
                // All entries come in one answer and the cursor leads nowhere; Dropbox may split a
                // listing, set has_more to true and continue it through list_folder/continue. The
                // recursive argument is ignored here.
                r.addProperty("has_more", false);
                json(ex, 200, r.toString());
                return;
            }
            case "/2/files/create_folder":
                if (f.exists()) {
                    conflict(ex, f, false);
                } else if (f.mkdirs()) {
                    json(ex, 200, metadata(f).toString());
                } else {
                    lookupError(ex, "path");
                }
                return;
            case "/2/files/upload": {
                JsonElement m = arg.get("mode");
                String mode = m == null ? "add" : m.isJsonObject() ? m.getAsJsonObject().get(".tag").getAsString() : m.getAsString();
                boolean autorename = arg.has("autorename") && arg.get("autorename").getAsBoolean();
                // Only "overwrite" replaces a file with different content; "update" is handled
                // like "add" and its rev is never compared, whereas Dropbox overwrites in update
                // mode when the given rev is the file's current one.
                if (f.exists() && !mode.equals("overwrite") && !java.util.Arrays.equals(body, Files.readAllBytes(f.toPath()))) {
                    if (!autorename) {
                        conflict(ex, f, true);
                        return;
                    }
                    String name = f.getName(), ext = "";
                    int dot = name.lastIndexOf('.');
                    if (dot > 0) {
                        ext = name.substring(dot);
                        name = name.substring(0, dot);
                    }
                    File parent = f.getParentFile();
                    for (int i = 1; f.exists(); i++) f = new File(parent, name + " (" + i + ")" + ext);
                }
                f.getParentFile().mkdirs();
                Files.write(f.toPath(), body);
                json(ex, 200, metadata(f).toString());
                return;
            }
            case "/2/files/download":
                if (!f.isFile()) {
                    lookupError(ex, "path");
                    return;
                }
                ex.getResponseHeaders().set("Dropbox-API-Result", ascii(metadata(f).toString()));
                reply(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
                return;
            case "/2/files/delete_v2": {
                if (!f.exists() || f.equals(root)) {
                    lookupError(ex, "path_lookup");
                    return;
                }
                JsonObject r = new JsonObject();
                r.add("metadata", metadata(f));
                deleteAll(f);
                json(ex, 200, r.toString());
                return;
            }
            case "/2/sharing/create_shared_link_with_settings": {
                if (!f.isFile()) {
                    lookupError(ex, "path");
                    return;
                }
                // Each call answers with a new link; Dropbox answers 409
                // shared_link_already_exists when the file already has one. The settings argument
                // is ignored here.
                JsonObject r = metadata(f);
                r.remove("path_display");
                r.remove("is_downloadable");
                r.addProperty("url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/s/"
                        + URLEncoder.encode(id(f), "UTF-8") + "/" + URLEncoder.encode(f.getName(), "UTF-8").replace("+", "%20"));
                JsonObject perms = new JsonObject();
                for (String k : new String[]{"can_revoke", "can_set_expiry", "can_remove_expiry", "allow_download",
                        "can_allow_download", "can_disallow_download", "allow_comments", "team_restricts_comments"})
                    perms.addProperty(k, k.equals("can_revoke") || k.contains("allow_download"));
                perms.add("visibility_policies", new JsonArray());
                r.add("link_permissions", perms);
                json(ex, 200, r.toString());
                return;
            }
            default:
                reply(ex, 400, "text/plain", ("Unknown API function: " + route).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The code is the one the sign-in page handed to the app; a refresh token gives a new access token. */
    private void token(HttpExchange ex, Map<String, String> p) throws IOException {
        String refresh = p.get("refresh_token");
        // Any code with any verifier is accepted, unchecked against an earlier sign-in or PKCE
        // challenge, as Dropbox would check it.
        boolean code = "authorization_code".equals(p.get("grant_type")) && p.get("code") != null && p.get("code_verifier") != null;
        synchronized (grants) {
            if (!code && !("refresh_token".equals(p.get("grant_type")) && grants.containsValue(refresh))) {
                json(ex, 400, "{\"error\": \"invalid_grant\", \"error_description\": \"code or refresh token not valid\"}");
                return;
            }
            JsonObject r = new JsonObject();
            String access = "sl." + UUID.randomUUID();
            if (code) {
                refresh = UUID.randomUUID().toString();
                r.addProperty("refresh_token", refresh);
                r.addProperty("uid", "1");
                r.addProperty("account_id", "dbid:standin");
            }
            grants.put(access, refresh);
            r.addProperty("access_token", access);
            r.addProperty("token_type", "bearer");
            // expires_in is only reported: grants are never dropped over time here, so an access
            // token stays valid until it is revoked, unlike Dropbox's, which stop working once
            // they expire.
            r.addProperty("expires_in", 14400);
            if (p.get("scope") != null) r.addProperty("scope", p.get("scope"));
            json(ex, 200, r.toString());
        }
    }

    /** A Dropbox path ("" is the root, names match without case) or "id:..." as metadata gives it. */
    private File resolve(String path) {
        if (path.startsWith("id:"))
            path = new String(Base64.getUrlDecoder().decode(path.substring(3)), StandardCharsets.UTF_8);
        File f = root;
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            File next = new File(f, part);
            String[] names = f.list();
            for (String n : names == null ? new String[0] : names)
                if (n.equalsIgnoreCase(part)) next = new File(f, n);
            f = next;
        }
        return f;
    }

    private String display(File f) {
        return f.getPath().substring(root.getPath().length()).replace(File.separatorChar, '/');
    }

    private String id(File f) {
        return "id:" + Base64.getUrlEncoder().withoutPadding().encodeToString(display(f).getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject metadata(File f) {
        JsonObject m = new JsonObject();
        m.addProperty(".tag", f.isDirectory() ? "folder" : "file");
        m.addProperty("name", f.getName());
        m.addProperty("id", id(f));
        m.addProperty("path_lower", display(f).toLowerCase(Locale.ROOT));
        m.addProperty("path_display", display(f));
        // File metadata here carries no content_hash, which Dropbox's file metadata normally
        // includes.
        if (f.isFile()) {
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            String time = iso.format(new Date(f.lastModified()));
            // A client_modified given with the upload is ignored; the stored file's modification
            // time is reported as both client_modified and server_modified.
            m.addProperty("client_modified", time);
            m.addProperty("server_modified", time);
            // rev comes from the modification time, so two writes in the same millisecond, or a
            // rewrite that keeps the time, share a rev, while Dropbox gives each revision its own.
            m.addProperty("rev", String.format("%012x", f.lastModified()));
            m.addProperty("size", f.length());
            m.addProperty("is_downloadable", true);
        }
        return m;
    }

    private static void lookupError(HttpExchange ex, String tag) throws IOException {
        JsonObject notFound = new JsonObject();
        notFound.addProperty(".tag", "not_found");
        JsonObject e = new JsonObject();
        e.add(tag, notFound);
        error(ex, 409, tag + "/not_found/", e);
    }

    /** A write conflict: create_folder's error holds it under "path", upload's under "reason". */
    private static void conflict(HttpExchange ex, File f, boolean upload) throws IOException {
        JsonObject kind = new JsonObject();
        kind.addProperty(".tag", f.isDirectory() ? "folder" : "file");
        JsonObject reason = new JsonObject();
        reason.addProperty(".tag", "conflict");
        reason.add("conflict", kind);
        JsonObject e = new JsonObject();
        e.add(upload ? "reason" : "path", reason);
        if (upload) e.addProperty("upload_session_id", "");
        error(ex, 409, "path/conflict/" + kind.get(".tag").getAsString() + "/", e);
    }

    /** Dropbox's error body: a summary and the route's error union, tagged. */
    private static void error(HttpExchange ex, int code, String summary, JsonObject e) throws IOException {
        String tag = summary.substring(0, summary.indexOf('/') < 0 ? summary.length() : summary.indexOf('/'));
        e.addProperty(".tag", tag);
        JsonObject r = new JsonObject();
        r.addProperty("error_summary", summary);
        r.add("error", e);
        json(ex, code, r.toString());
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> p = new HashMap<>();
        for (String kv : body.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) p.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
        return p;
    }

    /** HTTP headers carry JSON with every non-ASCII character escaped. */
    private static String ascii(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) b.append(c < 0x7f ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        return b.toString();
    }

    private static void deleteAll(File f) {
        File[] l = f.listFiles();
        if (l != null) for (File c : l) deleteAll(c);
        f.delete();
    }

    private static void json(HttpExchange ex, int code, String body) throws IOException {
        reply(ex, code, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("X-Dropbox-Request-Id", Long.toHexString(System.nanoTime()));
        OcrPackServer.send(ex, code, body);
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8082, new File(args.length > 1 ? args[1] : "dropbox"));
    }
}

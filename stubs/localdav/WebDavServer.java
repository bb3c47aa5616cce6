/*
 * A small WebDAV server for this machine (loopback only), which the app's WebDAV client talks to in
 * place of a real WebDAV host. It keeps files in a local folder and answers PROPFIND (depth 0 or 1),
 * MKCOL, PUT, GET, MOVE and DELETE, with basic auth when a user is set. An etag stays with a file
 * through a MOVE and changes with each PUT.
 * Run: java localdav.WebDavServer FOLDER [PORT [USER PASSWORD]]; the URL to type is http://127.0.0.1:PORT/
 */
package localdav;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class WebDavServer {
    private final File root;
    private final String auth;
    private final HttpServer server;
    private final Map<String, String> etags = new HashMap<>();
    private int nextTag = 1;

    public WebDavServer(File root, int port, String user, String password) throws IOException {
        this.root = root;
        root.mkdirs();
        auth = user == null ? null : "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        WebDavServer s = new WebDavServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080,
                args.length > 3 ? args[2] : null, args.length > 3 ? args[3] : null);
        System.out.println("WebDAV at " + s.url());
    }

    private File fileOf(String path) {
        return new File(root, path);
    }

    private synchronized String etagOf(File f) {
        String key = f.getAbsolutePath();
        String tag = etags.get(key);
        if (tag == null) etags.put(key, tag = "e" + (nextTag++));
        return tag;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            if (auth != null && !auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"dav\"");
                reply(ex, 401, null);
                return;
            }
            String path = ex.getRequestURI().getPath();
            File f = fileOf(path);
            byte[] body = readAll(ex.getRequestBody());
            switch (ex.getRequestMethod()) {
                case "PROPFIND":
                    if (!f.exists()) { reply(ex, 404, null); return; }
                    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><d:multistatus xmlns:d=\"DAV:\">");
                    entry(xml, path, f);
                    File[] children = f.listFiles();
                    // Any Depth other than "0", a missing header or "infinity" included, lists
                    // only the direct children here, while WebDAV treats a missing Depth as
                    // infinity and would list the whole tree; the request body is not read either,
                    // so the same fixed properties come back whatever was asked for.
                    if (children != null && !"0".equals(ex.getRequestHeaders().getFirst("Depth")))
                        for (File c : children)
                            entry(xml, (path.endsWith("/") ? path : path + "/") + c.getName(), c);
                    xml.append("</d:multistatus>");
                    ex.getResponseHeaders().add("Content-Type", "application/xml; charset=utf-8");
                    reply(ex, 207, xml.toString().getBytes(StandardCharsets.UTF_8));
                    return;
                case "MKCOL":
                    // mkdirs creates any missing parent folders, so MKCOL under a folder that does
                    // not exist answers 201 here, where WebDAV requires 409 Conflict.
                    reply(ex, f.exists() ? 405 : f.mkdirs() ? 201 : 409, null);
                    return;
                case "PUT":
                    if (!f.getParentFile().isDirectory()) { reply(ex, 409, null); return; }
                    try (OutputStream out = new FileOutputStream(f)) { out.write(body); }
                    synchronized (this) { etags.remove(f.getAbsolutePath()); }
                    // A replaced file also gets 201 here; WebDAV answers 201 only when a new
                    // resource is created, and 200 or 204 when an existing one is overwritten.
                    reply(ex, 201, null);
                    return;
                case "GET":
                    if (!f.isFile()) { reply(ex, 404, null); return; }
                    try (InputStream in = new FileInputStream(f)) { reply(ex, 200, readAll(in)); }
                    return;
                case "DELETE":
                    if (!f.exists()) { reply(ex, 404, null); return; }
                    deleteTree(f);
                    reply(ex, 204, null);
                    return;
                case "MOVE":
                    String dest = ex.getRequestHeaders().getFirst("Destination");
                    if (!f.exists() || dest == null) { reply(ex, f.exists() ? 400 : 404, null); return; }
                    File to = fileOf(URI.create(dest).getPath());
                    // a move onto itself is refused, as WebDAV hosts do, instead of deleting the file
                    if (to.equals(f)) { reply(ex, 403, null); return; }
                    String tag = etagOf(f);
                    // The Overwrite header is never read, so an existing destination is always
                    // removed; WebDAV answers 412 for "Overwrite: F" and 204 rather than 201 when
                    // something was replaced.
                    if (to.exists()) deleteTree(to);
                    if (!f.renameTo(to)) { reply(ex, 409, null); return; }
                    etags.remove(f.getAbsolutePath());
                    etags.put(to.getAbsolutePath(), tag);
                    reply(ex, 201, null);
                    return;
                default:
                    reply(ex, 405, null);
            }
        } catch (Exception e) {
            reply(ex, 500, null);
        }
    }

    private void entry(StringBuilder xml, String href, File f) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        xml.append("<d:response><d:href>").append(URI.create("http://h").resolve(encode(href)).getRawPath())
                .append("</d:href><d:propstat><d:prop><d:getlastmodified>")
                .append(format.format(new Date(f.lastModified()))).append("</d:getlastmodified>");
        if (f.isDirectory()) xml.append("<d:resourcetype><d:collection/></d:resourcetype>");
        else xml.append("<d:resourcetype/><d:getcontentlength>").append(f.length())
                .append("</d:getcontentlength><d:getetag>\"").append(etagOf(f)).append("\"</d:getetag>");
        xml.append("</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>");
    }

    private static String encode(String path) {
        try {
            return new URI(null, null, path, null).getRawPath();
        } catch (Exception e) {
            return path;
        }
    }

    private void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        etags.remove(f.getAbsolutePath());
        f.delete();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) ex.getResponseBody().write(body);
        ex.close();
    }
}

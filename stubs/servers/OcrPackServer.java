// Stand-in for the OCR language pack server (FeatureGate.baseUrl, -Dmdscan.ocr.url). It serves the
// Tesseract data files found in one folder (default: Debian's tesseract-ocr data):
//   GET /ocr/4/index.txt                   the language codes, one a line
//   GET /ocr/4/<code>.traineddata.zip      that language's data file, zipped
//   GET /ocr/script/index.txt, /ocr/script/<Name>.traineddata.zip   the same for <folder>/script
// Run: java servers.OcrPackServer [port [folder]]
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class OcrPackServer {
    static final String EXT = ".traineddata";

    public static HttpServer start(int port, final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ocr/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath().substring("/ocr/".length());
                File dir = path.startsWith("script/") ? new File(folder, "script") : folder;
                String name = path.substring(path.indexOf('/') + 1);
                byte[] body = null;
                if (name.equals("index.txt")) {
                    StringBuilder sb = new StringBuilder();
                    File[] files = dir.listFiles();
                    if (files != null) {
                        for (File f : files) {
                            if (f.getName().endsWith(EXT)) sb.append(f.getName(), 0, f.getName().length() - EXT.length()).append('\n');
                        }
                    }
                    body = sb.toString().getBytes("UTF-8");
                } else if (name.endsWith(EXT + ".zip") && !name.contains("/")) {
                    File f = new File(dir, name.substring(0, name.length() - 4));
                    if (f.isFile()) {
                        ByteArrayOutputStream zip = new ByteArrayOutputStream();
                        try (ZipOutputStream zos = new ZipOutputStream(zip)) {
                            zos.putNextEntry(new ZipEntry(f.getName()));
                            Files.copy(f.toPath(), zos);
                            zos.closeEntry();
                        }
                        body = zip.toByteArray();
                    }
                }
                send(ex, body == null ? 404 : 200, body == null ? new byte[0] : body);
            }
        });
        server.start();
        return server;
    }

    static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "/usr/share/tesseract-ocr/5/tessdata"));
    }
}

// Stand-in for a LibreTranslate-style translation server (-Dmdscan.translate.url), the service
// the ML Kit translation stand-in talks to. POST /translate {q, source, target, format} answers
// {translatedText}; the work is done by Apertium (Debian's apertium and its language pairs),
// with the two-letter codes turned into Apertium's three-letter pair name, e.g. en, es: eng-spa.
// An uninstalled pair answers 400. Run: java servers.TranslateServer [port]
package servers;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

public class TranslateServer {
    public static HttpServer start(int port) throws IOException {
        return VisionFunctionsServer.start(port, "/translate", (body, reply) -> {
            JsonObject req = JsonParser.parseString(new String(body, "UTF-8")).getAsJsonObject();
            String pair = new Locale(req.get("source").getAsString()).getISO3Language() + "-"
                    + new Locale(req.get("target").getAsString()).getISO3Language();
            Process p = new ProcessBuilder("apertium", "-u", pair).start();
            try (OutputStream in = p.getOutputStream()) {
                in.write(req.get("q").getAsString().getBytes("UTF-8"));
            }
            String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
            String err = new String(p.getErrorStream().readAllBytes(), "UTF-8");
            if (p.waitFor() != 0 || err.contains("does not exist")) {
                reply.addProperty("error", err.trim());
                return 400;
            }
            reply.addProperty("translatedText", out.replaceAll("\\s+$", ""));
            return 200;
        });
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 5000);
    }
}

// Stand-in for the Firebase callable function "annotateImage" (-Dmdscan.functions.url), which
// passes a Cloud Vision request on. POST /functions/annotateImage {"data": request} answers
// {"result": [response]} in the Vision response shape (fullTextAnnotation: text, pages, blocks,
// paragraphs, words, symbols, boxes as vertices with zero coordinates left out, confidences
// 0..1). Recognition runs on this host's Tesseract through tess4j, with the language data in
// -Dmdscan.tessdata (default: Debian's, English). Run: java servers.VisionFunctionsServer [port]
package servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.jna.Pointer;
import com.sun.net.httpserver.HttpServer;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Base64;
import java.util.Locale;

import javax.imageio.ImageIO;

public class VisionFunctionsServer {
    public static HttpServer start(int port) throws IOException {
        return start(port, "/functions/annotateImage", (body, reply) -> {
            JsonElement data = JsonParser.parseString(new String(body, "UTF-8")).getAsJsonObject().get("data");
            JsonObject req = data.isJsonPrimitive() ? JsonParser.parseString(data.getAsString()).getAsJsonObject() : data.getAsJsonObject();
            // Only the inline base64 image.content is read; Cloud Vision also accepts an
            // image.source URI, and this stub ignores the request's features and imageContext,
            // language hints included.
            byte[] jpeg = Base64.getDecoder().decode(req.getAsJsonObject("image").get("content").getAsString());
            JsonArray result = new JsonArray();
            // The response carries only fullTextAnnotation, whereas Cloud Vision text detection
            // also returns textAnnotations.
            result.add(annotate(ImageIO.read(new ByteArrayInputStream(jpeg))));
            reply.add("result", result);
            return 200;
        });
    }

    /** One JSON route: fills the reply from the request body and gives the HTTP code. */
    interface Route {
        int answer(byte[] body, JsonObject reply) throws Exception;
    }

    /** A loopback server with one JSON route (also TranslateServer's); an exception answers 400 {error}. */
    static HttpServer start(int port, String path, Route route) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(path, ex -> {
            JsonObject reply = new JsonObject();
            int code;
            try {
                code = route.answer(ex.getRequestBody().readAllBytes(), reply);
            } catch (Exception e) {
                code = 400;
                // Any failure answers 400 with a plain string under "error", unlike a Firebase
                // callable, whose error is an object with status and message.
                reply.addProperty("error", String.valueOf(e));
            }
            OcrPackServer.send(ex, code, reply.toString().getBytes("UTF-8"));
        });
        server.start();
        return server;
    }

    static synchronized JsonObject annotate(BufferedImage img) {
        String lang = System.getProperty("mdscan.tesslang", "eng");
        ITessAPI.TessBaseAPI api = TessAPI.INSTANCE.TessBaseAPICreate();
        try {
            if (TessAPI.INSTANCE.TessBaseAPIInit3(api, System.getProperty("mdscan.tessdata", "/usr/share/tesseract-ocr/5/tessdata"), lang) != 0) {
                throw new IllegalStateException("no language data");
            }
            int w = img.getWidth(), h = img.getHeight();
            ByteBuffer grey = ByteBuffer.allocateDirect(w * h);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int p = img.getRGB(x, y);
                    grey.put((byte) ((((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000));
                }
            }
            grey.flip();
            TessAPI.INSTANCE.TessBaseAPISetImage(api, grey, w, h, 1, w);
            Pointer tp = TessAPI.INSTANCE.TessBaseAPIGetUTF8Text(api);
            String text = tp == null ? "" : tp.getString(0, "UTF-8");
            if (tp != null) TessAPI.INSTANCE.TessDeleteText(tp);

            JsonArray blocks = new JsonArray();
            JsonObject block = null, para = null, word = null;
            float sum = 0;
            int words = 0;
            ITessAPI.TessResultIterator ri = TessAPI.INSTANCE.TessBaseAPIGetIterator(api);
            if (ri != null) {
                ITessAPI.TessPageIterator pi = TessAPI.INSTANCE.TessResultIteratorGetPageIterator(ri);
                TessAPI.INSTANCE.TessPageIteratorBegin(pi);
                do {
                    Pointer sp = TessAPI.INSTANCE.TessResultIteratorGetUTF8Text(ri, ITessAPI.TessPageIteratorLevel.RIL_SYMBOL);
                    if (sp == null) continue;
                    String symbol = sp.getString(0, "UTF-8");
                    TessAPI.INSTANCE.TessDeleteText(sp);
                    if (block == null || TessAPI.INSTANCE.TessPageIteratorIsAtBeginningOf(pi, ITessAPI.TessPageIteratorLevel.RIL_BLOCK) != 0) {
                        block = node(pi, ri, ITessAPI.TessPageIteratorLevel.RIL_BLOCK, "paragraphs");
                        blocks.add(block);
                        para = null;
                    }
                    if (para == null || TessAPI.INSTANCE.TessPageIteratorIsAtBeginningOf(pi, ITessAPI.TessPageIteratorLevel.RIL_PARA) != 0) {
                        para = node(pi, ri, ITessAPI.TessPageIteratorLevel.RIL_PARA, "words");
                        block.getAsJsonArray("paragraphs").add(para);
                        word = null;
                    }
                    if (word == null || TessAPI.INSTANCE.TessPageIteratorIsAtBeginningOf(pi, ITessAPI.TessPageIteratorLevel.RIL_WORD) != 0) {
                        word = node(pi, ri, ITessAPI.TessPageIteratorLevel.RIL_WORD, "symbols");
                        para.getAsJsonArray("words").add(word);
                        sum += word.get("confidence").getAsFloat();
                        words++;
                    }
                    // Symbols get no property.detectedBreak here, while Cloud Vision marks spaces
                    // and line breaks on symbols that way.
                    JsonObject s = node(pi, ri, ITessAPI.TessPageIteratorLevel.RIL_SYMBOL, null);
                    s.addProperty("text", symbol);
                    word.getAsJsonArray("symbols").add(s);
                } while (TessAPI.INSTANCE.TessResultIteratorNext(ri, ITessAPI.TessPageIteratorLevel.RIL_SYMBOL) != 0);
                TessAPI.INSTANCE.TessResultIteratorDelete(ri);
            }
            JsonObject language = new JsonObject();
            // The page language is the configured Tesseract language with confidence fixed at 1,
            // not one detected from the image as Cloud Vision does.
            language.addProperty("languageCode", new Locale(lang.split("[+_]")[0]).getLanguage());
            language.addProperty("confidence", 1);
            JsonArray languages = new JsonArray();
            languages.add(language);
            JsonObject property = new JsonObject();
            property.add("detectedLanguages", languages);
            JsonObject page = new JsonObject();
            page.add("property", property);
            page.addProperty("width", w);
            page.addProperty("height", h);
            page.add("blocks", blocks);
            page.addProperty("confidence", words == 0 ? 0 : sum / words);
            JsonArray pages = new JsonArray();
            pages.add(page);
            JsonObject full = new JsonObject();
            full.add("pages", pages);
            full.addProperty("text", text);
            JsonObject response = new JsonObject();
            response.add("fullTextAnnotation", full);
            return response;
        } finally {
            TessAPI.INSTANCE.TessBaseAPIEnd(api);
            TessAPI.INSTANCE.TessBaseAPIDelete(api);
        }
    }

    /** An element with its box, confidence and an empty list of children (none for a symbol). */
    private static JsonObject node(ITessAPI.TessPageIterator pi, ITessAPI.TessResultIterator ri, int level, String children) {
        IntBuffer l = IntBuffer.allocate(1), t = IntBuffer.allocate(1), r = IntBuffer.allocate(1), b = IntBuffer.allocate(1);
        TessAPI.INSTANCE.TessPageIteratorBoundingBox(pi, level, l, t, r, b);
        int[][] corners = {{l.get(0), t.get(0)}, {r.get(0), t.get(0)}, {r.get(0), b.get(0)}, {l.get(0), b.get(0)}};
        JsonArray vertices = new JsonArray();
        for (int[] c : corners) {
            JsonObject v = new JsonObject();
            if (c[0] != 0) v.addProperty("x", c[0]);
            if (c[1] != 0) v.addProperty("y", c[1]);
            vertices.add(v);
        }
        JsonObject box = new JsonObject();
        box.add("vertices", vertices);
        JsonObject n = new JsonObject();
        n.add("boundingBox", box);
        n.addProperty("confidence", TessAPI.INSTANCE.TessResultIteratorConfidence(ri, level) / 100);
        if (children != null) n.add(children, new JsonArray());
        return n;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 5001);
    }
}

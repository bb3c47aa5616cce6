/*
 * Runs text recognition on one scanned page through a Firebase callable function and stores the
 * result in two files. recognizeText compresses the page bitmap to JPEG and sends it
 * base64-encoded in a TEXT_DETECTION request through annotateImage, then blocks until the reply
 * arrives. It writes the reply's plain text to the page's text path. It also writes a binary OCR
 * file: a header, then one record per word with its bounding box and characters. It returns a
 * two-element array of word count and confidence percent, or {0, 0} when there is no bitmap, the
 * call fails or no text is found.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Base64;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class TextRecognizer2 {

    /**
     * Assigned in recognizeText just before annotateImage uses it.
     */
    FirebaseFunctions functions;

    /**
     * Sends the request JSON string to the callable function named annotateImage. It turns the
     * reply data into a Gson tree by serializing it to JSON text and parsing that back.
     */
    private Task < JsonElement > annotateImage(String requestJson) {
        return functions
                .getHttpsCallable("annotateImage")
                .call(requestJson)
                .continueWith(
                        new Continuation<HttpsCallableResult, JsonElement>() {
                            @Override
                            public JsonElement then(Task<HttpsCallableResult> task) {
                                // This continuation runs on either success or failure, but if the task
                                // has failed then getResult() will throw an Exception which will be
                                // propagated down.
                                return JsonParser.parseString(new Gson().toJson(task.getResult().getData()));
                            }
                        });
    }

    public int[] recognizeText(ScanPage p, Activity ac){

        Bitmap bitmap = p.getBitmap(ac, false, false);
        if( bitmap==null ) return new int[]{0,0};

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, byteStream);
        // NO_WRAP keeps the base64 text on one line, with no line breaks.
        String base64 = Base64.encodeToString(byteStream.toByteArray(), Base64.NO_WRAP);

        functions = FirebaseFunctions.getInstance();

        // Builds {"image":{"content":<base64>},"features":[{"type":"TEXT_DETECTION"}]} as the
        // request body.
        JsonObject image = new JsonObject();
        JsonObject img = new JsonObject();
        img.add("content", new JsonPrimitive(base64));
        image.add("image", img);

        JsonObject feature = new JsonObject();
        feature.add("type", new JsonPrimitive("TEXT_DETECTION"));
        JsonArray features = new JsonArray();
        features.add(feature);
        image.add("features", features);

        final Task<JsonElement> task = annotateImage(image.toString());
        try{
            // Tasks.await blocks the calling thread until the call finishes and throws if used on
            // the main thread, so recognizeText must run on a background thread.
            Tasks.await(task);
        }
        catch(java.util.concurrent.ExecutionException e){
            return new int[]{0,0};
        }
        catch(java.lang.InterruptedException e){
            return new int[]{0,0};
        }


        // Only the first response element is read; without fullTextAnnotation no text was found,
        // otherwise it must contain a text field.
        JsonArray json = task.getResult().getAsJsonArray();

        JsonElement fullText = json.get(0)
                .getAsJsonObject()
                .get("fullTextAnnotation");
        if( fullText==null || fullText.isJsonNull() ) return new int[]{0,0};
        JsonObject annotation = fullText.getAsJsonObject();
        String simpletext = (annotation.get("text")).getAsString();
        // The full text is saved before the per-word data is parsed, so it exists even if parsing
        // the word structure later throws.
        Utils.writeStringToFile(simpletext, p.getTextPath());

        // OCR file layout: word count and confidence header, then one record per word
        File ocrFile = new File(p.getOcrPath());
        FileOutputStream ocrFileStream = null;
        FileChannel ocrFileChannel = null;
        try{
            ocrFileStream = new FileOutputStream(ocrFile);
            ocrFileChannel = ocrFileStream.getChannel();
            // Skips the first 8 bytes, which get the header once all words are counted. If opening
            // fails, the channel stays null and no word records are written, though counting still
            // runs.
            ocrFileChannel.position(8);
        }
        catch( Exception e ){
        }

        int total_ocr_words = 0;
        float total_confidence =0;
        try {

        for (JsonElement page: annotation.get("pages").getAsJsonArray()) {
            // Overwritten for each page in the reply, so the value that survives comes from the
            // last page, or from its detected-language fallback.
            total_confidence = page.getAsJsonObject().get("confidence").getAsFloat();

            JsonElement pr = page.getAsJsonObject().get("property");

            if(pr!=null && !pr.isJsonNull()) {
                JsonArray dl = pr.getAsJsonObject().getAsJsonArray("detectedLanguages");
                if(dl.size()>0){
                    if(total_confidence==0)
                        total_confidence = dl.get(0).getAsJsonObject().get("confidence").getAsFloat();
                    String language = dl.get(0).getAsJsonObject().get("languageCode").getAsString();

                    if(language!=null && language.length()>=2){
                        // Keeps the two-letter prefix, so "en-US" becomes "en".
                        String l = language.substring(0,2);
                        Document.getInstance().saveOcrText(ac, l);
                    }
                }
            }

            StringBuilder pageText = new StringBuilder();
            for (JsonElement block : page.getAsJsonObject().get("blocks").getAsJsonArray()) {
                StringBuilder blockText = new StringBuilder();
                for (JsonElement paragraph : block.getAsJsonObject().get("paragraphs").getAsJsonArray()) {
                    StringBuilder paragraphText = new StringBuilder();
                    for (JsonElement word : paragraph.getAsJsonObject().get("words").getAsJsonArray()) {
                        // Counted for every word, including words with no bounding box or empty
                        // text, so the header count can exceed the number of records.
                        total_ocr_words ++;

                        StringBuilder wordText = new StringBuilder();
                        for (JsonElement symbol : word.getAsJsonObject().get("symbols").getAsJsonArray()) {
                            wordText.append(symbol.getAsJsonObject().get("text").getAsString());
                            // These format calls print symbol, word and paragraph details to
                            // standard output only; none of that is stored.
                            System.out.format(
                                    "Symbol text: %s (confidence: %f)%n",
                                    symbol.getAsJsonObject().get("text").getAsString(),
                                    symbol.getAsJsonObject().get("confidence").getAsFloat());
                        }
                        System.out.format(
                                "Word text: %s (confidence: %f)%n%n",
                                wordText.toString(), word.getAsJsonObject().get("confidence").getAsFloat());
                        System.out.format(
                                "Word bounding box: %s%n", word.getAsJsonObject().get("boundingBox"));

                        JsonElement wbe = word.getAsJsonObject().get("boundingBox");
                        if(!wbe.isJsonNull()) {
                            JsonElement vertices = wbe.getAsJsonObject().get("vertices");
                            if (!vertices.isJsonNull()) {
                                // The box is the min and max over all vertices, with a missing x
                                // or y taken as 0: vertices (10,5), (50,5), (50,20), (10,20) give
                                // left 10, top 5, right 50, bottom 20.
                                int left = Integer.MAX_VALUE;
                                int top = Integer.MAX_VALUE;
                                int right = Integer.MIN_VALUE;
                                int bottom = Integer.MIN_VALUE;

                                for (JsonElement v : vertices.getAsJsonArray()) {
                                    int x = v.getAsJsonObject().has("x") ? v.getAsJsonObject().get("x").getAsInt() : 0;
                                    if (x > right) right = x;
                                    if (x < left) left = x;

                                    int y = v.getAsJsonObject().has("y") ? v.getAsJsonObject().get("y").getAsInt() : 0;
                                    if (y > bottom) bottom = y;
                                    if (y < top) top = y;
                                }

                                Rect rect = new Rect(left, top , right, bottom);
                                String charSequence = wordText.toString();
                                int length = charSequence.length();

                                if(ocrFileChannel!=null && length>0) {
                                    // A record holds four bound ints and a length int (20 bytes),
                                    // plus 2 bytes per UTF-16 char, in ByteBuffer's default
                                    // big-endian order. "Hello" takes 20 + 10 = 30 bytes.
                                    ByteBuffer dst = ByteBuffer.allocateDirect(20 + length * 2);
                                    int[] bounds = {rect.left, rect.top, rect.right, rect.bottom};
                                    for (int i = 0; i < 4; i++) dst.putInt(bounds[i]);

                                    dst.putInt(length);
                                    char[] chars = new char[length];
                                    charSequence.getChars(0, length, chars, 0);
                                    for (int i = 0; i < length; i++) dst.putChar(chars[i]);

                                    ((Buffer) dst).position(0);
                                    try {
                                        ocrFileChannel.write(dst);
                                    } catch (IOException e) {
                                    }
                                }
                            }
                        }

                        paragraphText.append(wordText.toString()).append(" ");
                    }
                    System.out.format("%nParagraph:%n%s%n", (paragraphText));
                    System.out.format(
                            "Paragraph bounding box: %s%n",
                            paragraph.getAsJsonObject().get("boundingBox"));
                    System.out.format(
                            "Paragraph Confidence: %f%n",
                            paragraph.getAsJsonObject().get("confidence").getAsFloat());
                    blockText.append(paragraphText);
                }
                pageText.append(blockText);
            }
        }
        // A confidence of 0 falls back to 0.6, and the percent is truncated, so 0.876 becomes 87.
        if(total_confidence==0) total_confidence=0.6f;
        int total_confidence_percents=(int)(total_confidence*100);

        if(ocrFileChannel!=null){
            try {
                // Returns to the start to fill the reserved 8-byte header: an int word count, then
                // the float confidence.
                ocrFileChannel.position(0);
                ByteBuffer dst = ByteBuffer.allocateDirect(8);
                dst.putInt(total_ocr_words);
                dst.putFloat(total_confidence);

                ((Buffer) dst).position(0);
                ocrFileChannel.write(dst);
                // force(false) writes the file content, but not its metadata, to storage before
                // the channel and stream close.
                ocrFileChannel.force(false);
                ocrFileChannel.close();
                ocrFileStream.flush();
                ocrFileStream.close();
            } catch (IOException e) {
            }
        }
        return new int[]{total_ocr_words, total_confidence_percents};
        } finally {
            // Closes the stream on every exit, including exceptions from missing JSON fields
            // inside the loop; a second close after the header path has no effect.
            if(ocrFileStream!=null) try { ocrFileStream.close(); } catch (IOException e) { }
        }
    }
}

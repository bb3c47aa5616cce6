package imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Anti-blur: of the shots in the temp files, the sharpest (largest mean squared Laplacian of a
 * reduced grey copy) is copied to the output path. Runs its work in the constructor; call it off
 * the UI thread.
 */
public class ImageSaveTask {

    public ImageSaveTask(Context context, List tempFiles, String outputPath) {
        String best = null;
        double bestScore = -1;
        for (Object o : tempFiles) {
            String path = (String) o;
            if (!new File(path).exists()) continue;
            double score = sharpness(path);
            if (score > bestScore) {
                bestScore = score;
                best = path;
            }
        }
        if (best != null)
            copy(best, outputPath);
    }

    static double sharpness(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        int sample = 1;
        while (Math.max(o.outWidth, o.outHeight) / (sample * 2) >= 512) sample *= 2;
        o = new BitmapFactory.Options();
        o.inSampleSize = sample;
        Bitmap b = BitmapFactory.decodeFile(path, o);
        if (b == null) return 0;

        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        b.recycle();
        int[] grey = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            grey[i] = (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000;
        }
        double sum = 0;
        long n = 0;
        for (int y = 1; y < h - 1; y++)
            for (int x = 1; x < w - 1; x++) {
                int i = y * w + x;
                int lap = 4 * grey[i] - grey[i - 1] - grey[i + 1] - grey[i - w] - grey[i + w];
                sum += (double) lap * lap;
                n++;
            }
        return n == 0 ? 0 : sum / n;
    }

    private static void copy(String from, String to) {
        if (from.equals(to)) return;
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[16384];
            int r;
            while ((r = in.read(buf)) != -1) out.write(buf, 0, r);
        } catch (Exception e) {
            // No partial shot is left, so a single shot's caller finds no file and reports it.
            new File(to).delete();
            throw new RuntimeException("Could not copy " + from + " to " + to, e);
        }
    }
}

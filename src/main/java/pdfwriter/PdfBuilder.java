package pdfwriter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zenvetec.mdscan.PdfExporter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.Deflater;

/**
 * The advanced PDF writer. Pages are built one after another: images in rectangles given in
 * inches from the top left corner, an invisible OCR text layer, and the page's own text. The
 * texts of all pages and the OCR settings go into the document information as Subject and
 * Keywords. writeTo can encrypt the file (RC4 128 bit) with the password PdfExporter stored.
 * With encodeOnFly the JPEG data are read from their files while writing instead of being held
 * in memory.
 */
public class PdfBuilder {
    private static final float POINTS = 72f;
    private static final byte[] PAD = {
            0x28, (byte) 0xBF, 0x4E, 0x5E, 0x4E, 0x75, (byte) 0x8A, 0x41, 0x64, 0x00, 0x4E, 0x56,
            (byte) 0xFF, (byte) 0xFA, 0x01, 0x08, 0x2E, 0x2E, 0x00, (byte) 0xB6, (byte) 0xD0, 0x68,
            0x3E, (byte) 0x80, 0x2F, 0x0C, (byte) 0xA9, (byte) 0xFE, 0x64, 0x53, 0x69, 0x7A};

    // Helvetica's glyph widths in 1/1000 em for the characters ' ' to '~'.
    private static final short[] HELVETICA = {
            278, 278, 355, 556, 556, 889, 667, 191, 333, 333, 389, 584, 278, 333, 278, 278,
            556, 556, 556, 556, 556, 556, 556, 556, 556, 556, 278, 278, 584, 584, 584, 556,
            1015, 667, 667, 722, 722, 667, 611, 778, 722, 278, 500, 667, 556, 833, 722, 778,
            667, 778, 722, 667, 611, 722, 667, 944, 667, 667, 611, 278, 278, 278, 469, 556,
            333, 556, 556, 500, 556, 556, 278, 556, 556, 222, 222, 500, 222, 833, 556, 556,
            556, 556, 333, 500, 278, 556, 500, 722, 500, 500, 500, 334, 260, 334, 584};

    /** One indirect object: a dictionary, optionally followed by stream data or a stream file. */
    private static class PdfObject {
        String dict;
        byte[] data;
        File file;
    }

    private final Context context;
    private final boolean encodeOnFly;
    private final String allPagesText;
    private final String ocrSettings;
    // Object n is objects.get(n - 1). Object 1 is the page tree, object 2 the font.
    private final List<PdfObject> objects = new ArrayList<>();
    private final List<Integer> pages = new ArrayList<>();

    private ByteArrayOutputStream content;
    private StringBuilder xObjects;
    private float pageWidth;
    private float pageHeight;
    private boolean compress;

    public PdfBuilder(Context context, float width, float height, boolean encodeOnFly,
                      String allPagesText, String ocrSettings) {
        this.context = context;
        this.encodeOnFly = encodeOnFly;
        this.allPagesText = allPagesText;
        this.ocrSettings = ocrSettings;
        pageWidth = width;
        pageHeight = height;
        add(null);
        add("<</Type/Font/Subtype/Type1/BaseFont/Helvetica/Encoding/WinAnsiEncoding>>");
    }

    private int add(String dict) {
        PdfObject o = new PdfObject();
        o.dict = dict;
        objects.add(o);
        return objects.size();
    }

    /**
     * Starts a page of width x height inches. hasOcr only tells that an OCR layer follows; with
     * compress the page content is Flate compressed.
     */
    public void startPage(Context context, float width, float height, boolean hasOcr,
                          boolean compress) {
        pageWidth = width;
        pageHeight = height;
        this.compress = compress;
        content = new ByteArrayOutputStream();
        xObjects = new StringBuilder();
    }

    public void drawImage(float x, float y, float w, float h, String path) throws IOException {
        String name = addImage(path);
        write(String.format(Locale.US, "q %.3f 0 0 %.3f %.3f %.3f cm /%s Do Q\n",
                w * POINTS, h * POINTS, x * POINTS, (pageHeight - y - h) * POINTS, name));
    }

    /** Draws the image into the w x h box turned a quarter counter-clockwise about its centre. */
    public void drawRotatedImage(float x, float y, float w, float h, String path)
            throws IOException {
        String name = addImage(path);
        write(String.format(Locale.US,
                "q 1 0 0 1 %.3f %.3f cm 0 1 -1 0 0 0 cm %.3f 0 0 %.3f %.3f %.3f cm /%s Do Q\n",
                (x + w / 2) * POINTS, (pageHeight - y - h / 2) * POINTS,
                h * POINTS, w * POINTS, -h * POINTS / 2, -w * POINTS / 2, name));
    }

    /**
     * An invisible OCR word. left and bottom are inches from the page's bottom left corner; the
     * word is stretched to width and its font size is the height.
     */
    public void drawText(float left, float bottom, float width, float height, String word)
            throws IOException {
        if (word.length() == 0 || height <= 0) return;
        float size = height * POINTS;
        float em = 0;
        for (char c : word.toCharArray())
            em += (c >= ' ' && c <= '~' ? HELVETICA[c - ' '] : 556) / 1000f;
        float scale = 100f * width * POINTS / (size * em);
        write(String.format(Locale.US, "BT 3 Tr /F1 %.2f Tf %.1f Tz %.3f %.3f Td ",
                size, scale, left * POINTS, bottom * POINTS));
        writeString(word);
        write(" Tj ET\n");
    }

    /** The page's own text, shown in 12 pt lines from the top left corner. */
    public void drawText(String text) throws IOException {
        write(String.format(Locale.US, "BT /F1 12 Tf 14 TL %.3f %.3f Td ",
                0.5f * POINTS, pageHeight * POINTS - 0.5f * POINTS - 12));
        for (String line : text.split("\r?\n")) {
            writeString(line);
            write(" Tj T*\n");
        }
        write("ET\n");
    }

    public void endPage() throws IOException {
        byte[] data = content.toByteArray();
        String filter = "";
        if (compress) {
            Deflater deflater = new Deflater();
            deflater.setInput(data);
            deflater.finish();
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!deflater.finished()) {
                packed.write(buf, 0, deflater.deflate(buf));
            }
            deflater.end();
            data = packed.toByteArray();
            filter = "/Filter/FlateDecode";
        }
        int contents = add("<<" + filter + "/Length " + data.length + ">>");
        objects.get(contents - 1).data = data;
        pages.add(add(String.format(Locale.US,
                "<</Type/Page/Parent 1 0 R/MediaBox[0 0 %.2f %.2f]/Contents %d 0 R" +
                        "/Resources<</Font<</F1 2 0 R>>/XObject<<%s>>>>>>",
                pageWidth * POINTS, pageHeight * POINTS, contents, xObjects)));
        content = null;
    }

    /** Writes the whole document; with encrypt it is locked with the stored PDF password. */
    public void writeTo(OutputStream out, boolean encrypt) throws IOException {
        StringBuilder kids = new StringBuilder();
        for (int page : pages) kids.append(page).append(" 0 R ");
        objects.get(0).dict = "<</Type/Pages/Kids[" + kids + "]/Count " + pages.size() + ">>";
        int catalog = add("<</Type/Catalog/Pages 1 0 R>>");
        int info = add(null);
        int encryptObject = 0;
        byte[] id = md5((System.currentTimeMillis() + "/" + objects.size()).getBytes());
        byte[] key = null;
        String encryptDict = "";
        if (encrypt) {
            byte[] user = PdfExporter.loadPassword(context).getBytes("ISO-8859-1");
            byte[] owner = ownerEntry(user);
            key = fileKey(user, owner, id);
            byte[] u = rc4Rounds(key, md5(PAD, id));
            byte[] uEntry = new byte[32];
            System.arraycopy(u, 0, uEntry, 0, 16);
            encryptObject = add("<</Filter/Standard/V 2/R 3/Length 128/P -4/O<" + hex(owner)
                    + ">/U<" + hex(uEntry) + ">>>");
            encryptDict = "/Encrypt " + encryptObject + " 0 R";
        }
        objects.get(info - 1).dict = "<</Producer" + textString(key, info, "MDScan")
                + (allPagesText != null ? "/Subject" + textString(key, info, allPagesText) : "")
                + (ocrSettings != null ? "/Keywords" + textString(key, info, ocrSettings) : "")
                + ">>";

        CountingStream cs = new CountingStream(out);
        cs.write("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n".getBytes("ISO-8859-1"));
        long[] offsets = new long[objects.size()];
        for (int n = 1; n <= objects.size(); n++) {
            PdfObject o = objects.get(n - 1);
            offsets[n - 1] = cs.count;
            byte[] objectKey = (key == null || n == encryptObject) ? null : objectKey(key, n);
            cs.write((n + " 0 obj\n" + o.dict + "\n").getBytes("ISO-8859-1"));
            if (o.data != null || o.file != null) {
                cs.write("stream\n".getBytes("ISO-8859-1"));
                Rc4 rc4 = objectKey == null ? null : new Rc4(objectKey);
                InputStream in = o.file != null ? new FileInputStream(o.file) : null;
                try {
                    byte[] buf = o.data != null ? o.data.clone() : new byte[16384];
                    int len = o.data != null ? buf.length : in.read(buf);
                    while (len > 0) {
                        if (rc4 != null) rc4.apply(buf, len);
                        cs.write(buf, 0, len);
                        len = in != null ? in.read(buf) : 0;
                    }
                } finally {
                    if (in != null) in.close();
                }
                cs.write("\nendstream\n".getBytes("ISO-8859-1"));
            }
            cs.write("endobj\n".getBytes("ISO-8859-1"));
        }
        long xref = cs.count;
        StringBuilder sb = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (long offset : offsets) sb.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        sb.append("trailer\n<</Size ").append(objects.size() + 1).append("/Root ").append(catalog)
                .append(" 0 R/Info ").append(info).append(" 0 R").append(encryptDict)
                .append("/ID[<").append(hex(id)).append("><").append(hex(id)).append(">]>>\n")
                .append("startxref\n").append(xref).append("\n%%EOF\n");
        cs.write(sb.toString().getBytes("ISO-8859-1"));
        cs.flush();
    }

    private void write(String s) throws IOException {
        content.write(s.getBytes("ISO-8859-1"));
    }

    /** A literal string in WinAnsiEncoding; characters it lacks become '?'. */
    private void writeString(String s) throws IOException {
        byte[] bytes = s.getBytes("windows-1252");
        content.write('(');
        for (byte b : bytes) {
            if (b == '(' || b == ')' || b == '\\') content.write('\\');
            content.write(b);
        }
        content.write(')');
    }

    private String addImage(String path) throws IOException {
        File file = new File(path);
        byte[] data = readFile(file);
        int[] info = jpegInfo(new ByteArrayInputStream(data));
        if (info == null) {
            // Not a JPEG: re-encode the decoded bitmap.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap == null) throw new IOException("Can't read image " + path);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            bitmap.recycle();
            data = jpeg.toByteArray();
            info = jpegInfo(new ByteArrayInputStream(data));
            file = null;
        }
        String space = info[2] == 1 ? "DeviceGray" : info[2] == 4 ? "DeviceCMYK" : "DeviceRGB";
        int n = add(String.format(Locale.US,
                "<</Type/XObject/Subtype/Image/Width %d/Height %d/ColorSpace/%s" +
                        "/BitsPerComponent 8/Filter/DCTDecode/Length %d>>",
                info[0], info[1], space, data.length));
        if (encodeOnFly && file != null) {
            objects.get(n - 1).file = file;
        } else {
            objects.get(n - 1).data = data;
        }
        String name = "Im" + n;
        xObjects.append('/').append(name).append(' ').append(n).append(" 0 R");
        return name;
    }

    private static byte[] readFile(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int pos = 0;
            while (pos < data.length) {
                int len = in.read(data, pos, data.length - pos);
                if (len < 0) break;
                pos += len;
            }
        }
        return data;
    }

    /** Width, height and component count from the JPEG frame header, or null if not a JPEG. */
    public static int[] jpegInfo(InputStream stream) {
        DataInputStream in = new DataInputStream(stream);
        try {
            if (in.readUnsignedShort() != 0xFFD8) return null;
            while (true) {
                int marker = in.readUnsignedShort();
                if ((marker & 0xFF00) != 0xFF00) return null;
                marker &= 0xFF;
                int len = in.readUnsignedShort();
                // SOF0..SOF15 without DHT (C4), JPG (C8) and DAC (CC).
                if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8
                        && marker != 0xCC) {
                    in.skipBytes(1); // precision
                    int height = in.readUnsignedShort();
                    int width = in.readUnsignedShort();
                    return new int[]{width, height, in.readUnsignedByte()};
                }
                in.skipBytes(len - 2);
            }
        } catch (IOException e) {
            return null; // ends before a frame header
        }
    }

    private static String textString(byte[] key, int objectNumber, String s) {
        byte[] bytes;
        try {
            byte[] utf16 = s.getBytes("UTF-16BE");
            bytes = new byte[utf16.length + 2];
            bytes[0] = (byte) 0xFE;
            bytes[1] = (byte) 0xFF;
            System.arraycopy(utf16, 0, bytes, 2, utf16.length);
        } catch (UnsupportedEncodingException e) {
            bytes = s.getBytes();
        }
        if (key != null) new Rc4(objectKey(key, objectNumber)).apply(bytes, bytes.length);
        return "<" + hex(bytes) + ">";
    }

    // Standard security handler, revision 3 (PDF 1.4, algorithms 3.2 to 3.5).
    private static byte[] padded(byte[] password) {
        byte[] p = new byte[32];
        int n = Math.min(32, password.length);
        System.arraycopy(password, 0, p, 0, n);
        System.arraycopy(PAD, 0, p, n, 32 - n);
        return p;
    }

    private static byte[] ownerEntry(byte[] password) {
        byte[] h = md5(padded(password));
        for (int i = 0; i < 50; i++) h = md5(h);
        return rc4Rounds(h, padded(password));
    }

    private static byte[] fileKey(byte[] user, byte[] owner, byte[] id) {
        byte[] h = md5(padded(user), owner, new byte[]{(byte) 0xFC, (byte) 0xFF, (byte) 0xFF,
                (byte) 0xFF}, id);
        for (int i = 0; i < 50; i++) h = md5(h);
        return h;
    }

    private static byte[] rc4Rounds(byte[] key, byte[] data) {
        byte[] out = data.clone();
        byte[] k = new byte[key.length];
        for (int round = 0; round < 20; round++) {
            for (int j = 0; j < key.length; j++) k[j] = (byte) (key[j] ^ round);
            new Rc4(k).apply(out, out.length);
        }
        return out;
    }

    private static byte[] objectKey(byte[] key, int n) {
        return md5(key, new byte[]{(byte) n, (byte) (n >> 8), (byte) (n >> 16), 0, 0});
    }

    private static byte[] md5(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            for (byte[] p : parts) md.update(p);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }

    private static class Rc4 {
        private final int[] s = new int[256];
        private int i;
        private int j;

        Rc4(byte[] key) {
            for (int n = 0; n < 256; n++) s[n] = n;
            for (int n = 0, k = 0; n < 256; n++) {
                k = (k + s[n] + (key[n % key.length] & 0xFF)) & 0xFF;
                int t = s[n];
                s[n] = s[k];
                s[k] = t;
            }
        }

        void apply(byte[] data, int len) {
            for (int n = 0; n < len; n++) {
                i = (i + 1) & 0xFF;
                j = (j + s[i]) & 0xFF;
                int t = s[i];
                s[i] = s[j];
                s[j] = t;
                data[n] ^= s[(s[i] + s[j]) & 0xFF];
            }
        }
    }

    private static class CountingStream extends java.io.FilterOutputStream {
        long count;

        CountingStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            count += len;
        }

        @Override
        public void write(byte[] b) throws IOException {
            write(b, 0, b.length);
        }
    }
}

package com.zenvetec.mdscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/** Issue 7: export, share, print and mail, each from the screen where the user starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Iss7ExportTest.NoGpu.class, instrumentedPackages = "com.google.android.gles_jni")
public class Iss7ExportTest {
    /** The host has no GPU: EGL reports one display with no configs (Utils then takes 2048). */
    @Implements(className = "com.google.android.gles_jni.EGLImpl", isInAndroidSdk = false)
    public static class NoGpu {
        @Implementation protected static void _nativeClassInit() { }
        @Implementation protected long _eglGetDisplay(Object display) { return 1; }
        @Implementation protected boolean eglInitialize(EGLDisplay d, int[] version) { return true; }
        @Implementation protected boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int size, int[] n) { n[0] = 0; return true; }
        @Implementation protected boolean eglTerminate(EGLDisplay d) { return true; }
    }

    Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    static File jpeg(File f, int w, int h) throws Exception {
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** A document of the given page sizes (w, h pairs), current page 0. */
    Document document(int... sizes) throws Exception {
        for (int i = 0; i < sizes.length; i += 2) {
            String img = jpeg(new File(app.getCacheDir(), "in" + i + ".jpg"), sizes[i], sizes[i + 1]).getPath();
            if (i == 0) Document.createDocument(app, img, false, "", null);
            else Document.getInstance().savePage(app, img, false);
        }
        Document.setCurrentPage(0);
        return Document.getInstance();
    }

    /** Writes page.ocr: one word in the given pixel box. */
    static void ocrWord(ScanPage page, String word, int x1, int y1, int x2, int y2) throws Exception {
        try (DataOutputStream o = new DataOutputStream(new FileOutputStream(page.getOcrPath()))) {
            o.writeInt(1);
            o.writeFloat(90f);
            o.writeInt(x1); o.writeInt(y1); o.writeInt(x2); o.writeInt(y2);
            o.writeInt(word.length());
            o.writeChars(word);
        }
    }

    static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(25);
        }
        fail("timed out");
    }

    void pref(String key, Object value) {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit();
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else e.putString(key, (String) value);
        e.commit();
    }

    static String text(PDDocument pdf) throws Exception {
        return new PDFTextStripper().getText(pdf);
    }

    @Test
    public void savePdfThroughSystemPickerWithPassword() throws Exception {
        Document doc = document(300, 400, 400, 300);
        doc.getPage(0).setText("Invoice 42");
        ocrWord(doc.getPage(1), "Hello", 40, 100, 240, 160);
        pref("add_text_to_pdf", true);
        pref("pdfencryption", true);
        PageActivity act = Robolectric.buildActivity(PageActivity.class).setup().get();
        assertTrue(shadowOf(act).clickMenuItem(R.id.savepdf));

        ShadowActivity.IntentForResult picker = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals(doc.getSafeTitle() + ".pdf", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        File out = new File(app.getCacheDir(), "chosen.pdf");
        Uri uri = Uri.fromFile(out);
        shadowOf(app.getContentResolver()).registerOutputStream(uri, new FileOutputStream(out));
        shadowOf(act).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));

        Dialog pw = ShadowDialog.getLatestDialog();
        ((EditText) pw.findViewById(R.id.password)).setText("s3cret");
        pw.findViewById(R.id.ok).performClick();
        await(() -> out.length() > 0 && !ShadowDialog.getLatestDialog().isShowing());

        try {
            Loader.loadPDF(out, "wrong").close();
            fail("opened with a wrong password");
        } catch (InvalidPasswordException expected) {
        }
        try (PDDocument pdf = Loader.loadPDF(out, "s3cret")) {
            assertTrue(pdf.isEncrypted());
            assertEquals(2, pdf.getNumberOfPages());
            String t = text(pdf);
            assertTrue(t, t.contains("Invoice 42") && t.contains("Hello"));
            // A4 portrait, then landscape because the first image decides the orientation only
            assertEquals(595.4f, pdf.getPage(0).getMediaBox().getWidth(), 0.5f);
        }
    }
}

package com.zenvetec.mdscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

import servers.OcrPackServer;
import servers.TranslateServer;
import servers.VisionFunctionsServer;

/** Issue 8: text recognition, OCR packs, the text screen and translation, each from its screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Iss8TextTest.NoGpu.class, Iss8TextTest.NoGl.class}, instrumentedPackages = {"com.google.android.gles_jni", "javax.microedition.khronos.egl"})
public class Iss8TextTest {
    /** The host has no GPU: EGL (asked by Utils.decodeFile for the texture limit) reports no configs. */
    @Implements(className = "com.google.android.gles_jni.EGLImpl", isInAndroidSdk = false)
    public static class NoGpu {
        @Implementation protected static void _nativeClassInit() { }
        @Implementation protected long _eglGetDisplay(Object display) { return 1; }
        @Implementation protected boolean eglInitialize(EGLDisplay d, int[] version) { return true; }
        @Implementation protected boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int size, int[] n) { n[0] = 0; return true; }
        @Implementation protected boolean eglTerminate(EGLDisplay d) { return true; }
    }

    @Implements(className = "com.google.android.gles_jni.GLImpl", isInAndroidSdk = false)
    public static class NoGl {
        @Implementation protected static void _nativeClassInit() { }
    }

    static final File TESSDATA = new File("/usr/share/tesseract-ocr/5/tessdata");
    HttpServer packs, functions, translate;

    @Before
    public void startServers() throws Exception {
        packs = OcrPackServer.start(0, TESSDATA);
        functions = VisionFunctionsServer.start(0);
        translate = TranslateServer.start(0);
        FeatureGate.baseUrl = "http://127.0.0.1:" + packs.getAddress().getPort() + "/ocr/";
        FeatureGate.scriptBaseUrl = FeatureGate.baseUrl + "script/";
        System.setProperty("mdscan.functions.url", "http://127.0.0.1:" + functions.getAddress().getPort() + "/functions");
        System.setProperty("mdscan.translate.url", "http://127.0.0.1:" + translate.getAddress().getPort() + "/translate");
    }

    @After
    public void stopServers() {
        packs.stop(0);
        functions.stop(0);
        translate.stop(0);
        FeatureGate.licensed = false;
    }

    /** The folder where OcrLanguageManager keeps its packs. */
    static File ocrFolder() {
        Context c = RuntimeEnvironment.getApplication();
        File root = DocumentTreeAccessKt.isScopedStorageAvailable() ? c.getExternalFilesDir(null) : Environment.getExternalStorageDirectory();
        return new File(root, FeatureGate.ocrDataFolder + "/tessdata");
    }

    /** Starts the app and opens the pages list of a one-page document showing "HELLO WORLD 42". */
    static PagesListActivity textDocument() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bitmap b = Bitmap.createBitmap(900, 260, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setTextSize(72);
        new Canvas(b).drawText("HELLO WORLD 42", 60, 160, p);
        File f = new File(main.getCacheDir(), "text.jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        Document.createDocument(main, f.getPath(), false, "", null);
        return Robolectric.buildActivity(PagesListActivity.class).setup().get();
    }

    static void setEngine(String engine) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ocr_engine", engine).commit();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static String text(File f) throws Exception {
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    /** The latest dialog's message, or "". */
    static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView v = d == null ? null : d.findViewById(android.R.id.message);
        return v == null ? "" : v.getText().toString();
    }

    static void clickRow(Dialog d, String label) {
        ViewGroup list = d.findViewById(R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 900);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.textView);
            if (row.getText().toString().equals(label)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** Job 1: "Recognize text" in the pages list, on the Tesseract, on-device and cloud engines. */
    @Test
    public void recognizeTextOnEachEngine() throws Exception {
        ocrFolder().mkdirs();
        Files.copy(new File(TESSDATA, "eng.traineddata").toPath(), new File(ocrFolder(), "eng.traineddata").toPath());
        for (String engine : new String[]{"0", "1", "2"}) {
            PagesListActivity a = textDocument();
            FeatureGate.licensed = true;
            setEngine(engine);
            ScanPage page = Document.getInstance().getPage(0);
            shadowOf(a).clickMenuItem(R.id.action_recognize_text);
            String done = a.getString(R.string.page_processed_message).substring(0, 6);
            try { waitFor(() -> message().startsWith(done)); } catch (AssertionError e) { System.out.println("DBG " + engine + " [" + message() + "] " + text(new File(page.getTextPath()))); throw e; }
            String txt = text(new File(page.getTextPath()));
            System.out.println("DBG " + message() + " | " + OcrLanguageManager.getPrimaryLanguagePath(a) + " | " + ocrFolder() + " | " + page.getTextPath() + " | " + new File(page.getPageImagePath()).length() + " | " + Preferences.getOcrLanguage(a));
            assertTrue(engine + ": " + txt, txt.contains("HELLO WORLD 42"));
            try (RandomAccessFile ocr = new RandomAccessFile(page.getOcrPath(), "r")) {
                assertEquals(engine, 3, ocr.readInt());
                assertTrue(engine, ocr.readFloat() > 0.5f);
                int[] box = {ocr.readInt(), ocr.readInt(), ocr.readInt(), ocr.readInt()};
                assertTrue(engine, box[0] > 30 && box[0] < 120 && box[1] > 60 && box[3] < 200);
                assertEquals(5, ocr.readInt());
            }
            assertTrue(message(), message().startsWith(String.format(a.getString(R.string.page_processed_message), 3, 0).substring(0, 20)));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(ViewAsTextActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** Unlicensed, recognition shows the upgrade prompt and writes nothing. */
    @Test
    public void recognizeTextIsBehindTheLicence() throws Exception {
        PagesListActivity a = textDocument();
        setEngine("1");
        shadowOf(a).clickMenuItem(R.id.action_recognize_text);
        ShadowLooper.idleMainLooper();
        assertNotNull(ShadowDialog.getLatestDialog());
        Thread.sleep(300);
        assertFalse(new File(Document.getInstance().getPage(0).getTextPath()).exists());
    }
}

package com.zenvetec.mdscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.preference.PreferenceManager;

import com.calroren.mycamera2.Camera2Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** Issue 4: camera capture (in-app, system, scanner, companion batch) imported into documents. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Iss4CaptureTest.JpegCamera.class)
public class Iss4CaptureTest {

    /** The device: autofocus succeeds and every shot delivers a real JPEG. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @RealObject Camera real;

        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback cb) {
            if (cb != null) cb.onAutoFocus(true, real);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            if (jpeg != null) jpeg.onPictureTaken(jpeg(Color.GRAY), real);
        }
    }

    static byte[] jpeg(int color) {
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, o);
        return o.toByteArray();
    }

    static File writeJpeg(File f, int color) throws Exception {
        f.getParentFile().mkdirs();
        try (OutputStream o = new FileOutputStream(f)) { o.write(jpeg(color)); }
        return f;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets worker threads (ProgressWorkTask) finish and their results reach the main looper. */
    static void settle(Activity a, int ms) throws Exception {
        for (int k = 0; k < ms / 20; k++) { Thread.sleep(20); idle(); }
    }

    /** Opens the FAB's "new document" popup and presses its item at position pos. */
    static void pressFabItem(MainActivity main, int pos) {
        main.findViewById(R.id.fab).performClick();
        idle();
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = findList(w.getContentView());
        list.performItemClick(null, pos, list.getItemIdAtPosition(pos));
        idle();
    }

    static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    static MainActivity main() {
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true);
        Document.setInstance(null);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void pref(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }

    @Before
    public void reset() {
        CameraUtils.setBatchMode(false);
    }

    @Test
    public void inAppCameraShotBecomesNewDocument() throws Exception {
        MainActivity main = main();
        pressFabItem(main, 0); // "scan page"
        Intent req = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Camera2Activity.class.getName(), req.getComponent().getClassName());
        assertFalse(req.getBooleanExtra(Camera2Activity.EXTRA_BATCH_MODE, true));

        Camera2Activity cam = Robolectric.buildActivity(Camera2Activity.class, req).setup().get();
        cam.findViewById(R.id.take_photo).performClick();
        idle();
        assertTrue(cam.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cam).getResultCode());

        shadowOf(main).receiveResult(req, Activity.RESULT_OK, shadowOf(cam).getResultIntent());
        idle();
        Document doc = Document.getInstance();
        assertEquals(1, doc.getPageCount());
        assertTrue(new File(doc.getPage(0).getPageImagePath()).length() > 0);
        assertEquals(SelectAreaActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void inAppCameraBatchCollectsShotsIntoOneDocument() throws Exception {
        MainActivity main = main();
        pressFabItem(main, 1); // "scan document": batch
        Intent req = shadowOf(main).getNextStartedActivityForResult().intent;
        assertTrue(req.getBooleanExtra(Camera2Activity.EXTRA_BATCH_MODE, false));
        Camera2Activity cam = Robolectric.buildActivity(Camera2Activity.class, req).setup().get();
        // take_more_photos toggles batch off and on again through the batch options dialog
        cam.findViewById(R.id.take_more_photos).performClick();
        cam.findViewById(R.id.take_more_photos).performClick();
        idle();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        d.findViewById(R.id.batch_start).performClick();
        idle();
        for (int i = 0; i < 2; i++) {
            cam.findViewById(R.id.take_photo).performClick();
            idle();
        }
        assertFalse(cam.isFinishing());
        assertEquals(2, BatchController.getBatchCount());
        cam.findViewById(R.id.next_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cam).getResultCode());

        shadowOf(main).receiveResult(req, Activity.RESULT_OK, shadowOf(cam).getResultIntent());
        idle();
        assertEquals(2, Document.getInstance().getPageCount());
        assertEquals(PagesListActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void systemCameraBatchLoopsUntilCancelled() throws Exception {
        pref("camera_api", "2");
        MainActivity main = main();
        pressFabItem(main, 1);
        Intent req = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, req.getAction());
        Uri out = req.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", out.getScheme());
        for (int shot = 0; shot < 2; shot++) {
            try (OutputStream o = main.getContentResolver().openOutputStream(out)) { o.write(jpeg(Color.GRAY)); }
            shadowOf(main).receiveResult(req, Activity.RESULT_OK, null);
            main.onResume(); // back from the camera: sendPendingImageCapture imports and relaunches
            settle(main, 2300);
            req = shadowOf(main).getNextStartedActivityForResult().intent;
            System.out.println("ISS4 " + req + " " + Document.getInstance().getPageCount() + " " + new File(Utils.tmpImageFile(main, "shot")).exists());
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, req.getAction());
        }
        assertEquals(2, Document.getInstance().getPageCount());
        shadowOf(main).receiveResult(req, Activity.RESULT_CANCELED, null);
        assertEquals(PagesListActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scannerIsUnavailableAndItsResultImportsPages() throws Exception {
        pref("camera_api", "4");
        MainActivity main = main();
        pressFabItem(main, 1);
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Camera error!"));

        // the pages a scanner hands back are imported into one new document
        File dir = main.getExternalCacheDir();
        Intent data = new Intent().setData(Uri.fromFile(writeJpeg(new File(dir, "s1.jpg"), Color.WHITE)));
        data.setClipData(android.content.ClipData.newRawUri("", data.getData()));
        data.getClipData().addItem(new android.content.ClipData.Item(Uri.fromFile(writeJpeg(new File(dir, "s2.jpg"), Color.BLACK))));
        main.onActivityResult(13119, Activity.RESULT_OK, data);
        idle();
        assertEquals(2, Document.getInstance().getPageCount());
        assertEquals(PagesListActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void companionBatchFileIsImported() throws Exception {
        pref("camera_api", "2");
        MainActivity main = main();
        pressFabItem(main, 1); // the companion camera answers the batch request
        Intent req = shadowOf(main).getNextStartedActivityForResult().intent;
        assertTrue(req.getBooleanExtra("MDSCAN_BATCH", false));
        File dir = main.getExternalCacheDir();
        FBBatchReceiver r = new FBBatchReceiver();
        for (String n : new String[] {"c1", "c2"}) {
            r.onReceive(main, new Intent().putExtra("MDSCAN_BATCH_FILENAME",
                    writeJpeg(new File(dir, n + ".jpg"), Color.WHITE).getPath()));
        }
        File batch = new File(Preferences.getMdscanDir(main) + "/batch.dat");
        assertTrue(batch.exists());
        shadowOf(main).receiveResult(req, Activity.RESULT_OK, new Intent().putExtra("MDSCAN_BATCH", true));
        assertEquals(2, Document.getInstance().getPageCount());
        assertFalse(batch.exists());
        assertEquals(PagesListActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}

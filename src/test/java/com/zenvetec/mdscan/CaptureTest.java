/*
 * Drives the app's capture paths end to end under Robolectric and checks the open Document's page
 * count and the next activity started. Each test builds MainActivity through main(), which
 * registers one back-facing camera and the camera feature. Tests then press FAB popup items or
 * feed activity results. The JpegCamera shadow makes autofocus succeed at once and makes every
 * takePicture return a 64x48 gray JPEG, so Camera2Activity can finish a shot within a click and an
 * idle. Preferences such as camera_api are written with pref() before main() so the activity sees
 * them at start. CameraUtils batch mode is cleared before each test.
 */
package com.zenvetec.mdscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import androidx.preference.PreferenceManager;

import com.calroren.mycamera2.Camera2Activity;
import com.calroren.mycamera2.CameraSettings;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** Camera capture (in-app, system, scanner, companion batch) imported into documents. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CaptureTest.JpegCamera.class)
public class CaptureTest {

    /** The device: autofocus succeeds and every shot delivers a real JPEG. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * The shadowed Camera instance, passed back to each callback as its camera argument.
         */
        @RealObject Camera real;

        /**
         * Reports focus success on the caller's thread right away, so a shot that waits for focus
         * goes on without looper time; a null callback is ignored.
         */
        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback cb) {
            if (cb != null) cb.onAutoFocus(true, real);
        }

        /** The device's flash: off, auto, on and red-eye. */
        @Implementation
        protected Camera.Parameters getParameters() {
            // Each call starts from the shadow's own parameters and applies the flash list and
            // exposure keys again on top of them.
            Camera.Parameters p = super.getParameters();
            ((ShadowCamera.ShadowParameters) Shadow.extract(p)).setSupportedFlashModes(
                    Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_AUTO,
                    Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_RED_EYE);
            // Min and max are counted in steps of 0.5 EV, so the range runs from -2 × 0.5 = -1.00
            // EV to +1.00 EV in five values; the exposure picker check expects "-1.00ev" as its
            // first entry.
            p.set("min-exposure-compensation", -2);
            p.set("max-exposure-compensation", 2);
            p.set("exposure-compensation-step", "0.5");
            return p;
        }

        /**
         * Shutter and raw callbacks are skipped and the JPEG callback runs at once, so the capture
         * completes inside the click; every shot gets a freshly encoded gray image.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            if (jpeg != null) jpeg.onPictureTaken(jpeg(Color.GRAY), real);
        }
    }

    /**
     * Encodes a solid-colour 64x48 bitmap as JPEG at quality 90, giving non-empty bytes for both
     * the camera shadow and the imported files; the colour only changes the pixel content between
     * files.
     */
    static byte[] jpeg(int color) {
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, o);
        return o.toByteArray();
    }

    /**
     * Parent folders are created first so the FileOutputStream can open the path;
     * try-with-resources closes the stream before the file is returned.
     */
    static File writeJpeg(File f, int color) throws Exception {
        f.getParentFile().mkdirs();
        try (OutputStream o = new FileOutputStream(f)) { o.write(jpeg(color)); }
        return f;
    }

    /**
     * Runs the tasks queued on the paused main looper, so work posted by clicks and results
     * happens before the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets worker threads (ProgressWorkTask) finish and their results reach the main looper. */
    static void settle(Activity a, int ms) throws Exception {
        // Alternates real 20 ms sleeps with main-looper idles for ms/20 rounds, so background
        // results can post back and then run; 2300 gives 115 rounds, a remainder is dropped, and
        // any ms below 20 does nothing.
        for (int k = 0; k < ms / 20; k++) { Thread.sleep(20); idle(); }
    }

    /** Opens the FAB's "new document" popup and presses its item at position pos. */
    static void pressFabItem(MainActivity main, int pos) {
        HomeTest.pressPopupItem(main, R.id.fab, pos);
    }

    /**
     * Clears camera info left by earlier tests and registers a single back-facing camera at id 0
     * plus the any-camera feature, so the app finds a usable camera when MainActivity is set up.
     */
    static MainActivity main() {
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true);
        return drained(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** A fresh start: no open document, first-run help dropped. */
    static MainActivity drained(MainActivity main) {
        // Drops any Document from an earlier test or from start-up, so Document.getInstance()
        // afterwards reflects only what the test imports. The two loops then discard every
        // activity started during setup, so later getNextStarted… calls return only what the test
        // triggered.
        Document.setInstance(null);
        while (shadowOf(main).getNextStartedActivityForResult() != null) ;
        while (shadowOf(main).getNextStartedActivity() != null) ;
        return main;
    }

    static void pref(String key, String value) {
        // commit() writes synchronously, so the value is stored before the next activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }

    @Before
    public void reset() {
        // Batch mode is set through a static call on CameraUtils, so a batch started in one test
        // would otherwise carry into the next.
        CameraUtils.setBatchMode(false);
    }

    @Test
    public void inAppCameraShotBecomesNewDocument() throws Exception {
        MainActivity main = main();
        pressFabItem(main, 0); // "scan page"
        Intent req = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Camera2Activity.class.getName(), req.getComponent().getClassName());
        // The default of true makes this check strict: the extra must be present and false for a
        // single-page scan.
        assertFalse(req.getBooleanExtra(Camera2Activity.EXTRA_BATCH_MODE, true));

        // The request intent is replayed into a real Camera2Activity, so the camera sees exactly
        // the extras MainActivity set.
        Camera2Activity cam = Robolectric.buildActivity(Camera2Activity.class, req).setup().get();
        cam.findViewById(R.id.take_photo).performClick();
        idle();
        // With the shadow's synchronous focus and JPEG, one click plus one idle is enough for the
        // camera to finish with RESULT_OK.
        assertTrue(cam.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cam).getResultCode());

        // Hands the camera's result back to MainActivity as the answer to its request; this
        // imports the shot into a new one-page Document and then opens SelectAreaActivity.
        shadowOf(main).receiveResult(req, Activity.RESULT_OK, shadowOf(cam).getResultIntent());
        idle();
        Document doc = Document.getInstance();
        assertEquals(1, doc.getPageCount());
        assertTrue(new File(doc.getPage(0).getPageImagePath()).length() > 0);
        assertEquals(SelectAreaActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void inAppCameraTogglesAndAntiBlurShot() throws Exception {
        MainActivity main = main();
        pressFabItem(main, 0);
        Intent req = shadowOf(main).getNextStartedActivityForResult().intent;
        Camera2Activity cam = Robolectric.buildActivity(Camera2Activity.class, req).setup().get();
        // The starting values are read first, so the checks hold whatever the defaults are: each
        // toggle must flip its stored setting.
        boolean stab = new CameraSettings(cam).isAutoStabilization();
        boolean vibro = new CameraSettings(cam).isVibrationEnabled();
        String orientation = new CameraSettings(cam).getOrientation();
        cam.findViewById(R.id.autostabilization_toggle).performClick();
        cam.findViewById(R.id.vibro_toggle).performClick();
        cam.findViewById(R.id.orientation_button).performClick();
        CameraSettings now = new CameraSettings(cam);
        assertEquals(!stab, now.isAutoStabilization());
        assertEquals(!vibro, now.isVibrationEnabled());
        // Orientation is only checked to have changed, so the check does not depend on which value
        // follows.
        assertFalse(orientation.equals(now.getOrientation()));

        // anti-blur: three shots, the sharpest becomes the output
        cam.findViewById(R.id.blur_icon_checkbox).performClick();
        cam.findViewById(R.id.take_photo).performClick();
        // The anti-blur work runs off the main thread, so this polls with 40 ms settles (two 20 ms
        // rounds) up to 250 times, about 10 s, until the camera finishes.
        for (int k = 0; k < 250 && !cam.isFinishing(); k++) settle(cam, 40);
        assertEquals(Activity.RESULT_OK, shadowOf(cam).getResultCode());
        // Each of the tempFileCount shot files is still on disk after the result, and the output
        // path from the request holds a non-empty picture.
        for (int i = 0; i < Camera2Activity.tempFileCount; i++) assertTrue(new File(cam.getTempPath(i)).exists());
        assertTrue(new File(req.getStringExtra(Camera2Activity.EXTRA_OUTPUT_PATH)).length() > 0);
    }

    @Test
    public void inAppCameraFlashExposureOverlaysAndVolumeKey() throws Exception {
        MainActivity main = main();
        // Written before the camera activity is built, so the volume-key setting is already stored
        // when Camera2Activity starts.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("vol_to_take", true).commit();
        pressFabItem(main, 0);
        Intent req = shadowOf(main).getNextStartedActivityForResult().intent;
        Camera2Activity cam = Robolectric.buildActivity(Camera2Activity.class, req).setup().get();

        // the flash cycles through the device's modes, skipping red-eye, and wraps
        java.util.List<String> seen = new java.util.ArrayList<>();
        for (int i = 0; i < 3; i++) {
            cam.findViewById(R.id.camera_flashbutton).performClick();
            // A fresh CameraSettings is read after each click, so the check covers the persisted
            // flash value and not only the button's look.
            seen.add(new CameraSettings(cam).getFlashValue());
        }
        assertEquals(java.util.Arrays.asList("flash_on", "flash_off", "flash_auto"), seen);

        // the exposure picker lists the device's range in EV; a choice is kept for the next start
        cam.findViewById(R.id.exposure_button).performClick();
        android.widget.NumberPicker picker = cam.findViewById(R.id.camera_exposurepicker);
        assertEquals(android.view.View.VISIBLE, picker.getVisibility());
        // First entry is -2 steps × 0.5 EV = -1.00 EV, taken from the shadow's parameters.
        assertEquals("-1.00ev", picker.getDisplayedValues()[0]);
        // Calls the listener directly with new index 3; with entries for steps -2..2, index 3 is
        // +1 step, which is the compensation then stored.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 2, 3);
        assertEquals(1, new CameraSettings(cam).getExposureCompensation());

        // grid and level from the manual controls dialog
        cam.findViewById(R.id.view_button).performClick();
        idle();
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.view.ViewGroup controls = (android.view.ViewGroup) shadowOf(d).getView();
        // Only unchecked boxes are clicked, so every box in the dialog ends up checked whatever
        // its starting state; clicking a checked box would turn it off.
        for (int i = 0; i < controls.getChildCount(); i++)
            if (controls.getChildAt(i) instanceof android.widget.CheckBox && !((android.widget.CheckBox) controls.getChildAt(i)).isChecked())
                controls.getChildAt(i).performClick();
        assertTrue(Preferences.isCameraGrid(cam));
        assertTrue(Preferences.isCameraLevel(cam));
        assertEquals(android.view.View.VISIBLE, cam.findViewById(R.id.levelView).getVisibility());
        d.dismiss();

        // a volume key takes the photo when that setting is on
        cam.onKeyDown(android.view.KeyEvent.KEYCODE_VOLUME_DOWN, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_VOLUME_DOWN));
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(cam).getResultCode());
        assertTrue(new File(req.getStringExtra(Camera2Activity.EXTRA_OUTPUT_PATH)).length() > 0);
    }

    /** "Scan document": the batch options dialog starts the batch and opens the camera in batch mode. */
    static Intent startBatch(MainActivity main, int preset) {
        // Item 1 of the FAB popup opens the batch options dialog. The preset is chosen and the
        // looper idled before start is pressed, so any posted selection handling has run.
        pressFabItem(main, 1);
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.Spinner) d.findViewById(R.id.processas_spinner)).setSelection(preset);
        idle();
        d.findViewById(R.id.batch_start).performClick();
        idle();
        // Null means no activity was started for a result, as when the chosen camera can't be
        // launched; scannerIsUnavailableAndItsResultImportsPages relies on this.
        org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
        return r == null ? null : r.intent;
    }

    /** Takes the given number of shots in batch mode, then presses "next"; returns the result. */
    static Intent batchShots(Intent req, int shots) {
        // With false as the default, a missing batch extra fails the check just as a false one
        // does.
        assertTrue(req.getBooleanExtra(Camera2Activity.EXTRA_BATCH_MODE, false));
        Camera2Activity cam = Robolectric.buildActivity(Camera2Activity.class, req).setup().get();
        for (int i = 0; i < shots; i++) {
            cam.findViewById(R.id.take_photo).performClick();
            idle();
        }
        // In batch mode a shot doesn't finish the activity; only next ends it, with RESULT_OK and
        // the result intent returned to the caller.
        assertFalse(cam.isFinishing());
        cam.findViewById(R.id.next_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cam).getResultCode());
        return shadowOf(cam).getResultIntent();
    }

    @Test
    public void inAppCameraBatchesEachMakeOneDocument() throws Exception {
        MainActivity main = main();
        Intent req = startBatch(main, 1);
        // The two-shot result goes through MainActivity's result handling; after an idle the open
        // Document has two pages and the pages list opens.
        shadowOf(main).receiveResult(req, Activity.RESULT_OK, batchShots(req, 2));
        idle();
        Document first = Document.getInstance();
        assertEquals(2, first.getPageCount());
        assertEquals(1, first.getPage(1).getWidth()); // the batch preset, for the processor
        assertEquals(PagesListActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // a second batch starts a document of its own
        req = startBatch(main, 0);
        shadowOf(main).receiveResult(req, Activity.RESULT_OK, batchShots(req, 1));
        // Reference inequality shows that the second batch replaced the Document instead of adding
        // to the first one.
        assertTrue(first != Document.getInstance());
        assertEquals(1, Document.getInstance().getPageCount());
    }

    @Test
    public void systemCameraBatchLoopsUntilCancelled() throws Exception {
        // With camera_api at 2, starting a batch issues the system ACTION_IMAGE_CAPTURE request
        // instead of opening Camera2Activity.
        pref("camera_api", "2");
        MainActivity main = main();
        Intent req = startBatch(main, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, req.getAction());
        Uri out = req.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output target is a content Uri, so the picture is written through the
        // ContentResolver, the way an outside camera app would deliver it.
        assertEquals("content", out.getScheme());
        // Each round writes a JPEG, returns OK with no data, resumes MainActivity, and settles
        // 2300 ms (115 rounds of 20 ms) for the background import; after that a new capture
        // request must have been started.
        for (int shot = 0; shot < 2; shot++) {
            try (OutputStream o = main.getContentResolver().openOutputStream(out)) { o.write(jpeg(Color.GRAY)); }
            shadowOf(main).receiveResult(req, Activity.RESULT_OK, null);
            main.onResume(); // back from the camera: sendPendingImageCapture imports and relaunches
            settle(main, 2300);
            req = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, req.getAction());
        }
        assertEquals(2, Document.getInstance().getPageCount());
        // Cancelling the latest request ends the loop and opens the pages list with the two
        // imported pages.
        shadowOf(main).receiveResult(req, Activity.RESULT_CANCELED, null);
        assertEquals(PagesListActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scannerIsUnavailableAndItsResultImportsPages() throws Exception {
        // With camera_api at 4, starting a batch fails here: no request is started and a toast
        // starting with "Camera error!" is shown.
        pref("camera_api", "4");
        MainActivity main = main();
        assertEquals(null, startBatch(main, 2));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Camera error!"));

        // the pages a scanner hands back are imported into one new document
        File dir = main.getExternalCacheDir();
        // The first page comes both as data and as the first ClipData item, and a second page as
        // another item; the expected count of 2 shows that the repeated Uri yields one page.
        Intent data = new Intent().setData(Uri.fromFile(writeJpeg(new File(dir, "s1.jpg"), Color.WHITE)));
        data.setClipData(android.content.ClipData.newRawUri("", data.getData()));
        data.getClipData().addItem(new android.content.ClipData.Item(Uri.fromFile(writeJpeg(new File(dir, "s2.jpg"), Color.BLACK))));
        // The result is delivered straight to onActivityResult under the request code the scanner
        // result is handled with; the pages go into one new Document.
        main.onActivityResult(13119, Activity.RESULT_OK, data);
        idle();
        // Two pages, and the second page's width field holds 2, the preset index chosen in the
        // failed startBatch above.
        assertEquals(2, Document.getInstance().getPageCount());
        assertEquals(2, Document.getInstance().getPage(1).getWidth()); // batch preset applied
        assertEquals(PagesListActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // a long press on the FAB starts the scanner too
        ShadowToast.reset();
        main.findViewById(R.id.fab).performLongClick();
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Camera error!"));
    }

    @Test
    public void scannerSettingsDialogAndSinglePageScan() throws Exception {
        pref("camera_api", "4");
        MainActivity main = main();
        // Opens the scanner settings dialog directly; spinner position 1 and the selection-area
        // box are set, and the positive button saves them.
        CameraUtils.showCameraSettings(main);
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.Spinner) d.findViewById(R.id.mode_spinner)).setSelection(1, false);
        ((android.widget.CheckBox) d.findViewById(R.id.sel_area)).setChecked(true);
        idle();
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Spinner position 1 is stored as scanner mode 2.
        assertEquals(2, Preferences.getGoogleScannerMode(main));
        assertTrue(Preferences.isScannerShowSelArea(main));

        pressFabItem(main, 0); // a single page: only the first scanned page is used
        File dir = main.getExternalCacheDir();
        Intent data = new Intent();
        data.setClipData(android.content.ClipData.newRawUri("", Uri.fromFile(writeJpeg(new File(dir, "p1.jpg"), Color.WHITE))));
        data.getClipData().addItem(new android.content.ClipData.Item(Uri.fromFile(writeJpeg(new File(dir, "p2.jpg"), Color.BLACK))));
        main.onActivityResult(13119, Activity.RESULT_OK, data);
        // Both clip items are offered, but a single-page scan imports only one page and opens area
        // selection, as for one in-app shot.
        assertEquals(1, Document.getInstance().getPageCount());
        assertEquals(SelectAreaActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void companionBatchFileIsImported() throws Exception {
        // camera_api 2 again, but here the batch request carries MDSCAN_BATCH, which the companion
        // camera answers.
        pref("camera_api", "2");
        MainActivity main = main();
        Intent req = startBatch(main, 0); // the companion camera answers the batch request
        assertTrue(req.getBooleanExtra("MDSCAN_BATCH", false));
        File dir = main.getExternalCacheDir();
        // Each broadcast names one written JPEG; the receiver records the files in batch.dat in
        // the mdscan folder before any result arrives.
        FBBatchReceiver r = new FBBatchReceiver();
        for (String n : new String[] {"c1", "c2"}) {
            r.onReceive(main, new Intent().putExtra("MDSCAN_BATCH_FILENAME",
                    writeJpeg(new File(dir, n + ".jpg"), Color.WHITE).getPath()));
        }
        File batch = new File(Preferences.getMdscanDir(main) + "/batch.dat");
        assertTrue(batch.exists());
        // A result flagged MDSCAN_BATCH imports both recorded files into one Document and removes
        // batch.dat.
        shadowOf(main).receiveResult(req, Activity.RESULT_OK, new Intent().putExtra("MDSCAN_BATCH", true));
        assertEquals(2, Document.getInstance().getPageCount());
        assertFalse(batch.exists());
        assertEquals(PagesListActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Starts page capture through the system camera app, the in-app Camera2Activity or the host's
 * scanner, then turns the returned images into a new document, an added page or a replaced page.
 * startCamera or startCameraFromFragment build and launch a request under
 * AppConfig.requestCodeCamera, and the host hands the results to processResult or
 * processScanResult. Every field is static and shared. buildCameraIntent sets the batch flag and
 * the camera kind and resets the shot count before launch. processResult then marks a pending
 * shot, and sendPendingImageCapture stores that shot and reopens the system camera. Only batchMode
 * is kept by saveState and restoreState.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;
import com.calroren.mycamera2.Camera2Activity;

import java.io.File;
import java.util.List;

import permissions.PermissionChecker;


/**
 * Has no instance state: every field is static and shared by all callers in the process.
 */
public abstract class CameraUtils {
    /**
     * Set by buildCameraIntent, both dispatch methods, setBatchMode and restoreState. Both result
     * handlers read it to choose between batch handling and single-shot handling.
     */
    private static boolean batchMode = false;
    /**
     * True when the last intent built by buildCameraIntent targets the system camera app. In batch
     * mode it decides whether an OK result schedules another shot or is treated as an in-app
     * camera batch.
     */
    private static boolean systemCamera;

    /**
     * Counts the shots that sendPendingImageCapture handed to BatchController since the last
     * buildCameraIntent, which resets it to 0. A cancelled system-camera batch opens the pages
     * list only when this count is above 0.
     */
    private static int capturedCount = 0;
    /**
     * Set only for an OK system-camera batch result. It is cleared at the start of both result
     * handlers and consumed by sendPendingImageCapture, so each OK result leads to at most one
     * relaunch.
     */
    private static boolean pendingCapture = false;
    /**
     * Receives the docTitle passed with the last OK system-camera batch result.
     */
    private static String pendingName = null;


    // returns true if handled
    static boolean processResult(Activity activity, int requestCode, int resultCode, Intent intent, CaptureMode captureMode, String docTitle, PageLayout pageLayout) {
        // Clearing the flag first drops any shot scheduled by an earlier result that
        // sendPendingImageCapture has not yet taken. This happens even for results carrying
        // another request code.
        pendingCapture = false;

        Log.d("MDScan", "CameraUtils:processResult: enter");

        // Results with any other request code return false, so the caller can offer them to
        // another handler such as processScanResult.
        if (requestCode != AppConfig.requestCodeCamera) {
            return false;
        }

        // a batch of shots is listed in batch.dat, separated by ';'
        if (intent != null && intent.getBooleanExtra("MDSCAN_BATCH", false)) {
            File file = new File(Preferences.getMdscanDir(activity) + "/batch.dat");
            String content;
            if (file.exists()) {
                content = Utils.readStringFromFile(file.getPath());
            } else {
                content = "";
            }
            // A missing or empty batch.dat falls through to return false, so a batch result with
            // no listed shots counts as not handled.
            if (content != null && content.length() != 0) {
                String[] paths = content.split(";");
                for (int i = 0; i < paths.length; i++) {
                    if (i == 0) {
                        Document.createDocument(activity, paths[i], true, docTitle, pageLayout);
                    } else {
                        Document.getInstance().savePage(activity, paths[i], true);
                    }
                }
                // Deleting the list after import keeps the next batch result from adding these
                // shots again.
                file.delete();
                Intent intent1 = new Intent(activity, PagesListActivity.class);
                intent1.putExtra(PagesListFragment.dontAskProcessExtra, true);
                // CLEAR_TOP finishes any activities above an existing PagesListActivity in the
                // task and brings that one forward, instead of stacking a second copy.
                intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent1);
                return true;
            }
            return false;
        }

        // No image is imported on this path; pages come from sendPendingImageCapture or
        // BatchController. An OK system-camera result schedules the next shot. A cancelled
        // system-camera result ends the batch, and the list opens only if the document has pages
        // and at least one shot was counted. Any in-app camera result opens the list when the
        // document has pages and BatchController reports a batch.
        if (batchMode) {
            if (systemCamera && resultCode == Activity.RESULT_OK) {
                // the next shot is requested by sendPendingImageCapture
                pendingCapture = true;
                pendingName = docTitle;
            } else if (systemCamera && resultCode != Activity.RESULT_OK) {
                if (Document.getInstance().getPageCount() > 0 && capturedCount > 0) {
                    Intent intent1 = new Intent(activity, PagesListActivity.class);
                    // The don't-ask extra is added only when batch spy mode is off. In spy mode
                    // the pages list opens without it.
                    if (!Preferences.isBatchSpyMode(activity)) {
                        intent1.putExtra(PagesListFragment.dontAskProcessExtra, true);
                    }
                    intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent1);
                }
            } else if (Document.getInstance().getPageCount() > 0 && BatchController.getBatchCount() > 0) {
                Intent intent1 = new Intent(activity, PagesListActivity.class);
                if (!Preferences.isBatchSpyMode(activity)) {
                    intent1.putExtra(PagesListFragment.dontAskProcessExtra, true);
                }
                intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent1);
            }
            return true;
        }

        // buildCameraIntent deletes this fixed "shot" file before launching, so its presence here
        // means the camera wrote a new image. A missing file records ERROR_FILE instead.
        String filePath = Utils.tmpImageFile(activity, "shot");
        if (new File(filePath).exists()) {
            switch (captureMode) {
                case NEW_DOC:
                    Document.createDocument(activity, filePath, true, docTitle, pageLayout);
                    break;
                case NEW_PAGE:
                    Document.getInstance().savePage(activity, filePath, true);
                    break;
                case REPLACE_PAGE:
                    Document.getInstance().updatePage(activity, filePath, true);
                    break;
            }
        } else {
            AppConfig.lastError = AppConfig.ErrorCode.ERROR_FILE;
        }
        // Runs on both branches, so the ERROR_FILE set above is shown to the user through the same
        // call.
        AppConfig.showLastError(activity);
        return true;
    }

    // returns true if handled
    static boolean processScanResult(Activity activity, int requestCode, int resultCode, Intent intent, CaptureMode captureMode, String docTitle, PageLayout pageLayout) {
        // Handles results from the document scanner in the same way processResult handles camera
        // results, but reads the page images from a GmsDocumentScanningResult.
        pendingCapture = false;

        Log.d("MDScan", "CameraUtils:processResult: enter");

        // Only results under request code 13119 are taken; everything else returns false.
        if (requestCode != 13119) {
            return false;
        }

        GmsDocumentScanningResult scanningResult = GmsDocumentScanningResult.fromActivityResultIntent(intent);
        // A missing result or one with no pages is still reported as handled, and the document is
        // left unchanged.
        if (scanningResult == null || scanningResult.getPages().isEmpty()) {
            return true;
        }

        if (batchMode) {
            // pos counts imported pages, not scanner pages, so skipped files leave no gap. With
            // pages [missing, p1, p2], p1 creates the document at pos 0 and p2 is appended at pos
            // 1.
            int pos = 0;
            int posMax = scanningResult.getPages().size();

            for (int iPage = 0; iPage < posMax; iPage++) {
                String filePath = scanningResult.getPages().get(iPage).getImageUri().getPath();
                File file = new File(filePath);
                if (!file.exists() || !file.exists()) {
                    continue;
                }

                if (pos == 0) {
                    Document.createDocument(activity, filePath, true, docTitle, pageLayout);
                } else {
                    Document.getInstance().savePage(activity, filePath, true);
                }

                // apply preset
                if (Preferences.getGoogleScannerMode(activity) == 3 && Preferences.getBatchPreset(activity) > 0) {
                    ScanPage page = Document.getInstance().getPage(pos);

                    page.setSize(Preferences.getBatchPreset(activity), 0);
                    page.savePageData();
                }


                pos++;
            }

            // The picker callback runs after all pages are imported and before the pages list is
            // opened.
            if (activity instanceof UriUtils.PickerCallback) {
                ((UriUtils.PickerCallback) activity).onPickerOpened();
            }

            if (Document.getInstance().getPageCount() > 0) {
                Intent intent1 = new Intent(activity, PagesListActivity.class);
                if (!Preferences.isBatchSpyMode(activity)) {
                    intent1.putExtra(PagesListFragment.dontAskProcessExtra, true);
                }
                intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent1);
            }
        } else {
            // Outside batch mode only the first scanned page is used. If its file is missing,
            // nothing changes and no error is set.
            String filePath = scanningResult.getPages().get(0).getImageUri().getPath();

            if (new File(filePath).exists()) {
                switch (captureMode) {
                    case NEW_DOC:
                        Document.createDocument(activity, filePath, true, docTitle, pageLayout);
                        break;
                    case NEW_PAGE:
                        Document.getInstance().savePage(activity, filePath, true);
                        break;
                    case REPLACE_PAGE:
                        Document.getInstance().updatePage(activity, filePath, true);
                        break;
                }
            }
        }
        return true;
    }

    public static boolean isBatchMode() {
        return batchMode;
    }

    /**
     * When Preferences.isUnsupported is true, the last location is requested before the camera
     * starts. The scanner API goes to the host's startScan. For other APIs a null intent means
     * buildCameraIntent has already shown a toast.
     */
    static void startCamera(Activity activity, boolean fBatchMode) {
        Log.d("Camera", "1");
        if (Preferences.isUnsupported(activity)) {
            LocationTracker.getInstance().requestLastLocation(activity);
        }

        if (Preferences.getCameraApi(activity) == Preferences.CameraApi.CAMERA_SCANNER) {
            dispatchCameraActivity(activity, fBatchMode);
            return;
        }

        Intent intent = buildCameraIntent(activity, fBatchMode);
        if (intent == null) {
            return;
        }
        FileUtils.startActivityForResult(activity, intent, AppConfig.requestCodeCamera);
    }

    /**
     * Same routing as startCamera, but without the location request. The result is delivered to
     * the fragment under AppConfig.requestCodeCamera.
     */
    static void startCameraFromFragment(Fragment fragment, boolean fBatchMode) {
        Log.d("Camera", "2");
        if (Preferences.getCameraApi(fragment.getContext()) == Preferences.CameraApi.CAMERA_SCANNER) {
            dispatchCameraFragment(fragment, fBatchMode);
            return;
        }

        Intent intent = buildCameraIntent(fragment.getActivity(), fBatchMode);
        if (intent == null) {
            return;
        }

        FileUtils.startFragmentForResult(fragment, intent, AppConfig.requestCodeCamera);
    }

    public static void setBatchMode(boolean fBatchMode) {
        batchMode = fBatchMode;
    }

    /**
     * Spinner positions 0..2 map to stored modes 1..3, so a stored 1 selects "Full". The stored
     * mode must lie in 1..3 for the selection to match. The preferences change only when OK is
     * pressed.
     */
    public static void showCameraSettings(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Scanner camera settings");
        LayoutInflater inflater = activity.getLayoutInflater();
        final View view = inflater.inflate(R.layout.google_scanner_settings, null);
        builder.setView(view);

        String[] mStringArray = new String[3];
        mStringArray[0] = "Full";
        mStringArray[1] = "Base + filter";
        mStringArray[2] = "Base";

        final Spinner modeSpinner = view.findViewById(R.id.mode_spinner);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, mStringArray);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        modeSpinner.setAdapter(arrayAdapter);
        modeSpinner.setSelection(Preferences.getGoogleScannerMode(activity) - 1);


        final CheckBox selArea = view.findViewById(R.id.sel_area);
        selArea.setChecked(Preferences.isScannerShowSelArea(activity));


        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Preferences.setGoogleScannerMode(activity, modeSpinner.getSelectedItemPosition() + 1);
                Preferences.setScannerShowSelArea(activity, selArea.isChecked());
            }
        });

        builder.show();
    }


    /**
     * In both result handlers, NEW_DOC creates a document from the image, NEW_PAGE appends it
     * through savePage, and REPLACE_PAGE passes it to updatePage.
     */
    public enum CaptureMode {NEW_DOC, NEW_PAGE, REPLACE_PAGE}

    /**
     * An empty checker gives false, not true. With two permissions where one is denied, the loop
     * also ends with false.
     */
    public static boolean hasAllPermissions(Context context) {
        PermissionChecker pc = new PermissionChecker(context);

        boolean fGranted = pc.getCount() != 0;
        for (int i = 0; i < pc.getCount(); i++) {
            if (!pc.isGranted(i)) {
                fGranted = false;
            }
        }

        return fGranted;
    }

    /**
     * True when some camera offers more than the LEGACY level of the camera2 API.
     */
    static boolean isApiSupported(Context context) {
        try {
            android.hardware.camera2.CameraManager manager =
                    (android.hardware.camera2.CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            for (String id : manager.getCameraIdList()) {
                Integer level = manager.getCameraCharacteristics(id).get(
                        android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                // Any non-null level other than LEGACY counts, and the first such camera ends the
                // search.
                if (level != null && level != android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)
                    return true;
            }
        } catch (Exception e) {
            // no camera service: the camera2 API is not offered
        }
        return false;
    }

    /**
     * Checks FEATURE_CAMERA_ANY first, then the front and back features. A query that throws
     * counts as absent and the next one is still tried.
     */
    static boolean hasCamera(Activity activity) {
        boolean any = false;
        try {
            any = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        } catch (Exception | NoSuchMethodError e) {
        }
        if (any) return true;

        boolean front = false;
        try {
            front = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        } catch (Exception | NoSuchMethodError e) {
        }

        boolean back = false;
        try {
            back = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        } catch (Exception | NoSuchMethodError e) {
        }

        return front || back;
    }

    /**
     * A missing key gives false. systemCamera, capturedCount and the pending fields are not
     * restored and keep their current values.
     */
    public static void restoreState(Bundle savedInstanceState) {
        batchMode = savedInstanceState.getBoolean("BATCH_MODE", false);
    }

    /**
     * Does nothing unless processResult marked a pending shot. Handler() binds to the calling
     * thread's Looper, so it must be called on a thread with one, normally the main thread, where
     * the camera is then relaunched.
     */
    public static void sendPendingImageCapture(final Activity activity) {
        if (!pendingCapture) {
            return;
        }
        pendingCapture = false;

        String filePath = Utils.tmpImageFile(activity, "shot");
        File file = new File(filePath);

        if (file.exists()) {
            BatchController.addPage(activity, filePath);
            capturedCount++;
        }

        // The file is deleted whether or not it existed, so BatchController.addPage must be done
        // with it when it returns. The next capture then writes to the same now-empty path.
        file.delete();

        // The URI is built from the same temp file, so every shot of the batch lands at one path
        // and is picked up by the next call here.
        final Uri uri = FileUtils.getUriForFile(activity, file);

        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // As in buildCameraIntent, each package whose activity can handle the capture
                // intent is granted read and write access to the output URI.
                List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    activity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                FileUtils.startActivityForResult(activity, intent, AppConfig.requestCodeCamera);
            }
        };

        new Thread() {
            public void run() {
                try {
                    // The new capture is posted to the handler 2000 ms after this call. An
                    // interrupt only shortens the wait; the message is still sent.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    /**
     * Writes the same "BATCH_MODE" key that restoreState reads.
     */
    public static void saveState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean("BATCH_MODE", batchMode);
    }


    /**
     * Sets batchMode and systemCamera and resets capturedCount even when it then returns null. It
     * returns null, after a toast, when no camera is found or the temp file cannot be prepared.
     */
    private static Intent buildCameraIntent(Activity activity, boolean fBatchMode) {
        batchMode = fBatchMode;
        systemCamera = Preferences.getCameraApi(activity) == Preferences.CameraApi.CAMERA_SYSTEM;

        capturedCount = 0;

        if (!hasCamera(activity)) {
            Toast.makeText(activity, activity.getString(R.string.cantcamera), Toast.LENGTH_LONG).show();
            return null;
        }

        File file;
        try {
            String filename = "shot";
            String filePath = Utils.tmpImageFile(activity, filename);
            file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }

        } catch (Exception e) {
            Toast.makeText(activity, activity.getString(R.string.cantsdcard), Toast.LENGTH_LONG).show();
            return null;
        }

        Intent intent;

        // The system camera writes to a URI from FileUtils.getUriForFile. The MDSCAN_BATCH or
        // MDSCAN extra marks which kind of request was made.
        if (Preferences.getCameraApi(activity) == Preferences.CameraApi.CAMERA_SYSTEM) {
            Uri uriDataFile = FileUtils.getUriForFile(activity, new File(file.getPath()));
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uriDataFile);
            if (fBatchMode) {
                intent.putExtra("MDSCAN_BATCH", true);
            } else {
                intent.putExtra("MDSCAN", true);
            }

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                activity.grantUriPermission(packageName, uriDataFile, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } else {

            // The old-camera preference, API1/API2 and the CameraX choice all open the app's own
            // Camera2Activity (its engine runs on android.hardware.Camera). The same maximum size
            // is used for both axes.
            if (Preferences.isUseOldCamera(activity)) {
                // This branch passes the orientation and the batch flag and output path, but no
                // maximum size.
                intent = new Intent(activity, Camera2Activity.class);
                intent.putExtra("Portrait", Utils.isPortrait(activity));
                intent.putExtra(Camera2Activity.EXTRA_BATCH_MODE, fBatchMode);
                intent.putExtra(Camera2Activity.EXTRA_OUTPUT_PATH, Utils.tmpImageFile(activity, "shot"));
            } else if (Preferences.getCameraApi(activity) == Preferences.CameraApi.CAMERA_API1 || Preferences.getCameraApi(activity) == Preferences.CameraApi.CAMERA_API2) {
                // Here the keys are string literals, while the other branches use Camera2Activity
                // constants. Camera2Activity must read these exact names for the values to arrive.
                intent = new Intent(activity, Camera2Activity.class);
                intent.putExtra("BATCH_MODE", fBatchMode);
                intent.putExtra("OUTPUT_PATH", Utils.tmpImageFile(activity, "shot"));
                int maxRes = Preferences.getImageSize(activity);
                intent.putExtra("MAX_RES_X", maxRes);
                intent.putExtra("MAX_RES_Y", maxRes);
            } else {
                intent = new Intent(activity, Camera2Activity.class);
                intent.putExtra(Camera2Activity.EXTRA_BATCH_MODE, fBatchMode);
                String filePath = Utils.tmpImageFile(activity, "shot");
                intent.putExtra(Camera2Activity.EXTRA_OUTPUT_PATH, filePath);
                int maxRes = Preferences.getImageSize(activity);
                intent.putExtra(Camera2Activity.EXTRA_MAX_RES_X, maxRes);
                intent.putExtra(Camera2Activity.EXTRA_MAX_RES_Y, maxRes);
            }

        }
        return intent;
    }

    /**
     * Sets only batchMode; systemCamera and capturedCount keep their values. An activity that is
     * neither a BaseScanActivity nor a ToolbarActivity starts nothing.
     */
    private static void dispatchCameraActivity(Activity activity, boolean fBatchMode) {
        batchMode = fBatchMode;
        if (activity instanceof BaseScanActivity) {
            ((BaseScanActivity) activity).startScan(fBatchMode);
        } else if (activity instanceof ToolbarActivity) {
            ((ToolbarActivity) activity).startScan(fBatchMode);
        }
    }

    /**
     * Fragment counterpart of dispatchCameraActivity: only CameraFragment and BaseListFragment
     * hosts start a scan.
     */
    private static void dispatchCameraFragment(Fragment fragment, boolean fBatchMode) {
        batchMode = fBatchMode;
        if (fragment instanceof CameraFragment) {
            ((CameraFragment) fragment).startScan(fBatchMode);
        } else if (fragment instanceof BaseListFragment) {
            ((BaseListFragment) fragment).startScan(fBatchMode);
        }
    }


}

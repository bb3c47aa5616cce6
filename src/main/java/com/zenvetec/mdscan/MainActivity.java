/*
 * Activity that builds the main buttons, sends button and menu clicks through onMenuItemSelected,
 * and turns shared or opened files into deferred import actions that wait for storage permissions.
 * Camera, picker, export, backup, licence and settings results all arrive in onActivityResult,
 * including those forwarded by onScanResult, and are offered to handlers in a fixed order until
 * one claims them. docTemplate holds the page layout chosen from the extra menu; it survives
 * recreation through the saved instance state and is passed into scan-result processing. After an
 * import or scan, preferences decide whether SelectAreaActivity, PageActivity or PagesListActivity
 * opens next.
 */
package com.zenvetec.mdscan;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.ComponentActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

/**
 * Clicks, image-processing callbacks, picker callbacks and LifecycleHelper scan results are all
 * delivered to this one activity.
 */
public class MainActivity extends BaseScanActivity
        implements View.OnClickListener, ImageProcessor.ProcessListener,
        UriUtils.PickerCallback, LifecycleHelper.Listener {

    /**
     * Page layout for the next new document, set by the extra-menu popup. It stays null until a
     * choice is made, and it is written to and read from instance state under the key
     * DOC_TEMPLATE.
     */
    private PageLayout docTemplate = null;

    /**
     * Title, message and button labels used only by showLicenseDialog.
     */
    private String licenseTitle = "Application not licensed";
    private String licenseMessage =
            "This application is not licensed. Please purchase it from Android Market.";
    private String buyButtonText = "Buy app";
    private String exitButtonText = "Exit";

    /**
     * Created in onCreate with this activity as its listener, and released in onDestroy.
     */
    LifecycleHelper helper;

    /**
     * Reads the launching intent once, from onCreate. A share of one stream, a view or edit of a
     * PDF, and a share of several streams each store a PermissionAction in
     * ContextMenuHelper.pendingAction and return. The import itself happens only inside that
     * action's onPermissionsGranted. Text-only shares and all other actions do nothing.
     */
    private void handleIncomingIntent() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action)) {
            if (extras == null) {
                return;
            }
            if (extras.containsKey(Intent.EXTRA_STREAM)) {
                try {
                    final Uri uri = extras.getParcelable(Intent.EXTRA_STREAM);
                    // A shared PDF is opened with PdfExporter and then PagesListActivity is shown
                    // through onPickerOpened. Any other type goes to UriUtils.openUri and then to
                    // onPickFinished, which opens the crop screen.
                    if (type.equalsIgnoreCase("application/pdf")) {
                        // Both storage permissions are requested. The anchor view is btn_settings,
                        // so initViews must already have set the content view before this runs.
                        ContextMenuHelper.pendingAction = new ContextMenuHelper.PermissionAction(
                                this,
                                new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE},
                                6, findViewById(R.id.btn_settings), 2131886634) {
                            @Override
                            public void onFragmentReady(Fragment fragment) {
                            }
                            @Override
                            public void onPermissionsGranted(Activity activity) {
                                PdfExporter.openPdfUri(uri, MainActivity.this, true, "");
                                onPickerOpened();
                            }
                        };
                        return;
                    }
                    ContextMenuHelper.pendingAction = new ContextMenuHelper.PermissionAction(
                            this,
                            new String[] {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE},
                            6, findViewById(R.id.btn_settings), 2131886634) {
                        @Override
                        public void onFragmentReady(Fragment fragment) {
                        }
                        @Override
                        public void onPermissionsGranted(Activity activity) {
                            UriUtils.openUri(uri, MainActivity.this, true, "");
                            onPickFinished();
                        }
                    };
                    return;
                } catch (Exception e) {
                }
            } else if (extras.containsKey(Intent.EXTRA_TEXT)) {
                return;
            }
        }
        // Only a view or edit of a PDF with a known type is handled. Unlike the share path, the
        // granted action opens the file without moving to another screen afterwards. Other types
        // fall through to the multiple-share check, which does not match these actions, so nothing
        // happens.
        if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_EDIT.equals(action)) {
            if (type != null) {
                try {
                    final Uri uri = intent.getData();
                    if (type.equalsIgnoreCase("application/pdf")) {
                        ContextMenuHelper.pendingAction = new ContextMenuHelper.PermissionAction(
                                this,
                                new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE},
                                6, findViewById(R.id.btn_settings), 2131886634) {
                            @Override
                            public void onFragmentReady(Fragment fragment) {
                            }
                            @Override
                            public void onPermissionsGranted(Activity activity) {
                                PdfExporter.openPdfUri(uri, MainActivity.this, true, "");
                            }
                        };
                        return;
                    }
                } catch (Exception e) {
                }
            }
        }
        // Every stream in the list is passed to UriUtils.processUris in one call. A missing or
        // empty list leads to the text check, and the method does nothing more either way.
        if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            final ArrayList<Parcelable> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (uris != null && uris.size() > 0) {
                try {
                    ContextMenuHelper.pendingAction = new ContextMenuHelper.PermissionAction(
                            this,
                            new String[] {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE},
                            6, findViewById(R.id.btn_settings), 2131886634) {
                        @Override
                        public void onFragmentReady(Fragment fragment) {
                        }
                        @Override
                        public void onPermissionsGranted(Activity activity) {
                            UriUtils.processUris(MainActivity.this, uris, true, "");
                        }
                    };
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            if (extras != null) {
                if (extras.containsKey(Intent.EXTRA_TEXT)) {
                    return;
                }
            }
        }
    }

    /**
     * The activation dialog is anchored to btn_ad, the button whose click leads here.
     */
    private void showHint() {
        ActivationCodes.showActivationDialog(this, findViewById(R.id.btn_ad));
    }

    @Override
    public void onBatchDone(ImageProcessor.ProcessState state) {
        // A finished batch opens the pages list first, and only then clears AppConfig's tasks.
        startActivity(new Intent(this, PagesListActivity.class));
        AppConfig.clearTasks();
    }

    @Override
    public void onSingleDone(ImageProcessor.ProcessState state) {
    }

    @Override
    public void onPickFinished() {
        // With auto-select on, a bounds-calculation task starts first. The crop screen opens in
        // both cases.
        if (Preferences.isAutoselect(this)) {
            AppConfig.startExportTask(this, ImageProcessor.ProcessType.PROCESS_CALCBOUNDS, false, false);
        }
        Intent intent = new Intent(this, SelectAreaActivity.class);
        startActivity(intent);
    }

    @Override
    public void onPickerOpened() {
        // The extra tells the pages list not to ask about processing. FLAG_ACTIVITY_CLEAR_TOP
        // reuses a PagesListActivity already in the task and closes the activities above it.
        Intent intent = new Intent(this, PagesListActivity.class);
        intent.putExtra(PagesListFragment.dontAskProcessExtra, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected String getHelpTopic() {
        return "index.html";
    }

    @Override
    protected Intent getBackIntent() {
        return null;
    }

    /**
     * The layout depends on whether the tablet layout is in use. This method runs again after an
     * activation result, so every listener is attached to the freshly inflated views. btn_ad may
     * be missing from a layout, which is why every use of it is null-checked.
     */
    protected void initViews() {
        if (isTabletLayout()) {
            setContentView(2131492919);
        } else {
            setContentView(2131492918);
        }

        findViewById(R.id.btn_settings).setOnClickListener(this);
        findViewById(R.id.btn_extra_menu).setOnClickListener(this);
        findViewById(R.id.btn_add).setOnClickListener(this);
        // btn_ad is made clickable when an expected licence is set, or when the payment type is
        // neither NO_PAYMENT nor PROMOCODE_PAYMENT. For example, PROMOCODE_PAYMENT with no
        // expected licence hides the button.
        if ((FeatureGate.expectedLicense != null ||
                (FeatureGate.paymentType != FeatureGate.PaymentType.NO_PAYMENT &&
                        FeatureGate.paymentType != FeatureGate.PaymentType.PROMOCODE_PAYMENT)) &&
                findViewById(R.id.btn_ad) != null) {
            findViewById(R.id.btn_ad).setOnClickListener(this);
        } else {
            // Hide the ad view if it exists
            if (findViewById(R.id.btn_ad) != null) {
                findViewById(R.id.btn_ad).setVisibility(View.GONE);
            }
        }
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // A tap opens the new-document menu, anchored at btn_add rather than at the fab.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContextMenuHelper.showNewDocumentMenu(MainActivity.this, findViewById(R.id.btn_add));
            }
        });
        // A long press opens the camera only when the CAMERA_SCANNER API is selected. Returning
        // false leaves the long press unconsumed.
        fab.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (Preferences.getCameraApi(MainActivity.this) == Preferences.CameraApi.CAMERA_SCANNER)
                    CameraUtils.startCamera(MainActivity.this, false);
                return false;
            }
        });
    }

    /**
     * Gives onBackPressed a way to reach the default back handling without going through this
     * class's override again.
     */
    public void superBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void showLicenseDialog() {
        // The dialog cannot be cancelled, so only its two buttons close it, and both finish the
        // activity. The positive button first opens the store listing built from this app's
        // package name.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(licenseTitle);
        alert.setMessage(licenseMessage);
        alert.setCancelable(false);

        alert.setPositiveButton(buyButtonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://market.android.com/details?id=" + getPackageName()));
                startActivity(marketIntent);
                finish();
            }
        });
        alert.setNegativeButton(exitButtonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                finish();
            }
        });
        alert.show();
    }

    /**
     * Finishes the activity, runs pending finalizers and then ends the whole process with status
     * 0. No code after a call to exitApp runs.
     */
    public void exitApp() {
        finish();
        Runtime.getRuntime().runFinalization();
        System.exit(0);
    }

    @Override
    public void onScanResult(ComponentActivity activity,
                                        int requestCode, int resultCode, Intent data) {
        // Scan results from LifecycleHelper go through the same dispatch as ordinary activity
        // results.
        onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Order matters here. Each handler returns true when it claims the result, and the first claim
     * ends dispatch. The sign-in, OCR, settings, activation and export handlers run whatever the
     * result code is. The others run only on RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("MDScan", "onActivityResult");
        ActivityHooks2.onActivityResultHook(requestCode, resultCode, data);

        // Sign-in is checked first, so no later handler ever sees REQUEST_SIGN_IN.
        if (requestCode == AppConfig.REQUEST_SIGN_IN) {
            DriveBackup.onActivityResult(this,  requestCode,  resultCode,  data);
            return;
        }

        // A PDF import is handled only on success. A cancelled import falls through to the later
        // handlers.
        if (resultCode == Activity.RESULT_OK && requestCode == AppConfig.importPdfRequest) {
            PdfExporter.handleActivityResult(this, requestCode,  resultCode,  data, true, "");
            return;
        }

        if (OcrLanguageManager.handleActivityResult(this, requestCode, resultCode, data)){
            return;
        }

        if (SettingsActivityX.handleActivityResult(this, requestCode, resultCode, data)) {
            return;
        }

        if (ArchiveExporter.handleActivityResult(this, requestCode, resultCode, data)) {
            return;
        }

        // first check for camera result
        if (resultCode != Activity.RESULT_OK) {
            // In batch mode a non-OK result is still offered to CameraUtils.processResult, with a
            // null template instead of docTemplate.
            if (CameraUtils.isBatchMode()) {
                if (CameraUtils.processResult(this, requestCode, resultCode,
                        data, CameraUtils.CaptureMode.NEW_DOC, "", null)) {
                    return;
                }
            }
        }

        // processScanResult is called only once RESULT_OK has been confirmed. If it claims the
        // result while batch mode is on, or while the current page is null, dispatch does not stop
        // here and continues to processResult below.
        if (resultCode == Activity.RESULT_OK
                && CameraUtils.processScanResult(this, requestCode, resultCode,
                        data, CameraUtils.CaptureMode.NEW_DOC, "", docTemplate)
                && !CameraUtils.isBatchMode()
                && Document.getInstance().getPage(Document.getCurrentPage()) != null) {
            // Preferences choose between the crop screen and a direct page view. UI layout 0 opens
            // PageActivity, any other value opens PagesListActivity, and layout 1 also asks the
            // list to start expanded.
            if (Preferences.isScannerShowSelArea(this)) {
                startActivity(new Intent(this, SelectAreaActivity.class));
            } else {
                Intent nextActivity = new Intent(MainActivity.this,
                        Preferences.getUiLayout(this) == 0 ? PageActivity.class : PagesListActivity.class);
                nextActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (Preferences.getUiLayout(this) == 1) {
                    nextActivity.putExtra("start_expanded", true);
                }
                startActivity(nextActivity);
            }
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            if (CameraUtils.processResult(this, requestCode, resultCode,
                    data, CameraUtils.CaptureMode.NEW_DOC, "", docTemplate)) {

                // In batch mode a claimed result ends dispatch without opening any screen.
                if (!CameraUtils.isBatchMode()) {
                    ScanPage page = Document.getInstance().getPage(Document.getCurrentPage());
                    // When the page image yields valid MakerNoteInfo, cropping is skipped and the
                    // page view opens as above. Otherwise the crop screen opens, after a
                    // bounds-calculation task is started if auto-select is on.
                    if (page != null && (new MakerNoteInfo(page.getPageImagePath())).isValid()) {

                        Intent nextActivity = new Intent(MainActivity.this,
                                Preferences.getUiLayout(MainActivity.this) == 0 ?
                                        PageActivity.class : PagesListActivity.class);
                        nextActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        if (Preferences.getUiLayout(MainActivity.this) == 1) {
                            nextActivity.putExtra("start_expanded", true);
                        }
                        startActivity(nextActivity);
                        return;
                    }

                    if (Preferences.isAutoselect(MainActivity.this)) {
                        AppConfig.startExportTask(MainActivity.this, ImageProcessor.ProcessType.PROCESS_CALCBOUNDS, false, false);
                    }

                    Intent cropIntent = new Intent(this, SelectAreaActivity.class);
                    startActivity(cropIntent);
                }
                return;
            }
        }

        if (resultCode == Activity.RESULT_OK) {
            // Picker results are offered to UriUtils only on success.
            if (UriUtils.handleResult(this, requestCode,
                    resultCode, data, true, "")) {
                return;
            }
        }

        // A claimed activation result saves the licence and reads it again; views are rebuilt
        // afterwards so that they show the new licence state.
        if (ActivationCodes.handleActivityResult(this, requestCode,
                resultCode, data)) {
            new LicenseChecker().saveLicenseFile(MainActivity.this);
            FeatureGate.refreshLicense(this);
            initViews();
            return;
        }

        // Backup results count only on success. DriveUploader below is offered the result whatever
        // its code.
        if (resultCode == Activity.RESULT_OK) {
            if (BackupManager2.handleActivityResult(this, requestCode,
                    resultCode, data)) {
                return;
            }
        }

        if (DriveUploader.onActivityResult(this, requestCode, resultCode,
                data)) {
            return;
        }

        // Results that no handler claims reach the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back leaves the screen only when the exit hook allows it, through superBackPressed.
     */
    @Override
    public void onBackPressed() {
        // onExit runs on every back press, even when shouldFinish then keeps the activity open.
        ActivityHooks.onExit(this);
        if (ActivityHooks2.shouldFinish(this)) superBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Button clicks reuse the menu dispatch by view ID, so a button and a menu item with the
        // same ID behave the same way.
        onMenuItemSelected(v.getId());
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AppConfig is initialized before the views are built and before any intent handling.
        AppConfig.initialize(this);
        initViews();
        StartupHelper.prepare();

        // Runs after initViews because the deferred actions it creates look up btn_settings.
        handleIncomingIntent();

        OcrLanguageManager.refreshInstalled(this);

        // helper exists from this point on, and onDestroy releases it.
        helper = new LifecycleHelper(this, this);
        ActivityHooks2.onCreateHook(this, savedInstanceState);

        // Old-project conversion runs while the preference reports that old projects have not yet
        // been checked.
        if (!Preferences.isOldProjectsChecked(this)) {
            MdsFile.convertOldProjects(this);
        }

        CleanMasterWarning.showCleanMasterWarning(this);

        ActivityHelper.attach(this);

        NoOpHelper.doNothing(this);

        // Cached shots are cleared only on a fresh launch, never on recreation after a configuration
        // change.
        if (savedInstanceState == null && isTaskRoot()) {
            Document.clearCacheFiles(this);
        }

        // This runs only without scoped storage. The backup worker is then scheduled or
        // cancelled to match the backup-disabled setting.
        if (!DocumentTreeAccessKt.isScopedStorageAvailable()) {
            BackupManager2.checkPendingBackup(this);
            if (!Preferences.isNoBackup(getApplicationContext())) {
                BackupWorker.schedule(this);
            } else {
                BackupWorker.cancel(this);
            }
        }

        Preferences.initCameraApi(this);
        // The help screen appears on first run only, and not again when the activity is
        // recreated.
        if (Preferences.isFirstRun(this) && savedInstanceState == null) {
            Utils.help(this, getHelpTopic());
        }
        ActivityHooks.onEnter(this);

        Preferences.initAutosaveFolderName(this);
        AppConfig.applyThemeColor(this);
        Preferences.initOcrEngine(this);
        ConsentHelper.showConsent(this);

        // When the installed OCR packs changed, the download dialog shows if OCR is not ready. Otherwise
        // the rate dialog shows.
        if (OcrLanguageManager.isInstalledCountChanged(this)) {
            if (!OcrLanguageManager.isReady(
                    this)) {
                OcrLanguageManager.showDownloadDialog(this);
            } else {
                AppRater.showRateDialogIfNeeded(this);
            }
        } else {
            AppRater.showRateDialogIfNeeded(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true is what makes the inflated menu appear.
        inflateMenus(menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // helper is released before the destroy hook and before the superclass teardown.
        helper.release();
        ActivityHooks2.onDestroyHook(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // A new intent goes only to the hook; handleIncomingIntent is not called again here.
        ActivityHooks2.onNewIntentHook(this, intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items claimed by onMenuItemSelected stop here. A false result goes to the superclass,
        // including the IDs that perform an action and then break.
        if (onMenuItemSelected(item.getItemId())){
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // ContextMenuHelper, which holds pendingAction, gets the permission result first. Results
        // it does not claim go to the superclass.
        if (!ContextMenuHelper.handlePermissionResult(this, requestCode,
                permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reads back what onSaveInstanceState wrote, using the same DOC_TEMPLATE key. A missing
        // key leaves docTemplate null.
        CameraUtils.restoreState(savedInstanceState);
        docTemplate = (PageLayout) savedInstanceState.getSerializable("DOC_TEMPLATE");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityUtils.onResume(this);
        CameraUtils.sendPendingImageCapture(this);
        // Finishes a Dropbox share from the home menu that had to link the account first.
        DropboxShareHelper.completeAuth(this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // CameraUtils state and docTemplate are both put into the bundle before the superclass
        // saves its own state.
        CameraUtils.saveState(savedInstanceState);
        savedInstanceState.putSerializable("DOC_TEMPLATE", docTemplate);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * The installed OCR packs are scanned again only when OCR is ready and their count changed.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (OcrLanguageManager.isReady(this)) {
            if (OcrLanguageManager.isInstalledCountChanged(this)) {
                OcrLanguageManager.refreshInstalled(this);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void prepareMenu(Menu m) {

        // When the feature is disabled, PDF export is removed from the file submenu and rename
        // from the export submenu. Each lookup is null-checked because the menu may lack the item
        // or its submenu.
        if (Preferences.isFeatureDisabled(this)) {
            MenuItem mi = m.findItem(R.id.menu_file);
            if (mi != null) {
                Menu mg = mi.getSubMenu();
                if (mg != null) {
                    mg.removeItem(R.id.btn_export_pdf);
                }
            }

            mi = m.findItem(R.id.menu_export);
            if (mi != null) {
                Menu mg = mi.getSubMenu();
                if (mg != null) {
                    mg.removeItem(R.id.btn_rename);
                }
            }
        }

        // The debug item stays only where scoped storage is available.
        if (!DocumentTreeAccessKt.isScopedStorageAvailable()) {
            if (m.findItem(R.id.btn_debug) != null) {
                m.removeItem(R.id.btn_debug);
            }
        }

        if ((FeatureGate.paymentType !=
                FeatureGate.PaymentType.PROMOCODE_PAYMENT ||
                new LicenseChecker().isLicensed(this, 0)) &&
                m.findItem(R.id.btn_new) != null) {
            m.removeItem(R.id.btn_new);
        }

        // This second check removes btn_new even when the first one kept it, so the item never
        // remains after prepareMenu.
        if (m.findItem(R.id.btn_new) != null) {
            m.removeItem(R.id.btn_new);
        }
    }

    @Override
    public boolean onMenuItemSelected(int id) {
        // Cases that return true mark the ID as handled. btn_new, btn_ad, btn_debug and
        // btn_extra_menu do their work and then break to the final return false.
        switch (id) {
            case R.id.menu_page:
                CameraUtils.startCamera(MainActivity.this, false);
                return true;
            case R.id.menu_doc:
                // the batch options dialog starts the batch, which opens the camera in batch mode
                new BatchOptionsDialog(MainActivity.this, "", false, false, null);
                return true;
            case R.id.btn_new:
                // The shared Document instance is dropped, and the held menu, if there is one, is
                // prepared again.
                Document.setInstance(null);
                if (menu != null) {
                    prepareMenu(menu);
                }
                break;
            case R.id.btn_add:
                ContextMenuHelper.showAddMenu(MainActivity.this, findViewById(R.id.btn_add));
                return true;
            case R.id.btn_ad:
                showHint();
                break;
            case R.id.btn_debug:
                MemoryManager.show(MainActivity.this);
                break;
            case R.id.btn_settings:
                ContextMenuHelper.showSettingsMenu(MainActivity.this, findViewById(R.id.btn_settings));
                return true;
            case R.id.btn_extra_menu:
                {
                    // The popup offers page sizes for a new document. Each choice stores a size in
                    // docTemplate and then opens the new-document menu at btn_extra_menu.
                    // btn_from_scratch does this only after confirmation, using the default size.
                    // The listener returns false for every item.
                    ContextMenuHelper.showPopup(MainActivity.this, findViewById(R.id.btn_extra_menu),
                            2131623940,
                            new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()) {
                                        case R.id.btn_from_scratch:
                                            ConfirmDialogs.confirm(MainActivity.this, null, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    docTemplate = PageSizes.getDefaultSize(MainActivity.this);
                                                    ContextMenuHelper.showNewDocumentMenu(MainActivity.this, findViewById(R.id.btn_extra_menu));
                                                }
                                            });
                                            break;
                                        case R.id.btn_use_gallery:
                                            docTemplate = PageSizes.getA7Size(MainActivity.this);
                                            ContextMenuHelper.showNewDocumentMenu(MainActivity.this, findViewById(R.id.btn_extra_menu));
                                            break;
                                        case R.id.btn_use_text:
                                            docTemplate = PageSizes.getCardSize(MainActivity.this);
                                            ContextMenuHelper.showNewDocumentMenu(MainActivity.this, findViewById(R.id.btn_extra_menu));
                                            break;
                                        case R.id.btn_use_pdf:
                                            docTemplate = PageSizes.getSmallFormatSize(MainActivity.this);
                                            ContextMenuHelper.showNewDocumentMenu(MainActivity.this, findViewById(R.id.btn_extra_menu));
                                            break;
                                        case R.id.btn_use_camera:
                                            docTemplate = PageSizes.getEnvelopeSize(MainActivity.this);
                                            ContextMenuHelper.showNewDocumentMenu(MainActivity.this, findViewById(R.id.btn_extra_menu));
                                            break;
                                    }
                                    return false;
                                }
                            });
                }
                break;
            case 2131296332:
                SettingsActivityX.launchSettings(this);
                return true;
            case R.id.btn_help:
                Utils.help(this, getHelpTopic());
                return true;
            case R.id.btn_email:
                Document.getInstance().sendPdf(MainActivity.this);
                return true;
            case R.id.btn_send:
                Document.getInstance().sharePages(MainActivity.this);
                return true;
            case R.id.btn_rename:
                ContextMenuHelper.renameFile(MainActivity.this, findViewById(R.id.btn_add));
                return true;
            case R.id.btn_move:
                ContextMenuHelper.moveFile(MainActivity.this, findViewById(R.id.btn_add));
                return true;
            case R.id.btn_copy:
                ContextMenuHelper.copyFile(MainActivity.this, findViewById(R.id.btn_add));
                return true;
            case R.id.btn_delete:
                ContextMenuHelper.deleteFile(MainActivity.this, findViewById(R.id.btn_add));
                return true;
            case R.id.btn_export_pdf:
                Document.getInstance().exportDocument(MainActivity.this);
                return true;
            case R.id.btn_export_jpeg:
                Document.getInstance().sharePages(MainActivity.this);
                return true;
            case R.id.btn_export_png:
                ContextMenuHelper.exportPng(MainActivity.this, findViewById(R.id.btn_add));
                return true;
            case R.id.btn_print:
                PdfExporter.printAll(MainActivity.this);
                return true;
            case R.id.btn_sendfax:
                Document.getInstance().sendPdf(MainActivity.this);
                return true;
            default:
                return false;
        }
        return false;
    }

    @Override
    public int getLayoutResId() {
        return 2131623961;
    }

    @Override
    public int getMenuLayout() {
        return 2131623962;
    }

    @Override
    public int getToolbarMenuLayout() {
        return 2131623960;
    }
}

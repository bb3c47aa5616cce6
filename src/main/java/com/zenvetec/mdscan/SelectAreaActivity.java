/*
 * Lets the user adjust the four corners of the current page's shot in a SelectAreaView, rotate it,
 * pick a filter preset and detect bounds, then starts processing. Corners are held in three
 * places: the page, the view, and the corners field. onPause and rotateArea copy the view's
 * corners into that field, onSaveInstanceState and onCreate carry it across recreation, and
 * loadPageImage lays it over the page's corners. mode flips between CALCULATE and RESET as bounds
 * are detected or reset, and refreshArea refreshes the menus so the bounds action shows the
 * matching icon. The OK action writes corners into one page, or two in book mode, starts an
 * AppConfig task and moves to the page view or list.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.ActionBar;

public class SelectAreaActivity extends BaseScanActivity implements ImageProcessor.ProcessListener, SelectAreaView.AreaChangeListener {
    private SelectAreaView areaView;
    /**
     * onCreate replaces this with a space plus the localized bw string. Because the field is
     * static, all instances share the value.
     */
    private static String bwSuffix = " (bw)";
    /**
     * True for the filter ids whose spinner labels get the bw suffix.
     */
    private static Boolean isBwItem(int menuId) {
        return switch (menuId) {
            case R.id.menu_filter_auto,
                 R.id.menu_filter_bw_complex,
                 R.id.menu_filter_bw,
                 R.id.menu_filter_bw_lores,
                 R.id.menu_filter_bw_sierra2 -> true;
            default -> false;
        };
    }

    /**
     * CALCULATE means the bounds action runs detection. RESET means it restores the page's default
     * corners.
     */
    public enum AreaMode {CALCULATE, RESET}

    AreaMode mode = AreaMode.CALCULATE;
    /**
     * Total rotation read back from the view after each turn. It is saved under Angle, and
     * loadPageImage reapplies it when it is non-zero.
     */
    int angle = 0;
    /**
     * Snapshot of the view's corners, null until the first pause, rotation or restore. When set,
     * loadPageImage uses it over the page's own corners.
     */
    Point[] corners = null;
    /**
     * Selects REPLACE_PAGE instead of NEW_PAGE for the next camera result. It is set by the two
     * add-page items and kept across recreation.
     */
    boolean replacePage = false;
    /**
     * Taken from the ALLOW_NEXT extra. When it is false, prepareMenu hides the next/previous
     * group.
     */
    boolean allowNext = false;

    @Override
    protected String getHelpTopic() {
        return "screen_area.html";
    }

    @Override
    public void onAreaModeChanged(AreaMode newMode) {
        // Only an actual change of mode refreshes the menus.
        if (newMode != mode) {
            mode = newMode;
            refreshArea();
        }
    }

    @Override
    protected Intent getBackIntent() {
        // CLEAR_TOP returns to an existing PagesListActivity in the task and closes the activities
        // above it, instead of stacking a new one.
        Intent intent = new Intent(this, PagesListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public int getLayoutResId() {
        return 2131623978;
    }

    @Override
    public void onScanResult(ComponentActivity activity, int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    protected void initViews() {
        // Both view options start from the stored preferences. The menu toggles below change the
        // view and the preference together.
        setContentView(R.layout.activity_area);

        areaView = findViewById(R.id.area_view);

        areaView.setAutoDetect(Preferences.isAutoselect(this));
        areaView.setShowCorners(Preferences.isMidCorners(this));
    }

    @Override
    public int getMenuLayout() {
        return 2131623979;
    }

    @Override
    public int getToolbarMenuLayout() {
        return 2131623977;
    }

    @Override
    public boolean onMenuItemSelected(int id) {
        switch (id) {
            case R.id.menu_auto_detect:
                // Each toggle flips the stored preference, not the view's state, and writes the
                // new value to both.
                boolean autoDetect = !Preferences.isAutoselect(this);
                areaView.setAutoDetect(autoDetect);
                Preferences.setAutoselect(this, autoDetect);
                refreshArea();
                return true;
            case R.id.menu_show_corners:
                boolean showCorners = !Preferences.isMidCorners(this);
                areaView.setShowCorners(showCorners);
                Preferences.setMidCorners(this, showCorners);
                refreshArea();
                return true;
            case R.id.menu_all_pages_book:
                // Book mode is kept only in the view and is not written to preferences.
                boolean isBook = !areaView.isBookMode();
                areaView.setBookMode(isBook);
                areaView.invalidate();
                refreshArea();
                return true;
            case R.id.menu_filter_listed:
                applyFilterAndReset();
                return true;
            case R.id.menu_rotate_left:
                rotateArea(-90);
                return true;
            case R.id.menu_rotate_right:
                rotateArea(90);
                return true;
            case R.id.menu_ok:
                // Any rotation is written into the shot before corners are transferred and
                // processing starts.
                saveRotatedBitmap();

                if (areaView.isBookMode()) {
                    // Book mode handles two pages: the current one and the one at pageIndex + 1.
                    // Both get the chosen filter, and the view's corners are written into each
                    // page. On the last page, which getPage would return again, the next one is
                    // added from the same shot.
                    ScanPage page = Document.getInstance().getPage(Document.getCurrentPage());
                    page.setSize(Preferences.getPreset(this), 2);
                    page.savePageData();

                    int current = Document.getCurrentPage();
                    if (current + 1 >= Document.getInstance().getPageCount()) {
                        // savePage makes the added page current.
                        Document.getInstance().savePage(this, page.getShotPath(), false);
                        // Setting current back keeps the first page current, so getCurrentPage() +
                        // 1 below is the page savePage just added.
                        Document.setCurrentPage(current);
                    }
                    ScanPage page2 = Document.getInstance().getPage(Document.getCurrentPage() + 1);
                    page2.setSize(Preferences.getPreset(this), 2);

                    areaView.transferCorners(page.getCorners());
                    areaView.setNextCorners(page2.getCorners());
                    // The import task starts only after both pages hold their corners.
                    AppConfig.startImportTask(this, true, 2, ImageProcessor.ProcessMode.BEST);

                    Intent intent = new Intent(this, PagesListActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    ScanPage page = Document.getInstance().getPage(Document.getCurrentPage());
                    // Single-page path: the corners go into the current page, then the export task
                    // runs with the spinner's preset.
                    areaView.transferCorners(page.getCorners());

                    AppConfig.startExportTask(this, ImageProcessor.toProcessType(Preferences.getPreset(this)), true, false);

                    // UI layout 0 goes to PageActivity. Any other layout goes to the page list,
                    // which for layout 1 opens collapsed via start_expanded.
                    Intent intent = new Intent(this, Preferences.getUiLayout(this) == 0 ? PageActivity.class : PagesListActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if (Preferences.getUiLayout(this) == 1)
                        intent.putExtra("start_expanded", true);
                    startActivity(intent);
                }
                return true;

            case R.id.menu_calc_bounds:
                if (mode == AreaMode.CALCULATE) {
                    // Bounds detection runs asynchronously. onSingleDone switches the mode to
                    // RESET when it finishes.
                    ImageProcessor processor = new ImageProcessor();

                    processor.startSingle(this, ImageProcessor.ProcessType.PROCESS_CALCBOUNDS, false, false);
                    processor.showProgress(this);
                } else {
                    // RESET path: the page's corners return to their defaults and detection
                    // becomes available again.
                    ScanPage page = Document.getInstance().getPage(Document.getCurrentPage());

                    page.resetCorners();
                    areaView.setCorners(page.getCorners());
                    areaView.invalidate();

                    mode = AreaMode.CALCULATE;
                    refreshArea();
                }
                return true;

            case R.id.menu_add_page:
                // onActivityResult reads this flag to choose the capture mode for the camera
                // result.
                replacePage = false;
                ContextMenuHelper.showAreaPopup(this, areaView);
                return true;

            case R.id.menu_add_page_camera:
                replacePage = true;
                ContextMenuHelper.showAreaPopup(this, areaView);
                return true;
        }
        return false;
    }

    @Override
    public void onBatchDone(ImageProcessor.ProcessState state) {
    }

    @Override
    public void onSingleDone(ImageProcessor.ProcessState state) {
        // Only a processed result updates the view. Any other state leaves mode and the AppConfig
        // tasks unchanged.
        if (state == ImageProcessor.ProcessState.STATE_PROCESSED) {
            ScanPage page = Document.getInstance().getPage(Document.getCurrentPage());
            // The detected corners are read back from the page into the view, and the bounds
            // action switches to reset.
            areaView.setCorners(page.getCorners());
            areaView.invalidate();

            mode = AreaMode.RESET;
            refreshArea();

            AppConfig.clearTasks();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera results are tried first, and only for RESULT_OK. When CameraUtils accepts the
        // result outside batch mode and a current page exists, the activity either reloads the
        // image for area selection or leaves for the page view. Everything else falls through to
        // the URI import below.
        if ((resultCode == Activity.RESULT_OK) &&
                CameraUtils.processResult(this, requestCode, resultCode, data, replacePage ? CameraUtils.CaptureMode.REPLACE_PAGE : CameraUtils.CaptureMode.NEW_PAGE, "", null) &&
                !CameraUtils.isBatchMode() && Document.getInstance().getPage(Document.getCurrentPage()) != null) {
            if (Preferences.isScannerShowSelArea(this)) {
                loadPageImage();
            } else {
                Intent intent = new Intent(this, Preferences.getUiLayout(this) == 0 ? PageActivity.class : PagesListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (Preferences.getUiLayout(this) == 1) intent.putExtra("start_expanded", true);
                startActivity(intent);
            }
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            // Imports go through UriUtils. In batch mode nothing on this screen is refreshed
            // afterwards.
            if (UriUtils.handleResult(this, requestCode, resultCode, data, false, "")) {

                if (CameraUtils.isBatchMode()) {
                    // Nothing to do.
                } else {
                    // The image has just been imported — refresh the bitmap
                    // shown in the selection area.
                    loadPageImage();

                    // Calculate bounds if the setting is on.
                    if (Preferences.isAutoselect(this)) {
                        ImageProcessor processor = new ImageProcessor();
                        processor.startSingle(this, ImageProcessor.ProcessType.PROCESS_CALCBOUNDS, false, false);
                        processor.showProgress(this);
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A configuration change only refreshes the menus; the image is not reloaded here.
        refreshArea();
    }

    protected void refreshArea() {
        // Only refreshes the menus. The mode icon and check marks themselves are set in
        // prepareMenu.
        refreshMenus();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before the spinner labels below are built, because they read bwSuffix.
        bwSuffix = " " + getString(R.string.bw);
        allowNext = getIntent().getBooleanExtra("ALLOW_NEXT", false);

        // Document state must be restored before the current page is looked up below.
        Document.restoreState(this, savedInstanceState);

        angle = 0;

        ScanPage page = Document.getInstance().getPage(Document.getCurrentPage());
        // After recreation, angle, corners and replacePage come from the bundle. A missing corner
        // key falls back to the page's own value: for example, an absent Corner2x gives
        // page.getCorners()[2].x.
        if (savedInstanceState != null && page != null) {
            angle = savedInstanceState.getInt("Angle", 0);

            corners = new Point[4];
            for (int i = 0; i < 4; i++) {
                corners[i] = new Point();
                corners[i].x = savedInstanceState.getInt("Corner" + Integer.toString(i) + "x", page.getCorners()[i].x);
                corners[i].y = savedInstanceState.getInt("Corner" + Integer.toString(i) + "y", page.getCorners()[i].y);
            }

            replacePage = savedInstanceState.getBoolean("ReplacePage", false);
        }

        initViews();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayOptions(30);

        View customNav = View.inflate(ab.getThemedContext(), R.layout.spinner_filter, null);
        Spinner spinner1 = customNav.findViewById(R.id.spinner_filter_item);

        CharSequence[] filterNames = getResources().getTextArray(R.array.filter_names_short);
        // Append the bw suffix to the labels of the filters that produce bw output.
        int[] filterIds = {
            R.id.menu_filter_gray, R.id.menu_filter_bw, R.id.menu_filter_bw_lores,
            R.id.menu_filter_gray, R.id.menu_filter_none, R.id.menu_filter_auto,
            R.id.menu_filter_color, R.id.menu_filter_bw_complex, R.id.menu_filter_bw_sierra2,
            R.id.menu_filter_bw_itt, R.id.menu_filter_sauvola
        };
        // Label i pairs with filterIds[i], so the loop expects an id for every label. For example,
        // label 1 pairs with menu_filter_bw and gets bwSuffix appended.
        for (int i = 0; i < filterNames.length; i++) {
            if (isBwItem(filterIds[i])) {
                filterNames[i] = filterNames[i] + bwSuffix;
            }
        }
        ArrayAdapter<CharSequence> adapter1 = new ArrayAdapter<>(this, R.layout.spinner_filter_item, android.R.id.text1, filterNames);
        adapter1.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner1.setAdapter(adapter1);
        // The spinner position is the preset index. The initial selection reads it, and each
        // choice writes it back for the OK action and the filter item to use.
        spinner1.setSelection(Preferences.getPreset(this));

        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                Preferences.setPreset(SelectAreaActivity.this, pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ab.setCustomView(customNav, new ActionBar.LayoutParams(5));

        // Without a Document or a current page, a memory error is shown and the activity finishes.
        // Otherwise mode starts as CALCULATE only while the page still has its default corners.
        if (Document.getInstance() == null) {
            AppConfig.lastError = AppConfig.ErrorCode.ERROR_MEMORY;
            AppConfig.showLastError(this);
            finish();
        } else if (page == null) {
            AppConfig.lastError = AppConfig.ErrorCode.ERROR_MEMORY;
            AppConfig.showLastError(this);
            finish();
        } else {
            mode = page.isDefaultCorners() ? AreaMode.CALCULATE : AreaMode.RESET;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        inflateMenus(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu handling is shared with onMenuItemSelected; unhandled ids go to the superclass.
        if (onMenuItemSelected(item.getItemId())) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The view's corners are captured on pause, with four points allocated on first use.
        // onResume's reload and onSaveInstanceState then keep the user's edits.
        if (corners == null) {
            corners = new Point[4];
            for (int i = 0; i < 4; i++) {
                corners[i] = new Point();
            }
        }

        areaView.transferCorners(corners);
        // The bitmap is detached while paused; onResume reloads it through refreshSelection.
        areaView.setImageBitmap(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // ContextMenuHelper handles the permission requests it recognises before the superclass
        // sees them.
        if (ContextMenuHelper.handlePermissionResult(this, requestCode, permissions, grantResults)) return;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshSelection();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Document.saveState(savedInstanceState);

        savedInstanceState.putInt("Angle", angle);

        // Corners are saved only after they have been captured. Otherwise onCreate falls back to
        // the page's corners for the missing keys.
        if (corners != null) {
            for (int i = 0; i < 4; i++) {
                savedInstanceState.putInt("Corner" + Integer.toString(i) + "x", corners[i].x);
                savedInstanceState.putInt("Corner" + Integer.toString(i) + "y", corners[i].y);
            }
        }

        savedInstanceState.putBoolean("ReplacePage", replacePage);

        super.onSaveInstanceState(savedInstanceState);
    }

    private void applyFilterAndReset() {
        ScanPage page = Document.getInstance().getPage(Document.getCurrentPage());
        // The current page is processed again with the chosen filter. Without a page nothing happens.
        if (page != null) {
            AppConfig.startExportTask(this, ImageProcessor.toProcessType(Preferences.getPreset(this)), true, false);
            loadPageImage();
        }
    }

    private void refreshSelection() {
        loadPageImage();

        // When AppConfig holds an export task, its progress is shown on this activity.
        ImageProcessor p = AppConfig.getExportTask();
        if(p != null) {
            p.showProgress(this);
        }
    }

    private void rotateArea(int delta) {
        // The delta is applied to both the image and the bounds, and the view recalculates. The
        // view's total angle and corners are then copied out, so a later reload can rebuild the
        // same state.
        areaView.applyAngle(delta);
        areaView.applyAngleBounds(delta);
        areaView.recalculate();
        angle = areaView.getAngle();

        if (corners == null) {
            corners = new Point[4];
            for (int i = 0; i < 4; i++) {
                corners[i] = new Point();
            }
        }
        areaView.transferCorners(corners);
    }

    private void saveRotatedBitmap() {
        // Nothing is saved for an unrotated image or when the view has no bitmap. Otherwise the
        // page's shot is overwritten with the view's bitmap.
        if (areaView.getAngle() == 0) return;
        Bitmap rotatedBmp = areaView.getBitmap();
        if (rotatedBmp == null) return;
        ScanPage rotPage = Document.getInstance().getPage(Document.getCurrentPage());
        rotPage.saveShot(rotatedBmp, 85);
    }

    private void loadPageImage() {
        ScanPage page = Document.getInstance().getPage(Document.getCurrentPage());
        // A missing page only shows a toast, but an unreadable shot also finishes the activity.
        if (page == null) {
            Toast.makeText(this, getString(R.string.load_bitmap_fail), Toast.LENGTH_LONG).show();
            return;
        }
        Bitmap bitmap = page.getShotBitmap(this, false);
        if (bitmap == null) {
            Toast.makeText(this, getString(R.string.load_bitmap_fail), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        areaView.setImageBitmap(bitmap);
        // Page corners go in first, then rotation, then the captured corners override them, so
        // edits made before a pause or recreation survive the reload.
        areaView.setCorners(page.getCorners());
        if (angle != 0) {
            areaView.applyAngle(angle);
            areaView.recalculate();
        }
        if (corners != null) {
            areaView.setCorners(corners);
        }
    }

    @Override
    public void prepareMenu(android.view.Menu menu) {
        // Syncs the check marks with the preferences and the view's book mode. It shows the auto
        // icon in CALCULATE and the reset icon in RESET.
        if (menu == null) return;
        android.view.MenuItem item = menu.findItem(R.id.menu_auto_detect);
        if (item != null) item.setChecked(Preferences.isAutoselect(this));
        item = menu.findItem(R.id.menu_show_corners);
        if (item != null) item.setChecked(Preferences.isMidCorners(this));
        item = menu.findItem(R.id.menu_all_pages_book);
        if (item != null) item.setChecked(areaView.isBookMode());
        item = menu.findItem(R.id.menu_calc_bounds);
        if (item != null) item.setIcon(mode == AreaMode.CALCULATE ? R.drawable.ic_action_auto : R.drawable.ic_action_reset);
        if (!allowNext) menu.setGroupVisible(R.id.area_next_prev_group, false);
    }
}

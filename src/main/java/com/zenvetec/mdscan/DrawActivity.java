/*
 * Hosts a drawing editor for the current scan page by handing almost all work to an EditTool,
 * which onCreate creates as a DrawToolPlugin. Layout, menu, mode, state-saving and release calls
 * are forwarded to the delegate. Each forward is guarded, so a missing delegate yields defaults
 * such as 0 or true. Choosing apply cleans up the delegate and backs up the current page. If the
 * delegate accepts the page image path, the page is saved and the screen finishes with RESULT_OK;
 * otherwise a toast reports the save failure and the screen stays open.
 */
package com.zenvetec.mdscan;

import app.draw.toolbar.DrawToolPlugin;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.ComponentActivity;

public class DrawActivity extends BaseScanActivity {

    /**
     * Editing backend; it stays null until createDelegate runs in onCreate, which is why most
     * methods check it first.
     */
    EditTool delegate = null;

    /**
     * Both fit flags start true and are passed unchanged to the delegate's applyToLayout.
     */
    protected boolean fitWidth = true;
    protected boolean fitHeight = true;

    private void createDelegate() {
        delegate = new DrawToolPlugin();
        // The plugin checks its availability against this activity before the layout and menus are
        // built.
        delegate.checkAvailability(this);
    }

    @Override
    protected String getHelpTopic() {
        return null;
    }

    @Override
    protected Intent getBackIntent() {
        return null;
    }

    @Override
    public void onScanResult(ComponentActivity activity, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public int getLayoutResId() {
        // These three resource getters answer from the delegate (icon, label and mode) and fall
        // back to 0 while no delegate exists.
        return delegate != null ? delegate.getIconRes() : 0;
    }

    @Override
    public int getMenuLayout() {
        return delegate != null ? delegate.getLabelRes() : 0;
    }

    @Override
    public int getToolbarMenuLayout() {
        return delegate != null ? delegate.getMode() : 0;
    }

    @Override
    public void prepareMenu(Menu menu) {
        if (delegate != null) {
            delegate.prepareMenu(menu);
        }
    }

    void saveAndFinish() {

        if (delegate == null) return;

        // The delegate is cleaned up before the page is touched. The backup then happens even when
        // the path check below fails and nothing is saved.
        delegate.cleanup();
        int page_num = Document.getCurrentPage();
        ScanPage page = Document.getInstance().getPage(page_num);
        page.backup();

        // Only a path the delegate accepts leads to refreshing the thumbnail, saving the changes
        // and returning RESULT_OK.
        if (delegate.isValidPath(page.getPageImagePath())) {
            page.invalidateThumbnail(this);
            page.saveChanges(this);

            setResult(RESULT_OK, new Intent());
            finish();
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.Cant_save_file_check_allpication_has_permissions_on_storage), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public boolean onMenuItemSelected(int item_id) {
        switch (item_id) {
            case android.R.id.home:

                setResult(RESULT_CANCELED, new Intent());
                finish();
                return true;

            case R.id.action_apply: {

                saveAndFinish();
                return true;
            }

            default: {
                // Other ids are consumed only when the delegate reports them as a supported mode.
                // Returning false lets onOptionsItemSelected hand them to the superclass.
                return delegate != null ? delegate.isSupportedMode(item_id) : false;

            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (delegate == null) return;
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_draw);

        createDelegate();
        if (delegate == null) return;

        FrameLayout container = findViewById(R.id.viewContainer);
        RelativeLayout overlay = findViewById(R.id.crop_modify_container);

        // take fit state from intent
        float scale = getIntent().getFloatExtra("com.mdscan.view_fitscale", 1.0f);

        // The scale comes from the launching intent and defaults to 1.0 when the extra is absent.
        // It is applied with the fit flags to the view container and the crop overlay.
        delegate.applyToLayout(container, overlay, fitWidth, fitHeight, scale);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything shows an empty options menu when there is no
        // delegate.
        if (delegate == null) return true;

        inflateMenus(menu);

        // The OCR item is kept only when the delegate is a DrawToolPlugin.
        if (!(delegate instanceof DrawToolPlugin)) {
            menu.removeItem(R.id.action_ocr);
        }

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (delegate != null) {
            // The delegate is released after the superclass teardown, and only if one was created.
            delegate.release();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (onMenuItemSelected(item.getItemId())) return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Delegate state is restored before refreshMenus, so the menus are rebuilt against the
        // restored state.
        delegate.restoreState(savedInstanceState);

        refreshMenus();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Delegate state is written into the same bundle, after the superclass's own entries.
        delegate.saveState(outState);
    }

}

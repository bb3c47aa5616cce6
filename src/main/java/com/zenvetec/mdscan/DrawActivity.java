package com.zenvetec.mdscan;

import com.zenvetec.mdscan.DrawDelegateImpl;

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

public class DrawActivity extends BaseActivity2 {

    DrawDelegate delegate = null;

    protected boolean fitWidth = true;
    protected boolean fitHeight = true;

    private void createDelegate() {
        delegate = new DrawDelegateImpl();
        delegate.attach(this);
    }

    @Override
    protected String getHelpPage() {
        return null;
    }

    @Override
    protected Intent getParentIntent() {
        return null;
    }

    @Override
    public void handleActivityResult(ComponentActivity activity, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public int getMenuResourceId() {
        return delegate != null ? delegate.getMenuResourceId() : 0;
    }

    @Override
    public int getSelectionMode() {
        return delegate != null ? delegate.getSelectionMode() : 0;
    }

    @Override
    public int getContentType() {
        return delegate != null ? delegate.getContentType() : 0;
    }

    @Override
    public void prepareMenu(Menu menu) {
        if (delegate != null) {
            delegate.prepareMenu(menu);
        }
    }

    void saveAndFinish() {

        if (delegate == null) return;

        delegate.finishEditing();
        int page_num = AppState.getCurrentPageIndex();
        ScanPage page = AppState.getDocument().getPage(page_num);
        page.prepareDraw();

        if (delegate.saveTo(page.getImagePath())) {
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
    public boolean onDelegateOptionsItem(int item_id) {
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
                return delegate != null ? delegate.onOptionsItem(item_id) : false;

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

        delegate.setupViews(container, overlay, fitWidth, fitHeight, scale);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (delegate == null) return true;

        createDelegateMenu(menu);

        if (!(delegate instanceof DrawDelegateImpl)) {
            menu.removeItem(R.id.action_ocr);
        }

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (delegate != null) {
            delegate.release();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (onDelegateOptionsItem(item.getItemId())) return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        delegate.restoreState(savedInstanceState);

        updateDelegateMenu();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        delegate.saveState(outState);
    }

}

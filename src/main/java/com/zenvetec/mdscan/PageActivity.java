/*
 * Shows one page of the shared Document inside a PageFragment, with a title giving the page's
 * 1-based position and the page count. Scan results from onScanResult pass through
 * onActivityResult, where request codes 13117 and 13118 go to the fragment. Single-image
 * processing results also reach the fragment. Document state is restored before the layout and
 * fragment are built, and saved with the activity's state.
 */
package com.zenvetec.mdscan;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.activity.ComponentActivity;

public class PageActivity
        extends ToolbarActivity
        implements ImageProcessor.ProcessListener {

    PageFragment pageFragment = null;

    @Override
    protected Intent getBackIntent() {
        return new Intent(this, PagesListActivity.class);
    }

    @Override
    protected String getHelpTopic() {
        return "screen_page.html";
    }

    @Override
    public void onBatchDone(ImageProcessor.ProcessState state) {
    }

    @Override
    public void onScanResult(ComponentActivity activity,
                                        int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSingleDone(ImageProcessor.ProcessState state) {
        if (pageFragment != null) {
            pageFragment.onProcessState(state);
        }
        // Processing tasks are cleared even when no fragment is attached.
        AppConfig.clearTasks();
    }

    public void refreshTitle() {
        updateTitle();
    }
    
    public void updateTitle() {
        // getCurrentPage is 0-based, so 1 is added. For example, current page 0 of a 5-page
        // document shows as 1/5 after the string resource.
        setTitle(getString(2131886612)+" "+Integer.toString(Document.getCurrentPage()+1)+"/"+Integer.toString(Document.getInstance().getPageCount()));
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // pageFragment is set in onCreate, either newly added or found in the fragment manager.
        // Every other request code takes the superclass path.
        if (requestCode == 13117 || requestCode == 13118) {
            pageFragment.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode,
                    data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restored before updateTitle below reads the current page and the page count.
        Document.restoreState(this, savedInstanceState);

        setContentView(2131492920);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it, and pageFragment is looked up from it here.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();

            pageFragment = new PageFragment();
            pageFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.pages_pane, pageFragment).commit();
        } else {
            pageFragment = (PageFragment) getSupportFragmentManager().findFragmentById(R.id.pages_pane);
        }

        updateTitle();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        ActivityHooks2.onResumeHook(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Document.saveState(outState);
    }
}

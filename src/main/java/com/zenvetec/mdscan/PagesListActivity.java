/*
 * Hosts a document's page list and, when the layout has a page_fragment container, a PageFragment
 * beside it. It routes image-processing callbacks and menu actions to those two fragments.
 * onCreate restores Document state, picks one of two layouts from Preferences, and sets twoPane
 * from whether the page container exists. twoPane then decides the help topic, the back target,
 * and whether a list refresh scrolls the side pane or opens PageActivity. collapsePages and
 * showPages switch the list's visibility, its processing state and the page overlay together. Each
 * processing callback ends by clearing the tasks held in AppConfig.
 */
package com.zenvetec.mdscan;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.ComponentActivity;

public class PagesListActivity extends ToolbarActivity implements PagesListFragment.RefreshListener, ImageProcessor.ProcessListener {
    /**
     * Set only in onCreate, when the page_fragment view exists. False means single-pane, where
     * pages open in PageActivity instead of beside the list.
     */
    private boolean twoPane;
    /**
     * Created only in two-pane mode and null otherwise, which is why every forwarding method
     * checks it first.
     */
    PageFragment pageFragment = null;
    private boolean hasPendingState = false;

    @Override
    protected String getHelpTopic() {
        return twoPane ? "screen_doc_page.html" : "screen_doc.html";
    }

    @Override
    protected Intent getBackIntent() {
        // In two-pane mode Up leads to the folders screen. Otherwise it leads to the documents
        // list, scoped to the default folder. An empty folder id adds no folder_id extra.
        if (twoPane) {
            return new Intent(this, FoldersActivity.class);
        }
        Intent i = new Intent(this, DocumentsActivity.class);
        String folderId = Preferences.getDefaultFolder(this);
        if (!folderId.isEmpty()) {
            i.putExtra("folder_id", folderId);
        }
        return i;
    }

    private boolean handleMenuItem(int id)
    {
        // Returns true only for the two handled ids, so onOptionsItemSelected passes every other
        // item to the superclass.
        switch (id) {
            case R.id.menu_view_pages:
                showPages();
                return true;
            case R.id.menu_collapse:
                collapsePages();
                return true;
        }

        return false;
    }

    @Override
    public void onScanResult(ComponentActivity activity, int requestCode, int resultCode, Intent data) {
        // Scan results go through onActivityResult, so the OCR language handler sees them before
        // the superclass does.
        onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSingleDone(ImageProcessor.ProcessState state) {
        if (pageFragment != null) {
            pageFragment.onProcessState(state);
        }

        if (twoPane) {
            PagesListFragment frag = (PagesListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_list);
            if (frag != null) {
                frag.onProcessStateChanged(state);
            }
        }

        AppConfig.clearTasks();
    }

    public void showPages()
    {
        View vg = findViewById(R.id.fragment_list);
        if (vg != null) {
            vg.setVisibility(View.VISIBLE);
        }

        PagesListFragment frag = (PagesListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_list);
        if (frag != null) {
            frag.resetProcessing();
        }

        if (pageFragment != null) {
            pageFragment.hideOverlay();
        }
    }

    @Override
    public void onBatchDone(ImageProcessor.ProcessState state)
    {
        // Batch results update only the list's pages; the page pane is not notified here.
        PagesListFragment frag = (PagesListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_list);
        if (frag != null) {
            frag.onPagesUpdated(state);
        }
        AppConfig.clearTasks();
    }

    public void showTopPlaceholder()
    {
        // Does nothing in a layout without the page container.
        View vg = findViewById(R.id.page_fragment);
        if (vg != null) {
            vg.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The OCR language manager consumes the results it recognises. Only the rest reach the
        // superclass.
        if (OcrLanguageManager.handleActivityResult(this, requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the Document's saved state before any view or fragment is created.
        Document.restoreState(this, savedInstanceState);
        // UI layout 1 selects the top layout; any other value selects the left one.
        setContentView(Preferences.getUiLayout(this) == 1 ? R.layout.activity_documents_top : R.layout.activity_documents_left);

        // The installed OCR language list is refreshed only when the manager reports that the
        // installed count changed.
        if (OcrLanguageManager.isInstalledCountChanged(this)) {
            OcrLanguageManager.refreshInstalled(this);
        }

        ActivityHooks2.onCreateHook(this, savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (findViewById(R.id.page_fragment) != null) {
            // The page container is only present in the two-pane layouts.
            twoPane = true;

            PagesListFragment frag = (PagesListFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_list);
            // In two-pane mode the list allows several pages to be selected at once.
            frag.setMultiChoice(true);
        }

        if (twoPane) {
            // Every create, including a recreation, puts a new PageFragment with empty arguments
            // into the page container, replacing whatever was there.
            pageFragment = new PageFragment();
            Bundle arguments = new Bundle();
            pageFragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().replace(R.id.page_fragment, pageFragment).commit();
        }

        // start_expanded, sent by SelectAreaActivity for UI layout 1, opens with the list hidden
        // and the page overlay shown.
        if (twoPane && getIntent().getBooleanExtra("start_expanded", false)) {
            collapsePages();
        }

        // With no current page (-1), the page pane starts at page 0.
        if (twoPane && Document.getCurrentPage() == -1) {
            Document.setCurrentPage(0);
        }
    }

    @Override
    public void onDestroy() {
        // The destroy hook runs before super.onDestroy, mirroring the create hook, which runs
        // after super.onCreate.
        ActivityHooks2.onDestroyHook(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!handleMenuItem(item.getItemId())) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ActivityHooks2.onResumeHook(this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Document.saveState(savedInstanceState);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void hideTopPlaceholder()
    {
        View vg = findViewById(R.id.page_fragment);
        if (vg != null) {
            vg.setVisibility(View.GONE);
        }
    }

    public void collapsePages()
    {
        View vg = findViewById(R.id.fragment_list);
        if (vg != null) {
            vg.setVisibility(View.GONE);
        }

        PagesListFragment frag = (PagesListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_list);
        if (frag != null) {
            frag.setProcessing();
        }

        if (pageFragment != null) {
            pageFragment.showOverlay();
        }
    }

    public void refreshFragment()
    {
        // Restores the list's selection; this is a no-op when the list fragment is absent.
        PagesListFragment frag = (PagesListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_list);
        if (frag != null) {
            frag.restoreSelection();
        }
    }

    public void stopPageFragment() {
        if (pageFragment != null) {
            pageFragment.onStopRequest();
        }
    }

    public void resetFragment()
    {
        // Reloads the list while keeping its scroll position.
        PagesListFragment frag = (PagesListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_list);
        if (frag != null) {
            frag.refreshPreservingScroll();
        }
    }

    public void cancelPageFragment()
    {
        // Only scrolls the page pane to the current page, and does nothing in single-pane mode.
        if (pageFragment != null) {
            pageFragment.scrollToCurrentPage();
        }
    }

    @Override
    public void onRefresh() {
        // In two-pane mode the side pane scrolls to the current page. Otherwise PageActivity is
        // started, with page 0 made current first when none is set, so it opens on the first page.
        if (twoPane) {
            pageFragment.scrollToCurrentPage();
        } else {
            Intent intent = new Intent(this, PageActivity.class);
            if (Document.getCurrentPage() == -1) {
                Document.setCurrentPage(0);
            }
            startActivity(intent);
        }
    }
}

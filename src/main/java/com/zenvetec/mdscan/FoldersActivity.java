/*
 * Shows the folder list and, when the layout has a documents container, the documents of the
 * selected folder beside it. onCreate detects the pane mode by looking for that container. The
 * useSimpleLayout flag picks between a FolderNavFragment held in folderListFragment and a
 * FoldersFragment found by id. ProjectListener folder callbacks either swap in a DocsFragment for
 * the chosen folder or start DocumentsActivity or PagesListActivity, and they update the default
 * folder preference. Back presses go to the documents and folder fragments first and reach the
 * superclass only when those allow it.
 */
package com.zenvetec.mdscan;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.ActionBar;

public class FoldersActivity extends ToolbarActivity implements ProjectListener {

    /**
     * Set in onCreate; the help topic, folder callbacks, create hook and back handling all read
     * it.
     */
    private boolean twoPane;

    /**
     * Chooses both the content layout and which folder fragment the other methods talk to; it
     * starts true.
     */
    private boolean useSimpleLayout = true;

    FolderNavFragment folderListFragment = null;

    @Override
    protected String getHelpTopic() {
        // Each pane mode has its own help page.
        if (twoPane) return "screen_folders_docs.html";
        return "screen_folders.html";
    }

    @Override
    protected Intent getBackIntent() {
        return new Intent(this, MainActivity.class);
    }

    @Override
    public void onScanResult(ComponentActivity activity, int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (useSimpleLayout) {
            // A UI layout preference of 1 selects the major layout; any other value selects the
            // minor one.
            setContentView(Preferences.getUiLayout(this) == 1 ? R.layout.folder_list_layout_major : R.layout.folder_list_layout_minor);
        } else {
            setContentView(Preferences.getUiLayout(this) == 1 ? R.layout.folders_activity_layout_major : R.layout.folders_activity_layout_minor);
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        if (findViewById(R.id.documents_fragment) != null) {
            // The documents container is present only in the two-pane layouts.
            twoPane = true;

            if (useSimpleLayout) {
                // On a fresh start the fragment is created and added. After recreation the
                // fragment manager has already restored it, so it is looked up instead of being
                // added a second time.
                if (savedInstanceState == null) {
                    Bundle arguments = new Bundle();
                    folderListFragment = new FolderNavFragment();
                    folderListFragment.setArguments(arguments);
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.unique_id_multi_pane_pages_frame, folderListFragment)
                            .commit();
                } else {
                    folderListFragment = (FolderNavFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.unique_id_multi_pane_pages_frame);
                }
            } else {
                ((FoldersFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.folders_fragment))
                        .treeView.setSelectionEnabled(true);
            }

        } else {
            if (savedInstanceState == null) {
                if (useSimpleLayout) {
                    Bundle arguments = new Bundle();
                    folderListFragment = new FolderNavFragment();
                    folderListFragment.setArguments(arguments);
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.unique_id_multi_pane_pages_frame, folderListFragment)
                            .commit();
                }
            }
        }

        if (twoPane) {
            // The create hook runs only in two-pane mode, while onDestroy calls the destroy hook
            // in every mode.
            ActivityHooks2.onCreateHook(this, savedInstanceState);
        }
    }

    @Override
    public void onDestroy() {
        ActivityHooks2.onDestroyHook(this);
        super.onDestroy();
    }

    public void onDataChanged() {
    }

    public void onDocumentsChanged() {
        // Only the FoldersFragment layout keeps a DocsFragment that needs an explicit refresh
        // here.
        if (twoPane && !useSimpleLayout) {
            ((DocsFragment) getSupportFragmentManager().findFragmentById(R.id.documents_fragment)).refreshFolderList();
        }
    }

    @Override
    public void onFileReady(String folderKey) {
        if (twoPane) {
            // In two-pane mode, show the documents of the folder in this activity
            // by replacing the documents fragment.
            Bundle arguments = new Bundle();
            // The new DocsFragment learns which folder to show from the folder_id argument.
            arguments.putString("folder_id", folderKey);
            DocsFragment fragment = new DocsFragment();
            fragment.setArguments(arguments);

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.documents_fragment, fragment)
                    .commit();
        } else {
            // In single-pane mode, simply start the documents activity
            // for the selected folder.
            Intent detailIntent = new Intent(this, DocumentsActivity.class);

            detailIntent.putExtra("folder_id", folderKey);

            // CLEAR_TOP reuses a DocumentsActivity already in the back stack and closes the
            // activities above it, instead of stacking another copy.
            detailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(detailIntent);
        }

        // The default folder preference is cleared after a folder is opened, in either pane mode.
        Preferences.setDefaultFolder(this, "");
    }

    @Override
    public void onFileRenamed(String folderKey, String docKey) {
        // The folder is stored as the default and the document is opened before the pages screen
        // is started.
        Preferences.setDefaultFolder(this, folderKey);
        Document.openDocument(this, folderKey, docKey);
        Intent detailIntent = new Intent(this, PagesListActivity.class);
        detailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(detailIntent);
    }

    /**
     * The reload goes to whichever folder fragment the layout mode uses. With the simple layout,
     * nothing happens while folderListFragment is null.
     */
    public void reloadFolders() {
        if (!useSimpleLayout) {
            ((FoldersFragment)getSupportFragmentManager().findFragmentById(R.id.folders_fragment)).refreshLabels();
        } else if (folderListFragment != null) {
            folderListFragment.reloadFolders();
        }
    }

    public void selectFolderPosition(int pos) {
        if (!useSimpleLayout) {
            FoldersFragment listFragment = (FoldersFragment)getSupportFragmentManager().findFragmentById(R.id.folders_fragment);
            if (listFragment != null) {
                listFragment.selectFolderAt(pos);
            }
        } else if (folderListFragment != null) {
            folderListFragment.selectFolder(pos);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (twoPane) {
            // in two-pane mode see if back on documents fragment is allowed
            DocsFragment documentsList = (DocsFragment) getSupportFragmentManager().findFragmentById(R.id.documents_fragment);
            // Back continues only when the documents fragment returns true; false means the
            // fragment handled the press itself.
            if (documentsList != null && !documentsList.onBackPressed()) return;
        }
        if (!useSimpleLayout) {
            // The same rule then applies to the folder fragment, so super.onBackPressed runs only
            // after every fragment present allows it.
            if (!((FoldersFragment)getSupportFragmentManager().findFragmentById(R.id.folders_fragment)).handleBack()) return;
        } else if (folderListFragment != null) {
            if (!folderListFragment.onBack()) return;
        }
        super.onBackPressed();
    }

}

package com.zenvetec.mdscan;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.ActionBar;

public class FoldersActivity extends BaseActivity implements FolderSelectListener, FolderSelectionHost.DocumentsListener, ActivityResultDelegate {

    private boolean twoPane;

    private boolean useSimpleLayout = true;

    FolderNavFragment folderListFragment = null;

    @Override
    protected String getHelpPage() {
        if (twoPane) return "screen_folders_docs.html";
        return "screen_folders.html";
    }

    @Override
    protected Intent getParentIntent() {
        return StorageUtils.getMainIntent(this);
    }

    @Override
    public void handleActivityResult(ComponentActivity activity, int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (useSimpleLayout) {
            setContentView(AppSettings.getLayoutType(this) == 1 ? R.layout.folder_list_layout_major : R.layout.folder_list_layout_minor);
        } else {
            setContentView(AppSettings.getLayoutType(this) == 1 ? R.layout.folders_activity_layout_major : R.layout.folders_activity_layout_minor);
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.u(true);
        if (findViewById(R.id.documents_fragment) != null) {
            // The documents container is present only in the two-pane layouts.
            twoPane = true;

            if (useSimpleLayout) {
                Bundle arguments = new Bundle();
                folderListFragment = new FolderNavFragment();
                folderListFragment.setArguments(arguments);
                getSupportFragmentManager().q()
                        .b(R.id.unique_id_multi_pane_pages_frame, folderListFragment)
                        .i();
            } else {
                ((FoldersFragment) getSupportFragmentManager()
                        .i0(R.id.folders_fragment))
                        .setSingleChoiceMode(true);
            }

        } else {
            if (savedInstanceState == null) {
                if (useSimpleLayout) {
                    Bundle arguments = new Bundle();
                    folderListFragment = new FolderNavFragment();
                    folderListFragment.setArguments(arguments);
                    getSupportFragmentManager().q()
                            .b(R.id.unique_id_multi_pane_pages_frame, folderListFragment)
                            .i();
                }
            }
        }

        if (twoPane) {
            ActivityTracker.register(this, savedInstanceState);
        }
    }

    @Override
    public void onDestroy() {
        ActivityTracker.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onDataChanged() {
    }

    @Override
    public void onDocumentsChanged() {
        if (twoPane && !useSimpleLayout) {
            ((DocumentsFragment) getSupportFragmentManager().i0(R.id.documents_fragment)).reloadDocuments();
        }
    }

    @Override
    public void onFolderSelected(String folderKey) {
        if (twoPane) {
            // In two-pane mode, show the documents of the folder in this activity
            // by replacing the documents fragment.
            Bundle arguments = new Bundle();
            arguments.putString("folder_id", folderKey);
            DocumentsFragment fragment = new DocumentsFragment();
            fragment.setArguments(arguments);

            getSupportFragmentManager()
                    .q()
                    .q(R.id.documents_fragment, fragment)
                    .i();
        } else {
            // In single-pane mode, simply start the documents activity
            // for the selected folder.
            Intent detailIntent = new Intent(this, DocumentsActivity.class);

            detailIntent.putExtra("folder_id", folderKey);

            detailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(detailIntent);
        }

        AppSettings.setCurrentFolder(this, "");
    }

    @Override
    public void openDocument(String folderKey, String docKey) {
        AppSettings.setCurrentFolder(this, folderKey);
        AppState.setCurrentDocument(this, folderKey, docKey);
        Intent detailIntent = new Intent(this, PagesListActivity.class);
        detailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(detailIntent);
    }

    public void reloadFolders() {
        if (!useSimpleLayout) {
            ((FoldersFragment)getSupportFragmentManager().i0(R.id.folders_fragment)).refresh();
        } else if (folderListFragment != null) {
            folderListFragment.reloadFolders();
        }
    }

    public void selectFolderPosition(int pos) {
        if (!useSimpleLayout) {
            FoldersFragment listFragment = (FoldersFragment)getSupportFragmentManager().i0(R.id.folders_fragment);
            if (listFragment != null) {
                listFragment.selectPosition(pos);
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
            DocumentsFragment documentsList = (DocumentsFragment) getSupportFragmentManager().i0(R.id.documents_fragment);
            if (documentsList != null && !documentsList.canGoBack()) return;
        }
        if (!useSimpleLayout) {
            if (!((FoldersFragment)getSupportFragmentManager().i0(R.id.folders_fragment)).handleBack()) return;
        } else if (folderListFragment != null) {
            if (!folderListFragment.onBack()) return;
        }
        super.onBackPressed();
    }

}

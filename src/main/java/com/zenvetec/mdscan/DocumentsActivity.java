/*
 * Hosts a DocsFragment that lists the documents of the folder given by the launching intent's
 * "folder_id" extra. Back presses go to the fragment first, the back target depends on whether
 * folders are in use, scan results are routed to onActivityResult, and ActivityHooks2 is called on
 * create and destroy.
 */
package com.zenvetec.mdscan;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;

public class DocumentsActivity extends ToolbarActivity {

    @Override
    protected String getHelpTopic() {return "screen_scans.html";}

    /**
     * The fragment gets the back press first; when it returns false it has dealt with it and the
     * activity stays. Without a fragment the default handling runs.
     */
    @Override
    public void onBackPressed() {

        DocsFragment fragment = (DocsFragment)getSupportFragmentManager().findFragmentById(R.id.documents_fragment);
        if (fragment != null && !fragment.onBackPressed()) {
            return;
        }

        super.onBackPressed();
    }

    public void onListChanged() {

    }

    /**
     * Asks the hosted fragment, if present, to reload its folder list.
     */
    public void refreshList() {
        DocsFragment fragment = (DocsFragment)getSupportFragmentManager().findFragmentById(R.id.documents_fragment);
        if (fragment != null) {
            fragment.refreshFolderList();
        }
    }

    /**
     * Goes back to the folder list when folders are enabled in Preferences, otherwise to the main
     * screen.
     */
    @Override
    protected Intent getBackIntent() {

        if (Preferences.isUseFolders(this)) {
            return new Intent(this, FoldersActivity.class);
        } else {
            return new Intent(this, MainActivity.class);
        }
    }

    @Override
    public void onScanResult(ComponentActivity activity, int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        ActivityHooks2.onDestroyHook(this);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_documents);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it with its arguments, and adding it again would stack a second copy. The
        // folder id is passed as read, so it is null when the extra is absent.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putString("folder_id",
                    getIntent().getStringExtra("folder_id"));
            Fragment documents = new DocsFragment();
            documents.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.documents_fragment, documents)
                    .commit();
        }

        // Runs after the content and fragment transaction are set up.
        ActivityHooks2.onCreateHook(this, savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return super.onOptionsItemSelected(menuItem);
    }

}

/*
 * Lists signature image files through SignatureListAdapter and lets the user add, import, share
 * and delete them from menu actions. New signatures come from NewSignActivity or from images
 * picked through a system chooser, and both come back through onActivityResult. For picked images,
 * onActivityResult copies each one into app-private storage before refreshing the adapter. The
 * adapter field is set only in onResume, so deleting, sharing and menu visibility all rely on a
 * resume having happened first. Share and delete-all are shown only while the adapter holds items,
 * and refreshList applies that through refreshMenuState.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class SignListFragment extends BaseListFragment {

    /**
     * Replaced in every onResume; its files list holds the paths that delete-all and sharing act
     * on.
     */
    SignatureListAdapter adapter;

    /**
     * Built in setupSelection once a list view exists; set to null when there is none.
     */
    private DragSortController swipeHelper = null;
    private void startNewSign() {
        // a true result means no new sign is started
        if (ActivityResultHelper.checkLimit(getActivity(), true, 1.0f)) {
            return;
        }
        Intent openPageIntent = new Intent(getActivity(), NewSignActivity.class);
        // The result returns under requestCodeNewSign, where onActivityResult refreshes the
        // adapter and the menu.
        FileUtils.startFragmentForResult(SignListFragment.this, openPageIntent, AppConfig.requestCodeNewSign);
    }

    private void confirmDeleteAll() {
        // With no signatures there is nothing to delete, so no dialog is shown.
        if (adapter.getCount() == 0) {
            return;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        String message = getString(2131886139);
        String confirmTitle = getString(2131886861);
        String cancelTitle = getString(2131886566);

        // Not cancelable, so the dialog closes only through one of its two buttons.
        b.setMessage(message).setCancelable(false)
                .setPositiveButton(confirmTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // Deletes every path the adapter lists at the moment of confirmation; the
                        // boolean results of File.delete are ignored.
                        for (String filename : adapter.files) {
                            (new File(filename)).delete();
                        }
                        // The adapter is refreshed before refreshList so the menu state is
                        // computed from the remaining files.
                        adapter.refresh();

                        refreshList();
                    }
                })
                .setNegativeButton(cancelTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = b.create();
        alert.show();
    }

    private void pickImages() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // With multiple selection allowed, the picker can return several images in ClipData, which
        // handleImportIntent checks before the single data URI.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        FileUtils.startFragmentForResult(this, Intent.createChooser(intent, getActivity().getString(2131886739)), AppConfig.requestCodeGetImage);
    }

    private void handleClipData(ClipData clip) {

        // Set once any item copies, so the adapter is refreshed once for the whole batch rather
        // than once per image.
        boolean changed = false;
        final int count = clip.getItemCount();
        for (int i = 0; i < count; i++) {
            ClipData.Item item = clip.getItemAt(i);
            if (importImage(item.getUri())) {
                changed = true;
            }
        }

        // adapter is null until the first onResume, so a result arriving earlier only copies the
        // files.
        if (changed && adapter != null) {
            adapter.refresh();
        }
    }

    @Override
    public void forwardActivityResult(Fragment child, int requestCode, int resultCode, Intent resultIntent) {
        // Results forwarded from child fragments take the same path as this fragment's own
        // results.
        onActivityResult(requestCode, resultCode, resultIntent);
    }

    private void handleImportIntent(Intent resultIntent) {

        // handle pick image result
        ClipData clip = resultIntent.getClipData();
        // When ClipData is present, the single getData URI is not consulted at all.
        if (clip != null) {
            handleClipData(clip);
            return;
        }

        // A single picked image refreshes the adapter only if its copy succeeded.
        if (importImage(resultIntent.getData())) {
            if (adapter != null) {
                adapter.refresh();
            }
        }
    }

    private  boolean importImage(Uri srcUri) {

        String dstFileName;
        String filename = FileUtils.getFileName(getActivity(), srcUri);
        // The check is case-insensitive: a source named "Sig.PNG" gets a PNG signature name, while
        // "sig.jpg" or a name with no extension gets the default name.
        if (filename.toLowerCase().endsWith(".png")) {
            dstFileName = SignatureFiles.nextSignaturePngName(getActivity());
        } else {
            dstFileName = SignatureFiles.nextSignatureName(getActivity());
        }

        // try-with-resources closes both streams even when the copy throws.
        try (InputStream ins = getActivity().getContentResolver().openInputStream(srcUri);
             OutputStream os = getActivity().openFileOutput(dstFileName, Activity.MODE_PRIVATE)) {

            FileUtils.copyStreamChecked(ins, os);
        } catch (Exception e) {
            // Any exception, from opening the URI or from copying, is reported as a failed import.
            return false;
        }

        return true;
    }

    private void shareSigns() {
        ArrayList<String> names = adapter.files;
        int sz = names.size();
        if (sz == 0) {
            return;
        }

        // Each signature is copied to a share path that keeps its base name, e.g. a file ending in
        // "sig1.png" is shared as "sig1.png".
        ArrayList<Uri> imageUris = new ArrayList<>();
        for (int i = 0; i < sz; i++) {
            String inFileName = names.get(i);
            String outFileName = FileUtils.getShareFilePath(getActivity(), (new File(inFileName)).getName());
            Utils.copyFile(inFileName, outFileName);

            File file = new File(outFileName);
            // Only copies that exist and are non-empty are offered, so a copy that produced
            // nothing is left out of the intent.
            if(file.exists() && file.length() > 0) {
                Uri uri = FileUtils.getUriForFile(getActivity(), file);
                imageUris.add(uri);
            }
        }

        // Every entry is sent with the image/png type through ACTION_SEND_MULTIPLE.
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Signes.");
        shareIntent.setType("image/png");
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        startActivity(shareIntent);
    }

    /**
     * Updates only the menu state; list contents are reloaded by callers through adapter.refresh.
     */
    private void refreshList() {
        refreshMenuState();
    }

    /**
     * Asks before deleting one signature; called from the swipe handler with the adapter's item
     * id.
     */
    void confirmDeleteOne(final int position) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        String message = getString(2131886135) + " ?";
        String confirmTitle = getString(android.R.string.yes);
        String cancelTitle = getString(android.R.string.no);

        b.setMessage(message).setCancelable(false)
                .setPositiveButton(confirmTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // position is resolved against a fresh SignatureFiles listing taken when
                        // the user confirms, not against adapter.files.
                        String path = (String) SignatureFiles.listSignatureFiles(getActivity()).get(position);
                        (new File(path)).delete();
                        adapter.refresh();
                    }
                })
                .setNegativeButton(cancelTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = b.create();
        alert.show();
    }

    void setupSelection() {

        ListView listView = getListView();
        if (listView != null) {
            // A press reported by the swipe controller opens the delete confirmation for that
            // item.
            swipeHelper = new DragSortController(listView,
                    new DragSortController.ItemPressListener() {
                        @Override
                        public DragSortController.PressResult onItemPress(AbsListView l, int position) {
                            // The adapter's item id, not the raw list position, is what
                            // confirmDeleteOne receives.
                            final int id = (int) adapter.getItemId(position);

                            // runOnUiThread puts the dialog on the UI thread whatever thread calls
                            // onItemPress.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    confirmDeleteOne(id);
                                }
                            });

                            return null;
                        }
                    },
                    DragSortController.UndoMode.SINGLE_UNDO);

            // Swiping works only when the swipe-to-delete preference is on, read each time
            // setupSelection runs.
            swipeHelper.setEnabled(Preferences.isSwipeToDel(getActivity()));
        } else {
            swipeHelper = null;
        }
    }

    @Override
    public int getMenuResId() {
        return 2131623951;
    }

    @Override
    public int getActionMenuResId() {
        return 2131623952;
    }

    @Override
    public int getToolbarMenuResId() {
        return 2131623950;
    }

    @Override
    public void startSelectArea() {
        // Signatures are picked or drawn, never captured, so there is no area to select.
    }

    @Override
    public boolean handleMenuAction(int itemId) {
        // Returns true for the four actions handled here so onOptionsItemSelected stops; any other
        // id falls through to super.
        switch (itemId) {
            case R.id.action_add_image:
                pickImages();
                return true;

            case R.id.action_share:
                shareSigns();
                return true;

            case R.id.action_new:
                startNewSign();
                return true;

            case R.id.action_delete_all:
                confirmDeleteAll();
                return true;
        }

        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after super.onActivityCreated, when the fragment's list view is available for the
        // swipe handler.
        setupSelection();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {

        // Picked images are imported only on RESULT_OK; a cancelled pick falls through to the
        // later checks.
        if (resultCode == Activity.RESULT_OK &&
                requestCode==AppConfig.requestCodeGetImage) {

            // handle pick image result
            handleImportIntent(resultIntent);
            return;
        }

        if (requestCode == AppConfig.requestCodeNewSign && resultCode == Activity.RESULT_OK) {
            if (adapter != null) {
                adapter.refresh();
                refreshList();
            }
            return;
        }

        // Other results go to ActivityResultHelper; if it handles one, the list and menu are
        // refreshed, otherwise super receives it.
        if (ActivityResultHelper.handleActivityResult(getActivity(), requestCode, resultCode, resultIntent)) {
            if (adapter != null) {
                adapter.refresh();
                refreshList();
            }
            refreshList();
            return;
        }

        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is not called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflateMenu(menu, inflater);
        // Applies visibility right after inflation so share and delete-all match the current count
        // from the start.
        refreshList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (handleMenuAction(item.getItemId())) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new adapter is built on every resume and replaces the one the list was showing.
        this.adapter = new SignatureListAdapter(getActivity());
        setListAdapter(adapter);

        refreshList();
    }

    @Override
    public void updateMenuVisibility(Menu menu) {

        if (menu == null) {
            return;
        }

        // At least one signature shows both actions: a count of 0 hides share and delete-all, a
        // count of 3 shows both.
        boolean status = adapter.getCount() > 0;
        MenuItem shareMi = menu.findItem(R.id.action_share);
        // Either item may be absent from the inflated menu, so each lookup is null-checked.
        if (shareMi != null) {
            shareMi.setVisible(status);
        }
        MenuItem deleteAllMi = menu.findItem(R.id.action_delete_all);
        if (deleteAllMi != null) {
            deleteAllMi.setVisible(status);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Toggles the tapped item in the adapter, then refreshes the menu state.
        adapter.toggleItem(position);
        refreshList();
    }
}

/*
 * Lists the documents of the current folder through a DocumentAdapter and turns list taps,
 * context-menu items, toolbar items and activity results into open, rename, tag, share, merge,
 * move, delete, paste and import actions. The fields folderId, docsAdapter, inEditMode and
 * contextMenuInfo hold the shared state. onResume and openFolder rebuild the adapter for folderId.
 * inEditMode decides whether a tap opens a document or toggles its selection. onCreateContextMenu
 * stores the long-pressed row, and handleMenuAction reads it before onContextItemSelected clears
 * it. Bulk work is split into ProgressWorkTask subclasses, with the file work in doWork and the
 * list refresh or share intent in onFinished; moves and merges use separate listener and task
 * classes that reach back into this fragment's fields.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.google.android.material.chip.Chip;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;

public class DocsFragment extends BaseListFragment implements UriUtils.PickerCallback {

    /**
     * Static, so the last tapped position outlives this fragment instance. onListItemClick sets
     * it, and onResume scrolls back to it only while it is below the new adapter's count. -1 means
     * no position.
     */
    public static int selectedPosition = -1;
    DocumentAdapter docsAdapter = null;

    /**
     * Set in onAttach only when the host is a FoldersActivity. It guards the casts to
     * FoldersActivity in refreshFolderHost and openFolder.
     */
    private boolean attachedToFolders = false;
    boolean inEditMode = false;
    /**
     * Row info from the last long-press on the list, set in onCreateContextMenu and reset to null
     * by onContextItemSelected after every item. A non-null value is what sends handleMenuAction
     * down the single-row path instead of the selection path.
     */
    AdapterView.AdapterContextMenuInfo contextMenuInfo = null;

    /**
     * A null or empty id gets the generic all title and lists every folder name as a tag.
     * onActivityResult replaces null with the saved default folder.
     */
    String folderId; // current folder in use (parent)
    /**
     * Created in setupDragDrop. Its drag flag is forced on during a drag and is otherwise the
     * opposite of the swipe-to-delete preference.
     */
    private DragSortController dragSorter = null;

    private EditText titleEdit = null;

    private TextView titleView = null;
    private TextView descriptionView = null;
    private TextView sizeView = null;
    /**
     * Adapter position of the document being renamed, or -1 when no rename is active; cancelRename
     * and onBackPressed test it against -1.
     */
    private int renamePosition = -1;

    SearchView searchView;

    // Register the view that shows the context menu for future use.
    private void registerContextMenu() {
        registerForContextMenu(getListView());
    }

    // Inline editing of titles is disabled; renaming always goes through a dialog.
    private boolean canRename() {
        return false;
    }

    /**
     * Renames the document at renamePosition through a dialog prefilled with its current title.
     * renameDoc must set renamePosition and titleView before calling this, because the OK handler
     * reads both after this method returns.
     */
    private void showRenameDialog() {

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle(getString(R.string.rename));
        // Set an EditText view to get user input
        final EditText input = new EditText(getActivity());
        input.setText(Document.getDocumentTitle(getActivity(), folderId, (String)docsAdapter.getItem(renamePosition)));
        alert.setView(input);

        alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String nt = input.getText().toString();
                // Clearing the field renames the document to the platform's untitled string
                // instead of an empty title.
                if (nt.length() == 0)
                    nt = getActivity().getString(android.R.string.untitled);

                Document.renameDocument(getActivity(), folderId, (String)docsAdapter.getItem(renamePosition), nt);
                // The description is read back after the rename and written into the stored row's
                // title view, so only that row changes on screen without reloading the adapter.
                String newdesc = Document.getDescription(getActivity(), folderId, (String)docsAdapter.getItem(renamePosition));
                titleView.setText(newdesc);
            }
        });

        alert.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();

    }

    // Share all selected PDF Documents.
    private void shareAllAsPdf() {

        if (!ensureProjectSelected())
            return;

        // A password is asked for first only when PDF encryption is on and the advanced writer is
        // chosen. Either way the work ends in a SharePdfTask created with option false.
        if (Preferences.isPdfEncryption(getActivity()) && Preferences.getPdfWriter(getActivity())==PdfExporter.PdfWriterMode.PDF_WRITER_ADVANCED)
            PdfExporter.showPasswordDialog(getActivity(), new View.OnClickListener() {
                public void onClick(View arg0) {
                    new SharePdfTask(getActivity(), false);
                }
            });
        else
            new SharePdfTask(getActivity(), false);
    }

    // Share document if it was selected as a PDF document.
    private void shareDocAsPdf(final int position) {
        // The page list is read and the pages are loaded before sending; every export path in this
        // class uses the same two steps.
        Document doc = new Document(getActivity(), folderId, (String)docsAdapter.getItem(position));
        String list[] = doc.readDocument();
        doc.loadPages(getActivity(), list);

        doc.sendPdf(getActivity());
    }

    // Share all selected documents as JPEG images.
    private void shareAllAsJpegs() {

        if (!ensureProjectSelected())
            return;

        new ShareJpegsTask(getActivity());
    }

    /**
     * Copies each page of every selected document to a temporary JPEG named after the document's
     * safe title and page number. It collects content URIs for the copies and hands them all to
     * one ACTION_SEND_MULTIPLE intent.
     */
    class ShareJpegsTask extends ProgressWorkTask {

        /**
         * Filled by doWork and read by onFinished.
         */
        final ArrayList uris = new ArrayList();
        final ArrayList docs;

        public ShareJpegsTask(Activity activity) {
            super(activity);
            // The selected paths are taken when the task is constructed, not when doWork runs.
            docs = docsAdapter.getSelectedPaths();
        }

        @Override
        public void onFinished() {
            // With nothing to send, no intent is started. An error is shown only if
            // AppConfig.lastError holds one.
            if (uris.size() == 0) {
                if (AppConfig.lastError != AppConfig.ErrorCode.ERROR_OK)
                    AppConfig.showLastError(getActivity());
                return;
            }

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putExtra(Intent.EXTRA_SUBJECT, "Here are some files.");
            intent.setType("image/jpeg");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivity(intent);
        }

        @Override
        public void doWork() {
            final int numDocuments = docs.size();

            for (int i = 0; i < numDocuments; i++) {

                Document document = new Document(getActivity(), folderId, (String)docs.get(i));
                String pages[] = document.readDocument();
                document.loadPages(getActivity(), pages);

                for (int j = 0; j < document.getPageCount(); j++) {

                    ScanPage page = document.getPage(j);
                    // Page numbers in the name start at 1. Example: index 0 of a document whose
                    // safe title is Invoice gives Invoice Page 1.
                    String title = document.getSafeTitle()+ " Page " + Integer.toString(j + 1);
                    String imagePath = Utils.tmpImageFile(getActivity(), title);
                    Utils.copyFile(page.getPageImagePath(), imagePath);

                    File imageFile = new File(imagePath);
                    // Only copies that exist and are non-empty are shared, so a failed copy drops
                    // that page instead of attaching an empty file.
                    if (imageFile.exists() && imageFile.length() > 0) {
                        uris.add(FileUtils.getUriForFile(getActivity(), imageFile));
                    }
                }
            }
        }
    }

    /**
     * Writes each selected document to its own temporary PDF, encrypted or not according to the
     * preference read at write time. The non-empty files are shared in one ACTION_SEND_MULTIPLE
     * intent; with none, the same error rule as ShareJpegsTask applies.
     */
    class SharePdfTask extends ProgressWorkTask {

        final ArrayList uris = new ArrayList();
        final ArrayList docs;
        private boolean option;

        public SharePdfTask(Activity activity, boolean option) {
            super(activity);
            docs = docsAdapter.getSelectedPaths();
            this.option = option;
        }

        @Override
        public void onFinished() {
            if (uris.size() == 0) {
                if (AppConfig.lastError != AppConfig.ErrorCode.ERROR_OK)
                    AppConfig.showLastError(getActivity());
                return;
            }

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putExtra(Intent.EXTRA_SUBJECT, "Here are some files.");
            intent.setType("application/pdf");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivity(intent);
        }

        @Override
        public void doWork() {
            final int numDocuments = docs.size();

            for (int i = 0; i < numDocuments; i++) {

                Document document = new Document(getActivity(), folderId, (String)docs.get(i));
                String pages[] = document.readDocument();
                document.loadPages(getActivity(), pages);

                String title = document.getSafeTitle();
                String pdfPath = Utils.tmpPdfFile(getActivity(), title);
                PdfExporter.writeDocumentToFile(document, getActivity(), pdfPath, Preferences.isPdfEncryption(getActivity()));

                File pdfFile = new File(pdfPath);
                // A PDF that was not written, or that is empty, is left out of the share.
                if (pdfFile.exists() && pdfFile.length() > 0) {
                    Uri uri = FileUtils.getUriForFile(getActivity(), pdfFile);
                    uris.add(uri);
                }
            }
        }
    }

    // Launch the camera to scan a new document.
    private void openCamera() {
        CameraUtils.startCameraFromFragment(this, false);
    }

    // Share document if it was selected as a JPEG documents.
    private void shareDocAsJpegs(final int position) {
        Document doc = new Document(getActivity(), folderId, (String)docsAdapter.getItem(position));
        String list[] = doc.readDocument();
        doc.loadPages(getActivity(), list);

        doc.sharePages(getActivity());
    }

    // Cancel ongoing rename operation.
    private void cancelRename() {
        // With no rename active there is nothing to restore.
        if (renamePosition == -1)
            return;

        // Reverses the layout change of inline renaming: the editor is hidden and the title,
        // description and size views return.
        titleEdit.setVisibility(View.INVISIBLE);
        titleView.setVisibility(View.VISIBLE);
        descriptionView.setVisibility(View.VISIBLE);
        sizeView.setVisibility(View.VISIBLE);

        ListView lv = getListView();

        // Lets the list take focus before its children again and requests it, so the row's title
        // editor gives up focus.
        if (!lv.isFocused()) {
            lv.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            lv.requestFocus();
        }

        renamePosition = -1;

    }

    /**
     * Returns true when the adapter has a selection. Otherwise it shows the projnotsel message in
     * a cancelable dialog and returns false, and callers then stop.
     */
    private boolean ensureProjectSelected() {
        if (docsAdapter.hasSelection())
            return true;
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());

        builder.setMessage(getString(R.string.projnotsel))
                .setCancelable(true)
        ;

        android.app.AlertDialog alert = builder.create();
        alert.show();
        return false;
    }

    /**
     * Merging goes ahead only when the adapter reports a multiple selection. Otherwise it shows
     * the cantmerge message and returns false.
     */
    private boolean ensureMergeable() {
        if (docsAdapter.hasMultipleSelection())
            return true;
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());

        builder.setMessage(getString(R.string.cantmerge))
                .setCancelable(true)
        ;

        android.app.AlertDialog alert = builder.create();
        alert.show();
        return false;
    }

    /**
     * Used for the context menu. The edit group shows only in edit mode, and the paste group only
     * while PageList holds pages.
     */
    private void updateEditMenu(Menu menu) {
        if (inEditMode)
            menu.setGroupVisible(R.id.group_edit, true);
        else
            menu.setGroupVisible(R.id.group_edit, false);

        menu.setGroupVisible(R.id.group_paste, PageList.hasPages());
    }

    /**
     * Rebuilds the chips in the host activity's tags_group. With no folder chosen, the tags are
     * all folder names; otherwise they are the page names listed for that folder. An empty list
     * gives one non-checkable placeholder chip. Otherwise each chip is checkable and reapplies the
     * tag filter whenever its checked state changes.
     */
    private void refreshTags() {
        com.google.android.material.chip.ChipGroup chipGroup = getActivity().findViewById(R.id.tags_group);
        // Returns without doing anything when the activity layout has no tag group.
        if (chipGroup == null)
            return;

        // Old chips are removed first, so repeated calls do not duplicate tags; the new chips
        // start unchecked.
        chipGroup.removeAllViews();

        ArrayList<String> tags;
        if (folderId==null || folderId.length()==0)
            tags = FolderUtils.listAllFolderNames(getActivity());
        else
            tags = FolderUtils.listPageNames(getActivity(), folderId);

        if (tags.size() == 0) {
            Chip chip = new Chip(getActivity());
            chip.setText(getActivity().getText(R.string.no_tags));
            chip.setCloseIconVisible(false);
            chip.setCheckable(false);
            chipGroup.addView(chip);
        } else {
            for (String tag : tags) {
                Chip chip = new Chip(getActivity());
                chip.setText(tag);
                chip.setCloseIconVisible(false);
                chip.setCheckable(true);
                chip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        applyTagFilter();
                    }
                });
                chipGroup.addView(chip);
            }
        }
    }

    /**
     * Opens TagUtils tag editing for all selected paths and rebuilds the chips when the listener
     * reports a change. Returns at once when the selection is null or empty.
     */
    private void addTagsToSelection() {

        ArrayList folders = docsAdapter.getSelectedPaths();
        if (folders == null || folders.size() == 0)
            return;

        TagUtils.addTags(getActivity(), folders, folderId, false, new TagUtils.TagsChangedListener() {
            @Override
            public void onTagsChanged() {
                refreshTags();
            }
        });
    }

    /**
     * In edit mode with a selection, the whole selection is tagged; otherwise only the
     * long-pressed row is.
     */
    private void addTagsFromMenu() {
        if (contextMenuInfo == null)
            return;

        if (inEditMode && docsAdapter.hasSelection()) {
            addTagsToSelection();
            return;
        }

        addTagToDoc(contextMenuInfo.position);
    }

    private void addTagToDoc(final int position) {
        ArrayList folders = new ArrayList();
        folders.add((String)docsAdapter.getItem(position));
        TagUtils.addTags(getActivity(), folders, folderId, false, new TagUtils.TagsChangedListener() {
            @Override
            public void onTagsChanged() {
                refreshTags();
            }
        });
    }

    /**
     * Hides the tag panel only while inEditMode is true at call time. Callers that clear
     * inEditMode before calling it leave the panel as it is.
     */
    private void hideTagsPanel() {
        if (!inEditMode)
            return;
        View tagsParent = getActivity().findViewById(R.id.tags_parent);
        if (tagsParent != null)
            tagsParent.setVisibility(View.GONE);
    }

    /**
     * Asks the hosting FoldersActivity to reload its folders after documents change. Under any
     * other host it does nothing, which keeps the cast valid.
     */
    final void refreshFolderHost() {
        if (!attachedToFolders)
            return;
        ((FoldersActivity)getActivity()).reloadFolders();
    }

    /**
     * Shown after a move. Yes calls openFolder with the destination name and its index in the full
     * folder list; no does nothing.
     */
    final void askOpenDestination(final String folderName, final int position) {

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());

        builder.setMessage(getString(R.string.ask_open_destination))
                .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openFolder(folderName, position);
                    }
                })
                .setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Switches to another folder: it selects the host's folder entry, replaces the adapter, leaves
     * edit mode, clears the selection, reloads the host's folders and sets the activity title.
     */
    private void openFolder(String newFolderId, int position) {
        if (attachedToFolders) {
            ((FoldersActivity) getActivity()).selectFolderPosition(position + 1);
        }
        folderId = newFolderId;
        // A new adapter replaces the old one, so anything the old adapter held is discarded along
        // with it.
        setListAdapter(docsAdapter = new DocumentAdapter(getActivity(), folderId));
        inEditMode = false;
        refreshList();
        updateOptionsMenu();
        hideTagsPanel();
        docsAdapter.clearSelection();
        refreshFolderHost();

        // An empty or null id shows the generic all title; any other id shows the name read
        // through FolderUtils.
        String title = getActivity().getString(R.string.all);
        if (folderId!=null && folderId.length() != 0) {
            title = FolderUtils.readFolderName(getActivity(), folderId);
        }
        getActivity().setTitle(title);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // In edit mode a tap only toggles that row's selection. Otherwise it records the position,
        // opens the document and starts PagesListActivity with CLEAR_TOP, which closes any
        // activities above an existing instance of that screen.
        if (inEditMode)
            docsAdapter.toggleSelected(position);
        else {
            selectedPosition = position;
            Document.openDocument(getActivity(), folderId, (String) docsAdapter.getItem(position));
            Intent i = new Intent(getActivity(), PagesListActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }

    /**
     * JPEG sharing from the context menu. In edit mode with a selection it shares the whole
     * selection; otherwise it shares the long-pressed row.
     */
    private void shareDocFromMenu() {
        if (contextMenuInfo == null)
            return;

        if (inEditMode && docsAdapter.hasSelection()) {
            shareAllAsJpegs();
            return;
        }
        shareDocAsJpegs(contextMenuInfo.position);
    }


    /**
     * Deletes the whole selection after a non-cancelable yes/no dialog. Yes runs the deletion in a
     * ProgressWorkTask, then refreshes the list, clears the selection and keeps the scroll
     * position.
     */
    private void confirmDeleteSelected() {

        if (!ensureProjectSelected())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String s, s1, s2;
        s = getString(R.string.askdeletescans);
        s1 = getString(R.string.yes);
        s2 = getString(R.string.no);

        builder.setMessage(s)
                .setCancelable(false)
                .setPositiveButton(s1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        ((ToolbarActivity)getActivity()).backAsUp = true;
                        new ProgressWorkTask(getActivity()) {

                            @Override
                            public void onFinished() {
                                // The first visible row is captured before the refresh and clamped
                                // to the new last index. Example: first visible 9 with 5 documents
                                // left gives 4. An empty list gives -1, which skips the scroll.
                                int position = getListView().getFirstVisiblePosition();
                                docsAdapter.refresh();
                                docsAdapter.clearSelection();
                                position = Math.min(position, docsAdapter.getCount()-1);
                                if (position >= 0)
                                    getListView().setSelectionFromTop(position, 0);
                                refreshFolderHost();
                            }

                            @Override
                            public void doWork() {
                                // The selection is read when the work runs. It is cleared only in
                                // onFinished, after the deletion.
                                Document.deleteDocuments(getActivity(), folderId, docsAdapter.getSelectedPaths());
                            }
                        };

                    }
                })
                .setNegativeButton(s2, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
        ;

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * In edit mode with a selection this confirms deleting the whole selection; otherwise it
     * confirms deleting only the long-pressed row.
     */
    protected void deleteSelectedDoc() {
        if (contextMenuInfo == null)
            return;

        if (inEditMode && docsAdapter.hasSelection()) {
            confirmDeleteSelected();
            return;
        }
        confirmDeleteDoc(contextMenuInfo.position);
    }

    /**
     * Merges the selected documents into a target Document. The target is built from the first
     * selected value before the dialog opens, so both buttons can use its folder and path. The
     * title field is prefilled with the target's title, and OK hands the target and the field to
     * MergeDialogListener.
     */
    private void mergeDocs() {
        if (!ensureMergeable())
            return;

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle(getString(R.string.mergenewname));
        final EditText input = new EditText(getActivity());
        final Document doc = new Document(getActivity(), docsAdapter.getFirstSelectedValue(getActivity()));
        input.setText(doc.getTitle());
        alert.setView(input);

        alert.setPositiveButton(getString(android.R.string.ok), new MergeDialogListener(this, doc, input));

        alert.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancel deletes the new, empty target document (folder and directory name). OK
                // hands the target to MergeTask instead.
                Document.deleteDocument(getActivity(), new File(doc.getFolderPath()).getName(), new File(doc.getPath()).getName());
            }
        });

        alert.show();
    }

    /**
     * Shows the top-level folders except the one the selection has in common, then moves the whole
     * selection to the folder picked. The index of the removed folder goes to the listener so that
     * dialog positions can be mapped back to the full list.
     */
    private void moveSelectedToFolder() {

        if (!ensureProjectSelected())
            return;

        // May be null, in which case no folder is left out of the picker.
        String baseFolderName = docsAdapter.getCommonValue(getActivity());

        ArrayList folders = FolderUtils.listTopFolders(getActivity());

        int self = -1;
        if (baseFolderName != null) {
            // Only the last slash-separated segment is looked up; for example, Work/Invoices is
            // matched as Invoices. A value made only of slashes splits to an empty array, and then
            // the whole value is used.
            String[] splitName = baseFolderName.split("/");
            String baseName = baseFolderName;
            if (splitName != null && splitName.length > 0)
                baseName = splitName[splitName.length - 1];
            self = folders.indexOf(baseName);
            // Removing the entry shifts every later folder down by one in the dialog;
            // MoveSelectedTask undoes this shift using self.
            if (self != -1)
                folders.remove(self);
        }

        int numFolders = folders.size();
        CharSequence[] optionsArray = new CharSequence[numFolders];

        int i = 0;
        for (i = 0; i < numFolders; i++) {
            // Dialog labels are the folder names read through FolderUtils, in the order of the
            // filtered list.
            optionsArray[i] = FolderUtils.readFolderName(getActivity(), (String)folders.get(i));
        }

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.selectfoldername)
                .setItems(optionsArray, new MoveSelectedListener(this, self));
        builder.show();

    }

    /**
     * Works like moveSelectedToFolder, but for the long-pressed row, whose folder comes from
     * getItemValue. docId is captured now because contextMenuInfo is cleared as soon as the menu
     * item has been handled, before the dialog is clicked.
     */
    private void moveDocToFolder() {
        if (contextMenuInfo == null)
            return;

        if (inEditMode && docsAdapter.hasSelection()) {
            moveSelectedToFolder();
            return;
        }

        final String docId = (String)docsAdapter.getItem(contextMenuInfo.position);
        String baseFolderName = docsAdapter.getItemValue(getActivity(), contextMenuInfo.position);

        ArrayList folders = FolderUtils.listTopFolders(getActivity());

        int self = -1;
        if (baseFolderName != null) {
            String[] splitName = baseFolderName.split("/");
                String baseName = baseFolderName;
            if (splitName != null && splitName.length > 0)
                baseName = splitName[splitName.length - 1];

            self = folders.indexOf(baseName);

            if (self != -1)
                folders.remove(self);
        }

        int numFolders = folders.size();
        CharSequence[] optionsArray = new CharSequence[numFolders];

        int i = 0;
        for (i = 0; i < numFolders; i++) {
            optionsArray[i] = FolderUtils.readFolderName(getActivity(), (String)folders.get(i));
        }

        AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.selectfoldername)
                .setItems(optionsArray, new MoveDocListener(this, self, docId));
        builder.show();

    }

    /**
     * Mails the long-pressed document through ReportMailer, after reading its page list and
     * loading the pages.
     */
    private void sendByEmail() {
        if (contextMenuInfo == null)
            return;

        Document doc = new Document(getActivity(), folderId, (String)docsAdapter.getItem(contextMenuInfo.position));
        String pages[] = doc.readDocument();
        doc.loadPages(getActivity(), pages);
        new ReportMailer(getActivity(), doc, false);
    }

    /**
     * Rows are redrawn after the adapter's selection changes so that they show the new state.
     */
    protected void selectAll() {
        docsAdapter.selectAll();
        docsAdapter.notifyDataSetChanged();
    }

    protected void selectNone() {
        docsAdapter.clearSelection();
        docsAdapter.notifyDataSetChanged();
    }

    /**
     * PDF counterpart of shareDocFromMenu. In edit mode with a selection it shares the whole
     * selection; otherwise only the long-pressed row.
     */
    private void shareDoc() {
        if (contextMenuInfo == null)
            return;

        if (inEditMode && docsAdapter.hasSelection()) {
            shareAllAsPdf();
            return;
        }
        shareDocAsPdf(contextMenuInfo.position);
    }

    /**
     * Starts renaming the long-pressed row. Any active rename is cancelled first, and then the
     * row's views are looked up. canRename decides between the rename dialog and inline editing
     * inside the row.
     */
    protected void renameDoc() {
        if (contextMenuInfo == null)
            return;

        cancelRename();
        renamePosition = contextMenuInfo.position;

        // The row views go into fields because the dialog's OK handler, the inline editor and
        // cancelRename use them after this method returns.
        titleView = contextMenuInfo.targetView.findViewById(R.id.title);
        titleEdit = contextMenuInfo.targetView.findViewById(R.id.editTitle);
        descriptionView = contextMenuInfo.targetView.findViewById(R.id.description);
        sizeView = contextMenuInfo.targetView.findViewById(R.id.size);

        if (!canRename())
            {
            showRenameDialog();
            return;
        }

        renamePosition = contextMenuInfo.position;
        if (titleEdit == null)
            return;
        titleEdit.setText(Document.getDocumentTitle(getActivity(), folderId, (String)docsAdapter.getItem(renamePosition)));

        titleEdit.setVisibility(View.VISIBLE);

        titleView.setVisibility(View.INVISIBLE);
        descriptionView.setVisibility(View.INVISIBLE);
        sizeView.setVisibility(View.INVISIBLE);

        // Lets the row's editor take focus ahead of the list, then forces the soft keyboard open.
        getListView().setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        titleEdit.requestFocus();
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        titleEdit.setOnEditorActionListener(new EditText.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {

                // Only the Done action commits the name. Returning false lets the editor's default
                // handling run as well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String nt = titleEdit.getText().toString();
                    if (nt.length() == 0)
                        nt = getActivity().getString(android.R.string.untitled);
                    Document.renameDocument(getActivity(), folderId, (String)docsAdapter.getItem(renamePosition), nt);
                    String newdesc = Document.getDescription(getActivity(),folderId, (String) docsAdapter.getItem(renamePosition));
                    titleView.setText(newdesc);
                    cancelRename();
                }
                return false;
            }
        });
    }

    /**
     * Wires the list's drag-sort controller and drop callbacks. A press reported by the controller
     * asks to delete that row. A drop reorders the adapter and saves the new order. The drag flag
     * is forced on while a drag runs and is reset from the swipe-to-delete preference when it
     * ends.
     */
    void setupDragDrop() {
        final ListView listView = getListView();

        if (listView != null) {
            DragSortController controller = new DragSortController(listView, new DragSortController.ItemPressListener() {
                @Override
                public DragSortController.PressResult onItemPress(AbsListView listView, int position) {
                    final int id = position;
                    // The confirmation builds and shows a dialog, so it is posted to the UI
                    // thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            confirmDeleteDoc(id);
                        }
                    });
                    return null;
                }
            }, DragSortController.UndoMode.SINGLE_UNDO);
            dragSorter = controller;

            // Dragging is enabled only while swipe-to-delete is off.
            dragSorter.setDragEnabled(!Preferences.isSwipeToDel(getActivity()));

        } else
            dragSorter = null;

        final DragDropListView list = (DragDropListView)listView;
        list.setDropListener(new DragDropListView.DropListener() {
            @Override
            public void onDrop(int from, int to) {
                // Moves the item, selects it at its new position and saves the new order through
                // savePaths.
                docsAdapter.moveItem(from, to);
                list.setSelection(to);
                docsAdapter.savePaths();
            }
        });

        list.setRemoveListener(new DragDropListView.RemoveListener() {
            @Override
            public void remove(int which) {
                // A removed row is passed to the adapter's onSelectionChanged; nothing is deleted
                // here.
                docsAdapter.onSelectionChanged(docsAdapter.getItem(which));
            }
        });

        list.setDragListener(new DragDropListView.DragListener() {
            @Override
            public void onDragMoved(int from, int to) {
            }

            @Override
            public void onDragStarted() {
                dragSorter.setDragEnabled(true);
            }

            @Override
            public void onDragEnded() {
                dragSorter.setDragEnabled(!Preferences.isSwipeToDel(getActivity()));
            }
        });
    }

    @Override
    public void forwardActivityResult(Fragment f, int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Applies the edit-mode state to the adapter and keeps the scroll position. In edit mode the
     * search filter text is cleared first. The first visible row is clamped to the new last index
     * in the same way as after a delete.
     */
    void refreshList() {

        if (inEditMode)
            docsAdapter.setFilterText("");

        int position = getListView().getFirstVisiblePosition();
        docsAdapter.setGrabMode(inEditMode);
        position = Math.min(position, docsAdapter.getCount()-1);
        if (position >= 0)
            getListView().setSelectionFromTop(position, 0);
        getListView().setSelectionFromTop(position, 0);
    }

    protected void updateOptionsMenu() {
        refreshMenuState();
    }

    /**
     * Once the picker is open, starts the pages screen with the flag that skips the processing
     * question. Any exception from starting it is caught and ignored.
     */
    @Override
    public void onPickerOpened() {
        try {
            Intent i = new Intent(getActivity(), PagesListActivity.class);
            i.putExtra(PagesListFragment.dontAskProcessExtra, true);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } catch (Exception e) {
        }
    }

    /**
     * Reloads the adapter when the picker finishes.
     */
    @Override
    public void onPickFinished() {
        docsAdapter.refresh();
    }

    @Override
    public int getActionMenuResId() {
        return R.menu.docs_abar;
    }

    /**
     * Returns false when it handled the back press itself, either by leaving edit mode or, failing
     * that, by cancelling an inline rename. Returns true only when neither applies.
     */
    boolean onBackPressed() {
        if (inEditMode) {
            inEditMode = false;
            refreshList();
            updateOptionsMenu();
            hideTagsPanel();
            return false;
        }

        if (renamePosition != -1) {
            cancelRename();
            return false;
        }

        return true;
    }

    /**
     * Shared dispatcher for options-menu and context-menu items. It returns false for ids it does
     * not know, so that the callers fall back to super. Several cases branch on contextMenuInfo:
     * non-null takes the single-row path, null takes the selection path.
     */
    @Override
    public boolean handleMenuAction(int itemid) {
        switch (itemid) {

            case R.id.paste:
                pasteDocs();
                break;


            case R.id.add_tag:
                if (contextMenuInfo != null)
                    addTagsFromMenu();
                else
                    addTagsToSelection();
                break;

            case R.id.done:
                inEditMode = false;
                refreshList();
                updateOptionsMenu();
                hideTagsPanel();
                break;

            case R.id.menu_camera:
                openCamera();
                break;

            // These ids run the adapter methods shown: sort_name runs deleteDocs, sort_date_create
            // runs exportDocs, sort_date_modif runs shareDocs, sort_num_pages runs moveDocs and
            // sort_size runs copyDocs.
            case R.id.sort_name:
                docsAdapter.deleteDocs(getActivity());
                break;
            case R.id.sort_date_create:
                docsAdapter.exportDocs(getActivity());
                break;
            case R.id.sort_date_modif:
                docsAdapter.shareDocs(getActivity());
                break;
            case R.id.sort_num_pages:
                docsAdapter.moveDocs(getActivity());
                break;
            case R.id.sort_size:
                docsAdapter.copyDocs(getActivity());
                break;

            case R.id.menu_edit:
                // Entering edit mode makes taps toggle selection, and updateMenuVisibility then
                // shows only the edit group.
                inEditMode = true;
                refreshList();
                updateOptionsMenu();
                hideTagsPanel();
                break;

            case R.id.preview:
                previewDoc();
                break;

            case R.id.selectall:
                selectAll();
                break;

            case R.id.selectnone:
                selectNone();
                break;

            case R.id.quickmail:
                if (contextMenuInfo != null)
                    sendByEmail();
                break;

            case R.id.share:
                if (contextMenuInfo != null)
                    shareDoc();
                else
                    shareAllAsPdf();
                break;

            case R.id.shareasjpegs:
                if (contextMenuInfo != null)
                    shareDocFromMenu();
                else
                    shareAllAsJpegs();
                break;

            // Toggles the tag panel. Hiding it while chips are checked also removes the adapter's
            // tag filter, though the chips themselves stay checked.
            case R.id.tags: {
                View tagsParent = getActivity().findViewById(R.id.tags_parent);
                if (tagsParent != null) {
                    if (tagsParent.getVisibility() == View.VISIBLE) {
                        tagsParent.setVisibility(View.GONE);
                        if (getCheckedTags().size() > 0 && docsAdapter != null) {
                            docsAdapter.setTagFilter(null);
                            docsAdapter.notifyDataSetChanged();
                        }
                    } else {
                        tagsParent.setVisibility(View.VISIBLE);
                    }
                }
                break;
            }

            case R.id.action_load:
                UriUtils.launchPickerFragment(this);
                break;

            case R.id.action_load_pdf:
                PdfExporter.pickPdfFromFragment(this, true, folderId);
                break;

            case R.id.move_to_folder:
                if (contextMenuInfo != null)
                    moveDocToFolder();
                else
                    moveSelectedToFolder();
                break;

            case R.id.merge_docs:
                mergeDocs();
                break;

            case R.id.delete_doc:
                if (contextMenuInfo != null)
                    deleteSelectedDoc();
                else
                    confirmDeleteSelected();
                break;

            case R.id.rename_doc:
                renameDoc();
                break;

            default:
                return false;
        }
        return true;
    }

    /**
     * In edit mode only the edit group shows and the search view becomes invisible, keeping its
     * space. Otherwise the normal and folder groups and the search view show.
     */
    @Override
    public void updateMenuVisibility(Menu menu) {

        if (menu==null)
            return;

        if (inEditMode) {
            menu.setGroupVisible(R.id.group_normal, false);
            menu.setGroupVisible(R.id.group_folder, false);
            menu.setGroupVisible(R.id.group_edit, true);
            if (searchView!=null)
                searchView.setVisibility(View.INVISIBLE);
        } else {
            menu.setGroupVisible(R.id.group_normal, true);
            menu.setGroupVisible(R.id.group_folder, true);
            menu.setGroupVisible(R.id.group_edit, false);
            if (searchView!=null)
                searchView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Registers the list for context menus, builds the tag chips and starts with the tag panel
        // hidden.
        super.onViewCreated(view, savedInstanceState);

        if (FeatureGate.licensed)
            ActivityUtils.findMenuView(getActivity());
        registerContextMenu();

        FloatingActionButton fab = getActivity().findViewById(R.id.fab);

        refreshTags();

        View tagsParent = getActivity().findViewById(R.id.tags_parent);
        if (tagsParent != null)
            tagsParent.setVisibility(View.GONE);

    }

    @Override
    public int getToolbarMenuResId() {
        return R.menu.docs_tbar;
    }

    /**
     * Deletes one row after a non-cancelable dialog. The message is the askdeleteonescan text, a
     * space, the document title and a question mark. The deletion runs directly in the click
     * handler, not in a task, and then the list is refreshed with the scroll position clamped as
     * after a bulk delete.
     */
    void confirmDeleteDoc(final int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String s, s1, s2;
        s = getString(R.string.askdeleteonescan) + " " + Document.getDocumentTitle(getActivity(), folderId, (String)docsAdapter.getItem(position));
        s += "?";
        s1 = getString(android.R.string.yes);
        s2 = getString(android.R.string.no);

        builder.setMessage(s)
                .setCancelable(false)
                .setPositiveButton(s1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        ((ToolbarActivity)getActivity()).backAsUp = true;
                        // The row is looked up again by the captured position when yes is clicked.
                        Document.deleteDocument(getActivity(), folderId, (String)docsAdapter.getItem(position));
                        int positionPage = getListView().getFirstVisiblePosition();
                        docsAdapter.refresh();
                        positionPage = Math.min(positionPage, docsAdapter.getCount()-1);
                        if (positionPage >= 0)
                            getListView().setSelectionFromTop(positionPage, 0);
                        getListView().setSelectionFromTop(positionPage, 0);
                        refreshFolderHost();
                    }
                })
                .setNegativeButton(s2, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
        ;

        AlertDialog alert = builder.create();
        alert.show();
    }

    public void refreshFolderList() {
        docsAdapter.refresh();
    }

    // Initialize the fragment.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every new instance starts outside edit mode. setHasOptionsMenu makes the fragment
        // receive onCreateOptionsMenu.
        inEditMode = false;
        setHasOptionsMenu(true);
    }

    // Called on resume.
    @Override
    public void onResume() {
        // Picks the folder and rebuilds the adapter, installs the search view, sets the title and
        // scrolls back to the last opened row.
        super.onResume();

        // A folder_id argument wins, even when its value is null, and is saved as the default
        // folder, with null saved as an empty string. Without the argument the saved default is
        // used.
        if (getArguments().containsKey("folder_id")) {
            folderId = getArguments().getString("folder_id");
            if (folderId != null) {
                Preferences.setDefaultFolder(getActivity(), folderId);
            } else
                Preferences.setDefaultFolder(getActivity(), "");

            setListAdapter(docsAdapter = new DocumentAdapter(getActivity(), folderId));
        } else {
            folderId = Preferences.getDefaultFolder(getActivity());
            setListAdapter(docsAdapter = new DocumentAdapter(getActivity(), folderId));
        }

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(30);
            View actionBarView = View.inflate(actionBar.getThemedContext(), R.layout.search, null);
            // The custom search view goes on the right side of the action bar.
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(Gravity.RIGHT);
            actionBar.setCustomView(actionBarView, layoutParams);
            searchView = (SearchView) actionBarView.findViewById(R.id.searchView);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Each text change refilters the adapter. Submit returns false, so the
                    // SearchView's default submit handling still runs.
                    if (docsAdapter != null) {
                        docsAdapter.setFilterText(newText);
                        docsAdapter.notifyDataSetChanged();
                    }
                    return false;
                }
            });
        }

        String title = getActivity().getString(R.string.all);
        if (folderId!=null && folderId.length() != 0) {
            title = FolderUtils.readFolderName(getActivity(), folderId);
        }

        getActivity().setTitle(title);

        // selectedPosition is static and may come from another folder, so it is used only when it
        // is within the new adapter's range.
        if (selectedPosition >=0 && selectedPosition < docsAdapter.getCount())
            getListView().setSelectionFromTop(selectedPosition, 0);

    }

    @Override
    public int getMenuResId() {
        return R.menu.docs;
    }

    @Override
    public void startSelectArea() {
        // When autoselect is on, a bounds-calculation export task starts before SelectAreaActivity
        // opens.
        if (Preferences.isAutoselect(getActivity()))
            AppConfig.startExportTask(getActivity(), ImageProcessor.ProcessType.PROCESS_CALCBOUNDS, false, false);

        Intent intent = new Intent(getActivity(), SelectAreaActivity.class);
        startActivity(intent);
    }


    // Called when the fragment is stopped.
    @Override
    public void onStop()
    {
        super.onStop();
        // Leaves edit mode when the fragment stops, so it returns in normal mode.
        if (inEditMode) {
            inEditMode = false;
            refreshList();
            updateOptionsMenu();
            hideTagsPanel();
        }
    }

    // Show preview of selected document.
    protected void previewDoc() {
        // Previews the first page of the long-pressed document, sized to the row's width and
        // placed at an offset from the row's left and top. Nothing is shown without a row view.
        final AdapterView.AdapterContextMenuInfo info = contextMenuInfo;
        if (info == null)
            return;
        View v = contextMenuInfo.targetView;
        String imagePath = Document.getFirstPagePath(getActivity(), folderId, (String)docsAdapter.getItem(contextMenuInfo.position));
        if (v != null)
            PreviewToastView.showPreview(getActivity(), imagePath, v.getWidth(), v.getLeft() + 46, v.getTop() + 46);
    }

    /**
     * Appends all pages held in PageList, in their PageList order, to the long-pressed document,
     * then reloads the list and keeps the scroll position. Returns without doing anything when
     * there is no row or PageList is empty.
     */
    protected void pasteDocs() {
        if (contextMenuInfo == null)
            return;

        final int pagesCount = PageList.getPageCount();
        if (pagesCount == 0)
            return;

        Document doc = new Document(getActivity(), folderId, (String)docsAdapter.getItem(contextMenuInfo.position));
        String pages[] = doc.readDocument();
        doc.loadPages(getActivity(), pages);

        for (int i = 0; i < pagesCount; i++) {
            ScanPage page = PageList.getPage(i);
            doc.appendPage(page);
        }

        int position = getListView().getFirstVisiblePosition();
        docsAdapter.refresh();
        position = Math.min(position, docsAdapter.getCount()-1);
        if (position >= 0)
            getListView().setSelectionFromTop(position, 0);
        getListView().setSelectionFromTop(position, 0);
    }



    /**
     * Filters the adapter by the text of the checked chips. With no chip checked, the filter is
     * set to null rather than to an empty list.
     */
    private void applyTagFilter() {
        ArrayList tags = getCheckedTags();
        if (docsAdapter==null)
            return;
        if (tags.size() > 0)
            docsAdapter.setTagFilter(tags);
        else
            docsAdapter.setTagFilter(null);
        docsAdapter.notifyDataSetChanged();
    }

    /**
     * Collects the text of each checked Chip in tags_group. Children that are not chips are
     * skipped, and a missing group gives an empty list.
     */
    private ArrayList getCheckedTags() {
        ArrayList result = new ArrayList();
        com.google.android.material.chip.ChipGroup chipGroup = getActivity().findViewById(R.id.tags_group);
        if (chipGroup == null)
            return result;

        for (int i=0; i<chipGroup.getChildCount(); i++) {
            View child = chipGroup.getChildAt(i);
            if (!(child instanceof Chip))
                continue;
            Chip chip = (Chip)child;
            if (chip.isChecked())
                result.add(chip.getText().toString());
        }
        return result;
    }

    // Called when activity is created.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Setup drag and drop and floating action button.
        setupDragDrop();

        // The floating button opens the camera, the same as the menu_camera item.
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        if (fab!=null ) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openCamera();
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A null folder id is replaced by the saved default before any handler below receives it.
        if (folderId==null)
            folderId = Preferences.getDefaultFolder(getActivity());

        // Results are checked in this order: PDF import, camera scan, camera processing, and
        // finally any other OK result.
        if (resultCode == Activity.RESULT_OK && requestCode == AppConfig.importPdfRequest) {
            PdfExporter.handleActivityResult(getActivity(), requestCode, resultCode, data, true, folderId);
            return;
        }


        // processScanResult runs as part of this condition. If it returns true but batch mode is
        // on, or there is no current page, control falls through and processResult is tried as
        // well.
        if (resultCode == Activity.RESULT_OK && CameraUtils.processScanResult(getActivity(), requestCode, resultCode, data, CameraUtils.CaptureMode.NEW_DOC, folderId, null)
                && !CameraUtils.isBatchMode()
                && Document.getInstance().getPage(Document.getCurrentPage()) != null) {

            // With the selection-area preference on, the user goes to SelectAreaActivity.
            // Otherwise layout 0 opens PageActivity and any other layout opens PagesListActivity,
            // which starts expanded when the layout is 1.
            if (Preferences.isScannerShowSelArea(this.getContext())) {
                Intent intent = new Intent(getActivity(), SelectAreaActivity.class);
                startActivity(intent);
            } else {
                Intent i = new Intent(getActivity(), Preferences.getUiLayout(this.getContext())==0?PageActivity.class:PagesListActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (Preferences.getUiLayout(this.getContext())==1)
                    i.putExtra("start_expanded", true);
                startActivity(i);
            }

            return;
        }

        if (resultCode == Activity.RESULT_OK && CameraUtils.processResult(getActivity(), requestCode, resultCode, data, CameraUtils.CaptureMode.NEW_DOC, folderId, null)) {

            // In batch mode no screen is opened after a capture.
            if (CameraUtils.isBatchMode())
                return;
            ScanPage page = Document.getInstance().getPage(Document.getCurrentPage());
            if (page!=null) {
                // When the page image's MakerNoteInfo is valid, the selection-area step is skipped
                // and the page screen opens directly, chosen by the same layout rule as above.
                MakerNoteInfo info = new MakerNoteInfo(page.getPageImagePath());
                if (info.isValid()) {
                    Intent i = new Intent(getActivity(), Preferences.getUiLayout(this.getActivity())==0?PageActivity.class:PagesListActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if (Preferences.getUiLayout(this.getActivity())==1)
                        i.putExtra("start_expanded", true);
                    startActivity(i);
                    return;
                }
            }

            if (Preferences.isAutoselect(getActivity()))
                AppConfig.startExportTask(getActivity(), ImageProcessor.ProcessType.PROCESS_CALCBOUNDS, false, false);

            Intent intent = new Intent(getActivity(), SelectAreaActivity.class);
            startActivity(intent);
            return;
        }
        // Any other OK result goes to UriUtils; results that are not OK are ignored.
        if (resultCode == Activity.RESULT_OK) {
            UriUtils.handleFragmentResult(this, requestCode, resultCode, data, true, folderId);
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Records whether the host is a FoldersActivity. Every cast to FoldersActivity in this
        // class is guarded by this flag.
        if (activity instanceof FoldersActivity)
            attachedToFolders = true;
        else
            attachedToFolders = false;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater optionsMenuInflater) {
        inflateMenu(menu, optionsMenuInflater);

        updateOptionsMenu();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // contextMenuInfo is cleared whether the item is handled or not, so a later options-menu
        // item does not act on an old row.
        if (handleMenuAction(item.getItemId())) {
            contextMenuInfo = null;
            return true;
        }

        contextMenuInfo = null;
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        getActivity().getMenuInflater().inflate(R.menu.docs_context, menu);

        // The edit and paste groups of the context menu are set before it shows.
        updateEditMenu(menu);

        // Row info is stored only for long-presses on the list, the one view registered for
        // context menus.
        if (v == getListView())
            contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.cust_drop_list_content, container, false);

        // The ad area is hidden when FeatureGate reports that id as locked, or when
        // ActivityUtils.counter is zero.
        if (FeatureGate.isFeatureLocked(getActivity(), R.id.opt_out_ads_watermarks) || ActivityUtils.counter==0) {
            if (v.findViewById(R.id.adsplace)!=null)
                v.findViewById(R.id.adsplace).setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (handleMenuAction(item.getItemId())) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Import permission results are offered to ContextMenuHelper first; anything it does not take
        // goes to super.
        if (ContextMenuHelper.handlePermissionResult(getActivity(), requestCode, permissions, grantResults) == true)
            return;

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


}

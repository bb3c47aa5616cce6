/*
 * Shows the scan folders as a tree: a hidden root holds an "all" node, and the "all" node holds
 * one node per top-level folder. In single-pane mode each folder node also holds one node per
 * document. The tree is built in onCreateView and rebuilt from scratch when the sort order
 * changes. Node values carry a type: 0 is "all", 1 is a folder, 2 is a document. Clicks on a node
 * become ProjectListener callbacks. Long clicks and node menus record selectedItem and
 * selectedNode, and the dialogs opened from the popup then rename, delete or move that entry.
 * After each change, labels are rebuilt as "name (count scans)".
 */
package com.zenvetec.mdscan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentActivity;

import foldertree.FolderNodeValue;
import foldertree.FolderNodeViewHolder;

import treemodel.MenuHandler;
import treemodel.TreeNode;

import com.calroren.treeview.view.TreeView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Serves as the click, long-click and menu handler for every node it creates, so all tree events
 * return here.
 */
public class FoldersFragment extends CameraFragment implements TreeNode.ClickListener, TreeNode.LongClickListener, MenuHandler {

    // used for sorting
    enum SortOrder {NO, DATE, DATE_DES, NAME, NAME_DES}

    /**
     * Replaced by rebuildTree, so code that keeps a reference must read the field again after a
     * sort change.
     */
    TreeView treeView; // tree controller
    /**
     * Must be assigned before buildFolderTree runs, because folder nodes are added to it as
     * children.
     */
    TreeNode rootNode; // "all folders" node, parent of the folder nodes
    /**
     * Kept so rebuildTree can remove the old tree view from the container before it adds the new
     * one.
     */
    private View treeRootView = null;


    /**
     * Set in onAttach only when the activity implements ProjectListener, and cleared in onDetach.
     * Every click path returns early while it is null.
     */
    ProjectListener callback = null;
    /**
     * Decided in onCreateView by whether the activity has a documents list. When true, folder
     * nodes get no document children and the two-pane menus are used.
     */
    boolean twoPane = false;

    /**
     * Both selection fields are written by onNodeLongClick and onNodeMenu, then read by the
     * dialogs and by MoveFolderTask after the popup closes.
     */
    FolderNodeValue selectedItem = null; // item for which the context menu is opened
    TreeNode selectedNode = null; // tree node for which the context menu is opened

    private boolean canDeleteSelectedFolder() {
        // Having nothing selected counts as not deletable, and no dialog is shown.
        if (selectedItem == null)
            return false;

        // can only delete empty folders
        if (!FolderUtils.isFolderEmpty(getActivity(), selectedItem.path)) {
            // The user is told why nothing happens, and false makes the caller skip the delete.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.cantdeletenotemptyfolder))
                    .setCancelable(true);
            AlertDialog alert = builder.create();
            alert.show();
            return false;
        }

        return true;
    }

    private void deleteSelectedFolder() {
        if (selectedItem == null)
            return;

        if (!canDeleteSelectedFolder())
            return;

        // The folder is removed first, and then the tree view is asked to update the node that was
        // selected.
        FolderUtils.deleteFolder(getActivity(), selectedItem.path);
        treeView.updateNode(selectedNode);
    }

    final void addDocumentNodes(TreeNode treeNode, String path) {
        String docName;

        // Each subfolder of path counts as one document.
        ArrayList docList = FolderUtils.listSubfolders(this.getContext(), path);

        for (Object o : docList) {
            docName = (String) o;
            String docTitle = Document.getDocumentTitle(this.getActivity(), path, docName);
            // Type 2 node: path keeps the parent folder and name keeps the document folder.
            // onNodeClick and refreshDocumentLabels use both.
            TreeNode docNode = new TreeNode(new FolderNodeValue(R.drawable.scan, docTitle, path, docName, 2));
            docNode.setClickListener(FoldersFragment.this);
            treeNode.addChild(docNode);
        }
    }

    /**
     * Returns the node of the folder named as the default opened folder, or null when none
     * matches. Folder nodes go under rootNode, which is then attached to mainNode.
     */
    private TreeNode buildFolderTree(TreeNode mainNode) {
        String path;
        String folderName;
        String defaultFolder;
        SortOrder sortOrder;

        ArrayList folderList = FolderUtils.listTopFolders(this.getContext());
        // sort
        sortOrder = Preferences.getFoldersSort(this.getContext());
        Comparator comparator = null;
        // DATE uses DateDescComparator, so the newest folders come first. DATE_DES uses
        // DateAscComparator, so the oldest come first. NO leaves the comparator null and keeps
        // listing order.
        switch (sortOrder) {
            case DATE:
                comparator = new DateDescComparator(this.getContext());
                break;
            case DATE_DES:
                comparator = new DateAscComparator(this.getContext());
                break;
            case NAME:
                comparator = new NameAscComparator(this.getContext());
                break;
            case NAME_DES:
                comparator = new NameDescComparator(this.getContext());
                break;
            case NO:
                break;
        }
        if (comparator != null)
            Collections.sort(folderList, comparator);

        TreeNode ret = null;
        defaultFolder = Preferences.getDefaultOpenedFolder(this.getContext());
        for (Object o : folderList) {
            folderName = (String) o;
            String folderLabel = FolderUtils.readFolderName(this.getContext(), folderName);
            // For example, a folder named "Work" with 4 subfolders is labelled "Work (4 " + scans
            // text + ")".
            int count = FolderUtils.listSubfolders(this.getContext(), folderName).size();
            String s = folderLabel + " (" + Integer.toString(count);
            s += " " + this.getContext().getString(R.string.scans) + ")";
            path = AppConfig.getProjectsPath(getContext()) + "/" + folderName;
            // An icon id of 0 means no stored icon, so the generic folder drawable is used
            // instead.
            int iconId = FolderUtils.readIconId(this.getContext(), path);
            if (iconId == 0)
                iconId = R.drawable.folder;
            // Type 1 node: path holds the bare folder name here. Nodes from showNewFolderDialog
            // hold whatever createFolder returns.
            TreeNode folderNode = new TreeNode(new FolderNodeValue(iconId, s, folderName, "", 1));
            folderNode.setClickListener(this);
            // In two-pane mode documents are listed in the other pane, so folder nodes stay
            // leaves.
            if (!this.twoPane) {
                addDocumentNodes(folderNode, folderName);
            }
            rootNode.addChild(folderNode);
            if ((defaultFolder.isEmpty() == false) && (defaultFolder.compareTo(folderName) == 0))
                ret = folderNode;
        }

        // rootNode is attached only after all its children are added, so the caller gets a
        // complete subtree.
        mainNode.addChildren(rootNode);

        return ret;
    }

    private void showMoveToFolderDialog() {
        //
        // find current folder index (used to pass the index to the FolderPickListener)
        // we don't want to display the current folder in the list
        //
        String currentFolder = selectedItem.path;
        // Exclusion uses the same listTopFolders order that MoveFolderTask later indexes, so the
        // indexes line up.
        ArrayList folderList = FolderUtils.listTopFolders(getActivity());
        int excludeIndex = -1;
        if (currentFolder != null) {
            // Only the last path segment is compared, so a full path and a bare folder name both
            // match the list entry.
            String[] path = currentFolder.split("/");
            if ((path != null) && (path.length > 0))
                currentFolder = path[path.length-1];
            int idx = folderList.indexOf(currentFolder);
            if (idx != -1) {
                // MoveFolderTask adds one to any picked index at or after excludeIndex. For
                // example, with folders [a, b, c] and current folder b, excludeIndex is 1 and the
                // dialog shows [a, c]; picking c (index 1) maps back to index 2.
                excludeIndex = idx;
                folderList.remove(idx);
            }
        }

        int size = folderList.size();
        CharSequence[] folderArray = new CharSequence[size];
        for (int j=0; j < size; j++) {
            String name = (String) folderList.get(j);
            // Shows each folder's display name while the list keeps directory names for indexing.
            folderArray[j] = FolderUtils.readFolderName(getActivity(), name);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        FolderPickListener listener = new FolderPickListener(this, excludeIndex);
        builder.setTitle(R.string.selectfoldername)
                .setItems(folderArray, listener);
        builder.show();
    }

    private void showNewFolderDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.newfolder));
        final EditText input = new EditText(getActivity());
        // Suggest a default name.
        final String defaultName = FolderUtils.newCustomFolderName(getActivity());
        input.setText(defaultName);
        builder.setView(input);
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String folderName = input.getText().toString();
                // The returned path is used for the node and its label, so the label shows the
                // name as stored.
                String path = FolderUtils.createFolder(getActivity(), defaultName, folderName);
                String s = FolderUtils.readFolderName(getContext(), path);
                int count = FolderUtils.listSubfolders(getContext(), path).size();
                s += " (" + Integer.toString(count);
                s += " " + getContext().getString(R.string.scans) + ")";

                // New folders always get the plain folder icon and a type 1 node with no document
                // children, and are inserted under rootNode.
                TreeNode folderNode = new TreeNode(new FolderNodeValue(R.drawable.folder, s, path, "", 1));
                folderNode.setClickListener(FoldersFragment.this);
                treeView.insertNode(rootNode, folderNode);
            }
        });
        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();
    }

    private void showRenameDialog() {
        if (selectedItem == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.rename));
        final EditText input = new EditText(getActivity());
        final String name;
        // Type 0 is the "all" node, which has no stored name, so its label string is offered
        // instead.
        if (selectedItem.type == 0)
            name = getActivity().getString(R.string.all);
        else
            name = FolderUtils.readFolderName(getActivity(), selectedItem.path);

        input.setText(name);
        builder.setView(input);
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String s = input.getText().toString();
                // An empty entry is stored as the platform "untitled" text.
                if (s.length() == 0)
                    s = getActivity().getString(android.R.string.untitled);
                FolderUtils.writeFolderName(getActivity(), selectedItem.path, s);
                // The name is read back after it is written, so the label shows what was actually
                // stored.
                s = FolderUtils.readFolderName(getContext(), selectedItem.path);
                int count = FolderUtils.listSubfolders(getContext(), selectedItem.path).size();
                s += " (" + Integer.toString(count);
                s += " " + getContext().getString(R.string.scans) + ")";

                selectedItem.label = s;
                // The visible text is patched directly instead of rebuilding the tree, so the
                // node's expansion state is kept.
                TextView itemTextView = selectedNode.getViewHolder().getView().findViewById(R.id.node_value);
                if (itemTextView != null)
                    itemTextView.setText(s);
                selectedNode.setValue(selectedItem);

                // Redraws the tree so the changed label appears.
                treeRootView.invalidate();
            }
        });
        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();
    }

    private void toggleDateSort() {
        // Any order other than DATE switches to DATE, and DATE switches to DATE_DES, so repeated
        // taps alternate between the two.
        SortOrder currentOrder = SortOrder.DATE;
        if (Preferences.getFoldersSort(getContext()) == SortOrder.DATE)
            currentOrder = SortOrder.DATE_DES;

        Preferences.setFoldersSort(getContext(), currentOrder);
        // update the UI
        rebuildTree();
    }

    private void toggleNameSort() {
        // Same toggle as toggleDateSort, alternating between NAME and NAME_DES.
        SortOrder currentOrder = SortOrder.NAME;
        if (Preferences.getFoldersSort(getContext()) == SortOrder.NAME)
            currentOrder = SortOrder.NAME_DES;

        Preferences.setFoldersSort(getContext(), currentOrder);
        // update the UI
        rebuildTree();
    }

    private void clearSort() {
        SortOrder currentOrder = Preferences.getFoldersSort(getContext());
        // Returns early so the tree is not rebuilt when nothing would change.
        if (currentOrder == SortOrder.NO)
            return;

        currentOrder = SortOrder.NO;
        Preferences.setFoldersSort(getContext(), currentOrder);
        // update the UI
        rebuildTree();
    }

    private void updateAllFolderLabel() {
        int count;
        String allLabel = getContext().getString(R.string.all);
        count = FolderUtils.listAllFolderPaths(getContext()).size();
        String allCount = Integer.toString(count);
        String scansText = getContext().getString(R.string.scans);

        {
            // The "all" node's label counts every folder path, not only the top-level folders.
            FolderNodeValue itemValue = (FolderNodeValue) rootNode.getValue();
            count = FolderUtils.listAllFolderPaths(getContext()).size();
            allLabel = getContext().getString(R.string.all);
            allCount = Integer.toString(count);
            scansText = getContext().getString(R.string.scans);
            allLabel += " (" + allCount;
            allLabel += " " + scansText + ")";
            itemValue.label = allLabel;
            // Assumes rootNode already has a view holder with a created view; rebuildTree and
            // onCreateView set one.
            TextView itemTextView = rootNode.getViewHolder().getView().findViewById(R.id.node_value);
            if (itemTextView != null)
                itemTextView.setText(allLabel);
        }
    }

    /**
     * Needs a node whose view has already been created, because its text and arrow views are
     * looked up directly.
     */
    final void updateFolderLabel(TreeNode node) {
        FolderNodeValue value = (FolderNodeValue) node.getValue();
        int count = FolderUtils.listSubfolders(getContext(), value.path).size();
        String allLabel = FolderUtils.readFolderName(getContext(), value.path);
        String allCount = Integer.toString(count);
        String scansText = getContext().getString(R.string.scans);
        allLabel += " (" + allCount;
        allLabel += " " + scansText + ")";
        value.label = allLabel;
        TextView itemTextView = node.getViewHolder().getView().findViewById(R.id.node_value);
        if (itemTextView != null)
            itemTextView.setText(allLabel);
        // With no entries the expand arrow is hidden, but kept as INVISIBLE so the row layout does
        // not shift.
        View arrowView = node.getViewHolder().getView().findViewById(R.id.arrow_icon);
        if (arrowView != null)
            arrowView.setVisibility(count == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Repeats the construction in onCreateView with the current sort preference, but swaps the new
     * tree view into the existing container.
     */
    private void rebuildTree() {
        TreeNode tempRootNode = TreeNode.root();
        TreeNode selectedFolderNode = null;

        String allLabel = getContext().getString(R.string.all);
        int count = FolderUtils.listAllFolderPaths(getContext()).size();
        String allCount = Integer.toString(count);
        String scansText = getContext().getString(R.string.scans);
        allLabel += " (" + allCount;
        allLabel += " " + scansText + ")";

        // Created before buildFolderTree, which fills it with folder nodes.
        rootNode = new TreeNode(new FolderNodeValue(R.drawable.allfolder, allLabel, "", "", 0));
        rootNode.setViewHolder(new FolderNodeViewHolder(getActivity()));
        rootNode.setClickListener(FoldersFragment.this);

        selectedFolderNode = buildFolderTree(tempRootNode);

        // create treeView in the container, replace existing one
        ViewGroup viewGroup = getActivity().findViewById(R.id.tree_container);
        // Removing the old view first keeps the container from holding two trees.
        viewGroup.removeView(treeRootView);
        treeView = new TreeView(getActivity(), tempRootNode);
        treeView.setSelectionEnabled(true);
        treeView.setDefaultExpanded(true);
        treeView.setNodeStyle(R.style.TreeNodeStyleCustom);
        treeView.setNodeClickListener(FoldersFragment.this);
        treeView.setNodeLongClickListener(FoldersFragment.this);
        treeView.setViewHolderClass(FolderNodeViewHolder.class);
        treeRootView = treeView.getView();
        viewGroup.addView(treeRootView);
        // Hides the temporary root, so the "all" node appears as the top row.
        treeView.setRootVisible(false);
        // The default-folder node, when found, is passed to addNode after rootNode.
        treeView.addNode(rootNode);
        if (selectedFolderNode != null)
            treeView.addNode(selectedFolderNode);
    }

    // handle results from fragment(s)
    @Override
    public void onChildResult(Fragment fragment, int requestCode, int resultCode, Intent data) {
    }

    /**
     * Back first clears the selected tree node; returns true when the host may go back.
     */
    public boolean handleBack() {
        // Returns true, allowing back navigation, only when there is no tree or nothing is
        // selected. Otherwise it clears the selection and consumes the back press.
        if (treeView == null || treeView.getSelected().isEmpty())
            return true;
        for (TreeNode node : treeView.getSelected())
            node.setSelected(false);
        return false;
    }

    public boolean isSelectable() {
        return true;
    }

    public void refreshLabels() {
        updateAllFolderLabel();
        // Relies on rootNode from onCreateView; each child is a folder node.
        java.util.List<TreeNode> children = rootNode.getChildren();
        for (TreeNode node : children)
            updateFolderLabel(node);
    }

    public void selectFolderAt(int position) {
        if (callback == null)
            return;

        // Position 0 is "all" and reports an empty path. Position p is folder child p - 1; for
        // example, position 3 opens the third folder node (index 2).
        if (position == 0)
            callback.onFileReady("");
        else {
            List children = rootNode.getChildren();
            if (children == null)
                return;
            // Out-of-range positions are ignored.
            if (children.size() > (position - 1)) {
                TreeNode node = (TreeNode) children.get(position - 1);
                String path = ((FolderNodeValue) node.getValue()).path;
                if (path != null)
                    callback.onFileReady(path);
            }
        }
    }

    @Override
    public void onNodeClick(TreeNode treeNode, Object o) {
        // clicked on tree node
        if (o instanceof FolderNodeValue) {
            FolderNodeValue nodeValue = (FolderNodeValue) o;
            if (callback == null)
                return;

            // Type 0 reports an empty path for all folders, type 1 reports the folder path, and
            // type 2 reports the parent folder and document name through onFileRenamed.
            switch (nodeValue.type) {
                case 0:
                    callback.onFileReady("");
                    break;
                case 1:
                    callback.onFileReady(nodeValue.path);
                    break;
                case 2:
                    callback.onFileRenamed(nodeValue.path, nodeValue.name);
            }
        }
    }

    /*
    update labels of all document titles.
     */
    public void refreshDocumentLabels() {
        TreeNode folderNode;
        // Walks folder nodes and then their document children. In two-pane mode folders have no
        // children, so nothing changes.
        java.util.List<TreeNode> folderNodeList = rootNode.getChildren();
        for (TreeNode aFolderNode : folderNodeList) {
            folderNode = aFolderNode;
            java.util.List<TreeNode> docNodeList = folderNode.getChildren();
            for (TreeNode aDocNodeList : docNodeList) {
                FolderNodeValue nodeValue;
                String docTitle;

                TreeNode docNode = aDocNodeList;

                if (docNode == null)
                    continue;

                nodeValue = (FolderNodeValue) docNode.getValue();
                if (nodeValue == null)
                    continue;
                // Only document nodes carry a title that can change outside this tree.
                if (nodeValue.type != 2)
                    continue;

                docTitle = Document.getDocumentTitle(getActivity(), nodeValue.path, nodeValue.name);
                // The label and the view are touched only when the stored title differs from the
                // shown one.
                if (docTitle.compareTo(nodeValue.label) != 0) {
                    nodeValue.label = docTitle;
                    TreeNode.ViewHolder holder = docNode.getViewHolder();
                    if (holder != null) {
                        View ui = holder.getView();
                        if (ui != null) {
                            TextView itemTextView = ui.findViewById(R.id.node_value);
                            if (itemTextView != null)
                                itemTextView.setText(docTitle);
                        }
                        docNode.setValue(nodeValue);
                    }
                }
            }
        }
    }

    @Override
    public boolean onNodeLongClick(TreeNode node, Object value) {
        if (!(value instanceof FolderNodeValue))
            return false;

        // Records the target for whichever menu action follows.
        selectedItem = (FolderNodeValue) value;
        selectedNode = node;

        PopupMenu popup = new PopupMenu(getContext(), selectedNode.getViewHolder().getView());

        // Document nodes get the document menu; the "all" and folder nodes share the folder menu.
        popup.inflate(selectedItem.type == 2 ? R.menu.folders_context_doc : R.menu.folders_context);

        Menu menu = popup.getMenu();
        // "All" cannot be renamed or deleted. Folders with the common-folder icon cannot be
        // deleted.
        if (selectedItem.type == 0) {
            menu.removeItem(R.id.rename);
            menu.removeItem(R.id.delete);
        } else if (selectedItem.icon == R.drawable.commonfolder)
            menu.removeItem(R.id.delete);
        popup.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int itemId = item.getItemId();
                        if (onMenuItemSelected(itemId))
                            return true;
                        else
                            return false;
                    }
                });

        popup.show();

        // Always consumes the long click once a popup is shown.
        return true;
    }

    @Override
    public int getNodeViewType() {
        return 0;
    }

        /**
         * Same menu as onNodeLongClick, but anchored to the view passed in instead of the node's
         * own view.
         */
        @Override
    public void onNodeMenu(TreeNode node, View view, Object value) {
        if (!(value instanceof FolderNodeValue))
            return;

        selectedItem = (FolderNodeValue) value;
        selectedNode = node;

        PopupMenu popup = new PopupMenu(getContext(), view);

        popup.inflate(selectedItem.type == 2 ? R.menu.folders_context_doc : R.menu.folders_context);

        Menu menu = popup.getMenu();
        if (selectedItem.type == 0) {
            menu.removeItem(R.id.rename);
            menu.removeItem(R.id.delete);
        } else if (selectedItem.icon == R.drawable.commonfolder)
            menu.removeItem(R.id.delete);
        popup.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int itemId = item.getItemId();
                        if (onMenuItemSelected(itemId))
                            return true;
                        else
                            return false;
                    }
                });

        popup.show();
    }

    @Override
    public boolean onMenuItemSelected(int itemId) {
        // Dialog actions return true. Sort actions break and fall through to false, so
        // onOptionsItemSelected still passes them on to super.
        switch (itemId) {
            case R.id.new_folder:
                showNewFolderDialog();
                return true;
            case R.id.rename:
                showRenameDialog();
                return true;
            case R.id.delete:
                deleteSelectedFolder();
                return true;
            case R.id.move_to_folder:
                // Moving needs a selected entry because its path and name are what gets moved.
                if (selectedItem == null)
                    return false;
                showMoveToFolderDialog();
                return true;
            case R.id.sort_folder_date_modif:
                toggleDateSort();
                break;
            case R.id.sort_folder_name:
                toggleNameSort();
                break;
            case R.id.sort_folder_no:
                clearSort();
                break;
        }

        return false;
    }

    @Override
    public void onPrepareMenu(Menu menu) {
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        FragmentActivity activity = getActivity();
        // Only an activity that implements ProjectListener receives folder and document picks.
        if (activity instanceof ProjectListener)
            callback = (ProjectListener) activity;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Each folder node is refreshed so its view picks up the new configuration.
        for (TreeNode node : rootNode.getChildren()) {
            node.refresh();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflateMenus(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.cust_fragment_folders_tree,
                container,
                false);

        // create treeView in the container
        ViewGroup viewGroup = rootView.findViewById(R.id.tree_container);
        // twoPane must be known before buildFolderTree, because it decides whether document nodes
        // are built.
        if (getActivity().findViewById(R.id.documents_list) != null) {
            twoPane = true;
        } else {
            twoPane = false;
        }

        {
            TreeNode tempRootNode = TreeNode.root();
            TreeNode selectedFolderNode = null;

            String allLabel = getContext().getString(R.string.all);
            int count = FolderUtils.listAllFolderPaths(getContext()).size();
            String allCount = Integer.toString(count);
            String scansText = getContext().getString(R.string.scans);
            allLabel += " (" + allCount;
            allLabel += " " + scansText + ")";

            // Same construction as rebuildTree, except the new tree view is added to this
            // fragment's freshly inflated container.
            rootNode = new TreeNode(new FolderNodeValue(R.drawable.allfolder, allLabel, "", "", 0));
            rootNode.setViewHolder(new FolderNodeViewHolder(getActivity()));
            rootNode.setClickListener(FoldersFragment.this);

            selectedFolderNode = buildFolderTree(tempRootNode);

            treeView = new TreeView(getActivity(), tempRootNode);
            treeView.setSelectionEnabled(true);
            treeView.setDefaultExpanded(true);
            treeView.setNodeStyle(R.style.TreeNodeStyleCustom);
            treeView.setNodeClickListener(FoldersFragment.this);
            treeView.setNodeLongClickListener(FoldersFragment.this);
            treeView.setViewHolderClass(FolderNodeViewHolder.class);
            treeRootView = treeView.getView();
            viewGroup.addView(treeRootView);
            treeView.setRootVisible(false);
            treeView.addNode(rootNode);
            if (selectedFolderNode != null)
                treeView.addNode(selectedFolderNode);
        }

        if (savedInstanceState != null) {
            String state;
            // The key matches the one written in onSaveInstanceState. Document titles are
            // refreshed after restoring, because they may have changed while the fragment was
            // gone.
            state = savedInstanceState.getString("tState");
            if (!TextUtils.isEmpty(state))
                treeView.restoreState(state);

            refreshDocumentLabels();
        }

        // In two-pane mode the "all" entry is picked at startup, so the other pane has content.
        if (twoPane)
            selectFolderAt(0);

        return rootView;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (treeView != null)
            outState.putString("tState", treeView.getSaveState());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (onMenuItemSelected(item.getItemId()))
            return true;

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshDocumentLabels();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public int getMenuRes() {
        // Both menu getters choose the same resource from twoPane.
        if (twoPane)
            return R.menu.folders_two_pane;
        else
            return R.menu.folders;
    }


    @Override
    public int getActionBarMenuRes() {
        if (twoPane)
            return R.menu.folders_two_pane;
        else
            return R.menu.folders;
    }

    // comparators used for sorting the folder lists.
    abstract class BaseFolderComparator implements java.util.Comparator {
        /**
         * Used by subclasses to resolve display names and the projects path while sorting.
         */
        protected Context context;

        public BaseFolderComparator(Context context) {
            this.context = context;
        }
    }

    class NameAscComparator extends BaseFolderComparator {
        public NameAscComparator(Context context) {
            super(context);
        }

        public int compareTitles(String o1, String o2) {
            String title1 = FolderUtils.readFolderName(context, o1);
            String title2 = FolderUtils.readFolderName(context, o2);
            // Compares display titles rather than directory names, using case-sensitive String
            // order.
            return title1.compareTo(title2);
        }

        public int compare(Object o1, Object o2) {
            return compareTitles((String) o1, (String) o2);
        }
    }

    class NameDescComparator extends BaseFolderComparator {
        public NameDescComparator(Context context) {
            super(context);
        }

        public int compareTitles(String o1, String o2) {
            String title1 = FolderUtils.readFolderName(context, o1);
            String title2 = FolderUtils.readFolderName(context, o2);
            // Negates the ascending comparison, so titles are sorted in reverse order.
            return -title1.compareTo(title2);
        }

        public int compare(Object o1, Object o2) {
            return compareTitles((String) o1, (String) o2);
        }
    }

    class DateAscComparator extends BaseFolderComparator {
        public DateAscComparator(Context context) {
            super(context);
        }

        public int compareDates(String o1, String o2) {
            File file1 = new File(AppConfig.getProjectsPath(context), o1);
            File file2 = new File(AppConfig.getProjectsPath(context), o2);

            // lastModified returns 0 for a missing file, so such folders sort as the oldest.
            long date1 = file1.lastModified();
            long date2 = file2.lastModified();

            if (date1 > date2)
                return 1;
            else if (date1 < date2)
                return -1;
            return 0;
        }

        public int compare(Object o1, Object o2) {
            return compareDates((String) o1, (String) o2);
        }
    }

    class DateDescComparator extends BaseFolderComparator {
        public DateDescComparator(Context context) {
            super(context);
        }

        public int compareDates(String o1, String o2) {
            File file1 = new File(AppConfig.getProjectsPath(context), o1);
            File file2 = new File(AppConfig.getProjectsPath(context), o2);

            long date1 = file1.lastModified();
            long date2 = file2.lastModified();

            // Inverted from DateAscComparator: a newer date1 returns -1 and is placed first.
            if (date1 < date2)
                return 1;
            else if (date1 > date2)
                return -1;
            return 0;
        }

        public int compare(Object o1, Object o2) {
            return compareDates((String) o1, (String) o2);
        }
    }
}

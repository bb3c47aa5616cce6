package com.zenvetec.mdscan;

import android.app.Activity;

import foldertree.FolderNodeValue;

import treemodel.TreeNode;

import java.util.ArrayList;

/*
Move the selected document to the picked folder.
*/
class MoveFolderTask extends ProgressWorkTask {

    final FolderPickListener picker;
    final int selectedIndex;

    int targetIndex;  // folder index into folders, all folders included (relative to all folders)
    String targetFolder; // target folder
    private boolean moved; // true once the document was moved

    MoveFolderTask(FolderPickListener picker, Activity activity, int selectedIndex) {
        super(activity);
        this.picker = picker;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public void onFinished() {
        AppConfig.showLastError(picker.fragment.getActivity());
        if (!moved)
            return;
        // update the views
        FoldersFragment fragment = picker.fragment;
        // Position 0 of the folder list is "all", so the target folder sits at targetIndex + 1.
        if (fragment.twoPane) {
            // select the target folder
            FoldersActivity foldersActivity = (FoldersActivity) fragment.getActivity();
            foldersActivity.selectFolderPosition(targetIndex + 1);
        }
        fragment.treeView.updateNode(fragment.selectedNode);
        // update label of target folder
        targetFolder = FolderUtils.getFolderNameAt(fragment.getActivity(), targetIndex);
        // find target folder node
        TreeNode targetNode = null;
        // The target folder node is found by comparing its path with the folder name.
        for (TreeNode node : fragment.rootNode.getChildren()) {
            if (node.getValue() instanceof FolderNodeValue) {
                if (((FolderNodeValue)node.getValue()).path.compareTo(targetFolder) == 0) {
                    targetNode = node;
                    break;
                }
            }
        }
        if (targetNode != null) {
            // The target's document children are rebuilt so the moved document appears under it.
            targetNode.clear();
            fragment.addDocumentNodes(targetNode, targetFolder);
            fragment.updateFolderLabel(targetNode);
        }

        {
            // update label of the source folder node
            TreeNode parentFolderNode = fragment.selectedNode.getParent();
            // The moved document's parent is its source folder, whose scan count has dropped.
            if (parentFolderNode != null)
                fragment.updateFolderLabel(parentFolderNode);
        }
    }

    @Override
    public void doWork() {
        try {
            // we are passed the index in the list shown (without currentFolder)
            // adjust index to account for currentFolder being there.
            targetIndex = selectedIndex;
            // Example: excludedIndex 1 maps a pick of 1 to 2, while a pick of 0 stays 0.
            if ((picker.excludedIndex != -1) && (targetIndex >= picker.excludedIndex))
                targetIndex += 1;

            targetFolder = FolderUtils.getFolderNameAt(picker.fragment.getActivity(), targetIndex);
            ArrayList fileList = new ArrayList();
            // Only the selected document moves. Its path names the source folder.
            fileList.add(picker.fragment.selectedItem.name);
            Document.moveDocuments(picker.fragment.getActivity(), picker.fragment.selectedItem.path, fileList, targetFolder, true);
            moved = true;
        } catch (Exception ex) {
            AppConfig.lastError = AppConfig.ErrorCode.ERROR_FILE;
        }
    }

}

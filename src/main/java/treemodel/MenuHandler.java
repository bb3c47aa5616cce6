package treemodel;

import android.view.Menu;
import android.view.View;

/**
 * Handles the menu of a tree's nodes: TreeView asks it for the node view type, and the node's
 * menu button calls onNodeMenu.
 */
public interface MenuHandler {

    boolean onMenuItemSelected(int itemId);

    void onPrepareMenu(Menu menu);

    int getNodeViewType();

    void onNodeMenu(TreeNode node, View view, Object value);
}

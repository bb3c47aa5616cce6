/*
 * Keeps a tree of TreeNode values and a matching view hierarchy in step. getView builds the
 * ScrollView once and fills it with one row per top node. Each node's view comes from its
 * ViewHolder, made on first use from viewHolderClass or TextHolder, and a node's child rows are
 * built into the holder's items view only when the node expands. Expanding rebuilds a node's child
 * rows, while collapsing only hides them. The expanded and selected flags live on the nodes, so
 * saving state, restoring it and finding the selection all walk the model.
 */
package com.calroren.treeview.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import treemodel.MenuHandler;
import treemodel.TreeNode;

/**
 * Shows a TreeNode tree as nested rows in a ScrollView. A tap on a row opens or closes its
 * children and goes to the node's click listener (or the tree's); a long tap goes to the long
 * click listener.
 */
public class TreeView {

    private final Context context;
    private final TreeNode root;
    private boolean selectionEnabled;
    private boolean defaultExpanded;
    /**
     * False by default, so the root has no row and its children are the top rows.
     */
    private boolean rootVisible = false;
    private int nodeStyle;
    private TreeNode.ClickListener nodeClickListener;
    private TreeNode.LongClickListener nodeLongClickListener;
    /**
     * Needs a public constructor that takes a Context; when this is null or the holder cannot be
     * built, holderFor uses TextHolder.
     */
    private Class<? extends TreeNode.ViewHolder> viewHolderClass;
    /**
     * Null until getView runs; when the root is hidden, the top rows go straight in here.
     */
    private LinearLayout container;
    private View view;

    public TreeView(Context context, TreeNode root) {
        this.context = context;
        this.root = root;
    }

    public void setSelectionEnabled(boolean enabled) {
        selectionEnabled = enabled;
    }

    public void setDefaultExpanded(boolean expanded) {
        defaultExpanded = expanded;
    }

    public void setNodeStyle(int style) {
        nodeStyle = style;
    }

    public void setNodeClickListener(TreeNode.ClickListener listener) {
        nodeClickListener = listener;
    }

    public void setNodeLongClickListener(TreeNode.LongClickListener listener) {
        nodeLongClickListener = listener;
    }

    public void setViewHolderClass(Class<? extends TreeNode.ViewHolder> cls) {
        viewHolderClass = cls;
    }

    public View getView() {
        // Built once, and later calls return the same ScrollView; holders and rows are first
        // created on the first call.
        if (view != null)
            return view;
        ScrollView scroll = new ScrollView(context);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view = scroll;
        fillContainer();
        return view;
    }

    // With the root hidden, its children are the top rows.
    public void setRootVisible(boolean visible) {
        // Rows are rebuilt only when the value changes and the view already exists; otherwise
        // getView uses the flag when it first builds.
        if (rootVisible == visible)
            return;
        rootVisible = visible;
        if (container != null)
            fillContainer();
    }

    /**
     * Shows the node, which is already in the tree, and its children: the node and every node
     * above it are opened.
     */
    public void addNode(TreeNode node) {
        // Makes sure the top rows and their holders exist before any node is expanded.
        getView();
        // Walks from the node up toward the root. Each node is flagged as expanded before
        // expandNode, because when a parent rebuilds its child rows, buildNodeView expands each
        // child whose flag is set, so the whole path stays open. expandNode leaves alone any node
        // whose holder is not built yet.
        for (TreeNode n = node; n != null; n = n.getParent()) {
            if (n == root)
                break;
            n.setExpanded(true);
            expandNode(n);
        }
    }

    // Adds child under parent and shows it.
    public void insertNode(TreeNode parent, TreeNode child) {
        // The model changes first. The row is added only where the parent's children are on
        // screen: its items view exists and either the parent is expanded or it is the hidden root
        // whose children fill the container.
        parent.addChild(child);
        ViewGroup items = itemsOf(parent);
        if (items != null && (parent.isExpanded() || (parent == root && !rootVisible)))
            items.addView(buildNodeView(child));
    }

    // Takes the node, whose item is gone, out of the tree and its view.
    public void updateNode(TreeNode node) {
        // A node with no parent, which includes the root, is left as it is.
        TreeNode parent = node.getParent();
        if (parent == null)
            return;
        ViewGroup items = itemsOf(parent);
        // The row is removed only if its view was ever built; the node leaves the model either
        // way.
        if (items != null && node.getViewHolder() != null && node.getViewHolder().isInitialized())
            items.removeView(node.getViewHolder().getView());
        parent.deleteChild(node);
    }

    public void expandNode(TreeNode node) {
        // A node without a built holder is not touched, not even its expanded flag.
        if (node.getViewHolder() == null || !node.getViewHolder().isInitialized())
            return;
        node.setExpanded(true);
        ViewGroup items = node.getViewHolder().getNodeItemsView();
        // Child rows are rebuilt from the model on every expand, so children added or removed
        // while the node was collapsed appear correctly; buildNodeView moves existing child views
        // rather than duplicating them.
        items.removeAllViews();
        for (TreeNode child : node.getChildren())
            items.addView(buildNodeView(child));
        items.setVisibility(View.VISIBLE);
        node.getViewHolder().toggle(true);
    }

    public void collapseNode(TreeNode node) {
        // The flag is cleared even when no view is built. The child rows stay built but hidden
        // (GONE) until the next expand rebuilds them.
        node.setExpanded(false);
        if (node.getViewHolder() != null && node.getViewHolder().isInitialized()) {
            node.getViewHolder().getNodeItemsView().setVisibility(View.GONE);
            node.getViewHolder().toggle(false);
        }
    }

    /**
     * Depth-first in child order, starting under the root, so the root itself is never returned.
     */
    public List<TreeNode> getSelected() {
        List<TreeNode> result = new ArrayList<>();
        collectSelected(root, result);
        return result;
    }

    // The paths of the open nodes, separated by ';'.
    public String getSaveState() {
        // The root is never included; each open node's path is written followed by ';'.
        StringBuilder sb = new StringBuilder();
        collectExpanded(root, sb);
        return sb.toString();
    }

    public void restoreState(String state) {
        Set<String> open = new HashSet<>();
        // Empty pieces are skipped, such as the single empty string that splitting an empty state
        // yields.
        for (String p : state.split(";"))
            if (!p.isEmpty())
                open.add(p);
        restoreNode(root, open);
    }

    /**
     * Listed paths are expanded, other nodes with built views are collapsed, and unbuilt nodes are
     * left alone. A parent is handled before its children, so expanding a listed parent builds the
     * child views that its listed children then need.
     */
    private void restoreNode(TreeNode node, Set<String> open) {
        for (TreeNode child : node.getChildren()) {
            if (open.contains(child.getPath()))
                expandNode(child);
            else if (child.getViewHolder() != null && child.getViewHolder().isInitialized())
                collapseNode(child);
            restoreNode(child, open);
        }
    }

    private void collectExpanded(TreeNode node, StringBuilder sb) {
        for (TreeNode child : node.getChildren()) {
            if (child.isExpanded())
                sb.append(child.getPath()).append(';');
            collectExpanded(child, sb);
        }
    }

    private void collectSelected(TreeNode node, List<TreeNode> result) {
        for (TreeNode child : node.getChildren()) {
            if (child.isSelected())
                result.add(child);
            collectSelected(child, result);
        }
    }

    private ViewGroup itemsOf(TreeNode parent) {
        // With the root hidden, its children sit directly in container, which is null until
        // getView runs.
        if (parent == root && !rootVisible)
            return container;
        // Null means the parent's view was never built, so there is nowhere to add or remove rows.
        if (parent.getViewHolder() == null || !parent.getViewHolder().isInitialized())
            return null;
        return parent.getViewHolder().getNodeItemsView();
    }

    private void fillContainer() {
        container.removeAllViews();
        if (rootVisible) {
            container.addView(buildNodeView(root));
        } else {
            for (TreeNode child : root.getChildren())
                container.addView(buildNodeView(child));
        }
    }

    /**
     * Reuses the node's holder when it has one; otherwise one is built by reflection, and any
     * failure, including a null class, falls back to TextHolder. A style already set on the holder
     * wins over nodeStyle.
     */
    private TreeNode.ViewHolder holderFor(TreeNode node) {
        TreeNode.ViewHolder holder = node.getViewHolder();
        if (holder == null) {
            try {
                holder = viewHolderClass.getConstructor(Context.class).newInstance(context);
            } catch (Exception e) {
                holder = new TextHolder(context);
            }
            node.setViewHolder(holder);
        }
        if (holder.getContainerStyle() == 0)
            holder.setContainerStyle(nodeStyle);
        // A click listener that is also a MenuHandler is passed on, and only before the holder has
        // built its view.
        if (nodeClickListener instanceof MenuHandler && !holder.isInitialized())
            holder.setMenuHandler((MenuHandler) nodeClickListener);
        return holder;
    }

    private View buildNodeView(final TreeNode node) {
        final TreeNode.ViewHolder holder = holderFor(node);
        View nodeView = holder.getView();
        // A View can have only one parent, so a view left from an earlier build is detached before
        // the caller adds it again.
        if (nodeView.getParent() != null)
            ((ViewGroup) nodeView.getParent()).removeView(nodeView);

        View row = holder.getRowView();
        // The indent is 24 dp per level, and with the root hidden every row moves one level left.
        // Example: level 3 with the root hidden at density 2 gives 2 * 24 * 2 = 96 px.
        int level = node.getLevel() - (rootVisible ? 0 : 1);
        row.setPadding((int) (level * 24 * context.getResources().getDisplayMetrics().density),
                row.getPaddingTop(), row.getPaddingRight(), row.getPaddingBottom());
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap toggles first, then updates the selection, then notifies the listener, so
                // the listener sees the new expanded state.
                if (node.isExpanded())
                    collapseNode(node);
                else
                    expandNode(node);
                // Selection is single: every selected node in the tree is cleared before this one
                // is marked.
                if (selectionEnabled) {
                    for (TreeNode n : getSelected())
                        n.setSelected(false);
                    node.setSelected(true);
                }
                // A listener set on the node wins over the tree-wide one.
                TreeNode.ClickListener l = node.getClickListener() != null ? node.getClickListener() : nodeClickListener;
                if (l != null)
                    l.onNodeClick(node, node.getValue());
            }
        });
        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                TreeNode.LongClickListener l = node.getLongClickListener() != null ? node.getLongClickListener() : nodeLongClickListener;
                // Returns false when no listener is set, so the long press is not consumed.
                return l != null && l.onNodeLongClick(node, node.getValue());
            }
        });
        // Expanding here builds the node's child rows at once, and each of them expands in turn
        // when the same condition holds.
        if (defaultExpanded || node.isExpanded())
            expandNode(node);
        return nodeView;
    }

    // Row used when no view holder class is given: the value's text.
    static class TextHolder extends TreeNode.ViewHolder<Object> {
        TextHolder(Context context) {
            super(context);
        }

        @Override
        public View createNodeView(TreeNode node, Object value) {
            // String.valueOf shows a null value as "null".
            TextView tv = new TextView(context);
            tv.setText(String.valueOf(value));
            return tv;
        }
    }
}

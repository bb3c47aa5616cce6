/*
 * Builds a tree of values for display: each node holds its value, a parent link, an ordered child
 * list, expanded and selected flags, click listeners and an optional view holder. Structure is
 * read by walking parent links (getLevel, getPath) or the child lists. The view holder builds its
 * views lazily as a vertical box with the node's row on top and a hidden container for the
 * children's rows under it. Methods that touch views (clear, setSelected, refresh) act only once
 * the holder reports its view built, so they never force views into being.
 */
package treemodel;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A node of a tree shown by com.calroren.treeview.view.TreeView: a value, its children and the
 * view holder that draws it.
 */
public class TreeNode {

    public interface ClickListener {
        void onNodeClick(TreeNode node, Object value);
    }

    public interface LongClickListener {
        boolean onNodeLongClick(TreeNode node, Object value);
    }

    /**
     * May be null; root() makes a node with a null value.
     */
    private Object value;
    /**
     * Null marks a root, so a node removed by clear also counts as a root afterwards.
     */
    private TreeNode parent;
    private final List<TreeNode> children = new ArrayList<>();
    private ViewHolder viewHolder;
    private ClickListener clickListener;
    private LongClickListener longClickListener;
    private boolean expanded;
    private boolean selected;

    public TreeNode(Object value) {
        this.value = value;
    }

    public static TreeNode root() {
        return new TreeNode(null);
    }

    /**
     * Returns this, not the child, so calls chain: root.addChild(a).addChild(b) gives root two
     * children.
     */
    public TreeNode addChild(TreeNode child) {
        child.parent = this;
        children.add(child);
        return this;
    }

    public TreeNode addChildren(TreeNode... nodes) {
        for (TreeNode n : nodes)
            addChild(n);
        return this;
    }

    // Removes all children, and their views when the node is shown.
    public void clear() {
        for (TreeNode n : children)
            n.parent = null;
        children.clear();
        // Without the isInitialized check, getNodeItemsView would build the whole view just to
        // empty it.
        if (viewHolder != null && viewHolder.isInitialized())
            viewHolder.getNodeItemsView().removeAllViews();
    }

    /**
     * Returns the child's former index, or -1 when it was not a child. The lookup goes through
     * equals, which TreeNode does not override, so only the same object matches.
     */
    public int deleteChild(TreeNode child) {
        int index = children.indexOf(child);
        // The child keeps its parent: MoveFolderTask relabels the source folder through it.
        if (index >= 0)
            children.remove(index);
        return index;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public int size() {
        return children.size();
    }

    public TreeNode getParent() {
        return parent;
    }

    public boolean isRoot() {
        return parent == null;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    /**
     * Counts parent links: a root is 0 and a child of a root is 1.
     */
    public int getLevel() {
        int level = 0;
        for (TreeNode p = parent; p != null; p = p.parent)
            level++;
        return level;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public TreeNode setExpanded(boolean expanded) {
        this.expanded = expanded;
        return this;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        // The row's activated state carries the selection on screen; before the view exists only
        // the flag is kept and is not applied later by getView.
        if (viewHolder != null && viewHolder.isInitialized())
            viewHolder.getRowView().setActivated(selected);
    }

    public ViewHolder getViewHolder() {
        return viewHolder;
    }

    /**
     * Also points the holder back at this node, which getView and refresh use to read the value.
     */
    public TreeNode setViewHolder(ViewHolder viewHolder) {
        this.viewHolder = viewHolder;
        if (viewHolder != null)
            viewHolder.node = this;
        return this;
    }

    public ClickListener getClickListener() {
        return clickListener;
    }

    public TreeNode setClickListener(ClickListener listener) {
        clickListener = listener;
        return this;
    }

    public LongClickListener getLongClickListener() {
        return longClickListener;
    }

    public TreeNode setLongClickListener(LongClickListener listener) {
        longClickListener = listener;
        return this;
    }

    // Draws the node's own row again from its current value.
    public void refresh() {
        if (viewHolder != null && viewHolder.isInitialized())
            viewHolder.refresh();
    }

    // Path of child indices from the root, e.g. "0:2", used to save the expanded state.
    public String getPath() {
        // Example: the third child of the root's first child gives parent path "0", index "2", so
        // "0:2"; a direct child of the root gives just its index.
        if (parent == null)
            return "";
        String p = parent.getPath();
        String i = Integer.toString(parent.children.indexOf(this));
        return p.isEmpty() ? i : p + ":" + i;
    }

    /**
     * Arrays.asList returns a fixed-size list backed by the given array.
     */
    public static List<TreeNode> nodes(TreeNode... n) {
        return Arrays.asList(n);
    }

    /**
     * Draws one node. getView wraps the node's own row (createNodeView) with a container for the
     * children's rows.
     */
    public abstract static class ViewHolder<E> {
        protected Context context;
        protected TreeNode node;
        private View view;
        private View rowView;
        private android.widget.LinearLayout itemsView;
        private int containerStyle;
        protected MenuHandler menuHandler;

        public ViewHolder(Context context) {
            this.context = context;
        }

        // Receives the taps on the row's menu button, if the row has one.
        public void setMenuHandler(MenuHandler handler) {
            menuHandler = handler;
        }

        /**
         * Builds only the node's own row; getView puts it above the children's container.
         */
        public abstract View createNodeView(TreeNode node, E value);

        // Called when the node opens or closes.
        public void toggle(boolean active) {
        }

        public void setContainerStyle(int style) {
            containerStyle = style;
        }

        public int getContainerStyle() {
            return containerStyle;
        }

        /**
         * True once getView has run; refresh depends on this, because it casts the built view.
         */
        public boolean isInitialized() {
            return view != null;
        }

        /**
         * Builds once and then returns the same box. The children's container starts GONE, so
         * child rows stay hidden until something makes it visible.
         */
        @SuppressWarnings("unchecked")
        public View getView() {
            if (view != null)
                return view;
            android.widget.LinearLayout box = new android.widget.LinearLayout(context);
            box.setOrientation(android.widget.LinearLayout.VERTICAL);
            rowView = createNodeView(node, (E) node.getValue());
            box.addView(rowView);
            itemsView = new android.widget.LinearLayout(context);
            itemsView.setOrientation(android.widget.LinearLayout.VERTICAL);
            itemsView.setVisibility(View.GONE);
            box.addView(itemsView);
            view = box;
            return view;
        }

        /**
         * Goes through getView so the container exists even on the first call.
         */
        public android.view.ViewGroup getNodeItemsView() {
            getView();
            return itemsView;
        }

        // The node's own row, without its children.
        public View getRowView() {
            getView();
            return rowView;
        }

        /**
         * Swaps only the row at its old index, so the children's container keeps its place beneath
         * it. toggle then runs with the node's expanded state so a subclass can restore its open
         * or closed look. The view must already be built.
         */
        @SuppressWarnings("unchecked")
        void refresh() {
            android.widget.LinearLayout box = (android.widget.LinearLayout) view;
            int index = box.indexOfChild(rowView);
            box.removeViewAt(index);
            rowView = createNodeView(node, (E) node.getValue());
            box.addView(rowView, index);
            toggle(node.isExpanded());
        }

        public TreeNode getNode() {
            return node;
        }
    }
}

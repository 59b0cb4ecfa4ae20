/*
 * Keeps a Swing tree of named ItemNode folders under a RootNode and creates missing path segments
 * on demand. getOrCreatePath walks a path array and finds or adds one child per segment, except
 * the last, and returns the deepest node it reaches. There are two ways to place new children.
 * findOrAddChild puts them just after the last existing ItemNode child. findOrAddChildNode puts
 * them in compareWith order. Each fireEvents flag chooses between DefaultTreeModel.insertNodeInto,
 * which notifies model listeners, and a plain node insert, which notifies no one.
 */
package com.welneria.framework.gui.tree2;

import java.util.Enumeration;

import javax.swing.tree.DefaultTreeModel;

public class PathTreeModel extends DefaultTreeModel {

    public PathTreeModel() {
        super(new RootNode());
    }

    public TreeNodeBase getOrCreatePath(String[] path) {
        return getOrCreatePath(path, false);
    }

    public TreeNodeBase getOrCreatePath(String[] path, boolean fireEvents) {
        // The cast assumes the root is still the RootNode set by the constructor; a root of
        // another type set later through setRoot makes it throw ClassCastException.
        return getOrCreatePath(path, (RootNode) root, fireEvents);
    }

    public TreeNodeBase getOrCreatePath(String[] path, TreeNodeBase root) {
        return getOrCreatePath(path, root, false);
    }

    /**
     * Creates path nodes as subfolders.
     *
     * The final path element is ignored and not added to the tree.
     *
     * @param root node to start from.
     * @param path items in path.
     */
    public TreeNodeBase getOrCreatePath(String[] path, TreeNodeBase root, boolean fireEvents) {
        TreeNodeBase parent = root;
        // The bound is length - 1, so the last element is never visited. For {"a", "b", "c"} it
        // finds or creates "a", then "b" under "a", and returns "b". A path of zero or one element
        // returns root unchanged.
        for (int i = 0, max = path.length - 1; i < max; i++) {
            parent = findOrAddChild(path[i], parent, fireEvents);
        }

        return parent;
    }

    protected ItemNode createItem(String item) {
        return new ItemNode(item, getDescriptionFor(item));
    }

    protected ItemNode findOrAddChild(String item, TreeNodeBase parent) {
        return findOrAddChild(item, parent, false);
    }

    protected ItemNode findOrAddChild(String item, TreeNodeBase parent, boolean fireEvents) {
        // Children are matched by toString, which is the user object's text, and the first match
        // wins. Children that are not ItemNodes are skipped, so an item may be added next to such
        // a node with the same name.
        for (int i = 0, n = parent.getChildCount(); i < n; i++) {
            TreeNodeBase child = (TreeNodeBase) parent.getChildAt(i);

            // Reuse an existing item node with the same name.
            if (child instanceof ItemNode && child.toString().equals(item)) {
                return (ItemNode) child;
            }
        }

        ItemNode node = createItem(item);
        attachChild(node, parent, fireEvents);
        return node;
    }

    protected void attachChild(ItemNode child, TreeNodeBase parent) {
        attachChild(child, parent, false);
    }

    protected void attachChild(ItemNode child, TreeNodeBase parent,
            boolean fireEvents) {
        // insertAt stays 0 when there is no ItemNode child, so the new item goes first. Otherwise
        // it lands right after the last ItemNode. With children [Item, Item, Other] it is 2, so
        // the new item goes before Other.
        int insertAt = 0;

        // Find last item to insert at.
        for (int i = 0, max = parent.getChildCount(); i < max; i++) {
            if (((TreeNodeBase) parent.getChildAt(i)) instanceof ItemNode) {
                insertAt = i + 1;
            }
        }

        if (fireEvents) {
            // Only insertNodeInto tells the model's listeners. parent.insert changes the node
            // alone, so views show it only after a reload.
            insertNodeInto(child, parent, insertAt);
        } else {
            parent.insert(child, insertAt);
        }
    }

    /**
     * createItem calls this hook for each new node's description; the default gives empty text.
     */
    protected String getDescriptionFor(String item) {
        return "";
    }

    protected ItemNode findOrAddChildNode(String item, TreeNodeBase parent) {
        return findOrAddChildNode(item, parent, false);
    }

    protected ItemNode findOrAddChildNode(String item, TreeNodeBase parent, boolean fireEvents) {
        TreeNodeBase child;
        // Matching works as in findOrAddChild, but a new node is placed by insertSorted instead of
        // after the last item.
        for (Enumeration e = parent.children(); e.hasMoreElements();) {
            child = (TreeNodeBase) e.nextElement();

            // Reuse an existing item node with the same name.
            if (child instanceof ItemNode && child.toString().equals(item)) {
                return (ItemNode) child;
            }
        }

        ItemNode node = createItem(item);
        insertSorted(node, parent, fireEvents);
        return node;
    }

    protected void insertSorted(TreeNodeBase node, TreeNodeBase root) {
        insertSorted(node, root, false);
    }

    /**
     * Inserts node into the specified parent in a sorted manner.
     *
     * @param newNode new node to insert.
     * @param root parent to insert into.
     */
    protected void insertSorted(TreeNodeBase newNode, TreeNodeBase root, boolean fireEvents) {
        // The new node goes before the first child it compares less than, so equal names land
        // after the ones already there. With children b and d, the node c compares greater than b
        // and less than d, so it goes in at index 1. If no child compares greater, it is appended.
        int max = root.getChildCount();
        for (int i = 0; i < max; i++) {
            TreeNodeBase node = (TreeNodeBase) root.getChildAt(i);
            if (newNode.compareWith(node) < 0) {
                if (fireEvents) {
                    insertNodeInto(newNode, root, i);
                } else {
                    root.insert(newNode, i);
                }

                return;
            }
        }

        if (fireEvents) {
            // Passing the current child count as the index makes the fired insert an append,
            // matching root.add.
            insertNodeInto(newNode, root, root.getChildCount());
        } else {
            root.add(newNode);
        }
    }
}

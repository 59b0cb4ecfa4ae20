/*
 * A tree model rooted at a RootNode that finds or creates folder nodes by name. getOrCreatePath
 * walks the folder part of a path and returns the node that should hold its leaf. New folders are
 * placed either after the existing folders or in sorted position, with or without model events.
 */
package com.welneria.framework.gui.tree;

import java.util.Enumeration;

import javax.swing.tree.DefaultTreeModel;

@SuppressWarnings({"unchecked"})
public class NodeTreeModel extends DefaultTreeModel {
    public NodeTreeModel() {
        super(new RootNode());
    }

    public SortableNode getOrCreatePath(String[] path) {
        return getOrCreatePathFrom(path, (RootNode) root);
    }

    // the last path element is the leaf itself; only its parent folders are created
    protected SortableNode getOrCreatePathFrom(String[] path, SortableNode parent) {
        // Example: {"a","b","x"} finds or creates a under the parent and b under a, then returns
        // b; a path of one element or none returns the parent unchanged.
        for (int i = 0; i < path.length - 1; i++)
            parent = getOrCreateFolder(path[i], parent);
        return parent;
    }

    protected FolderNode getOrCreateFolder(String name, SortableNode parent) {
        int ic = parent.getChildCount();
        // Ends as the index just past the last folder child; with children [f1, f2, leaf] it is 2,
        // so a new folder goes before the leaf.
        int firstLeaf = 0;
        for (int i = 0; i < ic; i++) {
            SortableNode child = (SortableNode) parent.getChildAt(i);
            if (child instanceof FolderNode && child.toString().equals(name))
                return (FolderNode) child;
            if (child instanceof FolderNode)
                firstLeaf = i + 1;
        }

        // Inserted straight into the node, so no TreeModelEvent fires; an open tree shows it only
        // after a reload.
        FolderNode node = new FolderNode(name);
        // insert after the last folder
        parent.insert(node, firstLeaf);
        return node;
    }

    protected FolderNode getOrAddFolder(String name, SortableNode parent) {
        return findOrCreateFolder(name, parent, false);
    }

    protected FolderNode findOrCreateFolder(String name, SortableNode parent, boolean notify) {
        for (Enumeration<SortableNode> e = (Enumeration) parent.children(); e.hasMoreElements();) {
            SortableNode child = e.nextElement();
            if (child instanceof FolderNode && child.toString().equals(name))
                return (FolderNode) child;
        }
        FolderNode node = new FolderNode(name);
        insertSortedNotifying(node, parent, notify);
        return node;
    }

    protected void insertSorted(SortableNode node, SortableNode parent) {
        insertSortedNotifying(node, parent, false);
    }

    protected void insertSortedNotifying(SortableNode node, SortableNode parent, boolean notify) {
        int ic = parent.getChildCount();
        for (int i = 0; i < ic; i++) {
            SortableNode child = (SortableNode) parent.getChildAt(i);
            // The first child that sorts after the node marks the slot, and ties go after equal
            // children. Example: children a and c with node b insert at index 1.
            if (node.compareNodes(child) < 0) {
                if (notify)
                    insertNodeInto(node, parent, i);
                else
                    parent.insert(node, i);
                return;
            }
        }

        // Nothing sorted after the node, so it goes last; insertNodeInto also notifies model
        // listeners of the insert, while parent.add does not.
        if (notify)
            insertNodeInto(node, parent, parent.getChildCount());
        else
            parent.add(node);
    }
}

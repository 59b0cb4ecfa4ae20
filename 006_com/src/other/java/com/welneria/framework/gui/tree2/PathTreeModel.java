package com.welneria.framework.gui.tree2;

import java.util.Enumeration;

import javax.swing.tree.DefaultTreeModel;

/**
 * An extension to <code>DefaultTreeModel</code> able to handle
 * multiple branches of nodes given as arrays of <code>String</code>s.
 * This is a general version of what is required to manage 
 * tree nodes for use with the <code>TreeBrowserPanel</code>.
 */
public class PathTreeModel extends DefaultTreeModel {

    public PathTreeModel() {
        super(new RootNode());
    }
    
    /**
     * Finds or creates the folders for all but the last element of
     * the path (from the top down).
     * @param path an array of <code>String</code> values representing a path
     * @return the deepest folder of the path, or the root if the path
     * has at most one element.
     */
    public SortableNode findOrCreatePath(String[] path) {
        return ensurePath(path, (RootNode) root);
    }
   
    protected SortableNode ensurePath(String[] path, SortableNode parent) {
        // The loop runs zero times for an empty or single-element array, so the starting parent is
        // returned.
        for (int i = 0; i < path.length - 1; i++) {
            parent = findOrInsertFolder(path[i], parent);
        }
        
        return parent;
    }

    /**
     * Returns the first category with that exact name. A new folder goes right after the last
     * existing category, so folders stay above items in creation order, unsorted. It inserts
     * straight into the node, so no model event is fired.
     */
    protected CategoryNode findOrInsertFolder(String path, SortableNode parent) {
        int top = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            SortableNode node = (SortableNode) parent.getChildAt(i);
            
            if (node instanceof CategoryNode && node.toString().equals(path)) {
                return (CategoryNode) node;
            }
            else if (node instanceof CategoryNode) {
                top = i + 1; // folders always on top
            }
        }
        
        CategoryNode newFolder = new CategoryNode(path);
        parent.insert(newFolder, top);
        return newFolder;
    }
    
    protected CategoryNode findOrAddChild(String value, SortableNode parent) {
        return findOrAddChildNode(value, parent, false);
    }
    
    protected CategoryNode findOrAddChildNode(String value, SortableNode parent, boolean dispatchEvent) {
        Enumeration e = parent.children();
        while (e.hasMoreElements()) {
            SortableNode node = (SortableNode) e.nextElement();
            
            // Only categories match. An item with the same name does not count.
            if (node instanceof CategoryNode && node.toString().equals(value)) {
                return (CategoryNode) node;
            }
        }
        
        CategoryNode newFolder = new CategoryNode(value);
        insertSortedNode(newFolder, parent, dispatchEvent);
        
        return newFolder;
    }
    
    protected void insertSorted(SortableNode child, SortableNode parent) {
        insertSortedNode(child, parent, false);
    }
    
    // assumes the children are already in sorted order; with dispatchEvent
    // the node is added through DefaultTreeModel.insertNodeInto().
    protected void insertSortedNode(SortableNode child, SortableNode parent, boolean dispatchEvent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (child.compareNodes((SortableNode) (parent.getChildAt(i))) < 0) {
                if (dispatchEvent)
                    insertNodeInto(child, parent, i);
                else
                    parent.insert(child, i);
                return; // found our spot
            }
        }
        
        // no item came before us, so we're last in our category.
        if (dispatchEvent)
            insertNodeInto(child, parent, parent.getChildCount());
        else
            parent.add(child);
    }
}

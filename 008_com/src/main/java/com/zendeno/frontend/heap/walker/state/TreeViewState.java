/*
 * Saves and restores what a tree view shows: the selected tree paths, a DisplayMode, a stack of
 * tree nodes and the current node. The setters record that state, and the two restore methods
 * write it back. scrollToPaths puts the saved selection onto a JTree, and refreshView pushes the
 * saved stack and node into a ProfileTreeView. Each restore method changes the component directly
 * and leaves selection and scrolling, or repainting, to a task on the Swing event queue.
 */
package com.zendeno.frontend.heap.walker.state;

import com.zendeno.frontend.heap.walker.SelectionContext;
import com.zendeno.frontend.ui.common.tree.DisplayMode;
import com.zendeno.frontend.ui.common.tree.ProfileTreeView;
import com.sylanex.ui.widgets.tree.TreeNodeBase;

import java.awt.Rectangle;
import java.util.Stack;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

public class TreeViewState
extends SelectionContext {
    private TreePath[] selectedPaths;
    private DisplayMode focusedNode;
    private Stack<TreeNodeBase> pathStack;
    private TreeNodeBase currentNode;

    public TreePath[] getSelectedPaths() {
        return this.selectedPaths;
    }

    public void setSelectedPaths(TreePath[] selectedPaths) {
        this.selectedPaths = selectedPaths;
    }

    public DisplayMode getFocusedNode() {
        return this.focusedNode;
    }

    public void setFocusedNode(DisplayMode focusedNode) {
        this.focusedNode = focusedNode;
    }

    public Stack<TreeNodeBase> getPathStack() {
        return this.pathStack;
    }

    public void setPathStack(Stack<TreeNodeBase> pathStack) {
        // Copies the entries into a fresh Stack so later pushes or pops on the caller's stack
        // leave the saved state alone; getPathStack, by contrast, hands out this internal stack
        // itself.
        this.pathStack = new Stack<TreeNodeBase>();
        this.pathStack.addAll(pathStack);
    }

    public TreeNodeBase getCurrentNode() {
        return this.currentNode;
    }

    public void setCurrentNode(TreeNodeBase currentNode) {
        this.currentNode = currentNode;
    }

    /**
     * Does nothing when no paths were saved; otherwise the callback, if given, runs on the event
     * queue after the selection is set and the scroll is requested.
     */
    public void scrollToPaths(final JTree tree, final Runnable callback) {
        if (this.selectedPaths == null) {
            return;
        }
        // expand all selected paths and collect the area they cover
        Rectangle r = null;
        for (TreePath treePath : this.selectedPaths) {
            if (treePath == null) continue;
            // Opening the parent makes the node's row part of the tree's layout, so getPathBounds
            // below has a row to measure.
            tree.expandPath(treePath.getParentPath());
            if (r == null) {
                r = tree.getPathBounds(treePath);
                continue;
            }
            r.add(tree.getPathBounds(treePath));
        }
        // When every saved entry is null, the scroll target falls back to an empty rectangle at
        // the origin.
        final Rectangle bounds = r == null ? new Rectangle() : r;
        // Selection and scrolling are queued so they run after the expansions above have been
        // handled.
        SwingUtilities.invokeLater(new Runnable(){

            @Override
            public void run() {
                tree.setSelectionPaths(TreeViewState.this.selectedPaths);
                tree.scrollRectToVisible(bounds);
                if (callback != null) {
                    callback.run();
                }
            }
        });
    }

    /**
     * A null view makes this a no-op; otherwise currentNode must already be set, because its
     * getParent is called without a check.
     */
    public void refreshView(final ProfileTreeView view) {
        if (view == null) {
            return;
        }
        view.setPathStack(this.pathStack);
        // a root node is not set as current node
        view.setCurrentNode(this.currentNode.getParent() == null ? null : this.currentNode);
        view.focusNode(this.currentNode);
        SwingUtilities.invokeLater(new Runnable(){

            @Override
            public void run() {
                view.repaint();
            }
        });
    }
}

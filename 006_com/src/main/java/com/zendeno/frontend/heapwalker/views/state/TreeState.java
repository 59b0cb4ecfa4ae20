/*
 * Stores a tree view's state (selected tree paths, a drill-down history stack, a treemap context
 * node and a view mode) and pushes it back into Swing components. revealPaths works on a JTree and
 * defers selection and scrolling through TreeScrollTask. syncView restores a TreeViewPanel and
 * defers its repaint through RepaintTask.
 */
package com.zendeno.frontend.heapwalker.views.state;

import com.welneria.framework.gui.treemap.TreeMapNode;
import com.zendeno.frontend.tree.view.TreeViewMode;
import com.zendeno.frontend.tree.view.TreeViewPanel;
import com.zendeno.frontend.heapwalker.HeapWalkerViewState;

import java.awt.Rectangle;
import java.util.Stack;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

public class TreeState
        extends HeapWalkerViewState
{
    private Stack history;
    private TreeMapNode context;
    /**
     * Package-private so that TreeScrollTask can read the paths when it runs.
     */
    TreePath[] paths;
    private TreeViewMode model;

    public TreePath[] getPaths() {
        return paths;
    }

    public void setPaths(TreePath[] paths) {
        this.paths = paths;
    }

    public TreeViewMode getModel() {
        return model;
    }

    public void setModel(TreeViewMode model) {
        this.model = model;
    }

    public Stack getHistory() {
        return history;
    }

    public void setHistory(Stack history) {
        // Copies the given stack into a new one, so later changes to the caller's stack do not
        // reach this state; a null argument makes addAll throw a NullPointerException.
        this.history = new Stack<Object>();
        this.history.addAll(history);
    }

    public TreeMapNode getContext() {
        return context;
    }

    public void setContext(TreeMapNode context) {
        this.context = context;
    }

    // Expands the parents of the stored paths, then selects them and scrolls them into view later.
    public void revealPaths(JTree tree, Runnable callback) {
        // With no stored paths, nothing is expanded and no task is queued, so the callback never
        // runs.
        if (paths != null) {
            Rectangle bounds = null;
            for (TreePath path : paths) {
                if (path != null) {
                    tree.expandPath(path.getParentPath());
                    // Bounds become the union of the rectangles of all non-null paths, starting
                    // from the first rectangle found.
                    if (bounds == null) {
                        bounds = tree.getPathBounds(path);
                    } else {
                        bounds.add(tree.getPathBounds(path));
                    }
                }
            }
            // If every path was null, the scroll target is an empty rectangle at the origin.
            if (bounds == null) {
                bounds = new Rectangle();
            }
            // The selection, the scroll and the callback run after the current event has finished,
            // in that order.
            SwingUtilities.invokeLater(new TreeScrollTask(this, tree, bounds, callback));
        }
    }

    // Restores the drill-down stack and roots of the given tree view.
    public void syncView(TreeViewPanel view) {
        if (view != null) {
            view.setDrillStack(history);
            // A context without a parent counts as the top level, so the current root is cleared;
            // context must not be null here.
            view.setCurrentRoot(context.getParent() == null ? null : context);
            view.setRoot(context);
            SwingUtilities.invokeLater(new RepaintTask(this, view));
        }
    }

}

/*
 * Holds a view's selection as plain data: selected row indices, selected tree paths and expanded
 * tree paths. The arrays are stored and returned by reference, so a caller that changes one
 * afterwards also changes the saved state.
 */
package com.zendeno.frontend.state;

import com.zendeno.frontend.heapwalker.ViewState;

import javax.swing.tree.TreePath;

public class SelectionState extends ViewState {

    /**
     * Each of the three arrays is null until its setter is called.
     */
    private int[] selectedIndices;
    private TreePath[] selectedPaths;
    private TreePath[] expandedPaths;

    public int[] getSelectedIndices() {
        return selectedIndices;
    }

    public void setSelectedIndices(int[] selectedIndices) {
        this.selectedIndices = selectedIndices;
    }

    public TreePath[] getSelectedPaths() {
        return selectedPaths;
    }

    public void setSelectedPaths(TreePath[] selectedPaths) {
        this.selectedPaths = selectedPaths;
    }

    public TreePath[] getExpandedPaths() {
        return expandedPaths;
    }

    public void setExpandedPaths(TreePath[] expandedPaths) {
        this.expandedPaths = expandedPaths;
    }
}

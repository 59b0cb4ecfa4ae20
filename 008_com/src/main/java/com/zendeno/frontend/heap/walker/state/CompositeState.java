/*
 * Groups an ArrayState, a TreeModelHolder, an int mode and a selected ReferenceView into one
 * SelectionContext. The two holders are created with the object and have no setters, so callers
 * fill them through their getters, while mode and selected node are replaced directly.
 */
package com.zendeno.frontend.heap.walker.state;

import com.zendeno.frontend.heap.walker.SelectionContext;
import com.zendeno.frontend.objecttree.view.TreeModelHolder;
import com.zendeno.frontend.heap.walker.views.references.view.ReferenceView;

public class CompositeState
extends SelectionContext {
    private ArrayState primaryOptions = new ArrayState();
    private TreeModelHolder secondaryOptions = new TreeModelHolder();
    /**
     * Defaults to 0, and setMode accepts any value without a range check.
     */
    private int mode;
    private ReferenceView selectedNode;

    public ArrayState getPrimaryOptions() {
        return this.primaryOptions;
    }

    public TreeModelHolder getSecondaryOptions() {
        return this.secondaryOptions;
    }

    public int getMode() {
        return this.mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public ReferenceView getSelectedNode() {
        return this.selectedNode;
    }

    public void setSelectedNode(ReferenceView selectedNode) {
        this.selectedNode = selectedNode;
    }
}

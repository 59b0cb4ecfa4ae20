/*
 * Adds a second, retained selection alongside the base selection.
 */
package com.zendeno.frontend.referencegraph.actions;

import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.frontend.views.heapwalker.panels.referencegraph.PathToGcView;

import java.util.Collection;

public abstract class MultiSelectionAction extends SelectionAction {
    private Collection<BaseTreeModel> retainedSelection;

    protected MultiSelectionAction(PathToGcView view) {
        super(view);
    }

    public void setSelections(Collection<BaseTreeModel> selection, Collection<BaseTreeModel> retainedSelection) {
        // The retained selection is stored before the base selection. selectItem and setSelection
        // leave it unchanged.
        this.retainedSelection = retainedSelection;
        super.setSelection(selection);
    }

    protected Collection<BaseTreeModel> getRetainedSelection() {
        return retainedSelection;
    }
}

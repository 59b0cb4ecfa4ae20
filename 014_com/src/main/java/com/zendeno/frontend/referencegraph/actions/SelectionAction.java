/*
 * Base for reference-graph actions that act on a set of selected tree nodes and send one request
 * whose reply is shown in a result panel. Callers store the selection with setSelection or
 * selectItem. Subclasses read it in actionPerformed, turn it into ids, and pass createResult()
 * along with their request. createResult calls the subclass's buildResult only when the graph view
 * has a path selection. Enabling or disabling the action also sets the enabled state of the view's
 * panel.
 */
package com.zendeno.frontend.referencegraph.actions;

import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.util.ids.IdUtils;
import com.zendeno.core.util.ids.sets.Collector;
import com.zendeno.core.util.ids.sets.ValueCollector;
import com.zendeno.frontend.heapwalker.SelectionStep;
import com.zendeno.frontend.views.details.InstancePanel;
import com.zendeno.frontend.views.details.ReferenceChainPanel;
import com.zendeno.frontend.views.heapwalker.panels.common.ViewAction;
import com.zendeno.frontend.pathtogc.PathSelection;
import com.zendeno.frontend.views.heapwalker.panels.referencegraph.PathToGcView;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class SelectionAction extends ViewAction {
    private PathToGcView view;
    private Collection<BaseTreeModel> selection;

    protected SelectionAction(PathToGcView view) {
        super(view.getPanel());
        this.view = view;
    }

    protected abstract ReferenceChainPanel buildResult(List<PathSelection> items);

    protected abstract String getDescription();

    protected PathToGcView getView() {
        return view;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Keeps the panel's enabled state in step with the action on every change.
        view.getPanel().setEnabledState(enabled);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // beginAction runs before the inherited handling. Subclasses that check their selection
        // first must therefore return before calling this.
        view.beginAction();
        super.actionPerformed(e);
    }

    public void selectItem(BaseTreeModel item) {
        // Wraps one node as an immutable single-element list, replacing any earlier selection.
        setSelection(Collections.singletonList(item));
    }

    public void setSelection(Collection<BaseTreeModel> selection) {
        // The field keeps the caller's collection reference, so later changes to that collection
        // show up here.
        this.selection = selection;
    }

    protected Collection<BaseTreeModel> getSelection() {
        return selection;
    }

    protected SelectionStep createResult() {
        // With no path selection, the result falls back to a generic instance panel and
        // buildResult is not called.
        List<PathSelection> gcSelection = view.getSelection();
        if (gcSelection != null)
            return buildResult(gcSelection);

        return new InstancePanel("Selection in reference graph", getHeapWalker());
    }

    protected Collector getSelectedItemSet() {
        return toItemSet(selection);
    }

    protected Collector toItemSet(Collection<BaseTreeModel> selection) {
        if (selection != null) {
            // The collector is sized to the selection and receives the object id of each node in
            // iteration order.
            Collector itemSet = new ValueCollector(selection.size());
            for (BaseTreeModel p : selection)
                itemSet.add(p.getObjectId());
            return itemSet;
        } else
            return IdUtils.empty();
    }
}

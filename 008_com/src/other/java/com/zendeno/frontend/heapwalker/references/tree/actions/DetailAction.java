/*
 * Builds a filter request by letting the user edit a filter script in a FilterScriptEditDialog
 * prefilled from the selected path. It also attaches the dialog's result selection to the
 * FilterSelectionNode.
 */
package com.zendeno.frontend.heapwalker.references.tree.actions;

import com.zendeno.model.EvalContext;
import com.zendeno.core.comm.query.requests.Request;
import com.zendeno.frontend.condition.FilterDescriber;
import com.zendeno.frontend.condition.FilterScriptEditDialog;
import com.zendeno.frontend.description.FilterSelectionNode;
import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.zendeno.frontend.references.nodes.OutgoingReferencesView;
import com.zendeno.frontend.E.A.treeview.XmlNode;
import com.welneria.framework.gui.BaseFrame;

import java.util.List;

public class DetailAction extends AbstractFilterAction  {

    /**
     * Reused across invocations while its parent frame stays the same.
     */
    private FilterScriptEditDialog dialog;

    public DetailAction(OutgoingReferencesView view) {
        super(view);
    }

    @Override
    protected Request runFilter(FilterDescriber filterDescriber) {
        HeapWalkerView heapWalker = getSelectedState();
        // Outside live profiling no request is made, so the action ends without effect.
        if (!heapWalker.checkLiveProfiling()) {
            return null;
        }
        BaseFrame frame = heapWalker.getBaseFrame();
        // Created on first use, or recreated when the heap walker's frame differs from the
        // dialog's.
        if (dialog == null || dialog.getParentFrame() != frame) {
            dialog = new FilterScriptEditDialog(frame, new EvalContext(heapWalker.getSnapshot()), getSelectedState().getSnapshot());
        }
        dialog.showFilter(getReferenceCount(heapWalker), filterDescriber);
        dialog.prepare();
        dialog.setVisible(true);
        // A cancelled dialog yields null, which stops actionPerformed from calling onUse.
        if (!dialog.isCancelled()) {
            return dialog.buildCommand();
        } else {
            return null;
        }
    }

    @Override
    protected FilterSelectionNode createRequest(Request buildQuery, FilterDescriber filterDescriber, List<XmlNode> pathNodes) {
        // dialog is non-null here, because createRequest only runs after runFilter returned a
        // request, and that needs the dialog.
        return new FilterSelectionNode(getSelectedState(), filterDescriber, pathNodes, buildQuery, dialog.getResultSelection());
    }
}

/*
 * Sends the primary selection and the extra selection together in one merge request for the
 * snapshot's heap dump, and shows the result in a merge-selection view.
 */
package com.zendeno.frontend.graph.actions2;

import com.zendeno.core.graph.Selectable;
import com.zendeno.core.protocol.requests.heap.MergeSelectionRequest;
import com.zendeno.frontend.heap.walker.results.MergeSelectionResultView;
import com.zendeno.frontend.heap.walker.results.PathResultView;
import com.zendeno.frontend.heap.walker.views.graph.GraphView;
import com.zendeno.frontend.gcroot.PathSelection;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.List;

/**
 * Sends the selection and the extra selection together in one request.
 */
@SuppressWarnings("serial")
public class MergeSelectionAction extends AbstractExtraSelectionAction
{
    public MergeSelectionAction(GraphView host)
    {
        super(host);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        Collection<Selectable> selection = getSelection();
        Collection<Selectable> extraSelection = getExtraSelection();
        // The action stops only when both collections are null or empty. If just one is empty, for
        // example one selected item and no extra items, the request is still sent, and a null
        // collection is passed on as it is.
        if ((extraSelection == null || extraSelection.isEmpty()) &&
            (selection == null || selection.isEmpty())) {
            return;
        }
        super.actionPerformed(e);
        MergeSelectionRequest msg = 
                new MergeSelectionRequest(getSnapshot().getHeapDump().getId(), selection, extraSelection);
        getSession().execute(msg, createResultView());
    }

    @Override
    protected PathResultView createPanel(List<PathSelection> history)
    {
        return new MergeSelectionResultView(history, getSnapshot(), getHost().getOptions());
    }
}

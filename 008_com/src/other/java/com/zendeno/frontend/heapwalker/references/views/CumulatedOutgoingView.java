/*
 * Table view of outgoing references summed over the current object set. It has one fixed mode:
 * updateReferences always shows the current model's outgoing list, isShowingHolders always returns
 * false, and no mode switch is offered. Loading goes through the session controller's outgoing
 * request, and rows are built as outgoing nodes.
 */
package com.zendeno.frontend.heapwalker.references.views;

import com.zendeno.core.comm.messaging.MessageListener;
import com.zendeno.core.comm.message.Direction;
import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.core.comm.response.ReferenceListResponse;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.heap.walker.ObjectSetModel;
import com.zendeno.frontend.heap.views.ReferencesView;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.widgets.common.table.TableViewBase;
import com.zendeno.frontend.ui.MainFrame;

public class CumulatedOutgoingView extends ReferenceViewBase
{
    private static final String CUMULATED_OUT_KEY = "zendeno.views.heapwalker.references.cumulatedOut";

    private static final String CUMULATED_OUT_NAME = "cumulatedOut";

    public CumulatedOutgoingView(ReferencesView heapWalkerView,
                                 MainFrame mainFrame)
    {
        super(heapWalkerView, mainFrame);
        setName("Cumulated outgoing references");
    }

    @Override
    public String getKey()
    {
        return CUMULATED_OUT_KEY;
    }

    @Override
    public void updateReferences()
    {
        ReferenceListResponse listResponse;
        ObjectSetModel currentModel = getHeapWalkerView().getCurrentModel();
        listResponse = currentModel.getOutgoingReferences();
        // No mode choice is made here, unlike the incoming view; the model's outgoing list is
        // shown as it is.
        showReferences(listResponse);
    }

    @Override
    protected Direction getDirection()
    {
        return Direction.OUTGOING;
    }

    @Override
    public boolean isShowingHolders()
    {
        // Holders mode never applies to outgoing references, so callers get false whatever the
        // state.
        return false;
    }

    @Override
    public boolean supportsModeSwitch()
    {
        return false;
    }

    @Override
    protected TableViewBase createTable()
    {
        return new OutgoingReferenceTable(this);
    }

    @Override
    protected void requestReferences(HeapDumpSetData setData, MessageListener listener,
                                     SessionController sessionController, boolean fromFilter)
    {
        // fromFilter is not passed on, because the outgoing request takes only the set data and
        // the listener.
        sessionController.requestOutgoingReferencesAsync(setData, listener);
    }

    @Override
    public String getStateName()
    {
        return CUMULATED_OUT_NAME;
    }

    @Override
    public boolean isModeAware()
    {
        // Matches supportsModeSwitch, which also returns false.
        return false;
    }

    @Override
    protected ReferenceNodeBase createNode(Object userObject, SortableTableModel sortableTableModel)
    {
        return new OutgoingReferenceNode(userObject, sortableTableModel);
    }
}

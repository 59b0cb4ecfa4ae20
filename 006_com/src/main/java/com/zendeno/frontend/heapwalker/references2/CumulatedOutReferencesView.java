/*
 * Shows cumulated outgoing references for the heap walker selection, with SHOW_REFERENCED as its
 * fixed display mode instead of a selectable one. It loads outgoing data from the snapshot's
 * current data cache and asks the session for outgoing cumulative data asynchronously when a row
 * is expanded, while ReferencesTreeView supplies rows, expansion and export.
 */
package com.zendeno.frontend.heapwalker.references2;

import com.zendeno.core.comm.command.ReferenceType;
import com.zendeno.core.comm.event.ResponseListener;
import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.history.table.BaseTableView;
import com.zendeno.frontend.history.table.MonitorTableModel;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.selection.view.AbstractSelectionPanel;

import java.util.List;

public class CumulatedOutReferencesView extends ReferencesTreeView {

    private static final String CUMULATED_OUT_VIEW_KEY = "zendeno.views.heapwalker.references.cumulatedOut";
    private static final String CUMULATED_OUT_NAME = "cumulatedOut";

    public CumulatedOutReferencesView(AbstractSelectionPanel host, HeapWalkerView view) {
        super(host, view);
        setName("Cumulated outgoing references");
    }

    @Override
    public String getPanelTitle() {
        return CUMULATED_OUT_VIEW_KEY;
    }

    @Override
    public void loadReferences() {
        // A null result from the cache makes showResponse disable the host actions and reset the
        // request size.
        showResponse(getSnapshot().getCurrentDataCache().fetchOutgoing());
    }

    @Override
    protected ReferenceType direction() {
        return ReferenceType.OUTGOING;
    }

    @Override
    public DisplayMode referenceType() {
        // Because the mode is fixed, ExpansionLoader always passes holdersOnly as false for this
        // view.
        return DisplayMode.SHOW_REFERENCED;
    }

    @Override
    public DisplayMode defaultReferenceType() {
        return DisplayMode.SHOW_REFERENCED;
    }

    @Override
    protected BaseTableView createPopupMenu() {
        return new HolderSummaryRow(this);
    }

    @Override
    protected void requestCumulative(HeapDumpSetData result, ResponseListener listener, ProfilingSessionController session, boolean holdersOnly, int requestSize, List path, boolean targetAvailable) {
        // Only the result, the hide-nested flag and the listener are forwarded; holdersOnly,
        // requestSize and path are dropped.
        session.requestCumulOutgoingReferencesAsync(result, targetAvailable, listener);
    }

    @Override
    public String getLabel() {
        return CUMULATED_OUT_NAME;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    protected ReferenceRow createReferenceRow(Object data, MonitorTableModel model) {
        return new OutgoingReferenceRow(data, model);
    }
}

/*
 * Loads the children of one expanded reference row on the view's background thread, then hands the
 * result to ExpansionFinisher on the Swing thread. run sends two requests in order, each blocking
 * on a fresh gate of count one that onResponse opens after storing the reply: first the reference
 * set for the row's kind, then, only if that produced data, the cumulative references along the
 * row's path. While it runs, the view's expansionTask points at this loader, so dispose can open a
 * blocked wait through release. fillRows turns the reply rows into child rows and strips the
 * children of any row that repeats an ancestor's kind.
 */
package com.zendeno.frontend.heapwalker.references2;

import com.welneria.framework.gui.selection.SelectionTracker;
import com.jidesoft.grid.ExpandableRow;
import com.zendeno.core.comm.c.request.ReferenceAnalysisRequest;
import com.zendeno.core.comm.event.ProgressAvailableEvent;
import com.zendeno.core.comm.event.ProgressAvailableListener;
import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.event.ResponseListener;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.comm.response.ReferenceListResponse;
import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.core.model.ReferenceStats;
import com.zendeno.core.util.CountGate;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.history.table.MonitorTableModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;

class ExpansionLoader implements ResponseListener, ProgressAvailableListener, Runnable {

    /**
     * A new gate of count one is made before each request; onResponse and release both open
     * whichever gate is current.
     */
    private CountGate loadingLatch;
    ReferenceRow expandedRow;
    private HeapDumpSetData response;
    private ProfilingData reply;
    /**
     * Stays null when the first request yields no data, which tells ExpansionFinisher to collapse
     * the row instead of filling it.
     */
    ArrayList rows;
    final ReferencesTreeView owner;

    ExpansionLoader(ReferencesTreeView view, ReferenceRow expandedRow) {
        owner = view;
        this.expandedRow = expandedRow;
    }

    @Override
    public void onResponse(ResponseEvent event) {
        reply = event.getResponse();
        // The reply is stored before the gate opens, so the thread waiting in awaitReply reads
        // this reply.
        loadingLatch.countDown();
    }

    public void release() {
        // Opens the gate without a reply; on the first request this leaves reply null, so response
        // stays null, the cumulative step is skipped and the row collapses.
        loadingLatch.countDown();
    }

    @Override
    public void onProgressAvailable(ProgressAvailableEvent event) {
        owner.getOwner().handleResult(event);
    }

    @Override
    public void run() {
        // Published so dispose, called on another thread, can find and release this loader.
        owner.expansionTask = this;
        owner.getSnapshot().checkPrimitiveData();
        ProfilingSessionController session = ((FrontendFrame) owner.getSession()).getSessionControl();
        sendRowsRequest(session);
        if (response != null) {
            fetchCumulative(session);
        }
        // Runs whether or not either request returned data.
        owner.getOwner().resetState();
        owner.expansionTask = null;
        // Row and table changes are posted to the event thread because this method runs on the
        // executor thread.
        SwingUtilities.invokeLater(new ExpansionFinisher(this));
    }

    private void sendRowsRequest(ProfilingSessionController session) {
        ReferenceStats kind = (ReferenceStats) expandedRow.getData();
        int requestSize;
        // Rows built by fillRows carry the response they came from and use its set number; rows
        // without that info use the current object set number.
        if (expandedRow.getReferenceInfo() == null) {
            requestSize = owner.getCurrentRequestSize();
        }
        else {
            requestSize = expandedRow.getReferenceInfo().getSetNumber();
        }
        ReferenceAnalysisRequest request = new ReferenceAnalysisRequest(requestSize, owner.direction(), Arrays.asList(kind), owner.getCurrentRequestSize(), Collections.emptyList(), owner.defaultReferenceType().getProtocolValue());
        resetLatch();
        session.sendReferenceRequest(request, this);
        awaitReply();
        // A null reply leaves response null and skips the cumulative step.
        response = (HeapDumpSetData) reply;
    }

    private void fetchCumulative(ProfilingSessionController session) {
        resetLatch();
        // holdersOnly is true only in SHOW_HOLDERS mode, the path runs from the expanded row up to
        // the root, and the last flag comes from the references view's hide-nested setting.
        owner.requestCumulative(response, this, session, owner.referenceType() == DisplayMode.SHOW_HOLDERS, owner.getCurrentRequestSize(), owner.collectPath(expandedRow), ((FrontendFrame) owner.getSession()).getSession2().getReferencesView().isHideNested());
        awaitReply();

        // Any other reply, including null, becomes an empty list, so the finisher fills the row
        // with no children instead of collapsing it.
        if (reply instanceof ReferenceListResponse) {
            rows = ((ReferenceListResponse) reply).getRows();
        }
        else {
            rows = new ArrayList();
        }

    }

    final void fillRows() {
        MonitorTableModel model = buildModel(rows);
        int rowCount = model.getRowCount();
        List children = new ArrayList(rowCount);
        for (int i = 0; i < rowCount; i++) {
            ReferenceRow row = (ReferenceRow) owner.createRow(model.getRow(i), model);
            // Each child remembers the set its data came from, which later expansions and
            // createRequest use as the request size.
            row.setReferenceInfo(response);
            // Rows that repeat an ancestor are not expandable again
            if (row.hasChildren() && isDuplicate(row)) {
                row.removeAllChildren();
            }
            children.add(row);
        }
        expandedRow.setChildren(children);
    }

    private boolean isDuplicate(ReferenceRow candidate) {
        // Compares against each row SelectionTracker captures from the expanded row; the first row
        // of the same kind flags the candidate as an equivalent ancestor and ends the search.
        SelectionTracker tracker = SelectionTracker.capture(expandedRow);
        ExpandableRow[] parents = tracker.getRows();
        for (ExpandableRow expandableRow : parents) {
            if (((ReferenceRow) expandableRow).isSameKind(candidate)) {
                candidate.setEquivalentAncestor(true);
                return true;
            }
        }
        return false;
    }

    protected MonitorTableModel buildModel(ArrayList list) {
        // Uses the view's own model factory and preparation, so the incoming view's model linking
        // in referenced mode also applies to expanded children.
        ReferenceTableModel model = owner.createTableModel();
        owner.prepareModel(model);
        model.setRows(list);
        return model;
    }

    private void resetLatch() {
        loadingLatch = new CountGate(1);
    }

    private void awaitReply() {
        try {
            loadingLatch.await();
        } catch (InterruptedException e) {
            // After an interrupt the trace is printed and the loader goes on with whatever reply
            // is stored.
            e.printStackTrace();
        }
    }

}

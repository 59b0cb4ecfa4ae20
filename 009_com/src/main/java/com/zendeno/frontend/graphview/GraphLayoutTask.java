/*
 * Connects the shared reference-view handling to the graph of the owning GraphPanel by sending
 * each show, clear and layout step to the panel's GraphView. Layout switches are read from and
 * written to the graph settings held in the global Configuration. A layout result stored through
 * setLayoutResult is passed with each show call. layoutGraph applies that result once, clears it,
 * ends the pending state and queues a view update on the event dispatch thread. Depth is read from
 * and written to the owning panel.
 */
package com.zendeno.frontend.graphview;

import com.welneria.framework.gui.ProgressDialog;
import com.zendeno.core.heap.EntryGroup;
import com.zendeno.core.heap.HeapEntry;
import com.zendeno.core.heap.ReferenceSet;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.views.heapwalker.panels.ViewContainer;
import com.zendeno.frontend.views.heapwalker.panels.references.ReferenceViewHandler;
import com.zendeno.frontend.views.heapwalker.panels.references.ViewEntry;
import com.zendeno.frontend.views.heapwalker.panels.references.ViewMode;
import com.zendeno.model.Configuration;
import com.zendeno.model.settings.GraphSettings;

import java.util.Collection;
import java.util.List;

import javax.swing.SwingUtilities;

public class GraphLayoutTask extends ReferenceViewHandler {

    private GraphPanel owner;
    /**
     * Volatile, so a result stored by one thread is seen by the thread that next shows or lays out
     * the graph; null means no stored result.
     */
    private volatile GraphView.LayoutResult layoutResult;

    public GraphLayoutTask(ViewContainer parent, GraphPanel owner) {
        super(parent, owner);
        this.owner = owner;
    }

    @Override
    protected boolean isLayoutEnabled() {
        // Read from the shared graph settings on each call, so a change made anywhere else is seen
        // here at once.
        return getSettings().isLayoutEnabled();
    }

    @Override
    public void setLayoutEnabled(boolean selected) {
        // Writes into the shared configuration object, so every reader of these graph settings
        // sees the new switch.
        getSettings().setLayoutEnabled(selected);
    }

    protected boolean isLayoutReady() {
        return getSettings().isLayoutReady();
    }

    @Override
    protected boolean supportsSelection() {
        return true;
    }

    @Override
    protected boolean supportsRemoval() {
        return true;
    }

    @Override
    public List<ViewEntry> getViewEntries() {
        return null;
    }

    @Override
    protected boolean supportsDepth() {
        return true;
    }

    @Override
    public ViewMode getViewMode() {
        return ViewMode.GRAPH;
    }
    
    /**
     * Looked up again on every call instead of cached, so a replaced settings object in
     * Configuration is still picked up.
     */
    public GraphSettings getSettings() {
        return Configuration.getInstance().getHeapWalkerSettings().getGraphSettings();
    }

    @Override
    protected void layoutGraph(com.welneria.framework.gui.ProgressDialog progressDlg) {
        progressDlg.setMessage(HeapWalkerMessages.getString("graph.layouting.label"));
        progressDlg.startIndeterminate();

        // The stored result is applied once and then cleared, so later show calls pass null until
        // setLayoutResult stores a new one.
        getView().applyLayoutResult(layoutResult);
        layoutResult = null;
        getView().setLayoutPending(false);
        
        // Queued on the Swing event dispatch thread, so the view is refreshed there after
        // layoutGraph has returned.
        SwingUtilities.invokeLater(() -> {
            getView().updateView();
        });
    }

    @Override
    protected void clearView() {
        getView().clearGraph();
    }

    @Override
    protected void showEntryGroup(EntryGroup<HeapEntry> rootEntries, ReferenceSet referenceSet) {
        // Each of the three show methods passes along whatever layout result is stored at that
        // moment, which may be null.
        getView().showEntryGroup(rootEntries, referenceSet, layoutResult);
    }

    @Override
    protected void showEntry(HeapEntry selectedEntry, ReferenceSet referenceSet) {
        getView().showEntry(selectedEntry, referenceSet, layoutResult);
    }

    @Override
    protected void showEntries(Collection<HeapEntry> entries, ReferenceSet referenceSet) {
        getView().showEntries(entries, referenceSet, layoutResult);
    }

    @Override
    protected int getDepth() {
        return owner.getDepth();
    }

    @Override
    protected void setDepth(int depth) {
        owner.setDepth(depth);
    }
    
    private GraphView getView() {
        return owner.getGraphView();
    }

    protected void setLayoutResult(GraphView.LayoutResult result) {
        layoutResult = result;
    }
    
}

/*
 * Supplies the graph form of a references tab. It reports that graph, layout and fit are
 * supported, reads the layout and fit flags from the session-wide graph settings, and forwards
 * each reference it is given to the owner's ReferenceGraphView. A pending GraphEdit, set through
 * setPendingSelection, is passed along with each added reference; runLayout applies it once and
 * then clears it.
 */
package com.zendeno.frontend.graph.view;

import com.welneria.framework.gui.ProgressHandle;
import com.zendeno.core.dump.HeapItemDump;
import com.zendeno.core.dump.ReferenceEntry;
import com.zendeno.core.dump.ReferencePath;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.view.heapwalker.panels.ViewContext;
import com.zendeno.frontend.view.heapwalker.panels.references.ReferenceNode;
import com.zendeno.frontend.view.heapwalker.panels.references.ReferenceViewTab;
import com.zendeno.frontend.view.heapwalker.panels.references.ReferenceViewType;
import com.zendeno.session.SessionManager;
import com.zendeno.session.settings.GraphSettings;

import java.util.Collection;
import java.util.List;

import javax.swing.SwingUtilities;

public class GraphTab extends ReferenceViewTab {
    private CallGraphView owner;
    /**
     * volatile because it is written through setPendingSelection and read and cleared in
     * runLayout, which hands its last UI step to the Swing event thread; null means no edit is
     * waiting.
     */
    private volatile ReferenceGraphView.GraphEdit pendingSelection;

    public GraphTab(ViewContext context, CallGraphView controller) {
        super(context, controller);
        owner = controller;
    }

    @Override
    protected boolean isFitEnabled() {
        GraphSettings settings = getSettings();
        return settings.isFitEnabled();
    }

    @Override
    public void setLayoutEnabled(boolean layoutEnabled) {
        GraphSettings settings = getSettings();
        settings.setLayoutEnabled(layoutEnabled);
    }
    protected boolean isLayoutEnabled() {
        GraphSettings settings = getSettings();
        return settings.isLayoutEnabled();
    }

    @Override
    protected boolean supportsLayout() {
        return true;
    }
    @Override
    protected boolean supportsFit() {
        return true;
    }

    @Override
    public List<ReferenceNode> getNodes() {
        return null;
    }

    @Override
    protected boolean isGraphVisible() {
        return true;
    }

    @Override
    public ReferenceViewType getViewType() {
        return ReferenceViewType.GRAPH;
    }

    public GraphSettings getSettings() {
        // Read from the SessionManager singleton on each call, so the flags set here are the same
        // ones every other reader of those settings sees.
        return SessionManager.getInstance().getSettings().getGraphSettings();
    }

    @Override
    protected void runLayout(ProgressHandle fragment) {
        fragment.setText(HeapWalkerMessages.getString("graph.layouting.label"));

        fragment.begin();
        getGraphView().applyEdit(pendingSelection);
        pendingSelection = null;

        getGraphView().updateGraph(false);

        SwingUtilities.invokeLater(() -> getGraphView().refreshOnEdt());
    }

    @Override
    protected void refreshGraph() {
        getGraphView().refreshGraph();
    }

    @Override
    protected void addReferencePath(ReferencePath<ReferenceEntry> referencePath, HeapItemDump target) {
        // All three add methods pass the same pendingSelection, so every reference added before
        // the next runLayout shares one edit.
        getGraphView().addReferencePath(referencePath, target, pendingSelection);
    }

    @Override
    protected void addReference(ReferenceEntry reference, HeapItemDump target) {
        getGraphView().addReference(reference, target, pendingSelection);
    }

    @Override
    protected void addReferences(Collection<ReferenceEntry> references, HeapItemDump target) {
        getGraphView().addReferences(references, target, pendingSelection);
    }

    @Override
    protected int getSelfTimeLimit() {
        return owner.getSelfTimeLimit();
    }

    @Override
    protected void setSelfTimeLimit(int newValue) {
        // Delegates to the owner, which stores the value in the graph settings and reports the
        // change to SessionManager.
        owner.setSelfTimeLimit(newValue);
    }

    private ReferenceGraphView getGraphView() {
        return owner.getGraphPanel();
    }

    protected void setPendingSelection(ReferenceGraphView.GraphEdit pendingSelection) {
        this.pendingSelection = pendingSelection;
    }
}

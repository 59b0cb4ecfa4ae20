/*
 * Holds the call tree view's settings (thread selection, aggregation level, display mode) plus its
 * selection, tree data and expanded or collapsed paths, and turns setting changes into undo
 * history. Each setter goes through applyChange, which decides whether the change deserves a
 * history item. runWithUndo takes a snapshot before running the change and pushes a before and
 * after pair onto the owner's summary state once it has run. Copies come from Object.clone, which
 * is shallow, so lists and tree data are shared between mementos rather than duplicated.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.model.CallTreeData;
import com.zendeno.core.model.MethodLocation;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.shared.views.display.DisplayMode;
import com.zendeno.frontend.shared.views.selection.ExpansionState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.tree.TreePath;

public class ThreadTreeMemento implements Cloneable {

    private AbstractTreeView owner;
    /**
     * Only read and written through its accessors; applyChange checks the owner's restoring state,
     * not this field.
     */
    private boolean restoring;

    private ExpansionState threadSelection;
    private AggregationLevel aggregationLevel;
    private DisplayMode treeViewMode;
    private List<MethodLocation> selectedPaths;
    private CallTreeData treeData;
    private List<TreePath> expandedPaths;
    private List<TreePath> collapsedPaths;

    public ThreadTreeMemento(AbstractTreeView owner) {
        this.owner = owner;
    }

    public boolean isRestoring() {
        return restoring;
    }

    public void setRestoring(boolean restoring) {
        this.restoring = restoring;
    }

    public ExpansionState getThreadSelection() {
        return threadSelection;
    }

    public void setThreadSelection(final ExpansionState threadSelection) {
        applyChange(this.threadSelection, threadSelection, new Runnable() {
            @Override
            public void run() {
                ThreadTreeMemento.this.threadSelection = threadSelection;
            }
        });
    }

    /**
     * Assigns the value directly and skips applyChange, so no history item is ever created.
     */
    public void assignThreadSelection(ExpansionState threadSelection) {
        this.threadSelection = threadSelection;
    }

    public AggregationLevel getAggregationLevel() {
        return aggregationLevel;
    }

    public void setAggregationLevel(final AggregationLevel aggregationLevel) {
        applyChange(this.aggregationLevel, aggregationLevel, new Runnable() {
            @Override
            public void run() {
                ThreadTreeMemento.this.aggregationLevel = aggregationLevel;
            }
        });
    }

    public DisplayMode getTreeViewMode() {
        return treeViewMode;
    }

    public void setTreeViewMode(final DisplayMode treeViewMode) {
        applyChange(this.treeViewMode, treeViewMode, new Runnable() {
            @Override
            public void run() {
                ThreadTreeMemento.this.treeViewMode = treeViewMode;
            }
        });
    }

    public List<MethodLocation> getSelectedPaths() {
        return selectedPaths;
    }

    public CallTreeData getTreeData() {
        return treeData;
    }

    public List<TreePath> getExpandedPaths() {
        return expandedPaths;
    }

    public List<TreePath> getCollapsedPaths() {
        return collapsedPaths;
    }

    /**
     * A null selection becomes an empty list, and each entry is reduced to a method and class name
     * pair. The path lists are stored as given, without copying.
     */
    public void captureState(List<CallTreeData.CallTreeEntry> selectedPaths, CallTreeData treeData,
                             List<TreePath> expandedNodes, List<TreePath> collapsedNodes) {
        this.selectedPaths = toSelectedPaths(selectedPaths);
        this.treeData = treeData;
        this.expandedPaths = expandedNodes;
        this.collapsedPaths = collapsedNodes;
    }

    /**
     * Returns null if cloning throws; otherwise the copy's fields point to the same objects as
     * this memento's.
     */
    private ThreadTreeMemento copy() {
        try {
            return (ThreadTreeMemento) clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }        
    }

    /**
     * Example: changing the aggregation level from one non-null value to a different one records
     * an item when a summary panel exists, the owner is not restoring and the session view is
     * inactive. Setting it from null, or to an equal value, records nothing.
     */
    protected void applyChange(Object oldValue, Object newValue, Runnable action) {
        // a history item is only recorded for real changes made by the user
        boolean createHistoryItem = owner.hasSummaryPanel()
                && !owner.isRestoring()
                && !owner.getMainWindow().getSessionView().isActive()
                && oldValue != null
                && !oldValue.equals(newValue);
        runWithUndo(createHistoryItem, action);
    }

    protected void runWithUndo(boolean createHistoryItem, Runnable action) {
        // Without a GUI no history is kept, whatever the caller asked for.
        if (FrontendApplication.getInstance().isNoGui()) {
            createHistoryItem = false;
        }
        // The snapshot has to be taken before the action runs, because the action overwrites the
        // field whose old value the before state must hold.
        ThreadTreeMemento state = createHistoryItem ? snapshot() : null;
        action.run();
        if (createHistoryItem) {
            recordHistory(state);
        }
    }

    private ThreadTreeMemento snapshot() {
        ThreadTreeMemento state = copy();
        owner.populateViewState(state);
        return state;
    }

    public void saveSnapshot() {
        recordHistory(snapshot());
    }

    private void recordHistory(ThreadTreeMemento before) {
        if (FrontendApplication.getInstance().isNoGui()) {
            return;
        }

        SummaryState state = owner.getSummaryState();
        ThreadTreeHistoryItem prevItem = state.peek();
        // If the top item's after state has a different selection from the new before state, an
        // extra item is pushed first. It runs from that after state to a copy of it refreshed by
        // populateViewState.
        if (prevItem != null) {
            ThreadTreeMemento prevAfter = prevItem.getAfter();
            // keep a selection change that happened since the last item as its own step
            if (!prevAfter.getSelectedPaths().equals(before.getSelectedPaths())) {
                ThreadTreeMemento newState = prevAfter.copy();
                owner.populateViewState(newState);
                state.push(new ThreadTreeHistoryItem(prevAfter, newState));
            }
        }
        // The after state is copied only now, so it already holds the value the action just set.
        state.push(new ThreadTreeHistoryItem(before, copy()));
    }

    private List<MethodLocation> toSelectedPaths(List<CallTreeData.CallTreeEntry> selectedPaths) {
        List<MethodLocation> selectedLocations;
        if (selectedPaths == null) {
            selectedLocations = Collections.emptyList();
        } else {
            selectedLocations = new ArrayList<MethodLocation>(selectedPaths.size());
            for (CallTreeData.CallTreeEntry entry : selectedPaths) {
                selectedLocations.add(new MethodLocation(entry.getMethodName(), entry.getClassName()));
            }
        }
        return selectedLocations;
    }

    /**
     * Only passes this memento to the owner's restoreStateAsync; nothing is pushed onto the
     * summary state here.
     */
    public void pushToHistory() {
        owner.restoreStateAsync(this);
    }

    @Override
    public String toString() {
        return "ThreadTreeMemento{" + describeState() + '}';
    }

    protected String describeState() {
        return "threadSelection=" + threadSelection + ", aggregationLevel=" + aggregationLevel +
                ", treeViewMode=" + treeViewMode + ", selectedPath=" + selectedPaths;
    }
}

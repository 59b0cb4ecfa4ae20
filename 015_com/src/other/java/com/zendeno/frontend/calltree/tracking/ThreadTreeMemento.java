/*
 * Records a thread tree view's settings (thread selection, aggregation level and tree view mode)
 * and its selection, and sends setting changes through undo recording. Each update method passes
 * the old and new values to applyChange, which decides whether to record. applyChangeWithUndo then
 * takes a snapshot before running the change and pushes an undo entry after it. pushUndo may first
 * add a separate entry for a selection change made since the last undo entry. Copies are shallow
 * clones, so the lists and the selected node are shared between a memento and its copies.
 */
package com.zendeno.frontend.calltree.tracking;

import com.zendeno.core.model.CallTree;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.request.ProfileScope;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.view.tree.thread.ThreadSelection;
import com.zendeno.frontend.view.tree.mode.TreeViewMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.swing.tree.TreePath;

public class ThreadTreeMemento implements Cloneable {

    private ThreadTreeView view;

    private ThreadSelection threadSelection;
    private ProfileScope aggregationLevel;
    private TreeViewMode treeViewMode;

    /**
     * Starts empty, and toSamples never returns null, so the equals call on a selected path in
     * pushUndo always has a non-null receiver.
     */
    private List<ObjectLocation> selectedPath = Collections.emptyList();  // id and line number pairs of the selected path

    private CallTree selectedNode;
    private List<TreePath> expandedPaths;
    private List<TreePath> selectedPaths;

    private boolean detached;


    public ThreadTreeMemento(ThreadTreeView view) {
        this.view = view;
    }


    protected ThreadTreeView getView() {
        return view;
    }


    public boolean isDetached() {
        return detached;
    }


    public void setDetached(boolean value) {
        detached = value;
    }


    public ThreadSelection getThreadSelection() {
        return threadSelection;
    }


    /**
     * Unlike the other two update methods, this one never calls markDirty.
     */
    public void updateThreadSelection(final ThreadSelection threadSelection) {
        applyChange(this.threadSelection, threadSelection, new Runnable() {
            public void run() {
                ThreadTreeMemento.this.threadSelection = threadSelection;
            }
        });
    }


    /**
     * Assigns directly and bypasses undo recording and markDirty.
     */
    public void setThreadSelection(ThreadSelection threadSelection) {
        this.threadSelection = threadSelection;
    }


    public ProfileScope getAggregationLevel() {
        return aggregationLevel;
    }


    public void updateAggregationLevel(final ProfileScope aggregationLevel) {
        applyChange(this.aggregationLevel, aggregationLevel, new Runnable() {
            public void run() {
                // markDirty runs only when the value really changes; an equal value, including two
                // nulls, is stored without it.
                if (!Objects.equals(ThreadTreeMemento.this.aggregationLevel, aggregationLevel)) {
                    markDirty();
                }
                ThreadTreeMemento.this.aggregationLevel = aggregationLevel;
            }
        });
    }


    /**
     * Hook that the aggregation level and tree view mode updates call only when their value
     * changes.
     */
    public void markDirty() {
        // does nothing by default
    }


    public TreeViewMode getTreeViewMode() {
        return treeViewMode;
    }


    public void updateTreeViewMode(final TreeViewMode treeViewMode) {
        applyChange(this.treeViewMode, treeViewMode, new Runnable() {
            public void run() {
                if (!Objects.equals(ThreadTreeMemento.this.treeViewMode, treeViewMode)) {
                    markDirty();
                }
                ThreadTreeMemento.this.treeViewMode = treeViewMode;
            }
        });
    }


    public List<ObjectLocation> getSelectedPath() {
        return selectedPath;
    }


    public CallTree getSelectedNode() {
        return selectedNode;
    }


    public List<TreePath> getExpandedPaths() {
        return expandedPaths;
    }


    public List<TreePath> getSelectedPaths() {
        return selectedPaths;
    }


    /**
     * pushUndo uses this to turn a copy of an older memento into one that carries a later
     * snapshot's selection.
     */
    private void copyStateFrom(ThreadTreeMemento source) {
        // copies the selection state only, not the view settings
        selectedPath = source.selectedPath;
        selectedNode = source.selectedNode;
        expandedPaths = source.expandedPaths;
        selectedPaths = source.selectedPaths;
    }


    public void setSelection(List<CallTree> selectedPath, CallTree selectedNode, List<TreePath> expandedPaths, List<TreePath> selectedPaths) {
        // Stores the path as id and line number pairs; a null path becomes an empty list.
        this.selectedPath = toSamples(selectedPath);
        this.selectedNode = selectedNode;
        this.expandedPaths = expandedPaths;
        this.selectedPaths = selectedPaths;
    }


    /**
     * Shallow clone: the copy shares the view, the lists and the selected node with this memento.
     */
    public ThreadTreeMemento copy() {
        try {
            return (ThreadTreeMemento)this.clone();
        } catch (CloneNotSupportedException ignored) {
            return null;
        }
    }


    protected void applyChange(Object oldValue, Object newValue, Runnable changeRunnable) {
        // Records only when undo is available and not suspended, the undo handler is idle, and the
        // old value is non-null and differs; the first assignment from null and an equal value are
        // never recorded, but the change still runs.
        boolean recordChange = view.isUndoAvailable() && !view.isUndoSuspended() && !((FrontendContext)view.getContext()).getUndoHandler().isBusy()
                && oldValue != null && !oldValue.equals(newValue);
        applyChangeWithUndo(recordChange, changeRunnable);
    }


    protected void applyChangeWithUndo(boolean recordChange, Runnable changeRunnable) {
        // Global suppression overrides the caller, even when recordChange was true.
        if (FrontendApplication.getInstance().isUndoSuppressed()) {
            recordChange = false;
        }

        // the snapshot must be taken before the change is applied
        ThreadTreeMemento snapshot = null;
        if (recordChange) {
            snapshot = snapshot();
        }

        changeRunnable.run();

        if (recordChange) {
            // The snapshot holds the state before the change, and pushUndo pairs it with a copy
            // taken after the runnable ran.
            pushUndo(snapshot);
        }
    }


    private ThreadTreeMemento snapshot() {
        // Copies this memento, then hands the copy to view.captureState before returning it.
        ThreadTreeMemento snapshot = copy();
        view.captureState(snapshot);
        return snapshot;
    }


    /**
     * Unlike applyChange, this checks no conditions before recording; only the global suppression
     * in pushUndo can stop the entry, and the snapshot is taken either way.
     */
    public void applyAndRecord(Runnable changeRunnable) {
        ThreadTreeMemento snapshot = snapshot();  // must be executed before changes
        view.performChange(changeRunnable);
        pushUndo(snapshot);
    }


    private void pushUndo(ThreadTreeMemento snapshot) {
        if (FrontendApplication.getInstance().isUndoSuppressed()) {
            return;
        }

        UndoManager undoManager = view.getUndoManager();
        UndoEntry prevEntry = undoManager.getLastEntry();
        if (prevEntry != null) {
            // if the selected path differs from the last entry's, add an entry that carries over the snapshot's selection
            ThreadTreeMemento selectedBefore = prevEntry.getMemento();
            // If the last entry's memento has path [A:10] and the snapshot has [A:10, B:22], an
            // extra entry leads from that memento to its copy with B:22 selected, so undo steps
            // back through the selection change apart from the setting change.
            if (!selectedBefore.getSelectedPath().equals(snapshot.getSelectedPath())) {
                ThreadTreeMemento selectedAfter = selectedBefore.copy();
                selectedAfter.copyStateFrom(snapshot);
                undoManager.addEntry(new UndoEntry(selectedBefore, selectedAfter));
            }
        }

        // add an entry from the snapshot to the current state
        undoManager.addEntry(new UndoEntry(snapshot, copy()));
    }


    private List<ObjectLocation> toSamples(List<CallTree> selectedPath) {
        // Returns the shared immutable empty list rather than a new list.
        if (selectedPath == null) {
            return Collections.emptyList();
        }

        List<ObjectLocation> samples = new ArrayList<ObjectLocation>(selectedPath.size());
        for (CallTree callTree : selectedPath) {
            samples.add(new ObjectLocation(callTree.getId(), callTree.getLineNumber()));
        }
        return samples;
    }


    public void store() {
        // Passes this memento to the view's store method.
        view.store(this);
    }


    @Override
    public String toString() {
        return "ThreadTreeMemento{" +
                describeState() +
                '}';
    }


    protected String describeState() {
        // Includes the three settings and the selected path, but not the selected node or the
        // expanded and selected tree paths.
        return "threadSelection=" + threadSelection +
                ", aggregationLevel=" + aggregationLevel +
                ", treeViewMode=" + treeViewMode +
                ", selectedPath=" + selectedPath;
    }

}

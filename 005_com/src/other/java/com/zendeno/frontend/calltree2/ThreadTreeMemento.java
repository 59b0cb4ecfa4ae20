/*
 * Holds the restorable state of a call tree view (thread selection, aggregation level, selected
 * path and node, expanded and selected tree paths) and records undo history around changes.
 * Setters go through runIfChanged; when recording applies, it copies this memento, lets the
 * context save the current view state into the copy, runs the change and adds a before/after item
 * to the context's history. restore hands the memento back to the context.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.b.thread.ThreadSelection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.swing.tree.TreePath;

public class ThreadTreeMemento implements Cloneable {
	private CallTreeContext owner;
	private ThreadSelection threadSelection;
	private AggregationLevel aggregationLevel;
	private List<ObjectLocation> selectedPath = Collections.emptyList();
	private CallTreeNode2 selectedNode;
	private List<TreePath> expandedPaths;
	private boolean modified;
	private List<TreePath> selectedPaths;

	public ThreadTreeMemento(CallTreeContext owner) {
		this.owner = owner;
	}

	protected CallTreeContext getOwner() {
		return this.owner;
	}

	public boolean isModified() {
		return this.modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public ThreadSelection getThreadSelection() {
		return this.threadSelection;
	}

	public void setThreadSelection(ThreadSelection selection) {
		runIfChanged(this.threadSelection, selection, () -> {
			this.threadSelection = selection;
		});
	}

	/**
	 * Sets the field directly, with no history step.
	 */
	public void setThreadSelectionField(ThreadSelection threadSelection) {
		this.threadSelection = threadSelection;
	}

	public AggregationLevel getAggregationLevel() {
		return this.aggregationLevel;
	}

	public void setAggregationLevel(AggregationLevel level) {
		runIfChanged(this.aggregationLevel, level, () -> {
			// The action runs whether or not history is recorded, so this test decides whether the
			// hook fires: a change from null fires it but is not recorded.
			if(!Objects.equals(this.aggregationLevel, level)) {
				onAggregationLevelChanged();
			}

			this.aggregationLevel = level;
		});
	}

	public void onAggregationLevelChanged() {
	}

	public List<ObjectLocation> getSelectedPathEntries() {
		return this.selectedPath;
	}

	public CallTreeNode2 getSelectedNode() {
		return this.selectedNode;
	}

	public List<TreePath> getExpandedPaths() {
		return this.expandedPaths;
	}

	public List<TreePath> getSelectedPaths() {
		return this.selectedPaths;
	}

	/**
	 * Copies only the selection and expansion state; thread selection and aggregation level stay
	 * as they are.
	 */
	private void copyStateFrom(ThreadTreeMemento other) {
		this.selectedPath = other.selectedPath;
		this.selectedNode = other.selectedNode;
		this.expandedPaths = other.expandedPaths;
		this.selectedPaths = other.selectedPaths;
	}

	public void captureState(List<CallTreeNode2> list, CallTreeNode2 node, List<TreePath> expanded, List<TreePath> selected) {
		// Selected path entries are made from the given nodes; null gives an empty list.
		this.selectedPath = toPathEntries(list);
		this.selectedNode = node;
		this.expandedPaths = expanded;
		this.selectedPaths = selected;
	}

	public ThreadTreeMemento copy() {
		try {
			// Object.clone gives a shallow copy, so the lists are shared with the copy.
			return (ThreadTreeMemento)clone();
		} catch(CloneNotSupportedException ex) {
			return null;
		}
	}

	/**
	 * A step is recorded only when history is on, the context is not updating, the view state is
	 * not restoring and a non-null old value differs from the new one; the action runs in every
	 * case.
	 */
	protected void runIfChanged(Object oldValue, Object newValue, Runnable action) {
		boolean changed;

		if(this.owner.isHistoryEnabled() && !this.owner.isUpdating() && !((FrontendContext)this.owner.getContext()).getViewState().isRestoring()) {
			changed = oldValue != null && !oldValue.equals(newValue);
		} else {
			changed = false;
		}

		runRecorded(changed, action);
	}

	/**
	 * A silent application never records; otherwise the state is captured before the action and
	 * recorded after it.
	 */
	protected void runRecorded(boolean record, Runnable action) {
		if(FrontendApplication.getInstance().isSilent()) {
			record = false;
		}

		ThreadTreeMemento snapshot;

		if(record) {
			snapshot = snapshot();
		} else {
			snapshot = null;
		}

		action.run();

		if(record) {
			recordHistory(snapshot);
		}
	}

	private ThreadTreeMemento snapshot() {
		// The copy is filled by the context with the current view state, so it describes the state
		// before the action.
		ThreadTreeMemento memento = copy();
		this.owner.saveState(memento);
		return memento;
	}

	/**
	 * Always captures and records, without the change test of runIfChanged; recordHistory still
	 * skips a silent application.
	 */
	public void runAndRecord(Runnable action) {
		ThreadTreeMemento snapshot = snapshot();
		this.owner.runAction(action);
		recordHistory(snapshot);
	}

	/**
	 * Ends by adding one item from before to a copy of the current state.
	 */
	private void recordHistory(ThreadTreeMemento before) {
		if(FrontendApplication.getInstance().isSilent()) {
			return;
		}

		ThreadTreeHistory history = this.owner.getHistory();
		ThreadTreeHistoryItem last = history.getLastItem();

		if(last != null) {
			ThreadTreeMemento lastAfter = last.getAfter();

			// the selection changed since the last entry, so record that change as its own step
			if(!lastAfter.getSelectedPathEntries().equals(before.getSelectedPathEntries())) {
				ThreadTreeMemento current = lastAfter.copy();
				current.copyStateFrom(before);
				history.addItem(new ThreadTreeHistoryItem(lastAfter, current));
			}
		}

		ThreadTreeHistoryItem item = new ThreadTreeHistoryItem(before, copy());
		history.addItem(item);
	}

	private List<ObjectLocation> toPathEntries(List<CallTreeNode2> list) {
		if(list == null) {
			return Collections.emptyList();
		} else {
			List<ObjectLocation> entries = new ArrayList<>(list.size());

			for(CallTreeNode2 node: list) {
				// Each entry pairs the node's id with its line number.
				entries.add(new ObjectLocation(node.getId(), node.getLineNumber()));
			}

			return entries;
		}
	}

	public void restore() {
		// The context applies this memento's state to the view.
		this.owner.restoreState(this);
	}

	public String toString() {
		return "ThreadTreeMemento{" + describeFields() + "}";
	}

	protected String describeFields() {
		return "threadSelection=" + this.threadSelection + ", aggregationLevel=" + this.aggregationLevel + ", selectedPath=" + this.selectedPath;
	}
}

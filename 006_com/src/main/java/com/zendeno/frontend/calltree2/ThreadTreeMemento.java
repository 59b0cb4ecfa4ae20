package com.zendeno.frontend.calltree2;

import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.model.CallNode2;
import com.zendeno.core.model.CallNodeData2;
import com.zendeno.core.model.ProbeSample;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.threads.selector.ThreadSelection;
import com.zendeno.frontend.tree.view.TreeViewMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.tree.TreePath;

/**
 * Restorable view state of a call tree view: thread selection, grouping, view mode, selected path
 * and expansion. Changes made by the user are recorded in the view's undo history as a pair of
 * copies taken before and after the change.
 */
public class ThreadTreeMemento implements Cloneable {

  private AbstractCallTreeView owner;
  private boolean selectionChanged;

  private ThreadSelection threadSelection;
  private GroupingType aggregationLevel;
  private TreeViewMode treeViewMode;
  /**
   * Starts empty rather than null, so the comparison in recordHistory always has a list.
   */
  private List<ProbeSample> selectedPath = Collections.emptyList();
  private CallNode2 threadInfo;
  private List<TreePath> expandedNodes;
  private List<TreePath> hiddenNodes;

  public ThreadTreeMemento(AbstractCallTreeView owner) {
    this.owner = owner;
  }

  protected AbstractCallTreeView getOwner() {
    return owner;
  }

  /**
   * True once the tree state of the view has been stored in this memento.
   */
  public boolean isSelectionChanged() {
    return selectionChanged;
  }

  public void setSelectionChanged(boolean selectionChanged) {
    this.selectionChanged = selectionChanged;
  }

  public ThreadSelection getThreadSelection() {
    return threadSelection;
  }

  /**
   * Sets the selection without recording a history item.
   */
  public void setThreadSelection(ThreadSelection threadSelection) {
    this.threadSelection = threadSelection;
  }

  public void updateThreadSelection(final ThreadSelection threadSelection) {
    runIfChanged(this.threadSelection, threadSelection, new Runnable() {
      @Override
      public void run() {
        ThreadTreeMemento.this.threadSelection = threadSelection;
      }
    });
  }

  public GroupingType getAggregationLevel() {
    return aggregationLevel;
  }

  public void updateAggregationLevel(final GroupingType aggregationLevel) {
    runIfChanged(this.aggregationLevel, aggregationLevel, new Runnable() {
      @Override
      public void run() {
        ThreadTreeMemento.this.aggregationLevel = aggregationLevel;
      }
    });
  }

  public TreeViewMode getTreeViewMode() {
    return treeViewMode;
  }

  public void updateTreeViewMode(final TreeViewMode treeViewMode) {
    runIfChanged(this.treeViewMode, treeViewMode, new Runnable() {
      @Override
      public void run() {
        ThreadTreeMemento.this.treeViewMode = treeViewMode;
      }
    });
  }

  public List<ProbeSample> getSelectedPath() {
    return selectedPath;
  }

  public CallNode2 getThreadInfo() {
    return threadInfo;
  }

  public List<TreePath> getExpandedNodes() {
    return expandedNodes;
  }

  public List<TreePath> getHiddenNodes() {
    return hiddenNodes;
  }

  /**
   * The selected path is kept as node id and line number pairs, so it does not depend on node
   * instances; a null path is stored as an empty list.
   */
  public void store(List selectedPath, CallNode2 threadInfo, List<TreePath> expandedNodes, List<TreePath> hiddenNodes) {
    this.selectedPath = toSamples(selectedPath);
    this.threadInfo = threadInfo;
    this.expandedNodes = expandedNodes;
    this.hiddenNodes = hiddenNodes;
  }

  /**
   * The copy is shallow and shares the lists with this memento.
   */
  private ThreadTreeMemento copy() {
    try {
      return (ThreadTreeMemento) clone();
    } catch (CloneNotSupportedException e) {
      return null;
    }
  }

  /**
   * Records a history item only for a real change made by the user: the view keeps a history,
   * no memento is being applied, and the old value was set.
   */
  protected void runIfChanged(Object oldValue, Object newValue, Runnable action) {
    boolean record = owner.hasExtraColumns()
        && !owner.isRunningRunnable()
        && oldValue != null
        && !oldValue.equals(newValue);
    addRestoreAction(record, action);
  }

  /**
   * The before state is taken ahead of the action, or it would already hold the new value.
   */
  protected void addRestoreAction(boolean record, Runnable action) {
    if (FrontendApplication.getInstance().isConsoleMode()) {
      record = false;
    }
    ThreadTreeMemento before = record ? snapshot() : null;
    action.run();
    if (record) {
      recordHistory(before);
    }
  }

  /**
   * Records the current state of the view as a history item, before the view is switched to other
   * data.
   */
  public void reset() {
    if (!FrontendApplication.getInstance().isConsoleMode()) {
      recordHistory(snapshot());
    }
  }

  private ThreadTreeMemento snapshot() {
    ThreadTreeMemento state = copy();
    owner.saveState(state);
    return state;
  }

  /**
   * A selection change made since the last history item is kept as a step of its own.
   */
  private void recordHistory(ThreadTreeMemento before) {
    CallTreeHistoryType history = owner.getPendingState();
    CallTreeHistoryItem last = (CallTreeHistoryItem) history.peekUndo();
    if (last != null) {
      ThreadTreeMemento lastAfter = last.getAfter();
      if (!lastAfter.getSelectedPath().equals(before.getSelectedPath())) {
        ThreadTreeMemento current = lastAfter.copy();
        owner.saveState(current);
        history.addEdit(new CallTreeHistoryItem(lastAfter, current));
      }
    }
    history.addEdit(new CallTreeHistoryItem(before, copy()));
  }

  private static List<ProbeSample> toSamples(List selectedPath) {
    if (selectedPath == null) {
      return Collections.emptyList();
    }
    List<ProbeSample> samples = new ArrayList<ProbeSample>(selectedPath.size());
    for (Object item : selectedPath) {
      CallNodeData2 data = (CallNodeData2) item;
      samples.add(new ProbeSample(data.getNodeId(), data.getLineNumber()));
    }
    return samples;
  }

  /**
   * Applies this state to the view; changes made while it is applied are not recorded.
   */
  public void applyMemento() {
    owner.runWithState(this);
  }

  @Override
  public String toString() {
    return "ThreadTreeMemento{" + describe() + '}';
  }

  protected String describe() {
    return "threadSelection=" + threadSelection + ", aggregationLevel=" + aggregationLevel
        + ", treeViewMode=" + treeViewMode + ", selectedPath=" + selectedPath;
  }
}

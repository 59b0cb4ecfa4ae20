/*
 * Hides chosen call tree nodes by recording them twice: as RemovalEntry objects for display and
 * restore, and as ProfileFilters holding either a call-stack group (SUB_TREE) or a call id
 * (ALL_INVOCATIONS). actOnPaths adds to both, stores a snapshot in the view's RootSelection and
 * refreshes; restoreEntries, restoreMatching and restoreSnapshot remove or replace them. After
 * each change the linked restore action is enabled or disabled by whether the filters are empty,
 * and MergeSplitAction uses isRemoved and restoreMatching to resolve conflicts with split keys.
 */
package com.zendeno.frontend.calltree.action;

import com.zendeno.core.model.NodeKind;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.recording.ProfileFilters;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;
import com.zendeno.frontend.calltree2.ButtonStateUpdater;
import com.zendeno.frontend.calltree2.CallTreeModel;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.RootSelection;
import com.zendeno.frontend.calltree2.StatsAction;
import com.zendeno.frontend.calltree2.ThreadTreeMemento;
import com.zendeno.frontend.view.cpu.calltree.model.RemovalEntry;
import com.zendeno.frontend.view.cpu.calltree.model.RemovalMode;
import com.zendeno.frontend.view.cpu.calltree.model.RemoveModeDialog;
import com.zendeno.frontend.view.cpu.calltree.model.RemovedEntriesDialog;
import com.zendeno.frontend.view.cpu.calltree.model.TreeNodeModel;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class RemoveSubTreeAction extends AbstractContextAction {

  private static final Icon removeIcon = IconLoader.loadImage("element_tree_delete_16.png");

  private AbstractCallTreeView view;
  private RestoreRemovedSubTreesAction restoreAction;
  private ProfileFilters removedRecords = new ProfileFilters();
  private List<RemovalEntry> removedEntries = new ArrayList<RemovalEntry>();
  private RemoveModeDialog removeDialog;

  public RemoveSubTreeAction(AbstractCallTreeView tree, RestoreRemovedSubTreesAction restoreAction) {
    this.view = tree;
    this.restoreAction = restoreAction;

    this.putValue(NAME, "Remove Selected Sub-Tree");
    this.putValue(SMALL_ICON, removeIcon);
    this.putValue(SHORT_DESCRIPTION, "Remove the selected nodes and their sub-trees from the call tree");
    this.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
  }

  public TreeNodeModel createSnapshot() {
    // The entry list is copied into a new ArrayList, so later changes to removedEntries do not
    // alter the snapshot's list.
    return new TreeNodeModel(new ArrayList<RemovalEntry>(removedEntries), removedRecords.copy());
  }

  public void clearRemovals() {
    // No-op when the filters are already empty, so no refresh or button update happens.
    if (!removedRecords.isEmpty()) {
      removedRecords.clear();
      removedEntries.clear();
      updateRestoreEnabled();
      refreshView();
    }
  }

  private void refreshView() {
    StatsAction target = getTarget();
    if (target instanceof ButtonStateUpdater) {
      ((ButtonStateUpdater) target).updateEnabledState();
    }
  }

  public ProfileFilters getRemovedRecords() {
    return removedRecords;
  }

  @Override
  public void actOnPath(TreePath path) {
    view.runOnPaths(new TreePath[]{path});
  }

  @Override
  public boolean isMultiSelect() {
    return true;
  }

  @Override
  protected void actOnPaths(TreePath[] paths) {
    // Removal is refused while a view filter is active; the user is asked to clear it and try
    // again.
    if (view.hasFilterText()) {
      IconLoader.showMessage(view, "Remove view filters", "Sub-trees can only be removed without view filters. Please remove the view filters and invoke the action again.", 2);
      return;
    }

    if (removeDialog == null) { // instantiate lazily
      removeDialog = new RemoveModeDialog(((SessionFrame)view.getSessionFrame()));
    }
    // The dialog picks one RemovalMode for all selected paths; cancelling it leaves everything
    // unchanged.
    removeDialog.prompt(true);
    if (removeDialog.isCancelled()) {
      return;
    }

    for (TreePath path : paths) {
      Object lastPathComponent = path.getLastPathComponent();
      if (lastPathComponent instanceof CallTreeNode) {
        CallTreeNode node = (CallTreeNode) lastPathComponent;
        // Paths whose last component is not a CallTreeNode, or that the view refuses to remove,
        // are skipped.
        if (view.canRemoveNode((DefaultMutableTreeNode) node)) {
          RemovalMode mode = removeDialog.getMode();
          // The entry is recorded for any mode, while the switch below adds a filter only for
          // SUB_TREE and ALL_INVOCATIONS; collectCallStack is evaluated separately for the entry
          // and for the filter.
          removedEntries.add(new RemovalEntry(node, collectCallStack(node), mode));
          switch (mode) {
            case SUB_TREE:
              removedRecords.addGroup(collectCallStack(node));
              break;
            case ALL_INVOCATIONS:
              removedRecords.addId(getInvocationId(node));
              break;
          }
        }
      }
    }

    // Stores a fresh snapshot in the view's path state only when that state is a RootSelection.
    ThreadTreeMemento threadState = view.getPathModel();
    if (threadState instanceof RootSelection) {
      ((RootSelection) threadState).setRemovedNodes(createSnapshot());
    }
    view.refreshSelection();
    view.refreshTree();
    updateRestoreEnabled();
  }

  public void restoreSnapshot(TreeNodeModel snapshot) {
    // The current objects are cleared before being replaced, so a reference obtained earlier from
    // getRemovedRecords ends up empty; a null snapshot leaves no removals at all.
    removedRecords.clear();
    removedEntries.clear();
    if (snapshot != null) {
      removedRecords = snapshot.getFilters().copy();
      removedEntries = new ArrayList<RemovalEntry>(snapshot.getEntries());
    }
    view.refreshTree();
    updateRestoreEnabled();
    refreshView();
  }

  private long getInvocationId(CallTreeNode node) {
    return node.getCallNode().getCallId();
  }

  private List<ObjectLocation> collectCallStack(CallTreeNode node) {
    return CallTreeModel.buildPath(node, view.getTreeHolder().getDataSource().getProfile().getFilterList());
  }

  private void updateRestoreEnabled() {
    restoreAction.setEnabled(!removedRecords.isEmpty());
  }

  public void showRemovalDialog() {
    RemovedEntriesDialog dialog = new RemovedEntriesDialog(view.getOwnerWindow(), false);
    dialog.setEntries(removedEntries);
    dialog.setVisible(true);
    if (dialog.isCancelled()) {
      return;
    }
    // Restores only the entries the user selected; a cancelled dialog changes nothing.
    restoreEntries(dialog.getSelectedEntries());
    view.refreshTree();
  }

  private void restoreEntries(List<RemovalEntry> entries) {
    for (RemovalEntry entry : entries) {
      CallTreeNode node = entry.getNode();
      // SUB_TREE entries undo their stored filter group and ALL_INVOCATIONS entries undo their
      // node's call id; the tree is not refreshed here, so showRemovalDialog and MergeSplitAction
      // refresh it afterwards.
      switch (entry.getMode()) {
        case SUB_TREE:
          removedRecords.removeGroup(entry.getFilters());
          break;
        case ALL_INVOCATIONS:
          removedRecords.removeId(getInvocationId(node));
          break;
      }
      removedEntries.remove(entry);
    }
    updateRestoreEnabled();
    view.refreshSelection();
    refreshView();
  }

  public boolean isRemoved(NodeKind eventKind, short iconSpacing) {
    for (RemovalEntry entry : removedEntries) {
      if (matchesEntry(entry, eventKind, iconSpacing)) return true;
    }
    return false;
  }

  /**
   * Matches when the removed node itself has the given kind and spacing, or, for SUB_TREE
   * removals, when an intermediate node on its path does.
   */
  public boolean matchesEntry(RemovalEntry entry, NodeKind eventKind, short iconSpacing) {
    CallTreeNode node = entry.getNode();
    if (matchesNode(node, eventKind, iconSpacing)) {
      return true;
    }
    // SUB_TREE removals are also affected by nodes along their path
    if (entry.getMode() == RemovalMode.SUB_TREE) {
      TreeNode[] path = node.getPath();
      // path is from root to removed node
      int end = path.length - 2;
      // Checks indices 1 to length-3, skipping the root and the last two path elements; for a path
      // of length 5, end is 3 and only indices 1 and 2 are tested, while a path of length 3 or
      // less tests none.
      for (int i = 1; i < end; i++) {
        if (path[i] instanceof CallTreeNode && matchesNode((CallTreeNode) path[i], eventKind, iconSpacing)) {
          return true;
        }
      }
    }
    return false;
  }

  public boolean matchesNode(CallTreeNode node, NodeKind eventKind, short iconSpacing) {
    return node.getClassInfo().getProvenance() == eventKind && node.getIconSpacing() == iconSpacing;
  }

  public void restoreMatching(NodeKind eventKind, short iconSpacing) {
    // Matches are collected first because restoreEntries removes from removedEntries, and removing
    // during iteration over that same list would fail.
    List<RemovalEntry> matching = new ArrayList<RemovalEntry>();
    for (RemovalEntry entry : removedEntries) {
      if (matchesEntry(entry, eventKind, iconSpacing)) {
        matching.add(entry);
      }
    }
    restoreEntries(matching);
  }
}

/*
 * Shows the heap walker's allocation data for the objects selected in an AllocationsView, either
 * as a call tree or as a tree map, with a cumulated mode that can be switched at runtime.
 * createRequest turns each selected node into a path-entry list and sends it as one message tagged
 * with the current revision and grouping id. refreshIfChanged asks the heap walker for a new
 * filtered set only when the revision has moved. setCumulated forces a reload by resetting
 * lastRevision. treeMode is created in onInit, so methods that read it must run after
 * initialization.
 */
package com.zendeno.frontend.heapwalker.allocations;

import com.welneria.framework.gui.SwingUtils;
import com.zendeno.core.comm.command.ListCommand;
import com.zendeno.core.comm.c.request.BaseMessage;
import com.zendeno.core.comm.c.request.EntryList;
import com.zendeno.core.comm.c.request.ListMessage2;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.SnapshotView;
import com.zendeno.frontend.tree.view.TreeViewMode;
import com.zendeno.frontend.tree.view.TreeViewModeComboBox;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.tree.view.TreeViewPanel;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.SelectionStep;
import com.zendeno.frontend.heapwalker2.AllocationsView;
import com.zendeno.frontend.i.c.details.AllocationCallTree;
import com.zendeno.frontend.i.c.details.CumulatedItemsSection;
import com.zendeno.frontend.memory.allocation.AllocationTreeNode;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class AllocationTreeView extends AbstractAllocationView
{
  /**
   * Panel title key used in call tree mode; the next key is returned instead when the combo box is
   * in tree map mode.
   */
  private static final String ALLOCATIONS_TREE_KEY = "zendeno.views.heapwalker.allocations.tree";
  private static final String ALLOCATIONS_TREE_MAP_KEY = "zendeno.views.heapwalker.allocations.treeMap";
  private TreeViewModeComboBox treeMode;

  /**
   * Chooses the cumulated request and summary variants, and the text toString returns.
   */
  private boolean cumulated;

  public AllocationTreeView(AllocationsView allocationsView,  com.zendeno.frontend.views.HeapWalkerView viewContext, boolean cumulated)
  {
    super(allocationsView, viewContext, "Heap walker - Allocations");
    this.cumulated = cumulated;
  }

  @Override
  public String toString()
  {
    return cumulated ? "Cumulated allocation tree " : "Allocation tree ";
  }

  @Override
  public String getPanelTitle()
  {
    // treeMode is only assigned in onInit, so this must not run before initialization.
    if (treeMode.getSelectedMode() == TreeViewMode.TREE_MAP) {
      return ALLOCATIONS_TREE_MAP_KEY;    
    }
    return ALLOCATIONS_TREE_KEY;
  }

  @Override
  protected boolean isSourceEnabled()
  {
    return false;
  }

  @Override
  protected int countMatchingNodes(CallTreeNode node, int start, int chunkSize)
  {
    // The node's path relative to the base path is sent with the paging window (chunkSize entries
    // from start), and the session control's reply is returned as the count.
    ListCommand command = new ListCommand(buildPathEntries(node, getBasePath()), chunkSize, start);
    return ((FrontendFrame) getSession()).getSessionControl().sendCommand(command);
  }

  @Override
  public SelectionStep createSummary()
  {
    AllocationsView allocationsView = getAllocationsView();
    // Tree map mode summarizes with a cumulated-items section and ignores the cumulated flag; call
    // tree mode passes the flag on.
    if (treeMode.getSelectedMode() == TreeViewMode.TREE_MAP) {
      return new CumulatedItemsSection(allocationsView.getGroupingType(),
                                       allocationsView.getSelectedObjects(),
                                       getSessionView());
    }
    return new AllocationCallTree(allocationsView.getGroupingType(),
                                  allocationsView.getSelectedObjects(),
                                  cumulated,
                                  getSessionView());
  }

  @Override
  public BaseMessage createRequest()
  {
    List<EntryList> entryLists = new ArrayList<EntryList>();
    AllocationsView allocationsView = getAllocationsView();
    for (AllocationTreeNode node : allocationsView.getSelectedObjects()) {
      // A pinned node is requested through its parent, and the cumulated flag is forced off for
      // it, so only unpinned nodes get cumulated data.
      AllocationTreeNode target = node.isPinned() ? (AllocationTreeNode) node.getParent() : node;

      // For example, with cumulated on, a pinned node yields its parent's path with false, while
      // an unpinned node yields its own path with true.
      entryLists.add(new EntryList(buildPathEntries((CallTreeNode) target, (TreePath) null), cumulated && !node.isPinned()));
    }

    return new ListMessage2(getCurrentRevision(), entryLists, allocationsView.getGroupingType().getId());
  }

  @Override
  public void refreshTree()
  {
    refreshIfChanged(true);
  }

  @Override
  public void refreshIfChanged(boolean removePending)
  {
    // Nothing is requested while lastRevision still equals the current revision, so repeated
    // refreshes without a revision change cost nothing.
    if (lastRevision != getCurrentRevision()) {
      AllocationsView allocationsView = getAllocationsView();
      // Actions are switched off before the filtered set is requested for the current object set
      // and grouping.
      allocationsView.setActionsEnabled(false);
      HeapWalkerView view = allocationsView.getView().getHeapWalker();
      view.requestFilteredSet(view.getCurrentObjectSet(), allocationsView.getGroupingType().getId(), 0, null, null);
    }
  }

  public boolean isCumulated()
  {
    return cumulated;
  }

  public void setCumulated(boolean cumulated)
  {
    this.cumulated = cumulated;
    // makes the next update request the data again
    lastRevision = -1;
    refreshTree();
  }

  @Override
  protected TreeViewModeComboBox getViewModeSource()
  {
    return treeMode;
  }

  public void reset()
  {
    // Shows the waiting text before asking for data, which comes only if the revision changed.
    getContainer().setRootText("expecting data, please wait ...", SnapshotView.expectingIcon);
    refreshIfChanged(false);
  }

  public void rebuildTree()
  {
    // All trees are rebuilt and refreshing is switched back on before the data check, so a new
    // revision is applied to the rebuilt trees.
    refreshAllTrees();
    setRefreshEnabled(true);
    refreshIfChanged(false);
  }

  @Override
  public TreeViewPanel createTreeComponent(JTree jTree)
  {
    return new AllocationTreeWrapper(this, jTree);
  }

  @Override
  protected void onInit()
  {
    // The combo box exists before super.onInit runs, so getViewModeSource already returns it
    // during that call.
    treeMode = new TreeViewModeComboBox();
    SwingUtils.applyTransparency(treeMode);
    super.onInit();
  }

  public void setTreeMode(TreeViewMode treeViewMode)
  {
    // Changing the mode rebuilds the trees, because the title and summary type both depend on it.
    treeMode.setSelectedMode(treeViewMode);
    rebuildTree();
  }
}

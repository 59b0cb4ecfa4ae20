/*
 * Abstract call-tree view that shows allocation data as an allocation tree. When layout finishes
 * it sets a thread selection covering all thread groups, registers itself as tree selection
 * listener, and adds double-click and Enter handlers that call expandSelectedNode. Subclasses
 * supply getAllocationStatistics, and the key of that monitor is compared with the names of added
 * items to decide when refreshTree runs. Nodes are AllocationTreeNode instances drawn by
 * AllocationTreeCellRenderer inside a SizeColumnSet container.
 */
package com.zendeno.frontend.memory.allocation;

import com.zendeno.core.model.CallNodeData2;
import com.zendeno.frontend.export.IconResources;
import com.zendeno.frontend.threads.selector.ThreadGroupNode;
import com.zendeno.frontend.threads.selector.ThreadSelection;
import com.zendeno.frontend.views.BaseView;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;
import com.zendeno.frontend.calltree2.CallTree;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.TreePanel;
import com.zendeno.session.ItemEvent;
import com.zendeno.session.view.MonitorTrackView;
import com.zendeno.session.view.ViewBase;

import java.util.Map;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeCellRenderer;

public abstract class AbstractAllocationView extends AbstractCallTreeView implements TreeSelectionListener
{
  public AbstractAllocationView(BaseView view, IconResources iconResources)
  {
    super(view, iconResources);
  }

  @Override
  protected void onLayoutDone()
  {
    super.onLayoutDone();

    // Despite its name, this call only resets the thread selection to all thread groups.
    addSizeColumn();

    final JTree tree = getTree();

    tree.addTreeSelectionListener(this);

    tree.addMouseListener(new AllocationDoubleClickListener(this, tree));
    tree.addKeyListener(new EnterKeyAdapter(this));
  }

  @Override
  protected com.zendeno.frontend.d.b.panels.CallTree createFilter()
  {
    return com.zendeno.frontend.d.b.panels.CallTree.SIZE;
  }

  protected void addSizeColumn()
  {
    setThreadSelection(new ThreadSelection(ThreadGroupNode.ALL_GROUPS));
  }

  @Override
  public boolean isViewEnabled(String fullViewKey)
  {
    return false;
  }

  @Override
  protected String getHeaderText()
  {
    return "Allocated memory";
  }

  @Override
  protected String getColumnTitle()
  {
    return "Allocations";
  }

  public boolean isInherentSizing()
  {
    return true;
  }

  @Override
  public void valueChanged(TreeSelectionEvent e)
  {

  }

  @Override
  public synchronized void onItemAdded(ItemEvent ev)
  {
    // The null check must come first, since getStatisticsName dereferences the statistics monitor;
    // items with any other name leave the tree untouched.
    if ((getAllocationStatistics() != null) && (ev.getName().equals(getStatisticsName())))
      refreshTree();
  }

  @Override
  public CallTreeNode createNode(CallNodeData2 callNodeData, CallTree callTree)
  {
    return new AllocationTreeNode(callNodeData, callTree);
  }

  public abstract MonitorTrackView getAllocationStatistics();

  @Override
  public TreeCellRenderer createCellRenderer()
  {
    return new AllocationTreeCellRenderer(this);
  }

  /**
   * No-op hook; the double-click listener and the Enter key adapter both call it.
   */
  protected void expandSelectedNode()
  {
  }

  /**
   * Requires getAllocationStatistics to be non-null.
   */
  protected String getStatisticsName()
  {
    return getAllocationStatistics().getKey();
  }

  @Override
  protected TreePanel createContainer()
  {
    return new SizeColumnSet(this, this);
  }

  protected boolean isSortable2()
  {
    return false;
  }

  @Override
  protected void refreshAllTrees()
  {
    super.refreshAllTrees();

    // The listener is detached while the thread selection is reapplied and attached again
    // afterwards, so selection events fired in between are not delivered to this view.
    getTree().removeTreeSelectionListener(this);
    addSizeColumn();
    getTree().addTreeSelectionListener(this);
  }

  protected void addInherentCount(CallTreeNode node, Map map)
  {
    // The entry is added only when source display is off; computeTotalTime yields the node's own
    // count minus its unpinned children, e.g. 10 - 4 - 3 = 3.
    if (!isSourceEnabled())
    {
      AllocationTreeNode allocNode = (AllocationTreeNode) node;
      int restCount = allocNode.computeTotalTime();

      map.put("inherentCount", String.valueOf(restCount));
    }
  }

}

/*
 * Base tree-cell renderer for allocation nodes. It supplies the placeholder texts shown while data
 * is pending or the session is detached, and before a node is drawn it decides whether the node's
 * figures count as cumulated. Subclasses provide the enabled, disabled and selected icons.
 */
package com.zendeno.frontend.memory.allocation;

import com.zendeno.frontend.settings.CumulativeSettings;
import com.zendeno.frontend.settings.PercentageSettings;
import com.zendeno.frontend.detail.tree.AbstractTreeView;
import com.zendeno.frontend.detail.tree.NodeStats;
import com.zendeno.frontend.detail.tree.TreeNodeCellRenderer;
import com.zendeno.frontend.heapwalker.allocations.AllocationTree;

import javax.swing.Icon;

public abstract class AllocationNodeRenderer extends TreeNodeCellRenderer
{
  public AllocationNodeRenderer(AbstractTreeView paramAbstractTreeView)
  {
    super(paramAbstractTreeView);
  }

  protected String getRunningText()
  {
    return "Expecting allocation information";
  }

  protected String getDetachedText()
  {
    return "Allocation information unavailable";
  }

  /**
   * The cumulation setting is read from the view itself when it is an AllocationTree, otherwise
   * from its formatter when that is a CumulativeSettings; any other formatter leaves it false.
   */
  protected void updateNode(NodeStats paramNodeStats)
  {
    AbstractTreeView localAbstractTreeView = getView();

    boolean bool2 = false;
    if ((localAbstractTreeView instanceof AllocationTree))
    {
      AllocationTree localAllocationTree = (AllocationTree)localAbstractTreeView;
      bool2 = localAllocationTree.isCumulative();
    }
    else
    {
      PercentageSettings localCumulativeSettings = localAbstractTreeView.getFormatter();
      if ((localCumulativeSettings instanceof CumulativeSettings)) {
        bool2 = ((CumulativeSettings)localCumulativeSettings).isCumulate();
      }
    }
    // A node that is not merged is always marked cumulated, and a merged node only when the
    // setting is on; for example, a merged node with cumulation off gets false.
    boolean bool1 = (bool2) || (!paramNodeStats.isMerged());

    if ((paramNodeStats instanceof AllocationNode))
      ((AllocationNode)paramNodeStats).setCumulated(bool1);
  }

  protected abstract Icon getEnabledIcon();

  protected abstract Icon getDisabledIcon();

  protected abstract Icon getSelectedIcon();
}

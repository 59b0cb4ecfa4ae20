/*
 * Call tree node for allocation data, where each node carries an allocation count and a byte
 * value. computeTotalTime gives the count left after subtracting unpinned children, which drives
 * isExpandable and the view's inherentCount entry. appendAllocationDetails formats percent, bytes
 * and count for both the label and the tooltip, either as totals or with children subtracted,
 * depending on the view's inherent sizing. The cell renderer sets showAllChildren before each node
 * is drawn.
 */
package com.zendeno.frontend.memory.allocation;

import com.welneria.framework.text.ReportWriter;
import com.zendeno.core.model.CallNodeData2;
import com.zendeno.core.model.MethodInfo2;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.export.ValueFormatter;
import com.zendeno.frontend.calltree2.CallTree;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.session.view.MonitorTrackView;
import com.zendeno.session.view.ViewBase;
import com.zendeno.chart.options.UnitFamily;

import javax.swing.tree.TreePath;

public class AllocationTreeNode extends CallTreeNode
{
  private boolean showAllChildren = false;

  public AllocationTreeNode(CallNodeData2 callNodeData, CallTree callTree)
  {
    super(callNodeData, callTree);
  }

  protected MonitorTrackView getCallSites()
  {
    return ((AbstractAllocationView) getView()).getAllocationStatistics();
  }

  public boolean markSiblings()
  {
    // True for tree maps, or when the renderer marked this node to show all its children.
    return getTree().isTreeMap() || this.showAllChildren;
  }

  public void setShowAllChildren(boolean showAllChildren)
  {
    this.showAllChildren = showAllChildren;
  }

  @Override
  public boolean isExpandable()
  {
    // A leaf is never expandable; otherwise children must account for the whole count, e.g. 10
    // with children 6 and 4 leaves 0 and is expandable, while 6 and 3 leave 1 and are not.
    if (getCallNode().getNode().getChildCount() == 0)
      return false;

    int restCount = computeTotalTime();
    return restCount == 0;
  }

  public int computeTotalTime()
  {
    int restCount = 0;

    CallNodeData2 node = getCallNode();

    if (node != null) {
      restCount = node.getCount();

      int childCount = getChildCount();
      for (int i = 0; i < childCount; i++) {
        CallTreeNode child = (CallTreeNode) getChildAt(i);
        // Pinned children are skipped, so their counts stay in the rest.
        if (child.isPinned())
          continue;

        restCount -= child.getCallNode().getCount();
      }
    }

    return restCount;
  }

  @Override
  protected long getTime()
  {
    long time = getCallNode().getValue();

    // Unlike computeTotalTime, this subtracts every child, pinned ones included, e.g. 1000 bytes
    // with children of 600 and 300 gives 100.
    if (subtractsChildren())
    {
      int childCount = getChildCount();
      for (int i = 0; i < childCount; i++) {
        CallTreeNode child = (CallTreeNode) getChildAt(i);
        time -= child.getCallNode().getValue();
      }
    }

    return time;
  }

  private boolean subtractsChildren()
  {
    return !((AbstractAllocationView) getView()).isInherentSizing();
  }

  @Override
  public String getTooltipText()
  {
    if (!ensureResolved())
      return "<error>";

    StringBuilder sb = new StringBuilder("<html><b>");
    sb.append(ReportWriter.escapeHtml(getPlainText()));
    sb.append("</b>");
    sb.append("<br>Allocated memory: ");

    // A pinned node shows its parent's own allocations with children subtracted; any other node
    // shows its totals whatever the view's sizing mode.
    AllocationTreeNode node = isPinned() ? (AllocationTreeNode) getParent() : this;

    int allocCount = node.appendAllocationDetails(sb, isPinned());
    sb.append("<br>Allocation count: ");
    sb.append(FrontendApplication.formatNumber(allocCount));

    sb.append("<br>Depth: ");
    // If the level cannot be read, the path and the stack trace go to standard error and the
    // tooltip goes on without a number.
    try {
      sb.append((int) node.getLevel());
    } catch (Exception e) {
      System.err.println(new TreePath(getPath()));
      e.printStackTrace();
    }

    sb.append(" levels");

    return sb.toString();
  }

  @Override
  protected void resetLabel()
  {
    if (!ensureResolved())
      return;

    StringBuilder sb = new StringBuilder();

    // The label follows the view's sizing mode, while the tooltip uses totals.
    int allocCount = appendAllocationDetails(sb, subtractsChildren());

    sb.append(" - ");
    sb.append(FrontendApplication.formatNumber(allocCount));
    sb.append(" alloc. ");
    appendLabel(sb);

    this.label = sb.toString();
  }

  protected int appendAllocationDetails(StringBuilder sb, boolean subtractsChildren)
  {
    sb.append(formatPercent());
    sb.append("% ");
    sb.append("- ");

    CallNodeData2 callNodeData = getCallNode();

    long time = callNodeData.getValue();
    int allocCount = callNodeData.getCount();

    if (subtractsChildren) {
      int childCount = getChildCount();
      for (int i = 0; i < childCount; i++) {
        CallTreeNode child = (CallTreeNode) getChildAt(i);
        if (child.isPinned())
          continue;

        CallNodeData2 childCallNode = child.getCallNode();
        allocCount -= childCallNode.getCount();
        time -= childCallNode.getValue();
      }
    }

    // The size is formatted as the SIZE metric in the unit family of the call-site monitor's size
    // scale, so that monitor must be non-null here.
    ValueFormatter.appendValue(sb, time, com.zendeno.frontend.d.b.panels.CallTree.SIZE, (UnitFamily) getCallSites().getSizeScale());
    return allocCount;
  }

  @Override
  protected void appendLabel(StringBuilder sb)
  {
    // Nodes with the EMPTY method info are labelled as unrecorded objects.
    if (methodInfo == MethodInfo2.EMPTY)
      sb.append("unrecorded objects");
    else
      super.appendLabel(sb);
  }

  @Override
  protected String getDisplayName()
  {
    return "allocationBytes";
  }

  protected ViewBase getFilterSettings()
  {
    return getCallSites();
  }

}

/*
 * Time tree node for inherited call tree values. The value is always visible with no unit label,
 * and the header gets an "- inh. " value. Moved time is reported before the node text. For
 * NodeStats nodes with positive total weight, the weight replaces the call count and the detail
 * prefix is "semantic".
 */
package com.zendeno.frontend.calltree.view;

import com.zendeno.core.calltree.NodeStats;
import com.zendeno.core.model.CallTree;
import com.zendeno.frontend.calltree.node.CountedNode;
import com.zendeno.frontend.common.ui.ValueFormatter;
import com.zendeno.frontend.common.ui.tree.TreeScope;
import com.zendeno.frontend.threadtree.TimeTreeNode;
import com.zendeno.frontend.calltree.tracking.ThreadTreeModel;
import com.zendeno.settings.view.TraceViewSettings;
import com.zendeno.settings.option.ViewType;

public class InheritedTreeNode extends TimeTreeNode
{
  /**
   * Same string as the inherited help key used in CallTreeHelp.
   */
  public static final String INHERITED_MARKER = "inh.";

  public InheritedTreeNode(CallTree node, ThreadTreeModel model)
  {
    super(node, model);
  }

  @Override
  public boolean isBelowThreshold()
  {
    TraceViewSettings t = getMeasure();

    // A node is never hidden when filtering is off, the total is zero or the node is the root. The
    // zero check also keeps the division below from dividing by zero.
    if (!t.isFiltered() || getTotal() == 0L || getNode().isRoot()) {
      return false;
    }
    // The weighted share count * value / total is compared with the threshold. For example, count
    // 2, value 500 and total 10000 give 1000 / 10000.
    return (getCount() * getValue() / getTotal() < t.getThreshold());
  }

  @Override
  public String getUnitLabel()
  {
    return "";
  }

  @Override
  public boolean isValueVisible()
  {
    return true;
  }

  @Override
  protected void appendHeaderValue(StringBuilder buf)
  {
    // The base header is optional, but the inherited value below is decided independently.
    if (shouldAppendHeader(buf)) {
      super.appendHeaderValue(buf);
    }

    TraceViewSettings measure = getMeasure();
    // The inherited value is shown only when inherited display is on, display options are not
    // enabled and the node is not compact.
    if (measure.isShowInherited() &&
            !getDisplayOptions().isEnabled() && !isCompact()) {
      buf.append("- inh. ");
      appendValue(measure, getValue(), buf);
    }
  }

  @Override
  protected boolean appendMoved(StringBuilder strBuf, CountedNode countedNode) {
    // The return value tells the caller whether its own text should follow the moved part.
    boolean appendTextAfter = true;
    // With no moved time, nothing is written and true is returned.
    if (countedNode.getMovedTime() > 0L) {
      TraceViewSettings measure = getMeasure();
      if (measure.isShowMoved()) {
        // Separates the moved part from text already in the buffer.
        if (strBuf.length() > 0) {
          strBuf.append("- ");
        }
        strBuf.append("moved ");
        // Compact mode formats only the moved time. Otherwise the formatter also gets the moved
        // count and the settings.
        if (isCompact()) {
          ValueFormatter.format(strBuf, countedNode.getMovedTime(), TreeScope.TIME, (ViewType)measure.getViewType());
          strBuf.append(' ');
        } else {
          ValueFormatter.format(countedNode.getMovedTime(), countedNode.getMovedCount(), strBuf, measure);
        }

        if (getMeasure().isShowMovedCount() && !isSimplified()) {
          strBuf.append("- ");
          appendCount(strBuf, null, countedNode.getMovedCount());
        }
        strBuf.append(" ");
        // A node with zero value and zero calls gets no trailing separator and returns false, so
        // no empty text follows.
        appendTextAfter = (countedNode.getValue() != 0L || countedNode.getCallCount() != 0);
        if (appendTextAfter) {
          strBuf.append(" - ");
        }
      }
    }
    return appendTextAfter;
  }

  @Override
  protected String getDetailPrefix(CallTree n) {
    // Only a NodeStats with positive total weight gets the "semantic" prefix. All others get null.
    if (n instanceof NodeStats) {
      int totalWeight = ((NodeStats)n).totalWeight();
      if (totalWeight > 0) {
        return "semantic";
      }
    }
    return null;
  }

  @Override
  protected int getCallCount(CallTree n) {
    // Positive NodeStats weight replaces the call count. A zero or negative weight falls back to
    // the node's own count.
    if (n instanceof NodeStats) {
      int totalWeight = ((NodeStats)n).totalWeight();
      if (totalWeight > 0) {
        return totalWeight;
      }
    }
    return n.getCallCount();
  }

    @Override
    protected void appendCountDetail(StringBuilder buf) {
      boolean show = true;
      if (getNode() instanceof CountedNode) {
        CountedNode countedNode = (CountedNode)getNode();
        // Count detail is hidden for nodes made only of moved time. That is the same case in which
        // appendMoved returns false.
        if (countedNode.getMovedTime() > 0L && countedNode
                .getValue() == 0L && countedNode
                .getCallCount() == 0) {
          show = false;
        }
      }
      if (show) {
        super.appendCountDetail(buf);
      }
    }

  @Override
  protected boolean isInherited()
  {
    return true;
  }
}

/*
 * Renders one node of an allocation call tree. It turns the node's recorded byte total and
 * allocation count into an HTML tooltip, a one-line label and exported attributes. The owning
 * view, cast to RecordedObjectsModes, decides the arithmetic. When the view is not in primary
 * mode, figures become exclusive by subtracting the children's figures. In tertiary mode,
 * propagateExpansion subtracts the counts of non-highlighted children. A highlighted node reports
 * its parent's figures instead of its own. The scale used for byte values comes from the view's
 * table spec through getSplitMode.
 */
package com.zendeno.frontend.allocation2;

import com.welneria.framework.util.ImageUtils;
import com.zendeno.core.calltree.CallNode;
import com.zendeno.core.calltree.CallNodeData;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.widgets.ValueFormatter;
import com.zendeno.frontend.ui.widgets.value.ValueKind;
import com.zendeno.frontend.calltree2.CallTreeModel;
import com.zendeno.frontend.views.base.calltree.CallTreeNode;
import com.zendeno.frontend.recordedobjects.RecordedObjectsModes;
import com.zendeno.view.PercentageBarSettings;
import com.zendeno.view.config.option.UnitScale;

import java.util.Map;

import javax.swing.tree.TreePath;

public class SelectionPath
  extends CallTreeNode
{
  public static final String ALLOCATION_LABEL = "alloc.";
  public static final String HOT_SPOT_ALLOCATION_LABEL = "hot spot alloc.";
  /**
   * Set from outside through setLiveOverride; it makes getCallSite return true even when the model
   * is not a tree map.
   */
  private boolean liveOverride = false;

  public SelectionPath(CallNodeData delegate, CallTreeModel model) {
    super(delegate, model);
  }

  @Override
  public PercentageBarSettings getSplitMode() {
    return getView().getTableSpec();
  }

  public boolean getCallSite() {
    return (getModel().isTreeMap()) || (this.liveOverride);
  }

  public void setLiveOverride(boolean liveOverride) {
    this.liveOverride = liveOverride;
  }

  @Override
  public boolean isEmpty() {
    // A node with a placeholder child has not been expanded yet, so its counts cannot show whether
    // it is empty.
    if (getCallNode().hasDummyChild()) return false;
    return propagateExpansion() == 0;
  }

  /**
   * Returns the allocation count left for this node. For example, 10 samples with non-highlighted
   * children of 3 and 4 gives 3 in tertiary mode and 10 otherwise. It returns 0 when there is no
   * call node.
   */
  public int propagateExpansion() {
    int result = 0;
    if (getCallNode() != null) {
      result = getCallNode().getSampleCount();
      if (((RecordedObjectsModes)getView()).isTertiaryMode()) {
        int n = getChildCount();
        for (int i = 0; i < n; i++) {
          CallTreeNode childNode = (CallTreeNode)getChildAt(i);
          if (!childNode.isHighlighted()) {
            result -= childNode.getCallNode().getSampleCount();
          }
        }
      }
    }
    return result;
  }

  @Override
  protected long getNodeTotal() {
    // Byte total, made exclusive when resolveMethod is true. Unlike propagateExpansion, every
    // child is subtracted whether highlighted or not, so 1000 bytes with children of 300 and 200
    // gives 500.
    long result = getCallNode().getValue();
    if (resolveMethod()) {
      int n = getChildCount();
      for (int i = 0; i < n; i++) {
        CallTreeNode cn = (CallTreeNode)getChildAt(i);
        result -= cn.getCallNode().getValue();
      }
    }
    return result;
  }

  private boolean resolveMethod() {
    return !((RecordedObjectsModes)getView()).isPrimaryMode();
  }

  @Override
  public String getLabel() {
    // A node whose data cannot be resolved shows a fixed error text instead of figures.
    if (!resolve()) return "<error>";
    StringBuilder sb = new StringBuilder();
    sb.append("<html><b>");
    sb.append(ImageUtils.escapeHtml(getPlainText()));
    sb.append("</b><br>Allocated memory: ");
    // A highlighted row shows its parent's figures with exclusive set, so the parent's share
    // excludes the parent's own non-highlighted children.
    SelectionPath sp = isHighlighted() ? (SelectionPath)getParent() : this;
    int count = sp.appendValue(sb, isHighlighted());
    sb.append("<br>Allocation count: ");
    sb.append(FrontendApplication.formatNumber(count));
    sb.append("<br>Depth: ");
    // If reading the depth fails, the node's tree path and the stack trace are printed and the
    // label is still returned, ending in " levels" with no number.
    try {
      sb.append((int) sp.getStackInfo().depth.get());
    } catch (Exception e) {
      System.err.println(new TreePath(getPath()));
      e.printStackTrace();
    }
    sb.append(" levels");
    return sb.toString();
  }

  @Override
  protected void resetLabel() {
    if (!resolve()) return;
    StringBuilder sb = new StringBuilder();
    appendSummary(sb);
    appendLabel(sb, false);
    this.label = sb.toString();
  }

  private void appendSummary(StringBuilder sb) {
    // The value and count are added only when appendExtras reports that extra text is wanted.
    if (appendExtras(sb)) {
      boolean exclusive = resolveMethod();
      int count = appendValue(sb, exclusive);
      sb.append(" - ");
      appendCount(sb, count);
      sb.append(" ");
    }
  }

  private void appendCount(StringBuilder sb, int count) {
    sb.append(FrontendApplication.formatNumber(count));
    sb.append(" ");
    if (getModel().getView().isHotSpot())
      sb.append("hot spot alloc.");
    else
      sb.append("alloc.");
  }

  /**
   * Appends "percent% - size" and returns the count. With exclusive set, each non-highlighted
   * child is subtracted from both figures: 2048 bytes and 8 allocations with one such child of
   * 1024 bytes and 3 allocations gives 1024 bytes and 5.
   */
  protected int appendValue(StringBuilder sb, boolean exclusive) {
    sb.append(getPercentText());
    sb.append("% ");
    sb.append("- ");
    CallNodeData cn = getCallNode();
    long value = cn.getValue();
    int count = cn.getSampleCount();
    if (exclusive) {
      // subtract what the non-highlighted children account for
      int n = getChildCount();
      for (int i = 0; i < n; i++) {
        CallTreeNode child = (CallTreeNode)getChildAt(i);
        if (child.isHighlighted()) {
          continue;
        }
        CallNodeData cn2 = child.getCallNode();
        count -= cn2.getSampleCount();
        value -= cn2.getValue();
      }
    }
    ValueFormatter.appendValue(sb, value, ValueKind.SIZE, (UnitScale) getSplitMode().getScale());
    return count;
  }

  @Override
  protected boolean appendRecursionInfo(StringBuilder sb, CallNode screenTree) {
    boolean withSep = true;
    // Only nodes with moved memory get the "moved" text. The return value tells the caller whether
    // a separator should follow; it is false when moved memory was shown and the node keeps no
    // value or count of its own.
    if (screenTree.getMovedValue() > 0L) {
      PercentageBarSettings tms = getSplitMode();
      if (sb.length() > 0) sb.append("- ");
      sb.append("moved ");
      ValueFormatter.appendValue(sb, screenTree.getMovedValue(), ValueKind.SIZE, (UnitScale) tms.getScale());
      sb.append(' ');

      appendCount(sb, screenTree.getMovedCount());
      sb.append(" ");

      if ((screenTree.getValue() != 0L) || 
        (screenTree.getCount() != 0)) {
        sb.append(" - ");
      }
      else {
        withSep = false;
      }
    }
    return withSep;
  }

  @Override
  protected void appendLabel(StringBuilder sb, boolean compact) {
    if ((this.methodInfo != null) && (this.methodInfo.isUnrecorded()))
      sb.append("unrecorded objects");
    else
      super.appendLabel(sb, compact);
  }

  @Override
  protected void putSizeAttribute(Map<String, String> map, String key) {
    // Attributes are written only for secondary-mode views; otherwise the map is left unchanged,
    // including the size attribute itself.
    if (((getView() instanceof RecordedObjectsModes)) && 
      (((RecordedObjectsModes)getView()).isSecondaryMode())) {
      super.putSizeAttribute(map, key);
      // The exported count is the propagateExpansion result, so it follows the same tertiary-mode
      // subtraction.
      map.put(key + "AllocationCount", String.valueOf(propagateExpansion()));
    }
  }

  @Override
  protected String getValueKey()
  {
    return "allocationBytes";
  }
}

/*
 * A call-tree node for the invocation tree: it always shows totals and detail, uses no label
 * prefix, and decides whether it falls under the profile-settings threshold by weighting its
 * percentage with the share of inherent time in total time.
 */
package com.zendeno.frontend.invocationtree;

import com.zendeno.ui.options.Graph2DView;
import com.zendeno.core.model.CallTreeData;
import com.zendeno.frontend.calltree.CallTreeModel;
import com.zendeno.frontend.threadtree.TimeTreeNode;

public class InvocationTreeColumnModel extends TimeTreeNode {

  public InvocationTreeColumnModel(CallTreeData.CallTreeEntry data, CallTreeModel tree) {
    super(data, tree);
  }

  @Override
  public boolean isBelowThreshold() {
    Graph2DView s = getProfileSettings();
    // The time check prevents division by zero, and hidden entries never count as below the
    // threshold. Example: percent 40, inherent 10, total 100 gives 4, which is below a threshold
    // of 5.
    return s.isThresholdEnabled() && getTime() != 0L && !getData().getEntry().isHidden() && getPercent() * getInherentTime() / getTime() < s.getThreshold();
  }

  @Override
  protected String getLabelPrefix() {
    return "";
  }

  @Override
  protected boolean showsTotal() {
    return true;
  }

  @Override
  protected void appendShort(StringBuilder sb) {
    super.appendShort(sb);

    Graph2DView s = getProfileSettings();
    // The inherent-time suffix is added only when the settings show inherited time and the tree is
    // not at its root.
    if (s.isInheritedShown() && !getTree().isRoot()) {
      sb.append("- inh. ");
      appendInherentTime(s, getInherentTime(), sb);
    }
  }

  @Override
  protected boolean isDetailed() {
    return true;
  }
}

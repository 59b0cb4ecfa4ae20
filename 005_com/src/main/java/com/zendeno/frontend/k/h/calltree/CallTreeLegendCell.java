/*
 * Details component for a probe call tree that narrows its model entry to ProbeCallTreeView and
 * extends the inherited legend menu with the probe's payload action.
 */
package com.zendeno.frontend.k.h.calltree;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.frontend.data.views.tree.CallTreeHost;
import com.zendeno.frontend.callstack.view.CallTreeDetails;

public class CallTreeLegendCell extends CallTreeDetails {

  public CallTreeLegendCell(ProbeCallTreeView nodeGroup) {
    super(nodeGroup);
  }

  protected ProbeCallTreeView getNodeGroup() {
    return (ProbeCallTreeView) super.getModelEntry();
  }

  @Override
  protected void addLegend(MenuBuilder builder) {
    super.addLegend(builder);
    builder.addAction(getNodeGroup().getPayloadAction(), MenuBuilder.PRIORITY_LOWEST);
    // The spacer sits at PRIORITY_LOW plus one, a slot separate from the payload action's
    // PRIORITY_LOWEST.
    builder.addSpacer(Integer.valueOf(MenuBuilder.PRIORITY_LOW.intValue() + 1));
  }

  @Override
  protected CallTreeHost getModelEntry() {
    return getNodeGroup();
  }
}

/*
 * Cell renderer for a probe call tree whose legend gains one payload entry. The probe definition
 * decides whether the entry explains an asynchronous operation or a deferred one. Both variants
 * use the same async icon and differ only in their title key and HTML text.
 */
package com.zendeno.frontend.k.h.calltree;

import com.zendeno.frontend.calltree.legend.NodeIcons;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.frontend.view.common.calltree.CallTreeRenderer;
import com.zendeno.frontend.probes2.ProbeMessages;

public class CallTreeLegend extends CallTreeRenderer {

  public CallTreeLegend(NestedCallTreeView node) {
    super(node);
  }

  @Override
  protected void addPayloadLegend(LegendSection legend) {
    LegendEntry entry;
    // getCallTreeView must return a ProbeCallTreeView, or the cast throws ClassCastException. The
    // definition's isAsync flag then selects the branch.
    if (((ProbeCallTreeView) getCallTreeView()).getProbe().getProbeDef().isAsync()) {
      entry = LegendEntry.ofIcon(NodeIcons.asyncIcon, ProbeMessages.getString("legend.async.operation"),
                                            ProbeMessages.html("legend.async.operation.calltree",
                                                             "This icon is shown as an additional payload icon for operations that were not executed " +
                                                             "synchronously on the thread they are recorded for. The time the operation is started " +
                                                             "until the result arrives is measured and recorded in waiting state."));
    }
    else {
      // Every probe that is not async gets the deferred explanation, still shown with the async
      // icon.
      entry = LegendEntry.ofIcon(NodeIcons.asyncIcon, ProbeMessages.getString("legend.deferred.operation"),
                                            ProbeMessages.html("legend.deferred.operation.calltree",
                                                             "This icon is shown as an additional payload icon for operations that were not executed " +
                                                             "directly at the call stack they are recorded for, but were deferred to a later execution " +
                                                             "in a \"flush\" phase. The actual call stack in the \"flush\" phase would not be interesting " +
                                                             "because they are not related to your programming logic."));
    }
    // Exactly one entry is added per call, whichever branch ran.
    legend.addEntry(entry);
  }
}

/*
 * Cell renderer for allocation call tree nodes that supplies the loading and terminated messages,
 * chooses an indexer that follows the recording state, and documents the two size bars. Count
 * help, live marking and label collection come from the shared allocation renderer base.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.frontend.ui.controls.treetable.SizeBarKeys;
import com.zendeno.frontend.ui.controls.treetable.help.HelpBuilder;
import com.welneria.framework.gui.HelpText;
import com.zendeno.frontend.views.calltree.tracking.NodeIndexer;
import com.zendeno.frontend.calltree.tracking.ThreadTreeView;

public class AllocationInfoView extends AllocationNodeBase {
  public AllocationInfoView(ThreadTreeView action) {
    super(action);
  }

  @Override
  protected String getLoadingMessage() {
    return "Expecting allocation information";
  }

  @Override
  protected String getTerminatedMessage() {
    return "Further allocation information is unavailable because the profiled JVM has terminated";
  }

  /**
   * The nested indexer converts indices only while recording is active in live mode; otherwise it
   * passes them through unchanged.
   */
  @Override
  protected NodeIndexer createIndexer(ThreadTreeView action) {
    return new NestedAllocationIndexer(action);
  }

  /**
   * The primary bar covers the node's own allocations, while the secondary bar covers nested nodes
   * and only appears with cumulation on.
   */
  @Override
  public void addSizeHelp(HelpBuilder builder) {
    builder.add(HelpText.create(SizeBarKeys.PRIMARY_BAR, "Allocated shallow size",
        "The <b>shallow size</b> of all allocations that were performed in the current node. "
            + "<b>excluding allocations in nested nodes</b>.<p>"
            + "If \"Cumulate\" is not selected in the view settings, the nodes are still sorted "
            + "with respect to cumulated allocated size, so opening first children repeatedly "
            + "will take you to the nodes with most allocations."));
    builder.add(HelpText.create(SizeBarKeys.SECONDARY_BAR, "Allocated shallow size in nested nodes",
        "The <b>shallow size</b> of all allocations that were performed in nested nodes. "
            + "This type of percentage bar can only occur if \"Cumulate\" is selected in the view settings."));
  }
}

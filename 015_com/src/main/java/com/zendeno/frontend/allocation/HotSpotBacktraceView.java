/*
 * Cell renderer for hot spot backtrace trees, whose top-level nodes are hot spots and whose
 * children are the call stacks that lead to them. It keeps node indices unchanged through the
 * identity indexer. On top of the shared allocation renderer help, it adds help for the hot spot
 * size bars and for the hot spot node.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.core.request.ProfileScope;
import com.zendeno.frontend.ui.controls.treetable.SizeBarKeys;
import com.zendeno.frontend.ui.controls.treetable.help.HelpBuilder;
import com.welneria.framework.gui.HelpText;
import com.zendeno.frontend.views.calltree.legend.LegendIcons;
import com.zendeno.frontend.views.calltree.options.TimeColumnRenderer;
import com.zendeno.frontend.views.calltree.tracking.NodeIndexer;
import com.zendeno.frontend.calltree.tracking.ThreadTreeView;

public class HotSpotBacktraceView extends AllocationNodeBase {
  public HotSpotBacktraceView(HotSpotTreeView action) {
    super(action);
  }

  @Override
  protected String getLoadingMessage() {
    return "Calculating backtraces";
  }

  @Override
  protected String getTerminatedMessage() {
    return "Hotspot backtraces are unavailable because the profiled JVM has terminated";
  }

  /**
   * The cast requires a HotSpotTreeView; any other view fails with ClassCastException.
   */
  @Override
  protected NodeIndexer createIndexer(ThreadTreeView action) {
    return new AllocationIdentityIndexer((HotSpotTreeView) action);
  }

  /**
   * The hot spot size bar applies only to top-level nodes and the primary bar only to nested
   * nodes, so both entries are listed.
   */
  @Override
  public void addSizeHelp(HelpBuilder builder) {
    builder.add(HelpText.create(TimeColumnRenderer.HOT_SPOT_SIZE, "Allocated shallow size in hot spot",
        "The <b>shallow size</b> of all allocations that were performed in the hot spot. " + "This type of size bar only"
            + " occurs <b>for top-level nodes</b>.<p>"));
    builder.add(HelpText.create(SizeBarKeys.PRIMARY_BAR, "Contribution to hot spot",
        "The allocated shallow size that was contributed to the top-level hot spot by the call stack that starts at the "
            + "current node and extends to the hot spot. This type of size bar only occurs <b>for nested nodes</b> and not"
            + " for top-level nodes.<p>" + "In the view settings you can configure whether the length of the bar shows a"
            + " percentage with respect to the total allocated shallow size of all hot spots, or a relative contribution"
            + " to the current hot spot."));
  }

  /**
   * The hot spot node entry uses priority -10 and names the alias of the current profile scope;
   * the inherited node entries are added after it.
   */
  @Override
  public void addNodeHelp(HelpBuilder builder) {
    ProfileScope scope = getView().getProfileScope();
    builder.add(HelpText.create(LegendIcons.HOT_SPOT_NODE, "Hot spot node", "Node at the top-level of the tree. All allocations in this " + scope
        .getAlias() + " have been summed here.<p>" + "Expanding the node shows you the <b>backtraces</b> that lead to "
        + "the hot spot view. The call direction is inverted with respect to the call tree view, i.e. calls originate from the"
        + " leaf nodes and progress towards the top.").withPriority(-10));
    super.addNodeHelp(builder);
  }

}

/*
 * Allocation tree view for hot spots and their backtraces. Top-level nodes are hot spots whose
 * allocations are summed, and expanding one shows the call stacks leading to it in inverted call
 * direction. Besides the loading and unavailable texts, it builds an identity-mapped bar model
 * over an AllocationView. It also adds two bar legends and a hot-spot node legend whose wording
 * follows the owner panel's aggregation level.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.core.config.heap.AggregationLevel;
import com.zendeno.frontend.display.base.legend.LegendKind;
import com.zendeno.frontend.display.base.legend.entries.ModelList;
import com.zendeno.frontend.display.base.legend.entries.TreeHelper;
import com.zendeno.frontend.calltree2.CallTreeView;
import com.zendeno.frontend.calltree2.ThreadTreeBarModel;
import com.zendeno.frontend.views.toolbar.icons.NodeIcons;
import com.zendeno.frontend.views.toolbar.settings.BarIcons;

import static com.zendeno.frontend.FrontendMessages.getBoldArgumentsHtml;
import static com.zendeno.frontend.FrontendMessages.getHtml;
import static com.zendeno.frontend.FrontendMessages.getMessage;

public class HotspotBacktraceView extends AllocationTreeViewBase {

    public HotspotBacktraceView(AllocationView allocationTree) {
        super(allocationTree);
    }

    @Override
    protected String getLoadingTitle() {
        return "Calculating backtraces";
    }

    @Override
    protected String getUnavailableMessage() {
        return "Hotspot backtraces are unavailable because the profiled JVM has terminated";
    }

    @Override
    protected ThreadTreeBarModel createModel(CallTreeView panel) {
        return new AllocationIdentityModel((AllocationView) panel);
    }

    @Override
    public void addLegends(ModelList list) {
        // The hot spot size bar applies only to top-level nodes, while the main bar below covers
        // only nested nodes. Together the two entries describe every row.
        list.add(TreeHelper.createEntry(BarIcons.HOT_SPOT_SIZE,
                                         getMessage("legend.shallow.size.in.hot.spot"),
                                         getHtml("legend.shallow.size.in.hot.spot",
                                                 "The <b>shallow size</b> of all allocations that were performed in the hot spot. " +
                                                 "This type of size bar only occurs <b>for top-level nodes</b>.")));

        // The HTML text uses a message key different from the title key, so the title and the
        // description are looked up separately.
        list.add(TreeHelper.createEntry(LegendKind.MAIN_BAR,
                                         getMessage("legend.contribution.to.hotspot"),
                                         getHtml("legend.contribution.to.allocation.hotspot",
                                                 "The allocated shallow size that was contributed to the top-level hot spot by the " +
                                                 "call stack that starts at the current node and extends to the hot spot. " +
                                                 "This type of size bar only occurs <b>for nested nodes</b> and not for top-level nodes." +
                                                 "<p>In the view settings you can configure whether the length of the bar " +
                                                 "shows a percentage with respect to the total allocated shallow size of all hot spots, " +
                                                 "or a relative contribution to the current hot spot.</p>")));
    }

    @Override
    public void addNodeLegends(ModelList list) {
        // The level's index picks the word in the choice pattern: 0 method, 1 class, 2 package, 3
        // component. For example, a level with index 2 yields "All allocations in this package
        // have been summed here."
        AggregationLevel level = getOwnerPanel().getAggregationLevel();
        // The entry is given order -10 through withOrder, and the base class's node legends are
        // appended after it.
        list.add(TreeHelper.createEntry(NodeIcons.HOT_SPOT_NODE,
                                            getMessage("legend.hotspot.node"),
                                 getBoldArgumentsHtml("legend.allocation.hotspot.node",
                                                      "Node at the top-level of the tree. " +
                                                      "All allocations in this {0,choice,0#method|1#class|2#package|3#component} " +
                                                      "have been summed here." +
                                                      "<p>Expanding the node shows you the <b>backtraces</b> that lead to the hot spot view. " +
                                                      "The call direction is inverted with respect to the call tree view, " +
                                                      "i.e. calls originate from the leaf nodes and progress towards the top.</p>").
                                             format(level.getIndex())).withOrder(-10));

        super.addNodeLegends(list);
    }
}

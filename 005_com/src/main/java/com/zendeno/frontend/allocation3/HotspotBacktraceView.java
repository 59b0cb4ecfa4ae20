/*
 * Legend tree for allocation hot spots and their backtraces. It supplies status texts for
 * calculation and for a terminated JVM, an IdentityAllocationModel as node adapter, two size bar
 * entries, and a hot spot node entry whose wording follows the current aggregation level. That
 * node entry is added before the inherited legend entries.
 */
package com.zendeno.frontend.allocation3;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.calltree.legend.SizeBarIcon;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.frontend.allocation2.Messages2;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.ThreadTreeNodeAdapter;
import com.zendeno.frontend.views.common.hotspot.HotSpotTreeRenderer;
import com.zendeno.frontend.table.bar.BarCellRenderer;

public class HotspotBacktraceView extends AbstractAllocationLegendTree {

   public HotspotBacktraceView(CallTreeContext controller) {
      super(controller);
   }

   @Override
   protected String getCalculatingMessage() {
      return "Calculating backtraces";
   }

   @Override
   protected String getTerminatedMessage() {
      return "Hotspot backtraces are unavailable because the profiled JVM has terminated";
   }

   @Override
   protected ThreadTreeNodeAdapter createNodeAdapter(CallTreeContext controller) {
      // A new adapter on every call, built for the controller passed in.
      return new IdentityAllocationModel(controller);
   }

   @Override
   public void addBarLegendEntries(LegendSection builder) {
      // Entry for the bar shown on top-level hot spot nodes: the shallow size allocated in the hot
      // spot.
      builder.addEntry(LegendEntry.ofIcon(
            BarCellRenderer.SWATCH_ICON,
            Messages2.getMessage("legend.shallow.size.in.hot.spot"),
            Messages2.getTextMessage("legend.shallow.size.in.hot.spot", "The <b>shallow size</b> of all allocations that were performed in the hot spot. This type of size bar only occurs <b>for top-level nodes</b>.")));

      // Entry for nested nodes: the share contributed by the call stack from this node up to the
      // hot spot; its label comes from FrontendMessages, its text from Messages2.
      builder.addEntry(LegendEntry.ofIcon(
            SizeBarIcon.ALLOCATION_ICON,
            FrontendMessages.getMessage("legend.contribution.to.hotspot"),
            Messages2.getTextMessage("legend.contribution.to.allocation.hotspot", "The allocated shallow size that was contributed to the top-level hot spot by the call stack that starts at the current node and extends to the hot spot. " +
                  "This type of size bar only occurs <b>for nested nodes</b> and not for top-level nodes.<p>In the view settings you can configure whether the length of the bar shows a percentage with respect to the total allocated shallow size of all hot spots, " +
                  "or a relative contribution to the current hot spot.</p>")));
   }

   @Override
   public void addLegendEntries(LegendSection builder) {
      // The aggregation level is read from the tree context each time the legend is built, so the
      // entry text follows the current setting.
      AggregationLevel level = getTreeContext().getAggregationLevel();
      // The choice index picks the word in the message: 0 method, 1 class, 2 package, 3 component,
      // so index 2 reads "All allocations in this package". The entry gets order -10.
      builder.addEntry(LegendEntry.ofIcon(
            HotSpotTreeRenderer.HOT_SPOT_ICON,
            FrontendMessages.getMessage("legend.hotspot.node"),
            Messages2.buildHtmlMessage("legend.allocation.hotspot.node", "Node at the top-level of the tree. All allocations in this {0,choice,0#method|1#class|2#package|3#component} have been summed here.<p>" +
                  "Expanding the node shows you the <b>backtraces</b> that lead to the hot spot view. " +
                  "The call direction is inverted with respect to the call tree view, i.e. calls originate from the leaf nodes and progress towards the top.</p>").format(level.getChoiceIndex())).withOrder(-10));

      // Base entries are added after the hot spot entry.
      super.addLegendEntries(builder);
   }

}

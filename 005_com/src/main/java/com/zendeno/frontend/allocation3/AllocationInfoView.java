/*
 * Provides the allocation info variant of the allocation legend tree: the status texts shown while
 * allocation data is awaited or after the profiled JVM has terminated, the node adapter the tree
 * uses, and the size bar legend entries. The base class decides when each of these hooks is
 * called; this class only supplies the values.
 */
package com.zendeno.frontend.allocation3;

import com.zendeno.frontend.calltree.legend.SizeBarIcon;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.frontend.allocation2.Messages2;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.ThreadTreeNodeAdapter;

public class AllocationInfoView extends AbstractAllocationLegendTree {

   public AllocationInfoView(CallTreeContext controller) {
      super(controller);
   }

   @Override
   protected String getCalculatingMessage() {
      return "Expecting allocation information";
   }

   @Override
   protected String getTerminatedMessage() {
      return "Further allocation information is unavailable because the profiled JVM has terminated";
   }

   @Override
   protected ThreadTreeNodeAdapter createNodeAdapter(CallTreeContext controller) {
      // A new ClassResolutionNodeLimit is built for whatever controller the caller passes, so each
      // call yields a separate adapter.
      return new ClassResolutionNodeLimit(controller);
   }

   @Override
   public void addBarLegendEntries(LegendSection builder) {
      // First bar entry: shallow size allocated in the node itself; its text explains that sorting
      // still follows cumulated size when Cumulate is off.
      builder.addEntry(LegendEntry.ofIcon(
            SizeBarIcon.ALLOCATION_ICON,
            Messages2.getMessage("legend.allocated.shallow.size"),
            Messages2.getTextMessage("legend.allocated.shallow.size",
                        "The <b>shallow size</b> of all allocations that were performed in the current node. <b>excluding allocations in nested nodes</b>." +
                        "<p>If \"Cumulate\" is not selected in the view settings, the nodes are still sorted with respect to cumulated allocated size, " +
                        "so opening first children repeatedly will take you to the nodes with most allocations.</p>")));

      // Second bar entry, drawn with the negative icon, covers shallow size allocated in nested
      // nodes, which only appears with Cumulate selected.
      builder.addEntry(LegendEntry.ofIcon(
            SizeBarIcon.NEGATIVE_ICON,
            Messages2.getMessage("legend.allocated.shallow.in.nested.nodes"),
            Messages2.getTextMessage("legend.allocated.shallow.in.nested.nodes", "The <b>shallow size</b> of all allocations that were performed in nested nodes. This type of percentage bar can only occur if \"Cumulate\" is selected " +
                                                                    "in the view settings.")));
   }

}

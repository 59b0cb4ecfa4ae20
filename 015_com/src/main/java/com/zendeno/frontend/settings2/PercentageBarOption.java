/*
 * Tree node options panel for allocation views that reads its settings through a supplier. It only
 * overrides the percentage bar hint, which explains how bar length and the light-red self part
 * relate to cumulated allocations.
 */
package com.zendeno.frontend.settings2;

import com.zendeno.config.views.AllocationViewSettings;

import java.util.function.Supplier;

public class PercentageBarOption extends TreeNodeOptionsPanel<AllocationViewSettings> {
   public PercentageBarOption(Supplier<AllocationViewSettings> supplier) {
      super(supplier, true);
   }

   @Override
   protected String getPercentageBarHint() {
      return "If selected, a percentage bar will be displayed in the tree. If allocations are cumulated, its length is proportional to the number of allocations including all descendant nodes and the light-red part indicates the percentage of self-allocations in the current node.";
   }
}

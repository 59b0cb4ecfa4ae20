/*
 * Allocation hot spot comparison based on the class selection and options steps of
 * ClassComparison. It builds an allocation hot spot model from the comparison info and uses
 * HotSpotOptions, so its options step also carries call tree settings.
 */
package com.zendeno.frontend.memorycomparison;

import com.zendeno.frontend.allocation.AllocationHotspotModel;
import com.zendeno.frontend.comparison.result.Comparison;
import com.zendeno.frontend.comparison.result.ComparisonInfo;

public class HotSpotComparison extends ClassComparison {

   public static final String NAME = "AllocationHotSpots";

   public HotSpotComparison(MemoryComparisonGroup owner) {
      super(owner);
   }

   public String getTitle() {
      return "Allocation hot spot comparison";
   }

   public String getDescription() {
      return NAME;
   }

   public String getNote() {
      return "Calculates a comparison of the allocation hot spots between two snapshots. Use this comparison to analyze a " +
              "selected class or package.";
   }

   protected Comparison createModel(ComparisonInfo info) {
      return new AllocationHotspotModel(info, getComparisonContext());
   }

   @Override
   protected AggregationOptions createOptions() {
      return new HotSpotOptions(this);
   }

}

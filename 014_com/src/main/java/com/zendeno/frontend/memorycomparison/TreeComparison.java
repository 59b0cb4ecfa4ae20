/*
 * Allocation tree comparison based on the class selection and options steps of ClassComparison. It
 * builds an allocation tree model from the collected comparison info.
 */
package com.zendeno.frontend.memorycomparison;

import com.zendeno.frontend.allocation.AllocationTreeModel;
import com.zendeno.frontend.comparison.result.Comparison;
import com.zendeno.frontend.comparison.result.ComparisonInfo;

public class TreeComparison extends ClassComparison {

   public static final String NAME = "AllocationTree";

   public TreeComparison(MemoryComparisonGroup owner) {
      super(owner);
   }

   public String getTitle() {
      return "Allocation tree comparison";
   }

   public String getDescription() {
      return NAME;
   }

   public String getNote() {
      return "Calculates a differential allocation tree of two snapshots Use this comparison to analyze allocations of " +
              "a selected class or package in detail.";
   }

   protected Comparison createModel(ComparisonInfo info) {
      return new AllocationTreeModel(info, getComparisonContext());
   }

   @Override
   protected AggregationOptions createOptions() {
      // Plain aggregation options, without the call tree panel that HotSpotComparison's options
      // add.
      return new AggregationOptions(this);
   }

}

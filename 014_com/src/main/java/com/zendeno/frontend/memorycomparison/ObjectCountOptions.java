/*
 * Aggregation options for the objects comparison. They turn off liveness support in the
 * aggregation level box and offer the class aggregation command line option instead of the methods
 * one.
 */
package com.zendeno.frontend.memorycomparison;

import com.zendeno.cli.CliOption;
import com.zendeno.frontend.comparison2.AbstractComparison;
import com.zendeno.frontend.widgets.ExportableView;

public class ObjectCountOptions extends AggregationOptions {

   public ObjectCountOptions(AbstractComparison comparisonView) {
      super(comparisonView);
   }

   protected boolean supportsLiveness() {
      return false;
   }

   protected CliOption getLivenessCliOption() {
      return ExportableView.aggregationClassesOption;
   }

}

/*
 * Comparison data that also carries one long value, given at construction and read through
 * getValue; the other arguments pass through to ComparisonData.
 */
package com.zendeno.frontend.comparison.tree;

import com.zendeno.core.comm.response.ClassIdContext;
import com.zendeno.core.comm.response.ObjectTrackingData;
import com.zendeno.core.model.CallTreeData;
import com.zendeno.frontend.comparison.views.data.ComparisonData;
import com.zendeno.model.FilterSettings;

public class ValuedNode extends ComparisonData {
   private long value;

   public ValuedNode(CallTreeData callTree, long value, ClassIdContext classIds, ObjectTrackingData tracking, FilterSettings filterSettings) {
      super(callTree, classIds, tracking, filterSettings);
      this.value = value;
   }

   public long getValue() {
      return this.value;
   }
}

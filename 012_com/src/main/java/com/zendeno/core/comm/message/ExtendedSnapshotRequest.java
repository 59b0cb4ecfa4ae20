/*
 * Passes all request fields, including the entry list and class filter, to BaseRequest and appends
 * one boolean after them.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.model.CallTreeNode;

import java.io.IOException;
import java.util.List;

public class ExtendedSnapshotRequest extends BaseRequest {
   
   private boolean extraFlag;

   public ExtendedSnapshotRequest(boolean enabled, AggregationSettings scope, LivenessType sampling,
         CallTreeNode filter, List<CallTreeNode.NodeData> entries, boolean summary, ClassFilter extra, boolean extraFlag) {
      super(enabled, scope, sampling, filter, entries, summary, extra);
      this.extraFlag = extraFlag;
   }
   
   @Override
   public void writeTo(DataWriter out) throws IOException {
      // extraFlag follows BaseRequest's trailing pattern string, so it is the last value written.
      super.writeTo(out);
      out.writeBoolean(extraFlag);
   }

}

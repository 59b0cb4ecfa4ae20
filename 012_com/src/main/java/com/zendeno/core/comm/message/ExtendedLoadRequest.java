/*
 * Appends one trailing boolean to the probe settings payload and passes the filter, entries and
 * thread data to the superclass unchanged.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.model.CallTreeNode;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public class ExtendedLoadRequest extends ProbeSettingsPayload {
   
   private boolean flag;

   public ExtendedLoadRequest(boolean enabled, AggregationSettings scope, Set<Long> threadIds, CallTreeNode filter,
         List<CallTreeNode.NodeData> entries, ThreadStatus2 threadStatus, boolean flag) {
      super(enabled, scope, threadIds, filter, entries, threadStatus);
      this.flag = flag;
   }

   @Override
   public void writeTo(DataWriter out) throws IOException {
      // The flag is written after every superclass field, so it is the last value in the message.
      super.writeTo(out);
      out.writeBoolean(flag);
   }

}

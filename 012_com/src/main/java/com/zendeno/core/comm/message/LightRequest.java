/*
 * A BaseRequest variant that never carries an entry list and appends one boolean.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.model.CallTreeNode;

import java.io.IOException;

public class LightRequest extends BaseRequest {

   private boolean flag;

   public LightRequest(boolean enabled, AggregationSettings scope, LivenessType sampling,
         CallTreeNode filter, boolean summary, ClassFilter extra, boolean flag) {
      // entries is always null here, so BaseRequest writes a short count of 0 for it.
      super(enabled, scope, sampling, filter, null, summary, extra);
      this.flag = flag;
   }

   @Override
   public void writeTo(DataWriter out) throws IOException {
      super.writeTo(out);
      // Written after BaseRequest's pattern string, as the last field.
      out.writeBoolean(flag);
   }

}

/*
 * Extends the probe settings payload with a collection configuration id and a list of integer ids,
 * both written after the superclass fields.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataWriter;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

public class AllocationRequest extends ProbeSettingsPayload {

   private CollectionConfig options;
   private Collection<Integer> ids2;

   public AllocationRequest(boolean enabled, AggregationSettings scope, Set<Long> threadIds, ThreadStatus2 threadStatus,
         CollectionConfig options, Collection<Integer> ids2) {
      // Filter and entries are always passed as null for this request.
      super(enabled, scope, threadIds, null, null, threadStatus);
      this.options = options;
      this.ids2 = ids2;
   }

   public void setIds(Collection<Integer> ids2) {
      this.ids2 = ids2;
   }

   @Override
   public void writeTo(DataWriter out) throws IOException {
      super.writeTo(out);

      // options must be non-null; its id is written before the id list.
      out.writeInt(options.getId());

      // A null collection is encoded the same as an empty one, as a count of 0 with no elements.
      // For ids {7, 9} the tail is 2, 7, 9.
      if (ids2 == null) {
         out.writeInt(0);
      } else {
         out.writeInt(ids2.size());
         for (Integer id : ids2) {
            out.writeInt(id);
         }
      }
   }

}

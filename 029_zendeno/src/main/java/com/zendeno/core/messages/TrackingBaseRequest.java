package com.zendeno.core.messages;

import com.zendeno.agent.io.AbstractProfileSerializable;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import it.unimi.dsi.fastutil.ints.IntCollection;
import it.unimi.dsi.fastutil.ints.IntIterator;

import java.io.IOException;

/**
 * Tracking request: the grouping mode, the tracking filter and one key per entry of the mask go
 * out; requests are only written, never read back.
 */
public class TrackingBaseRequest extends AbstractProfileSerializable {
   private final GroupingMode context;
   private final IntCollection mask;
   private final TrackingFilter filter;

   public TrackingBaseRequest(GroupingMode context, IntCollection mask, TrackingFilter filter) {
      this.context = context;
      this.mask = mask;
      this.filter = filter;
   }

   @Override
   public void readFrom(DataReader in, int index) throws IOException {
      throw new UnsupportedOperationException();
   }

   @Override
   public void writeTo(AgentDataOutput out, int index) throws IOException {
      super.writeTo(out, index);
      out.writeInt(context.getId());
      TrackingFilter.writeTo(filter, out);
      // Count first, then one key per mask entry.
      out.writeInt(mask.size());
      for (IntIterator iterator = mask.iterator(); iterator.hasNext(); ) {
         writeKey(out, iterator.nextInt());
      }
   }

   /**
    * Subclasses change how each mask entry is encoded; the count before the keys stays an int.
    */
   protected void writeKey(AgentDataOutput out, int index) throws IOException {
      out.writeInt(index);
   }
}

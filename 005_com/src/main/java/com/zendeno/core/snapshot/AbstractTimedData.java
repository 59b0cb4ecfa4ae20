/*
 * Adds three flags and two long times, read right after the descriptor data. The accessors map
 * across the fields: isFlagged returns active, wasActive returns wasFlagged and isFlaggedValue
 * returns flagged.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.core.client.ClientBase;
import com.zendeno.core.model.CallTreeNode2;

import java.io.IOException;

public abstract class AbstractTimedData extends AbstractDescriptorData implements Flaggable {
   private boolean flagged;
   private boolean wasFlagged;
   private boolean active;
   private long startTime;
   private long endTime;

   protected AbstractTimedData(ClientBase source) {
      super(source);
   }

   public AbstractTimedData(ClientBase source, CallTreeNode2 descriptor) {
      super(source, descriptor);
   }

   @Override
   public void readFrom(AgentEvent input, int version) throws IOException {
      super.readFrom(input, version);
      this.active = input.readBoolean();
      this.flagged = input.readBoolean();
      this.wasFlagged = input.readBoolean();
      this.startTime = input.readLong();
      this.endTime = input.readLong();
   }

   public boolean isFlaggedValue() {
      return this.flagged;
   }

   public boolean wasActive() {
      return this.wasFlagged;
   }

   public int getPercentActive() {
      // Example: startTime 300 and endTime 100 give 100 * 100 / 400 = 25; when both are zero it
      // returns 0 without dividing.
      long totalTime = this.startTime + this.endTime;
      if (totalTime == 0L) {
         return 0;
      } else {
         return (int)(this.endTime * 100L / totalTime);
      }
   }

   @Override
   public boolean isFlagged() {
      return this.active;
   }
}

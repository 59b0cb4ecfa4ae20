/*
 * Extends RequestView with two values taken from CallingClassOptions at construction; both are
 * appended as booleans after the RequestView fields.
 */
package com.zendeno.core.messages;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.recording.HotSpotMode;

import java.io.IOException;
import java.util.List;

/**
 * Request view that also carries the calling-class options.
 */
public class CallingClassRequest extends RequestView {
   private final boolean flagA;
   private final HotSpotMode mode;

   public CallingClassRequest(List<FrameLocation> probes, CallingClassOptions filter) {
      super(probes, filter);
      // Read once here, so later changes to the options object do not reach this request.
      flagA = filter.isFlagA();
      mode = filter.getMode();
   }

   public boolean isFlagA() {
      return flagA;
   }

   public HotSpotMode getMode() {
      return mode;
   }

   @Override
   public void writeTo(AgentDataOutput out, int index) throws IOException {
      super.writeTo(out, index);
      out.writeBoolean(flagA);
      // Only ADD_TO_CALLING_CLASS is written as true; every other mode, and null, becomes false.
      out.writeBoolean(mode == HotSpotMode.ADD_TO_CALLING_CLASS);
   }

}

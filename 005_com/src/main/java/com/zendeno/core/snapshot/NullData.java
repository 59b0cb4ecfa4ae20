/*
 * A message with no payload that reads nothing, is not a request and expects no response; unlike
 * NoDataRecord, its methods can be overridden.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;

import java.io.IOException;

public class NullData extends ProfilingData {
   @Override
   public void readFrom(AgentEvent input, int version) throws IOException {
   }

   @Override
   public boolean expectsResponse() {
      return false;
   }

   @Override
   public boolean isRequest() {
      return false;
   }
}

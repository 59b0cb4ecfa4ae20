/*
 * Reads a list of complexity entries, each preceded by a boolean, from the agent; the message is
 * not a request and expects no response.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.complexity.ComplexityEntry;
import com.zendeno.agent.io.AgentEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ComplexityData extends ProfilingData {
   private List<ComplexityEntry> entries = new ArrayList<>();

   @Override
   public void readFrom(AgentEvent input, int version) throws IOException {
      // Each entry comes after a true boolean and parses itself from input using the version;
      // readFrom appends, so a second call adds to the earlier entries.
      while(input.readBoolean()) {
         this.entries.add(new ComplexityEntry(input, version));
      }

   }

   public List<ComplexityEntry> getEntries() {
      return this.entries;
   }

   @Override
   public boolean isRequest() {
      return false;
   }

   @Override
   public boolean expectsResponse() {
      return false;
   }

   @Override
   public String toString() {
      // Adds ProfilingData's toString after the entry list.
      return "ComplexityData{entries=" + this.entries + "} " + super.toString();
   }
}

/*
 * Appends a list of strings after the FlagBaseRequest fields, as an int count followed by each
 * string through writeUTF.
 */
package com.zendeno.core.messages;

import com.zendeno.agent.io.AgentDataOutput;

import java.io.IOException;
import java.util.List;

/**
 * Simple message for display request with list of strings.
 */
public class StringListRequest extends FlagBaseRequest {
   private List<String> names;

   public StringListRequest(boolean singular, List<String> names) {
      super(singular);
      this.names = names;
   }

   @Override
   public void writeTo(AgentDataOutput out, int index) throws IOException {
      super.writeTo(out, index);
      // names must be non-null; unlike the frame and node writers, there is no null-to-zero case.
      out.writeInt(names.size());
      for (String name : names) {
         out.writeUTF(name);
      }
   }
}

/*
 * Writes whatever AbstractProfileSerializable writes, then the name with writeUTF, then a boolean;
 * reading is not supported.
 */
package com.zendeno.core.messages;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.AbstractProfileSerializable;

import java.io.IOException;

/**
 * Simple message for display request with named flag.
 */
public class NamedFlagRequest extends AbstractProfileSerializable {
   private String name;
   private boolean flag;

   public NamedFlagRequest(String name, boolean flag) {
      this.name = name;
      this.flag = flag;
   }

   @Override
   public void readFrom(DataReader in, int index) throws IOException {
      throw new UnsupportedOperationException();
   }

   @Override
   public void writeTo(AgentDataOutput out, int index) throws IOException {
      // The base fields go first, so the name and flag follow in that order.
      super.writeTo(out, index);
      out.writeUTF(name);
      out.writeBoolean(flag);
   }
}

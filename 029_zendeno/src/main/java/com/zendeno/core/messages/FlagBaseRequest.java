package com.zendeno.core.messages;

import com.zendeno.agent.io.AbstractProfileSerializable;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;

import java.io.IOException;

/**
 * Request that starts with one flag; requests are only written, never read back.
 */
public class FlagBaseRequest extends AbstractProfileSerializable {
   private final boolean flag;

   public FlagBaseRequest(boolean flag) {
      this.flag = flag;
   }

   @Override
   public void readFrom(DataReader in, int index) throws IOException {
      throw new UnsupportedOperationException();
   }

   @Override
   public void writeTo(AgentDataOutput out, int index) throws IOException {
      super.writeTo(out, index);
      out.writeBoolean(flag);
   }
}

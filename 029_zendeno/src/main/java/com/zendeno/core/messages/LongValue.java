/*
 * Wraps one long and writes it as a single var-long; reading is unsupported.
 */
package com.zendeno.core.messages;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfileSerializable;

import java.io.IOException;

/**
 * Minimal value object encoding a long value.
 */
public class LongValue implements ProfileSerializable {
   /**
    * There is no getter, so the value leaves only through write.
    */
   private long value;

   public LongValue(long value) {
      this.value = value;
   }

   @Override
   public void read(DataReader in, int version) throws IOException {
      throw new UnsupportedOperationException();
   }

   @Override
   public void write(AgentDataOutput out, int index) throws IOException {
      out.writeVarLong(value);
   }
}

/*
 * Carries a long with a flag that also chooses its encoding. The flag is written first, then the
 * long: as a var-long when the flag is set, or as a fixed eight-byte long when it is not.
 * Instances are write-only, and equals and hashCode use both fields.
 */
package com.zendeno.core.messages;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfileSerializable;

import java.io.IOException;

/**
 * Minimal message for carrying a long value paired with a boolean flag.
 */
public class LongBooleanPair implements ProfileSerializable {
   private long value;
   private boolean enabled;

   public LongBooleanPair(long value, boolean enabled) {
      this.value = value;
      this.enabled = enabled;
   }

   public long getValue() {
      return value;
   }

   public void setValue(long value) {
      this.value = value;
   }

   public boolean isEnabled() {
      return enabled;
   }

   @Override
   public void read(DataReader in, int index) throws IOException {
      throw new UnsupportedOperationException();
   }

   @Override
   public void write(AgentDataOutput out, int index) throws IOException {
      // Example: (5, true) writes true and then a var-long 5, while (5, false) writes false and
      // then eight bytes.
      out.writeBoolean(enabled);
      if (enabled) {
         out.writeVarLong(value);
      } else {
         out.writeLong(value);
      }
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      LongBooleanPair that = (LongBooleanPair) o;

      if (value != that.value) return false;
      return enabled == that.enabled;

   }

   @Override
   public int hashCode() {
      // Long.hashCode folds the high and low 32 bits together; the flag then adds 0 or 1 after the
      // multiply by 31. Calling setValue on an instance held in a hash set changes its hash.
      int result = Long.hashCode(value);
      result = 31 * result + (enabled ? 1 : 0);
      return result;
   }
}

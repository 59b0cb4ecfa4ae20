/*
 * Sends a boolean flag, then a set of HandoffKind values as a count followed by each kind's id.
 */
package com.zendeno.core.comm.command;

import com.zendeno.agent.serial.DataWriter;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Iterator;

public class EnumSetRequest extends FlagRequest {
   private EnumSet values;

   public EnumSetRequest(boolean flag,EnumSet values) {
      super(flag);
      this.values = values;
   }

   @Override
   public void write(DataWriter out,int version) throws IOException {
      super.write(out,version);

      // A null set is sent exactly like an empty one: count 0 and no ids.
      if(values == null) {
         out.writeInt(0);
      } else {
         out.writeInt(values.size());

         for(Iterator it = values.iterator(); it.hasNext();) {
            // Every element must be a HandoffKind, or the cast throws ClassCastException. The id
            // from getId is sent, not the ordinal, and EnumSet iterates in declaration order.
            HandoffKind k = (HandoffKind)it.next();
            out.writeInt(k.getId());
         }
      }
   }
}

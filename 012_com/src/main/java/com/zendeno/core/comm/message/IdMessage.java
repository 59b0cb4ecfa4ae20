/*
 * Abstract write-only base that sends a single int id. Subclasses can extend writeTo after calling
 * super, and readFrom always throws UnsupportedOperationException.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;

import java.io.IOException;

public abstract class IdMessage implements Streamable {
   private int id;

   public IdMessage(int id) {
      this.id = id;
   }

   public void readFrom(DataReader in) throws IOException {
      throw new UnsupportedOperationException();
   }

   public void writeTo(DataWriter out) throws IOException {
      out.writeInt(id);
   }

}

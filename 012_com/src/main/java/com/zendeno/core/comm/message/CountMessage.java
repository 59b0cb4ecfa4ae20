/*
 * A write-only message that holds a MonitorType and sends only its int id; readFrom always throws
 * UnsupportedOperationException.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;

import java.io.IOException;

public class CountMessage implements Streamable {

   private MonitorType source;

   public CountMessage(MonitorType source) {
      this.source = source;
   }

   public void readFrom(DataReader in) throws IOException {
      throw new UnsupportedOperationException();
   }

   public void writeTo(DataWriter out) throws IOException {
      // source must be non-null, or this throws NullPointerException.
      out.writeInt(source.getId());
   }

}

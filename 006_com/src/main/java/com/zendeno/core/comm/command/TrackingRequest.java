/*
 * Request that fills the writePayload hook of BufferedRequest with a name, an enabled flag and the
 * tracking info, which TrackingInfo serializes itself; read throws UnsupportedOperationException.
 */
package com.zendeno.core.comm.command;

import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;

import java.io.IOException;

public class TrackingRequest extends BufferedRequest {
   private String name;
   private TrackingInfo trackingInfo;
   private boolean enabled;

   public TrackingRequest(String name,TrackingInfo trackingInfo,boolean enabled) {
      this.name = name;
      this.trackingInfo = trackingInfo;
      this.enabled = enabled;
   }

   @Override
   public void read(DataReader in,int version) throws IOException {
      throw new UnsupportedOperationException();
   }

   @Override
   protected void writePayload(DataWriter out) throws IOException {
      out.writeUTF(this.name);
      out.writeBoolean(this.enabled);
      // trackingInfo must be non-null, or this throws NullPointerException after the name and flag
      // are already written.
      trackingInfo.write(out);
   }
}

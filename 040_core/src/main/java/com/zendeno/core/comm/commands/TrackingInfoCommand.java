/*
 * A command that can only be sent. readBody always throws UnsupportedOperationException.
 * writeParameters writes the name, then the enabled flag, then the serialization that trackingInfo
 * produces itself.
 */
package com.zendeno.core.comm.commands;

import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;

public class TrackingInfoCommand extends Command {
   
   private String name;
   private TrackingInfo trackingInfo;
   private boolean enabled;
   
   public TrackingInfoCommand(String name, TrackingInfo trackingInfo, boolean enabled) {
      this.name = name;
      this.trackingInfo = trackingInfo;
      this.enabled = enabled;
   }
   
   public void readBody(CommandReader reader) throws IOException {
      throw new UnsupportedOperationException();
   }
   
   /**
    * trackingInfo must be non-null by the time this runs, because its write method is called
    * directly.
    */
   protected void writeParameters(CommandWriter writer) throws IOException {
      writer.writeUTF(name);
      writer.writeBoolean(enabled);
      trackingInfo.write(writer);
   }
}

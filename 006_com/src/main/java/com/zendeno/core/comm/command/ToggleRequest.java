/*
 * Request that fills the writePayload hook of BufferedRequest with a name, an enabled flag and a
 * recursive flag.
 */
package com.zendeno.core.comm.command;

import com.zendeno.agent.serial.DataWriter;

import java.io.IOException;

public class ToggleRequest extends BufferedRequest {
   private String name;
   private boolean enabled;
   private boolean recursive;

   public ToggleRequest(String name,boolean enabled,boolean recursive) {
      this.name = name;
      this.enabled = enabled;
      this.recursive = recursive;
   }

   @Override
   protected void writePayload(DataWriter out) throws IOException {
      // The fields are written as name, enabled, recursive, and the receiving side must read them
      // in that order.
      out.writeUTF(this.name);
      out.writeBoolean(this.enabled);
      out.writeBoolean(this.recursive);
   }
}

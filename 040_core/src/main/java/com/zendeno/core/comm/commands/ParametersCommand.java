/*
 * A command that writes its name followed by the enabled and recursive flags, in that fixed order,
 * as its parameters.
 */
package com.zendeno.core.comm.commands;

import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;

public class ParametersCommand extends Command {
   
   private String name;
   private boolean enabled;
   private boolean recursive;

   public ParametersCommand(String name, boolean enabled, boolean recursive) {
      this.name = name;
      this.enabled = enabled;
      this.recursive = recursive;
   }

   protected void writeParameters(CommandWriter writer) throws IOException {

      writer.writeUTF(name);
      writer.writeBoolean(enabled);
      writer.writeBoolean(recursive);
   }
}

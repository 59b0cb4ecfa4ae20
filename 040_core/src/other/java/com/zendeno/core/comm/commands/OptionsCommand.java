package com.zendeno.core.comm.commands;

import com.zendeno.core.comm.CommandWriter;
import com.zendeno.core.heap.ReferenceList;

import java.io.IOException;
import java.util.Set;

/**
 * An ObjectRequest that adds a FilteredClassesMode and two flags, passing null for one base-class
 * argument. Its body is the base body followed by four extra fields.
 */
public class OptionsCommand extends ObjectRequest {
   
   private boolean enabled;
   private boolean flag;
   private FilteredClassesMode direction;
   
   public OptionsCommand(boolean primary, GroupingLevel grouping, Set<Long> ids, ReferenceList references, ThreadState threadState, FilteredClassesMode direction, boolean enabled, boolean flag) {
      super(primary, grouping, ids, references, null, threadState);
      this.direction = direction;
      this.enabled = enabled;
      this.flag = flag;
   }

   public void writeBody(CommandWriter writer) throws IOException {
      super.writeBody(writer);

      // Compared by identity, so a null direction writes false, the same as
      // FILTERED_CLASSES_SEPARATELY. A constant 0 int follows before the two flags.
      writer.writeBoolean(direction == FilteredClassesMode.ADD_FILTERED_CLASSES_TO_CALLING_CLASS);
      writer.writeInt(0);
      writer.writeBoolean(enabled);
      writer.writeBoolean(flag);
   }
}

/*
 * Base for a single trigger action, holding the name it is saved under; execute does nothing
 * unless a subclass overrides it.
 */
package com.zendeno.trigger;

import com.welneria.scripting.ScriptException;
import com.zendeno.session.SessionConfigBase;
import com.zendeno.session.output.OutputWriter;

import java.io.IOException;

public abstract class TriggerAction extends SessionConfigBase {
   private String name;


   protected TriggerAction(String name) {
      this.name = name;
   }


   public String getName() {
      return name;
   }


   /**
    * Whitespace-only text counts as blank, e.g. "  " gives false; a null argument throws
    * NullPointerException.
    */
   protected boolean isNotBlank(String s) {
      return s.trim().length() > 0;
   }


   public void execute(OutputWriter writer) throws IOException, ScriptException {
   }

}

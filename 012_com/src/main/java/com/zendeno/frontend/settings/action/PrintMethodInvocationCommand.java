/*
 * Declares the parameterless action "printMethodInvocation" and its descriptor. The class adds no
 * fields, validation or persistence beyond what the base action class supplies.
 */
package com.zendeno.frontend.settings.action;

import com.zendeno.frontend.triggers.Action2;
import com.zendeno.frontend.triggers.ActionDescriptor;

public class PrintMethodInvocationCommand extends Action2 {
  public PrintMethodInvocationCommand() {
    super("printMethodInvocation");
  }

  public static final ActionDescriptor PRINT_METHOD_INVOCATION_TYPE = new ActionDescriptor() {
    public String getName() {
      return "printMethodInvocation";
    }

    public Class<? extends Action2> getActionClass() {
      return PrintMethodInvocationCommand.class;
    }
  };
}

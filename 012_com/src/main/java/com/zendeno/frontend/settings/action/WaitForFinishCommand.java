/*
 * Declares the parameterless "waitForFinish" action and its descriptor, with no state beyond the
 * base action.
 */
package com.zendeno.frontend.settings.action;

import com.zendeno.frontend.triggers.Action2;
import com.zendeno.frontend.triggers.ActionDescriptor;

public class WaitForFinishCommand extends Action2 {
  public WaitForFinishCommand() {
    super("waitForFinish");
  }

  public static final ActionDescriptor WAIT_FOR_FINISH_TYPE = new ActionDescriptor() {
    public String getName() {
      return "waitForFinish";
    }

    public Class<? extends Action2> getActionClass() {
      return WaitForFinishCommand.class;
    }
  };
}

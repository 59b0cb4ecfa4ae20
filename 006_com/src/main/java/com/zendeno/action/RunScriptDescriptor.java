/*
 * Factory entry that maps the name runScript, which the action's constructor also uses, to
 * RunScriptAction.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;

final class RunScriptDescriptor implements ActionFactory {
  @Override
  public String getName() {
    return "runScript";
  }

  @Override
  public Class getActionClass() {
    return RunScriptAction.class;
  }
}

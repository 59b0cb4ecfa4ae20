/*
 * Factory entry that maps the name runInterceptorScript, the same name the action passes to its
 * superclass, to RunInterceptorScriptAction.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;

final class RunInterceptorScriptDescriptor implements ActionFactory {
  @Override
  public String getName() {
    return "runInterceptorScript";
  }

  @Override
  public Class getActionClass() {
    return RunInterceptorScriptAction.class;
  }
}

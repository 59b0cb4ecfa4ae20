/*
 * Factory entry that maps the type name sleep to the SleepAction class.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;

final class SleepDescriptor implements ActionFactory {
  @Override
  public String getName() {
    return "sleep";
  }

  @Override
  public Class getActionClass() {
    return SleepAction.class;
  }
}

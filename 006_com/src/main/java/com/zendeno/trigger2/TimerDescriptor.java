/*
 * Maps the trigger name timer, which the trigger's constructor also passes, to TimerTrigger.
 */
package com.zendeno.trigger2;

import com.zendeno.trigger.InterceptorFactory;

final class TimerDescriptor implements InterceptorFactory {
  @Override
  public String getName() {
    return "timer";
  }

  @Override
  public Class getTriggerClass() {
    return TimerTrigger.class;
  }
}

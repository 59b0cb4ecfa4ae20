/*
 * Maps the trigger name jvmStop, which the trigger's constructor also passes, to JvmStopTrigger.
 */
package com.zendeno.trigger2;

import com.zendeno.trigger.InterceptorFactory;

final class JvmStopDescriptor implements InterceptorFactory {
  @Override
  public String getName() {
    return "jvmStop";
  }

  @Override
  public Class getTriggerClass() {
    return JvmStopTrigger.class;
  }
}

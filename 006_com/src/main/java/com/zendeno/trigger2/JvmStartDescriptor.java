/*
 * Maps the trigger name jvmStart, which the trigger's constructor also passes, to JvmStartTrigger.
 */
package com.zendeno.trigger2;

import com.zendeno.trigger.InterceptorFactory;

final class JvmStartDescriptor implements InterceptorFactory {
  @Override
  public String getName() {
    return "jvmStart";
  }

  @Override
  public Class getTriggerClass() {
    return JvmStartTrigger.class;
  }
}

/*
 * Maps the trigger name methodInvocation, which every trigger constructor also passes, to
 * MethodInvocationTrigger.
 */
package com.zendeno.trigger2;

import com.zendeno.trigger.InterceptorFactory;

final class MethodInvocationDescriptor implements InterceptorFactory {
  @Override
  public String getName() {
    return "methodInvocation";
  }

  @Override
  public Class getTriggerClass() {
    return MethodInvocationTrigger.class;
  }
}

/*
 * Maps the trigger name oom, which the trigger's constructor also passes, to OomTrigger.
 */
package com.zendeno.trigger2;

import com.zendeno.trigger.InterceptorFactory;

final class OomDescriptor implements InterceptorFactory {
  @Override
  public String getName() {
    return "oom";
  }

  @Override
  public Class getTriggerClass() {
    return OomTrigger.class;
  }
}

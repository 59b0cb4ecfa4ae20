/*
 * Maps the trigger name cpuThreshold, which the trigger's constructor also passes, to
 * CpuThresholdTrigger.
 */
package com.zendeno.trigger2;

import com.zendeno.trigger.InterceptorFactory;

final class CpuThresholdDescriptor implements InterceptorFactory {
  @Override
  public String getName() {
    return "cpuThreshold";
  }

  @Override
  public Class getTriggerClass() {
    return CpuThresholdTrigger.class;
  }
}

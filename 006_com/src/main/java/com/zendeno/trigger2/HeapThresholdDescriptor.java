/*
 * Maps the trigger name heapThreshold, which the trigger's constructor also passes, to
 * HeapThresholdTrigger.
 */
package com.zendeno.trigger2;

import com.zendeno.trigger.InterceptorFactory;

final class HeapThresholdDescriptor implements InterceptorFactory {
  @Override
  public String getName() {
    return "heapThreshold";
  }

  @Override
  public Class getTriggerClass() {
    return HeapThresholdTrigger.class;
  }
}

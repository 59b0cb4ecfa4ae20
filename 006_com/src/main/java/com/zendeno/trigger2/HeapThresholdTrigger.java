/*
 * Threshold trigger whose description shows the threshold as a share of the maximum heap; the
 * default of 80 gives the text 80% of maximum heap size.
 */
package com.zendeno.trigger2;

import com.zendeno.trigger.InterceptorFactory;

public class HeapThresholdTrigger extends ThresholdTrigger
{
  public static final InterceptorFactory descriptor = new HeapThresholdDescriptor();

  public HeapThresholdTrigger()
  {
    super("heapThreshold");
  }

  @Override
  protected String computeDescription()
  {
    StringBuilder buffer = new StringBuilder();
    buffer.append(getThreshold());
    buffer.append("% of maximum heap size");
    return buffer.toString();
  }
}

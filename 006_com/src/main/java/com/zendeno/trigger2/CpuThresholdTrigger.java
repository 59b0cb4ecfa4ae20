/*
 * Threshold trigger whose description shows the threshold as a CPU percentage; the default of 80
 * gives the text 80% CPU load.
 */
package com.zendeno.trigger2;

import com.zendeno.trigger.InterceptorFactory;

public class CpuThresholdTrigger extends ThresholdTrigger
{
  public static final InterceptorFactory descriptor = new CpuThresholdDescriptor();

  public CpuThresholdTrigger()
  {
    super("cpuThreshold");
  }

  @Override
  protected String computeDescription()
  {
    StringBuilder buffer = new StringBuilder();
    buffer.append(getThreshold());
    buffer.append("% CPU load");
    return buffer.toString();
  }
}

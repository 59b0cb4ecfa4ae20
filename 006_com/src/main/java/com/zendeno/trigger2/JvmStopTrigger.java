/*
 * Trigger of type jvmStop that has no settings of its own, so its description is always the fixed
 * text [no parameters].
 */
package com.zendeno.trigger2;

import com.zendeno.trigger.InterceptorFactory;
import com.zendeno.trigger.Trigger;

public class JvmStopTrigger extends Trigger
{
  public static final InterceptorFactory descriptor = new JvmStopDescriptor();

  public JvmStopTrigger()
  {
    super("jvmStop");
  }

  @Override
  protected String computeDescription()
  {
    return "[no parameters]";
  }
}

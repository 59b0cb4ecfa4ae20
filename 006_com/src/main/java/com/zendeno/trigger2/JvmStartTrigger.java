/*
 * Trigger of type jvmStart that has no settings of its own, so its description is always the fixed
 * text [no parameters].
 */
package com.zendeno.trigger2;

import com.zendeno.trigger.InterceptorFactory;
import com.zendeno.trigger.Trigger;

public class JvmStartTrigger extends Trigger
{
  public static final InterceptorFactory descriptor = new JvmStartDescriptor();

  public JvmStartTrigger()
  {
    super("jvmStart");
  }

  @Override
  protected String computeDescription()
  {
    return "[no parameters]";
  }
}

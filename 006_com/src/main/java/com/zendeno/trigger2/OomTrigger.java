/*
 * Trigger of type oom that has no settings of its own and starts with an HprofHeapdumpAction
 * already in its action list.
 */
package com.zendeno.trigger2;

import com.zendeno.action.HprofHeapdumpAction;
import com.zendeno.trigger.InterceptorFactory;
import com.zendeno.trigger.Trigger;

public class OomTrigger extends Trigger
{
  public static final InterceptorFactory descriptor = new OomDescriptor();

  public OomTrigger()
  {
    super("oom");

    getActions().add(new HprofHeapdumpAction());
  }

  @Override
  protected String computeDescription()
  {
    return "[no parameters]";
  }
}

/*
 * Threshold trigger for heap usage, registered through TYPE under "heapThreshold", the same name
 * it passes to the superclass. Its description turns the inherited threshold into text such as
 * "80% of maximum heap size" for the default of 80.
 */
package com.zendeno.frontend.triggers2;

import com.zendeno.frontend.triggers.Trigger;
import com.zendeno.frontend.triggers.TriggerDescriptor;

/**
 * Trigger that fires when heap usage exceeds a percentage of the maximum heap size.
 */
public class HeapThresholdTrigger extends ThresholdTrigger
{
	public final static TriggerDescriptor TYPE = new TriggerDescriptor()
	{
	    Class triggerClass;

		public String getName()
		{
			return "heapThreshold";
		}

		public Class<? extends Trigger> getTriggerClass()
		{
		    // Resolves the class once through an array's component type and then caches it in the
		    // descriptor.
		    if (triggerClass == null)
		        triggerClass = new HeapThresholdTrigger[0].getClass().getComponentType();
		    return triggerClass;
		}
	};

	public HeapThresholdTrigger()
	{
		super("heapThreshold");
	}

    protected String buildDescription()
    {
		StringBuffer buffer = new StringBuffer();
		buffer.append(getThreshold());
		buffer.append("% of maximum heap size");
		return buffer.toString();
    }
}

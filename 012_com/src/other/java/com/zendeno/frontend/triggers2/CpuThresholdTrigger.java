/*
 * Threshold trigger for CPU load, registered through TYPE under "cpuThreshold", the same name it
 * passes to the superclass. Its description turns the inherited threshold into text such as "80%
 * CPU load" for the default of 80.
 */
package com.zendeno.frontend.triggers2;

import com.zendeno.frontend.triggers.Trigger;
import com.zendeno.frontend.triggers.TriggerDescriptor;

/**
 * Trigger that fires when the CPU load exceeds a percentage threshold.
 */
public class CpuThresholdTrigger extends ThresholdTrigger
{
	public final static TriggerDescriptor TYPE = new TriggerDescriptor()
	{
	    Class triggerClass;

		public String getName()
		{
			return "cpuThreshold";
		}

		public Class<? extends Trigger> getTriggerClass()
		{
		    // Resolves the class once through an array's component type and then caches it in the
		    // descriptor.
		    if (triggerClass == null)
		        triggerClass = new CpuThresholdTrigger[0].getClass().getComponentType();
		    return triggerClass;
		}
	};

	public CpuThresholdTrigger()
	{
		super("cpuThreshold");
	}

	protected String buildDescription()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(getThreshold());
		buffer.append("% CPU load");
		return buffer.toString();
	}
}

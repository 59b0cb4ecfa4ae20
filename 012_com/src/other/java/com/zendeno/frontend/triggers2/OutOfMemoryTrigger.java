/*
 * Trigger for an out of memory condition, registered as "oom". It has no settings of its own and
 * describes itself as "[no parameters]".
 */
package com.zendeno.frontend.triggers2;

import com.zendeno.frontend.triggers.Trigger;
import com.zendeno.frontend.triggers.TriggerDescriptor;
import com.zendeno.frontend.settings.action.HeapDumpCommand;

/**
 * Trigger that fires on an out of memory condition; starts with a heap dump action.
 */
public class OutOfMemoryTrigger extends Trigger
{
	public final static TriggerDescriptor TYPE = new TriggerDescriptor()
	{
	    Class triggerClass;

		public String getName()
		{
			return "oom";
		}

		public Class<? extends Trigger> getTriggerClass()
		{
		    if (triggerClass == null)
		        triggerClass = new OutOfMemoryTrigger[0].getClass().getComponentType();
		    return triggerClass;
		}
	};

	public OutOfMemoryTrigger()
	{
		super("oom");
		// Every new instance starts with a HeapDumpCommand in its action list, added after the
		// superclass constructor has run.
		getActions().add(new HeapDumpCommand());
	}

	protected String buildDescription()
	{
		return "[no parameters]";
	}
}

/*
 * Settings for a periodic trigger: an offset and an interval, each an amount with a DurationUnit,
 * plus a LimitType and a repeat count. Setters fire change events before storing, and
 * loadAttributes and saveAttributes map each field to an attribute of the same name.
 * buildDescription turns the settings into one line of text.
 */
package com.zendeno.frontend.triggers2;

import com.zendeno.frontend.triggers.DurationUnit;
import com.zendeno.frontend.triggers.Trigger;
import com.zendeno.frontend.triggers.TriggerDescriptor;

import org.jdom.Element;

/**
 * Trigger that fires periodically after an initial offset, either without limit or a given number of times.
 */
public class TimerTrigger extends Trigger
{
	public final static TriggerDescriptor TYPE = new TriggerDescriptor()
	{
	    Class triggerClass;

		public String getName()
		{
			return "timer";
		}

		public Class<? extends Trigger> getTriggerClass()
		{
		    if (triggerClass == null)
		        triggerClass = new TimerTrigger[0].getClass().getComponentType();
		    return triggerClass;
		}
	};

	/**
	 * The defaults give a 0 second offset, a 1 minute interval and unlimited repetition; count
	 * keeps its value of 1 even while type is UNLIMITED.
	 */
	private int offsetTime = 0;
	private DurationUnit offsetTimeUnit = DurationUnit.SECONDS;
	private int intervalTime = 1;
	private DurationUnit intervalTimeUnit = DurationUnit.MINUTES;
	private LimitType type = LimitType.UNLIMITED;
	private int count = 1;

	public TimerTrigger()
	{
		super("timer");
	}

	public int getOffsetTime()
	{
		return offsetTime;
	}

	public void setOffsetTime(int _offsetTime)
	{
		fireIntChange("offsetTime", offsetTime, _offsetTime);
		offsetTime = _offsetTime;
	}

	public DurationUnit getOffsetTimeUnit()
	{
		return offsetTimeUnit;
	}

	public void setOffsetTimeUnit(DurationUnit _offsetTimeUnit)
	{
		fireObjectChange("offsetTimeUnit", offsetTimeUnit, _offsetTimeUnit);
		offsetTimeUnit = _offsetTimeUnit;
	}

	public int getIntervalTime()
	{
		return intervalTime;
	}

	public void setIntervalTime(int _intervalTime)
	{
		fireIntChange("intervalTime", intervalTime, _intervalTime);
		intervalTime = _intervalTime;
	}

	public DurationUnit getIntervalTimeUnit()
	{
		return intervalTimeUnit;
	}

	public void setIntervalTimeUnit(DurationUnit _intervalTimeUnit)
	{
		fireObjectChange("intervalTimeUnit", intervalTimeUnit, _intervalTimeUnit);
		intervalTimeUnit = _intervalTimeUnit;
	}

	public LimitType getType()
	{
		return type;
	}

	public void setType(LimitType _type)
	{
		fireObjectChange("type", type, _type);
		type = _type;
	}

	public int getCount()
	{
		return count;
	}

	public void setCount(int _count)
	{
		fireIntChange("count", count, _count);
		count = _count;
	}

	public void loadAttributes(Element root)
	{
		super.loadAttributes(root);
		offsetTime = getIntAttribute(root, "offsetTime", offsetTime);
		offsetTimeUnit = getEnumAttribute(root, "offsetTimeUnit", offsetTimeUnit);
		intervalTime = getIntAttribute(root, "intervalTime", intervalTime);
		intervalTimeUnit = getEnumAttribute(root, "intervalTimeUnit", intervalTimeUnit);
		// The type is read through getEnumAttribute and written with setKeyedAttribute, like the
		// unit fields.
		type = getEnumAttribute(root, "type", type);
		count = getIntAttribute(root, "count", count);
	}

	public void saveAttributes(Element root)
	{
		super.saveAttributes(root);
		setIntAttribute(root, "offsetTime", offsetTime);
		setKeyedAttribute(root, "offsetTimeUnit", offsetTimeUnit);
		setIntAttribute(root, "intervalTime", intervalTime);
		setKeyedAttribute(root, "intervalTimeUnit", intervalTimeUnit);
		setKeyedAttribute(root, "type", type);
		// Count is saved even when the type is UNLIMITED, so its value survives a save and load.
		setIntAttribute(root, "count", count);
	}

	protected String buildDescription()
	{
		// With the defaults the text is "Interval 1 " plus the interval unit's toString, then ",
		// offset 0 " plus the offset unit's toString; with LIMITED and a count of 3, ", 3 times"
		// follows.
		StringBuffer buffer = new StringBuffer();
		buffer.append("Interval ");
		buffer.append(intervalTime);
		buffer.append(' ');
		buffer.append(intervalTimeUnit);
		buffer.append(", offset ");
		buffer.append(offsetTime);
		buffer.append(' ');
		buffer.append(offsetTimeUnit);
		// Comparing by identity works because LimitType's private constructor leaves only its two
		// static instances.
		if (type == LimitType.LIMITED)
		{
			buffer.append(", ");
			buffer.append(count);
			buffer.append(" times");
		}
		return buffer.toString();
	}
}

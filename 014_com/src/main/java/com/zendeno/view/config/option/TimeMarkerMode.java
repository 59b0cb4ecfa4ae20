/*
 * Where time markers are shown: nowhere, in the time scale, or across the entire view. Each
 * constant has a numeric XML code and a display label that toString returns.
 */
package com.zendeno.view.config.option;

import com.welneria.framework.util.XmlEnum;

public enum TimeMarkerMode implements XmlEnum<TimeMarkerMode>
{
	NONE("1", "None"),
	TIME_SCALE("2", "In time scale"),
	ENTIRE_VIEW("3", "In entire view");

	private String xmlValue;
	private String label;

	TimeMarkerMode(String xmlValue, String label)
	{
		this.xmlValue = xmlValue;
		this.label = label;
	}

	@Override
	public String getXMLValue()
	{
		return xmlValue;
	}

	public TimeMarkerMode[] getValues()
	{
		return values();
	}

	@Override
	public String toString()
	{
		return label;
	}

	@Override
	public Enum[] getXMLEnums()
	{
		return getValues();
	}
}

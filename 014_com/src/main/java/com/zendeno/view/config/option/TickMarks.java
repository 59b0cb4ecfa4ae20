/*
 * Where tick marks appear: nowhere, at major ticks, or at major and minor ticks. Each constant has
 * a numeric XML code and a label that toString returns.
 */
package com.zendeno.view.config.option;

import com.welneria.framework.util.XmlEnum;

public enum TickMarks implements XmlEnum<TickMarks>
{
	NONE("1", "None"),
	MAJOR("2", "At major ticks"),
	MAJOR_AND_MINOR("3", "At major and minor ticks");

	private String xmlValue;
	private String label;

	TickMarks(String xmlValue, String label)
	{
		this.xmlValue = xmlValue;
		this.label = label;
	}

	@Override
	public String getXMLValue()
	{
		return xmlValue;
	}

	public TickMarks[] getValues()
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

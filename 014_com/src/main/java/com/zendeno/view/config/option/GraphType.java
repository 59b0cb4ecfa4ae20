/*
 * Graph styles, area or line. Each constant pairs a numeric XML code for storage with a display
 * label that toString returns.
 */
package com.zendeno.view.config.option;

import com.welneria.framework.util.XmlEnum;

public enum GraphType implements XmlEnum<GraphType>
{
	AREA("1", "Area Graph"),
	LINE("2", "Line Graph");

	private String xmlValue;
	private String label;

	GraphType(String xmlValue, String label)
	{
		this.xmlValue = xmlValue;
		this.label = label;
	}

	@Override
	public String getXMLValue()
	{
		return xmlValue;
	}

	public GraphType[] getValues()
	{
		return values();
	}

	@Override
	public String toString()
	{
		return label;
	}

	/**
	 * This returns all constants through getValues, which calls values().
	 */
	@Override
	public Enum[] getXMLEnums()
	{
		return getValues();
	}
}

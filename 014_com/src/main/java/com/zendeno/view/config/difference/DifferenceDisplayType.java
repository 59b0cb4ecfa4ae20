/*
 * The two ways a difference view can be sorted: by values or by percentages. Each constant carries
 * a short XML code for storage and a label that toString returns for display.
 */
package com.zendeno.view.config.difference;

import com.welneria.framework.util.XmlEnum;

public enum DifferenceDisplayType implements XmlEnum<DifferenceDisplayType>
{
	VALUES("1", "Sort by values"),
	PERCENTAGES("2", "Sort by percentages");

	private String xmlValue;
	private String label;

	DifferenceDisplayType(String xmlValue, String label)
	{
		this.xmlValue = xmlValue;
		this.label = label;
	}

	@Override
	public String getXMLValue()
	{
		return xmlValue;
	}

	public DifferenceDisplayType[] getValues()
	{
		return values();
	}

	@Override
	public String toString()
	{
		return label;
	}

	/**
	 * This returns every constant through getValues, which calls values().
	 */
	@Override
	public Enum[] getXMLEnums()
	{
		return getValues();
	}
}

/*
 * Background styles for table rows: none, shading of every second row, or lines. Each has a
 * numeric XML code for storage and a label that toString returns.
 */
package com.zendeno.view.config.option;

import com.welneria.framework.util.XmlEnum;

public enum RowBackground implements XmlEnum<RowBackground>
{
	NONE("1", "None"),
	RASTER("2", "Shade every second row"),
	LINES("3", "Lined background");

	private String xmlValue;
	private String label;

	RowBackground(String xmlValue, String label)
	{
		this.xmlValue = xmlValue;
		this.label = label;
	}

	@Override
	public String getXMLValue()
	{
		return xmlValue;
	}

	public RowBackground[] getValues()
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

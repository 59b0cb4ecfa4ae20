/*
 * Chooses whether times are self time or total time. Each constant stores a numeric XML code and a
 * display label that toString returns.
 */
package com.zendeno.view.config.option;

import com.welneria.framework.util.XmlEnum;

public enum TimeBasis implements XmlEnum<TimeBasis>
{
	SELF("1", "Self time"),
	CUMULATED("2", "Total time");

	private String xmlValue;
	private String label;

	TimeBasis(String xmlValue, String label)
	{
		this.xmlValue = xmlValue;
		this.label = label;
	}

	@Override
	public String getXMLValue()
	{
		return xmlValue;
	}

	public TimeBasis[] getValues()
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

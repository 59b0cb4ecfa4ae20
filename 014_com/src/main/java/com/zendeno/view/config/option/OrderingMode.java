/*
 * Chooses whether rows are ordered by absolute values or normally. Each constant holds a numeric
 * XML code for storage and a label that toString returns.
 */
package com.zendeno.view.config.option;

import com.welneria.framework.util.XmlEnum;

public enum OrderingMode implements XmlEnum<OrderingMode>
{
	ABSOLUTE("1", "Order by absolute values"),
	NORMAL("2", "Normal ordering");

	private String xmlValue;
	private String label;

	OrderingMode(String xmlValue, String label)
	{
		this.xmlValue = xmlValue;
		this.label = label;
	}

	@Override
	public String getXMLValue()
	{
		return xmlValue;
	}

	public OrderingMode[] getValues()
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

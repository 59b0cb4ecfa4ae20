/*
 * Chooses whether sizes are measured by instance count or by shallow size. Each constant has a
 * numeric XML code for storage and a label that toString returns.
 */
package com.zendeno.view.config.option;

import com.welneria.framework.util.XmlEnum;

public enum SizeMetric implements XmlEnum<SizeMetric>
{
	COUNT("1", "Instance count"),
	SIZE("2", "Shallow size");

	private String xmlValue;
	private String label;

	SizeMetric(String xmlValue, String label)
	{
		this.xmlValue = xmlValue;
		this.label = label;
	}

	@Override
	public String getXMLValue()
	{
		return xmlValue;
	}

	public SizeMetric[] getValues()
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

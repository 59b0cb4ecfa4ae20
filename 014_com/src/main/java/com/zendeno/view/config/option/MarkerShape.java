/*
 * The marker shapes available: none, hollow rectangle or filled circle. Each has a numeric XML
 * code for storage and a display label that toString returns.
 */
package com.zendeno.view.config.option;

import com.welneria.framework.util.XmlEnum;

public enum MarkerShape implements XmlEnum<MarkerShape>
{
	NONE("1", "None"),
	RECT("2", "Hollow rectangle"),
	CIRCLE("3", "Filled Circle");

	private String xmlValue;
	private String label;

	MarkerShape(String xmlValue, String label)
	{
		this.xmlValue = xmlValue;
		this.label = label;
	}

	@Override
	public String getXMLValue()
	{
		return xmlValue;
	}

	public MarkerShape[] getValues()
	{
		return values();
	}

	@Override
	public String toString()
	{
		return label;
	}

	/**
	 * Each call returns a fresh array from values(), so callers may change it without affecting
	 * the enum.
	 */
	@Override
	public Enum[] getXMLEnums()
	{
		return getValues();
	}
}

/*
 * Chooses whether only displayed methods or all methods are included. Each constant has a numeric
 * XML code for storage and a label that toString returns for display.
 */
package com.zendeno.view.config.option;

import com.welneria.framework.util.XmlEnum;

public enum MethodFilter implements XmlEnum<MethodFilter>
{
	DISPLAYED("1", "Displayed methods only"),
	ALL("2", "All methods");

	private String xmlValue;
	private String label;

	MethodFilter(String xmlValue, String label)
	{
		this.xmlValue = xmlValue;
		this.label = label;
	}

	@Override
	public String getXMLValue()
	{
		return xmlValue;
	}

	public MethodFilter[] getValues()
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

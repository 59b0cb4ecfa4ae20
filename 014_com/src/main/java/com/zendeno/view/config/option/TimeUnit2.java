package com.zendeno.view.config.option;

import com.welneria.framework.util.Labeled;
import com.welneria.framework.util.XmlEnum;

/**
 * Units for showing times, also usable as a UnitScale chart type. As with SizeUnit, only AUTOMATIC
 * carries a description, so getLabel returns null for the others, and toString gives the short
 * label.
 */
public enum TimeUnit2 implements Labeled, XmlEnum<TimeUnit2>, UnitScale
{
	AUTOMATIC(
		"1", "Automatic",
		"Depending on the values, times are displayed in s, ms or \u00b5s, in such a way that 3 significant digits are retained." ),
	/**
	 * Codes are assigned per constant, not by position, so MIXED_UNITS, declared second, has the
	 * code "5".
	 */
	MIXED_UNITS( "5", "Mixed units", null ),
	SECONDS( "2", "s", null ),
	MILLISECONDS( "3", "ms", null ),
	MICROSECONDS( "4", "\u00b5s", null ),
	;

	private String xmlValue;
	private String label;
	private String description;

	TimeUnit2(String xmlValue, String label, String description)
	{
		this.xmlValue = xmlValue;
		this.label = label;
		this.description = description;
	}

	@Override
	public String getLabel()
	{
		return description;
	}

	@Override
	public String getXMLValue()
	{
		return xmlValue;
	}

	public TimeUnit2[] getValues()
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

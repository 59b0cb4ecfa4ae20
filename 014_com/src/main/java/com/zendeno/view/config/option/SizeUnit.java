package com.zendeno.view.config.option;

import com.welneria.framework.util.Labeled;
import com.welneria.framework.util.XmlEnum;

/**
 * Units for showing sizes, also usable as a UnitScale chart type. Only AUTOMATIC has a
 * description; the others pass null, so getLabel returns null for them, while toString always
 * gives the short label.
 */
public enum SizeUnit  implements Labeled, XmlEnum<SizeUnit>, UnitScale
{
	AUTOMATIC(
		"1", "Automatic",
		"Depending on the values, sizes are displayed in MB, kB or bytes, in such a way that 3 significant digits are retained." ),
	/**
	 * Codes are set per constant, not by position: this constant is declared second but its code
	 * is "5".
	 */
	MIXED_UNITS( "5", "Mixed units", null ),
	MEGABYTES( "2", "MB", null ),
	KILOBYTES( "3", "kB", null ),
	BYTES( "4", "bytes", null ),
	;

	private String xmlValue;
	private String label;
	private String description;

	SizeUnit(String xmlValue, String label, String description)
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

	public SizeUnit[] getValues()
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

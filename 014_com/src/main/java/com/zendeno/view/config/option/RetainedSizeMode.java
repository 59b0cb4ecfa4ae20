/*
 * The reference for retained size percentages in the dominator tree: the top level object's
 * retained size or the whole heap. Each constant holds a word used as its XML value, a short label
 * and a longer description.
 */
package com.zendeno.view.config.option;

import com.welneria.framework.util.Labeled;
import com.welneria.framework.util.XmlEnum;

public enum RetainedSizeMode  implements Labeled, XmlEnum<RetainedSizeMode>
{
	TOP_LEVEL_OBJECT(
		"topLevel", "Top level object",
		"In this mode, the retained size percentages in the dominator tree refer to the retained size of the top level object." ),
	TOTAL_HEAP(
		"totalHeap", "Total heap",
		"In this mode, the retained size percentages in the dominator tree refer to the entire heap. The lengths of all size bars are " +
		"always comparable with this option." ),
	;

	private String xmlValue;
	private String label;
	private String description;

	RetainedSizeMode(String xmlValue, String label, String description)
	{
		this.xmlValue = xmlValue;
		this.label = label;
		this.description = description;
	}

	/**
	 * As in PercentageBase, getLabel gives the description, while toString gives the short label.
	 */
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

	public RetainedSizeMode[] getValues()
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

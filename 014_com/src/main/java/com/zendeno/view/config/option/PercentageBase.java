/*
 * The reference that a tree percentage is computed against: the parent node, labelled Relative, or
 * the whole tree, labelled Absolute. Each constant holds a numeric XML code, a short label and a
 * longer description.
 */
package com.zendeno.view.config.option;

import com.welneria.framework.util.Labeled;
import com.welneria.framework.util.XmlEnum;

public enum PercentageBase  implements Labeled, XmlEnum<PercentageBase>
{
	PARENT(
		"1", "Relative",
		"With this option, percentage values show the contribution to the parent node. The percentages of sibling nodes always adds up to 100%." ),
	ROOT(
		"2", "Absolute",
			"With this option, percentage values show the contribution to the total number in the entire tree. The total number " +
			"in the tree is obtained by summing the values of all top-level nodes." ),
	;

	private String xmlValue;
	private String label;
	private String description;

	PercentageBase(String xmlValue, String label, String description)
	{
		this.xmlValue = xmlValue;
		this.label = label;
		this.description = description;
	}

	/**
	 * getLabel returns the long description, not the short label; toString returns the short label
	 * instead.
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

	public PercentageBase[] getValues()
	{
		return values();
	}

	/**
	 * This short label is what toString shows, for example "Relative" for PARENT.
	 */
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

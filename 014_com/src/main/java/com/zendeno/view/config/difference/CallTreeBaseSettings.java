/*
 * Holds the difference options shared by call tree views as attributes on one child element, whose
 * name each subclass passes in. writeSettings builds that element and writes the difference
 * attributes. It then lets the subclass add its own through writeExtraXml and has the percentage
 * bar base write into the same element, before attaching it to the parent. readSettings finds the
 * element again and reads in the same order.
 */
package com.zendeno.view.config.difference;

import com.welneria.framework.util.XmlEnum;
import com.zendeno.view.DifferenceOptions;
import com.zendeno.view.PercentageBarSettings;
import com.zendeno.view.config.option.UnitScale;

import org.jdom2.Element;

public abstract class CallTreeBaseSettings<S extends Enum & UnitScale & XmlEnum<S>>
	extends PercentageBarSettings<S>
	implements DifferenceOptions
{
	private static final String COMMON_ONLY_ATTRIBUTE = "showCommonOnly";

	private String elementName;
	private DifferenceDisplayType differenceDisplayType = DifferenceDisplayType.VALUES;
	private boolean showZeroValues = false;
	private boolean showCommonOnly = false;

	public CallTreeBaseSettings(String elementName)
	{
		this.elementName = elementName;
	}

	@Override
	public DifferenceDisplayType getDifferenceDisplayType()
	{
		return differenceDisplayType;
	}

	@Override
	public void setDifferenceDisplayType(DifferenceDisplayType differenceDisplayType)
	{
		this.differenceDisplayType = differenceDisplayType;
	}

	@Override
	public boolean isShowZeroValues()
	{
		return showZeroValues;
	}

	@Override
	public void setShowZeroValues(boolean showZeroValues)
	{
		this.showZeroValues = showZeroValues;
	}

	/**
	 * This reports the showCommonOnly flag: the interface calls it show-difference, while the XML
	 * attribute is "showCommonOnly".
	 */
	@Override
	public boolean isShowDifference()
	{
		return showCommonOnly;
	}

	@Override
	public void setShowDifference(boolean showCommonOnly)
	{
		this.showCommonOnly = showCommonOnly;
	}

	@Override
	public void writeSettings(Element parent)
	{
		Element element = new Element(elementName);
		writeBoolean(element, COMMON_ONLY_ATTRIBUTE, showCommonOnly);
		writeEnum(element, "differenceDisplayType", (XmlEnum) differenceDisplayType);
		writeBoolean(element, "showZeroValues", showZeroValues);

		writeExtraXml(element);
		// The base settings go into the child element, not the parent, so everything for this view
		// sits under one element.
		super.writeSettings(element);

		parent.addContent(element);
	}

	@Override
	public void readSettings(Element parent)
	{
		Element element = parent.getChild(elementName);
		// When the element is missing, every field keeps its current value, and neither the hook
		// nor the base read runs.
		if (element != null)
		{
			// Each read passes the field's current value in, so the read starts from what is
			// already set; the cast is needed because readEnum takes and returns Enum.
			differenceDisplayType = (DifferenceDisplayType) readEnum(element, "differenceDisplayType", (Enum) differenceDisplayType);
			showZeroValues = readBoolean(element, "showZeroValues", showZeroValues);
			showCommonOnly = readBoolean(element, COMMON_ONLY_ATTRIBUTE, showCommonOnly);

			readExtraXml(element);
			super.readSettings(element);
		}
	}

	/**
	 * This is a hook for subclasses to add attributes to the child element; the empty body means
	 * that by default nothing extra is written.
	 */
	protected void writeExtraXml(Element parent)
	{
	}

	protected void readExtraXml(Element element)
	{
	}
}

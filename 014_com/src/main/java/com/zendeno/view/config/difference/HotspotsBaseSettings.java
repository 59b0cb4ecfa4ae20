/*
 * Holds the difference options shared by hotspot views as attributes on one child element named by
 * the subclass. Subclasses must supply getChartType, and they may add attributes through
 * writeExtraXml and readExtraXml, which run after the attributes written here on the same element.
 * writeSettings and readSettings do not call the ViewSettingsBase versions. The element is
 * attached to the parent only after the subclass hook has filled it.
 */
package com.zendeno.view.config.difference;

import com.welneria.framework.util.XmlEnum;
import com.zendeno.view.ChartProvider;
import com.zendeno.view.DifferenceOptions;
import com.zendeno.view.ViewSettingsBase;
import com.zendeno.view.config.option.UnitScale;

import org.jdom2.Element;

public abstract class HotspotsBaseSettings extends ViewSettingsBase
	implements DifferenceOptions, ChartProvider
{
	private static final String ALWAYS_SHOW_SIGNATURE_ATTRIBUTE = "alwaysShowSignature";

	private String elementName;
	private boolean alwaysShowSignature = false;
	private DifferenceDisplayType differenceDisplayType = DifferenceDisplayType.VALUES;
	private boolean showZeroValues = false;
	private boolean showCommonOnly = false;

	protected HotspotsBaseSettings(String elementName)
	{
		this.elementName = elementName;
	}

	/**
	 * Redeclared abstract, so every concrete hotspot settings class must choose which unit scale
	 * its chart uses.
	 */
	@Override
	public abstract UnitScale getChartType();


	public boolean getAlwaysShowSignature()
	{
		return alwaysShowSignature;
	}

	public void setAlwaysShowSignature(boolean alwaysShowSignature)
	{
		this.alwaysShowSignature = alwaysShowSignature;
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
	 * This reports the showCommonOnly flag under the interface's show-difference name.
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
		writeBoolean(element, ALWAYS_SHOW_SIGNATURE_ATTRIBUTE, alwaysShowSignature);
		writeEnum(element, "differenceDisplayType", (XmlEnum) differenceDisplayType);
		writeBoolean(element, "showZeroValues", showZeroValues);

		// Subclass attributes land on the same element after the base ones and before the element
		// is attached to the parent.
		writeExtraXml(element);

		parent.addContent(element);
	}

	@Override
	public void readSettings(Element parent)
	{
		Element element = parent.getChild(elementName);
		// A missing element leaves all fields at their current values, and readExtraXml runs only
		// when the element exists.
		if (element != null)
		{
			alwaysShowSignature = readBoolean(element, ALWAYS_SHOW_SIGNATURE_ATTRIBUTE, alwaysShowSignature);
			// The current value is passed in so that the read starts from it; the cast back is
			// needed because readEnum works with Enum.
			differenceDisplayType = (DifferenceDisplayType) readEnum(element, "differenceDisplayType", (Enum) differenceDisplayType);
			showZeroValues = readBoolean(element, "showZeroValues", showZeroValues);
			readExtraXml(element);
		}
	}

	protected void writeExtraXml(Element element)
	{
	}

	protected void readExtraXml(Element element)
	{
	}
}

/*
 * Hotspot difference settings for allocations, kept under an "allocationHotspots" element. They
 * add a size scale that starts at SizeUnit.AUTOMATIC, is stored as the "scale" attribute and also
 * serves as the chart type.
 */
package com.zendeno.view.config.difference;

import com.welneria.framework.util.XmlEnum;
import com.zendeno.view.config.option.SizeUnit;
import com.zendeno.view.config.option.UnitScale;

import org.jdom2.Element;

public class AllocationHotspotsSettings extends HotspotsBaseSettings
{
	private static final String ELEMENT_NAME = "allocationHotspots";
	private static final String SCALE_ATTRIBUTE = "scale";

	private SizeUnit scale = SizeUnit.AUTOMATIC;

	public AllocationHotspotsSettings()
	{
		super(ELEMENT_NAME);
	}


	public SizeUnit getScale()
	{
		return scale;
	}

	public void setScale(SizeUnit scale)
	{
		this.scale = scale;
	}


	@Override
	protected void writeExtraXml(Element parent)
	{
		writeEnum(parent, SCALE_ATTRIBUTE, (XmlEnum) scale);
	}

	@Override
	protected void readExtraXml(Element parent)
	{
		scale = (SizeUnit) readEnum(parent, SCALE_ATTRIBUTE, (Enum) scale);
	}


	/**
	 * The chart type is the selected size unit itself, so setScale also changes what this returns.
	 */
	@Override
	public UnitScale getChartType()
	{
		return getScale();
	}
}

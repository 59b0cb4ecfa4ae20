/*
 * Settings for the allocation call tree, stored under an "allocationCalltree" element. They add a
 * cumulate flag, which starts as true, to the call tree difference settings, and they report
 * SizeUnit.AUTOMATIC as the default scale.
 */
package com.zendeno.view.config.difference;

import com.zendeno.view.config.option.SizeUnit;

import org.jdom2.Element;

public class AllocationCalltreeSettings extends CallTreeBaseSettings
{
	private static final String ELEMENT_NAME = "allocationCalltree";
	private static final String CUMULATE_ATTRIBUTE = "cumulate";

	private boolean cumulate = true;

	public AllocationCalltreeSettings()
	{
		super(ELEMENT_NAME);
	}

	protected SizeUnit getDefaultUnits()
	{
		return SizeUnit.AUTOMATIC;
	}

	public boolean getCumulate()
	{
		return cumulate;
	}

	public void setCumulate(boolean cumulate)
	{
		this.cumulate = cumulate;
	}

	@Override
	protected void writeExtraXml(Element parent)
	{
		super.writeExtraXml(parent);

		// The flag is written as the "cumulate" attribute on the child element that
		// CallTreeBaseSettings builds, after the inherited hook (empty there) has run.
		writeBoolean(parent, CUMULATE_ATTRIBUTE, cumulate);
	}

	@Override
	protected void readExtraXml(Element parent)
	{
		super.readExtraXml(parent);

		cumulate = readBoolean(parent, CUMULATE_ATTRIBUTE, cumulate);
	}

	/**
	 * This answers with getDefaultUnits, so both methods give SizeUnit.AUTOMATIC.
	 */
	@Override
	protected Enum defaultScale()
	{
		return getDefaultUnits();
	}
}

package com.zendeno.core.messages.parameters;

import com.zendeno.core.e.report.InspectionType;
import com.zendeno.core.messages.BaseRequest;

/** Base class of the inspection parameters, holding the inspection type. */
public class BaseInspectionParameters extends BaseRequest
{

	private InspectionType grouping;


	/**
	 * Subclasses with a fixed kind pass their own constant to this constructor instead of taking
	 * one from the caller.
	 */
	public BaseInspectionParameters(int id, InspectionType grouping)
	{
		super(id);
		this.grouping = grouping;
	}

	public InspectionType getGrouping()
	{
		return grouping;
	}

}

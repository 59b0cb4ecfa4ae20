/*
 * Inspection parameters that add a single string pattern to a caller-chosen grouping, stored and
 * returned as given.
 */
package com.zendeno.core.messages.parameters;

import com.zendeno.core.e.report.InspectionType;

public class StringParameters extends BaseInspectionParameters
{

	private String pattern;

	public StringParameters(int id, InspectionType grouping, String pattern)
	{
		super(id, grouping);
		this.pattern = pattern;
	}

	public String getPattern()
	{
		return pattern;
	}
}

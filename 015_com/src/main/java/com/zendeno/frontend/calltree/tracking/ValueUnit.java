/*
 * Kinds of measured value, each with singular and plural wording for hot spot labels; allocated
 * memory uses the same word for both forms.
 */
package com.zendeno.frontend.calltree.tracking;

public enum ValueUnit
{
	TIMES("time", "times"),
	ALLOCATIONS("allocated memory", "allocated memory"),
	SAMPLES("events", "events");
	
	private final String singular;
	private final String plural;
	
	private ValueUnit(String singular, String plural)
	{
		this.singular = singular;
		this.plural = plural;
	}

	public String getSingular()
	{
		return singular;
	}
	public String getPlural()
	{
		return plural;
	}
}

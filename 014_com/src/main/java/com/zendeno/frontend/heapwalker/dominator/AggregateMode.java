/*
 * Aggregation choices: toString returns the label for display, while getKey supplies a short
 * identifier.
 */
package com.zendeno.frontend.heapwalker.dominator;

public enum AggregateMode
{
	CLASSES("Aggregate by class", "class"),
	FIELD  ("Aggregate by field", "field");

	private String label;
	private final String key;
	
	private AggregateMode(String label, String key)
	{
		this.label = label;
		this.key = key;
	}

	public String getKey()
	{
		return key;
	}
	
	@Override
	public String toString()
	{
		return label;
	}
}

/*
 * Kinds of probe objects to track; toString gives each constant's lowercase display text.
 */
package com.zendeno.api.agent;

public enum ProbeObjectType
{
	CONTROL_OBJECT_FROM_ID("control object from id"),
	CONTROL_OBJECT_FROM_DESCRIPTION("control object from description"),
	HOTSPOT("hotspot")

	;
	private String description;

	ProbeObjectType(String description)
	{
		this.description = description;
	}

	public String toString()
	{
		return description;
	}
}

/*
 * Measures a probe can track; toString returns a readable label instead of the constant name.
 */
package com.zendeno.api.agent;

public enum ProbeValueType
{
	TIMES("Times"),
	COUNT("Counts"),
	THROUGHPUT("Throughput")
	;
	private String description;

	ProbeValueType(String description)
	{
		this.description = description;
	}

	public String toString()
	{
		return description;
	}
}

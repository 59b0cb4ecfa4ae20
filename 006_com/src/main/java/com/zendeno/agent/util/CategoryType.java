/*
 * Enumerates four categories, each carrying an int value: zero or a distinct single bit (2, 4, 8).
 */
package com.zendeno.agent.util;

public enum CategoryType {
	COMMON(0), INSTRUMENTATION(1 << 1), COMMUNICATION(1 << 2), PROBES(1 << 3);

	private int value;

	private CategoryType(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
}

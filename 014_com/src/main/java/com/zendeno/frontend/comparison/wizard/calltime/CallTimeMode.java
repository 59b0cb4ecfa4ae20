/*
 * Lists the two ways call times can be compared; each constant has a display label, returned by
 * toString, and a key used to look it up from command-line input.
 */
package com.zendeno.frontend.comparison.wizard.calltime;

import com.welneria.framework.selection.Keyed;

public enum CallTimeMode implements Keyed {
	TOTAL_TIMES("Total call times", "total"),
	AVERAGE_TIMES("Average call times", "average");

	/**
	 * A null key yields TOTAL_TIMES as the default, and an unmatched key yields null, which
	 * callers treat as a rejected option.
	 */
	public static CallTimeMode fromKey(String keyName) {
		if (keyName == null) {
			return TOTAL_TIMES;
		}
		
		for (CallTimeMode mode : values()) {
			if (mode.getKey().equals(keyName)) {
				return mode;
			}
		}
		
		return null;
	}
	
	private String label;
	private String key;
	
	CallTimeMode(String label, String key) {
		this.label = label;
		this.key = key;
	}
	
	@Override
	public String toString() {
		return label;
	}
	
	@Override
	public String getKey() {
		return key;
	}
}

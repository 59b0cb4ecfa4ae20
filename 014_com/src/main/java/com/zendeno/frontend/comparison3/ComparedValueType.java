/*
 * Enumerates the three kinds of compared value, each pairing a display label with a key; fromKey
 * maps a key back to a constant, and a null key yields CURRENT.
 */
package com.zendeno.frontend.comparison3;

import com.welneria.framework.selection.Keyed;

/**
 * Type of the value that is compared.
 */
public enum ComparedValueType implements Keyed {
	
	CURRENT("Current value (when snapshot was saved)", "current"),
	
	MAXIMUM("Maximum value", "maximum"),
	
	BOOKMARK("Value at bookmark", "bookmark");

	/**
	 * A key that matches no constant returns null, so callers must treat null as a failed lookup;
	 * matching uses equals, so case matters.
	 */
	public static ComparedValueType fromKey(String key) {
		if (key == null) {
			return CURRENT;
		}
		
		for (ComparedValueType valueType : values()) {
			if (valueType.getKey().equals(key)) {
				return valueType;
			}
		}
		return null;
	}

	private String label;
	private String key;
	
	private ComparedValueType(String label, String key) {
		this.label = label;
		this.key = key;
	}
	
	public String getLabel() {
		return label;
	}

	@Override
	public String getKey() {
		return key;
	}
	
	@Override
	public String toString() {
		return label;
	}
}

/*
 * Lists the two memory kinds a heap statistics comparison can analyze, each with a display label
 * and a key; fromKey treats a null key as HEAP.
 */
package com.zendeno.frontend.comparison3;

import com.welneria.framework.selection.Keyed;

/**
 * The type of memory that is analyzed.
 */
public enum MemoryType2 implements Keyed {
	
	HEAP("Heap", "heap"),
	
	NONHEAP("Non-Heap", "nonheap");
	
	public static MemoryType2 fromKey(String key) {
		if (key == null) {
			return HEAP;
		}
		
		for (MemoryType2 memoryType : values()) {
			if (memoryType.getKey().equals(key)) {
				return memoryType;
			}
		}
		// A key that matches neither constant gives null.
		return null;
	}
	
	private String label;
	private String key;
	
	private MemoryType2(String label, String key) {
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

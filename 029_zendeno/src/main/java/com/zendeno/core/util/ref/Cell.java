package com.zendeno.core.util.ref;

/**
 * A mutable holder of one value, for state a callback or visitor changes; empty (null) until set.
 */
public class Cell<T> {
	private T value;

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}
}

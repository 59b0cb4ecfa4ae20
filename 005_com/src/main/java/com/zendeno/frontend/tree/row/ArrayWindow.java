/*
 * Read-only list view over a contiguous slice of a shared array. It starts at offset, covers
 * length items, and can grow by one item at a time.
 */
package com.zendeno.frontend.tree.row;

import java.util.AbstractList;

public class ArrayWindow<T> extends AbstractList<T> {

	private T[] items;
	private int offset;
	private int length;

	public ArrayWindow(T[] items, int offset, int length) {
		this.items = items;
		this.offset = offset;
		this.length = length;
	}

	@Override
	public T get(int index) {
		if (index >= length) {
			throw new IndexOutOfBoundsException(index + " >= " + length);
		}
		return items[offset + index];
	}

	@Override
	public int size() {
		return length;
	}

	public void extend() {
		++length;
	}

	public T getNextItem() {
		// This peeks at the element just past the window, and extend then takes it in. For
		// example, offset 3 and length 2 peek at index 5. Past the array's end it throws instead.
		int nextIndex = offset + length;
		if (nextIndex >= items.length) {
			throw new IndexOutOfBoundsException(nextIndex + " >= " + items.length);
		}
		return items[nextIndex];
	}

}

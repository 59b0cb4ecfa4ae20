package com.zendeno.core.data2.hashtable;

/**
 * Base of the open-addressing tables of the heap dump reader. Keys and values are stored with the
 * given width in bytes, 4 or 8; each slot holds its key and slotOverhead bytes of columns.
 */
abstract class TableBase {

	protected final int keyWidth;

	protected final int valueWidth;

	protected TableBase(int keyWidth, int valueWidth, int slotOverhead) {
		this.keyWidth = keyWidth;
		this.valueWidth = valueWidth;
	}
}

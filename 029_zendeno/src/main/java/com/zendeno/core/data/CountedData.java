package com.zendeno.core.data;

/**
 * Data that carries the number of items it was built from.
 */
public interface CountedData {

	int getCount();
}

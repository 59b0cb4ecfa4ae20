package com.zendeno.api.agent.heap;

import java.nio.ByteBuffer;

/**
 * API interface for Java primitive arrays
 * 
 *
 */
public interface PrimitiveArray extends HeapObject {

	/** 
	 * Returns the binary data of this array.
	 * 
	 * @return the binary data of this array
	 */
	ByteBuffer readData();
}

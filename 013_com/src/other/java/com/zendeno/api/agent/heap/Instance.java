package com.zendeno.api.agent.heap;

/**
 * API interface for Instances  in Java
 * 
 *
 */
public interface Instance extends HeapObject {

	/** 
	 * Returns the value of the field of this instance, identified by its name.
	 * 
	 * @param fieldName the name of the field
	 * @return the value of the field (may be <code>null</code>)
	 */
	Object fieldValue(String fieldName);

	/** 
	 * Returns the value of the field of this Instance, identified by its index in the {@link ClassDescriptor}.
	 * 
	 * @param staticFieldIndex the index of the field
	 * @return the value of the field (may be <code>null</code>)
	 */
	Object fieldValue(int staticFieldIndex);
}

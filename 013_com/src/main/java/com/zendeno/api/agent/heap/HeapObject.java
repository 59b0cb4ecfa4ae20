package com.zendeno.api.agent.heap;

import java.util.Collection;

/**
 * API interface for a Java HeapObject
 * 
 *
 */
public interface HeapObject {


	/** 
	 * Returns the id of this object
	 * 
	 * @return the id of this object
	 */
	long id();

	/** 
	 * Returns the size of the Object in bytes.
	 * 
	 * @return the size of the Object in bytes.
	 */
	long size();

	/** 
	 * Returns the ClassDescriptor of this object
	 * 
	 * @return the ClassDescriptor of this object
	 */
	ClassDescriptor classDescriptor();

	/** 
	 * Returns the HeapObjects referenced by this HeapObject
	 * 
	 * @return the HeapObjects referenced by this HeapObject
	 */
	Collection<HeapObject> referencedObjects();

	/** 
	 * Returns the HeapObjects referencing this HeapObject. So the inverse of referencedObjects.
	 * 
	 * @return the HeapObjects referencing this HeapObject. So the inverse of referencedObjects.
	 */
	Collection<HeapObject> referencingObjects();

}

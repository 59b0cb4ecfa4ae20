package com.zendeno.api.agent.heap;

/**
 * API interface for ClassObjects in Java
 * 
 *
 */
public interface ClassObject extends HeapObject {

  /** 
   * Returns the corresponding {@link ClassDescriptor} for this ClassObject
   * 
   * @return the corresponding {@link ClassDescriptor} for this ClassObject
   */
  ClassDescriptor representedClass();

  /** 
   * Returns the value of the static field of this ClassObject, identified by its name.
   * 
   * @param staticFieldName the name of the static field
   * @return the value of the static field, may be <code>null</code>
   */
  Object staticFieldValue(String staticFieldName);

  /** 
   * Returns the value of the static field of this ClassObject, identified by its index in the {@link ClassDescriptor}.
   * 
   * @param staticFieldIndex the index of the static field
   * @return the value of the static field, may be <code>null</code>
   */
  Object staticFieldValue(int staticFieldIndex);
}

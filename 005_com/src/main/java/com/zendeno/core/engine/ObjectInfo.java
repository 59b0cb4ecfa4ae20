package com.zendeno.core.engine;

import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.HeapObjectType;

/**
 * Type, class and size data of a heap object.
 */
public interface ObjectInfo {
    /**
     * Retrieves the type of this object.
     */
    HeapObjectType getType();
    
    /**
     * Retrieves the class info of this object.
     */
    ClassInfo getObject();
    
    
    /**
     * Retrieves the allocation time.
     */
    int getAllocationTime();
    
    /**
     * Retrieves the shallow size of the object.
     */
    long getShallowSize();
    
    /**
     * Retrieves the retained size of this item.
     */
    long getRetainedSize();
    
    /**
     * Retrieves the reference count.
     */
    int getReferenceCount();
    
    /**
     * Checks if this object is a root.
     */
    boolean isRoot();
}

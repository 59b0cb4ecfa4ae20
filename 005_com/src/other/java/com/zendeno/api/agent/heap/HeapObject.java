package com.zendeno.api.agent.heap;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Base type for Instance, ClassObject and PrimitiveArray; references are navigable both ways.
 */
public interface HeapObject {
    long id();

    /**
     * Returns the size of this object.
     */
    long size();

    @NotNull
    ClassDescriptor classDescriptor();

    /**
     * Returns all objects that this object references.
     */
    @NotNull
    Collection<HeapObject> referencedObjects();

    /**
     * Returns all objects that reference this object.
     */
    @NotNull
    Collection<HeapObject> referencingObjects();
}

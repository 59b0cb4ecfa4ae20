/*
 * Describes one class in a heap: its id and names, which kind of heap object it is, a nullable
 * superclass link, and lists of field names.
 */
package com.zendeno.api.agent.heap;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Contains the metadata for a class.
 */
public interface ClassDescriptor {
    long id();

    @NotNull
    String displayName();

    @NotNull
    String descriptor();

    boolean isObjectArray();

    boolean isPrimitiveArray();

    boolean isString();

    boolean isClassObject();

    boolean isInstance();

    @Nullable
    ClassDescriptor superClass();

    @NotNull
    List<String> declaredInstanceFields();

    /**
     * Positions in this list are the indices that Instance.fieldValue(int) accepts.
     */
    @NotNull
    List<String> allInstanceFields();

    @NotNull
    List<String> staticFields();
}

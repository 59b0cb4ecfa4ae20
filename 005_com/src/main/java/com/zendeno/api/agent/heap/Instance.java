package com.zendeno.api.agent.heap;

import org.jetbrains.annotations.Nullable;

/**
 * Field indexes follow classDescriptor().allInstanceFields(), not declaredInstanceFields().
 */
public interface Instance extends HeapObject {
    /**
     * Reads the value of one instance field.
     *
     * @param idx the index into {@link ClassDescriptor#allInstanceFields()}.
     * @return The value of the field, or {@code null}.
     */
    @Nullable
    Object fieldValue(int idx);

    /**
     * Reads the value of one instance field.
     *
     * @param name the name of this field as it appears in {@link ClassDescriptor#allInstanceFields()}.
     * @return The value of the field, or {@code null}.
     */
    @Nullable
    Object fieldValue(String name);
}

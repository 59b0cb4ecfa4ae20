/*
 * Heap object for a class: gives its ClassDescriptor and reads static field values by index or
 * name, either possibly null.
 */
package com.zendeno.api.agent.heap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ClassObject extends HeapObject {
    @NotNull
    ClassDescriptor representedClass();

    @Nullable
    Object staticFieldValue(int idx);

    @Nullable
    Object staticFieldValue(String name);
}

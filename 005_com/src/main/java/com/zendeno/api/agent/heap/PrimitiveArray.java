package com.zendeno.api.agent.heap;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.Nullable;

/**
 * readData can return null, so callers must check before reading.
 */
public interface PrimitiveArray extends HeapObject {
    /**
     * Reads the array's contents as a byte buffer.
     */
    @Nullable
    ByteBuffer readData();
}

/*
 * Appends boolean flags to a ByteBitArray as byte 1 or 0 and reads back the last one; isEmpty
 * means no flag is set, not that none was appended.
 */
package com.zendeno.core.buffers;

import com.zendeno.agent.util.collections.bits.ByteBitArray;

public class FlagBuffer extends ByteBitArray {
    private static final byte TRUE_VALUE = 1;
    private static final byte FALSE_VALUE = 0;

    public void setFlag(boolean flag) {
        addBit(flag ? TRUE_VALUE : FALSE_VALUE);
    }

    public boolean isLastSet() {
        return get(size() - 1) == TRUE_VALUE;
    }

    public boolean isLastSetRaw() {
        return getRaw(size() - 1) == TRUE_VALUE;
    }

    public boolean isEmpty() {
        return !hasSetBits();
    }
}

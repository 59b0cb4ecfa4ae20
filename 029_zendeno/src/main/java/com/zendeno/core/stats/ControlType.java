package com.zendeno.core.stats;

import java.io.DataOutput;
import java.io.IOException;

/**
 * What a probe tracker tracks.
 */
public enum ControlType {
    CONTROL_OBJECTS;

    /**
     * Written by ordinal, so the order of the constants must not change.
     */
    public void write(DataOutput out) throws IOException {
        out.writeInt(ordinal());
    }
}

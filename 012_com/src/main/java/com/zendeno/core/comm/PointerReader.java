package com.zendeno.core.comm;

import java.io.DataInput;
import java.io.IOException;

/**
 * Adds reading a pointer whose byte width is set by the implementation; the counterpart of
 * {@link DataWriter}.
 */
public interface PointerReader extends DataInput {
    long readPointer() throws IOException;
}

/*
 * Adds pointer-sized value writing to the standard DataOutput methods.
 */
package com.zendeno.core.comm;

import java.io.DataOutput;
import java.io.IOException;

public interface DataWriter extends DataOutput {
    void writePointer(long pointer) throws IOException;
}

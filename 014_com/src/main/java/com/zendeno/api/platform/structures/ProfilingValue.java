package com.zendeno.api.platform.structures;

import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.descriptors.Descriptor;

/**
 * A profiling value of the platform API, such as a hotspot or a call tree node: its measured value
 * and the source line it belongs to.
 */
public interface ProfilingValue extends Comparable {
    Descriptor getDescriptor(Connection connection);

    long getValue();

    int getCount();

    short getLineNumber();
}

package com.zendeno.api.platform.structures;

/**
 * A profiling value of the platform API, such as a hotspot or a call tree node: its measured value
 * and the source line it belongs to.
 */
public interface ProfilingValue {
    long getValue();

    short getLineNumber();
}

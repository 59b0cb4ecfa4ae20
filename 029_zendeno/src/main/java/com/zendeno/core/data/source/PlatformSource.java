package com.zendeno.core.data.source;

/**
 * A data source that knows the virtual threads of the profiled platform.
 */
public interface PlatformSource {

    long getVirtualThreads();
}

package com.zendeno.api.platform.structures;

import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.descriptors.Descriptor;

/**
 * One entry per object type from getTotalHeapUsage. Resolving the descriptor requires the
 * connection the value came from.
 */
public interface HeapValue {
    /**
     * Get descriptor of this value's class.
     *
     * @see #getShallowSize()
     */
    Descriptor getDescriptor(Connection connection);

    /**
     * Returns the number of instances of a specific class.
     *
     * @see #getShallowSize()
     */
    long getInstanceCount();

    /**
     * Returns the shallow size of all objects of a certain type.
     *
     * @see #getInstanceCount()
     */
    long getShallowSize();
}

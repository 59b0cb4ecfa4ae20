package com.zendeno.core.connection;

import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.core.model.HeapObjectType;

/**
 * A connection that can describe the class or array type of heap items (ClassOrArrayKey.getDescriptor).
 * Twin: 014 src/other core.connection.AgentConnection.getDescriptor(ArrayType2, long).
 */
public interface ProfilerConnection extends Connection {

    /**
     * The descriptor of the class with the given id for instances and object arrays, or of the
     * array type for primitive arrays.
     */
    Descriptor getDescriptorOfType(HeapObjectType type, long classId);
}

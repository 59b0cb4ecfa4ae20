package com.zendeno.core.comm.connection;

import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.core.data.TypeTag;

/**
 * A connection that resolves the descriptor ids found in the received trees to their descriptors.
 */
public interface ServerConnection {

    Descriptor getDescriptorById(Long id);

    /**
     * The descriptor of a heap entry of the given kind; for class instances the id is the class id.
     */
    Descriptor describe(TypeTag kind, Long id);

    /**
     * The descriptor of the class with the given class id.
     */
    Descriptor lookupDescriptor(Integer classId);

    Descriptor stringDescriptor(int stringId);
}

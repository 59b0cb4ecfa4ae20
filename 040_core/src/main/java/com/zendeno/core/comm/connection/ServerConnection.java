package com.zendeno.core.comm.connection;

import com.zendeno.api.platform.descriptors.Descriptor;

/**
 * A connection that resolves the descriptor ids found in the received trees to their descriptors.
 */
public interface ServerConnection {

    Descriptor getDescriptorById(Long id);
}

package com.zendeno.core.comm;

/**
 * A connection to a profiled JVM or a snapshot, as the responses and probe descriptors refer to it.
 * No member is called through this type; the implementations (such as
 * com.zendeno.core.comm.internal.AbstractConnection) carry the API.
 */
public interface Connection {
}

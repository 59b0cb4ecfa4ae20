package com.zendeno.core.comm.event;

/**
 * An event that carries the data received for a request.
 */
public interface Event {
    Object getData();
}

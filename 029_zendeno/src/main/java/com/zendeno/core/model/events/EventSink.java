package com.zendeno.core.model.events;

import com.zendeno.core.comm.event.ConnectionListener;

/**
 * Receives the events of an analysis connection, and of single commands queued on it.
 */
public interface EventSink extends ConnectionListener {
}

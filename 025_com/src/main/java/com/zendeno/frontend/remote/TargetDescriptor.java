package com.zendeno.frontend.remote;

/**
 * Describes where an attach session connects to; the session context creates the connection
 * handler for it.
 */
public interface TargetDescriptor {
}

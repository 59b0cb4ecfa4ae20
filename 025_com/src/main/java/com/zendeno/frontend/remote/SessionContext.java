package com.zendeno.frontend.remote;

/**
 * Where an attach session runs: creates the connection handler for the session's target.
 */
public interface SessionContext {

    ConnectionHandler<?> createHandler(TargetDescriptor target);
}

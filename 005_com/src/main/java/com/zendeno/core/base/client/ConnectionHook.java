package com.zendeno.core.base.client;

/**
 * Lets the caller of SessionFactory.connectRemote take part in setting up a remote connection;
 * the connection asks nothing of it yet.
 */
public interface ConnectionHook {
}

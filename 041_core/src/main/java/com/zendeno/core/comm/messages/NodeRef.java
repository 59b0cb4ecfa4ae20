package com.zendeno.core.comm.messages;

/**
 * A node of a tree held by the agent, known to the requests by its int id.
 */
public interface NodeRef {

    int getId();
}

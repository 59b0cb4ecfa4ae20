package com.zendeno.agent.util;

/**
 * A constant with a numeric id, as written to and read from the agent's data format.
 */
public interface Identified {

    int getId();
}

package com.zendeno.core.heap;

import com.zendeno.agent.io.AgentDataOutput;

import java.io.IOException;

/**
 * One item of a heap walker selection that is sent with a filter list; each item writes itself
 * in the form of the session version.
 */
public interface QueryItem {

    void write(AgentDataOutput out, int sessionVersion) throws IOException;
}

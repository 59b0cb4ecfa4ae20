package com.zendeno.core.calltree;

import com.zendeno.agent.comm.AgentChannel;
import com.zendeno.core.config.CommandType;
import com.zendeno.core.comm.response.Response;

/**
 * Fetches profiling data.
 */
public interface DataProvider
{
    <P extends Response> P getProfilingData(long threadId, CommandType cmdType, AgentChannel agentChannel, Class<P> responseClass);
}

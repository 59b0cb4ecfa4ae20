package com.zendeno.core.probedata;

import com.zendeno.agent.io.AgentDataInput;

import java.io.IOException;

/**
 * Base of the probe data read from the agent's stream. Each kind tells whether its values are
 * aggregated and timed; only record sets are recorded.
 */
public abstract class ProbeData
{
    public abstract void readFrom(AgentDataInput in, int version) throws IOException;

    public abstract boolean isAggregated();

    public abstract boolean isTimed();

    public boolean isRecorded()
    {
        return false;
    }
}

/*
 * Control object event that stores the throughput value the base class discards, so write sends it
 * and readFrom keeps it.
 */
package com.zendeno.agent.probe.event;

public class ThroughputEvent extends ControlObjectEvent
{
    private int throughput;

    ThroughputEvent( int type )
    {
        super( type );
    }

    @Override
    public int getThroughput()
    {
        return throughput;
    }

    @Override
    public BaseProbeEvent setThroughput( int throughput )
    {
        this.throughput = throughput;
        return this;
    }
}

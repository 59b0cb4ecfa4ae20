/*
 * Control object event that stores the secondary events array, which the base class ignores. The
 * setter keeps the given array reference and returns this so calls can chain.
 */
package com.zendeno.agent.probe.event;

public class MultiSecondaryEvent extends ControlObjectEvent
{
    private SecondaryEvent[] secondaryEvents;

    public MultiSecondaryEvent( int type )
    {
        super( type );
    }

    @Override
    public SecondaryEvent[] getSecondaryEvents()
    {
        return secondaryEvents;
    }

    @Override
    public BaseProbeEvent setSecondaryEvents( SecondaryEvent[] secondaryEvents )
    {
        this.secondaryEvents = secondaryEvents;
        return this;
    }

}

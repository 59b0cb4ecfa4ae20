/*
 * Control object event that stores the additional data array the base class discards, so readFrom
 * and write carry real values for this kind.
 */
package com.zendeno.agent.probe.event;

import com.zendeno.api.agent.probe.ProbeEvent;

public class AdditionalDataEvent extends ControlObjectEvent
{
    private Object[] additionalData;

    AdditionalDataEvent( int type )
    {
        super( type );
    }

    @Override
    public ProbeEvent additionalData( Object[] data )
    {
        additionalData = data;
        return this;
    }


    @Override
    public Object[] getAdditionalData()
    {
        return additionalData;
    }
}

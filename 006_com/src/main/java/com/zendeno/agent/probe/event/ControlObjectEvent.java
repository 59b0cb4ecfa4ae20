/*
 * Holds the control object id, which BaseProbeEvent itself ignores; BaseProbeEvent's create
 * factory builds this type directly and extends it.
 */
package com.zendeno.agent.probe.event;

public class ControlObjectEvent extends BaseProbeEvent
{
    private int controlObjectId;

    ControlObjectEvent( int type )
    {
        super( type );
    }

    public int getControlObjectId()
    {
        return controlObjectId;
    }

    @Override
    public void setControlObjectId( int id )
    {
        this.controlObjectId = id;
    }

}

/*
 * Timing for one thread's collection operation. start fills the start time and keeps the entities
 * that will share it, and while it is active recordPayload adds payloads and events to two lists.
 * depth counts nested closeCollection calls, and finishOperation divides the time once depth
 * returns to zero.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.event.SecondaryEvent;
import com.zendeno.agent.probe.intercept.InterceptorContextImpl;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.SecondaryPayloadInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class ProbeTiming extends BasePayloadInfo
{
    Collection entities;
    private List secondaryPayloads;
    private List telemetry;
    boolean active;
    boolean ownsScope;
    int depth;

    ProbeTiming()
    {
        super(null);
        secondaryPayloads = new ArrayList();
        telemetry = new ArrayList();
        active = false;
        ownsScope = false;
        depth = 0;
    }

    @Override
    public int getType()
    {
        return -14;
    }

    public void start(InterceptorContextImpl contextImpl, Collection entities, boolean ownsScope)
    {
        // Clears the last operation's lists before taking the new start time; a nested
        // closeCollection raises depth instead of calling this again.
        this.ownsScope = ownsScope;
        secondaryPayloads.clear();
        telemetry.clear();
        this.entities = entities;
        ProbeHandler.fillTiming(contextImpl, this);
        active = true;
        depth = 1;
    }

    public void setActive(boolean value, boolean saveFirstPayloads)
    {
        // ownsScope takes the second argument whatever the first is; deactivating also drops
        // entities and depth so the next closeCollection starts fresh.
        active = value;
        ownsScope = saveFirstPayloads;
        if(!value)
        {
            secondaryPayloads.clear();
            telemetry.clear();
            entities = null;
            depth = 0;
        }
    }

    public void addSecondaryPayload(SecondaryPayloadInfo payload)
    {
        secondaryPayloads.add(payload);
    }

    @Override
    public Collection getSecondaryPayloads()
    {
        return secondaryPayloads;
    }

    public List getTelemetry()
    {
        return telemetry;
    }

    public void addTelemetry(SecondaryEvent aEvent)
    {
        telemetry.add(aEvent);
    }
}

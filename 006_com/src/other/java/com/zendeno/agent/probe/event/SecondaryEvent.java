/*
 * Nested event carried in a parent's secondary array, built either from payload info or from the
 * stream. It stores the payload type in the startTime field, so getStartTime reports 0, while
 * compareTo, which reads the field directly, orders secondaries by payload type.
 */
package com.zendeno.agent.probe.event;

import com.zendeno.agent.probe.ObjectLookup;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.EventFormat;
import com.zendeno.agent.util.data.DataContext;

import java.io.DataInput;
import java.io.IOException;

public class SecondaryEvent extends BaseProbeEvent
{
    public SecondaryEvent( int type, BasePayloadInfo payloadInfo )
    {
        super( type );
        // the start time slot carries the payload type for secondary events
        this.startTime = payloadInfo.getType();
        this.callTreeId = payloadInfo.getCallTreeId();
        this.threadId = payloadInfo.getThreadManagerId();
        this.duration = payloadInfo.getTime( 4 );
        this.descriptor = payloadInfo.getDescriptor();
    }

    /**
     * Reads its own type byte because the parent's readFrom calls this constructor directly,
     * before the shared body layout.
     */
    public SecondaryEvent( DataInput dataInput, DataContext dataContext, ObjectLookup lookup, EventFormat format, int jpVersion ) throws IOException
    {
        this.type = dataInput.readByte();
        readFrom( dataInput, dataContext, lookup, format, jpVersion );
    }

    public int getPayloadType()
    {
        return (int) startTime;
    }

    @Override
    public long getStartTime()
    {
        return 0;
    }

    /**
     * Always 0, so write sends id 0 for secondaries, and the base no-op setter drops the id read
     * back.
     */
    public int getControlObjectId()
    {
        return 0;
    }

    @Override
    public String toString()
    {
        return "SecondaryEvent{" +
            "payloadType=" + getPayloadType() +
            ", type=" + type +
            ", descriptor=" + descriptor +
            ", callTreeId=" + callTreeId +
            ", threadId=" + threadId +
            ", duration=" + duration +
            '}';
    }
}

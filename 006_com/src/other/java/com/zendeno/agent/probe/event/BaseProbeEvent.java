/*
 * Base of the probe events, with a binary wire format. write emits the type, descriptor id,
 * control object id, call tree id, thread id, start time, duration, throughput, additional data
 * and secondary events. read and readFrom parse them back in the same order. Throughput,
 * additional data and secondary events are no-op hooks here that subclasses override, and create
 * picks the subclass from the event kind and flags.
 */
package com.zendeno.agent.probe.event;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.probe.ObjectLookup;
import com.zendeno.agent.probe.intercept.InterceptorContextImpl;
import com.zendeno.agent.probe.structures.EventFormat;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.PayloadField;
import com.zendeno.agent.util.data.DataContext;
import com.zendeno.api.agent.probe.DataType;
import com.zendeno.api.agent.probe.ProbeEvent;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public abstract class BaseProbeEvent implements ProbeEvent, Comparable
{
    public static final int TYPE_EVENT = 0;
    public static final int TYPE_TIMING = 1;
    public static final int TYPE_TIMING_STOP = 2;
    public static final int TYPE_DURATION = 3;

    public static final int TYPE_SECONDARY = 10;


    /**
     * write emits this as a single byte, so only its low 8 bits reach the stream.
     */
    protected int type = 0;

    /**
     * Only ProbeDescriptor instances get a real id on write; any other value, or null, is written
     * as id 0.
     */
    protected Object descriptor;
    /**
     * The sign carries the deferred flag: a negative value marks the event deferred.
     * Integer.MAX_VALUE marks a sentinel.
     */
    protected int callTreeId;
    protected long threadId;
    protected long startTime;
    protected long duration;

    protected BaseProbeEvent()
    {
    }

    protected BaseProbeEvent( int type )
    {
        this.type = type;
    }

    /**
     * Stores whatever the context's probe base resolves for the name, and returns this for
     * chaining.
     */
    public BaseProbeEvent setDescriptor( InterceptorContextImpl ctx, String descriptor )
    {
        this.descriptor = ctx.getProbeBase().lookupDescriptor( descriptor );
        return this;
    }

    public Object getDescriptor()
    {
        return descriptor;
    }

    /**
     * A stored -7 reads back as 7 with isDeferred true, while write still sends the raw -7, so the
     * flag survives a round trip.
     */
    public int getCallTreeId()
    {
        return callTreeId < 0 ? -callTreeId : callTreeId;
    }

    public boolean isDeferred()
    {
        return callTreeId < 0;
    }

    public void setCallTreeId( int cctId )
    {
        callTreeId = cctId;
    }

    public long getThreadId()
    {
        return threadId;
    }

    public void setThreadId( long threadId )
    {
        this.threadId = threadId;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public void setStartTime( long startTime )
    {
        this.startTime = startTime;
    }

    public long getDuration()
    {
        return duration;
    }

    public void setDuration( long duration )
    {
        this.duration = duration;
    }

    /**
     * Defaults for optional features: the getters return null or 0 and the setters discard their
     * argument. As a result, write sends zero throughput, no additional values and a zero
     * secondary count unless a subclass overrides them.
     */
    public Object[] getAdditionalData()
    {
        return null;
    }

    public ProbeEvent additionalData( Object[] data )
    {
        return this;
    }

    public int getThroughput()
    {
        return 0;
    }

    public BaseProbeEvent setThroughput( int throughput )
    {
        return this;
    }

    public int getType()
    {
        return type;
    }

    /**
     * Because this is a no-op, readFrom consumes the id but drops it for classes without an id
     * field.
     */
    public void setControlObjectId( int id )
    {
    }

    public SecondaryEvent[] getSecondaryEvents()
    {
        return null;
    }

    public BaseProbeEvent setSecondaryEvents( SecondaryEvent[] secondaryEvents )
    {
        return this;
    }

    /**
     * Parses the body after the type byte, in the order write emits it; the caller must already
     * have consumed the type byte.
     */
    protected void readFrom( DataInput dataInput, DataContext dataContext, ObjectLookup lookup, EventFormat format, int jpVersion ) throws IOException
    {
        descriptor = lookup.getObject( dataInput.readInt() );
        setControlObjectId( dataInput.readInt() );
        callTreeId = dataInput.readInt();
        byte timestampSize = dataInput.readByte();
        if ( timestampSize == 4 )
        {
            threadId = dataInput.readInt();
        }
        else if ( timestampSize == 8 )
        {
            threadId = dataInput.readLong();
        }

        // Without a data context, the raw thread id from the stream is kept.
        if ( dataContext != null )
        {
            threadId = dataContext.mapThreadId( threadId );
        }

        startTime = dataInput.readLong();
        duration = dataInput.readLong();
        setThroughput( dataInput.readInt() );

        additionalData( readAdditionalData( dataInput, format.getAdditionalDataCount() ) );

        // Secondary events are read only from version 32 on, although write always emits the
        // count. A version 31 reader stops after the additional data.
        if ( jpVersion >= 32 )
        {
            int secondariesCount = dataInput.readInt();
            if ( secondariesCount > 0 )
            {
                // Each secondary reads its own type byte and the same body layout recursively; a
                // count of 0 or less leaves secondaries unset.
                SecondaryEvent[] events = new SecondaryEvent[secondariesCount];
                for ( int i = 0; i < events.length; i++ )
                {
                    events[i] = new SecondaryEvent( dataInput, dataContext, lookup, format, jpVersion );
                }
                setSecondaryEvents( events );
            }
        }
    }

    /**
     * hasThroughput is always false here, so the result is MultiSecondaryEvent,
     * ControlObjectEvent, ThroughputEvent or AdditionalDataEvent, depending on the format's kind
     * and secondary flag.
     */
    public static BaseProbeEvent read( DataInput dataInput, DataContext dataContext, ObjectLookup lookup, EventFormat format, int jpVersion ) throws IOException
    {
        byte type = dataInput.readByte();
        BaseProbeEvent probeEvent = create( type, format.hasSecondaryEvents(), format.getKind(), false );

        probeEvent.readFrom( dataInput, dataContext, lookup, format, jpVersion );

        return probeEvent;
    }

    /**
     * Only DURATION allows secondary events. THROUGHPUT and ADDITIONAL_DATA with secondaries throw
     * IllegalArgumentException, as does any other kind, including null.
     */
    public static BaseProbeEvent create( int type, boolean hasSecondaryEvents, EventKind kind, boolean hasThroughput )
    {
        if ( kind == EventKind.DURATION )
        {
            if ( hasSecondaryEvents )
            {
                return hasThroughput ? new SecondaryDataTimingEvent( type ) : new MultiSecondaryEvent( type );
            }
            else
            {
                return hasThroughput ? new ControlObjectTimingEvent( type ) : new ControlObjectEvent( type );
            }
        }
        else if ( kind == EventKind.THROUGHPUT )
        {
            if ( hasSecondaryEvents )
            {
                throw new IllegalArgumentException( "only duration events with secondary data" );
            }
            else
            {
                return hasThroughput ? new ThroughputWithDataEvent( type ) : new ThroughputEvent( type );
            }
        }
        else if ( kind == EventKind.ADDITIONAL_DATA )
        {
            if ( hasSecondaryEvents )
            {
                throw new IllegalArgumentException( "only duration events with secondary data" );
            }
            else
            {
                return hasThroughput ? new ExtendedAdditionalDataEvent( type ) : new AdditionalDataEvent( type );
            }
        }
        else
        {
            throw new IllegalArgumentException( "unknown type " + kind );
        }
    }

    public ProbeDescriptor getDescriptorData()
    {
        return descriptor instanceof ProbeDescriptor ? (ProbeDescriptor) descriptor : null;
    }

    /**
     * Writes the type byte that read or the SecondaryEvent constructor consumes, then the body
     * readFrom expects. Descriptors not yet marked transmitted go into the given set, and
     * secondaries are written recursively with the same arguments.
     */
    public void write( DataOutput dataOutput, byte[] buf, MetaDataImpl xmlEncoding, Set descriptors ) throws IOException
    {
        dataOutput.writeByte( type );

        ProbeDescriptor descriptorData = getDescriptorData();
        dataOutput.writeInt( ( descriptorData == null ? 0 : descriptorData.getId() ) );

        if ( descriptors != null && descriptorData != null && !descriptorData.isTransmitted() )
        {
            descriptors.add( descriptorData );
        }

        dataOutput.writeInt( getControlObjectId() );

        dataOutput.writeInt( callTreeId );

        // With a buffer, the value returned by getSnapshotId is used as a length: one length byte,
        // then that many bytes of buf. Without a buffer, the length byte is 8 and the full long
        // follows.
        if ( buf != null )
        {
            int buffered = ProbeHandler.getSnapshotId( buf, threadId );
            dataOutput.write( buffered );
            dataOutput.write( buf, 0, buffered );
        }
        else
        {
            dataOutput.write( 8 );
            dataOutput.writeLong( threadId );
        }
        dataOutput.writeLong( startTime );
        dataOutput.writeLong( duration );
        dataOutput.writeInt( getThroughput() );
        writeAdditionalData( dataOutput, ( xmlEncoding == null ? null : xmlEncoding.getAdditionalData() ), getAdditionalData() );

        // A null array goes out as count 0, which readFrom treats the same as no secondaries.
        SecondaryEvent[] secondaryEvents = getSecondaryEvents();
        if ( secondaryEvents == null )
        {
            dataOutput.writeInt( 0 );
        }
        else
        {
            dataOutput.writeInt( secondaryEvents.length );
            for ( SecondaryEvent secondaryEvent : secondaryEvents )
            {
                secondaryEvent.write( dataOutput, buf, xmlEncoding, descriptors );
            }
        }
    }

    /**
     * Writes one tagged entry per spec, using values[j], or null when the array is shorter, then a
     * 0 terminator. A null or a value whose class does not match the spec's type is written as tag
     * 1 with no payload, which keeps positions aligned. With null specs or values, only the
     * terminator is written.
     */
    public static void writeAdditionalData( DataOutput out, List specs, Object[] values ) throws IOException
    {
        if ( specs != null && values != null )
        {
            for ( int j = 0; j < specs.size(); j++ )
            {
                PayloadField spec = (PayloadField) specs.get( j );
                DataType dataType = spec.getDataType();
                Object data = null;
                if ( values.length > j )
                {
                    data = values[j];
                }

                if ( ( ( dataType == DataType.OBJECT || dataType == DataType.STRING || dataType == DataType.INTERNED_STRING ) && ( data != null ) ) )
                {
                    out.writeByte( PayloadField.getDiscriminator( dataType ) );
                    String str;
                    try
                    {
                        str = data.toString();
                    }
                    catch ( Throwable t )
                    {
                        str = "[exception in toString()]";
                    }
                    // A 10000-char cap keeps the encoded string at most 30000 bytes, within
                    // writeUTF's 65535-byte limit.
                    if ( str != null && str.length() > 10000 )
                    {
                        str = str.substring( 0, 10000 );
                    }
                    if ( str != null )
                    {
                        out.writeUTF( str );
                    }
                }
                else if ( dataType == DataType.BOOLEAN && data instanceof Boolean )
                {
                    out.writeByte( PayloadField.getDiscriminator( dataType ) );
                    out.writeBoolean( (boolean) (Boolean) data );
                }
                else if ( dataType == DataType.INT && data instanceof Integer )
                {
                    out.writeByte( PayloadField.getDiscriminator( dataType ) );
                    out.writeInt( (int) (Integer) data );
                }
                else if ( dataType == DataType.LONG && data instanceof Long )
                {
                    out.writeByte( PayloadField.getDiscriminator( dataType ) );
                    out.writeLong( (long) (Long) data );
                }
                else if ( dataType == DataType.FLOAT && data instanceof Float )
                {
                    out.writeByte( PayloadField.getDiscriminator( dataType ) );
                    out.writeFloat( (float) (Float) data );
                }
                else if ( dataType == DataType.DOUBLE && data instanceof Double )
                {
                    out.writeByte( PayloadField.getDiscriminator( dataType ) );
                    out.writeDouble( (double) (Double) data );
                }
                else
                {
                    out.writeByte( 1 );
                }
            }
        }

        out.writeByte( 0 );
    }

    /**
     * Reads tags until a 0 tag. It returns null when the first tag is 0; otherwise it allocates an
     * array of the given size on the first entry. Every non-zero tag, known or not, advances the
     * position: tag 6 with int 5, then tag 1, then tag 0, gives 5 at index 0 and null at index 1.
     * More entries than size throw ArrayIndexOutOfBoundsException.
     */
    public static Object[] readAdditionalData( DataInput input, int size ) throws IOException
    {
        Object[] result = null;

        byte index = input.readByte();
        int pos = 0;
        while ( index != 0 )
        {
            if ( result == null )
            {
                result = new Object[size];
            }
            switch ( index )
            {
                case 2:
                case 3:
                    String s = input.readUTF();
                    result[pos] = s;
                    break;

                case 4:
                    s = input.readUTF();
                    result[pos] = s.intern();
                    break;

                case 6:
                    result[pos] = input.readInt();
                    break;
                case 7:
                    result[pos] = input.readLong();
                    break;
                case 8:
                    result[pos] = input.readFloat();
                    break;
                case 9:
                    result[pos] = input.readDouble();
                    break;
                default:
                    // no value was written for this entry -> leave it empty
                    break;
            }
            pos++;
            index = input.readByte();
        }

        return result;
    }

    public void setType( byte type )
    {
        this.type = type;
    }

    @Override
    public String toString()
    {
        return "BaseProbeEvent{" +
            "type=" + type +
            ", id=" + getControlObjectId() +
            ", descriptor=" + descriptor +
            ", callTreeId=" + callTreeId +
            ", threadId=" + threadId +
            ", startTime=" + startTime +
            ", duration=" + duration +
            ", throughput=" + getThroughput() +
            ", additionalData=" + Arrays.toString( getAdditionalData() ) +
            ", secondary=" + Arrays.toString( getSecondaryEvents() ) +
            '}';
    }

    /**
     * Orders by the sign of the start time difference, so 100 against 250 gives -1. A
     * non-BaseProbeEvent argument throws ClassCastException.
     */
    public int compareTo( Object o )
    {
        long timeDiff = ( startTime - ( (BaseProbeEvent) o ).startTime );
        return timeDiff > 0 ? +1 : ( timeDiff < 0 ? -1 : 0 );
    }

    /**
     * A sentinel's positive id also means it is never deferred.
     */
    public boolean isSentinel()
    {
        return callTreeId == Integer.MAX_VALUE;
    }
}

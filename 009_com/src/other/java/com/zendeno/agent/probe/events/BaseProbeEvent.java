/*
 * Base of the probe event types: it holds the fields every event shares and defines the binary
 * record, with writeEvent emitting and readFields parsing the same field order. Optional parts
 * (control object id, count, additional values, secondary events) go through hooks that are no-ops
 * here, so a subclass keeps only what it overrides; the rest is written as defaults and dropped on
 * read. read takes the leading type byte, lets create pick the concrete class from the
 * EventContext, then fills it. Secondary events are nested one level deep and pass through the
 * same code recursively.
 */
package com.zendeno.agent.probe.events;

import com.zendeno.agent.probe.Probe;
import com.zendeno.agent.probe.ProbeContext2;
import com.zendeno.agent.probe.interceptor.ProbeInterceptorContext;
import com.zendeno.agent.probe.structures.DataFieldDescriptor;
import com.zendeno.agent.probe.structures.EventContext;
import com.zendeno.agent.probe.structures.PayloadShape;
import com.zendeno.agent.probe.structures.StringIndexProvider;
import com.zendeno.agent.util.misc.support.ProbeCallback;
import com.zendeno.agent.util.misc.support.TimeConverter;
import com.zendeno.api.agent.probe.DataType;
import com.zendeno.api.agent.probe.ProbeEvent;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class BaseProbeEvent implements AdditionalDataSource, ProbeRecord {
    /**
     * The record's tag byte, written first; it is 0 when the no-argument constructor is used.
     */
    protected int type = 0;
    /**
     * Holds whatever the registry or context resolved; only a Probe descriptor is written, as its
     * id.
     */
    protected Object descriptor;
    /**
     * The sign of callTreeId is a flag of its own: getCallTreeId strips it, isCallTreeIdNegative
     * reports it, and writeEvent and isEqualTo use the raw value. Integer.MAX_VALUE marks an
     * invalid event.
     */
    protected int callTreeId;
    protected long threadId, startTime, duration;

    protected BaseProbeEvent() { }

    protected BaseProbeEvent(int type) {
        this.type = type;
    }

    @Override
    public Object getDescriptor(){
        return descriptor;
    }

    /**
     * Resolves the descriptor by method signature through the context's registry, replacing any
     * earlier descriptor, and returns this for chaining.
     */
    public BaseProbeEvent withDescriptor(ProbeInterceptorContext aContext, String aSignature) {
        this.descriptor = aContext.getDescriptorRegistry().lookup(aSignature);
        return this;
    }

    public int getCallTreeId() {
        // Example: both -42 and 42 give 42; only isCallTreeIdNegative tells them apart.
        return callTreeId < 0 ? -callTreeId : callTreeId;
    }

    @Override
    public boolean isCallTreeIdNegative() {
        return callTreeId < 0;
    }


    public void setCallTreeId(int callTreeId) {
        this.callTreeId = callTreeId;
    }

    @Override
    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }


    /**
     * These defaults report no additional values and a count of 0 and ignore writes; subclasses
     * that carry such data override both the getter and the setter.
     */
    @Override
    public Object getAdditionalValue(int index) {
        return null;
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public ProbeEvent additionalData(final int index, final Object aValue) {
        return this;
    }

    /**
     * Boxes the int and routes it through additionalData, so a subclass only needs to override
     * that one method.
     */
    public ProbeEvent addAdditionalInt(int idx, int t) {
        return additionalData(idx, t);
    }

    /**
     * Ignored here, so an event without control object storage drops the id it reads from a
     * stream.
     */
    public void setControlObjectId(int aId) {

    }

    @Override
    public SecondaryProbeEvent[] getSecondaryEvents() {
        return null;
    }

    public BaseProbeEvent setSecondaryData(SecondaryProbeEvent[] singleEvents) {
        return this;
    }

    public BaseProbeEvent setCount(int count) {
        return this;
    }

    @Override
    public int getType() {
        return type;
    }

    /**
     * The field order must match writeEvent exactly: descriptor id, control object id, call tree
     * id, thread id, start, duration, count, additional data, then secondary events.
     */
    protected void readFields(DataInput di, TimeConverter converter, ProbeContext2 aContext, EventContext anEventContext, int version) throws IOException {
        descriptor = aContext.resolveDescriptor(di.readInt());
        setControlObjectId(di.readInt());
        this.callTreeId = di.readInt();
        // From version 66 on, the thread id is a plain long, which is the form writeEvent always
        // produces.
        if (version >= 66) {
            threadId = di.readLong();
        } else {
            // older versions prefix the thread id with its size in bytes
            byte type = di.readByte();
            // A size byte other than 4 or 8 reads no id and leaves threadId as it was; the
            // converter is applied only on this older path.
            if (type == 4) // int
                threadId = di.readInt();
            else if (type == 8) // long
                threadId = di.readLong();

            if (converter != null) {
                threadId = converter.convert(threadId);
            }
        }
        startTime = di.readLong();
        duration = di.readLong();

        // The setCount and additional-data hooks consume their bytes even on types that discard
        // the values, which keeps the stream position correct.
        setCount(di.readInt());

        readAdditionalData(di);
        // Streams older than version 32 carry no secondary count. A secondary event may not hold
        // secondary events of its own, so nesting stops at one level.
        if (version >= 32) {
            int singleEventCount = di.readInt();
            if (singleEventCount > 0) {
                if (this instanceof SecondaryProbeEvent)
                    throw new IOException("secondary event with nested secondary events");
                List<SecondaryProbeEvent> singleEvents = new ArrayList<>();
                for (int i = 0; i < singleEventCount; i++)
                    singleEvents.add(new SecondaryProbeEvent(di, converter, aContext, anEventContext, version));
                setSecondaryData(singleEvents.toArray(new SecondaryProbeEvent[0]));
            }
        }
    }

    /**
     * Always builds with reentranceChecking false, so decoded events are the non-payload classes;
     * the shape, field count and secondary flag come from the EventContext, not from the stream.
     */
    public static BaseProbeEvent read(DataInput di, TimeConverter converter, ProbeContext2 aContext, EventContext anEventContext, int version) throws IOException {
        byte type = di.readByte();
        BaseProbeEvent e = create(
                type,
                anEventContext.hasSecondaryEvents(),
                anEventContext.getEventType(),
                anEventContext.getPayloadShape(),
                anEventContext.getAdditionalFieldCount(),
                false);
        e.readFields(di, converter, aContext, anEventContext, version);
        return e;
    }

    /**
     * Example: FLEXIBLE with OBJECT1 and reentranceChecking false gives SingleObjectProbeEvent,
     * while THROUGHPUT with secondary events throws. A FLEXIBLE shape other than INT3, OBJECT1 or
     * FULL falls out of the switch to the unknown-type error.
     */
    public static BaseProbeEvent create(int type, boolean hasSecondaryEvents, EventType anEventType, PayloadShape aPayloadShape, int additionalFieldCount, boolean reentranceChecking) {
        if (anEventType == EventType.DURATION_ONLY) {
            if (hasSecondaryEvents)
                return reentranceChecking ? new PayloadArrayProbeEvent(type) : new ArrayProbeEvent(type);
            return reentranceChecking ? new PayloadProbeEvent(type) : new ObjectIdProbeEvent(type);
        } else if (anEventType == EventType.THROUGHPUT) {
            if (hasSecondaryEvents)
                throw new IllegalArgumentException("only duration events with secondary data");
            return reentranceChecking ? new PayloadCountProbeEvent(type) : new CountProbeEvent(type);
        } else if (anEventType == EventType.FLEXIBLE) {
            if (hasSecondaryEvents)
                throw new IllegalArgumentException("only duration events with secondary data");
            switch (aPayloadShape) {
                case INT3:
                    return reentranceChecking ? new PayloadThreeIntProbeEvent(type) : new ThreeIntProbeEvent(type);

                case OBJECT1:
                    return reentranceChecking ? new PayloadSingleObjectProbeEvent(type) : new SingleObjectProbeEvent(type);

                case FULL:
                    return reentranceChecking ? new PayloadFullDataProbeEvent(type, additionalFieldCount) : new FullDataProbeEvent(type, additionalFieldCount);
            }
        }
        throw new IllegalArgumentException("unknown type " + anEventType);
    }


    public Probe getProbe() {
        // A descriptor of any other type yields null, and writeEvent then writes probe id 0.
        return descriptor instanceof Probe ? (Probe) descriptor : null;
    }

    @Override
    public void write(DataOutput stream, byte[] aStringIndexProviderInfo, StringIndexProvider aStringIndexProvider, ProbeCallback<Probe> callback) throws IOException {
        writeEvent(type, duration, this, stream, aStringIndexProviderInfo, aStringIndexProvider, callback);
    }

    /**
     * type and duration come from the parameters and the additional values from the given source;
     * everything else comes from this event. The callback receives every probe written, including
     * those of secondary events, which recurse through write.
     */
    public void writeEvent(int type, long duration, AdditionalDataSource additionalDataSource, DataOutput stream, byte[] aStringIndexProviderInfo, StringIndexProvider aStringIndexProvider, ProbeCallback<Probe> callback) throws IOException {
        stream.writeByte(type);
        Probe probe = getProbe();
        stream.writeInt(probe == null ? 0 : probe.getId());
        if (callback != null && probe != null)
            callback.accept(probe.getId(), probe);
        stream.writeInt(getControlObjectId());
        stream.writeInt(callTreeId);

        stream.writeLong(threadId);
        stream.writeLong(startTime);
        stream.writeLong(duration);

        stream.writeInt(getCount());

        writeAdditionalData(stream, aStringIndexProvider == null ? null : aStringIndexProvider.getDataFieldDescriptors(), additionalDataSource);
        SecondaryProbeEvent[] singleEvents = getSecondaryEvents();

        if (singleEvents == null)
            stream.writeInt(0);
        else {
            stream.writeInt(singleEvents.length);
            for (SecondaryProbeEvent e : singleEvents)
                e.write(stream, aStringIndexProviderInfo, aStringIndexProvider, callback);
        }
    }

    /**
     * Writes one tagged entry per descriptor, pairing the i-th descriptor with additional value i,
     * and ends with a 0 byte; with no descriptors or no source only the terminator is written.
     * Example: descriptors INT and STRING with values 5 and null give the INT tag plus 5, then the
     * single byte 1, then 0.
     */
    public static void writeAdditionalData(DataOutput stream, List<DataFieldDescriptor> dataFieldDescriptors, AdditionalDataSource additionalDataSource) throws IOException {
        if (dataFieldDescriptors != null && additionalDataSource != null) {
            for (int i = 0; i < dataFieldDescriptors.size(); i++) {
                DataFieldDescriptor dataFieldDescriptor = dataFieldDescriptors.get(i);
                DataType type = dataFieldDescriptor.getDataType();
                if (type == DataType.INT) {
                    stream.writeByte(type.getIntValue());
                    // getAdditionalInt yields 0 for a missing or non-Integer value, so an INT
                    // entry is always complete.
                    stream.writeInt(additionalDataSource.getAdditionalInt(i));
                } else {
                    Object value = additionalDataSource.getAdditionalValue(i);
                    // Non-string types, and string types with a null value, land here; a primitive
                    // type is written only when the boxed value matches it, and otherwise the
                    // single byte 1 marks the value as absent.
                    if ((type != DataType.OBJECT && type != DataType.STRING && type != DataType.INTERNED_STRING) || value == null) {
                        if (type == DataType.BOOLEAN && value instanceof Boolean) {
                            stream.writeByte(type.getIntValue());
                            stream.writeBoolean((Boolean) value);
                        } else if (type == DataType.LONG && value instanceof Long) {
                            stream.writeByte(type.getIntValue());
                            stream.writeLong((Long) value);
                        } else if (type == DataType.FLOAT && value instanceof Float) {
                            stream.writeByte(type.getIntValue());
                            stream.writeFloat((Float) value);
                        } else if (type == DataType.DOUBLE && value instanceof Double) {
                            stream.writeByte(type.getIntValue());
                            stream.writeDouble((Double) value);
                        } else {
                            stream.writeByte(1);
                        }
                    } else {
                        stream.writeByte(type.getIntValue());
                        String s;
                        // A failing toString is replaced by marker text, so one bad value cannot
                        // abort the whole record.
                        try {
                            s = value.toString();
                        }
                        catch ( Throwable t ) {
                            s = "[exception in toString()]";
                        }
                        Probe.writeString(stream, s);
                    }
                }
            }
        }
        stream.writeByte(0);
    }

    /**
     * Reads tagged entries until it meets a 0 tag; count is the entry's position and advances for
     * every tag, including tags with no payload such as 1, so positions stay aligned with the
     * writer's descriptor order. Tag 4 strings are interned.
     */
    public void readAdditionalData(DataInput diStream) throws IOException {
        int typeId = diStream.readByte();
        int count = 0;
        while (typeId != 0) {
            String str;
            switch (typeId) {
                case 2:
                case 3:
                    str = diStream.readUTF();
                    additionalData(count, str);
                    break;
                case 4:
                    str = diStream.readUTF();
                    additionalData(count, str.intern());
                    break;
                case 6:
                    int intVal = diStream.readInt();
                    addAdditionalInt(count, intVal);
                    break;
                case 7:
                    long longVal = diStream.readLong();
                    additionalData(count, longVal);
                    break;
                case 8:
                    float floatVal = diStream.readFloat();
                    additionalData(count, floatVal);
                    break;
                case 9:
                    double doubleVal = diStream.readDouble();
                    additionalData(count, doubleVal);
            }
            typeId = diStream.readByte();
            count++;
        }
    }


    @Override
    public String toString() {
        return "BaseProbeEvent{" +
                "type=" + type +
                ", id=" + getControlObjectId() +
                ", descriptor=" + descriptor +
                ", callTreeId=" + callTreeId +
                ", threadId=" + threadId +
                ", startTime=" + startTime +
                ", duration=" + duration +
                ", throughput=" + getCount() +
                ", secondary=" + Arrays.toString(getSecondaryEvents()) +
                '}';
    }

    @Override
    public boolean isEqualTo(ProbeRecord event) {
        if (this == event) return true;
        if (!(event instanceof BaseProbeEvent)) return false;
        BaseProbeEvent that = (BaseProbeEvent) event;
        if (type != that.type) return false;
        if (callTreeId != that.callTreeId) return false;
        if (threadId != that.threadId) return false;
        if (startTime != that.startTime) return false;
        return !(descriptor != null ? !descriptor.equals(that.descriptor)
                : that.descriptor != null);
    }

    public void setType(byte type) {
        this.type = type;
    }


    @Override
    public int hashCode() {
        int result = type;
        result = 31 * result + (descriptor != null ? descriptor.hashCode() : 0);
        result = 31 * result + callTreeId;
        result = 31 * result + (int) (threadId ^ (threadId >>> 32));
        result = 31 * result + (int) (startTime ^ (startTime >>> 32));
        result = 31 * result + (int) (duration ^ (duration >>> 32));
        return result;
    }

    @Override
    public int compareTo(Object event) {
        // The long difference is reduced to -1, 0 or 1 rather than cast to int, which could drop
        // its high bits; the argument must be a BaseProbeEvent.
        final long dt = startTime - ((BaseProbeEvent)event).startTime;
        return dt > 0?1:dt < 0?-1:0;
    }

    public boolean isInvalid() {
        return callTreeId == Integer.MAX_VALUE;
    }
}

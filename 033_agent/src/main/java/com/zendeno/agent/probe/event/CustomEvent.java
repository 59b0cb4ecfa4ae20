/*
 * Base class for the custom probe event variants. It holds the fields common to every event, and
 * its throughput, additional data, secondary event and control object hooks do nothing; subclasses
 * override the ones they can store. create chooses the subclass from the structure event type, the
 * secondary flag and changeOverTime. write and read, through readFields, share one binary layout:
 * a type byte, then ids, the thread id, times, throughput, tagged additional data and secondary
 * events.
 */
package com.zendeno.agent.probe.event;

import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.Descriptor;
import com.zendeno.agent.probe.NamedDescriptorLookup;
import com.zendeno.agent.probe.NodeRegistry;
import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.probe.structures.AdditionalData;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.util.TimeAdjuster;
import com.zendeno.api.agent.probe.DataType;
import com.zendeno.api.agent.probe.ProbeEvent;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * One of the different types of custom probe events.
 */
public abstract class CustomEvent implements ProbeEvent, Comparable {
    /**
     * Values of the type field, written as the first byte by write and read back by read.
     */
    public static final int TYPE_PLAIN = 0;
    public static final int TYPE_DURATION = 1;
    public static final int TYPE_FLAGGED = 2;
    public static final int TYPE_THROUGHPUT = 3;
    public static final int TYPE_SECONDARY = 10;

    protected int type = TYPE_PLAIN;
    protected Descriptor descriptor;
    /**
     * A negative value marks a secondary event; getAbsoluteCallTreeId strips the sign.
     */
    protected int callTreeId;
    protected long threadId;
    protected long startTime;
    protected long duration;

    protected CustomEvent() {
    }

    protected CustomEvent(int type) {
        this.type = type;
    }

    /**
     * Resolves the descriptor by name through AnnotationHandler and returns this so calls can be
     * chained.
     */
    public CustomEvent setDescriptor(String descriptorName) {
        descriptor = AnnotationHandler.getDescriptor(descriptorName);
        return this;
    }

    public Descriptor getDescriptor() {
        return descriptor;
    }

    public int getAbsoluteCallTreeId() {
        // -7 gives 7 and isSecondary is true; 0 is treated as not secondary.
        return callTreeId < 0 ? -callTreeId : callTreeId;
    }

    public boolean isSecondary() {
        return callTreeId < 0;
    }

    public void setCallTreeId(int callTreeId) {
        this.callTreeId = callTreeId;
    }

    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * This and the following hooks return null, 0 or this and discard their arguments. Setting a
     * value on a variant without storage for it has no effect.
     */
    public Object[] getAdditionalData() {
        return null;
    }

    public ProbeEvent additionalData(Object[] additionalData) {
        return this;
    }

    public int getThroughput() {
        return 0;
    }

    public CustomEvent setThroughput(int throughput) {
        return this;
    }

    public int getType() {
        return type;
    }

    public void setControlObjectId(int controlObjectId) { }

    public SecondaryEvent[] getSecondaryEvents() {
        return null;
    }

    public CustomEvent setSecondaryEvents(SecondaryEvent[] secondaryEvents) {
        return this;
    }

    /**
     * Secondary events read their descriptors as nodes; each node takes its name from the
     * descriptor of the same id.
     */
    private static NodeRegistry nodeRegistry(final NamedDescriptorLookup namedLookup) {
        return new NodeRegistry.NodeRegistryImpl() {
            public ProbeDescriptor getNode(int nodeId) {
                ProbeDescriptor node = super.getNode(nodeId);
                Descriptor descriptor = namedLookup.getDescriptor(nodeId);
                // Only fills in a missing name, so existing names are kept; an id with no
                // descriptor stays unnamed.
                if (node.getName() == null && descriptor != null)
                    node.setName(descriptor.getText());
                return node;
            }
        };
    }

    /**
     * Reads the fields in the order write emits them after the type byte, which read has already
     * consumed.
     */
    protected void readFields(DataInput in, TimeAdjuster readCollector, NamedDescriptorLookup namedLookup,
            MetaDataImpl protocolVersion, int probeApiVersion)
            throws IOException {
        descriptor = namedLookup.getDescriptor(in.readInt());
        setControlObjectId(in.readInt());

        callTreeId = in.readInt();
        byte markerByte = in.readByte();
        // The marker gives the thread id width: 4 reads an int and 8 reads a long. Any other
        // marker reads no thread id bytes and leaves threadId as it was.
        if (markerByte == 4) {
            threadId = in.readInt();
        } else if (markerByte == 8) {
            threadId = in.readLong();
        }
        if (readCollector != null)
            threadId = readCollector.adjust(threadId);
        startTime = in.readLong();
        duration = in.readLong();
        setThroughput(in.readInt());
        // The slot count comes from the metadata's additional data list, not from the stream.
        Object[] additionalData = readAdditionalData(in, protocolVersion.getAdditionalData().size());
        additionalData(additionalData);

        // The secondary block is read only for API version 32 or later; for older versions nothing
        // more is read after the additional data.
        if (probeApiVersion >= 32) {
            int numSecondary = in.readInt();
            if (numSecondary > 0) {
                SecondaryEvent[] secondaryEvents = new SecondaryEvent[numSecondary];
                NodeRegistry nodeRegistry = nodeRegistry(namedLookup);
                for (int n = 0; n < secondaryEvents.length; n++) {
                    // Each secondary event reads itself, using a registry that names nodes from
                    // descriptors; thread ids are adjusted just like the primary one.
                    secondaryEvents[n] = new SecondaryEvent(in, null, nodeRegistry, null,
                            probeApiVersion);
                    if (readCollector != null)
                        secondaryEvents[n].setThreadId(readCollector.adjust(secondaryEvents[n].getThreadId()));
                }
                setSecondaryEvents(secondaryEvents);
            }
        }
    }

    public static CustomEvent read(DataInput in, TimeAdjuster readCollector, NamedDescriptorLookup namedLookup,
            MetaDataImpl protocolVersion, int probeApiVersion)
            throws IOException {
        // create is called with changeOverTime false, so read never returns a DurationEvent
        // subclass, only an identified or throughput variant.
        int type = in.readByte();
        CustomEvent event = create(type, protocolVersion.isSecondaryPayloads(), protocolVersion.getEventType(), false);
        event.readFields(in, readCollector, namedLookup, protocolVersion, probeApiVersion);
        return event;
    }

    public static CustomEvent create(int eventType, boolean secondaryData, EventType structureEventType,
            boolean changeOverTime) {
        // DURATION_ONLY gives a secondary or plain variant, THROUGHPUT gives a throughput variant,
        // and FLEXIBLE gives a data variant. Each comes in a duration form when changeOverTime is
        // set and an identified form otherwise.
        if (structureEventType == EventType.DURATION_ONLY) {
            if (secondaryData)
                return changeOverTime ? new DurationEventWithSecondary(eventType) :
                        (CustomEvent) (new IdentifiedEventWithSecondary(eventType));
            else
                return changeOverTime ? new DurationEvent(eventType) : new IdentifiedEvent(eventType);
        } else if (structureEventType == EventType.THROUGHPUT) {
            if (secondaryData) {
                // Secondary data is accepted only with DURATION_ONLY.
                throw new IllegalArgumentException("only duration events with secondary data");
            } else
                return changeOverTime ? new ThroughputDurationEvent(eventType) :
                        (CustomEvent) (new ThroughputEvent(eventType));
        } else if (structureEventType == EventType.FLEXIBLE) {
            if (secondaryData) {
                throw new IllegalArgumentException("only duration events with secondary data");
            } else
                return changeOverTime ? new DurationEventWithData(eventType) :
                        (CustomEvent) (new IdentifiedEventWithData(eventType));
        } else {
            // A null structure type fails every comparison and also ends here.
            throw new IllegalArgumentException("unknown type " + structureEventType);
        }
    }

    public void write(DataOutput out, byte[] snapshotData, MetaDataImpl metaData, Set trackingSet) throws IOException {
        out.writeByte(type);
        // A missing descriptor is written as id 0.
        out.writeInt(descriptor == null ? 0 : descriptor.getId());
        // Gathers the descriptors whose transferred flag is not yet set; a null set turns tracking
        // off.
        if (trackingSet != null) {
            if (descriptor != null && !descriptor.isTransferred())
                trackingSet.add(descriptor);
        }
        out.writeInt(getControlObjectId());
        out.writeInt(callTreeId);
        // With snapshot data, getSnapshotId returns a length, and that length byte is followed by
        // that many bytes of snapshotData. Otherwise the marker 8 and a long are written, which is
        // the long branch in readFields.
        if (snapshotData != null) {
            int threadIdLength = AnnotationHandler.getSnapshotId(snapshotData, threadId);
            // DataOutput.write(int) writes only the low byte.
            out.write(threadIdLength);
            out.write(snapshotData, 0, threadIdLength);
        } else {
            out.write(8);
            out.writeLong(threadId);
        }
        out.writeLong(startTime);
        out.writeLong(duration);
        out.writeInt(getThroughput());

        List additionalDataTypes = metaData == null ? null : metaData.getAdditionalData();
        Object[] additionalData = getAdditionalData();
        // A null metaData yields no types, so only the end marker is written.
        writeAdditionalData(out, additionalDataTypes, additionalData);

        SecondaryEvent[] secondaryEvents = getSecondaryEvents();
        // The count is always written, and it is 0 when there are no secondary events. Secondary
        // events are written in their own format, which their reading constructor expects.
        if (secondaryEvents == null)
            out.writeInt(0);
        else {
            out.writeInt(secondaryEvents.length);
            for (int n = 0; n < secondaryEvents.length; n++) {
                secondaryEvents[n].writeTo(out, null, null);
            }
        }
    }

    /**
     * Writes one tagged value per declared type, or tag 1 when the value is missing or of the
     * wrong class, then the end marker 0. With types INT and STRING and data {5}, the output is
     * the INT code, the int 5, then 1 and 0.
     */
    public static void writeAdditionalData(DataOutput out, List additionalDataTypes, Object[] additionalData)
            throws IOException {
        if (additionalDataTypes != null && additionalData != null) {
            for (int n = 0; n < additionalDataTypes.size(); n++) {
                DataType dataType = ((AdditionalData) additionalDataTypes.get(n)).getDataType();
                Object o = null;
                // Data shorter than the type list leaves o null, which falls through to the
                // no-value tag.
                if (additionalData.length > n)
                    o = additionalData[n];
                if ((dataType == DataType.OBJECT || dataType == DataType.STRING
                        || dataType == DataType.INTERNED_STRING) && o != null) {
                    out.writeByte(AdditionalData.getTypeCode(dataType));
                    String s;
                    try {
                        s = o.toString();
                    } catch (Throwable t) {
                        s = "[exception in toString()]";
                    }
                    // Cutting at 10000 characters keeps writeUTF under its 65535-byte limit, since
                    // 10000 characters take at most 30000 bytes.
                    if (s != null && s.length() > 10000) {
                        s = s.substring(0, 10000);
                    }
                    if (s != null)
                        out.writeUTF(s);
                } else if (dataType == DataType.BOOLEAN && o instanceof Boolean) {
                    out.writeByte(AdditionalData.getTypeCode(dataType));
                    out.writeBoolean(((Boolean) o).booleanValue());
                } else if (dataType == DataType.INT && o instanceof Integer) {
                    out.writeByte(AdditionalData.getTypeCode(dataType));
                    out.writeInt(((Integer) o).intValue());
                } else if (dataType == DataType.LONG && o instanceof Long) {
                    out.writeByte(AdditionalData.getTypeCode(dataType));
                    out.writeLong(((Long) o).longValue());
                } else if (dataType == DataType.FLOAT && o instanceof Float) {
                    out.writeByte(AdditionalData.getTypeCode(dataType));
                    out.writeFloat(((Float) o).floatValue());
                } else if (dataType == DataType.DOUBLE && o instanceof Double) {
                    out.writeByte(AdditionalData.getTypeCode(dataType));
                    out.writeDouble(((Double) o).doubleValue());
                } else { // no value
                    // readAdditionalData has no case for 1, so that slot stays null but the index
                    // still advances, keeping later values in their positions.
                    out.writeByte(1);
                }
            }
        }
        // Always written, even when the types or the data are null.
        out.writeByte(0); // end marker
    }

    /**
     * Returns null when the first byte is the end marker. Otherwise it allocates
     * additionalDataCount slots on the first tag, so a stream with more tags than that count
     * throws ArrayIndexOutOfBoundsException.
     */
    public static Object[] readAdditionalData(DataInput in, int additionalDataCount)
            throws IOException {
        int n = 0;
        Object[] additionalData = null;
        for (byte referenceType = in.readByte(); referenceType != 0; referenceType = in.readByte()) {
            if (additionalData == null) {
                additionalData = new Object[additionalDataCount];
            }
            switch (referenceType) {//dataType
                case 2:
                case 3:
                    additionalData[n] = in.readUTF();
                    break;
                case 4:
                    // Values with tag 4 are interned on read.
                    additionalData[n] = in.readUTF().intern();
                    break;
                case 6:
                    int intValue = in.readInt();
                    additionalData[n] = Integer.valueOf(intValue);
                    break;
                case 7:
                    long longValue = in.readLong();
                    additionalData[n] = Long.valueOf(longValue);
                    break;
                case 8:
                    float floatValue = in.readFloat();
                    additionalData[n] = Float.valueOf(floatValue);
                    break;
                case 9:
                    double doubleValue = in.readDouble();
                    additionalData[n] = Double.valueOf(doubleValue);
                    break;
            }
            // Every tag takes a slot, including tags no case matches.
            n++;
        }
        return additionalData;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public String toString() {
        return new StringBuffer().append("BaseProbeEvent{").append("type=").append(type).append(", id=").append(
                getControlObjectId()).append(", descriptor=").append(descriptor).append(", callTreeId=")
                .append(callTreeId).append(", threadId=").append(threadId).append(", startTime=").append(startTime)
                .append(", duration=").append(duration).append(", throughput=").append(getThroughput()).append(
                ", additionalData=").append(Arrays.toString(getAdditionalData())).append(", secondary=")
                .append(Arrays.toString(getSecondaryEvents())).append('}').toString();
    }

    /**
     * Orders by ascending start time. It tests the sign of the long difference instead of casting
     * it to int, because the cast could flip the sign for large gaps.
     */
    public int compareTo(Object other) {
        long diff = startTime - ((CustomEvent) other).startTime;
        if (diff > 0)
            return 1;
        if (diff < 0)
            return -1;
        return 0;
    }
}

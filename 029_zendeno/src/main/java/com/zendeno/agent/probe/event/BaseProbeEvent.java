/*
 * Holds the fields every probe event shares (a type code, a descriptor object, call tree id,
 * thread id, start time and duration) and moves them to and from a binary stream. readFields
 * decodes a record whose leading type byte the caller has already consumed, then the tagged
 * additional values and, from agent version 32, nested secondary events. writeEvent writes the
 * same layout with the type byte first. Storage for the id, attributes, throughput count and
 * secondary events is left to subclasses: the versions here drop what they are given and return
 * null or 0, so a subclass must override getter and setter together for a value to round-trip.
 */
package com.zendeno.agent.probe.event;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import com.zendeno.agent.probe.NodeRegistry;
import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.probe.recording.PoolIdProvider;
import com.zendeno.agent.probe.recording.ProbeContext;
import com.zendeno.agent.probe.recording.ProbeWriter;
import com.zendeno.agent.probe.structures.AdditionalData;
import com.zendeno.agent.probe.structures.AdditionalDataDescriptor;
import com.zendeno.agent.probe.structures.EventDescriptor;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.ProbeDataType;
import com.zendeno.agent.probe.structures.ProbeStructure;
import com.zendeno.api.agent.probe.DataType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public abstract class BaseProbeEvent implements ProbeEvent {

    // can be set as either int or byte
    protected int descriptor = 0;
    // model: saved as int
    protected Object descriptor2;

    /**
     * Signed: the sign is a flag read by isNegativeCallTreeId and the magnitude is the id, so -7
     * gives getAbsCallTreeId 7 and isNegativeCallTreeId true.
     */
    protected int callTreeId;
    protected long threadId;
    protected long startTime;
    protected long duration;

    protected BaseProbeEvent() {
    }

    protected BaseProbeEvent(int descriptor) {
        this.descriptor = descriptor;
    }

    /**
     * Replaces only the descriptor object, by the recorder's lookup by name; the type code stays
     * as it was. Returns this for chaining.
     */
    public BaseProbeEvent setDescriptorByName(ProbeContext context, String descriptorName) {
        this.descriptor2 = context.getRecorder().getDescriptor(descriptorName);
        return this;
    }

    @Override
    public Object getDescriptor() {
        return descriptor2;
    }

    public void setDescriptorObject(ProbeDescriptor descriptor) {
        this.descriptor2 = descriptor;
    }

    public int getAbsCallTreeId() {
        // Negating Integer.MIN_VALUE yields Integer.MIN_VALUE again, so for that one value the
        // result stays negative.
        return callTreeId < 0 ? -callTreeId : callTreeId;
    }

    public boolean isNegativeCallTreeId() {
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

    @Override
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
     * Base events keep no attributes; subclasses with attribute slots override this and
     * setAttribute as a pair.
     */
    public Object getAttribute(int typeId) {
        return null;
    }

    public void setAttribute(int typeId, Object object) {

    }

    /**
     * Boxes the int and routes it through setAttribute, so a subclass that only overrides
     * setAttribute still receives int values; several subclasses override this to store the int
     * without boxing.
     */
    public void setAdditionalInt(int dataTypeId, int value) {
        setAttribute(dataTypeId, Integer.valueOf(value));
    }

    /**
     * Count written after duration by writeEvent; on read it comes back through withCount, so a
     * subclass that keeps the count must override both.
     */
    public int getThroughput() {
        return 0;
    }

    public BaseProbeEvent withCount(int count) {
        return this;
    }

    public int getType() {
        return descriptor;
    }

    /**
     * Ignored here: readFields still calls it with the id from the stream, and only subclasses
     * that store the id keep it.
     */
    public void setId(int id) {

    }

    public SecondaryEvent[] getSecondaryEvents() {
        return null;
    }

    public BaseProbeEvent setSecondaryEvents(SecondaryEvent[] secondaryEvents) {
        return this;
    }

    /**
     * Reads in order: descriptor pool id, id, call tree id, thread id, start time, duration,
     * count, additional values, then (version 32 and later) the secondary event count and events.
     * The type byte is not read here; DurationProbeEvent.readEvent consumes it first to pick the
     * subclass.
     */
    protected void readFields(DataInput in, Long2LongMap classLoaderRemapping, NodeRegistry pool, EventDescriptor ed, int agentVersion) throws IOException {
        descriptor2 = pool.getNode(in.readInt());

        setId(in.readInt());
        callTreeId = in.readInt();
        // From agent version 66 the thread id is a plain long. Earlier streams prefix it with a
        // size byte, 4 for an int or 8 for a long; any other size leaves threadId unchanged and
        // reads no more bytes for it.
        if (agentVersion >= 66) {
            threadId = in.readLong();
        } else {
            byte bytesThreadId = in.readByte();
            if (bytesThreadId == 4) threadId = in.readInt();
            else if (bytesThreadId == 8) threadId = in.readLong();

            // Only the older format is remapped. For a key the map lacks, fastutil returns the
            // map's default return value, which is 0 unless the map was set otherwise.
            if (classLoaderRemapping != null) {
                threadId = classLoaderRemapping.get(threadId);
            }
        }
        startTime = in.readLong();
        duration = in.readLong();
        withCount(in.readInt());

        readAdditionalValues(in, pool, agentVersion);
        if (agentVersion >= 32) {
            int eventCount = in.readInt();
            // A zero or negative count never calls setSecondaryEvents, so the event keeps whatever
            // secondary events it had, null for a fresh one.
            if (eventCount > 0) {
                SecondaryEvent[] secondaryEvents = new SecondaryEvent[eventCount];
                for (int i = 0; i < secondaryEvents.length; i++) {
                    secondaryEvents[i] = new SecondaryEvent(in, classLoaderRemapping, pool, ed, agentVersion);
                }
                setSecondaryEvents(secondaryEvents);
            }
        }
    }

    /**
     * Null when the descriptor object is absent or of another type; writeEvent then writes id 0
     * and dispatch writes nothing for this event.
     */
    public ProbeDescriptor getModelDescriptor() {
        return descriptor2 instanceof ProbeDescriptor ? (ProbeDescriptor) descriptor2 : null;
    }

    /**
     * Passes the event's own duration; writeEvent takes duration as a parameter so a caller can
     * write a different one.
     */
    public void writeTo(DataOutput dos, ProbeStructure probeStructure, PoolIdProvider poolProvider) throws IOException {
        writeEvent(descriptor, duration, this, dos, probeStructure, poolProvider);
    }

    /**
     * Writes the event as writeTo does, with its additional values typed by the additional data of
     * the frontend's meta data of the probe (null writes none). The thread id is written in full
     * and the descriptor by its id, so no thread id buffer and no set of used descriptors are
     * needed.
     */
    public void write(DataOutput dos, byte[] threadIdBuffer, MetaDataImpl metaData, Set usedDescriptors) throws IOException {
        ProbeStructure probeStructure = null;
        if (metaData != null) {
            probeStructure = new ProbeStructure();
            for (Object o : metaData.getAdditionalData()) {
                AdditionalData data = (AdditionalData) o;
                DataType dataType = data.getDataType();
                // The last flag passed is true only for the STRING and INTERNED_STRING data types.
                probeStructure.addDescriptor(data.getName(), ProbeDataType.fromCode(AdditionalData.getTypeCode(dataType)),
                        dataType == DataType.STRING || dataType == DataType.INTERNED_STRING, null);
            }
        }
        writeTo(dos, probeStructure, PoolIdProvider.NONE);
    }

    /**
     * Writes the event as writeTo does, with its additional values typed by the given event
     * structure of the probe.
     */
    public void write(DataOutput dos, byte[] threadIdBuffer, ProbeStructure probeStructure, Set usedDescriptors) throws IOException {
        writeTo(dos, probeStructure, PoolIdProvider.NONE);
    }

    /**
     * Hands the model descriptor to the writer first, then calls dispatch on each secondary event
     * in array order.
     */
    public void dispatch(ProbeWriter writer) throws IOException {
        ProbeDescriptor modelDescriptor = getModelDescriptor();
        if (modelDescriptor != null) {
            writer.write(modelDescriptor);
        }

        SecondaryEvent[] secondaryEvents = getSecondaryEvents();
        if (secondaryEvents != null) {
            for (SecondaryEvent secondaryEvent : secondaryEvents) {
                secondaryEvent.dispatch(writer);
            }
        }
    }

    /**
     * Layout: type byte, descriptor id (0 when none), id, call tree id, thread id as a full long,
     * start time, duration, throughput, the additional values ending in a 0 byte, then the count
     * and records of the secondary events. readFields reads the same fields after the type byte,
     * the long thread id matching its version 66 and later branch.
     */
    public void writeEvent(int type, long duration, ProbeValue probeValue, DataOutput dos, ProbeStructure probeStructure, PoolIdProvider poolProvider) throws IOException {
        dos.writeByte(type);
        ProbeDescriptor modelDescriptor = getModelDescriptor();
        dos.writeInt(modelDescriptor == null ? 0 : modelDescriptor.getId());
        dos.writeInt(getId());
        dos.writeInt(callTreeId);
        dos.writeLong(threadId);
        dos.writeLong(startTime);
        dos.writeLong(duration);
        dos.writeInt(getThroughput());
        writeAdditionalValues(dos, probeStructure == null ? null : probeStructure.getDescriptors(), probeValue, poolProvider);

        SecondaryEvent[] secondaryEvents = getSecondaryEvents();
        // Null and an empty array both write a count of 0, which readFields turns back into no
        // call to setSecondaryEvents.
        if (secondaryEvents == null) {
            dos.writeInt(0);
        } else {
            dos.writeInt(secondaryEvents.length);
            for (SecondaryEvent se : secondaryEvents) {
                se.writeTo(dos, probeStructure, poolProvider);
            }
        }
    }

    /**
     * Writes one tagged value per descriptor, matched by position i, and always ends with a 0
     * byte, so only the terminator is written when the descriptors or the value source is null.
     * Int types are always written from getAdditionalInt; other types only when the attribute fits
     * the declared type, else the slot is the single byte 1. Example: descriptors [an int type,
     * STRING] with int 5 and a null attribute 1 give int code, 5, then 1, then 0.
     */
    public static void writeAdditionalValues(DataOutput writer, List<AdditionalDataDescriptor> dataDescriptors, ProbeValue sd, PoolIdProvider poolProvider) throws IOException {
        if (dataDescriptors != null && sd != null) {
            for (int i = 0; i < dataDescriptors.size(); i++) {
                AdditionalDataDescriptor dataDescriptor = dataDescriptors.get(i);
                ProbeDataType dataType = dataDescriptor.getDataType();
                if (ProbeDataType.isIntType(dataType)) {
                    writer.writeByte(dataType.getCode());
                    writer.writeInt(sd.getAdditionalInt(i));
                } else {
                    Object value = sd.getAttribute(i);
                    if ((dataType == ProbeDataType.OBJECT || dataType == ProbeDataType.STRING || dataType == ProbeDataType.INTERNED_STRING) && value != null) {
                        writer.writeByte(dataType.getCode());
                        // The value is reduced to a name by ProbeDescriptor.nameOf and passed
                        // through toSafeString before the limited write, so OBJECT values of any
                        // class are written as strings.
                        ProbeDescriptor.writeLimited(writer, ProbeDescriptor.toSafeString(ProbeDescriptor.nameOf(value)), false);

                    } else if (dataType == ProbeDataType.BOOLEAN && value instanceof Boolean) {
                        writer.writeByte(dataType.getCode());
                        writer.writeBoolean((Boolean) value);

                    } else if (dataType == ProbeDataType.LONG && value instanceof Long) {
                        writer.writeByte(dataType.getCode());
                        writer.writeLong((Long) value);

                    } else if (dataType == ProbeDataType.FLOAT && value instanceof Float) {
                        writer.writeByte(dataType.getCode());
                        writer.writeFloat((Float) value);

                    } else if (dataType == ProbeDataType.DOUBLE && value instanceof Double) {
                        writer.writeByte(dataType.getCode());
                        writer.writeDouble((Double) value);

                    } else if (dataType == ProbeDataType.MODEL_INSTRUCTIONS && value instanceof Collection<?>) {
                        writer.writeByte(dataType.getCode());
                        // Each ModelMessage is preceded by the TYPE_CODE marker and the list ends
                        // with a 0 byte, matching the loop in readAdditionalValues; elements of
                        // other classes are skipped.
                        for (Object o : (Collection<?>) value) {
                            if (o instanceof ModelMessage) {
                                writer.writeByte(ModelMessage.TYPE_CODE);
                                ((ModelMessage) o).writeTo(writer, poolProvider);
                            }
                        }
                        writer.writeByte(0);

                    } else {
                        writer.writeByte(1);
                    }
                }
            }
        }
        writer.writeByte(0);
    }

    /**
     * Reads tagged values until a 0 tag, assigning them to slots 0, 1, 2 in arrival order. A tag
     * with no case here, such as the 1 that writeAdditionalValues writes for an empty slot, reads
     * no payload but still advances i, keeping later values in their slots.
     */
    public void readAdditionalValues(DataInput is, NodeRegistry pool, int agentVersion) throws IOException {
        int i = 0;
        byte b = is.readByte();
        while (b != 0) {
            switch (b) {
                case 4:
                    // Tag 4 strings are interned, so equal strings share one instance; tags 2 and
                    // 3 are kept as read.
                    setAttribute(i, is.readUTF().intern());
                    break;
                case 2:
                case 3:
                    setAttribute(i, is.readUTF());
                    break;
                case 6:
                case 11:
                    // Tags 6 and 11 go through setAdditionalInt, so layouts with int fields store
                    // them without boxing.
                    setAdditionalInt(i, is.readInt());
                    break;
                case 7:
                    setAttribute(i, is.readLong());
                    break;
                case 8:
                    setAttribute(i, is.readFloat());
                    break;
                case 9:
                    setAttribute(i, is.readDouble());
                    break;
                case 10:
                    List<ModelMessage> messages = new ArrayList<>();
                    byte instructionType = is.readByte();
                    // Entries repeat until a 0 byte; any marker other than ModelMessage.TYPE_CODE
                    // stops the read with an IOException, as this reader has no way to size an
                    // unknown entry.
                    while (instructionType != 0) {
                        if (instructionType == ModelMessage.TYPE_CODE) {
                            messages.add(new ModelMessage(is, pool, agentVersion));
                        } else {
                            throw new IOException("Unknown model instruction type: " + instructionType);
                        }
                        instructionType = is.readByte();
                    }
                    setAttribute(i, messages);
                    break;
            }
            i++;
            b = is.readByte();
        }
    }

    /**
     * Takes a byte; a negative byte stays negative when widened into the int field.
     */
    public void setType(byte type) {
        this.descriptor = type;
    }

    @Override
    public String toString() {
        return "BaseProbeEvent{" +
                "type=" + descriptor +
                ", id=" + getId() +
                ", descriptor=" + descriptor2 +
                ", callTreeId=" + callTreeId +
                ", threadId=" + threadId +
                ", startTime=" + startTime +
                ", duration=" + duration +
                ", throughput=" + getThroughput() +
                ", secondary=" + Arrays.toString(getSecondaryEvents()) +
                '}';
    }

    /**
     * Matches on type code, call tree id, thread id, start time and descriptor object; duration,
     * id, throughput, attributes and secondary events are not compared.
     */
    public boolean equalsEvent(ProbeEvent event) {
        if (this == event) return true;
        if (!(event instanceof BaseProbeEvent)) return false;

        BaseProbeEvent that = (BaseProbeEvent) event;

        if (descriptor != that.descriptor) return false;
        if (callTreeId != that.callTreeId) return false;
        if (threadId != that.threadId) return false;
        if (startTime != that.startTime) return false;
        if (descriptor2 != null ? !descriptor2.equals(that.descriptor2) : that.descriptor2 != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the fields with the multiply-by-31 scheme; each long is folded to an int by XOR
        // of its high and low 32 bits.
        int result = descriptor;
        result = 31 * result + (descriptor2 != null ? descriptor2.hashCode() : 0);
        result = 31 * result + callTreeId;
        result = 31 * result + (int) (threadId ^ (threadId >>> 32));
        result = 31 * result + (int) (startTime ^ (startTime >>> 32));
        result = 31 * result + (int) (duration ^ (duration >>> 32));
        return result;
    }

    @Override
    public int compareTo(Object o) {
        // Orders by start time only, returning just the sign of the difference; the cast throws
        // ClassCastException for an object that is not a BaseProbeEvent.
        long l = startTime - ((BaseProbeEvent) o).startTime;
        return l > 0 ? 1 : l < 0 ? -1 : 0;
    }

    public boolean isMaxCallTreeId() {
        return callTreeId == Integer.MAX_VALUE; // 0x7fffffff
    }

}

/*
 * Defines the common probe event record and its binary format: write emits a type byte, descriptor
 * and control-object ids, call tree id, a length-prefixed thread id, times, throughput, a
 * terminated list of typed additional values, and then the secondary events recursively. read
 * takes the type byte, lets create pick a concrete subclass from the metadata's event category,
 * and readFields consumes the rest. Throughput, additional data and secondary events pass through
 * overridable methods. Here those methods drop their input and return 0 or null, so only
 * subclasses that override them keep those values.
 */
package com.zendeno.agent.probe.events;

import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.Descriptor;
import com.zendeno.agent.probe.NamedDescriptorLookup;
import com.zendeno.agent.probe.event.EventType;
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

public abstract class BaseProbeEvent implements ProbeEvent, Comparable {

  public static final int TYPE_SPAN = 0;
  public static final int TYPE_EVENT = 1;
  public static final int TYPE_MARKER = 2;
  public static final int TYPE_COUNTER = 3;
  public static final int TYPE_SECONDARY = 10;

  protected int type = TYPE_SPAN;

  protected Descriptor descriptor;
  protected int callTreeId;
  protected long threadId;
  protected long startTime;
  protected long duration;

  protected BaseProbeEvent() {
  }

  protected BaseProbeEvent(int type) {
    this.type = type;
  }

  public BaseProbeEvent setDescriptorName(String name) {
    descriptor = AnnotationHandler.getDescriptor(name);
    return this;
  }

  public Descriptor getDescriptor() {
    return descriptor;
  }

  /**
   * Callers get the magnitude of the stored id, e.g. -7 gives 7; the sign is still available
   * through isCallTreeNegative.
   */
  public int getCallTreeId() {
    return callTreeId < 0 ? -callTreeId : callTreeId;
  }

  public boolean isCallTreeNegative() {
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

  public Object[] getAdditionalData() {
    return null;
  }

  public ProbeEvent additionalData(Object[] additionalData) {
    return this;
  }

  public int getThroughput() {
    return 0;
  }

  public BaseProbeEvent setThroughput(int throughput) {
    return this;
  }

  public int getType() {
    return type;
  }

  public void setReserved(int reserved) {
  }

  public ChildEvent[] getSecondaryEvents() {
    return null;
  }

  public BaseProbeEvent setSecondaryEvents(ChildEvent[] secondaryEvents) {
    return this;
  }

  /**
   * Reads fields in the order write emits them after the type byte; the int in the control-object
   * slot goes to setReserved, which does nothing here.
   */
  protected void readFields(DataInput input, TimeAdjuster timeAdjuster, NamedDescriptorLookup table,
                            MetaDataImpl info, int collectorFlags) throws IOException {
    descriptor = table.getDescriptor(input.readInt());
    setReserved(input.readInt());
    callTreeId = input.readInt();
    // Only lengths 4 and 8 are understood; any other length leaves threadId unchanged and reads no
    // thread bytes.
    byte threadIdSize = input.readByte();
    if (threadIdSize == 4) {
      threadId = input.readInt();
    } else if (threadIdSize == 8) {
      threadId = input.readLong();
    }
    if (timeAdjuster != null) {
      threadId = timeAdjuster.adjust(threadId);
    }
    startTime = input.readLong();
    duration = input.readLong();
    setThroughput(input.readInt());
    // The array is sized by the metadata's field count and stays null when the stream holds no
    // values.
    Object[] additionalData = readAdditionalData(input, info.getAdditionalData().size());
    additionalData(additionalData);
    // The secondary count is consumed only when collectorFlags is at least 32; each child is read
    // with the same adjuster, table, metadata and flags.
    if (collectorFlags >= 32) {
      int secondaryCount = input.readInt();
      if (secondaryCount > 0) {
        final ChildEvent[] secondaryEvents = new ChildEvent[secondaryCount];
        for (int i = 0; i < secondaryEvents.length; i++) {
          secondaryEvents[i] = new ChildEvent(input, timeAdjuster, table, info, collectorFlags);
        }
        setSecondaryEvents(secondaryEvents);
      }
    }
  }

  public static BaseProbeEvent read(DataInput input, TimeAdjuster timeAdjuster, NamedDescriptorLookup table,
                                    MetaDataImpl info, int collectorFlags) throws IOException {

    // read always passes nested as false, so it yields only non-nested event classes.
    BaseProbeEvent probeEvent = create(input.readByte(), info.isSecondaryPayloads(), info.getEventType(), false /* nested */);
    probeEvent.readFields(input, timeAdjuster, table, info, collectorFlags);
    return probeEvent;
  }

  /**
   * Picks the class from category, secondary and nested; e.g. DURATION_ONLY with secondary true
   * and nested false gives ParentEvent, while THROUGHPUT or FLEXIBLE with secondary true, or any
   * other category including null, throws IllegalArgumentException.
   */
  public static BaseProbeEvent create(int type, boolean secondary, EventType category, final boolean nested) {
    BaseProbeEvent probeEvent;
    if (category == EventType.DURATION_ONLY) {
      if (secondary) {
        probeEvent = nested ? new ParentEntryEvent(type) : new ParentEvent(type);
      } else {
        probeEvent = nested ? new EntryEvent(type) : new TypedEvent(type);
      }
    } else if (category == EventType.THROUGHPUT) {
      if (secondary) {
        throw new IllegalArgumentException("only duration events with secondary data");
      }
      probeEvent = nested ? new CounterEntryEvent(type) : new CounterEvent(type);
    } else if (category == EventType.FLEXIBLE) {
      if (secondary) {
        throw new IllegalArgumentException("only duration events with secondary data");
      }
      probeEvent = nested ? new AdditionalDataEntryEvent(type) : new AdditionalDataEvent(type);
    } else {
      throw new IllegalArgumentException("unknown type " + category);
    }
    return probeEvent;
  }

  public void write(DataOutput output, byte[] snapshotContentBuf, MetaDataImpl metaDataImpl,
                    Set incTableList) throws IOException {
    output.writeByte(type);
    output.writeInt(descriptor == null ? 0 : descriptor.getId());

    // Collects each referenced descriptor that is not yet marked transferred; being a Set, it
    // holds each one once.
    if (incTableList != null) {
      if (descriptor != null && !descriptor.isTransferred()) {
        incTableList.add(descriptor);
      }
    }

    output.writeInt(getControlObjectId());
    output.writeInt(callTreeId);
    // With a buffer, the return value of AnnotationHandler.getSnapshotId is written as a one-byte
    // length and used as the number of snapshotContentBuf bytes to write after it; without a
    // buffer, the thread id goes out as 8 raw bytes, which matches the 8-byte branch in
    // readFields.
    if (snapshotContentBuf != null) {
      int threadIdSize = AnnotationHandler.getSnapshotId(snapshotContentBuf, threadId);
      output.write(threadIdSize);
      output.write(snapshotContentBuf, 0, threadIdSize);
    } else {
      output.write(8);
      output.writeLong(threadId);
    }
    output.writeLong(startTime);
    output.writeLong(duration);
    output.writeInt(getThroughput());

    List additionalFields = metaDataImpl == null ? null : metaDataImpl.getAdditionalData();
    Object[] additionalData = getAdditionalData();
    writeAdditionalData(output, additionalFields, additionalData);
    // A null secondary array is written as count 0, and each child is written recursively with the
    // same arguments.
    final ChildEvent[] secondaryEvents = getSecondaryEvents();
    if (secondaryEvents == null) {
      output.writeInt(0);
    } else {
      output.writeInt(secondaryEvents.length);
      for (int i = 0; i < secondaryEvents.length; i++) {
        secondaryEvents[i].write(output, snapshotContentBuf, metaDataImpl, incTableList);
      }
    }
  }

  /**
   * Walks the metadata field list rather than the value array. For each field it writes a type
   * code and value, or the single byte 1 when the value is absent, null or of the wrong Java type.
   * The list always ends with byte 0, and if either list is null only that terminator is written.
   */
  public static void writeAdditionalData(DataOutput output, List additionalFields, Object[] additionalData)
      throws IOException {
    if (additionalFields != null && additionalData != null) {
      for (int index = 0; index < additionalFields.size(); index++) {
        final AdditionalData dataTypeInfo = (AdditionalData)additionalFields.get(index);
        final DataType type = dataTypeInfo.getDataType();
        Object o = null;
        // A shorter value array is allowed: fields past its end count as absent.
        if (additionalData.length > index) {
          o = additionalData[index];
        }
        if ((type == DataType.OBJECT || type == DataType.STRING || type == DataType.INTERNED_STRING) && o != null) {
          output.writeByte(AdditionalData.getTypeCode(type));
          String s;
          // A throwing toString is replaced by a fixed text so one bad value does not abort the
          // write.
          try {
            s = o.toString();
          } catch (Throwable e) {
            s = "[exception in toString()]";
          }
          // 10000 chars encode to at most 30000 bytes, below the 65535-byte limit of writeUTF.
          if (s != null && s.length() > 10000) {
            s = s.substring(0, 10000);
          }
          if (s != null) {
            output.writeUTF(s);
          }
        } else if (type == DataType.BOOLEAN && o instanceof Boolean) {
          output.writeByte(AdditionalData.getTypeCode(type));
          output.writeBoolean(((Boolean)o).booleanValue());
        } else if (type == DataType.INT && o instanceof Integer) {
          output.writeByte(AdditionalData.getTypeCode(type));
          output.writeInt(((Integer)o).intValue());
        } else if (type == DataType.LONG && o instanceof Long) {
          output.writeByte(AdditionalData.getTypeCode(type));
          output.writeLong(((Long)o).longValue());
        } else if (type == DataType.FLOAT && o instanceof Float) {
          output.writeByte(AdditionalData.getTypeCode(type));
          output.writeFloat(((Float)o).floatValue());
        } else if (type == DataType.DOUBLE && o instanceof Double) {
          output.writeByte(AdditionalData.getTypeCode(type));
          output.writeDouble(((Double)o).doubleValue());
        } else {
          output.writeByte(1);
        }
      }
    }
    // terminates the additional data list
    output.writeByte(0);
  }

  /**
   * Reads type-coded values until a 0 byte. Each code advances the slot index, and a code that
   * matches no case, such as the placeholder 1, leaves its slot null. Returns null if the first
   * byte is 0.
   */
  public static Object[] readAdditionalData(DataInput input, int additionalDataCount) throws IOException {
    byte localType = input.readByte();
    Object[] additionalData = null;
    int index = 0;
    while (localType != 0) {
      if (additionalData == null) {
        additionalData = new Object[additionalDataCount];
      }
      switch (localType) {
      case 2:
      case 3:
        additionalData[index] = input.readUTF();
        break;
      case 4:
        // Interned copies let equal strings share one instance.
        additionalData[index] = input.readUTF().intern();
        break;
      case 6:
      case 11:
        additionalData[index] = input.readInt();
        break;
      case 7:
        additionalData[index] = input.readLong();
        break;
      case 8:
        additionalData[index] = input.readFloat();
        break;
      case 9:
        additionalData[index] = input.readDouble();
        break;
      }
      index++;
      localType = input.readByte();
    }
    return additionalData;
  }

  public void setType(byte type) {
    this.type = type;
  }

  public String toString() {
    return "BaseProbeEvent{" +
          "type=" + type +
          ", id=" + getControlObjectId() +
          ", descriptor=" + descriptor +
          ", callTreeId=" + callTreeId +
          ", threadId=" + threadId +
          ", startTime=" + startTime +
          ", duration=" + duration +
          ", throughput=" + getThroughput() +
          ", additionalData=" + Arrays.toString(getAdditionalData()) +
          ", secondary=" + Arrays.toString(getSecondaryEvents()) +
          '}';
  }

  /**
   * Orders by start time only: e.g. 100 against 250 gives a difference of -150 and so -1; equal
   * start times compare as 0.
   */
  public int compareTo(Object o) {
    BaseProbeEvent pp = (BaseProbeEvent)o;
    long v = this.startTime - pp.startTime;
    return  v > 0 ? 1 : (v < 0 ? -1 : 0);
  }
}

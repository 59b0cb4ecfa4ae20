/*
 * Holds the accumulated statistics of one control object: its descriptor, start and end times, one
 * or more Sums, optional additional data, and a history of state changes kept as two parallel
 * lists. init sizes the Sums from the parent metadata, addSample adds events into them, setEnd and
 * setCurrentState move the current state, and updateState copies a change of state into the
 * history. write emits the fields in a fixed order that read parses back. Every mutator sets the
 * changed flag and write clears it. updateState, write and reset all take the lock on this object
 * around the state history.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.Descriptor;
import com.zendeno.agent.probe.NamedDescriptorLookup;
import com.zendeno.agent.probe.NodeRegistry;
import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.events.EntryEvent;
import it.unimi.dsi.fastutil.bytes.ByteArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

public class ControlObject
{
  /**
   * Null when init received no entry event; write then sends descriptor id 0.
   */
  private Descriptor descriptor;
  private long startTime;
  private long endTime;
  /**
   * Parallel to state: entry i of stateTime is the scaled time at which state i was recorded.
   */
  protected IntArrayList stateTime = new IntArrayList();
  protected ByteArrayList state = new ByteArrayList();
  /**
   * One entry per sum name of the parent metadata, and at least one, so index 0 always exists
   * after init or read.
   */
  private Sums[] sums;
  /**
   * Starts true so a new object counts as changed before its first write.
   */
  private transient boolean changed = true;
  /**
   * Starts equal to lastSampledState, so updateState records nothing until the state moves away
   * from 3.
   */
  private int currentState = 3;
  private transient int lastSampledState = 3;
  private int id;
  private int type;
  private Object[] additionalData;
  /**
   * Bounds setAdditionalValue; only init sets it, so it stays 0 on an object filled by read or
   * readFrom.
   */
  private transient int additionalDataLength;

  public ControlObject()
  {
  }

  public ControlObject(int id)
  {
    this.id = id;
  }

  /**
   * Either argument may be null. Example: metadata with 3 sum names and 2 additional data entries
   * gives 3 Sums, each with a long[2]. With no sum names a single Sums is created. With no
   * additional data the Sums get null arrays.
   */
  public void init(EntryEvent entryEvent, MetaDataImpl parentMetaData)
  {
    if (entryEvent != null)
    {
      this.descriptor = entryEvent.getDescriptor();
      this.startTime = entryEvent.getStartTime();
    }
    if (parentMetaData != null)
    {
      this.sums = new Sums[parentMetaData.getSumNames().length == 0 ? 1 : parentMetaData.getSumNames().length];
      int additionalDataCount = parentMetaData.getAdditionalData().size();
      for (int i = 0; i < sums.length; i++)
      {
        sums[i] = new Sums(additionalDataCount > 0 ? new long[additionalDataCount] : null);
      }
      additionalDataLength = parentMetaData.getAdditionalControlObjectData().size();
    }
    else  // create a default zeroth sum if no metadata is available
    {
      sums = new Sums[1];
      sums[0] = new Sums((long[]) null);
    }
  }

  /**
   * The end time is the event's start time. If the event is null, endTime keeps its old value, so
   * isEnded may remain false.
   */
  public void setEnd(EntryEvent entryEvent)
  {
    if (entryEvent != null)
    {
      endTime = entryEvent.getStartTime();
    }
    currentState = 2;
    changed = true;
  }

  public void setCurrentState(int currentState)
  {
    this.currentState = currentState;
  }

  /**
   * index must be below the number of Sums, or the array access throws. Each sample puts the state
   * back to 3.
   */
  public void addSample(EntryEvent entryEvent, int currentTime, int index)
  {
    sums[index].accumulate(entryEvent, currentTime);
    changed = true;
    currentState = 3;
  }

  public boolean isChanged()
  {
    return changed;
  }

  public long getStartTime()
  {
    return startTime;
  }

  public long getEndTime()
  {
    return endTime;
  }

  public Sums getSum(int index)
  {
    return sums[index];
  }

  public int getId()
  {
    return id;
  }

  public int getCurrentState()
  {
    return currentState;
  }

  /**
   * The field order here is what read expects. The descriptor is queued in additionalDescriptors
   * unless this is post-processing and it has already been transferred.
   */
  public void write(DataOutput out, MetaDataImpl metaData, Set additionalDescriptors, boolean postProcessing)
    throws IOException
  {
    out.writeInt(getVersion());

    out.writeInt(id);
    out.writeInt(descriptor == null ? 0 : descriptor.getId());
    if (additionalDescriptors != null && descriptor != null && (!postProcessing || !descriptor.isTransferred()))
    {
      additionalDescriptors.add(descriptor);
    }
    out.writeLong(startTime);
    out.writeLong(endTime);
    out.writeInt(type);
    BaseProbeEvent.writeAdditionalData(out, metaData == null ? null :
        metaData.getAdditionalControlObjectData(), additionalData);

    out.writeInt(currentState);

    out.writeInt(sums.length);
    for (int i = 0; i < sums.length; i++)
    {
      sums[i].write(out);
    }

    // The lock keeps updateState from appending between the count write and the loop, so the count
    // always matches the pairs that follow.
    synchronized (this)
    {
      int currentState = stateTime == null ? 0 : stateTime.size();
      out.writeInt(currentState);
      for (int i = 0; i < currentState; i++)
      {
        out.writeByte(state.get(i));
        out.writeInt(stateTime.get(i));
      }
      // In post-processing the history is emptied once written, so each state change is sent only
      // once.
      if (postProcessing && stateTime != null)
      {
        stateTime.clear();
        state.clear();
      }
    }

    changed = false;
  }

  public int getVersion()
  {
    return 0;
  }

  public void setVersion(int version)
  {
  }

  /**
   * parent must be non-null, because its additional control object data size gives the number of
   * values to read. The state pairs are appended to the existing lists rather than replacing them.
   */
  public void read(DataInput in, NamedDescriptorLookup probe, MetaDataImpl parent, int applicationVersion) throws IOException
  {
    setVersion(in.readInt());
    id = in.readInt();
    descriptor = probe.getDescriptor(in.readInt());
    startTime = in.readLong();
    endTime = in.readLong();
    type = in.readInt();
    additionalData = BaseProbeEvent.readAdditionalData(in, parent.getAdditionalControlObjectData().size());
    currentState = in.readInt();

    sums = new Sums[in.readInt()];
    for (int i = 0; i < sums.length; i++)
    {
      sums[i] = new Sums(in);
    }

    int stateCount = in.readInt();
    state.ensureCapacity(stateCount);
    stateTime.ensureCapacity(stateCount);
    for (int i = 0; i < stateCount; i++)
    {
      state.add(in.readByte());
      stateTime.add(in.readInt());
    }
  }

  /**
   * Reads a control object as the agent writes it (ControlObjectInfo.write): streams before version
   * 69 start with an extra int, the descriptor is a node id resolved in the pool, and the
   * additional data count comes from the event descriptor. The rest is laid out as in read.
   */
  public void readFrom(DataInput in, NodeRegistry pool, EventDescriptor format, int applicationVersion) throws IOException
  {
    if (applicationVersion < 69)
    {
      setVersion(in.readInt());
    }
    id = in.readInt();
    ProbeDescriptor node = pool.getNode(in.readInt());
    descriptor = node == null ? null : new Descriptor(node.getId(), node.getName());
    startTime = in.readLong();
    endTime = in.readLong();
    type = in.readInt();
    additionalData = BaseProbeEvent.readAdditionalData(in, format.getAdditionalControlObjectCount());
    currentState = in.readInt();

    sums = new Sums[in.readInt()];
    for (int i = 0; i < sums.length; i++)
    {
      sums[i] = new Sums(in);
    }

    int stateCount = in.readInt();
    state.ensureCapacity(stateCount);
    stateTime.ensureCapacity(stateCount);
    for (int i = 0; i < stateCount; i++)
    {
      state.add(in.readByte());
      stateTime.add(in.readInt());
    }
  }

  /**
   * Adds one entry only when the state differs from the last one recorded. The time is divided by
   * 10 and cut to int, so 12345 is stored as 1234.
   */
  public void updateState(long currentTime)
  {
    if (lastSampledState != currentState)
    {
      synchronized (this)
      {
        stateTime.add((int) (currentTime / 10));
        state.add((byte) currentState);
        lastSampledState = currentState;
        changed = true;
      }
    }
  }

  protected ByteArrayList getState()
  {
    return state;
  }

  protected IntArrayList getStateTime()
  {
    return stateTime;
  }

  public void setType(int type)
  {
    this.type = type;
    this.changed = true;
  }

  public int getType()
  {
    return type;
  }

  public void setAdditionalData(Object[] objects)
  {
    additionalData = objects;
    changed = true;
  }

  /**
   * Indexes at or above additionalDataLength are ignored silently. The array is allocated on the
   * first accepted value.
   */
  public void setAdditionalValue(int index, Object value)
  {
    if (additionalDataLength > index)
    {
      if (additionalData == null)
      {
        additionalData = new Object[additionalDataLength];
      }
      additionalData[index] = value;
      changed = true;
    }
  }

  public Object[] getAdditionalData()
  {
    return additionalData;
  }

  public Descriptor getDescriptor()
  {
    return descriptor;
  }

  /**
   * The descriptor is looked up again by its text. The history lists are replaced under the lock,
   * and the Sums are zeroed in place, keeping their count and array lengths.
   */
  public void reset()
  {
    if (descriptor != null)
    {
      descriptor = AnnotationHandler.getDescriptor(descriptor.getText());
    }

    synchronized (this)
    {
      currentState = 3;
      lastSampledState = 3;
      state = new ByteArrayList();
      stateTime = new IntArrayList();
    }

    if (sums != null)
    {
      for (int i = 0; i < sums.length; i++)
      {
        sums[i].reset();
      }
    }

    changed = true;
  }

  /**
   * True only once a positive end time has been set, either by setEnd with an event or by reading.
   */
  public boolean isEnded()
  {
    return endTime > 0;
  }

  public String toString()
  {
    return "ControlObjectInfo{" +
        "descriptor=" + descriptor +
        ", startTime=" + startTime +
        ", endTime=" + endTime +
        ", stateTime=" + stateTime +
        ", state=" + state +
        ", sums=" + (sums == null ? null : Arrays.asList(sums)) +
        ", changed=" + changed +
        ", currentState=" + currentState +
        ", lastSampledState=" + lastSampledState +
        ", id=" + id +
        ", type=" + type +
        ", additionalData=" + (additionalData == null ? null : Arrays.asList(additionalData)) +
        ", additionalDataLength=" + additionalDataLength +
        '}';
  }

  /**
   * Running totals for one sum index: count, duration, value, and an optional per-entry array of
   * additional sums.
   */
  public static class Sums
  {
    private long count;
    private long duration;
    private long value;
    private long[] data;

    /**
     * Parses the layout that write produces. A length of 0 leaves data null.
     */
    private Sums(DataInput in) throws IOException
    {
      count = in.readLong();
      duration = in.readLong();
      value = in.readLong();

      int length = in.readInt();
      if (length > 0)
      {
        data = new long[length];
        for (int i = 0; i < length; i++)
        {
          data[i] = in.readLong();
        }
      }
    }

    private Sums(long[] data)
    {
      this.data = data;
    }

    public long getCount()
    {
      return count;
    }

    public long getDuration()
    {
      return duration;
    }

    public long getValue()
    {
      return value;
    }

    public long getAdditionalSum(int index)
    {
      // Returns 0 when there is no array or the index is past its end.
      return data == null || index > data.length - 1 ? 0 : data[index];
    }

    private void accumulate(EntryEvent event, int currentTime)
    {
      // count grows by the caller's currentTime, not by one per event.
      count += currentTime;
      duration += event.getDuration();
      value += event.getThroughput();
      Object[] additionalData = event.getAdditionalData();
      // Additional values are summed only when the event's array fits in data. Only Integer and
      // Long entries are added; others are skipped. Example: data [5, 0] with event values [3,
      // "x"] becomes [8, 0].
      if (additionalData != null && data != null && additionalData.length <= data.length)
      {
        for (int i = 0; i < additionalData.length; i++)
        {
          Object data = additionalData[i];
          if (data instanceof Integer)
          {
            this.data[i] += ((Integer) data).intValue();
          }
          else if (data instanceof Long)
          {
            this.data[i] += ((Long) data).longValue();
          }
        }
      }
    }

    private void write(DataOutput out) throws IOException
    {
      out.writeLong(count);
      out.writeLong(duration);
      out.writeLong(value);
      // A null array is written as length 0, which reads back as null.
      if (data != null)
      {
        out.writeInt(data.length);
        for (int i = 0; i < data.length; i++)
        {
          out.writeLong(data[i]);
        }
      }
      else
      {
        out.writeInt(0);
      }
    }

    public String toString()
    {
      return "Sums{" +
          "otherTypeCount=" + count +
          ", otherTypeDuration=" + duration +
          ", otherTypeAdditionalDataSums=" + data +
          '}';
    }

    public void reset()
    {
      count = 0;
      duration = 0;
      value = 0;
      if (data != null)
      {
        for (int i = 0; i < data.length; i++)
        {
          data[i] = 0;
        }
      }
    }
  }
}

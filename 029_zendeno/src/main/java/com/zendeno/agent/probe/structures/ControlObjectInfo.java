/*
 * Accumulates runtime data for one control object: start and end time, a time series of sampled
 * states, per-slot Sums of counts, durations, bytes and numeric attributes, and a tagged
 * additional-data array. Events arrive through onStart, recordEvent, recordSample and onEnd, which
 * move currentState. sample() turns each change of currentState into a (state, time/10) pair in
 * the parallel states and stateTimes lists, and compacts them once maxStateSize would be passed.
 * write() emits the same field order the DataInput constructor reads back. Updates to sums and
 * state lists in recordEvent, sample, write and reset hold the object's monitor.
 */
package com.zendeno.agent.probe.structures;

import it.unimi.dsi.fastutil.bytes.ByteArrayList;
import it.unimi.dsi.fastutil.bytes.ByteList;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import com.zendeno.agent.probe.NodeRegistry;
import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.probe.event.ProbeValue;
import com.zendeno.agent.probe.recording.PoolIdProvider;
import com.zendeno.agent.probe.recording.ProbeRecorder;
import com.zendeno.agent.probe.recording.ProbeWriter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * A ControlObjectInfo stores the accumulated event information for a control object: start and
 * end time, sampled states, sums per event type and additional data.
 */
public class ControlObjectInfo implements ProbeValue,StateHolder {

  /**
   * Upper bound on stored state pairs before compaction. It is read per instance from the
   * zendeno.maxStateSize system property and defaults to 4000.
   */
  private final int maxStateSize = Integer.getInteger("zendeno.maxStateSize",4000);
  /**
   * Marker for no sampled state yet; reset() sets lastSampledState to it so the next sample()
   * always records a pair.
   */
  private static final int UNSET = Integer.MIN_VALUE;
  private long startTime;
  private long endTime;

  /**
   * Holds either a ProbeDescriptor or another registry node; getProbe() returns it only when it is
   * a ProbeDescriptor.
   */
  private Object descriptor;

  /**
   * The state times. The values are divided by 10 to make the required heap space smaller.
   * <p/>
   * Initialised lazily.
   */
  protected IntArrayList stateTimes;
  /**
   * State codes parallel to stateTimes: states[i] was current from stateTimes[i] on. This list is
   * also created lazily.
   */
  protected ByteArrayList states;
  /**
   * One Sums per slot. recordEvent picks a slot by index and recordSample picks one by event type
   * minus 10.
   */
  private final Sums[] sums;
  /**
   * Starts true so a new object is written at least once. Each mutation sets it, and only write
   * with alsoClear resets it.
   */
  private transient boolean changed = true;
  /**
   * Set once write has been called with alsoClear.
   */
  private transient boolean flushed;

  /**
   * Volatile because setCurrentState and the check in sample use it without the lock. It starts at
   * 3, the value recordEvent and sample fall back to; onEnd sets 2.
   */
  private volatile int currentState = 3;
  /**
   * Last state stored by sample(); a currentState that differs from it triggers a new pair.
   */
  private transient int lastSampledState = Integer.MIN_VALUE;

  private int id;

  private int type;

  private Object[] additionalData;

  /**
   * Fields are read in exactly the order write() emits them. Versions below 69 carry one extra
   * leading int, which is passed to ignoreLegacyInt. The descriptor id is looked up in dataPool.
   */
  public ControlObjectInfo(DataInput in, NodeRegistry dataPool, EventDescriptor eventDescriptor, int version)
      throws IOException {
    if (version < 69) {
      ignoreLegacyInt(in.readInt());
    }
    id = in.readInt();
    int descriptorId = in.readInt();
    descriptor = dataPool.getNode(descriptorId);
    startTime = in.readLong();
    endTime = in.readLong();
    type = in.readInt();
    readAdditionalData(in, eventDescriptor.getAdditionalControlObjectCount(), version);
    currentState = in.readInt();
    sums = new Sums[in.readInt()];

    for (int i = 0; i < sums.length; i++) {
      sums[i] = new Sums(in);
    }

    // Each state pair is stored as a byte followed by an int; capacity is reserved once before the
    // loop.
    int stateTimesSize = in.readInt();
    if (stateTimesSize > 0) {
      getStates2().ensureCapacity(stateTimesSize);
      getStateTimes().ensureCapacity(stateTimesSize);

      for (int i = 0; i < stateTimesSize; i++) {
        getStates2().add(in.readByte());
        getStateTimes().add(in.readInt());
      }
    }

  }

  /**
   * Creates a ControlObjectInfo with sums sized from the meta data.
   */
  public ControlObjectInfo(int id, ProbeMetaData metaData) {
    this.id = id;
    if (metaData != null) {
      // Keeps at least one slot even when the meta data names no sums.
      sums = new Sums[Math.max(metaData.getSumNames().length, 1)];
      // Each Sums gets one additional-sum counter per event descriptor.
      int additionalDataSize = metaData.getEventMetaData().getDescriptors().size();
      initSums(additionalDataSize);
    } else {
      // Without meta data there is a single slot and no additional sums.
      sums = new Sums[1];
      sums[0] = new Sums((long[])null);
    }

  }

  /**
   * Creates a ControlObjectInfo with the given descriptor.
   */
  public ControlObjectInfo(int id, Object descriptor, int sumsSize, int additionalDataSize) {
    this.id = id;
    this.descriptor = descriptor;
    this.sums = new Sums[sumsSize];
    initSums(additionalDataSize);
  }

  /**
   * A size of zero or less leaves the additional array null. getAdditionalDataSum then returns 0,
   * and addEvent skips attributes.
   */
  private void initSums(int additionalDataSize) {
    for (int i = 0; i < sums.length; i++) {
      sums[i] = new Sums(additionalDataSize > 0 ? new long[additionalDataSize] : null);
    }
  }

  /**
   * A null event leaves the descriptor and start time unchanged.
   */
  public synchronized void onStart(BaseProbeEvent event) {
    if (event != null) {
      descriptor = event.getDescriptor();
      startTime = event.getStartTime();
    }
  }

  /**
   * The end time is taken from the end event's start time. State 2 and changed are set even for a
   * null event.
   */
  public synchronized void onEnd(BaseProbeEvent event) {
    if (event != null) {
      endTime = event.getStartTime();
    }
    currentState = 2;
    changed = true;
  }

  public void setCurrentState(int newState) {
    this.currentState = newState;
  }

  /**
   * sumsIndex must lie within the sums array. With runtimeStateInEvent the event type becomes the
   * current state; otherwise the state falls back to 3. The next sample() records the change.
   */
  public synchronized void recordEvent(BaseProbeEvent probeEvent, int additionalDataSize, int sumsIndex,
      int quantity, boolean runtimeStateInEvent) {
    if (sums != null) {
      sums[sumsIndex].addEvent(probeEvent, additionalDataSize, quantity);
      changed = true;

      if (runtimeStateInEvent) {
        currentState = probeEvent.getType();
      } else {
        currentState = 3;
      }
    }
  }

  /**
   * Not synchronized. The event type selects the slot offset by 10, so type 12 adds to sums[2];
   * the type must be at least 10 and map into the array.
   */
  public void recordSample(ProbeEvent probeEvent) {
    sums[probeEvent.getType() - 10].addSample(probeEvent);
  }

  public boolean isChanged() {
    return changed;
  }

  public long getStartTime2() {
    return startTime;
  }

  public long getEndTime2() {
    return endTime;
  }

  public Sums getSums(int index) {
    return sums[index];
  }

  @Override
  public int getId() {
    return id;
  }

  public ProbeDescriptor getProbe() {
    return descriptor instanceof ProbeDescriptor ? (ProbeDescriptor)descriptor : null;
  }

  public void accept(ProbeWriter visitor) throws IOException {
    ProbeDescriptor probe = getProbe();
    if (probe != null) {
      visitor.write(probe);
    }
  }

  /**
   * Header fields are written without the lock. Sums and state pairs are written under it, so
   * sample() and recordEvent cannot change them partway through. With alsoClear, the written pairs
   * are dropped, flushed is set and changed is reset, so the next write carries only later pairs.
   * The descriptor is written as the probe id, or 0 for a non-probe descriptor.
   */
  public void write(DataOutput out, ProbeMetaData metaData, boolean alsoClear) throws IOException {
    out.writeInt(id);
    ProbeDescriptor probe = getProbe();
    out.writeInt(probe == null ? 0 : probe.getId());
    out.writeLong(startTime);
    out.writeLong(endTime);
    out.writeInt(type);
    BaseProbeEvent.writeAdditionalValues(out, metaData == null ? null
        : metaData.getAdditionalControlObjectData(), this, PoolIdProvider.NONE);
    out.writeInt(currentState);

    synchronized (this) {
      if (sums != null) {
        out.writeInt(sums.length);
        for (Sums sum : sums) {
          sum.write(out);
        }
      } else {
        out.writeInt(0);
      }

      // Tests the field directly so that writing does not allocate the lazy lists.
      int stateTimesSize = stateTimes == null ? 0 : getStateTimes().size();
      out.writeInt(stateTimesSize);
      for (int i = 0; i < stateTimesSize; i++) {
        out.writeByte(getStates2().getByte(i));
        out.writeInt(getStateTimes().getInt(i));
      }

      if (alsoClear && stateTimes != null) {
        getStateTimes().clear();
        getStates2().clear();
      }

      if (alsoClear) {
        flushed = true;
      }
    }

    if (changed & alsoClear) {
      changed = false;
    }
  }

  /**
   * Callback method to ignore the int which is no longer inserted. This method is only called for
   * older versions.
   */
  public void ignoreLegacyInt(int i) {

  }

  /**
   * Appends a pair only when currentState differs from the last sampled one, so a steady state
   * adds nothing. The time is divided by 10 and cast to int: relativeTime 12345 becomes 1234.
   * Compaction is checked before the add. With fixedThreadState the state reverts to 3 afterwards.
   */
  public void sample(long relativeTime, boolean fixedThreadState) {
    if (lastSampledState != currentState) {
      synchronized (this) {
        compactIfNeeded(1);
        getStateTimes().add((int)(relativeTime / 10));
        getStates2().add((byte)currentState);
        lastSampledState = currentState;
        changed = true;
      }
    }
    if (fixedThreadState) {
      currentState = 3;
    }
  }

  /**
   * Creates the list on first use; code that must not allocate tests the field for null first.
   */
  protected ByteArrayList getStates2() {
    if (states == null) {
      states = new ByteArrayList();
    }
    return states;
  }

  protected IntArrayList getStateTimes() {
    if (stateTimes == null) {
      stateTimes = new IntArrayList();
    }
    return stateTimes;
  }

  public void setType(int controlObjectType) {
    this.type = controlObjectType;
    changed = true;
  }

  public int getType() {
    return type;
  }

  public void setAdditionalData(Object[] additionalData) {
    this.additionalData = additionalData;
    changed = true;
  }

  /**
   * Ignored when metaData is null or index is not below the size of its additional-control-object
   * list. The array is sized to that list on first use.
   */
  public void setAdditionalDataAt(int index, Object value, ProbeMetaData metaData) {
    if (metaData != null) {
      List l = metaData.getAdditionalControlObjectData();
      if (l.size() > index) {
        if (additionalData == null) {
          additionalData = new Object[l.size()];
        }
        additionalData[index] = value;
        changed = true;
      }
    }
  }

  /**
   * Running totals for one slot: event count, summed duration, summed throughput and per-index
   * sums of numeric attributes.
   */
  public static class Sums {
    private long count;
    private long duration;
    private long bytes;

    private long[] additionalDataSums;

    private Sums(DataInput in) throws IOException {
      count = in.readLong();
      duration = in.readLong();
      bytes = in.readLong();
      int additionalDataSumsCount = in.readInt();
      if (additionalDataSumsCount > 0) {
        additionalDataSums = new long[additionalDataSumsCount];
        for (int i = 0; i < additionalDataSumsCount; i++) {
          additionalDataSums[i] = in.readLong();
        }
      }
    }

    private Sums(long[] additionalDataSums) {
      this.additionalDataSums = additionalDataSums;
    }

    public long getCount() {
      return count;
    }

    public long getDuration() {
      return duration;
    }

    public long getBytes() {
      return bytes;
    }

    public long getAdditionalDataSum(int i) {
      // A missing array or an out-of-range index reads as 0.
      if (additionalDataSums != null && i <= additionalDataSums.length - 1) {
        return additionalDataSums[i];
      }
      return 0;
    }

    /**
     * A sample always counts as one, whereas addEvent adds its quantity.
     */
    private void addSample(ProbeEvent probeEvent) {
      count++;
      duration += probeEvent.getDuration();
      bytes += probeEvent.getThroughput();
    }

    /**
     * Attributes are summed only when additionalDataSize fits the array. Only Integer and Long
     * values are added; other types and nulls are skipped.
     */
    private void addEvent(BaseProbeEvent probeEvent, int additionalDataSize, int quantity) {
      count += quantity;
      duration += probeEvent.getDuration();
      bytes += probeEvent.getThroughput();

      if (additionalDataSums != null && additionalDataSize <= additionalDataSums.length) {
        for (int i = 0; i < additionalDataSize; i++) {
          Object o = probeEvent.getAttribute(i);
          if (o instanceof Integer) {
            int value = (Integer)o;
            additionalDataSums[i] += value;
          } else if (o instanceof Long) {
            long value = (Long)o;
            additionalDataSums[i] += value;
          }
        }
      }
    }
    
    /**
     * A null array is written as length 0, which the reading constructor turns back into null.
     */
    private void write(DataOutput out) throws IOException {
      out.writeLong(count);
      out.writeLong(duration);
      out.writeLong(bytes);
      if (additionalDataSums != null) {
        out.writeInt(additionalDataSums.length);

        for (long additionalDataSum : additionalDataSums) {
          out.writeLong(additionalDataSum);
        }

      } else {
        out.writeInt(0);
      }
    }

    @Override
    public String toString() {
      return "Sums{" +
          "count=" + count +
          ", duration=" + duration +
          ", additionalDataSums=" + Arrays.toString(additionalDataSums) +
          '}';
    }

    /**
     * Zeroes the totals but keeps the additional array at its length.
     */
    public void clear2() {
      count = 0;
      duration = 0;
      bytes = 0;
      if (additionalDataSums != null) {
        Arrays.fill(additionalDataSums, 0);
      }
    }
  }

  public Object getDescriptor() {
    return descriptor;
  }

  /**
   * Re-resolves the descriptor through the recorder by its string form. Then, under the lock, it
   * restores state 3, sets UNSET, creates empty state lists and zeroes the sums. changed is set so
   * the cleared object gets written.
   */
  public void reset(ProbeRecorder probeRecorder) {
    if (descriptor != null) {
      descriptor = probeRecorder.getDescriptor(descriptor.toString());
    }
    synchronized (this) {
      currentState = 3;
      lastSampledState = UNSET;

      states = new ByteArrayList();
      stateTimes = new IntArrayList();

      if (sums != null) {
        for (Sums s : sums) {
          s.clear2();
        }
      }
      changed = true;
    }
  }

  /**
   * An end time counts only when positive; onEnd copies it from the end event.
   */
  public boolean hasEndTime() {
    return endTime > 0;
  }

  /**
   * The object serves as its own StateHolder.
   */
  @Override
  public ControlObjectInfo getState() {
    return this;
  }

  @Override
  public Object getAdditionalDataAt(int index) {
    if (additionalData != null && index < additionalData.length) {
      return additionalData[index];
    }
    return null;
  }

  public boolean isFlushed() {
    return flushed;
  }

  /**
   * Shifts each stored time by offset, in the same divided-by-10 units: offset 5 turns 100 into
   * 105. Does nothing before the first sample.
   */
  public void addToStateTimes(int offset) {
    if (stateTimes != null) {
      for (int i = 0; i < stateTimes.size(); i++) {
        stateTimes.set(i, stateTimes.getInt(i) + offset);
      }
    }
  }

  /**
   * Calls the lazy getters, so printing creates empty state lists when none exist.
   */
  @Override
  public String toString() {
    return "ControlObjectInfo{" +
        "descriptor=" + descriptor +
        ", startTime=" + startTime +
        ", endTime=" + endTime +
        ", stateTime=" + getStateTimes() +
        ", state=" + getStates2() +
        ", sums=" + Arrays.toString(sums) +
        ", changed=" + changed +
        ", currentState=" + currentState +
        ", lastSampledState=" + lastSampledState +
        ", id=" + id +
        ", type=" + type +
        ", additionalData=" + Arrays.toString(additionalData) +
        '}';
  }

  /**
   * Reads tagged values until a 0 tag, and each tag advances the index by one. Tags follow the
   * ProbeDataType codes: 2 and 3 are strings, 4 an interned string, 6 and 11 ints, 7 long, 8
   * float, 9 double. Other tags read no payload and leave their slot null. The array is sized to
   * structureLength on the first tag, so the stream may hold at most that many values. The local
   * type is separate from the field.
   */
  private void readAdditionalData(DataInput in, int structureLength, int version) throws IOException {
    byte type = in.readByte();
    int index = 0;

    Object[] a = additionalData;
    while (type != 0) {
      if (a == null) {
        a = new Object[structureLength];
      }
      switch (type) {
      case 2:
        // fall-through
      case 3:
        a[index] = in.readUTF();
        break;
      case 4:
        a[index] = in.readUTF().intern();
        break;
      case 6:
        // fall-through
      case 11:
        a[index] = in.readInt();
        break;
      case 7:
        a[index] = in.readLong();
        break;
      case 8:
        a[index] = in.readFloat();
        break;
      case 9:
        a[index] = in.readDouble();
        break;
      }

      type = in.readByte();
      index++;
    }
    additionalData = a;
  }

  /**
   * True when both lists exist and adding neededInserts would exceed maxStateSize: with 4000
   * entries, one insert gives 4001 > 4000.
   */
  protected boolean needsCompaction(int neededInserts) {
    return states != null && stateTimes != null && neededInserts > 0 &&
        stateTimes.size() + neededInserts > maxStateSize;
  }

  /**
   * Must be called with ControlObjectInfo Object lock
   *
   * @param neededInserts additional items
   */
  private void compactIfNeeded(int neededInserts) {
    // Swaps in lists with about half the entries; the caller, such as sample(), already holds the
    // lock.
    if (needsCompaction(neededInserts)) {
      ByteArrayList newState = new ByteArrayList(states.size());
      IntArrayList newStateTimes = new IntArrayList(stateTimes.size());
      compact(states,stateTimes,newState,newStateTimes);
      this.states = newState;
      this.stateTimes = newStateTimes;
    }
  }

  /**
   * Merges neighbours pairwise: entries i and i+1 become one entry with the time of i and the
   * state chosen by pickState. An odd last entry is copied unchanged, so five entries become
   * three: (0,1), (2,3) and entry 4. The count is taken from states, which must match stateTimes
   * in length.
   */
  public static void compact(ByteList states, IntList stateTimes, ByteList newState, IntList newStateTimes) {
    int step = 2;
    int stateTimesSize = states.size();
    for (int i = 0; i <= stateTimesSize - step; i += step) {
      byte state = pickState(i, states, stateTimes);
      newStateTimes.add(stateTimes.getInt(i));
      newState.add(state);
    }
    if (stateTimesSize % 2 == 1) {
      newStateTimes.add(stateTimes.getInt(stateTimesSize - 1));
      newState.add(states.getByte(stateTimesSize - 1));
    }
  }

  /**
   * Keeps the state that lasted longer within the pair. With no entry after the pair, or a zero
   * time there, state i is kept. Times 0, 30, 40 keep state i (30 > 10); times 10, 20, 50 keep
   * state i+1 (10 < 30). Ties keep state i+1.
   */
  private static byte pickState(int i, ByteList states, IntList stateTimes) {
    if (i > stateTimes.size() - 3 || stateTimes.getInt(i + 2) == 0) {
      return states.getByte(i);
    }
    if (stateTimes.getInt(i + 1) - stateTimes.getInt(i) > stateTimes.getInt(i + 2) - stateTimes.getInt(i + 1)) {
      return states.getByte(i);
    } else {
      return states.getByte(i + 1);
    }
  }

}

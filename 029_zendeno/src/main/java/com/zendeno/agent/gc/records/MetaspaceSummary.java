package com.zendeno.agent.gc.records;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Metaspace usage of one garbage collection, taken before or after it: committed, used and reserved
 * sizes of the whole metaspace, of its data part and of its class part.
 */
public class MetaspaceSummary {
  private final int gcId;
  private final boolean before;
  private final long committedTotal;
  private final long usedTotal;
  private final long reservedTotal;
  private final long committedOther;
  private final long usedOther;
  private final long reservedOther;
  private final long committedClass;
  private final long usedClass;
  private final long reservedClass;

  public MetaspaceSummary(int gcId, boolean before, long committedTotal, long usedTotal, long reservedTotal,
                          long committedOther, long usedOther, long reservedOther,
                          long committedClass, long usedClass, long reservedClass) {
    this.gcId = gcId;
    this.before = before;
    this.committedTotal = committedTotal;
    this.usedTotal = usedTotal;
    this.reservedTotal = reservedTotal;
    this.committedOther = committedOther;
    this.usedOther = usedOther;
    this.reservedOther = reservedOther;
    this.committedClass = committedClass;
    this.usedClass = usedClass;
    this.reservedClass = reservedClass;
  }

  /**
   * Reads what writeTo wrote.
   */
  public MetaspaceSummary(DataInput in, int version) throws IOException {
    this(in.readInt(), in.readBoolean(), in.readLong(), in.readLong(), in.readLong(), in.readLong(), in.readLong(),
      in.readLong(), in.readLong(), in.readLong(), in.readLong());
  }

  public void writeTo(DataOutput out) throws IOException {
    out.writeInt(gcId);
    out.writeBoolean(before);
    out.writeLong(committedTotal);
    out.writeLong(usedTotal);
    out.writeLong(reservedTotal);
    out.writeLong(committedOther);
    out.writeLong(usedOther);
    out.writeLong(reservedOther);
    out.writeLong(committedClass);
    out.writeLong(usedClass);
    out.writeLong(reservedClass);
  }

  public int getGcId() {
    return gcId;
  }

  public boolean isBefore() {
    return before;
  }

  public long getCommittedTotal() {
    return committedTotal;
  }

  public long getUsedTotal() {
    return usedTotal;
  }

  public long getReservedTotal() {
    return reservedTotal;
  }

  public long getCommittedOther() {
    return committedOther;
  }

  public long getUsedOther() {
    return usedOther;
  }

  public long getReservedOther() {
    return reservedOther;
  }

  public long getCommittedClass() {
    return committedClass;
  }

  public long getUsedClass() {
    return usedClass;
  }

  public long getReservedClass() {
    return reservedClass;
  }

  @Override
  public String toString() {
    return "MetaspaceSummary{gcId=" + gcId + ", before=" + before + ", committed=" + committedTotal + ", used="
      + usedTotal + ", reserved=" + reservedTotal + '}';
  }
}

package com.zendeno.agent.gc.records;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Heap usage of one garbage collection, taken before or after it.
 */
public class HeapSummary {
  private final int gcId;
  private final boolean before;
  private final long used;
  private final long committed;
  private final long reserved;

  public HeapSummary(int gcId, boolean before, long used, long committed, long reserved) {
    this.gcId = gcId;
    this.before = before;
    this.used = used;
    this.committed = committed;
    this.reserved = reserved;
  }

  /**
   * Reads what writeTo wrote.
   */
  public HeapSummary(DataInput in, int version) throws IOException {
    this(in.readInt(), in.readBoolean(), in.readLong(), in.readLong(), in.readLong());
  }

  public void writeTo(DataOutput out) throws IOException {
    out.writeInt(gcId);
    out.writeBoolean(before);
    out.writeLong(used);
    out.writeLong(committed);
    out.writeLong(reserved);
  }

  public int getGcId() {
    return gcId;
  }

  public boolean isBefore() {
    return before;
  }

  public long getUsed() {
    return used;
  }

  public long getCommitted() {
    return committed;
  }

  public long getReserved() {
    return reserved;
  }

  @Override
  public String toString() {
    return "HeapSummary{gcId=" + gcId + ", before=" + before + ", used=" + used + ", committed=" + committed
      + ", reserved=" + reserved + '}';
  }
}

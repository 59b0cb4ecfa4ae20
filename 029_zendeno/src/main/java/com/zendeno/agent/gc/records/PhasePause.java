package com.zendeno.agent.gc.records;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * One pause phase of a garbage collection: its nesting level, name and duration in nanoseconds.
 */
public class PhasePause {
  private final int gcId;
  private final int level;
  private final String name;
  private final long duration;

  public PhasePause(int gcId, int level, String name, long duration) {
    this.gcId = gcId;
    this.level = level;
    this.name = name;
    this.duration = duration;
  }

  /**
   * Reads what writeTo wrote.
   */
  public PhasePause(DataInput in, int version) throws IOException {
    this(in.readInt(), in.readInt(), in.readUTF(), in.readLong());
  }

  public void writeTo(DataOutput out) throws IOException {
    out.writeInt(gcId);
    out.writeInt(level);
    out.writeUTF(name == null ? "" : name);
    out.writeLong(duration);
  }

  public int getGcId() {
    return gcId;
  }

  public int getLevel() {
    return level;
  }

  public String getName() {
    return name;
  }

  public long getDuration() {
    return duration;
  }

  @Override
  public String toString() {
    return "PhasePause{gcId=" + gcId + ", level=" + level + ", name=" + name + ", duration=" + duration + '}';
  }
}

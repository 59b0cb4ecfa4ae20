package com.zendeno.core.heap2;

import com.zendeno.agent.gc.records.GcRecord;
import com.zendeno.agent.gc.records.HeapSummary;
import com.zendeno.agent.gc.records.MetaspaceSummary;
import com.zendeno.agent.gc.records.PhasePause;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A single garbage collection with its pauses and heap summaries.
 */
public class GarbageCollection {
  public final int gcId;
  private final List<PhasePause> phasePauses = new ArrayList<>();
  protected long startTimeMicros;
  protected long durationNanos;
  protected long sumOfPausesNanos;
  protected long longestPauseNanos;
  protected String name;
  protected String cause;
  protected long softRefs;
  protected long weakRefs;
  protected long finalRefs;
  protected long phantomRefs;
  protected HeapSummary heapSummaryBefore;
  protected HeapSummary heapSummaryAfter;
  protected MetaspaceSummary metaspaceSummaryBefore;
  protected MetaspaceSummary metaspaceSummaryAfter;

  public GarbageCollection(int gcId) {
    this.gcId = gcId;
  }

  /**
   * The read order must match writeTo field for field.
   */
  public GarbageCollection(DataInput in, int idByteCount) throws IOException {
    gcId = in.readInt();
    int phasePauseCount = in.readInt();
    for (int i = 0; i < phasePauseCount; i++) {
      phasePauses.add(new PhasePause(in, idByteCount));
    }
    startTimeMicros = in.readLong();
    durationNanos = in.readLong();
    sumOfPausesNanos = in.readLong();
    longestPauseNanos = in.readLong();
    name = in.readUTF();
    cause = in.readUTF();
    softRefs = in.readLong();
    weakRefs = in.readLong();
    finalRefs = in.readLong();
    phantomRefs = in.readLong();
    // Each summary comes after a presence flag written by writeHeapSummary or
    // writeMetaspaceSummary.
    if (in.readBoolean()) {
      heapSummaryBefore = new HeapSummary(in, idByteCount);
    }
    if (in.readBoolean()) {
      heapSummaryAfter = new HeapSummary(in, idByteCount);
    }
    if (in.readBoolean()) {
      metaspaceSummaryBefore = new MetaspaceSummary(in, idByteCount);
    }
    if (in.readBoolean()) {
      metaspaceSummaryAfter = new MetaspaceSummary(in, idByteCount);
    }
  }

  public void writeTo(DataOutput out) throws IOException {
    out.writeInt(gcId);
    out.writeInt(phasePauses.size());
    for (PhasePause pause : phasePauses) {
      pause.writeTo(out);
    }
    out.writeLong(startTimeMicros);
    out.writeLong(durationNanos);
    out.writeLong(sumOfPausesNanos);
    out.writeLong(longestPauseNanos);
    // A null name or cause is written as "" and reads back as "", not null.
    out.writeUTF(name == null ? "" : name);
    out.writeUTF(cause == null ? "" : cause);
    out.writeLong(softRefs);
    out.writeLong(weakRefs);
    out.writeLong(finalRefs);
    out.writeLong(phantomRefs);
    writeHeapSummary(heapSummaryBefore, out);
    writeHeapSummary(heapSummaryAfter, out);
    writeMetaspaceSummary(metaspaceSummaryBefore, out);
    writeMetaspaceSummary(metaspaceSummaryAfter, out);
  }

  private static void writeMetaspaceSummary(MetaspaceSummary summary, DataOutput out) throws IOException {
    if (summary == null) {
      out.writeBoolean(false);
    }
    else {
      out.writeBoolean(true);
      summary.writeTo(out);
    }
  }

  private static void writeHeapSummary(HeapSummary heapSummaries, DataOutput out) throws IOException {
    if (heapSummaries == null) {
      out.writeBoolean(false);
    }
    else {
      out.writeBoolean(true);
      heapSummaries.writeTo(out);
    }
  }

  /**
   * Returns true if this {@linkplain GarbageCollection} has a non-empty name and a non-zero
   * start time.
   *
   * @return true if this {@linkplain GarbageCollection} is valid
   */
  public boolean isValid() {
    // A collection with an empty name or a start time of 0 counts as not filled in yet.
    return name != null && !name.isEmpty() && startTimeMicros != 0L;
  }

  /**
   * Returns the GC id.
   *
   * @return the GC id
   */
  public int getGcId() {
    return gcId;
  }

  /**
   * Returns a list of pauses made by the garbage collector.
   *
   * @return a list of pauses made by the garbage collector.
   */
  public List<PhasePause> getPhasePauses() {
    return phasePauses;
  }

  /**
   * Returns the start time of this GC in microseconds.
   *
   * @return the start time of this GC in microseconds
   */
  public long getStartTimeMicros() {
    return startTimeMicros;
  }

  /**
   * Returns the total time used by this GC in nanoseconds.
   *
   * @return the total time used by this GC in nanoseconds
   */
  public long getDurationNanos() {
    return durationNanos;
  }

  /**
   * Returns the sum of the pause times.
   *
   * @return the sum of the pause times in nanoseconds
   */
  public long getSumOfPausesNanos() {
    return sumOfPausesNanos;
  }

  /**
   * Returns the longest pause time.
   *
   * @return the longest pause time in nanoseconds
   */
  public long getLongestPauseNanos() {
    return longestPauseNanos;
  }

  /**
   * Returns the name of this GC.
   *
   * @return the name of this GC
   */
  public String getName() {
    return name;
  }

  /**
   * Returns the cause of this GC.
   *
   * @return the cause of this GC
   */
  public String getCause() {
    return cause;
  }

  /**
   * Returns the number of processed soft references.
   */
  public long getSoftRefs() {
    return softRefs;
  }

  /**
   * Returns the number of processed weak references.
   */
  public long getWeakRefs() {
    return weakRefs;
  }

  /**
   * Returns the number of processed final references.
   */
  public long getFinalRefs() {
    return finalRefs;
  }

  /**
   * Returns the number of processed phantom references.
   */
  public long getPhantomRefs() {
    return phantomRefs;
  }

  public HeapSummary getHeapSummaryBefore() {
    return heapSummaryBefore;
  }

  public HeapSummary getHeapSummaryAfter() {
    return heapSummaryAfter;
  }

  public MetaspaceSummary getMetaspaceSummaryBefore() {
    return metaspaceSummaryBefore;
  }

  public MetaspaceSummary getMetaspaceSummaryAfter() {
    return metaspaceSummaryAfter;
  }

  public void setSoftRefs(long softRefs) {
    this.softRefs = softRefs;
  }

  public void setWeakRefs(long weakRefs) {
    this.weakRefs = weakRefs;
  }

  public void setFinalRefs(long finalRefs) {
    this.finalRefs = finalRefs;
  }

  public void setPhantomRefs(long phantomRefs) {
    this.phantomRefs = phantomRefs;
  }

  public void addPhasePause(PhasePause phasePause) {
    phasePauses.add(phasePause);
  }

  /**
   * The summaries and pauses are shared with the copy, not duplicated; only the pause list itself
   * is new.
   */
  public GarbageCollection copy() {
    GarbageCollection result = new GarbageCollection(gcId);
    result.startTimeMicros = startTimeMicros;
    result.durationNanos = durationNanos;
    result.sumOfPausesNanos = sumOfPausesNanos;
    result.longestPauseNanos = longestPauseNanos;
    result.name = name;
    result.cause = cause;
    result.heapSummaryBefore = heapSummaryBefore;
    result.heapSummaryAfter = heapSummaryAfter;
    result.metaspaceSummaryBefore = metaspaceSummaryBefore;
    result.metaspaceSummaryAfter = metaspaceSummaryAfter;
    result.softRefs = softRefs;
    result.weakRefs = weakRefs;
    result.finalRefs = finalRefs;
    result.phantomRefs = phantomRefs;
    result.phasePauses.addAll(phasePauses);
    return result;
  }

  public String toString() {
    return "GarbageCollection{"
      + "gcId=" + gcId
      + ", phasePauses=" + phasePauses
      + ", startTimeMicros=" + startTimeMicros
      + ", durationNanos=" + durationNanos
      + ", sumOfPausesNanos=" + sumOfPausesNanos
      + ", longestPauseNanos=" + longestPauseNanos
      + ", name='" + name + '\''
      + ", cause='" + cause + '\''
      + ", softRefs=" + softRefs
      + ", weakRefs=" + weakRefs
      + ", finalRefs=" + finalRefs
      + ", phantomRefs=" + phantomRefs
      + ", heapSummaryBefore=" + heapSummaryBefore
      + ", heapSummaryAfter=" + heapSummaryAfter
      + ", metaspaceSummaryBefore=" + metaspaceSummaryBefore
      + ", metaspaceSummaryAfter=" + metaspaceSummaryAfter
      + '}';
  }

  /**
   * Copies only the timing, name and cause; the reference counts, summaries and pauses stay
   * unchanged.
   */
  public void copyFrom(GcRecord gcRecord) {
    this.startTimeMicros = gcRecord.startTimeMicros;
    this.durationNanos = gcRecord.durationNanos;
    this.sumOfPausesNanos = gcRecord.sumOfPausesNanos;
    this.longestPauseNanos = gcRecord.longestPauseNanos;
    this.name = gcRecord.name;
    this.cause = gcRecord.cause;
  }

  /**
   * isBefore decides which slot is set; a second summary for the same slot replaces the first.
   */
  public void setHeapSummary(HeapSummary heapSummary) {
    if (heapSummary.isBefore()) {
      this.heapSummaryBefore = heapSummary;
    }
    else {
      this.heapSummaryAfter = heapSummary;
    }
  }

  public void setMetaspaceSummary(MetaspaceSummary metaspaceSummary) {
    if (metaspaceSummary.isBefore()) {
      this.metaspaceSummaryBefore = metaspaceSummary;
    }
    else {
      this.metaspaceSummaryAfter = metaspaceSummary;
    }
  }
}

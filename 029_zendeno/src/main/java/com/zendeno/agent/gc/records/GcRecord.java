package com.zendeno.agent.gc.records;

/**
 * Timing, name and cause of one garbage collection, as GarbageCollection.copyFrom takes them.
 */
public class GcRecord {
  public final int gcId;
  public final long startTimeMicros;
  public final long durationNanos;
  public final long sumOfPausesNanos;
  public final long longestPauseNanos;
  public final String name;
  public final String cause;

  public GcRecord(int gcId, long startTimeMicros, long durationNanos, long sumOfPausesNanos, long longestPauseNanos,
                  String name, String cause) {
    this.gcId = gcId;
    this.startTimeMicros = startTimeMicros;
    this.durationNanos = durationNanos;
    this.sumOfPausesNanos = sumOfPausesNanos;
    this.longestPauseNanos = longestPauseNanos;
    this.name = name;
    this.cause = cause;
  }

  public int getGcId() {
    return gcId;
  }
}

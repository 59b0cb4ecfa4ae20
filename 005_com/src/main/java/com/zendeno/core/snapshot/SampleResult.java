/*
 * Result that holds a kind with either a start and end pair or an enabled flag, or an exception.
 * Fields that a constructor does not set stay 0 or false.
 */
package com.zendeno.core.snapshot;

public class SampleResult extends NoDataRecord {

  private int kind;
  private long start;
  private long end;
  private boolean enabled;

  public SampleResult(int kind, long start, long end) {
    this.kind = kind;
    this.start = start;
    this.end = end;
  }

  public SampleResult(int kind, boolean enabled) {
    this.kind = kind;
    this.enabled = enabled;
  }

  public SampleResult(Throwable exception) {
    super(exception);
  }

  public int getKind() {
    return kind;
  }

  public long getStart() {
    return start;
  }

  public long getEnd() {
    return end;
  }

  public boolean isEnabled() {
    return enabled;
  }
}

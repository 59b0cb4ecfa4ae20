/*
 * Mutable start/end pair used as a selected range; GraphBase merges ranges with overlaps and
 * extendTo.
 */
package com.zendeno.frontend.chart;

public class LoadedClass {
  private int start;
  private int end;

  public LoadedClass(int start, int end) {
    this.start = start;
    this.end = end;
  }

  public int getStart() {
    return start;
  }

  public int getEnd() {
    return end;
  }

  public boolean overlaps(LoadedClass range) {
    return range.start < end && range.end >= start;
  }

  /**
   * Widens this range to cover both, e.g. [5,8] extended by [2,6] gives [2,8].
   */
  public void extendTo(LoadedClass range) {
    start = Math.min(start, range.start);
    end = Math.max(end, range.end);
  }
}

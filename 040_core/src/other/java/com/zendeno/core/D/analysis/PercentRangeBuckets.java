/*
 * Sorts values into ten-wide buckets labelled by range, folding 100 into the 90-100 bucket; labels
 * carry a percent sign when requested.
 */
package com.zendeno.core.D.analysis;

import com.zendeno.core.analysis.HeapAnalysis;

public class PercentRangeBuckets extends SizeBuckets {
  private boolean percent;

  public PercentRangeBuckets(long classId, HeapAnalysis snapshot, boolean percent) {
    super(classId, snapshot);
    this.percent = percent;
  }

  protected String formatLabel(String objectType, Long value) {
    return value + " - " + ((value == 90) ? 100 : value + 9) + (percent ? "% " : " ") + objectType;
  }

  protected long bucketOf(long value) {
    if (value == 100) {
      return 90;
    }

    // For example 47 goes to 40, labelled "40 - 49".
    return value / 10 * 10;
  }

}

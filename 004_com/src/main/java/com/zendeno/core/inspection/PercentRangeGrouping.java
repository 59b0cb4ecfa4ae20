/*
 * Groups percentages into buckets of ten for RangeGrouping and labels each bucket as a span, with
 * an optional percent sign.
 */
package com.zendeno.core.inspection;

import com.zendeno.core.analysis.AbstractHeapAnalysis;

public class PercentRangeGrouping extends RangeGrouping {
  private boolean percentSuffix;

  public PercentRangeGrouping(long constant, AbstractHeapAnalysis analysis, boolean percentSuffix) {
    super(constant, analysis);
    this.percentSuffix = percentSuffix;
  }

  protected String formatLabel(String suffix, Long i) {
    return i + " - " + (i.longValue() == 90 ? 100 : i.longValue() + 9) + (percentSuffix ? "% " : " ") + suffix;
  }

  protected long bucketStart(long item) {
    // 100 joins the top bucket, so 100 gives 90 (labelled 90 - 100) and 47 gives 40.
    if (item == 100)
      return 90;
    return item / 10 * 10;
  }
}

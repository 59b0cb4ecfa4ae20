/*
 * Groups counts for RangeGrouping into buckets that start at 1, 2 or 5 times a power of ten. It
 * labels 0 and 1 on their own and every other bucket as a start-end span.
 */
package com.zendeno.core.inspection;

import com.zendeno.core.analysis.AbstractHeapAnalysis;

public class PowerOfTenGrouping extends RangeGrouping {
  public PowerOfTenGrouping(long constant, AbstractHeapAnalysis analysis) {
    super(constant, analysis);
  }

  protected String formatLabel(String suffix, Long i) {
    if (i.longValue() == 0) {
      return i + " " + suffix + "s";
    }
    else if (i.longValue() == 1) {
      return i + " " + suffix;
    }
    else {
      return i + "-" + upperBound(i.longValue()) + " " + suffix + "s";
    }
  }

  protected long bucketStart(long item) {
    if (item == 0) return 0;
    long p = powerOfTen(item);
    // This is the leading digit: for 37, p is 10 and the digit is 3, so the bucket starts at 20
    // and upperBound gives 49.
    int digit = (int) (item / p);
    if (digit >= 5) return p * 5;
    if (digit >= 2) return p * 2;
    return p;
  }

  private long upperBound(long item) {
    if (item == 0) return 0;
    long p = powerOfTen(item);
    int digit = (int) (item / p);
    if (digit >= 5) return p * 10 - 1;
    if (digit >= 2) return p * 5 - 1;
    return p * 2 - 1;
  }

  /**
   * Returns the largest power of ten not above item, found by dividing down; any value below 10
   * gives 1.
   */
  private static long powerOfTen(long item) {
    long result = 1;
    for (long t = item; t >= 10; t /= 10) {
      result *= 10;
    }
    return result;
  }
}

/*
 * Sorts sizes into buckets that start at 1, 2 or 5 times a power of ten, and labels each bucket
 * with its size range. SizeBuckets calls bucketOf to pick a bucket key and formatLabel when
 * building the result.
 */
package com.zendeno.core.D.analysis;

import com.zendeno.core.analysis.HeapAnalysis;

public class DecadeSizeBuckets extends SizeBuckets {

  public DecadeSizeBuckets(final long minSize, final HeapAnalysis dump) {
    super(minSize, dump);
  }

  /**
   * Key 0 gives "0 <desc>s" and key 1 gives "1 <desc>". Any other key gives a range, for example
   * 200 gives "200-499 <desc>s".
   */
  protected String formatLabel(final String superDesc, final Long size) {
    if (size.longValue() == 0L) {
      return new StringBuffer().append(size).append(" ").append(superDesc).append("s").toString();
    } else if (size.longValue() == 1L) {
      return new StringBuffer().append(size).append(" ").append(superDesc).toString();
    } else {
      return new StringBuffer().append(size).append("-").append(upperBound(size.longValue())).append(" ")
          .append(superDesc).append("s").toString();
    }
  }

  /**
   * Maps a value to the lower bound of its bucket. For example, 347 gives a power of 100 and a
   * leading digit of 3, so it lands in bucket 200; 5 lands in 5; 12 lands in 10.
   */
  protected long bucketOf(final long value) {
    if (value == 0) {
      return 0;
    }
    long powerOfTen = powerOfTenBelow(value);
    int nextSignificantDecade = (int) (value / powerOfTen);
    if (nextSignificantDecade >= 5) {
      return 5 * powerOfTen;
    } else if (nextSignificantDecade >= 2) {
      return 2 * powerOfTen;
    } else {
      return powerOfTen;
    }
  }

  /**
   * Gives the last value before the next bucket starts. For example, 200 has a leading digit of 2,
   * so the bound is 5*100-1 = 499; 5 gives 9; 1 gives 1.
   */
  private long upperBound(final long value) {
    if (value == 0) {
      return 0;
    }
    long powerOfTen = powerOfTenBelow(value);
    int nextSignificantDecade = (int) (value / powerOfTen);
    if (nextSignificantDecade >= 5) {
      return 10L * powerOfTen - 1;
    } else if (nextSignificantDecade >= 2) {
      return 5L * powerOfTen - 1;
    } else {
      return 2L * powerOfTen - 1;
    }
  }

  /**
   * Returns the largest power of ten not above the value: 9 gives 1, 10 gives 10, 999 gives 100.
   */
  private static long powerOfTenBelow(final long value) {
    long r = 1;
    for (long v = value; v >= 10; v /= 10) {
      r *= 10;
    }
    return r;
  }
}

/*
 * Per-node statistics: percentage value, self and total weight, and truncation and synthetic
 * flags.
 */
package com.zendeno.core.calltree;

public interface NodeStats {
  long percentageValue();

  int selfWeight();

  int totalWeight();

  boolean isTruncated();

  boolean isSynthetic();

}

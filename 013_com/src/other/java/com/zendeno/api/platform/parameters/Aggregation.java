/*
 * Aggregation levels offered to callers. Each constant wraps a core AggregationLevel and takes its
 * name and string form from it.
 */
package com.zendeno.api.platform.parameters;

import com.zendeno.core.comm.parameters.AggregationLevel;

public enum Aggregation {

  METHOD(AggregationLevel.METHOD),
  CLASS(AggregationLevel.CLASS),
  PACKAGE(AggregationLevel.PACKAGE),
  /**
   * Wraps JEE_SPRING, so getName and toString give that level's text, not J2EE_COMPONENTS.
   */
  J2EE_COMPONENTS(AggregationLevel.JEE_SPRING);

  private final AggregationLevel base;

  Aggregation(AggregationLevel base) {
    this.base = base;
  }

  public String getName() {
    return base.getName();
  }

  @Override
  public String toString() {
    return base.toString();
  }
}

package com.zendeno.api.platform.parameters;

import com.zendeno.core.comm.parameters.AggregationSettings;

/**
 * Wraps AggregationSettings so the public API exposes a typesafe set of aggregation levels.
 */
public enum Aggregation {
  METHOD(AggregationSettings.METHOD),
  CLASS(AggregationSettings.CLASS),
  PACKAGE(AggregationSettings.PACKAGE),
  J2EE_COMPONENTS(AggregationSettings.J2EE_COMPONENTS);

  /**
   * Returns the name of this aggregation level as a plain string.
   *
   * @return the name of this aggregation level
   */
  public String getName() {
    // Name and string form are taken from the wrapped setting, not from the enum constant name.
    return base.getName();
  }

  public String toString() {
    return base.toString();
  }


  private Aggregation(AggregationSettings base) {
    this.base = base;
  }

  private AggregationSettings base;
}

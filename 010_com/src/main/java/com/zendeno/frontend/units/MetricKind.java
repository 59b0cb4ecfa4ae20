/*
 * Pairs each metric kind with its unit enum class, a default unit of that class, and a label read
 * from FrontendMessages when the enum is initialized.
 */
package com.zendeno.frontend.units;

import com.zendeno.frontend.FrontendMessages;

public enum MetricKind {
  ELAPSED_TIME(ElapsedUnit.class, ElapsedUnit.MILLISECONDS, FrontendMessages.getMessage("time.label")),
  DURATION(DurationUnit2.class, DurationUnit2.MILLISECONDS, FrontendMessages.getMessage("duration.label")),
  MEMORY(MemoryUnit.class, MemoryUnit.BYTES, FrontendMessages.getMessage("memory.label")),
  COUNT(CountUnit.class, CountUnit.UNIT, FrontendMessages.getMessage("count.label"));
  
  private final Class<? extends UnitScale> type;
  private final String label;
  private final UnitScale unit;

  /**
   * The shared type parameter makes the compiler check that the default unit belongs to the given
   * class.
   */
  private <T extends UnitScale> MetricKind(Class<T> type, T unit, String label) {
    this.type = type;
    this.label = label;
    this.unit = unit;
  }

  public Class<? extends UnitScale> getType() {
    return type;
  }

  public UnitScale getUnit() {
    return unit;
  }

  public String getLabel() {
    return label;
  }
}

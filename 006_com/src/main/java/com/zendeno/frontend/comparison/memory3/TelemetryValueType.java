/*
 * Kinds of value a telemetry comparison can extract from each snapshot; each constant has a
 * description, which toString also returns for display, and a key used in export options.
 */
package com.zendeno.frontend.comparison.memory3;

import com.zendeno.core.comm.command.Labeled;

public enum TelemetryValueType implements Labeled {
  CURRENT("Current value (when snapshot was saved)", "current"),
  MAXIMUM("Maximum value", "maximum"),
  BOOKMARK("Value at bookmark", "bookmark");

  private String description;
  private String key;

  public static TelemetryValueType fromKey(String key) {
    // Null means the option was not given and defaults to CURRENT; an unknown key returns null.
    // Keys match case-sensitively, so "Current" gives null.
    if (key == null) return CURRENT;

    TelemetryValueType[] telemetryValueTypes = TelemetryValueType.values();
    for (int i = 0; i < telemetryValueTypes.length; i++) {
      TelemetryValueType valueType = telemetryValueTypes[i];
      if (valueType.getKey().equals(key)) return valueType;
    }
    return null;
  }

  TelemetryValueType(String description, String key) {
    this.description = description;
    this.key = key;
  }

  public String getDescription() {
    return description;
  }

  @Override
  public String getKey() {
    return key;
  }

  @Override
  public String toString() {
    return description;
  }
}

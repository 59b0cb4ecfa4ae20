/*
 * Enumerates which telemetry value a comparison reads: the current value, the maximum, or the
 * value at a bookmark. Each constant has a localized label, which toString returns, and a stable
 * key for parameters and the console.
 */
package com.zendeno.frontend.comparison.options;

import com.welneria.framework.selection.Keyed;
import com.zendeno.frontend.FrontendMessages;

public enum TelemetryValueType implements Keyed {
  CURRENT(FrontendMessages.getMessage("telemetry.value.type.current"), "current"),
  MAXIMUM(FrontendMessages.getMessage("telemetry.value.type.maximum"), "maximum"),
  BOOKMARK(FrontendMessages.getMessage("telemetry.value.type.bookmark"), "bookmark");

  private String label;
  private String key;

  public static TelemetryValueType fromKey(String key) {
    // A missing key defaults to CURRENT, while an unknown key returns null so the caller can
    // report it.
    if (key == null) return CURRENT;

    for (TelemetryValueType type : values()) {
      if (type.getKey().equals(key)) {
        return type;
      }
    }
    return null;
  }

  private TelemetryValueType(String label, String key) {
    this.label = label;
    this.key = key;
  }

  public String getLabel() {
    return label;
  }

  @Override
  public String getKey() {
    return key;
  }

  @Override
  public String toString() {
    return label;
  }
}

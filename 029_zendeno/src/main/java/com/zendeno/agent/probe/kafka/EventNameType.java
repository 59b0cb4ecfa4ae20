/*
 * Selects where Kafka event names come from: the hotspot name or a user event script.
 */
package com.zendeno.agent.probe.kafka;

import com.zendeno.agent.EnumNames;

public enum EventNameType {
  HOTSPOT("hotspot"), SCRIPT("script");
  private final String label;

  /**
   * Compares labels exactly and case-sensitively. A null, empty or unknown label returns
   * defaultValue, which lets config parsing keep its current setting.
   */
  public static EventNameType parseOrDefault(String label, EventNameType defaultValue) {
    for (EventNameType enumValue : EventNameType.values()) {
      if (enumValue.label.equals(label)) {
        return enumValue;
      }
    }
    return defaultValue;
  }

  EventNameType(String label) {
    this.label = label;
  }

  public String getLabel() {
    return label;
  }

  /**
   * Returns the EnumNames display name, not the label; stored settings use getLabel.
   */
  @Override
  public String toString() {
    return EnumNames.getDisplayName(this);
  }
}

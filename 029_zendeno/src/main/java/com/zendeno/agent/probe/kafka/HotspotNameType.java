/*
 * Selects where Kafka hotspot names come from: the record's topic or a user hotspot script.
 */
package com.zendeno.agent.probe.kafka;

import com.zendeno.agent.EnumNames;

public enum HotspotNameType {
  TOPIC("topic"), SCRIPT("script");
  private final String label;

  /**
   * Compares labels exactly and case-sensitively. A null, empty or unknown label returns
   * defaultValue, which lets config parsing keep its current setting.
   */
  public static HotspotNameType parseOrDefault(String label, HotspotNameType defaultValue) {
    for (HotspotNameType enumValue : HotspotNameType.values()) {
      if (enumValue.label.equals(label)) {
        return enumValue;
      }
    }
    return defaultValue;
  }

  HotspotNameType(String label) {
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

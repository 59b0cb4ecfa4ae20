/*
 * Lists the two instance measures, count and shallow size, as a selectable option. Each measure
 * pairs a key from getKey with a label returned by toString.
 */
package com.zendeno.ui.options;

import com.common.ui.options.EnumOption;

public enum InstanceMetric implements EnumOption<InstanceMetric> {
  COUNT("1", "Instance count"),
  SIZE("2", "Shallow size");

  private String key;
  private String label;

  InstanceMetric(String key, String label) {
    this.key = key;
    this.label = label;
  }

  @Override
  public String getKey() {
    return key;
  }

  @Override
  public InstanceMetric[] getAllValues() {
    return values();
  }

  @Override
  public String toString() {
    return label;
  }
}

/*
 * Lists the two reference modes as a selectable option. PARENT is labelled "Relative" and ROOT
 * "Absolute", and getKey returns the short key.
 */
package com.zendeno.ui.options;

import com.common.ui.options.EnumOption;

public enum ReferenceMode implements EnumOption<ReferenceMode> {
  PARENT("1", "Relative"),
  ROOT("2", "Absolute");

  private String key;
  private String label;

  ReferenceMode(String key, String label) {
    this.key = key;
    this.label = label;
  }

  @Override
  public String getKey() {
    return key;
  }

  @Override
  public ReferenceMode[] getAllValues() {
    return values();
  }

  @Override
  public String toString() {
    return label;
  }
}

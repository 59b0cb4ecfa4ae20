/*
 * Inclusive or exclusive filter kind. Each constant carries a display label returned by toString,
 * the value returned by getValue, and icon file names for a filter and for a package.
 */
package com.zendeno.a.filter;

import com.welneria.framework.platform.Labeled;

public enum FilterType implements Labeled {
  INCLUSIVE("Included", "inclusive", "filter_inclusive_16.png", "package_inclusive_16.png"),
  EXCLUSIVE("Excluded", "exclusive", "filter_exclusive_16.png", "package_exclusive_16.png");

  private String label;

  private String value;

  private String filterIcon;

  private String packageIcon;

  FilterType(String label, String value, String filterIcon, String packageIcon) {
    this.label = label;
    this.value = value;
    this.filterIcon = filterIcon;
    this.packageIcon = packageIcon;
  }

  public String getFilterIcon() {
    return this.filterIcon;
  }

  public String getPackageIcon() {
    return this.packageIcon;
  }

  @Override
  public String toString() {
    return this.label;
  }

  @Override
  public String getValue() {
    return this.value;
  }

  /**
   * This is an instance method, so callers need a constant to reach the full list; getConstants
   * forwards to it for the Labeled interface.
   */
  public FilterType[] getAll() {
    return values();
  }

  @Override
  public Enum[] getConstants() {
    return getAll();
  }
}

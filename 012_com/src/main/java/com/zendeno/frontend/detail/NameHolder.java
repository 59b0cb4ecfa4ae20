/*
 * Holds three names, fixed at construction and exposed through getters; the constructors do not
 * check them, so any of them may be null.
 */
package com.zendeno.frontend.detail;

public class NameHolder {
  // --- FIELDS ---------------------------------------

  private String primary;
  private String secondary;
  private String tertiary;

  // --- CONSTRUCTORS ---------------------------------------

  public NameHolder(String instrumentationName, String displayName) {
    // The two-argument form stores the instrumentation name as primary and the display name as
    // tertiary, and leaves secondary null.
    this(instrumentationName, null, displayName);
  }

  public NameHolder(String primary, String secondary, String tertiary) {
    this.primary = primary;
    this.secondary = secondary;
    this.tertiary = tertiary;
  }

  // --- PUBLIC METHODS ---------------------------------------

  public String getPrimary() {
    return primary;
  }

  public String getSecondary() {
    return secondary;
  }

  public String getTertiary() {
    return tertiary;
  }
}

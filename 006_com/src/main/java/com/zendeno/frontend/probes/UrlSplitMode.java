/*
 * Lists the three URL splitting modes with their display labels and the resolution codes 1 to 3
 * stored in the servlet probe settings.
 */
package com.zendeno.frontend.probes;

/**
 * The different URL splitting modes.
 */
enum UrlSplitMode {
  PATH("Request path only", 1), REQUEST_PARAMETERS("Retain request parameters:", 2), SCRIPT("Resolve with script:", 3);

  private String label;
  private int value;

  /**
   * Returns the mode whose code equals the argument, or null when none does.
   */
  public static UrlSplitMode fromValue(int resolution) {
    for (UrlSplitMode mode : values()) {
      if (mode.getValue() == resolution) {
        return mode;
      }
    }
    return null;
  }

  UrlSplitMode(String label, int value) {
    this.label = label;
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  @Override
  public String toString() {
    return label;
  }
}

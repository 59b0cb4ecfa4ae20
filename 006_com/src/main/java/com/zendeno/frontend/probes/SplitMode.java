/*
 * Lists the two RMI call-splitting modes with their display labels and stored integer codes.
 */
package com.zendeno.frontend.probes;

/**
 * The modes for RMI call splitting.
 */
enum SplitMode {
  IP("By IP address", 1), IP_AND_PORT("By IP address and port", 2);

  private String label;
  private int value;

  /**
   * Maps a stored code to its mode, returning null for any other code such as 0.
   */
  public static SplitMode fromValue(int value) {
    for (SplitMode mode : values()) {
      if (mode.getValue() == value) {
        return mode;
      }
    }
    return null;
  }

  SplitMode(String label, int value) {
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

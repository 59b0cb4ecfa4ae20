/*
 * Lists the kinds of recorded data, each with a display label (returned by toString), a key and a
 * reset flag. Only CPU and ALLOCATION allow reset.
 */
package com.zendeno.frontend.settings.action;

public enum DataType {
  CPU("Cpu data", "cpu", true),
  ALLOCATION("Allocation data", "allocation", true),
  THREAD("Thread data", "thread", false),
  VM_TELEMETRY("VM telemetry data", "telemetry", false);

  private String description;
  private String key;
  private boolean resetSupported;


  private DataType(String description, String key, boolean resetSupported) {
    this.description = description;
    this.key = key;
    this.resetSupported = resetSupported;
  }

  public String getKey() {
    return key;
  }

  public boolean supportsReset() {
    return resetSupported;
  }

  public String toString() {
    return description;
  }
}

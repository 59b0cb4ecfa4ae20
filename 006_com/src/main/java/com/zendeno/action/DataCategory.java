/*
 * Lists the kinds of recorded data a flag set can switch on, each with a display label returned by
 * toString, the name of the XML element its settings are saved under, and a default on or off
 * value.
 */
package com.zendeno.action;

public enum DataCategory {
  CPU               ("Cpu data",          "cpu",        true),
  ALLOCATION        ("Allocation data",   "allocation", true),
  THREAD            ("Thread data",       "thread",     false),
  VM_TELEMETRY      ("VM telemetry data", "telemetry",  false),
  METHOD_STATS      ("Method statistics", "methodStats", false);

  private String label;
  private String xmlName;
  private boolean defaultEnabled;

  DataCategory(String label, String xmlName, boolean defaultEnabled) {
    this.label = label;
    this.xmlName = xmlName;
    this.defaultEnabled = defaultEnabled;
  }

  public String getXmlName() {
    return xmlName;
  }

  public boolean isDefaultEnabled() {
    return defaultEnabled;
  }

  @Override
  public String toString() {
    return label;
  }
}

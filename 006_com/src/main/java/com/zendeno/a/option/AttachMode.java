/*
 * Two ways to start profiling: attaching to a JVM that is already running, or launching a new one.
 * Each constant carries a label shown by toString, an icon file name and a longer description, and
 * SessionType groups its constants by these modes.
 */
package com.zendeno.a.option;

public enum AttachMode {
  ATTACH("Attach", "attached_24.png", "Attach to an already running JVM and profile it"),
  LAUNCH("Launch", "launch_24.png", "Launch a new JVM and profile it");

  private String label;

  private String icon;

  private String description;

  AttachMode(String label, String icon, String description) {
    this.label = label;
    this.icon = icon;
    this.description = description;
  }

  public String getDescription() {
    return this.description;
  }

  @Override
  public String toString() {
    return this.label;
  }

  public String getIcon() {
    return this.icon;
  }
}

/*
 * Lists agent profiling interfaces in ascending order, with toString giving the description;
 * isAtMost and isAtLeast compare declaration positions, so JVMTI11.isAtLeast(JVMTI10) is true (3
 * >= 1) and reordering constants changes every comparison.
 */
package com.zendeno.core.comm;

public enum AgentInterface {
  JVMPI("JVMPI (up to Java 1.4)"),
  JVMTI10("JVMTI 1.0 (Java 1.5)"),
  JVMTI11_RESTRICTED("Restricted JVMTI 1.1 (IBM Java 1.6 and higher)"),
  JVMTI11("JVMTI 1.1 (Java 1.6 and higher)"),
  ;

  private AgentInterface(String description) {
    this.description = description;
  }

  public static AgentInterface latest() {
    return JVMTI11;
  }

  public boolean isAtMost(AgentInterface other) {
    return ordinal() <= other.ordinal();
  }

  public boolean isAtLeast(AgentInterface other) {
    return ordinal() >= other.ordinal();
  }

  @Override
  public String toString() {
    return description;
  }

  private String description;
}

/*
 * Target dialog modes; ProbeTargetDialog replaces ${0} in each label with the target name.
 */
package com.zendeno.frontend.calltree.action;

public enum TargetMode {
  NEW("Create new ${0}"),
  EXISTING("Add to existing ${0}");

  private String label;

  TargetMode(String label) {
    this.label = label;
  }

  @Override
  public String toString() {
    return label;
  }
}

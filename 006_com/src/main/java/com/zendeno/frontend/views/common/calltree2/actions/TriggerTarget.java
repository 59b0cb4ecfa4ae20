/*
 * Choices offered by the add-to-trigger dialog: create a new method trigger, or add to an existing
 * one.
 */
package com.zendeno.frontend.views.common.calltree2.actions;

public enum TriggerTarget {
  
  NEW("Create new method trigger"), EXISTING("Add to existing method trigger");

  private String description;

  private TriggerTarget(String description) {
    this.description = description;
  }
  
  @Override
  public String toString() {
    return description;
  }
}

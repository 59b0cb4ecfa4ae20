/*
 * JVM search modes offered to the user, each displayed by its label; NONE makes the search do
 * nothing.
 */
package com.zendeno.frontend.jvmlist;

public enum SearchType {

  COMMON_LOCATIONS("Search common locations"),
  LOCAL_HARD_DRIVES("Search local hard drives"),
  NONE("No automatic search");

  private String label;

  SearchType(String label) {
    this.label = label;
  }

  @Override
  public String toString() {
    return label;
  }

}

/*
 * Selection state that also records a name and an index, both plain values with no checks.
 */
package com.zendeno.frontend.views.heapwalker.state;

public class IndexedNameState extends SelectionState {
  private String name;
  private int index;

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}

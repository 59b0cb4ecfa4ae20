/*
 * Immutable holder for a list of hidden elements together with a table row and an index; the list
 * is stored as given.
 */
package com.zendeno.frontend.invocationtree.tracer;

import com.jidesoft.grid.Row;
import com.zendeno.frontend.views.cpu.tracer.model.HiddenElement;

import java.util.List;

public class HiddenElementsSnapshot {
  private List<HiddenElement> hiddenElements;
  /**
   * Row type from the JIDE grid library.
   */
  private Row row;
  private int index;

  public HiddenElementsSnapshot(List<HiddenElement> hiddenElements, Row row, int index) {
    this.index = index;
    this.hiddenElements = hiddenElements;
    this.row = row;
  }

  public List<HiddenElement> getHiddenElements() {
    return hiddenElements;
  }

  public Row getRow() {
    return row;
  }

  public int getIndex() {
    return index;
  }
}

/*
 * Selection-history marker holding selected indices, a sort specification and an array of row
 * paths, each stored and returned as given; subclasses add column, row or name data.
 */
package com.zendeno.frontend.views.heapwalker.state;

import com.welneria.framework.gui.tree3.RowPath;
import com.zendeno.frontend.d.b.grid.SortSpec;
import com.zendeno.frontend.heap.selection.StepMarker;

public class SelectionState extends StepMarker {

  private int[] indices;
  private SortSpec model;
  private RowPath[] columns;

  public int[] getIndices() {
    return indices;
  }

  public void setIndices(int[] indices) {
    this.indices = indices;
  }

  public SortSpec getModel() {
    return model;
  }

  public void setModel(SortSpec model) {
    this.model = model;
  }

  public RowPath[] getColumns() {
    return columns;
  }

  public void setColumns(RowPath[] columns) {
    this.columns = columns;
  }

}

/*
 * State marker for a reference view: dominator direction, reference aggregation level, mode, tree
 * model state, timestamp, selected index and count, all plain fields without checks.
 */
package com.zendeno.frontend.views.heapwalker.state;

import com.zendeno.frontend.heap.selection.StepMarker;
import com.zendeno.frontend.heapwalker.references.DominatorDirection;
import com.zendeno.frontend.views.heapwalker.panels.references.model.ReferenceAggregationLevel;
import com.zendeno.frontend.heapwalker.tree.TreeModelState;

public class ViewState extends StepMarker {
  private DominatorDirection tree;
  private ReferenceAggregationLevel sort;

  private int mode;
  /**
   * Created once per marker and reached only through getFilter; there is no setter.
   */
  private TreeModelState filter = new TreeModelState();
  private long timestamp;
  /**
   * Starts at -1, while mode and count start at 0.
   */
  private int selectedIndex = -1;
  private int count;

  public TreeModelState getFilter() {
    return filter;
  }

  public int getMode() {
    return mode;
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  public int getSelectedIndex() {
    return selectedIndex;
  }

  /**
   * Stores the value unchanged, whatever the parameter's name suggests.
   */
  public void setSelectedIndex(int selectedRow) {
    selectedIndex = selectedRow;
  }

  public int getCount() {
    return count;
  }

  public void setCount(int count) {
    this.count = count;
  }

  public ReferenceAggregationLevel getSort() {
    return sort;
  }

  public void setSort(ReferenceAggregationLevel sort) {
    this.sort = sort;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public DominatorDirection getTree() {
    return tree;
  }

  public void setTree(DominatorDirection tree) {
    this.tree = tree;
  }
}

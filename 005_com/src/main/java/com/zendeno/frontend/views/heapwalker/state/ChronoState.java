/*
 * Selection-history marker holding a list of chart intervals, stored and returned as the same list
 * object.
 */
package com.zendeno.frontend.views.heapwalker.state;

import com.zendeno.frontend.chart.Interval;
import com.zendeno.frontend.heap.selection.StepMarker;

import java.util.List;

public class ChronoState extends StepMarker {
  private List<Interval> items;

  public List<Interval> getItems() {
    return items;
  }

  public void setItems(List<Interval> items) {
    this.items = items;
  }
}

package com.zendeno.frontend.allocation2;

import com.zendeno.core.model.ClassOrArrayKey;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.TrackingSet;
import com.zendeno.frontend.allocation3.AllocationTreeNode;

/**
 * Read-only description of what an allocation view currently shows: selection, root and detail
 * nodes, aggregation level, snapshot, active filter and whether it can be searched, expanded or
 * filtered. DisplayInfo groups the title, column widths, read-only flag, tooltip and help text
 * used to present it.
 */
public interface ViewState {
  boolean isSearchable();

  ClassOrArrayKey[] getSelectedObjects();

  AllocationTreeNode getRootNode();

  boolean isExpandable();

  AggregationLevel getAggregationLevel();

  AllocationTreeNode getDetailNode();

  boolean isFilterable();

  ProfileEvent getSnapshot();

  DisplayInfo getDisplayInfo();

  TrackingSet getCurrentFilter();

  boolean hasRowSummary();

  interface DisplayInfo {
    String getTitle();

    int[] getColumnWidths();

    boolean isReadOnly();

    String getTooltip();

    String getHelpText();
  }
}

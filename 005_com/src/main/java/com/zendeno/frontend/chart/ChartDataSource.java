package com.zendeno.frontend.chart;

import com.zendeno.core.model.TimelineMarker;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;

/**
 * Row-based access to chart items: per-row labels, tooltips and selection, lookup of marker items
 * at a row and x position, adding, removing and selecting items, and export of its data to a
 * writer.
 */
public interface ChartDataSource {
  void writeExport(PrintWriter writer, File directory);

  String getRowLabel(int rowIndex);

  TimelineMarker getItem(int rowIndex, int x);

  List getItems(int rowIndex, int x);

  void selectRow(int rowIndex);

  void addItem(TimelineMarker item);

  void removeItem(TimelineMarker item);

  boolean isSelected(int rowIndex);

  void selectItem(TimelineMarker item);

  String getTooltip(int rowIndex);
}

/*
 * Bookmark popup menu for a chart panel that runs execute immediately on construction.
 */
package com.zendeno.frontend.chart;

public class ChartPopupMenu extends BookmarkPopupMenu {
  public ChartPopupMenu(PopupChartPanel parent) {
    super(parent);
    execute();
  }
}

/*
 * Labels the histogram log-scale toggle for event counts, taking its text and description from
 * message keys while the base class does the toggling.
 */
package com.zendeno.frontend.events;

import com.zendeno.frontend.chart.HistogramController;
import com.zendeno.frontend.ui.display.chart.actions.LogScaleToggle;
import com.zendeno.frontend.bookmarks.CommonMessages;

public class LogarithmicCountsAction extends LogScaleToggle {

  public LogarithmicCountsAction(HistogramController controller) {
    super(controller);
  }

  @Override
  protected String getText() {
    return CommonMessages.getString("logarithmic.display.of.event.counts.action");
  }

  @Override
  protected String getDescription() {
    return CommonMessages.getString("logarithmic.display.of.event.counts.description");
  }
}

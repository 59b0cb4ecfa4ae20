/*
 * Label showing the chart's maximum as formatted by the chart. It sets its text at construction
 * and, registered as a listener on the feed line, refreshes it on each change by handing the
 * update to EdtRunner.runLater rather than setting it on the notifying thread.
 */
package com.zendeno.frontend.memory;

import com.welneria.framework.gui.EdtRunner;
import com.zendeno.core.telemetry.FeedChangeEvent;
import com.zendeno.core.telemetry.FeedChangeListener;
import com.zendeno.core.telemetry.FeedLine;

import javax.swing.JLabel;

public class MaxHeapLabel extends JLabel implements FeedChangeListener {
  private HeapChartPanel chart;

  public MaxHeapLabel(FeedLine feed, HeapChartPanel chart) {
    this.chart = chart;
    updateText();
    feed.getChangeSupport().addListener(this);
  }

  @Override
  public void onChanged(FeedChangeEvent event) {
    EdtRunner.runLater((Runnable) this::updateText);
  }

  private void updateText() {
    setText(this.chart.formatValue(this.chart.getMaximum()));
  }
}

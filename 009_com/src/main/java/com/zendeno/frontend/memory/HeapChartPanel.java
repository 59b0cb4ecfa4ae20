/*
 * Draws the heap telemetry chart with an extra horizontal line at the heap maximum. When a
 * positive maximum is known, it also adds a legend entry whose value label follows the feed.
 * createPanel decides once whether that legend is shown and records it in hasMaximum, which
 * HeapStatisticsPanel.onClose later compares against the feed to decide on a rebuild.
 */
package com.zendeno.frontend.memory;

import com.welneria.framework.gui.ColorSwatch;
import com.zendeno.core.telemetry.datafeed.MemoryUsageFeed;
import com.zendeno.frontend.probeview.TelemetryMessages;
import com.zendeno.frontend.sections.telemetry.TelemetryChart;
import com.zendeno.frontend.ui.stacktrace.chart.model.Polyline;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class HeapChartPanel extends TelemetryChart {
  private static final Color MAX_COLOR = new Color(128, 0, 0);
  private boolean hasMaximum;

  public HeapChartPanel(HeapStatisticsPanel owner) {
    super(owner);
  }

  public boolean isMaximumShown() {
    return this.hasMaximum;
  }

  @Override
  protected void paintMaximumLine(Graphics2D graphics, int valueAxisX, int top, List<Runnable> labelQueue) {
    super.paintMaximumLine(graphics, valueAxisX, top, labelQueue);
    long maximum = getMaximum();
    // A negative maximum means none is known, so only what the base class painted remains.
    if (maximum < 0L) {
      return;
    }
    Polyline seg = getPolyline(((MemoryUsageFeed)getTelemetryView().getDataFeed()).getFeedLine(), valueAxisX, top);
    // With fewer than two points there is no horizontal extent for the line to span.
    if ((seg == null) || (seg.pointCount < 2)) {
      return;
    }

    // Colour, stroke and antialiasing are saved here and restored after drawing, so the settings
    // below do not leak into whatever the caller paints next.
    Color oldColor = graphics.getColor();
    Stroke oldStroke = graphics.getStroke();
    Object oldAntialias = graphics.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

    graphics.setColor(MAX_COLOR);
    graphics.setStroke(Polyline.STROKE);
    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    int yMax = valueToY(maximum);
    // The line runs from the first to the last x coordinate of the plotted data, so it spans only
    // the range actually drawn, at the y position mapped from the maximum.
    graphics.drawLine(seg.xPoints[0], yMax, seg.xPoints[(seg.pointCount - 1)], yMax);

    graphics.setColor(oldColor);
    graphics.setStroke(oldStroke);
    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialias);
  }

  protected long getMaximum() {
    return ((MemoryUsageFeed)getTelemetryView().getDataFeed()).getMaximum();
  }

  @Override
  protected JPanel createPanel() {
    JPanel panel = super.createPanel();
    // Decided once per panel build: the legend needs a session configuration and a maximum above
    // zero, so a maximum of 0 paints a line but adds no legend.
    this.hasMaximum = ((getProfilingSession().getSessionConf() != null) && (getMaximum() > 0L));
    if (this.hasMaximum) {
      panel.add(new JLabel(new ColorSwatch(MAX_COLOR, ColorSwatch.DEFAULT_STYLE)));
      panel.add(new JLabel(TelemetryMessages.getString("maximum.label")));
      panel.add(new MaxHeapLabel(getTelemetryView().getDataFeed().getFeedLine(), this), getLegendConstraints());
    }
    return panel;
  }
}

/*
 * Lists the event values a histogram can be drawn over, duration and throughput. For each one it
 * bundles what the histogram needs: the scale type, a localized label and titles, the function
 * that extracts a long value from a probe event, label and axis formatters, the value kind and the
 * default unit scale. Duration uses time formatting with an automatic time scale, while throughput
 * uses memory formatting with an automatic memory scale. All fields are fixed when the constants
 * are created.
 */
package com.zendeno.frontend.events.views;

import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.gui.components.chart.ValueKind;
import com.zendeno.frontend.gui.components.graph.scale.ScaleType;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.shared.format.ValueFormat;
import com.zendeno.shared.format.scale.MemoryScale;
import com.zendeno.display.units.TimeScale;
import com.zendeno.shared.format.scale.UnitScale;

import java.util.function.ToLongFunction;

public enum HistogramMetric {
  /**
   * Time-based metric: values come from each event's duration and are formatted as times for both
   * labels and axes.
   */
  DURATION(ScaleType.DURATION, ProbeMessages.getString("event.duration"),
      ProbeMessages.getString("duration.histogram.title"),
      ProbeMessages.getString("events.duration.histogram.title"), ProbeEvent::getDuration,
      ValueFormat::formatTime, ValueFormat::formatTime, ValueKind.TIME,
      TimeScale.AUTOMATIC),
  /**
   * Memory-based metric: throughput values are treated as sizes, scaled and formatted as memory
   * for both labels and axes.
   */
  THROUGHPUT(ScaleType.MEMORY, ProbeMessages.getString("event.throughput"),
      ProbeMessages.getString("throughput.histogram.title"),
      ProbeMessages.getString("events.throughput.histogram.title"), ProbeEvent::getThroughput,
      ValueFormat::formatMemory, ValueFormat::formatMemory, ValueKind.SIZE,
      MemoryScale.AUTOMATIC);

  private final ScaleType scaleType;
  private final String label;
  private final String histogramTitle;
  private final String eventsHistogramTitle;
  /**
   * Applied to each event to obtain the number placed on the histogram.
   */
  private final ToLongFunction<ProbeEvent> valueFunction;
  private final ValueFormat.LabelFormatter formatter;
  private final ValueFormat.AxisFormatter axisFormatter;
  private final ValueKind valueKind;
  /**
   * Starting unit scale, automatic for both constants.
   */
  private final UnitScale unitScale;

  HistogramMetric(ScaleType scaleType, String label, String histogramTitle, String eventsHistogramTitle,
                  ToLongFunction<ProbeEvent> valueFunction, ValueFormat.LabelFormatter formatter,
                  ValueFormat.AxisFormatter axisFormatter, ValueKind valueKind, UnitScale unitScale) {
    this.scaleType = scaleType;
    this.label = label;
    this.histogramTitle = histogramTitle;
    this.eventsHistogramTitle = eventsHistogramTitle;
    this.valueFunction = valueFunction;
    this.formatter = formatter;
    this.axisFormatter = axisFormatter;
    this.valueKind = valueKind;
    this.unitScale = unitScale;
  }

  public ScaleType getScaleType() {
    return scaleType;
  }

  public String getLabel() {
    return label;
  }

  public String getHistogramTitle() {
    return histogramTitle;
  }

  public String getEventsHistogramTitle() {
    return eventsHistogramTitle;
  }

  public ToLongFunction<ProbeEvent> getValueFunction() {
    return valueFunction;
  }

  public ValueFormat.LabelFormatter getFormatter() {
    return formatter;
  }

  public ValueFormat.AxisFormatter getAxisFormatter() {
    return axisFormatter;
  }

  public ValueKind getValueKind() {
    return valueKind;
  }

  public UnitScale getUnitScale() {
    return unitScale;
  }
}

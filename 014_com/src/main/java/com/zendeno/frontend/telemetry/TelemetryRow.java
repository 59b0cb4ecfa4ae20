/*
 * Chart row for one tracker view. It maps raw series values to pixels so that the row's nice step
 * fills the timeline's content height, and it builds the caption strings the label renderer draws.
 * The constructor registers the row as a data change listener on the series. dataChanged clears
 * the cached label, detail and step so they are recomputed lazily on the next read. A highlight x
 * is reported only while the timeline says this row is hovered.
 */
package com.zendeno.frontend.telemetry;

import com.zendeno.core.data.ChartRow;
import com.zendeno.core.data.DataChangeEvent;
import com.zendeno.core.data.DataChangeListener;
import com.zendeno.core.util.collections2.lists.Collector;
import com.zendeno.core.util.collections2.lists.NodeAnnotation;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.chart.selection.AbstractTimelinePanel;
import com.zendeno.frontend.chart.selection.BaseTrackerView;
import com.zendeno.frontend.chart.selection.SeriesPlotter;
import com.zendeno.frontend.views.widgets.chart.TrackModel;

public class TelemetryRow
    extends ChartRow
    implements DataChangeListener, SeriesPlotter.PixelMapper {

  private BaseTrackerView<SessionFrame, ?> view;
  private TelemetryTimelineView timeline;
  private String cachedLabel;
  private String cachedDetail;
  /**
   * Long.MIN_VALUE marks the step as not yet computed.
   */
  private long cachedStep = Long.MIN_VALUE;

  public TelemetryRow(BaseTrackerView<SessionFrame, ?> view, TelemetryTimelineView parent) {
    super(null);
    this.view = view;
    this.timeline = parent;
    view.getSeries().addDataChangeListener(this);
  }

  @Override
  public int toPixel(long rawValue) {
    // Example: content height 93, step 2000 and raw value 1000 give a scale of 0.0465 and an
    // offset of 46 pixels, so the pixel is 47.
    return getBaseline() - (int) (getScale() * rawValue);
  }

  @Override
  public int getHighlightX() {
    if (timeline.isHovered(this)) {
      return timeline.getHighlightX();
    } else {
      return -1;
    }
  }

  @Override
  public int getBaseline() {
    return timeline.getContentHeight();
  }

  private double getScale() {
    return 1.0 * timeline.getContentHeight() / getNiceStep();
  }

  @Override
  public String getTitle() {
    return view.getName();
  }

  public BaseTrackerView<SessionFrame, ?> getView() {
    return view;
  }

  @Override
  protected long computeValue(int y, Collector result, NodeAnnotation selection) {
    // Value lookup by pixel is not supported for telemetry rows and always throws.
    throw new UnsupportedOperationException();
  }

  @Override
  public void dataChanged(DataChangeEvent state) {
    cachedLabel = null;
    cachedDetail = null;
    cachedStep = Long.MIN_VALUE;
  }

  public String getLabel() {
    if (cachedLabel == null) {
      // The label formats the nice step, which is the value at the top of the row.
      cachedLabel = buildLabel(getNiceStep());
    }
    return cachedLabel;
  }

  public String getDetail() {
    if (cachedDetail == null) {
      // The detail formats zero, which is the value at the baseline.
      cachedDetail = buildLabel(0);
    }
    return cachedDetail;
  }

  private String buildLabel(long rawValue) {
    // The raw value is converted through the series before it is formatted by the view's track
    // model.
    long value = view.getSeries().convertValue(1, rawValue);
    StringBuilder label = new StringBuilder();
    TrackModel labelRenderer = (TrackModel) view.getTrackModel();
    label.append(labelRenderer.formatValue(value, true, true, false));
    label.append(' ');
    String unit = labelRenderer.getUnit();
    // With no unit, the trailing space added above is still kept.
    if (unit != null) {
      label.append(unit);
    }
    return label.toString();
  }

  // rounds the maximum value up to the next multiple of its power of ten
  public long getNiceStep() {
    if (cachedStep == Long.MIN_VALUE) {
      // Clamped to at least 1, so the logarithm is defined and the step is positive.
      long dataRange = Math.max(1, view.getSeries().getMaxValue());
      long step = (long) Math.pow(10, (int) (AbstractTimelinePanel.LN10_INVERSE * Math.log(dataRange)));
      // Example: a maximum of 3456 gives a step of 1000 and a result of 4000. An exact multiple
      // such as 3000 still rises to 4000, and a maximum of 1 or less gives 2.
      cachedStep = step * (int) (dataRange / step + 1);
    }
    return cachedStep;
  }
}

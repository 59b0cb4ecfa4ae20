/*
 * Builds a chart with one telemetry row for each tracker view that a subclass supplies through
 * getSourceViews. refresh rebuilds the list model from those views and reuses the TelemetryRow
 * already made for a view, so that row keeps its series listener and cached captions. It also
 * tracks the latest series end time to size the scroll range. The TelemetryTimelineView created
 * here does the painting, and it is cast back wherever timeline-specific calls are needed.
 * Filtering uses a TelemetryListView and a SessionFilterModel over the same SessionFrame, and
 * while suspended is set, refresh does nothing.
 */
package com.zendeno.frontend.telemetry;

import com.jidesoft.swing.DefaultOverlayable;
import com.zendeno.settings.SessionConfig;
import com.zendeno.view.BackgroundViewSettings;
import com.zendeno.view.TimeBasedViewSettings;
import com.zendeno.core.data.ChartRow;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.viewsettings.FilterModel;
import com.zendeno.frontend.settings.filter.SessionFilterModel;
import com.zendeno.frontend.ui.FilterItem;
import com.zendeno.frontend.widgets.SectionPanel;
import com.zendeno.frontend.widgets.StateFilterPanel;
import com.zendeno.frontend.chart.selection.AbstractTimelinePanel;
import com.zendeno.frontend.views.widgets.chart.AbstractTrackView;
import com.zendeno.frontend.chart.selection.BaseTrackerView;
import com.zendeno.frontend.views.widgets.chart.RowListModel;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;

public abstract class AbstractTelemetryView
    extends AbstractTrackView {

  /**
   * Fallback settings returned whenever the frame has no session config. The field is static, so
   * every instance shares it.
   */
  private static final BackgroundViewSettings EMPTY_INFO = new BackgroundViewSettings(null);
  private static final Icon NOT_AVAILABLE_ICON = IconLoader.getIcon("not_available_16.png");

  /**
   * Maps each source view to the row built for it. Every refresh replaces the whole map, so rows
   * for views no longer supplied are dropped, and reset empties it.
   */
  private Map<BaseTrackerView<SessionFrame, ?>, TelemetryRow> rowsByView = new HashMap<>();
  /**
   * Largest series end time seen by the last refresh, or -1 when it found no views. updateScroll
   * uses it as the end of the data length.
   */
  private int maxValue;
  private boolean suspended;

  public AbstractTelemetryView(SectionPanel mainPanel) {
    super(mainPanel);
  }

  protected abstract Collection<? extends BaseTrackerView<SessionFrame, ?>> getSourceViews();

  /**
   * Throws ClassCastException for any object that is not a TelemetryRow.
   */
  public TelemetryRow toRow(Object value) {
    return (TelemetryRow) value;
  }

  @Override
  protected StateFilterPanel<? extends FilterItem> createFilterPanel() {
    return new TelemetryListView(this);
  }

  protected String getRowName(TelemetryRow row) {
    return row.getView().getName();
  }

  @Override
  public TimeBasedViewSettings getViewSettings() {
    // The frame is assumed to be a SessionFrame.
    SessionConfig sessionConf = ((SessionFrame) getFrame()).getSessionConf();
    return sessionConf == null
        ? EMPTY_INFO
        : sessionConf.getOverviewTelemetry();
  }

  protected TelemetryTimelineView createTimeline() {
    return new TelemetryTimelineView(this);
  }

  @Override
  protected FilterModel createFilterModel() {
    return new SessionFilterModel((SessionFrame) getFrame());
  }

  @Override
  protected void setupView() {
    super.setupView();
    installOverlay();
  }

  @Override
  public void reset() {
    super.reset();
    // With the map empty, the next refresh has to build a new row for every view.
    rowsByView.clear();
  }

  public void setSuspended(boolean suspended) {
    this.suspended = suspended;
  }

  public void refresh(boolean invalidateCache) {
    // While suspended, the list, scroll range and overlay keep whatever state they had at the last
    // refresh.
    if (suspended) {
      return;
    }
    Collection<? extends BaseTrackerView<SessionFrame, ?>> views = getSourceViews();
    RowListModel listModel = getRowListModel();
    listModel.clear();
    Map<BaseTrackerView<SessionFrame, ?>, TelemetryRow> newRowsByView = new HashMap<>();
    int newMaxValue = -1;
    for (BaseTrackerView<SessionFrame, ?> view : views) {
      // New rows register a listener on their series when constructed, so reusing the existing row
      // avoids a second registration for the same view.
      TelemetryRow row = rowsByView.get(view);
      if (row == null) {
        row = new TelemetryRow(view, (TelemetryTimelineView) getChartPanel());
      }
      listModel.addElement(row);
      newRowsByView.put(view, row);
      // Example: views ending at 500 and 1200 leave newMaxValue at 1200.
      newMaxValue = Math.max(newMaxValue, view.getSeries().getEndTime());
    }
    maxValue = newMaxValue;
    rowsByView = newRowsByView;
    // Scroll and overlay are updated only after maxValue and rowsByView are replaced, because
    // updateScroll reads maxValue.
    updateScroll();
    updateOverlay();
    // The chart is repainted only when the caller asks for the cache to be invalidated.
    if (invalidateCache) {
      ((TelemetryTimelineView) getChartPanel()).repaintChart();
    }
  }

  private void updateScroll() {
    prepareUpdate();
    // Data length is measured from the timeline origin. For example, a maxValue of 1200 with an
    // origin of 200 gives 1000.
    getChartPanel().setDataLength(maxValue - ((TelemetryTimelineView) getChartPanel()).getOriginValue());
    getRowList().fireChanged();
  }

  /**
   * When empty is true, the chart pane and center panel are shown and the overlay is hidden. When
   * it is false, both are hidden and the overlay shows the not-available icon and message.
   */
  @Override
  protected void configureOverlay(DefaultOverlayable overLayable, JLabel overLayableLabel, boolean empty) {
    ((TelemetryTimelineView) getChartPanel()).getChartPane().setVisible(empty);
    ((TelemetryTimelineView) getChartPanel()).getCenterPanel().setVisible(empty);
    if (empty) {
      overLayable.setOverlayVisible(false);
    } else {
      overLayableLabel.setIcon(NOT_AVAILABLE_ICON);
      overLayableLabel.setText("No matching telemetries were found");
      overLayable.setOverlayVisible(true);
    }
  }

  protected boolean isLabelHit(TelemetryRow row, int xPos, int yPos) {
    // Delegates to the label renderer, which works out the label rectangle from the row's position
    // in the list.
    return ((TelemetryTimelineView) getChartPanel()).getLabelRenderer().hitTest(row, xPos, yPos);
  }

  @Override
  protected boolean isLabelHit(ChartRow row, int xPos, int yPos) {
    return isLabelHit((TelemetryRow) row, xPos, yPos);
  }

  @Override
  protected String getRowName(ChartRow row) {
    return getRowName((TelemetryRow) row);
  }

  @Override
  public ChartRow getChartRow(Object rowObject) {
    return toRow(rowObject);
  }

  @Override
  protected AbstractTimelinePanel createTimelinePanel() {
    // The timeline panel comes from createTimeline, so a subclass that overrides createTimeline
    // changes the panel built here.
    return createTimeline();
  }
}

/*
 * Draws event counts as a histogram over time, turning long timestamps into int bucket indices by
 * dividing them by a power-of-ten scale factor. setData stores an EventSummary and calls
 * updateScale to recompute the factor, sample step and bucket limit. It then redraws and, on its
 * first call only, narrows the visible range to the series from computeMaxCount. Range changes
 * coming back from the histogram are multiplied by the same factor, loaded through loadData and
 * handed to the subclass's applyLoadedData. Subclasses supply the loaded-data handling, the series
 * and the chart data source.
 */
package com.zendeno.frontend.events.view;

import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.histogram.Display;
import com.zendeno.frontend.histogram.HistogramPresenter;
import com.zendeno.frontend.histogram.HistogramView;
import com.zendeno.frontend.histogram.Panel;
import com.zendeno.frontend.ui.views.table.model.ChartDataSource;
import com.zendeno.frontend.ui.views.table.model.series.ChartData;
import com.zendeno.frontend.ui.views.table.model.series.ChartSeries;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public abstract class EventChart extends HistogramView<Frontend> {

  /**
   * Number of steps a time range is divided into when updateScale derives the sample step.
   */
  protected static final long BUCKET_COUNT = 25;
  protected static final int MIN_TIME_SPAN = 1050;

  private long maxBuckets;
  private long sampleStep;
  private int scaleExponent;
  /**
   * Always 10 to the power of scaleExponent; it starts at 1 to match the initial exponent of 0.
   */
  private long scaleFactor = 1;
  private EventSummary dataSummary;

  /**
   * Stays true until the first setData call, so the visible range is synced to the data only once.
   */
  private boolean needsRangeSync = true;
  private StyledLabel summaryLabel;

  public EventChart(EventHistogramView<?> controller) {
    super(controller);
  }

  public EventHistogramView<?> rebuild() {
    return (EventHistogramView) super.getController();
  }

  protected abstract void applyLoadedData(ChartData loadedData);

  protected abstract ChartSeries computeMaxCount();

  protected abstract ChartDataSource getChartCore();

  public long getScaleFactor() {
    return scaleFactor;
  }

  @Override
  public int getScaleDigits() {
    // With no scaling this gives 3 digits; each power of ten of scaling removes one, so an
    // exponent of 2 leaves 1.
    return 3 - scaleExponent;
  }

  @Override
  protected int getOffset() {
    return -getScaleDigits() + 2;
  }

  @Override
  protected int getTrailingOffset() {
    return getScaleDigits() - 1;
  }

  @Override
  protected JPanel wrapWithOverlay(final JPanel wrapped) {
    DefaultOverlayable overlayable = new DefaultOverlayable(wrapped);
    overlayable.addOverlayComponent(new JLabel(getGroupTitle()), SwingConstants.CENTER);
    return overlayable;
  }

  @Override
  protected boolean isCompact() {
    return getChartHeight() < 15;
  }

  @Override
  protected String getGroupTitle() {
    return rebuild().getEventTypeName();
  }

  @Override
  protected String getValueTitle() {
    return getCountTitle();
  }

  @Override
  protected int getMaxBuckets() {
    return (int) maxBuckets;
  }

  @Override
  public int getMinBucket() {
    return 0;
  }

  @Override
  protected String getCountTitle() {
    return CommonViewsMessages.getString("event.count");
  }

  @Override
  public boolean isLayoutFixed() {
    return false;
  }

  public long getSampleStep() {
    return sampleStep;
  }

  public void setSampleStep(long sampleStep) {
    this.sampleStep = sampleStep;
  }

  protected void updateScale(long timeRange) {
    // scale large time ranges down so that bucket indices stay within int range
    int scaleExponent = Math.max(0,
        (timeRange == 0 ? 0 : (int) Math.floor(Math.log10(timeRange))) - 5);
    if (scaleExponent != this.scaleExponent) {
      this.scaleExponent = scaleExponent;
      scaleFactor = (long) Math.pow(10, this.scaleExponent);
      // Axes are rebuilt only when the exponent actually changes, not on every data update.
      updateAxes();
    }
    setSampleStep((timeRange / BUCKET_COUNT));
    final int currentBuckets = (int) (timeRange / scaleFactor);
    // For 12,345,678 with factor 100 there are 123,456 buckets, and the sample step is 493,827
    // (4,938 scaled). That scaled step is less than 123,456 / 20 = 6,172, so 6,172 buckets of
    // headroom are added, giving 129,628 unless the type's minimum is larger.
    maxBuckets = Math.max(getMinBucketCount(),
        currentBuckets + Math.max(getSampleStep() / scaleFactor, currentBuckets / 20));
  }

  /**
   * Time-valued types (elapsed time, duration) need at least MIN_TIME_SPAN buckets; every other
   * value type needs 10.
   */
  private int getMinBucketCount() {
    int minBuckets;
    switch (getValueType()) {
      case ELAPSED_TIME:
      case DURATION:
        minBuckets = MIN_TIME_SPAN;
        break;
      default:
        minBuckets = 10;
        break;
    }
    return minBuckets;
  }

  public void setVisibleRange(long startTimeStamp, long endTimeStamp) {
    // Long.MIN_VALUE and Long.MAX_VALUE act as open bounds and map to bucket 0 and to the current
    // range maximum; other timestamps are divided down to scaled bucket indices.
    super.onRangeChanged(
        startTimeStamp == Long.MIN_VALUE ? 0 : (int) (startTimeStamp / scaleFactor),
        endTimeStamp == Long.MAX_VALUE ? getRangeMax() : (int) (endTimeStamp / scaleFactor));
  }

  protected long getTotalRange() {
    // The 1L makes the multiplication happen in long, so a large range maximum times the factor
    // does not overflow int.
    return 1L * getRangeMax() * scaleFactor;
  }

  @Override
  public boolean isRangeAdjustable() {
    return true;
  }

  @Override
  public void onRangeChanged(int startTimeStamp, int endTimeStamp) {
    super.onRangeChanged(startTimeStamp, endTimeStamp);
    long scaleFactor = getScaleFactor();
    // Taking min and max accepts a selection dragged in either direction; the 1L widening keeps
    // the scaled-back timestamps from overflowing int.
    long startTs = 1L * Math.min(startTimeStamp, endTimeStamp) * scaleFactor;
    long endTs = 1L * Math.max(startTimeStamp, endTimeStamp) * scaleFactor;
    applyLoadedData(loadData(startTs, endTs, getTotalRange()));
  }

  @Override
  protected int populateBins(List<HistogramView.Bin> bins) {
    int desiredBinCount = 20;
    if (dataSummary != null) {
      long scaleFactor = getScaleFactor();
      // At least 20; a wider span gives span / scaleFactor / pixelScale, for example 200,000 / 100
      // / 2 = 1,000.
      desiredBinCount = Math.max(desiredBinCount,
          (int) ((double) this.dataSummary.getTimeSpan() / scaleFactor / getPixelScale()));
      final double bucketSize = getPixelScale() * desiredBinCount;
      Bin current = null;
      for (EventSummary.Entry entry : dataSummary.getEntries()) {
        long baseTimestamp = entry.getTimestamp() / scaleFactor;
        long count = entry.getCount();
        if (current == null || current.getEnd() < baseTimestamp) {
          long gridTimestamp = (long) (baseTimestamp / bucketSize * bucketSize);
          current = new Bin(gridTimestamp, (long) (gridTimestamp + bucketSize));
          bins.add(current);
        }
        current.count += count;
      }
    }
    return desiredBinCount;
  }

  /**
   * The summary must not be null, since its time range is read at once. updateScale has to run
   * before updateChart so the redraw uses the new factor and bucket limit.
   */
  public void setData(EventSummary dataSummary) {
    this.dataSummary = dataSummary;
    updateScale(dataSummary.getTimeRange());
    updateChart();
    refreshView();
    if (needsRangeSync) {
      ChartSeries chartSeries = computeMaxCount();
      if (chartSeries != null) {
        setVisibleRange(chartSeries.getStartTime(), chartSeries.getEndTime());
      }
    }
    // Cleared even when no series was found, so later data loads keep whatever range the user
    // selected.
    needsRangeSync = false;

    // summaryLabel is created in initComponents, so this call relies on that having run first.
    StyledLabelBuilder.setStyledText(summaryLabel,
        EventCountFormatter.formatCountWithData(
            getChartCore().getTableModel().getTotalCount(),
            dataSummary.getCountInTimeRange(),
            dataSummary.getWithDataInTimeRange(),
            isFiltered()));
  }

  @Override
  protected void initComponents() {
    super.initComponents();
    // Created here rather than in the constructor; addSummaryLabel and setData both depend on this
    // field being set.
    summaryLabel = new StyledLabel();
  }

  @Override
  protected void addSummaryLabel(JPanel summaryPanel) {
    super.addSummaryLabel(summaryPanel);
    final Box leftBox = Box.createHorizontalBox();
    leftBox.add(summaryLabel);
    summaryPanel.add(leftBox, BorderLayout.WEST);
  }

  @Override
  protected void refresh() {
    super.refresh();
  }

  @Override
  public HistogramPresenter getController() {
    // The controller, presenter and display view are all the same EventHistogramView object,
    // returned through rebuild.
    return rebuild();
  }

  @Override
  public Display getPresenter() {
    return rebuild();
  }

  @Override
  public Panel getDisplayView() {
    return rebuild();
  }
}

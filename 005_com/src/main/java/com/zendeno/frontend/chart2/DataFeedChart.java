/*
 * Binds a chart view to one MetricSeries: it listens for the session's events, redraws the chart
 * on the Swing event thread when they arrive, and exports the session as a table with one time or
 * sample-number column and one column per series. beginUpdate resets the session under its lock
 * and sets the exporting flag, which the next session event clears again. Error message panels are
 * kept per id above the chart, and a panel whose key is already shown under another id is not
 * added.
 */
package com.zendeno.frontend.chart2;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.classfile.NumberFormatter;
import com.zendeno.core.base.AllocationSettings;
import com.zendeno.core.profile.SeriesLabel;
import com.zendeno.core.profile.SessionEvent;
import com.zendeno.core.profile.SessionSeries;
import com.zendeno.core.profile.SeriesState;
import com.zendeno.core.d.telemetry.MetricSeries;
import com.zendeno.core.d.telemetry.TelemetryType;
import com.zendeno.core.util.collection.numeric.SampleCounter;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.DetailColumn;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.chart.AxisView;
import com.zendeno.frontend.menu.display.chart.scale.TimeScale;
import com.zendeno.frontend.allocation2.RecordingView;
import com.zendeno.settings3.ExportFormat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class DataFeedChart<F extends ActiveViewHolder, T extends TelemetryChart<F>>
   extends AxisView<F, T>
   implements SeriesLabel
{
   private MetricSeries session;
   private boolean exporting = false;
   private TelemetryType sessionSettings;
   private Map<String, ErrorMessagePanel> errorPanels = new HashMap<>();

   public DataFeedChart(FilterSectionPanel<F> parent,
                        MetricSeries session,
                        DetailColumn<F> column) {
      super(parent, column);
      this.session = session;

      sessionSettings = session.getType();
      // Registers this view as the session's listener; setSession moves the registration, so only
      // the current session sends events here.
      session.addListener(this);
      if (isAutoAttach()) {
         setTitle(session.getName());
      }
   }

   protected boolean isAutoAttach() {
      return true;
   }

   public MetricSeries getTelemetry() {
      return session;
   }

   /**
    * Unregisters from the old session before switching, then refreshes the new one and takes over
    * its name.
    */
   public void setSession(MetricSeries session) {
      this.session.removeListener(this);
      this.session = session;
      session.addListener(this);
      session.refresh();
      refreshName();
   }

   public void refreshName() {
      setName(session.getName());
   }

   @Override
   public String getSettingsName() {
      return sessionSettings.getFeedName();
   }

   @Override
   protected String getExportTitle() {
      return FrontendMessages.getMessage("telemetry.export.title", new Object[]{getName()});
   }

   protected void beginUpdate() {
      // The session object is the lock, so code that also synchronizes on it cannot run between
      // the reset and setting the flag.
      synchronized (getCurrentSession()) {
         getCurrentSession().reset();
         exporting = true;
         getChartComponent().scrollToEnd();
      }
   }

   @Override
   public void onSessionEvent(final SessionEvent event) {
      // Any session event ends the exporting state set by beginUpdate, even before the view is
      // initialized.
      exporting = false;
      if (!isInitialized()) {
         return; 
      }

      // Chart work is deferred to the Swing event thread, and the scroll panel is rebuilt only
      // when the event asks for it.
      SwingUtils.runLater(() -> {
         refreshChart();
         if (event.isRebuildRequired()) {
            getChartComponent().rebuildScrollPanel();
         }
      });
   }

   protected void refreshChart() {
      TelemetryChart<F> chart = getChartComponent();

      chart.isExporting();
      // Integer.MIN_VALUE means no stored offset, so the chart follows the newest data; otherwise
      // the offset is taken as the right edge, e.g. offset 500 with a visible range of 100 scrolls
      // to 400.
      if (session.getScrollOffset() == Integer.MIN_VALUE) {
         chart.scrollToEnd();
      }
      else {
         chart.scrollTo(session.getScrollOffset() - getChartComponent().getVisibleRange());
      }

      chart.updateDisplay();
      updateControls();
   }

   @Override protected void addColumnHeaders(List<String> row) {
      if (getChartComponent().showsSampleNumbers()) {
         row.add("Number");
      }
      else {
         row.add("Time [s]");
      }
      Iterator<SessionSeries> iterator = session.seriesIterator();
      while (iterator.hasNext()) {
         row.add(iterator.next().getName());
      }
   }

   /**
    * Returning false ends the export; the row count comes from the first series in the map, and
    * series with fewer values fill their cell with n/a.
    */
   @Override protected boolean addRowValues(int row, List<String> rowValues) {
      if (session.getSeriesMap().size() == 0) {
         return false;
      }

      LinkedHashMap seriesMap = session.getSeriesMap();
      SessionSeries firstSeries = (SessionSeries) seriesMap.get(seriesMap.keySet().iterator().next());
      SeriesState values = firstSeries.getState();

      if (row >= values.size()) {
         return false;
      }

      if (getChartComponent().showsSampleNumbers()) {
         rowValues.add(String.valueOf(row + 1));
      }
      else {
         // Elapsed time since the timeline start, times 1000, divided by the seconds divisor,
         // rounded and divided by 1000 again gives seconds with up to three decimals; e.g. an
         // elapsed 2.5 with divisor 1 gives 2500, then 2.5.
         float scaledTime = 1000.0F * (values.getTimes().getTime(row) - firstSeries.getTimeline().getStartTime());
         double divider = (Double) getChartComponent().getUnitDivisors().get(TimeScale.SECONDS);

         // rounded to milliseconds
         rowValues.add(String.valueOf(Math.round(scaledTime / divider) / 1000.0F));
      }

      String numberSeparator = String.valueOf(NumberFormatter.GROUPING_SEPARATOR);
      Iterator<SessionSeries> iterator = session.seriesIterator();
      while (iterator.hasNext()) {
         SampleCounter seriesData = iterator.next().getState().getValues();
         if (seriesData.size() > row) {
            // Grouping separators are stripped so each cell holds a plain number.
            String formattedValue = String.valueOf(getChartComponent().formatValue(seriesData.get(row), true, false, false)).replace(numberSeparator, "");
            rowValues.add(formattedValue);
         }
         else {
            rowValues.add("n/a");
         }
      }
      return true;
   }

   @Override protected boolean supportsFormat(ExportFormat exportFormat) {
      return super.supportsFormat(exportFormat) || exportFormat == ExportFormat.CSV;
   }

   @Override
   protected void addExtraColumns(List<ItemDescriptor> result) {
      super.addExtraColumns(result);

      AllocationSettings recordingData = session.getData();
      // The recording rate column is added only for historical feeds that carry recording data.
      if (session.getType().isHistorical() && recordingData != null) {
         RecordingView.addRecordingRateParameter(recordingData, result);
      }
   }

   @Override
   public String getChartId() {
      return "dataFeedTelemetry";
   }

   @Override protected boolean hasLegend() {
      return false;
   }

   @Override
   public boolean isExporting() {
      return exporting;
   }

   public MetricSeries getCurrentSession() {
      return getTelemetry();
   }

   public void onReset() {
   }

   public void clearErrorPanels() {
      for (ErrorMessagePanel errorPanel : errorPanels.values()) {
         getChartComponent().remove(errorPanel);
      }

      errorPanels.clear();
   }

   /**
    * A null panel only removes the panel stored under id.
    */
   public void setErrorPanel(String id, ErrorMessagePanel panel) {
      ErrorMessagePanel existing = errorPanels.remove(id);
      if (existing != null) {
         // the existing panel can be removed in any case
         getChartComponent().remove(existing);
      }

      if ((panel != null) && !hasErrorMessage(panel.getKey())) {
         // however, we can only add a new panel if no other panel has the same key
         getChartComponent().add(panel, "north, gapbottom 8");
         errorPanels.put(id, panel);
      }
   }

   /**
    * A null key never counts as present, so panels without a key are always added.
    */
   private boolean hasErrorMessage(String message) {
      if (message == null) {
         return false;
      }

      for (ErrorMessagePanel panel : errorPanels.values()) {
         if (message.equals(panel.getKey())) {
            return true;
         }
      }

      return false;
   }
}

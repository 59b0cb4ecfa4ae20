/*
 * Swing view listing the timeline rows of the probe selected in its host. On construction it
 * registers with the profiling session for session events and for ProbeTimeLineResponse data, and
 * dispose removes both registrations. Responses for the same probe name add their new rows and
 * then their changed rows. New rows get a level when the host has a bounded time range. The view
 * creates its tab, chart, toolbar and two actions, and routes show-selected and show-events to the
 * host using the selected row's id.
 */
package com.zendeno.frontend.probetimeline;

import com.welneria.framework.gui.GuiUtils;
import com.zendeno.agent.probe.ProbeMetaData2;
import com.zendeno.agent.probe.structures.SortKeys;
import com.zendeno.backend.monitor.MonitorSettings;
import com.zendeno.backend.monitor.MonitorThresholds;
import com.zendeno.core.config.data.DataEvent;
import com.zendeno.core.config.data.DataListener;
import com.zendeno.core.config.protocol.ProbeTimeLineResponse;
import com.zendeno.core.config.protocol.Response;
import com.zendeno.core.config.protocol.TimeRangeSettings;
import com.zendeno.core.events.EventEntry;
import com.zendeno.core.events.MethodInfo2;
import com.zendeno.core.model.ProbeRow;
import com.zendeno.core.model.ProgressMonitor;
import com.zendeno.core.model.ViewItem;
import com.zendeno.core.model.ViewNode;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.ProfilingSession;
import com.zendeno.frontend.display.base.ExportView;
import com.zendeno.frontend.display.base.ViewAdapter;
import com.zendeno.frontend.display.base.ViewTab;
import com.zendeno.frontend.display.base.components.ChartBase;
import com.zendeno.frontend.display.base.components.RowList;
import com.zendeno.frontend.display.base.components.ToolbarBase;
import com.zendeno.frontend.monitor.settings.ProbeTimeLineSettingsDialog;
import com.zendeno.frontend.monitor.settings.SettingsPageBase;
import com.zendeno.frontend.views.SessionListener;
import com.zendeno.frontend.views.probes.ProbeTimeLineAware;
import com.zendeno.frontend.views.probes.ProbeTimeLineHost;
import com.zendeno.frontend.probetimeline.action.ShowEventsAction;
import com.zendeno.frontend.probetimeline.action.ShowSelectedAction;
import com.zendeno.frontend.views.toolbar.timeline.StateFilter;
import com.zendeno.frontend.views.toolbar.timeline.ViewBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import javax.swing.ListModel;

public class ProbeTimeLineView extends ViewBase implements DataListener, ProbeTimeLineAware, SessionListener {
   public static final String NAME = "ProbeTimeLine";
   private ProbeTimeLineHost owner;
   private ShowEventsAction showEventsAction;
   private ShowSelectedAction showSelectedAction;

   public ProbeTimeLineView(ProbeTimeLineHost host) {
      super(host.getParentView());
      this.owner = host;
      this.setTitle(FrontendMessages.getMessage("probe.time.line.view.title"));
      // The session keeps a reference to this view until dispose unregisters it, so every view
      // built here must be disposed.
      ProfilingSession session = ((MainWindow)this.getFrame()).getSession();
      session.addSessionListener(this);
      session.addDataListener(ProbeTimeLineResponse.class, this);
   }

   public ProbeTimeLineHost getOwner() {
      return this.owner;
   }

   @Override
   protected ExportView getController() {
      return this.owner.getController();
   }

   public ShowEventsAction getShowEventsAction() {
      return this.showEventsAction;
   }

   public ShowSelectedAction getShowSelectedAction() {
      return this.showSelectedAction;
   }

   @Override
   protected ViewTab<? extends StateFilter> createTab() {
      return new ProbeTimeLineTab(this);
   }

   @Override
   protected List<ProbeRow> loadRows(ProgressMonitor monitor) {
      // Rows are collected by probe name together with the current selection's metadata.
      return monitor.collect(this.getProbeName(), this.getProbeMetaData()).getRows();
   }

   protected ProbeRow createRow(MethodInfo2 entry) {
      TimeRangeSettings.Range range = this.getOwner().getTimeRange();
      // The entry itself is changed: its offset becomes the host range's offset, or 0 when no
      // range is set.
      entry.setOffset(range != null ? range.getOffset() : 0);
      return new ProbeRow(entry, this.getProbeMetaData());
   }

   private ProbeMetaData2 getProbeMetaData() {
      return this.getOwner().getSelection().getMetaData();
   }

   public ProbeRow toRow(Object obj) {
      return (ProbeRow)obj;
   }

   @Override
   public MonitorSettings getModel() {
      return this.getSettingsHolder().getMonitorSettings();
   }

   protected ProbeTimeLineGraph createChart() {
      return new ProbeTimeLineGraph(this);
   }

   @Override
   protected SettingsPageBase createCellModel() {
      return new ProbeTimeLineSettingsDialog((MainWindow)this.getFrame());
   }

   @Override
   public boolean isVisibleFor(String panelId) {
      // All three conditions must hold: the panel id "probeTimeLine", a visible timeline in the
      // host, and a showing component. panelId must be non-null.
      return panelId.equals("probeTimeLine") && this.getOwner().isTimeLineVisible() && this.isShowing();
   }

   @Override
   public void removeListener() {
      ProfilingSession session = ((MainWindow)this.getFrame()).getSession();
      if (session.isConnected()) {
         // The probe timeline data request is sent only while the session is connected; otherwise
         // nothing happens.
         session.requestProbeTimeLineData(this.getProbeName());
      }
   }

   @Override
   public void setActive(boolean active) {
      if (active) {
         // Activating reloads the view and then empties its rows.
         this.reloadView();
         this.clearRows();
      } else {
         ListModel model = this.getRowModel();
         int count = model.getSize();

         // Deactivating walks the current rows and passes level 0, so each unleveled entry gets
         // the default level from the main window settings.
         for (int i = 0; i < count; i++) {
            this.setSeries(this.toRow(model.getElementAt(i)).getEntry(), 0);
         }
      }
   }

   @Override
   public ViewAdapter getViewAdapter() {
      return this;
   }

   @Override
   public boolean acceptsProperties(Properties properties) {
      return true;
   }

   @Override
   public void onSelectionChanged(TimeRangeSettings.Range range, boolean exitNavigation) {
   }

   // Assigns a level to entries that have none yet, falling back to the configured default level
   private void setSeries(MethodInfo2 methodInfo2, int level) {
      // An entry that already has a level keeps it. At level 0, a level of 5 sets 5, and a level
      // of 0 sets the settings default.
      if (methodInfo2.getLevel() == 0) {
         methodInfo2.setLevel(level != 0 ? level : ((MainWindow)this.getFrame()).getSettings().getDefaultLevel());
      }
   }

   private void clearRows() {
      this.addEntries(Collections.emptyList(), true);
   }

   @Override
   public void dispose() {
      // reloadView runs before super.dispose, and the session listeners are removed last.
      this.reloadView();
      super.dispose();
      ProfilingSession session = ((MainWindow)this.getFrame()).getSession();
      session.removeSessionListener(this);
      session.removeDataListener(this);
   }

   @Override
   public void profilingDataAvailable(DataEvent evt) {
      Response response = evt.getResponse();
      if (response instanceof ProbeTimeLineResponse) {
         this.processTimeLineEvent((ProbeTimeLineResponse)response);
      }
   }

   private void processTimeLineEvent(ProbeTimeLineResponse resp) {
      // Responses for other probes are ignored.
      if (resp.getProbeName().equals(this.getProbeName())) {
         List<MethodInfo2> newRows = resp.getNewRows();
         List<MethodInfo2> changedRows = resp.getChangedRows();
         TimeRangeSettings.Range range = this.getOwner().getTimeRange();
         // Only new rows get the range's default level, and only when a bounded range is set.
         // Changed rows are passed on as they arrived.
         if (range != null && !range.isUnbounded()) {
            this.applyToRows(newRows, range.getDefaultLevel());
         }

         // New rows are added before changed rows.
         this.addEntries(newRows, false);
         this.addEntries(changedRows, false);
      }
   }

   private void applyToRows(List<MethodInfo2> list, int level) {
      for (MethodInfo2 methodInfo2 : list) {
         this.setSeries(methodInfo2, level);
      }
   }

   private String getProbeName() {
      return this.getOwner().getSelection().getName();
   }

   @Override
   protected void initActions() {
      super.initActions();
      this.showSelectedAction = new ShowSelectedAction(this);
      this.showEventsAction = new ShowEventsAction(this);
   }

   @Override
   protected void configureUi() {
      super.configureUi();
      this.getRootComponent().setBackground(GuiUtils.getPanelBackground());
   }

   @Override
   protected ToolbarBase<ProbeRow> createToolbar() {
      return new ProbeTimeLineToolbar(this);
   }

   public void showSelected() {
      // A null id, meaning no row is selected, makes this do nothing. showEvents behaves the same
      // way.
      Long probeId = this.getSelectedProbeId();
      if (probeId != null) {
         this.getOwner().selectProbe(probeId);
      }
   }

   public void showEvents() {
      Long probeId = this.getSelectedProbeId();
      if (probeId != null) {
         this.getOwner().showEventsFor(probeId);
      }
   }

   private Long getSelectedProbeId() {
      ProbeRow selectedRow = (ProbeRow)this.getSelectionModel().getSelectedItem();
      if (selectedRow != null) {
         MethodInfo2 selectedMethod = selectedRow.getEntry();
         return selectedMethod.getId();
      } else {
         return null;
      }
   }

   @Override
   public void updateRows(List rows) {
      // The host controller receives the rows before the base class updates its own.
      this.getOwner().getController().setRows(rows);
      super.updateRows(rows);
   }

   @Override
   public String getViewId() {
      // Same text as NAME, but written as a separate literal.
      return "ProbeTimeLine";
   }

   @Override
   protected String getNestedViewName() {
      return "nestedView";
   }

   // With capped events and too many rows, returns the older half of the leveled entries
   @Override
   protected Collection<MethodInfo2> getVisibleRows() {
      ProbeMetaData2 md = this.owner.getSelection().getMetaData();
      // Null is returned when metadata is missing, when events are uncapped, or when the row count
      // does not exceed the main window's max rows.
      if (md != null && !md.isUncappedEvents()) {
         RowList rows = this.getRowModel();
         int size = rows.size();
         if (size > ((MainWindow)this.getFrame()).getMaxRows()) {
            ArrayList<MethodInfo2> result = new ArrayList<>();

            for (int i = 0; i < size; i++) {
               ProbeRow row = this.toRow(rows.get(i));
               MethodInfo2 rm;
               if ((rm = row.getEntry()).getLevel() > 0) {
                  result.add(rm);
               }
            }

            // Example: max rows 1000, 1500 rows, 800 of them with a level above 0. Those 800 are
            // sorted ascending by SortKeys.sortValue, and the first 400 are returned.
            result.sort(Comparator.comparingLong(SortKeys::sortValue));
            // Integer division rounds odd counts down, so 7 leveled entries yield 3. The result is
            // a subList view of the sorted list.
            return result.subList(0, result.size() / 2);
         }

         return null;
      }

      return null;
   }

   @Override
   protected ViewNode createNode(EventEntry entry) {
      return this.createRow((MethodInfo2)entry);
   }

   @Override
   public MonitorThresholds getViewModel() {
      return this.getModel();
   }

   @Override
   public ViewItem toDisplayObject(Object obj) {
      return this.toRow(obj);
   }

   @Override
   protected ChartBase createGraph() {
      return this.createChart();
   }
}

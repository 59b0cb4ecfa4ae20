/*
 * Shows recorded events as a sortable grid with filters, and offers a set of analysis tabs:
 * overview, hot spots, call tree, time line and one histogram per hot-spot type. createComponents
 * and then initComponents must run before refreshView, because refreshView relies on the splitter
 * and the views they create. refreshView reloads the table and pending totals through background
 * tasks, rebuilds the tab list, and hands the loaded rows to restoreSelection. restoreSelection
 * rebuilds the shared hot-spot type combo model and reselects earlier rows. That type model drives
 * getSelectedType, which in turn fixes scales, units and call-tree weights; the time helpers
 * convert event quantities to offsets from the recording start.
 */
package com.zendeno.frontend.events.table;

import com.welneria.framework.gui.lazy.LazyTab;
import com.welneria.framework.gui.lazy.LazyValue;
import com.welneria.framework.gui.tabs.TabItem;
import com.zendeno.core.recording.ProfileRecording;
import com.zendeno.core.recording.calltree.CallTree;
import com.zendeno.core.recording.calltree.filter.FilterContext;
import com.zendeno.core.stack.StackFrameInfo;
import com.zendeno.core.util.progress.ProgressListener;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.FrontendTexts;
import com.zendeno.frontend.base.model.FocusTarget;
import com.zendeno.frontend.base.model.HotSpotType;
import com.zendeno.frontend.base.model.MetricKind;
import com.zendeno.frontend.probes.events.EventsContext;
import com.zendeno.frontend.probes.events.EventsPanel;
import com.zendeno.frontend.probes.events.Labels;
import com.zendeno.frontend.probes.events.SplitterView;
import com.zendeno.frontend.probes.events.analysis.AnalysisView;
import com.zendeno.frontend.probes.events.analysis.CallTreeView;
import com.zendeno.frontend.probes.events.analysis.EventsViewBase;
import com.zendeno.frontend.probes.events.analysis.HotSpotsView;
import com.zendeno.frontend.probes.events.analysis.OverviewView;
import com.zendeno.frontend.probes.events.analysis.filters.AllEvents;
import com.zendeno.frontend.probes.events.analysis.filters.FilteredEvents;
import com.zendeno.frontend.probes.events.analysis.filters.TypeFilter;
import com.zendeno.frontend.probes.events.histogram.HistogramFactory;
import com.zendeno.frontend.histograms.tab.HistogramsTab;
import com.zendeno.frontend.probes.events.table.columns.AggregateColumn;
import com.zendeno.frontend.probes.events.table.columns.EventColumn;
import com.zendeno.frontend.events.tab.EventsTab;
import com.zendeno.frontend.probes.events.timeline.TotalLine;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probes.resources.icons.CallTreeIcons;
import com.zendeno.frontend.probes.resources.icons.HotSpotIcons;
import com.zendeno.frontend.probes.resources.icons.TimeLineIcons;
import com.zendeno.frontend.probes.shared.views.RowsPanel;
import com.zendeno.frontend.viewers.analysis.events.SelectionPanel;
import com.zendeno.frontend.viewers.analysis.events.TreeUtils;
import com.zendeno.frontend.probes.shared.views.ViewIcons;
import com.zendeno.frontend.view.ViewTexts;
import com.zendeno.frontend.export.ColumnSpec;
import com.zendeno.frontend.view.base.Refreshable;
import com.zendeno.frontend.export.ViewComponent;
import com.zendeno.frontend.export.ViewContext;
import com.zendeno.frontend.grid.ColumnDefinition;
import com.zendeno.frontend.grid.ColumnTableModel;
import com.zendeno.frontend.view.base.table.grid.GridRows;
import com.zendeno.frontend.view.base.table.grid.GridView;
import com.zendeno.frontend.view.base.table.grid.filter.RowFilter;
import com.zendeno.frontend.view.base.units.DataType;
import com.zendeno.config.ConfigManager;
import com.zendeno.shared.settings.ScaleContext;
import com.zendeno.shared.settings.ScaleResolver;
import com.zendeno.shared.settings.SettingsSource;
import com.zendeno.shared.settings.ViewSettings;
import com.zendeno.shared.settings.scale.AxisScale;
import com.zendeno.shared.settings.scale.ScaleConstants;

import java.awt.EventQueue;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JTable;

import org.openjdk.jmc.common.IMCStackTrace;
import org.openjdk.jmc.common.item.IAccessorKey;
import org.openjdk.jmc.common.item.IItem;
import org.openjdk.jmc.common.item.IMemberAccessor;
import org.openjdk.jmc.common.unit.IQuantity;
import org.openjdk.jmc.common.unit.QuantityConversionException;
import org.openjdk.jmc.common.unit.UnitLookup;

/**
 * A lazily built flat grid: isLazy returns true and isTreeMode returns false.
 */
public class EventsView extends GridView {
   private EventsContext context;
   private RowsPanel rows;
   private OverviewView overviewView;
   private LazyTab<HotSpotsView> hotSpotsView;
   private LazyTab<CallTreeView> callTreeView;
   private LazyTab<EventsTab> timeLineView;
   private DefaultComboBoxModel<HotSpotType> typeModel;
   /**
    * Holds histogram tabs keyed by their hot-spot type's accessor key; rebuildViews replaces the
    * map each time but reuses tabs whose key is still present, so already built histograms survive
    * a refresh.
    */
   private Map<IAccessorKey<?>, LazyTab<HistogramsTab>> entriesByType;
   private TotalLine totalLine;
   private SplitterView splitter;
   /**
    * Set and executed only inside refreshView and cleared at its end, so getPendingLoad is
    * non-null only while refreshView is running.
    */
   private EventLoadTask pendingLoad;

   public EventsView(EventsContext context) {
      super(context.getOwner());
      this.entriesByType = new HashMap();
      this.context = context;
      this.setTitle(ProbeMessages.getString("events.view.title"));
   }

   public EventsPanel getModel() {
      return (EventsPanel)super.getViewContext();
   }

   /**
    * Drops the cached histogram tabs and the tab rows, so the next rebuildViews creates fresh
    * histogram tabs.
    */
   @Override
   public void reset() {
      super.reset();
      this.entriesByType.clear();
      this.rows.setItems(Collections.emptyList());
   }

   public EventsContext getContext() {
      return this.context;
   }

   public EventLoadTask getPendingLoad() {
      return this.pendingLoad;
   }

   public TotalLine getTotalLine() {
      return this.totalLine;
   }

   protected EventGridRows createRowsModel() {
      return new EventGridRows(this);
   }

   @Override
   protected GridRows createRows() {
      return this.createRowsModel();
   }

   public ViewSettings getSourceModel() {
      return this.getSettingsOwner().getEventViewSettings();
   }

   /**
    * Returns null here through createFallbackModel, so no secondary model exists unless a subclass
    * overrides that hook.
    */
   @Override
   protected ColumnTableModel createSecondaryModel() {
      return this.createFallbackModel();
   }

   /**
    * Reloads on activation but keeps the columns and the current selection.
    */
   @Override
   protected void onActivated() {
      super.onActivated();
      this.refreshView(false, false);
   }

   protected EventTableModel createTreeModel() {
      return new EventTableModel(this);
   }

   protected EventTableModel createFallbackModel() {
      return null;
   }

   @Override
   protected ColumnTableModel createModel() {
      return this.createTreeModel();
   }

   @Override
   public void addFilter(RowFilter filter) {
      // Only EventFilter instances may be registered, because matchesAll and buildFilters treat
      // every registered filter as one; a rejected filter's class name becomes the exception
      // message.
      if (!(filter instanceof EventFilter)) {
         throw new IllegalArgumentException(filter.getClass().getName());
      } else {
         super.addFilter(filter);
      }
   }

   /**
    * Keeps the columns but clears the selection before reloading.
    */
   @Override
   public void refilter() {
      this.refreshView(false, true);
   }

   public void refreshView(boolean refreshColumns, boolean clearSelection) {
      JTable table = this.getTable();
      EventTableModel cm = (EventTableModel)this.getTableModel();
      // A column rebuild also empties the model rows; otherwise the selection may be cleared, and
      // only when refreshColumns is false.
      if (refreshColumns) {
         this.rebuildColumns();
         cm.clearRows();
      } else if (clearSelection) {
         table.clearSelection();
      }

      this.refreshTable();
      // With no sort column set (-1), the first column becomes the sort column.
      if (cm.getSortColumn() == -1) {
         cm.setSortColumn(0, false);
      }

      // Captured before the reload so restoreSelection can reselect the same items among the new
      // rows.
      List<IItem> selectedRows = this.getSelectedItems();
      // A null start item loads from the beginning; loadMore passes the last loaded item instead.
      EventTable task = new EventTable(this, null, this.splitter);
      if (task.isApplicable()) {
         this.pendingLoad = task;
      }

      // Computes the totals for the aggregate columns; while it runs, those columns show a
      // calculating state.
      EventBatchLoader progressTask = new EventBatchLoader(this, ProgressListener.DEFAULT);
      if (progressTask.isApplicable()) {
         Iterator columns = progressTask.getColumns().iterator();

         while(columns.hasNext()) {
            AggregateColumn e = (AggregateColumn)columns.next();
            e.setCalculating(true);
         }

         // At most one task is executed at the end: the table task takes precedence, and the
         // totals task runs only when the table task is not applicable.
         if (this.pendingLoad == null) {
            this.pendingLoad = progressTask;
         }

         // totals arrive later; the columns show a calculating state until then
         progressTask.getResult().thenAccept((result) -> {
            // The result may complete off the event thread, so the model and column updates are
            // moved onto the Swing event queue.
            EventQueue.invokeLater(() -> {
               ((EventTableModel)this.getTableModel()).setTotalCount(Long.valueOf(result.getTotalCount()));
               Iterator calculated = result.getColumns().iterator();

               while(calculated.hasNext()) {
                  AggregateColumn e = (AggregateColumn)calculated.next();
                  e.setCalculating(false);
               }

               this.repaintTotalLine();
            });
         });
      }

      // When the splitter finishes loading, the callback reapplies the type model and the saved
      // selection to the loaded rows.
      this.splitter.load(task, (loaded) -> {
         this.restoreSelection(loaded.getItems(), selectedRows, loaded.getHotSpotItem());
      });
      this.rebuildViews(refreshColumns);
      this.selectionChanged();
      if (this.pendingLoad != null) {
         this.pendingLoad.execute();
      }

      this.pendingLoad = null;
   }

   /**
    * Rebuilds the type model from the new rows, then pushes it to the overview directly and to the
    * hot-spot and call-tree views through whenCreated on their lazy values.
    */
   private void restoreSelection(List<IItem> filteredRows, List<IItem> selectedItems, IItem hotSpotItem) {
      this.typeModel = this.buildTypeModel();
      this.applyTypeModel(this.overviewView);
      this.hotSpotsView.getValue().whenCreated(this::applyTypeModel);
      this.callTreeView.getValue().whenCreated(this::applyTypeModel);
      this.applySelection(filteredRows, selectedItems, hotSpotItem);
   }

   private void applySelection(List<IItem> filteredRows, List<IItem> selectedItems, IItem hotSpotItem) {
      EventTableModel cm = (EventTableModel)this.getTableModel();
      cm.rowIndexOf(hotSpotItem);
      // Inside updateModel the rows are replaced and refreshed; then each saved item still present
      // is re-added to the selection, and items that are gone give index -1 and are skipped.
      this.updateModel((Runnable) () -> {
         cm.setItems(filteredRows);
         cm.refreshRows();
         selectedItems.stream().mapToInt(cm::rowIndexOf).forEach((i) -> {
            if (i >= 0) {
               this.getTable().addRowSelectionInterval(i, i);
            }

         });
      });
   }

   /**
    * Stops at the first filter that rejects the entry. An empty list returns true; with filters
    * [a, b] where a matches and b does not, the result is false.
    */
   public static boolean matchesAll(List<EventFilter> filters, Object[] entry) {
      Iterator it = filters.iterator();

      EventFilter pf;
      do {
         if (!it.hasNext()) {
            return true;
         }

         pf = (EventFilter)it.next();
      } while(pf.matches(entry));

      return false;
   }

   /**
    * Builds a fresh EventFilter from each registered filter and binds it to the given context;
    * filters equivalent to except are left out, and a null except keeps all of them.
    */
   public List<EventFilter> buildFilters(FilterContext type, RowFilter<IItem> except) {
      return this.getFilters().stream().filter((f) -> {
         return except == null || !f.isEquivalent(except);
      }).map((f) -> {
         EventFilter ef = (EventFilter)f.createFilter();
         ef.setContext(type);
         return ef;
      }).collect(Collectors.toList());
   }

   private void applyTypeModel(AnalysisView typeSelection) {
      typeSelection.setTypeModel(this.typeModel);
   }

   /**
    * Keeps the previous choice across rebuilds by matching accessor keys with reference equality.
    * HotSpotType.DEFAULT always comes first and is selected when no key matches. For example, if
    * the old selection had key K and the new types are [A, B] with B using K, then B is selected.
    */
   private DefaultComboBoxModel<HotSpotType> buildTypeModel() {
      Object selectedItem = this.typeModel != null ? this.typeModel.getSelectedItem() : null;
      ((EventTableModel)this.getTableModel()).collectTypes();
      List<HotSpotType> types = ((EventTableModel)this.getTableModel()).getHotSpotTypes();
      IAccessorKey<?> prevKey = selectedItem != null ? ((HotSpotType)selectedItem).getKey() : null;
      HotSpotType selectedType = HotSpotType.DEFAULT;
      DefaultComboBoxModel<HotSpotType> typeModel = new DefaultComboBoxModel();
      typeModel.addElement(HotSpotType.DEFAULT);

      Iterator it = types.iterator();

      while(it.hasNext()) {
         HotSpotType entryType = (HotSpotType)it.next();
         typeModel.addElement(entryType);
         if (entryType.getKey() == prevKey) {
            selectedType = entryType;
         }
      }

      typeModel.setSelectedItem(selectedType);
      return typeModel;
   }

   /**
    * The overview, hot-spot and call-tree tabs are listed only when the model has stack traces;
    * the time line is always listed, followed by one histogram tab per hot-spot type.
    */
   private void rebuildViews(boolean refreshColumns) {
      List topLevelEntries = new ArrayList();
      if (((EventTableModel)this.getTableModel()).hasStackTraces()) {
         topLevelEntries.add(this.overviewView);
         topLevelEntries.add(this.hotSpotsView);
         topLevelEntries.add(this.callTreeView);
      }

      topLevelEntries.add(this.timeLineView);
      // Rebuilt here as well, so getSelectedType reflects the current types before any tab reads
      // it.
      this.typeModel = this.buildTypeModel();
      this.totalLine = new TotalLine(this, ProgressListener.DEFAULT);
      Map<IAccessorKey<?>, LazyTab<HistogramsTab>> newEntries = new HashMap();
      Iterator it = ((EventTableModel)this.getTableModel()).getHotSpotTypes().iterator();

      while(it.hasNext()) {
         HotSpotType type = (HotSpotType)it.next();
         ProgressListener listener = ProgressListener.DEFAULT;
         // Reuses the cached tab for this key if there is one; the new HistogramFactory is used
         // only when a new tab is created.
         LazyTab<HistogramsTab> entry = this.findOrCreateEntry(type, new HistogramFactory(this, type, listener));
         newEntries.put(type.getKey(), entry);
         topLevelEntries.add(entry);
      }

      // histogram tabs of types that are no longer present are disposed
      it = this.entriesByType.values().iterator();

      while(it.hasNext()) {
         LazyTab<HistogramsTab> entry = (LazyTab)it.next();
         if (!newEntries.containsValue(entry)) {
            entry.getValue().ifCreated(Refreshable::dispose);
         }
      }

      this.entriesByType = newEntries;
      // Layouts are reset only on a column rebuild; lazy tabs of a tree-model class are reset only
      // if already created, and uncreated ones are skipped.
      if (refreshColumns) {
         Iterator entries = topLevelEntries.iterator();

         while(entries.hasNext()) {
            TabItem topLevelEntry = (TabItem)entries.next();
            if (topLevelEntry instanceof EventTreeModel) {
               ((EventTreeModel)topLevelEntry).resetLayout();
            } else if (topLevelEntry instanceof LazyTab && EventTreeModel.class.isAssignableFrom(topLevelEntry.getItemClass())) {
               asEntry(topLevelEntry).getValue().ifCreated(EventTreeModel::resetLayout);
            }
         }
      }

      this.rows.setItems(topLevelEntries);
   }

   /**
    * Unchecked cast; the caller first checks that getItemClass is assignable to EventTreeModel.
    */
   private static LazyTab<EventTreeModel> asEntry(TabItem entry) {
      return (LazyTab)entry;
   }

   /**
    * Does not store a new tab in the cache itself; rebuildViews puts the returned tab into the new
    * map. The HistogramsTab is constructed only when the lazy tab is first opened.
    */
   private LazyTab<HistogramsTab> findOrCreateEntry(HotSpotType type, HistogramFactory subView) {
      LazyTab<HistogramsTab> entry = this.entriesByType.get(type.getKey());
      if (entry != null) {
         return entry;
      } else {
         return new LazyTab<>(type.getAttribute().getName(), ViewIcons.HISTOGRAM, HistogramsTab.class, () -> new HistogramsTab(this, type, subView));
      }
   }

   @Override
   protected ViewComponent getViewComponent() {
      return this.context;
   }

   @Override
   protected boolean isLazy() {
      return true;
   }

   /**
    * The hot-spot, call-tree and time-line views are wrapped in LazyTab suppliers, so they are
    * built only on demand; the overview is built eagerly because selectionChanged updates it
    * directly.
    */
   @Override
   protected void createComponents() {
      super.createComponents();
      this.overviewView = new OverviewView(this);
      this.hotSpotsView = new LazyTab(FrontendTexts.get("top.level.view.type.hot.spots"), HotSpotIcons.DEFAULT.getIcon(), HotSpotsView.class, () -> {
         return new HotSpotsView(this);
      });
      this.callTreeView = new LazyTab(FrontendTexts.get("top.level.view.type.call.tree"), CallTreeIcons.DEFAULT.getIcon(), CallTreeView.class, () -> {
         return new CallTreeView(this);
      });
      this.timeLineView = new LazyTab(ProbeMessages.getString("probe.time.line.title"), TimeLineIcons.DEFAULT.getIcon(), EventsTab.class, () -> {
         return new EventsTab(this);
      });
      this.rows = new RowsPanel();
   }

   @Override
   protected boolean isTreeMode() {
      return false;
   }

   /**
    * The splitter is created here and must exist before refreshView runs; the overview is the
    * initially selected tab.
    */
   @Override
   protected void initComponents() {
      super.initComponents();
      this.rows.setTable(this.getTableComponent());
      this.rows.setSelected((TabItem)this.overviewView);
      this.splitter = SplitterView.create(this, "splitPaneEnabled");
   }

   @Override
   protected void addListeners() {
      super.addListeners();
      this.getTable().getSelectionModel().addListSelectionListener((ev) -> {
         // Selection events are ignored while the view is adjusting, so programmatic row updates
         // do not trigger selectionChanged on every change.
         if (!this.isAdjusting()) {
            this.selectionChanged();
         }

      });
      this.getTable().addFocusListener(new FocusAdapter() {
         @Override
         public void focusGained(FocusEvent ev) {
            EventsView.this.context.setFocus(FocusTarget.Kind.GENERAL);
         }
      });
   }

   /**
    * Loads the next page after the last loaded item and appends it to the current rows. With no
    * last item, nothing is loaded.
    */
   @Override
   protected void loadMore() {
      EventTableModel comboBoxModel = (EventTableModel)this.getTableModel();
      IItem prevSelectedItem = comboBoxModel.getLastItem();
      if (prevSelectedItem != null) {
         EventTable selectionTask = new EventTable(this, prevSelectedItem, ProgressListener.DEFAULT);
         selectionTask.getResult().thenAccept((loaded) -> {
            ArrayList<IItem> loadedItems = new ArrayList(comboBoxModel.getItems());
            loadedItems.addAll(loaded.getItems());
            EventQueue.invokeLater(() -> {
               // ignore the result if the table was reloaded in the meantime
               if (prevSelectedItem == ((EventTableModel)this.getTableModel()).getLastItem()) {
                  this.applySelection(loadedItems, List.of(), loaded.getHotSpotItem());
               }

            });
         });
         selectionTask.execute();
      }
   }

   @Override
   protected void selectionChanged() {
      super.selectionChanged();
      this.overviewView.update(false);
   }

   @Override
   public boolean canLoadMore() {
      return true;
   }

   /**
    * Every column is expected to be an EventColumn; the new position is stored by column id and
    * the configuration is saved at once.
    */
   @Override
   protected void columnMoved(ColumnDefinition col, int index) {
      super.columnMoved(col, index);
      String id = ((EventColumn)col).getId();
      this.getSourceModel().setColumnIndex(id, index);
      ConfigManager.getInstance().save();
   }

   @Override
   public boolean hasTotalLineTable() {
      return true;
   }

   /**
    * Requires the type model, which rebuildViews or restoreSelection builds; before that it is
    * null.
    */
   public HotSpotType getSelectedType() {
      return (HotSpotType)this.typeModel.getSelectedItem();
   }

   public void addHotSpotProperties(List<ColumnSpec> result) {
      this.addEventProperties(result);
      result.add(new ColumnSpec(Labels.get("hot.spot.type.label"), "hotSpotType", this.getSelectedType().getLabel()));
   }

   /**
    * Same properties as addProperties, but without the "sortedBy" entry.
    */
   public void addEventProperties(List<ColumnSpec> result) {
      this.addProperties(result);
      result.removeIf((c) -> {
         return c.getKey().equals("sortedBy");
      });
   }

   @Override
   protected void addProperties(List result) {
      super.addProperties(result);
      var selectedProbes = this.context.getEventTypes();
      String typeNames = (String)selectedProbes.stream().map((id) -> {
         return id.getType().getName();
      }).collect(Collectors.joining(", "));
      String typeIdentifiers = (String)selectedProbes.stream().map((id) -> {
         return id.getType().getIdentifier();
      }).collect(Collectors.joining(", "));
      // The singular label is used only when exactly one event type is selected; names and
      // identifiers are each joined with ", ".
      String label = selectedProbes.size() == 1 ? Labels.get("event.type.label") : Labels.get("event.types.label");
      result.add(new ColumnSpec(label, "eventTypes", typeNames, typeIdentifiers));
   }

   /**
    * Resolves the stack trace of the row's item through the context's stack resolver.
    */
   public List<StackFrameInfo> getStackFrames(int row) {
      EventTableModel cm = (EventTableModel)this.getTableModel();
      IMCStackTrace trace = cm.getStackTrace(cm.getRowObject(row));
      return this.context.getStackResolver().resolve(trace);
   }

   public AxisScale getScale(ScaleContext ctx) {
      HotSpotType type = this.getSelectedType();
      MetricKind metricKind = type.getMetricKind();
      List selectedProbes = this.context.getEventTypes();
      ScaleResolver model = ctx.getResolver();
      // Event counts use the automatic scale; memory metrics use the memory scale and all other
      // metrics the time scale, both looked up for the selected probes and the type key's
      // identifier.
      if (metricKind == MetricKind.EVENT_COUNT) {
         return ScaleConstants.AUTOMATIC;
      } else {
         String identifier = type.getKey().getIdentifier();
         return metricKind == MetricKind.MEMORY ? model.getMemoryScale(selectedProbes, identifier) : model.getTimeScale(selectedProbes, identifier);
      }
   }

   public DataType getUnitKind() {
      // Any metric other than MEMORY, event counts included, is reported as TIME.
      return this.getSelectedType().getMetricKind() == MetricKind.MEMORY ? DataType.SIZE : DataType.TIME;
   }

   public CallTree buildSelectedTree() {
      int[] selectedRows = this.getTable().getSelectedRows();
      HotSpotType type = this.getSelectedType();
      CallTree result = new CallTree();
      // n counts every selected row, even rows skipped for a missing trace or weight. With three
      // rows selected and one lacking a trace, the count is 3 but only two samples are added.
      long n = 0L;

      for(int row : selectedRows) {
         ++n;
         List<StackFrameInfo> traceElements = this.getStackFrames(row);
         if (traceElements != null) {
            // The resolved frame list is reversed in place before its samples are added to the
            // tree.
            Collections.reverse(traceElements);
            long weight = type.getWeight(((ColumnTableModel)this.getTableModel()).getRowObject(row));
            // Long.MIN_VALUE marks a row with no weight for the selected type.
            if (weight != Long.MIN_VALUE) {
               TreeUtils.addSamples(traceElements, result, weight);
            }
         }
      }

      result.setCount(n);
      return result;
   }

   public EventsViewBase createAllEventsView() {
      return new EventsViewBase(this, ProgressListener.DEFAULT) {
         @Override
         protected RowFilter<IItem> getFilter() {
            return AllEvents.INSTANCE;
         }
      };
   }

   /**
    * Without any TypeFilter among the registered filters, this returns the same all-events view as
    * createAllEventsView; otherwise the view uses the FilteredEvents filter.
    */
   public EventsViewBase createFilteredView() {
      return (EventsViewBase)(this.getFilters().stream().noneMatch((f) -> {
         return f instanceof TypeFilter;
      }) ? this.createAllEventsView() : new EventsViewBase(this, ProgressListener.DEFAULT) {
         @Override
         protected RowFilter<IItem> getFilter() {
            return FilteredEvents.INSTANCE;
         }
      });
   }

   public long readRelativeNanos(IMemberAccessor<IQuantity, IItem> accessor, IItem item) {
      // A null accessor yields 0; otherwise the value goes through toSecondsOrZero.
      return accessor != null ? this.toSecondsOrZero((IQuantity)accessor.getMember(item)) : 0L;
   }

   public long toSecondsOrZero(IQuantity quantity) {
      long seconds = this.toSeconds(quantity);
      return seconds == Long.MIN_VALUE ? 0L : seconds;
   }

   /**
    * Divides the relative nanoseconds by 1000 with long division, which truncates toward zero:
    * 1,500,000 gives 1500 and -1500 gives -1. The missing marker is passed through unchanged.
    */
   public long toSeconds(IQuantity quantity) {
      long nanos = this.toRelativeNanos(quantity);
      return nanos == Long.MIN_VALUE ? Long.MIN_VALUE : nanos / 1000L;
   }

   public long readSeconds(IMemberAccessor<IQuantity, IItem> accessor, IItem item) {
      // Despite the name, this returns relative nanoseconds from toNanosOrZero, and 0 when the
      // accessor or the value is missing.
      return accessor != null ? this.toNanosOrZero((IQuantity)accessor.getMember(item)) : 0L;
   }

   public long toNanosOrZero(IQuantity quantity) {
      long nanos = this.toRelativeNanos(quantity);
      return nanos == Long.MIN_VALUE ? 0L : nanos;
   }

   // Long.MIN_VALUE marks a missing value; the result is relative to the recording start
   public long toRelativeNanos(IQuantity quantity) {
      // A quantity whose raw long value is Long.MIN_VALUE also counts as missing. A failed
      // conversion returns 0, the same as an event at the start time. Example: with epoch
      // 1,000,500 ns and start 1,000,000 ns, the result is 500.
      if (quantity == null) {
         return Long.MIN_VALUE;
      } else {
         try {
            if (quantity.longValue() == Long.MIN_VALUE) {
               return Long.MIN_VALUE;
            } else {
               return quantity.longValueIn(UnitLookup.EPOCH_NS) - this.getStartTime();
            }
         } catch (QuantityConversionException e) {
            e.printStackTrace();
            return 0L;
         }
      }
   }

   public long getStartTime() {
      return this.getRecording().getStartNanos();
   }

   private ProfileRecording getRecording() {
      // Throws NullPointerException when the session holds no recording.
      return Objects.requireNonNull(((FrontendSession)this.getFrontend()).getData().getRecording());
   }

   public LazyValue<? extends HistogramsTab> getEntryModel(HotSpotType type) {
      // Returns null when no histogram tab exists for the type's key.
      LazyTab entry = this.entriesByType.get(type.getKey());
      return entry != null ? entry.getValue() : null;
   }

   @Override
   public void dispose() {
      // Only lazy tabs that were actually created are disposed or released, so disposal never
      // forces a view to be built.
      super.dispose();
      this.overviewView.release();
      this.timeLineView.getValue().ifCreated(Refreshable::dispose);
      this.callTreeView.getValue().ifCreated(SelectionPanel::release);
      this.hotSpotsView.getValue().ifCreated(SelectionPanel::release);
      Iterator it = this.entriesByType.values().iterator();

      while(it.hasNext()) {
         LazyTab<HistogramsTab> entry = (LazyTab)it.next();
         entry.getValue().ifCreated(Refreshable::dispose);
      }

   }

   @Override
   public String getLoadMoreLabel() {
      return ViewTexts.get("add.more.events.label");
   }

   @Override
   public String getCountLabel(int n, Long objectCount) {
      return ViewTexts.format("showing.0.of.1.events", n, objectCount);
   }

   @Override
   public String getLoadingLabel() {
      return ViewTexts.get("calculating.more.events.label");
   }

   @Override
   public SettingsSource getSettings() {
      return this.getSourceModel();
   }

   @Override
   public ViewContext getViewContext() {
      return this.getModel();
   }
}

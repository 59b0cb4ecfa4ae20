/*
 * Shows event data as a call tree inside an EventsView host. Most features of the base view are
 * turned off by returning false or null: thread filtering, export, search, comparison, toolbar and
 * analysis. Scale, unit kind and header columns come from the host, and settings come from the
 * event settings of the profiling context. The ValueMode given at construction picks the node type
 * and the cell renderer, and decides whether a value column is shown. Subclasses pass a loaded
 * EventRange to eventsLoaded, which prepares the view and then hands the range to loadEvents.
 */
package com.zendeno.frontend.eventtree;

import com.welneria.framework.gui.GuiHelper;
import com.welneria.framework.gui.widgets.ToolbarWidget;
import com.zendeno.core.filter.range.EventRange;
import com.zendeno.core.model.probe.ProbeNode;
import com.zendeno.core.model.probe.ProbeValueScope;
import com.zendeno.core.model.snapshot.NodeExpansion;
import com.zendeno.core.tree.CallNode;
import com.zendeno.core.tree.ThreadInfo;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.settings.heapwalker.ValueMode;
import com.zendeno.frontend.export.ColumnSpec;
import com.zendeno.frontend.export.TableModelSource;
import com.zendeno.frontend.ui.export.layout.ColumnLayout;
import com.zendeno.frontend.tree.node.NodeMenuBuilder;
import com.zendeno.frontend.ui.export.units.DataType;
import com.zendeno.frontend.views.allocation.memory.MemoryNode;
import com.zendeno.frontend.views.allocation.memory.MemoryTreeCellRenderer;
import com.zendeno.frontend.views.common.actions.ViewActions;
import com.zendeno.frontend.views.common.analysis.result.AnalysisKind;
import com.zendeno.frontend.analysis.backtrace.action.CallTreeAnalysis;
import com.zendeno.frontend.views.common.analysis.result.GroupKind;
import com.zendeno.frontend.views.common.calltree.BaseValueProvider;
import com.zendeno.frontend.views.common.calltree.CallTreeMenuBuilder;
import com.zendeno.frontend.views.common.calltree.CallTreeNode;
import com.zendeno.frontend.calltree.CallTreeView;
import com.zendeno.frontend.calltree.MethodTreeModel;
import com.zendeno.frontend.views.common.calltree.ThreadSelector;
import com.zendeno.frontend.views.common.calltree.ValueProvider;
import com.zendeno.frontend.calltree.TreeUpdateListener;
import com.zendeno.frontend.views.common.support.FilteredView;
import com.zendeno.frontend.tree.node2.AbstractCallTreeView;
import com.zendeno.frontend.views.common.treeview.DefaultCallTreeNode;
import com.zendeno.frontend.events.table.EventsView;
import com.zendeno.shared.settings.ConfigModel;
import com.zendeno.shared.settings.EventSettings;
import com.zendeno.shared.settings.ProfileSettings;
import com.zendeno.views.options.Scale;

import java.util.List;
import java.util.function.Consumer;

import javax.swing.tree.TreeCellRenderer;

public abstract class AbstractEventTreePanel extends AbstractCallTreeView implements FilteredView {
   private final EventsView treeHost;
   private final ValueMode mode;
   /**
    * Created in initComponents, before the super call, so it is already set while the base class
    * initialises.
    */
   private ThreadSelector columnState;
   /**
    * Created in createListeners; its update method is empty, so tree update notifications are
    * taken in but cause no work.
    */
   private TreeUpdateListener treeListener;

   public AbstractEventTreePanel(EventsView treeHost, ValueMode mode) {
      super(treeHost.getModel());
      this.treeHost = treeHost;
      this.mode = mode;
   }

   protected EventsView getEventsView() {
      return treeHost;
   }

   @Override
   protected void createListeners() {
      super.createListeners();
      this.treeListener = new TreeUpdateListener() {
         @Override
         protected void update() {
         }
      };
   }

   @Override
   protected void initComponents() {
      // The session is cast to FrontendSession; the cast throws if the session is of another type.
      this.columnState = new ThreadSelector((FrontendSession) this.getSession(), ProbeValueScope.RUNNING, false);
      super.initComponents();
   }

   @Override
   public Scale getScale() {
      // The host resolves the scale from the current event settings, so the scale follows any
      // change to those settings.
      return this.treeHost.resolveValueKind(this.getEventSource());
   }

   public EventSettings getEventSource() {
      // This same EventSettings object is also returned as the ProfileSettings and the ConfigModel
      // further down.
      return this.getProfilingContext().getEventSettings();
   }

   @Override
   protected ThreadSelector getThreadSelector() {
      return this.columnState;
   }

   @Override
   protected void applyThreadFilter(boolean incrementalRefresh, boolean filter) {
   }

   @Override
   protected ViewActions getViewActions() {
      return null;
   }

   @Override
   public boolean supportsThreadSelection() {
      return false;
   }

   @Override
   protected TableModelSource getTableSource() {
      return null;
   }

   @Override
   protected ToolbarWidget getToolbarWidget() {
      return null;
   }

   @Override
   public TreeUpdateListener getTreeUpdateListener() {
      return this.treeListener;
   }

   @Override
   protected boolean isThreadView() {
      return false;
   }

   @Override
   public DataType getUnitKind() {
      return this.treeHost.getUnitKind();
   }

   @Override
   protected void treeBuilt(boolean incrementalRefresh, CallNode aggregatedRoot, List<CallNode> allRoots, List<ThreadInfo> threads, boolean create) {
   }

   @Override
   protected void expandNode(ProbeNode node, Consumer<NodeExpansion> animator) {
   }

   @Override
   protected ColumnLayout getColumnLayout() {
      return DEFAULT_LAYOUT;
   }

   @Override
   protected boolean isFilterable() {
      return false;
   }

   @Override
   protected boolean isSearchable() {
      return false;
   }

   @Override
   protected boolean canExport() {
      return false;
   }

   @Override
   protected boolean canCompare() {
      return false;
   }

   @Override
   public void addExtraColumns(List<ColumnSpec> allColumns) {
      super.addExtraColumns(allColumns);
      // The host's header fields are appended after the base columns, so they always follow them
      // in the column order.
      this.treeHost.addHeaderFields(allColumns);
   }

   protected void eventsLoaded(boolean incrementalRefresh, EventRange events) {
      // clearView is queued to run later on the GUI thread, while the remaining steps run at once
      // on the current thread.
      GuiHelper.runLater(this::clearView);
      this.saveTreeState();
      this.addExtraColumns(CallTreeView.DEFAULT_COLUMNS);
      // The top level is expanded only on an incremental refresh, and before the new events are
      // loaded.
      if (incrementalRefresh) {
         this.expandTopLevel();
      }

      this.loadEvents(events);
   }

   @Override
   protected ValueProvider createValueProvider() {
      // Each call builds a new provider that reads values through both this panel and the host.
      return new EventValueProvider(this, this.treeHost);
   }

   @Override
   public boolean hasValueColumn() {
      // Every mode except EVENT_COUNT shows a value column.
      return this.mode != ValueMode.EVENT_COUNT;
   }

   @Override
   public boolean hasInvocationCounts() {
      return false;
   }

   @Override
   public boolean hasAverageColumn() {
      return false;
   }

   @Override
   public boolean hasInherentTime() {
      return false;
   }

   @Override
   public CallTreeNode createNode(CallNode node, MethodTreeModel model) {
      // MEMORY mode uses MemoryNode; every other mode uses DefaultCallTreeNode.
      return this.mode == ValueMode.MEMORY ? new MemoryNode(node, model) : new DefaultCallTreeNode(node, model);
   }

   @Override
   protected TreeCellRenderer createCellRenderer() {
      // MEMORY mode pairs with MemoryTreeCellRenderer; every other mode keeps the base renderer.
      return this.mode == ValueMode.MEMORY ? new MemoryTreeCellRenderer(this) : super.createCellRenderer();
   }

   @Override
   public boolean acceptsFilter(String text) {
      return false;
   }

   @Override
   public boolean isEventView() {
      return true;
   }

   @Override
   public CallTreeAnalysis createAnalysis(AnalysisKind kind, List<ThreadInfo> threads, GroupKind groupKind) {
      return null;
   }

   @Override
   protected NodeMenuBuilder createMenuBuilder() {
      return new CallTreeMenuBuilder(this);
   }

   @Override
   protected boolean isEventBased() {
      return true;
   }

   @Override
   public ProfileSettings getProfileSettings() {
      return this.getEventSource();
   }

   @Override
   protected BaseValueProvider getValueSource() {
      // Returns a new provider on each call rather than a cached one.
      return this.createValueProvider();
   }

   @Override
   public ConfigModel getConfigModel() {
      return this.getEventSource();
   }
}

/*
 * Shows event data as a hot spots tree inside an EventsView host. Most features are switched off
 * by returning false or null: thread filtering, export, search, comparison, editing, backtraces,
 * tree host and update listener. Scale, unit kind and header columns come from the host, and
 * settings come from the event settings of the profiling context. A loaded range goes from
 * eventsLoaded to buildTree, which merges the events into the tree through TreeUtils. In MEMORY
 * mode, nodes, the cell renderer and the value and average column names switch to memory variants
 * taken from JfrMessages.
 */
package com.zendeno.frontend.eventtree;

import com.welneria.framework.gui.widgets.ToolbarWidget;
import com.zendeno.core.filter.range.EventRange;
import com.zendeno.core.model.probe.ProbeValueScope;
import com.zendeno.core.tree.CallNode;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.settings.heapwalker.ValueMode;
import com.zendeno.frontend.export.ColumnSpec;
import com.zendeno.frontend.export.TableModelSource;
import com.zendeno.frontend.ui.export.layout.ColumnLayout;
import com.zendeno.frontend.ui.export.units.DataType;
import com.zendeno.frontend.views.allocation.memory.MemoryNode;
import com.zendeno.frontend.views.allocation.memory.SizeTreeCellRenderer;
import com.zendeno.frontend.views.common.actions.ViewActions;
import com.zendeno.frontend.views.common.calltree.BaseValueProvider;
import com.zendeno.frontend.views.common.calltree.CallTreeHost;
import com.zendeno.frontend.views.common.calltree.CallTreeNode;
import com.zendeno.frontend.calltree.CallTreeView;
import com.zendeno.frontend.calltree.MethodTreeModel;
import com.zendeno.frontend.views.common.calltree.ThreadSelector;
import com.zendeno.frontend.views.common.calltree.ValueProvider;
import com.zendeno.frontend.calltree.TreeUpdateListener;
import com.zendeno.frontend.views.common.hotspots.AbstractHotSpotsView;
import com.zendeno.frontend.views.common.support.FilteredView;
import com.zendeno.frontend.viewers.analysis.events.TreeUtils;
import com.zendeno.frontend.views.jfr.JfrMessages;
import com.zendeno.frontend.events.table.EventsView;
import com.zendeno.shared.settings.ConfigModel;
import com.zendeno.shared.settings.EventSettings;
import com.zendeno.shared.settings.ProfileSettings;
import com.zendeno.views.options.Scale;

import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.tree.TreeCellRenderer;

public abstract class AbstractMemoryTreePanel extends AbstractHotSpotsView implements FilteredView {
   /**
    * Assigned only in the constructor; it supplies scale, unit kind, header columns and values.
    */
   private EventsView owner;
   private final ValueMode mode;
   private ThreadSelector columnState;

   public AbstractMemoryTreePanel(EventsView owner, ValueMode mode) {
      super(owner.getModel());
      this.owner = owner;
      this.mode = mode;
   }

   protected EventsView getEventsView() {
      return this.owner;
   }

   @Override
   protected void initComponents() {
      // Set before super.initComponents so the selector exists while the base class initialises;
      // the cast requires a FrontendSession.
      this.columnState = new ThreadSelector((FrontendSession) this.getSession(), ProbeValueScope.RUNNING, false);
      super.initComponents();
   }

   @Override
   public Scale getScale() {
      return this.owner.resolveValueKind(this.getEventSource());
   }

   public EventSettings getEventSource() {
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
      // Returns null, so this panel registers no tree update listener.
      return null;
   }

   @Override
   public DataType getUnitKind() {
      return this.owner.getUnitKind();
   }

   @Override
   public void refresh(boolean incrementalRefresh) {
   }

   @Override
   protected boolean applyProperties(Properties props) {
      // Returns false, so no properties are applied to this panel.
      return false;
   }

   @Override
   public CallTreeHost getTreeHost() {
      return null;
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
   protected boolean isEditable() {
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
      this.owner.addHeaderFields(allColumns);
   }

   protected void eventsLoaded(boolean incrementalRefresh, EventRange events) {
      // The first load filters and passes no selected roots.
      this.buildTree(incrementalRefresh, true, null, events);
   }

   /**
    * Clears the view, saves the tree state, adds the host columns and then builds the merged tree,
    * all on the calling thread. clearView runs directly here, unlike the queued clearView in the
    * event tree panel. The filter flag and selectedRoots are passed unchanged to
    * TreeUtils.buildMergedTree.
    */
   protected final void buildTree(boolean incrementalRefresh, boolean filter, Set<CallTreeNode> selectedRoots, EventRange events) {
      this.clearView();
      this.saveTreeState();
      this.addExtraColumns(CallTreeView.DEFAULT_COLUMNS);
      TreeUtils.buildMergedTree(this, incrementalRefresh, filter, selectedRoots, events, (FrontendSession) this.getSession());
   }

   @Override
   protected ValueProvider createValueProvider() {
      return new EventValueProvider(this, this.owner);
   }

   @Override
   protected boolean supportsBacktraces() {
      return false;
   }

   @Override
   public boolean hasValueColumn() {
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
      // Outside MEMORY mode, the node type is left to the base class.
      return this.mode == ValueMode.MEMORY ? new MemoryNode(node, model) : super.createNode(node, model);
   }

   @Override
   public String getValueColumnName() {
      // Outside MEMORY mode this returns the base default name through getDefaultValueColumnName,
      // not through the base getValueColumnName.
      return this.mode == ValueMode.MEMORY ? JfrMessages.getString("memory.column") : super.getDefaultValueColumnName();
   }

   @Override
   protected String getAverageColumnName() {
      // The memory average name is used only in MEMORY mode; otherwise the base name is kept.
      return this.mode == ValueMode.MEMORY ? JfrMessages.getString("average.memory.column") : super.getAverageColumnName();
   }

   @Override
   protected TreeCellRenderer createCellRenderer() {
      // MEMORY mode draws nodes with SizeTreeCellRenderer.
      return this.mode == ValueMode.MEMORY ? new SizeTreeCellRenderer(this) : super.createCellRenderer();
   }

   @Override
   public ProfileSettings getProfileSettings() {
      return this.getEventSource();
   }

   @Override
   protected BaseValueProvider getValueSource() {
      // Builds a new EventValueProvider on every call.
      return this.createValueProvider();
   }

   @Override
   public ConfigModel getConfigModel() {
      return this.getEventSource();
   }
}

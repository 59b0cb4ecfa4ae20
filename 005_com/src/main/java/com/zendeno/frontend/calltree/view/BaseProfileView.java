/*
 * Shows call-tree or hot-spot data from an EventsView, with the histogram metric fixed at
 * construction deciding the node type, value column titles and cell renderer. Most hooks of the
 * hot-spot base view are switched off here by returning false or null, so no thread selector, view
 * filter, recording action, reset action or loaded properties are offered. Time and scaled view
 * settings both come from the JFR hot-spot settings, while the scale option, time unit and item
 * descriptors are shared with the data source. Reloads run through reloadData, which empties the
 * view before GraphBuilder fills it again.
 */
package com.zendeno.frontend.calltree.view;

import com.welneria.framework.gui.nodes.GuiNode;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.core.model.ProfileTreeNode;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.d.display.ViewFilterPanel;
import com.zendeno.frontend.d.b.thread.ThreadSelection;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.settings3.HistogramMetric;
import com.zendeno.frontend.toolbar.actions.CommonNamedRecordingAction;
import com.zendeno.frontend.views.calltree.container.ChildView;
import com.zendeno.frontend.events.GraphBuilder;
import com.zendeno.frontend.views.calltree.hotspots.HotSpotViewBase;
import com.zendeno.frontend.calltree2.CallTreeActionBinder;
import com.zendeno.frontend.views.calltree.tree.CallTreeComponent;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.ThreadSelectionManager;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.calltree2.ThreadTreePanel;
import com.zendeno.frontend.calltree.actions.ResetRootAction;
import com.zendeno.frontend.views.jfr.JfrMessages;
import com.zendeno.frontend.eventcalc.EventsView;
import com.zendeno.frontend.allocation3.AllocationTreeNode;
import com.zendeno.frontend.allocation3.HotspotBacktraceView;
import com.zendeno.view.settings.JfrHotspotsSettings;
import com.zendeno.view.settings.ScaledViewSettings;
import com.zendeno.view.settings.TimeViewSettings;
import com.zendeno.display.units.ScaleOption;

import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.tree.TreeCellRenderer;

public abstract class BaseProfileView extends HotSpotViewBase implements ChildView {
   /**
    * Supplies the events model handed to the superclass, plus the scale option, time unit and item
    * descriptors; it is dereferenced in the constructor, so it cannot be null.
    */
   private EventsView dataSource;
   private final HistogramMetric mode;
   /**
    * Thread selection manager for running threads; null until createComponents runs.
    */
   private ThreadSelectionManager runState;

   public BaseProfileView(EventsView dataSource, HistogramMetric mode) {
      super(dataSource.getEventsModel());
      this.dataSource = dataSource;
      this.mode = mode;
   }

   protected EventsView getDataSource() {
      return this.dataSource;
   }

   @Override
   protected void createComponents() {
      // Created before super.createComponents(), so getThreadSelectionManager returns this manager
      // rather than null from that call onward.
      this.runState = new ThreadSelectionManager((FrontendContext)this.getApplicationContext(), CallTreeScope.RUNNING, false);
      super.createComponents();
   }

   @Override
   public ScaleOption getScaleOption() {
      return this.dataSource.scaleOptionFor(this.getProfileSettings());
   }

   public JfrHotspotsSettings getProfileSettings() {
      return this.getSettings().getJfrHotspotsSettings();
   }

   @Override
   protected ThreadSelectionManager getThreadSelectionManager() {
      return this.runState;
   }

   @Override
   protected boolean hasThreadSelector() {
      return false;
   }

   @Override
   protected boolean hasThreadStatusSelector() {
      return false;
   }

   @Override
   protected boolean hasAggregationSelector() {
      return false;
   }

   @Override
   protected boolean hasViewFilter() {
      return false;
   }

   @Override
   protected boolean hasTreeFilter() {
      return false;
   }

   /**
    * Left empty: this view is filled through reload and reloadData instead.
    */
   @Override
   protected void refresh(boolean deselect, boolean clearCache) {
   }

   @Override
   protected CommonNamedRecordingAction getRecordingAction() {
      return null;
   }

   @Override
   public boolean hasRecordingAction() {
      return false;
   }

   @Override
   protected ViewFilterPanel getViewFilterPanel() {
      return null;
   }

   @Override
   protected GuiNode getRootNode() {
      return null;
   }

   @Override
   public ResetRootAction getResetRootAction() {
      return null;
   }

   @Override
   public StatisticsUnit getStatisticsUnit() {
      return this.dataSource.getTimeUnit();
   }

   @Override
   public void setPersistent(boolean persistent) {
   }

   @Override
   protected boolean loadProperties(Properties properties) {
      return false;
   }

   @Override
   public CallTreeComponent getCallTreeComponent() {
      return null;
   }

   @Override
   protected ThreadSelection getThreadSelection() {
      return DEFAULT_THREAD_SELECTION;
   }

   @Override
   public void updateItemDescriptors(List<ItemDescriptor> items) {
      super.updateItemDescriptors(items);
      // Descriptors go to the superclass first and are then passed to the data source, so both
      // work from the same list.
      this.dataSource.setItemDescriptors(items);
   }

   protected void reload(boolean populate, EventCountHolder eventCountHolder) {
      // Callers choose only whether to populate and where counts come from; clearCache is always
      // true and the node set is always null.
      this.reloadData(populate, true, null, eventCountHolder);
   }

   protected final void reloadData(
           boolean populate, boolean clearCache, Set<CallTreeNode> nodes, EventCountHolder eventCountHolder
   ) {
      // Pending updates are cancelled and the view cleared before the thread selection is reset to
      // the default and GraphBuilder fills the view, so the new data starts from an empty view.
      this.cancelPendingUpdates();
      this.clearView();
      this.setThreadSelection(CallTreeContext.DEFAULT_THREAD_SELECTION);
      GraphBuilder.populateView(this, populate, clearCache, nodes, eventCountHolder, (FrontendContext)this.getApplicationContext());
   }

   @Override
   protected CallTreeActionBinder createActionBinder() {
      return new FocusTrackingPanel(this, this.dataSource);
   }

   @Override
   public boolean hasValues() {
      // Only the event-count metric reports no values; every other metric, such as MEMORY, does.
      return this.mode != HistogramMetric.EVENT_COUNT;
   }

   @Override
   public boolean isMergeable() {
      return false;
   }

   @Override
   public boolean isExportable() {
      return false;
   }

   @Override
   public boolean isFilterable() {
      return false;
   }

   @Override
   public CallTreeNode createNode(ProfileTreeNode node, ThreadTreeModel model) {
      // MEMORY uses allocation nodes; any other metric falls back to the superclass node type.
      return this.mode == HistogramMetric.MEMORY ? new AllocationTreeNode(node, model) : super.createNode(node, model);
   }

   @Override
   protected String getValueColumnTitle() {
      // Non-memory metrics take the superclass default title, not the superclass
      // getValueColumnTitle.
      return this.mode == HistogramMetric.MEMORY ? JfrMessages.getString("memory.column") : super.getDefaultValueColumnTitle();
   }

   @Override
   protected String getAverageColumnTitle() {
      return this.mode == HistogramMetric.MEMORY ? JfrMessages.getString("average.memory.column") : super.getAverageColumnTitle();
   }

   @Override
   protected TreeCellRenderer createTreeCellRenderer() {
      // MEMORY views draw cells with a HotspotBacktraceView bound to this view.
      return this.mode == HistogramMetric.MEMORY ? new HotspotBacktraceView(this) : super.createTreeCellRenderer();
   }

   @Override
   public TimeViewSettings getTimeViewSettings() {
      // The same hot-spot settings object serves as both the time and the scaled view settings.
      return this.getProfileSettings();
   }

   @Override
   protected ThreadTreePanel createTreePanel() {
      // The tree panel is the FocusTrackingPanel built by createActionBinder, and each call builds
      // a new one.
      return this.createActionBinder();
   }

   @Override
   public ScaledViewSettings getScaledViewSettings() {
      return this.getProfileSettings();
   }
}

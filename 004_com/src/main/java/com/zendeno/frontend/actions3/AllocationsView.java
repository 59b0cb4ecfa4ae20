/*
 * Analysis view for allocation call trees. It keeps the liveness mode, allocation filter, size
 * filter and recursive flag given at construction, and fetchTree turns them into an AllocationTree
 * request that the session answers with a root node. The inherited view machinery then calls the
 * factory methods here for tree nodes, cell and value renderers, value selectors and node models.
 * The recursive flag reaches several members: it makes onTreeUpdated sum all nodes into the model
 * total, turns off percentages and totals, and drives the renderer's recursive-total behaviour.
 * The last request and root are kept so that copies can carry them over.
 */
package com.zendeno.frontend.actions3;

import com.welneria.framework.gui.views.ViewSettings;
import com.zendeno.agent.probe.config.ProbeDescriptor2;
import com.zendeno.backend.AllocationRequest;
import com.zendeno.backend.tree.ValueAccessor;
import com.zendeno.backend.tree.values.AllocationNodeValues;
import com.zendeno.backend.tree.values.NodeValues;
import com.zendeno.core.config.CommandType;
import com.zendeno.core.comm.data.AllocationResult;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.request.AllocationFilter;
import com.zendeno.core.comm.request.LivenessType;
import com.zendeno.core.comm.request.MergeConfig;
import com.zendeno.core.comm.request.Request;
import com.zendeno.core.comm.request.alloc.AllocationTree;
import com.zendeno.core.comm.request.alloc.SizeFilter;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.ProfilingSession;
import com.zendeno.frontend.display.base.KeyedValue;
import com.zendeno.frontend.display.base.ParameterEntry;
import com.zendeno.frontend.components.tree.selection.SelectionFilter;
import com.zendeno.frontend.components.tree.values.ValueKind;
import com.zendeno.frontend.monitor.settings.CountSelector;
import com.zendeno.frontend.monitor.settings.SizeSelector;
import com.zendeno.frontend.monitor.settings.ValueSelector;
import com.zendeno.frontend.views.AllocationPanel;
import com.zendeno.frontend.views.allocations.actions.AllocationNodeModel;
import com.zendeno.frontend.views.allocations.tree.AllocationCellRenderer;
import com.zendeno.frontend.views.allocations.tree.AllocationDescriptions;
import com.zendeno.frontend.views.allocations.tree.AllocationRenderer;
import com.zendeno.frontend.views.allocations.tree.AllocationSelectionFilters;
import com.zendeno.frontend.views.allocations.tree.AllocationTreeNode;
import com.zendeno.frontend.views.toolbar.freeze.CommonNameAction;
import com.zendeno.frontend.views.calltree.analysis.ResultView;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.views.calltree.model.CallTreeNode;
import com.zendeno.frontend.views.calltree.model.CellRendererContext;
import com.zendeno.frontend.calltree2.HotSpotConfig;
import com.zendeno.frontend.calltree2.HotSpotType;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.views.calltree.model.columns.ColumnEntry;
import com.zendeno.frontend.views.calltree.render.RendererConfig;
import com.zendeno.frontend.views.calltree.render.RendererContext;
import com.zendeno.frontend.views.calltree.render.ValueRenderer;

import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

public class AllocationsView extends AnalysisView {
   /**
    * Liveness mode sent with each request, listed as a parameter and compared in equals;
    * addParameters calls getId on it, so it must not be null by then.
    */
   private final LivenessType allocationMode;
   /**
    * May be null: getAllocationFilterText then falls back to the default text, and equals uses
    * Objects.equals, so two null filters match.
    */
   private final AllocationFilter allocationFilter;
   private final boolean recursive;
   /**
    * Last request built by fetchTree or handed over by copyView; null until one of these has run.
    */
   private AllocationTree allocationTree;
   /**
    * Root from the last successful fetch; a null answer from the session leaves the earlier root
    * in place.
    */
   private CallTreeNode2 rootNode;
   /**
    * Applied to each request in fetchTree and passed on unchanged to copies; it is not part of
    * equals.
    */
   private final SizeFilter sizeFilter;

   public AllocationsView(DefaultMutableTreeNode node, ProfilingFrame frame, List<FrameLocation> keys, AggregationLevel aggregationLevel, LivenessType allocationMode, AllocationFilter allocationFilter, boolean recursive, ViewSettings viewSettings, MergeConfig mergeConfig, CallTreeContext context, ProbeDescriptor2 descriptor, String label, KeyedValue keyedValue, HotSpotConfig hotSpotSetting, List<ColumnEntry> columns, long timestamp, CommonNameAction nameAction, SizeFilter sizeFilter) {
      super(node, frame, keys, aggregationLevel, viewSettings, mergeConfig, context, descriptor, label, keyedValue, hotSpotSetting, columns, timestamp, nameAction);
      this.allocationMode = allocationMode;
      this.allocationFilter = allocationFilter;
      this.recursive = recursive;
      this.sizeFilter = sizeFilter;
   }

   public AllocationTree getAllocationTree() {
      return this.allocationTree;
   }

   public void setAllocationTree(AllocationTree allocationTree) {
      this.allocationTree = allocationTree;
   }

   public AllocationFilter getAllocationFilter() {
      return this.allocationFilter;
   }

   @Override
   public String getColumnName() {
      return FrontendMessages.getMessage("allocations.column");
   }

   @Override
   public String getColumnAbbreviation() {
      return FrontendMessages.getMessage("allocations.abbreviation");
   }

   @Override
   public boolean isAllocation() {
      return false;
   }

   @Override
   public boolean isRecursiveMode() {
      return this.recursive;
   }

   public CallTreeNode2 getRootNode() {
      return this.rootNode;
   }

   protected void setRootNode(CallTreeNode2 rootNode) {
      this.rootNode = rootNode;
   }

   /**
    * Builds the request from the stored settings and runs applyFilters for merge config and filter
    * list, then enables it and sets the size filter before storing it. The consumer sees the
    * finished request before it is sent, so it can record or adjust it. The session answers
    * ALLOCATION_UPDATE with an AllocationResult; on null the method returns null and rootNode
    * keeps its earlier value.
    */
   @Override
   public CallTreeNode2 fetchTree(ProfilingSession session, Consumer<Request<?>> consumer) {
      AllocationTree request = this.applyFilters(new AllocationTree(false, this.getAggregationLevel(), this.allocationMode, null, null, this.allocationFilter, true, this.getScope()));
      this.allocationTree = (AllocationTree)request.setEnabled(true).setSizeFilter(this.sizeFilter);
      consumer.accept(this.allocationTree);
      AllocationResult result = session.sendRequest(CommandType.ALLOCATION_UPDATE, this.allocationTree, AllocationResult.class);
      if (result != null) {
         this.rootNode = result.getTree();
         return this.rootNode;
      } else {
         return null;
      }
   }

   /**
    * Mutates and returns the same request, copying the view's merge config and current filter list
    * onto it.
    */
   private AllocationTree applyFilters(AllocationTree request) {
      request.setMergeConfig(this.getMergeConfig());
      request.setFilters(this.getFilterSettings().getFilters());
      return request;
   }

   @Override
   public CallTreeNode createNode(CallTreeNode2 tree, ThreadTreeModel model, boolean flag) {
      return new AllocationTreeNode(tree, model);
   }

   @Override
   public ValueAccessor getValueAccessor(AllocationRequest request, boolean total) {
      // total picks the request's total accessor, otherwise its self accessor.
      return total ? request.getTotalAccessor() : request.getSelfAccessor();
   }

   @Override
   public ValueSelector createValueSelector(MainWindow window, boolean bySize) {
      // bySize true gives a size selector; otherwise a count selector built with false.
      return bySize ? new SizeSelector(window) : new CountSelector(window, false);
   }

   @Override
   public TreeCellRenderer createCellRenderer(CellRendererContext context) {
      return new AllocationCellRenderer(context);
   }

   @Override
   public String getSelfHotSpotLabel() {
      return FrontendMessages.getMessage("hotspot.type.self.allocations");
   }

   @Override
   public String getTotalHotSpotLabel() {
      return FrontendMessages.getMessage("hotspot.type.total.allocations");
   }

   @Override
   public boolean isInverted() {
      return true;
   }

   @Override
   public ValueKind getValueKind() {
      return ValueKind.SIZE;
   }

   @Override
   public HotSpotType getHotSpotType() {
      return HotSpotType.ALLOCATIONS;
   }

   /**
    * The anonymous renderer reads this view's recursive field on each call for its recursive-total
    * flag, and always shows the value.
    */
   @Override
   public ValueRenderer createRenderer(RendererContext context, NodeValues values, RendererConfig config) {
      return new AllocationRenderer(context, config, (AllocationNodeValues)values) {
         @Override
         protected boolean isRecursiveTotal() {
            return AllocationsView.this.recursive;
         }

         @Override
         protected boolean isValueShown() {
            return true;
         }
      };
   }

   @Override
   public SelectionFilter getSelectionFilter() {
      return AllocationSelectionFilters.ALLOCATIONS;
   }

   /**
    * Builds a new view from the same settings with the caller's node, keys, view settings and
    * frame, then carries over the last request and root, which the constructor does not take, so
    * the copy starts with the data already fetched here.
    */
   public AllocationsView copyView(DefaultMutableTreeNode node, List<FrameLocation> keys, ViewSettings viewSettings, ProfilingFrame frame) {
      AllocationsView copy = new AllocationsView(node, frame, keys, this.getAggregationLevel(), this.allocationMode, this.allocationFilter, this.recursive, viewSettings, this.getMergeConfig(), this.getCallTreeContext(), this.getProbeDescriptor(), this.getLabel(), this.getKeyedValue(), this.getHotSpotSetting(), this.getColumns(), this.getTimestamp(), this.getNameAction(), this.sizeFilter);
      copy.setAllocationTree(this.allocationTree);
      copy.setRootNode(this.rootNode);
      return copy;
   }

   @Override
   public void addParameters(List<ParameterEntry> parameters) {
      // The liveness mode id and the filter text are added first and the inherited parameters
      // after them, so these two lead the list.
      parameters.add(new ParameterEntry(LivenessType.ALLOCATIONS_MODE, "livenessMode", this.allocationMode.getId()));
      parameters.add(new ParameterEntry(FrontendMessages.getMessage("allocations.of.parameter.label"), "allocationsOf", this.getAllocationFilterText()));
      super.addParameters(parameters);
   }

   private String getAllocationFilterText() {
      return this.allocationFilter == null ? AllocationFilter.DEFAULT_TEXT : this.allocationFilter.toString();
   }

   @Override
   public void onTreeUpdated(ThreadTreeModel model) {
      // In recursive mode the model total is replaced by the sum of getNodeValue over every
      // CallTreeNode in the tree, root included, found by a depth-first walk. Nested values all
      // count: a parent at 10 with a child at 4 gives 14, not 10. Nodes that are not CallTreeNode
      // instances add nothing. Outside recursive mode the total from the superclass stays.
      super.onTreeUpdated(model);
      if (this.recursive) {
         long total = 0L;
         Enumeration nodes = ((DefaultMutableTreeNode)model.getRoot()).depthFirstEnumeration();

         while (nodes.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)nodes.nextElement();
            if (node instanceof CallTreeNode) {
               total += ((CallTreeNode)node).getNodeValue();
            }
         }

         model.setTotal(total);
      }

   }

   /**
    * Percentages are offered only outside recursive mode, where onTreeUpdated leaves the inherited
    * total untouched.
    */
   @Override
   public boolean supportsPercentages() {
      return !this.recursive;
   }

   @Override
   public void addNodeModels(List<NodeModel> nodeModels, ResultView<?, ?> view, NodeModel current, boolean flag) {
      // The allocation node model goes ahead of the inherited ones, and only when the result view
      // has allocation data.
      if (view.hasAllocationData()) {
         nodeModels.add(new AllocationNodeModel(view, false));
      }

      super.addNodeModels(nodeModels, view, current, flag);
   }

   @Override
   public void prepareView(MainWindow window) {
      // After the inherited preparation, the allocation panel is updated and the status bar
      // refreshed.
      super.prepareView(window);
      window.getViews().get(AllocationPanel.class).update(true, true);
      window.getStatusBar().refresh();
   }

   @Override
   public boolean isTotalAvailable() {
      return !this.recursive;
   }

   /**
    * Offline, the text is built from this view's own mode and filter; online it comes from the
    * current settings of the allocation panel, which need not match those stored here.
    */
   public String getSourceDescription(MainWindow window) {
      if (window.getSessionConf().isOfflineMode()) {
         return AllocationDescriptions.describe(this.allocationMode, this.getAllocationFilterText(), true, window);
      } else {
         return window.getViews().get(AllocationPanel.class).getSettings().getDescription();
      }
   }

   /**
    * Equal only to another AllocationsView that the superclass also finds equal and that has the
    * same recursive flag, the same mode by reference and an equal filter; size filter, request and
    * root are not compared.
    */
   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof AllocationsView)) {
         return false;
      } else if (!super.equals(other)) {
         return false;
      } else {
         AllocationsView view = (AllocationsView)other;
         if (this.recursive != view.recursive) {
            return false;
         } else if (this.allocationMode != view.allocationMode) {
            return false;
         } else if (!Objects.equals(this.allocationFilter, view.allocationFilter)) {
            return false;
         } else {
            return true;
         }
      }
   }

   /**
    * Delegates to copyView, so the copy keeps the fetched request and root.
    */
   @Override
   public AnalysisView copyAnalysis(DefaultMutableTreeNode node, List keys, ViewSettings viewSettings, ProfilingFrame frame) {
      return this.copyView(node, keys, viewSettings, frame);
   }
}

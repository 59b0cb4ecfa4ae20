/*
 * Analysis view for probe payload call trees, fed by a ProbeProvider that supplies the probe key,
 * definition, title, icons and display names. fetchTree sends a PayloadCallTreeRequest built from
 * the view's aggregation level, thread ids and thread status, and the inverted flag chooses
 * between the hot spot and call tree modes of the probe view. When the data source is live rather
 * than a snapshot, restoreState takes a filter from the saved state's legend, and isShown and
 * isFiltered then answer from that filter instead of the inherited logic. Copies keep provider and
 * inverted flag but no fetched data.
 */
package com.zendeno.frontend.actions3;

import com.welneria.framework.gui.views.ViewHost;
import com.welneria.framework.gui.views.ViewSettings;
import com.zendeno.agent.probe.ProbeDefinition;
import com.zendeno.agent.probe.config.ProbeDescriptor2;
import com.zendeno.agent.probe.config.ProbeFilter;
import com.zendeno.backend.ProbeType;
import com.zendeno.backend.tree.values.NodeValues;
import com.zendeno.backend.tree.values.ProbeNodeValues;
import com.zendeno.core.config.CommandType;
import com.zendeno.core.comm.data.PayloadCallTreeResult;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.request.MergeConfig;
import com.zendeno.core.comm.request.PayloadCallTreeRequest;
import com.zendeno.core.comm.request.Request;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.ProfilingSession;
import com.zendeno.frontend.display.base.KeyedValue;
import com.zendeno.frontend.components.tree.ViewState;
import com.zendeno.frontend.components.tree.legend.TreeLegend;
import com.zendeno.frontend.views.calltree.CallTreeViewState;
import com.zendeno.frontend.views.toolbar.freeze.CommonNameAction;
import com.zendeno.frontend.views.calltree.analysis.ResultView;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.views.calltree.model.CallTreeNode;
import com.zendeno.frontend.calltree2.PayloadNode;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.views.calltree.model.columns.ColumnEntry;
import com.zendeno.frontend.views.calltree.nodes.CallTreeNodeView;
import com.zendeno.frontend.views.calltree.render.RendererConfig;
import com.zendeno.frontend.views.calltree.render.RendererContext;
import com.zendeno.frontend.views.calltree.render.ValueRenderer;
import com.zendeno.frontend.views.calltree.times.TimesView;
import com.zendeno.frontend.views.probes.ProbeProvider;
import com.zendeno.frontend.views.probes.ProbeView;
import com.zendeno.frontend.views.probes.TypedProbeProvider;
import com.zendeno.frontend.views.probes.modes.CallTreeMode;
import com.zendeno.frontend.views.probes.modes.HotSpotsMode;
import com.zendeno.frontend.view.sorted.SortedProbeTree;
import com.zendeno.frontend.views.probes.tree.ProbeCallTreeNode;
import com.zendeno.frontend.views.probes.tree.ProbeTimeRenderer;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public class CallTreeView extends TimeBasedNode {
   private ProbeProvider provider;
   /**
    * True selects hot spots mode in configureView, makes isTotalAvailable false and is passed to
    * the provider for the title.
    */
   private boolean inverted;
   /**
    * Set only by restoreState on a live source and cleared on a snapshot; while null, isShown
    * falls back to the superclass.
    */
   private ProbeFilter remoteFilter;

   public CallTreeView(DefaultMutableTreeNode node, ProfilingFrame frame, ProbeProvider provider, List<FrameLocation> keys, AggregationLevel aggregationLevel, Set<Long> threadIds, ThreadStatus2 threadStatusInfo, Object userObject, ViewSettings viewSettings, MergeConfig mergeConfig, CallTreeContext context, ProbeDescriptor2 descriptor, String label, KeyedValue keyedValue, List<ColumnEntry> columns, long timestamp, CommonNameAction nameAction, boolean inverted) {
      // Passes null as the hot spot setting to the superclass.
      super(node, frame, keys, aggregationLevel, threadIds, threadStatusInfo, userObject, viewSettings, mergeConfig, context, descriptor, label, keyedValue, null, columns, timestamp, nameAction);
      this.provider = provider;
      this.inverted = inverted;
   }

   public ProbeProvider getProvider() {
      return this.provider;
   }

   @Override
   public CallTreeNode2 fetchTree(ProfilingSession session, Consumer<Request<?>> consumer) {
      // The consumer receives the request before the descriptor is set and before prepareRequest
      // runs, so it sees the request without those. The prepared request goes to the session as
      // PAYLOAD_CALLTREE_UPDATE; a null answer yields a null tree.
      PayloadCallTreeRequest request = new PayloadCallTreeRequest(this.getAggregationLevel(), this.getThreadIds(), this.getThreadStatusInfo(), this.provider.getProbeKey(), this.getScope(), true);
      consumer.accept(request);
      request.setDescriptor(this.getProbeDescriptor());
      PayloadCallTreeResult result = session.sendRequest(CommandType.PAYLOAD_CALLTREE_UPDATE, this.prepareRequest(request), PayloadCallTreeResult.class);
      return result != null ? result.getTree() : null;
   }

   @Override
   public boolean isInverted() {
      return this.inverted;
   }

   @Override
   public boolean isRecursive() {
      return false;
   }

   @Override
   protected TimesView createTimesView(CallTreeNode2 tree, ThreadTreeModel model) {
      return new SortedProbeTree(tree, model);
   }

   @Override
   protected CallTreeNodeView createNodeView(CallTreeNode2 tree, ThreadTreeModel model) {
      return new ProbeCallTreeNode(tree, model);
   }

   @Override
   public void restoreState(ViewState state) {
      // After the inherited restore, a live source takes its filter from the state's legend and
      // then resets the state, which must be a CallTreeViewState or the cast fails; a snapshot
      // drops any earlier filter.
      super.restoreState(state);
      if (this.hasLiveTree()) {
         this.remoteFilter = TreeLegend.of(state).getFilter();
         ((CallTreeViewState)state).reset();
      } else {
         this.remoteFilter = null;
      }

   }

   @Override
   public ValueRenderer createRenderer(RendererContext context, NodeValues values, RendererConfig config) {
      // The value is shown only when the renderer is not compact; whether times are rendered
      // follows isTimed.
      return new ProbeTimeRenderer(context, config, (ProbeNodeValues)values, this.isTimed()) {
         @Override
         protected boolean isValueShown() {
            return !isCompact();
         }
      };
   }

   @Override
   public boolean isAllocation() {
      return false;
   }

   @Override
   public void configureView(MainWindow window) {
      super.configureView(window);
      // Expects the active view's component to be a ViewHost whose content is a ProbeView;
      // inverted selects HotSpotsMode, otherwise CallTreeMode.
      ProbeView probeView = (ProbeView)((ViewHost)window.getViews().getActive().getComponent()).getContent();
      probeView.getToolbar().getModeSelector().select(this.inverted ? HotSpotsMode.class : CallTreeMode.class);
   }

   @Override
   public String getDisplayName(String name) {
      return this.provider.getDisplayName(name);
   }

   @Override
   public Icon getIcon(String name) {
      return this.provider.getIcon(name);
   }

   @Override
   public ViewState createState(ResultView<?, ?> view) {
      // Snapshots use the inherited state; a live source gets a CallTreeViewState over the view's
      // tree, expanded to the provider's depth.
      if (!this.hasLiveTree()) {
         return super.createState(view);
      } else {
         CallTreeViewState state = new CallTreeViewState(view.getTree(), true, false);
         state.setExpansionDepth(Integer.valueOf(this.provider.getExpansionDepth()));
         return state;
      }
   }

   @Override
   public boolean isShown(String name) {
      // Any non-null remote filter decides, even an empty one, though isFiltered reports false for
      // an empty filter.
      return this.remoteFilter != null ? this.remoteFilter.accepts(name) : super.isShown(name);
   }

   @Override
   public boolean isFiltered() {
      return this.remoteFilter != null && !this.remoteFilter.isEmpty();
   }

   @Override
   public String getEmptyLabel() {
      return CallTreeNode.withoutCpuRecordingNodeLabel;
   }

   @Override
   public ProbeType getProbeType(PayloadNode node) {
      // Falls back to the provider's own probe type only when the inherited lookup yields null and
      // the provider is typed; otherwise null is returned.
      ProbeType probeType = super.getProbeType(node);
      if (probeType == null && this.provider instanceof TypedProbeProvider) {
         probeType = ((TypedProbeProvider)this.provider).getProbeType();
      }

      return probeType;
   }

   @Override
   public boolean isTimed() {
      // A definition marked untimed makes the view untimed; without a definition the inherited
      // answer applies.
      ProbeDefinition definition = this.provider.getDefinition();
      return definition != null ? !definition.isUntimed() : super.isTimed();
   }

   @Override
   public boolean isTotalAvailable() {
      return !this.inverted;
   }

   @Override
   public String getTitle() {
      return this.provider.getTitle(this.inverted);
   }

   public CallTreeView copyView(DefaultMutableTreeNode node, List<FrameLocation> keys, ViewSettings viewSettings, ProfilingFrame frame) {
      // No fetched tree is carried over: the copy shares only the provider, the settings and the
      // inverted flag.
      return new CallTreeView(node, frame, this.getProvider(), keys, this.getAggregationLevel(), this.getThreadIds(), this.getThreadStatusInfo(), this.getUserObject(), viewSettings, this.getMergeConfig(), this.getCallTreeContext(), this.getProbeDescriptor(), this.getLabel(), this.getKeyedValue(), this.getColumns(), this.getTimestamp(), this.getNameAction(), this.inverted);
   }

   private boolean hasLiveTree() {
      // Live means the data source is not a snapshot.
      return !this.getDataSource().isSnapshot();
   }

   /**
    * Both copy paths go through copyView.
    */
   @Override
   public TimeBasedNode copy(DefaultMutableTreeNode node, List keys, ViewSettings viewSettings, ProfilingFrame frame) {
      return this.copyView(node, keys, viewSettings, frame);
   }

   @Override
   public AnalysisView copyAnalysis(DefaultMutableTreeNode node, List keys, ViewSettings viewSettings, ProfilingFrame frame) {
      return this.copyView(node, keys, viewSettings, frame);
   }
}

/*
 * Analysis node for the invocation tree, which supplies the call tree that other analyses work on.
 * loadTree either reuses the tree already shown in an open analysis view or sends an invocation
 * tree request. That request is built from the node's aggregation, roots, ids and status, and the
 * caller's callback may edit it first. The last fetched update is kept for getTree. copy and
 * createCopy both return a new node that keeps every setting except the tree node, keys, sorter
 * and action settings.
 */
package com.zendeno.frontend.actions3;

import com.welneria.framework.gui.tree.NodeSorter;
import com.zendeno.agent.probe.descriptor.ProbeDescriptor;
import com.zendeno.common.time.scale.TimeBase;
import com.zendeno.common.time.scale.TimeScale;
import com.zendeno.core.config.CommandType;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.config.calltree.MergeConfig;
import com.zendeno.core.config.calltree.Request;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.core.config.calltree.TreeRequest;
import com.zendeno.core.config.results.TreeUpdate;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.frontend.ProfilingSession;
import com.zendeno.frontend.display.base.DisplayComponent;
import com.zendeno.frontend.display.base.KeyedValue;
import com.zendeno.frontend.views.calltree.analysis.AnalysisView;
import com.zendeno.frontend.views.toolbar.freeze.CommonNameAction;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.HotSpotConfig;
import com.zendeno.frontend.views.calltree.nodes.columns.ColumnEntry;
import com.zendeno.frontend.views.calltree.panels.NodePanel;
import com.zendeno.frontend.views.calltree.panels.PanelModel;
import com.zendeno.frontend.views.calltree.panels.PanelOptions;
import com.zendeno.frontend.views.details.calltree.CallTreeDetailPanel;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.tree.DefaultMutableTreeNode;

public class InvocationTreeAction extends TimeBasedNode {
    /**
     * Written only on the request path of loadTree. It is null until a request is made, holds null
     * after an empty response, and stays unchanged when loadTree reuses an open view's tree.
     */
    private TreeUpdate tree;

    public InvocationTreeAction(DefaultMutableTreeNode treeNode, ActionSettings settings,
                                List<FrameLocation> keys, AggregationLevel aggregation, Set<Long> ids, ThreadStatus2 status,
                                Object key, NodeSorter sorter, MergeConfig mergeStrategy, CallTreeContext callTreeContext,
                                ProbeDescriptor probe, String viewFilter, KeyedValue keyedValue, HotSpotConfig hotSpotSetting,
                                List<ColumnEntry> columns, long baseVersion, CommonNameAction commonNameAction) {

        super(treeNode, settings, keys, aggregation, ids, status, key, sorter, mergeStrategy, callTreeContext,
                probe, viewFilter, keyedValue, hotSpotSetting, columns, baseVersion, commonNameAction);
    }

    public TreeUpdate getTree() {
        return tree;
    }

    @Override
    public CallTreeNode2 loadTree(ProfilingSession session, Consumer<Request<?>> callback) {
        DisplayComponent component = getDisplay();

        // An open analysis view already holds its tree, no request is necessary
        if (component instanceof AnalysisView) {
            // With sorting enabled and a CallTreeNode selected, that node's own call tree is used;
            // otherwise the view's first child serves as the tree. On this path no session request
            // is sent and the callback never runs.
            if (getSorter().isEnabled() && getSelectedNode() instanceof CallTreeNode) {
                return ((CallTreeNode) getSelectedNode()).getCallTree();
            } else {
                return ((AnalysisView)component).getFirstChild();
            }
        }

        // The request passes through applyContext before the callback runs. This makes the
        // callback's edits the last ones before sending, such as InlineAsyncAction's method
        // aggregation and cleared roots.
        TreeRequest request = applyContext(new TreeRequest(getAggregation(), getRoots(), getIds(), null, null, getStatus(), true));
        callback.accept(request);
        tree = session.request(CommandType.INVOCATION_TREE_UPDATE, request, TreeUpdate.class);
        // A null response yields a null tree, and AnalysisAction.computeResult turns that into a
        // null result.
        return tree != null ? tree.getCallTree() : null;
    }

    @Override
    public boolean isExpandable() {
        return true;
    }

    @Override
    public NodePanel createPanel(PanelModel model, TimeBase timeBase, PanelOptions options) {
        return new CallTreeDetailPanel(model, options, (TimeScale) timeBase) {
            @Override
            protected boolean isNotEmpty() {
                return !isEmpty();
            }
        };
    }

    public InvocationTreeAction copyWith(DefaultMutableTreeNode treeNode, List<FrameLocation> keys, NodeSorter sorter, ActionSettings settings) {
        // This node's getDataVersion becomes the baseVersion of the copy; all other carried values
        // are passed through unchanged.
        return new InvocationTreeAction(treeNode, settings, keys, getAggregation(), getIds(), getStatus(), getKey(), sorter,
                getMergeConfig(), getContext(), getProbeDescriptor(), getViewFilter(), getKeyedValue(), getHotSpotSetting(), getColumns(),
                getDataVersion(), getCommonNameAction());
    }

    @Override
    public boolean usesTreeNodes() {
        return true;
    }

    @Override
    public boolean isFiltered() {
        return getStatus().isFiltered();
    }

    @Override
    public TimeBasedNode copy(DefaultMutableTreeNode treeNode, List keys, NodeSorter sorter, ActionSettings settings) {
        return copyWith(treeNode, keys, sorter, settings);
    }

    @Override
    public AnalysisNode createCopy(DefaultMutableTreeNode treeNode, List keys, NodeSorter sorter, ActionSettings settings) {
        return copyWith(treeNode, keys, sorter, settings);
    }
}

/*
 * Times node that supplies the invocation tree for analysis actions. loadTree first reuses tree
 * data already held by an open call tree view and sends no request in that case. Otherwise, it
 * builds a LimitedRequest from this node's settings and lets the caller's callback adjust it. It
 * then fetches a SubtreeData from the agent synchronously and keeps it for getTree(). The copy
 * methods rebuild the node with a new tree node, path, trace node and context, and carry over all
 * other settings.
 */
package com.zendeno.frontend.analysis.views;

import com.welneria.framework.gui.nodes.Node2;
import com.zendeno.agent.probe.info.ProbeInfo;
import com.zendeno.core.base.AgentConnection;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.core.calltree.request.LimitedRequest;
import com.zendeno.core.calltree.request.TrackingRequest;
import com.zendeno.core.calltree.request.TrackingSet;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.snapshot.SubtreeData;
import com.zendeno.display.units.ScaleOption;
import com.zendeno.display.units.TimeScale;
import com.zendeno.frontend.async.hotspots.AbstractCallTreeView;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.CallTreeView;
import com.zendeno.frontend.calltree2.HotSpotConfig;
import com.zendeno.frontend.callsites.ProfilingModeTable;
import com.zendeno.frontend.d.display.DataFilter;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.hiddennodes.HiddenNodeFilter;
import com.zendeno.frontend.toolbar.actions.CommonNamedRecordingAction;
import com.zendeno.frontend.ui.stats.AbstractStatsNode;
import com.zendeno.frontend.ui.stats.NodeSource;
import com.zendeno.frontend.ui.stats.PanelContext;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.tree.DefaultMutableTreeNode;

@SuppressWarnings("serial")
public class InvocationTreeNode extends TimesNode {

    /**
     * Assigned only on the remote path of loadTree. It stays unchanged when the tree comes from an
     * open view, and it becomes null when the agent replies with none.
     */
    private SubtreeData tree;

    public InvocationTreeNode(DefaultMutableTreeNode treeNode, ActionContext ac, List<ObjectLocation> allFrames, 
          AggregationLevel analysisType, Set<ThreadRecord> selectedThreads, CallTreeScope threadStatus, 
          Object threadSelection, Node2 agentTraceNode, TrackingSet mode, CallTreeView parentModel, 
          ProbeInfo probe, String label, DataFilter filter, HotSpotConfig config, 
          List<HiddenNodeFilter> extraFilters, long duration, CommonNamedRecordingAction selectedSession) {
    	super(treeNode, ac, allFrames, analysisType, selectedThreads, threadStatus, threadSelection, agentTraceNode, mode, 
          parentModel, probe, label, filter, config, extraFilters, duration, selectedSession);
    }

    /**
     * Returns the last subtree fetched from the agent, or null if none has been fetched yet.
     */
    public SubtreeData getTree() {
    	return tree;
    }
    
    @Override
    public CallTreeNode2 loadTree(AgentConnection connection, Consumer<TrackingRequest<?>> tr) {
    	ViewPanel currentFilter = getCurrentFilter();
		// In this branch no request is built, and the callback passed in is never invoked.
		if (currentFilter instanceof AbstractCallTreeView) {
    		AbstractCallTreeView model = (AbstractCallTreeView)currentFilter;

    		// With an expandable context and a call tree node, that node's own tree is returned;
    		// otherwise the view's first child node is used.
    		if (getContext().isExpandable() && getTreeNode() instanceof CallTreeNode) {
        		return ((CallTreeNode)getTreeNode()).getTree();
    		}
    		else {
        		return model.getFirstChildNode();
    		}
    	}
    	
    	// The request passes through applyContext first, and the caller's callback runs on what
    	// applyContext returns, so callback changes such as those from InlineAsyncAction come
    	// last.
    	LimitedRequest request = applyContext(new LimitedRequest(getAggregation(), getAllFrames(), 
    			getSelectedThreads(), null, null, getThreadStatus(), true));
    	tr.accept(request);
		// A blocking call on the caller's thread. A null reply yields a null root, which
		// TreeAction.computeResult turns into a null result.
		tree = connection.executeSync(CommandType.INVOCATION_TREE_UPDATE, request, SubtreeData.class);
        return tree != null ? tree.getRootNode() : null;
    }
    
	@Override
	public boolean isGroupable() {
		// Always true for this node type, regardless of the groupable flag its ActionContext
		// carries.
		return true;
	}
	
	@Override
	public AbstractStatsNode createSubItem(NodeSource source, ScaleOption timeUnit, PanelContext viewInfo) {
		// The unit is cast to TimeScale, so any other ScaleOption throws ClassCastException. The
		// table reports secondary mode as the negation of isPrimaryMode().
		return new ProfilingModeTable(source, viewInfo, (TimeScale)timeUnit) {
			@Override
			protected boolean isSecondaryMode() {
				return !isPrimaryMode();
			}
		};
	}

	@Override
	public boolean isDynamic() {
		return true;
	}

	@Override
	public boolean isSelectable() {
		// Selectability comes from the thread status scope; the tree actions pass its negation to
		// their builders.
		return getThreadStatus().isSelectable();
	}

	@Override
	public TimesNode copyWith(DefaultMutableTreeNode _treeNode, List path, Node2 agentTraceNode, ActionContext ac) {
		return copyWithNode(_treeNode, path, agentTraceNode, ac);
	}
	
	/**
	 * Both copyWith and withNodes delegate here, so any new state must be carried through this one
	 * constructor call. The raw path lists from those callers must hold ObjectLocation entries.
	 */
	public InvocationTreeNode copyWithNode(DefaultMutableTreeNode _treeNode, List<ObjectLocation> path, Node2 agentTraceNode, ActionContext ac) {
		return new InvocationTreeNode(_treeNode, ac, path, getAggregation(), getSelectedThreads(), 
		    getThreadStatus(), getThreadSelection(), agentTraceNode, getStateHolder(), getParentModel(), getProbe(),
		    getLabel(), getViewState(), getFilter(), getExtraFilters(), getDuration(), getSession());
	}

	@Override
	public TreeNodeItem withNodes(DefaultMutableTreeNode copyNode, List path, Node2 trackedSubNode, ActionContext copyAC) {
		return copyWithNode(copyNode, path, trackedSubNode, copyAC);
	}

}

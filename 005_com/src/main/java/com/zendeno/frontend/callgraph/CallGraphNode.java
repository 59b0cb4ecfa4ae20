/*
 * A drill-down tree item whose call-tree node key and title are fixed when it is built, so it
 * never has to resolve them. The constructor passes the shared tree, grouping, thread, scope,
 * filter and recording settings to the base item, with fixed null, null and 0L for three further
 * base arguments. Every child, times node and tree node item it creates is another CallGraphNode
 * that copies this node's settings, key and title. As a result, the whole subtree below a root
 * reports the same key and title.
 */
package com.zendeno.frontend.callgraph;

import com.welneria.framework.gui.nodes.Node2;
import com.zendeno.agent.probe.filter.ProbeFilterSpec;
import com.zendeno.core.base.AgentConnection;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.core.calltree.request.RequestUpdate;
import com.zendeno.core.calltree.request.TrackingSet;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.frontend.d.display.DataFilter;
import com.zendeno.frontend.toolbar.actions.CommonNamedRecordingAction;
import com.zendeno.frontend.calltree2.CallTreeView;
import com.zendeno.frontend.views.analysis.drilldown.nodes.AbstractTreeNodeItem;
import com.zendeno.frontend.analysis.views.ActionContext;
import com.zendeno.frontend.analysis.views.TimesNode;
import com.zendeno.frontend.analysis.views.TreeNodeItem;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.tree.DefaultMutableTreeNode;

public class CallGraphNode
extends AbstractTreeNodeItem {
    /**
     * Returned by resolveMethodKey and handed unchanged to every child that createChild builds.
     */
    private final CallTreeNode2 methodKey;
    private final String title;

    public CallGraphNode(DefaultMutableTreeNode n1, ActionContext context, List<ObjectLocation> ptGroups, AggregationLevel am, Set<ThreadRecord> threads, CallTreeScope threadStatus, Object nodeTargetSelectedObj, Node2 node, TrackingSet dt, CallTreeView view, ProbeFilterSpec isd, String name, DataFilter filter, CallTreeNode2 methodKey, String title, CommonNamedRecordingAction recordInUseAction) {
        super(n1, context, ptGroups, am, threads, threadStatus, nodeTargetSelectedObj, node, dt, view, isd, name, filter, null, null, 0L, recordInUseAction);
        this.methodKey = methodKey;
        this.title = title;
    }

    /**
     * Ignores the agent connection and the update consumer, so no request is sent; the key given
     * at construction is the result.
     */
    @Override
    public CallTreeNode2 resolveMethodKey(AgentConnection agentConnection, Consumer<RequestUpdate<?>> consumer) {
        return this.methodKey;
    }

    @Override
    public AbstractTreeNodeItem createChild(DefaultMutableTreeNode teiParent, List<ObjectLocation> rootNodes, Node2 parent, ActionContext context) {
        // The new node takes its tree node, groups, parent node and context from the arguments;
        // everything else, including the key and title, is copied from this node.
        return new CallGraphNode(teiParent, context, rootNodes, this.getAggregationLevel(), this.getThreads(), this.getThreadScope(), this.getSelectedObject(), parent, this.getTrackingSet(), this.getCallTreeView(), this.getProbeFilter(), this.getProbeName(), this.getDataFilter(), this.methodKey, this.title, this.getRecordingAction());
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    /**
     * Both factory hooks delegate to createChild, so times nodes and tree node items are
     * CallGraphNode instances that carry the same inherited settings.
     */
    @Override
    public TimesNode createTimesNode(DefaultMutableTreeNode teiParent, List list, Node2 parent, ActionContext context) {
        return this.createChild(teiParent, list, parent, context);
    }

    @Override
    public TreeNodeItem createTreeNodeItem(DefaultMutableTreeNode teiParent, List list, Node2 parent, ActionContext context) {
        return this.createChild(teiParent, list, parent, context);
    }
}

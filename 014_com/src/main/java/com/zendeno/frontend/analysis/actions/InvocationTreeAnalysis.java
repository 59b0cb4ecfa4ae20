/*
 * Time-view analysis that asks the profiling agent for an updated invocation tree and uses its
 * root as the call tree. The request carries the aggregation level, merged filters, thread ids and
 * thread status of this instance. Results are shown through a CallTreeView whose recursion hiding
 * follows isRecursive, and copies for another node or filter list keep all other settings of this
 * instance.
 */
package com.zendeno.frontend.analysis.actions;

import com.welneria.framework.gui.docking.DockableView;
import com.zendeno.agent.probe.config.ProbeConfig;
import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.data.AgentCommand;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.recording.ProbeSelection;
import com.zendeno.core.recording.SampledRequest;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.core.snapshot.ThreadSnapshotData;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.widgets.ScopedFilter;
import com.zendeno.frontend.calltree2.AbstractCallTreeEntry;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.views.calltree.nodes.CallTreeViewNode;
import com.zendeno.frontend.calltree3.CallTreeView;
import com.zendeno.view.config.option.TimeUnit2;

import java.util.List;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;

public class InvocationTreeAnalysis extends AbstractTimeView
{
    public InvocationTreeAnalysis(DefaultMutableTreeNode treeNode, AnalysisOptions options,
                       List<ObjectLocation> filters, AggregationLevel statistics,
                       Set<Long> threadId, ThreadStatus2 threadStatus, Object selection, DockableView panel, ProbeSelection state,
                       CallTreeContext session, ProbeConfig probe, String title, ScopedFilter viewConfig)
    {
        super(treeNode, options, filters, statistics, threadId, threadStatus, selection, panel, state, session, probe,
              title, viewConfig);
    }

    @Override
    public CallTreeNode buildCallTree(ProfilingController controller)
    {
        // The request passes the merged filters (context nodes plus own filters), which may be
        // null, and goes through prepareRequest before sending.
        ThreadSnapshotData snapshotData = controller.sendRequest(AgentCommand.INVOCATION_TREE_UPDATE,
                                                         prepareRequest(new SampledRequest(getStatistics(), getMergedFilters(), getThreadIds(), null, null,
                                                                                getThreadStatus(), true)), ThreadSnapshotData.class);

        // No snapshot gives a null root, which ResultAction turns into a null result, so execute
        // stops without a message.
        if (snapshotData != null)
            return snapshotData.getRootNode();
        else
            return null;
    }

    @Override
    public boolean isLive()
    {
        return true;
    }

    @Override
    public AbstractCallTreeEntry createPresenter(CallTreeViewNode emulated)
    {
        // The unit of the node's split mode is cast to TimeUnit2 for the view.
        return new CallTreeView(emulated, null, (TimeUnit2)emulated.getSplitMode().getUnit())
        {
            @Override
            protected boolean hidesRecursion()
            {
                // Recursion is hidden only when this analysis is not recursive.
                return !isRecursive();
            }
        };
    }

    public InvocationTreeAnalysis createCopy(DefaultMutableTreeNode node, List<ObjectLocation> filter, DockableView panel)
    {
        // Only node and filters come from the arguments; options, statistics, thread data, state,
        // session, probe, title and view config come from this instance.
        return new InvocationTreeAnalysis(node, getOptions(), filter, getStatistics(), getThreadIds(),
                                  getThreadStatus(), getThreadSelection(), getPanel(), getState(), getSession(),
                                  getProbe(), getTitle(), getViewConfig());
    }

    @Override
    public boolean isAggregated()
    {
        return getThreadStatus().isAggregated();
    }

    @Override
    public AbstractTimeView copyWithNode(DefaultMutableTreeNode treeNode, List list, DockableView panel)
    {
        return createCopy(treeNode, list, panel);
    }

    @Override
    public AbstractAnalysis createFor(DefaultMutableTreeNode treeNode, List list, DockableView panel)
    {
        return createCopy(treeNode, list, panel);
    }
}

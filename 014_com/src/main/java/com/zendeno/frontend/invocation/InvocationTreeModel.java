/*
 * Builds the sampled invocation tree for each side of a comparison and wraps each node in an
 * InvocationTreeNode. updateTree prepares the snapshot, then runs the inherited update. It then
 * sends a sampled request for the threads selected for that scope index and stores the returned
 * root in a ViewContext. The view it creates is an InvocationTreeView.
 */
package com.zendeno.frontend.invocation;

import com.zendeno.core.base.CommandType;
import com.zendeno.core.recording.SampledRequest;
import com.zendeno.core.snapshot.ThreadSnapshotData;
import com.zendeno.core.data.SnapshotData;
import com.zendeno.core.data.SnapshotException;
import com.zendeno.frontend.comparison.AnalysisHost;
import com.zendeno.frontend.analysis.comparison.ComparisonInfo;
import com.zendeno.frontend.f.b.aggregation.ThreadSelection;
import com.zendeno.frontend.f.b.aggregation.TreeNodeInfo;
import com.zendeno.frontend.f.b.aggregation.ViewContext;
import com.zendeno.frontend.analysis.comparison.treeview.payload.PayloadSettings;
import com.zendeno.frontend.treeview.payload.PayloadTreeBuilder;
import com.zendeno.frontend.analysis.comparison.treeview.payload.PayloadTreeNode;
import com.zendeno.frontend.widgets.ExportableView;

public class InvocationTreeModel extends PayloadTreeBuilder
{
	@Override
	protected boolean isGrouping()
	{
		return true;
	}

	@Override
	protected ExportableView<AnalysisHost> createView()
	{
		return new InvocationTreeView(getPanel(), this);
	}

	public InvocationTreeModel(ComparisonInfo scope, AnalysisHost first)
	{
		super(scope, first);
	}

	@Override
	public void updateTree(int scopeIndex, SnapshotData context) throws SnapshotException
	{
		// Unlike the allocation models, the snapshot is prepared before the inherited update runs.
		prepareSnapshot(context);

		super.updateTree(scopeIndex, context);

		ThreadSelection summary = getSummary();
		// The request carries the aggregation level, the selected threads and their thread status,
		// leaving the other slots null.
		SampledRequest request = new SampledRequest(getAggregationLevel(), null,
				summary.findSelectedThreads(scopeIndex, context), null, null,
				summary.getThreadStatus(), true);
		ThreadSnapshotData data = (ThreadSnapshotData) context.sendCommand(CommandType.INVOCATION_TREE_UPDATE, request);

		setContext(scopeIndex, new ViewContext(data.getRootNode(), context.getClassDataSource(),
				context.getSettings(), context.getFilters(), resolveSessionConfig(context),
				context.getThreadScope(), context.getTimeUnit()));
	}

	@Override
	protected PayloadTreeNode createNode(TreeNodeInfo info, PayloadSettings settings)
	{
		// Every node of this tree is an InvocationTreeNode, whose visibility follows its expanded
		// state.
		return new InvocationTreeNode(info, settings);
	}
}

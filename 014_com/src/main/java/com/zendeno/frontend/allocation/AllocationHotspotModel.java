/*
 * Builds the allocation hot spot tree for one side of a comparison. refresh pulls the class
 * selection, liveness scope and hot spot options from the context parameters. updateTree then uses
 * them to send an allocation hot spot request to the snapshot, and stores the returned root in a
 * ViewContext for that scope index. refresh must run before updateTree, because updateTree
 * dereferences the options it reads.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.core.base.CommandType;
import com.zendeno.core.recording.ClassFilter;
import com.zendeno.core.recording.ObjectScope;
import com.zendeno.core.recording.tree.AllocationTreeRequest;
import com.zendeno.core.snapshot.AllocationData;
import com.zendeno.core.data.SnapshotData;
import com.zendeno.core.data.SnapshotException;
import com.zendeno.frontend.comparison.AnalysisHost;
import com.zendeno.frontend.analysis.comparison.ComparisonInfo;
import com.zendeno.frontend.f.b.aggregation.ViewContext;
import com.zendeno.frontend.treeview.hotspot.HotSpotController;
import com.zendeno.frontend.treeview.hotspot.HotSpotTreeProvider;
import com.zendeno.frontend.widgets.ExportableView;
import com.zendeno.frontend.ui.options.hotspot.HotspotMode;
import com.zendeno.frontend.ui.options.hotspot.HotspotOptions;

import java.util.Map;

public class AllocationHotspotModel extends HotSpotTreeProvider
{
	private ObjectScope liveness;
	private ClassFilter firstClassSelection;
	private HotspotOptions hotspotOptions;

	public AllocationHotspotModel(ComparisonInfo scope, AnalysisHost panel)
	{
		super(scope, panel);
	}

	@Override
	protected HotSpotController createController()
	{
		return new AllocationDataSource(this);
	}

	@Override
	public int getFlags()
	{
		// Adds bits 1, 2 and 8 to whatever flags the superclass reports, keeping the existing
		// bits.
		return super.getFlags() | 1 | 8 | 2;
	}

	@Override
	public void refresh()
	{
		super.refresh();

		Map params = getContext().getParameters();
		firstClassSelection = (ClassFilter) readParameter("firstClassSelection", params);
		// Falls back to ObjectScope.LIVE when no livenessType parameter is set.
		liveness = (ObjectScope) readParameter("livenessType", params, ObjectScope.LIVE);
		hotspotOptions = (HotspotOptions) readParameter("hotspotOptions", params);
	}

	@Override
	public void updateTree(int scopeIndex, SnapshotData context) throws SnapshotException
	{
		super.updateTree(scopeIndex, context);

		prepareAllocations(context);

		// The class selection passes through AllocationSelectionHelper, which may rebuild it from
		// this snapshot's class data. The hot spot limit comes from the options read in refresh.
		AllocationTreeRequest request = new AllocationTreeRequest(true, getAggregationLevel(), liveness, null,
				false,
				AllocationSelectionHelper.resolveSelection(context, firstClassSelection),
				hotspotOptions.getLimit(),
				false, null);
		// Only TOTAL mode asks for the whole tree; every other mode leaves the request's default.
		request.setWholeTree(hotspotOptions.getMode() == HotspotMode.TOTAL);
		AllocationData data = (AllocationData) context.sendCommand(CommandType.ALLOCATION_HOTSPOT_UPDATE, request);

		setContext(scopeIndex, new ViewContext(data.getRootNode(), context.getClassDataSource(),
				context.getSettings(), context.getFilters(), resolveSessionConfig(context), context.getThreadScope(), context.getTimeUnit()));
	}

	@Override
	protected ExportableView createView()
	{
		return createController();
	}
}

package com.zendeno.frontend.comparison.memory;

import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.f.b.b.treecolumns.CostDataView;
import com.zendeno.frontend.f.b.b.treecolumns.CostTableModel;
import com.zendeno.frontend.f.b.b.treecolumns.HotSpotView;
import com.zendeno.frontend.viewsettings.ViewSettingsDialogBase;
import com.zendeno.frontend.comparison.settings.AllocationHotSpotComparisonSettings;
import com.zendeno.frontend.comparison.settings.HotSpotComparisonSettingsBase;
import com.zendeno.frontend.history.table.MonitorTableModel;
import com.zendeno.session.ProfilerEnvironment;
import com.zendeno.session.settings.MonitorTarget;
import com.zendeno.session.settings.views.HotSpotViewOptions;

import java.util.ArrayList;

/**
 * Export view for the allocation hot spot comparison. The rows arrive already computed.
 */
public class HotspotComparisonView extends HotSpotView
{
	private HotSpotComparisonSettingsBase summaryView;

	public HotspotComparisonView(CostDataView panel, ArrayList rows)
	{
		super(panel);

		CostTableModel graph = (CostTableModel) getDataModel();

		graph.setRows(rows);
	}

	@Override
	public HotSpotViewOptions getHotSpotSettings()
	{
		// Options come from the shared extra store, not from per-view state.
		return ProfilerEnvironment.getInstance().getExtraStore().getHotSpotOptions();
	}

	protected CostTableModel createTableModel()
	{
		return new HotspotTableModel(this);
	}

	@Override
	public ViewSettingsDialogBase createSettingsDialog()
	{
		// Created lazily once and then reused. Returns null while hasSettings() is false.
		if (summaryView == null && hasSettings())
		{
			summaryView = new AllocationHotSpotComparisonSettings((SnapshotComparisonFrame) getFrame());
		}
		return summaryView;
	}

	@Override
	public MonitorTarget getActiveNode()
	{
		// The hot spot options serve as the active node.
		return getHotSpotSettings();
	}

	@Override
	protected MonitorTableModel createModel()
	{
		return createTableModel();
	}
}

/*
 * Hot-spot table for allocation comparisons, filled with the rows passed in and using a
 * HotspotTableModel for allocated memory and allocation counts. Its settings come from the shared
 * config store, and its settings dialog is built the first time it is asked for while settings are
 * available.
 */
package com.zendeno.frontend.comparison.memory;

import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.f.b.b.treecolumns.CostDataView;
import com.zendeno.frontend.f.b.b.treecolumns.CostTableModel;
import com.zendeno.frontend.f.b.b.treecolumns.HotSpotView;
import com.zendeno.frontend.viewsettings.ViewSettingsDialogBase;
import com.zendeno.frontend.comparison.settings.AllocationHotSpotComparisonSettings;
import com.zendeno.frontend.comparison.settings.HotSpotComparisonSettingsBase;
import com.zendeno.frontend.history.table.MonitorTableModel;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.view.ViewBase;
import com.zendeno.session.views.comparison.HotSpotComparison;

import java.util.ArrayList;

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
	public HotSpotComparison getSettings()
	{
		return ConfigStore.getInstance().getExtraStore().getHeapWalker();
	}

	protected CostTableModel createTableModel()
	{
		return new HotspotTableModel(this);
	}

	@Override
	public ViewSettingsDialogBase createDataModel()
	{
		// Created once; null is returned while settings are unavailable and no dialog has been
		// built yet.
		if (summaryView == null && isSettingsAvailable())
		{
			summaryView = new AllocationHotSpotComparisonSettings((SnapshotComparisonFrame) getSession());
		}
		return summaryView;
	}

	@Override
	public ViewBase getActiveNode()
	{
		return getSettings();
	}

	@Override
	protected MonitorTableModel createModel()
	{
		return createTableModel();
	}
}

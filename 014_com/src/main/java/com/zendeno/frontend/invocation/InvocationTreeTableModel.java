/*
 * Controls the CPU hot spot table. It uses a SpotTable as the table model, reads payload settings
 * from the global options via getHotspotSettings, and lazily builds the CPU comparison settings
 * panel for the view.
 */
package com.zendeno.frontend.invocation;

import com.zendeno.frontend.comparison.AnalysisHost;
import com.zendeno.frontend.treeview.hotspot.HotSpotController;
import com.zendeno.frontend.treeview.hotspot.HotSpotTreeProvider;
import com.zendeno.frontend.analysis.comparison.treeview.hotspot.SpotTable;
import com.zendeno.frontend.treeview.hotspot.SpotTableModel;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.viewsettings.NoticeComponent;
import com.zendeno.frontend.settings.compare.CpuHotSpotComparisonSettings;
import com.zendeno.frontend.settings.compare.HotSpotComparisonSettings;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.view.ViewSettingsBase;
import com.zendeno.view.config.difference.HotspotsBaseSettings;

public class InvocationTreeTableModel extends HotSpotController
{
	@Override
	public HotspotsBaseSettings getSettings()
	{
		return ProfilerConfig.getInstance().getOptions().getHotspotSettings();
	}

	public InvocationTreeTableModel(HotSpotTreeProvider host)
	{
		super(host);
	}

	protected SpotTableModel createSpotTableModel()
	{
		return new SpotTable(this);
	}

	/**
	 * Cached panel; it is null until getView is called while the controller is available.
	 */
	private HotSpotComparisonSettings view;

	@Override
	public NoticeComponent getView()
	{
		// After the first creation, the same panel is returned every time.
		if (view == null && isAvailable())
			view = new CpuHotSpotComparisonSettings((AnalysisHost) getAnalysisHost());
		return view;
	}

	@Override
	public ViewSettingsBase getPayloadSettings()
	{
		// Payload settings are the same object that getSettings returns.
		return getSettings();
	}

	@Override
	protected SortableTableModel createTableModel()
	{
		return createSpotTableModel();
	}
}

/*
 * Controls the allocation hot spot table. It builds an AllocationCountView as the table model,
 * reads its payload settings from the global hotspots options, and lazily creates the comparison
 * settings panel shown with the view.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.frontend.comparison.AnalysisHost;
import com.zendeno.frontend.treeview.hotspot.HotSpotController;
import com.zendeno.frontend.treeview.hotspot.HotSpotTreeProvider;
import com.zendeno.frontend.treeview.hotspot.SpotTableModel;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.viewsettings.NoticeComponent;
import com.zendeno.frontend.settings.compare.AllocationHotSpotComparisonSettings;
import com.zendeno.frontend.settings.compare.HotSpotComparisonSettings;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.view.ViewSettingsBase;
import com.zendeno.view.config.difference.HotspotsBaseSettings;

public class AllocationDataSource extends HotSpotController
{
	public AllocationDataSource(HotSpotTreeProvider host)
	{
		super(host);
	}

	@Override
	public HotspotsBaseSettings getSettings()
	{
		return ProfilerConfig.getInstance().getOptions().getHotspotsSettings();
	}

	protected SpotTableModel createSpotTableModel()
	{
		return new AllocationCountView(this);
	}

	/**
	 * Cached settings panel; it stays null until getView runs while the controller is available.
	 */
	private HotSpotComparisonSettings view;

	@Override
	public NoticeComponent getView()
	{
		// Once built, the panel is reused on every later call, even if availability changes. A
		// null result means no panel has been made yet.
		if (view == null && isAvailable())
			view = new AllocationHotSpotComparisonSettings((AnalysisHost) getAnalysisHost());
		return view;
	}

	@Override
	public ViewSettingsBase getPayloadSettings()
	{
		return getSettings();
	}

	@Override
	protected SortableTableModel createTableModel()
	{
		return createSpotTableModel();
	}
}

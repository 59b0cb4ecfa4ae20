package com.zendeno.frontend.f.b.comparison;

import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison.views.tree.treecolumns.ColumnSetBase;
import com.zendeno.frontend.f.b.b.treecolumns.TimeCountColumns;
import com.zendeno.frontend.comparison.views.tree.treecolumns.TreeComparisonBase;
import com.zendeno.frontend.comparison.views.tree.treecolumns.TreeViewBase;
import com.zendeno.frontend.viewsettings.ViewSettingsDialogBase;
import com.zendeno.frontend.comparison.settings.CpuHotSpotComparisonSettings;
import com.zendeno.frontend.dialogs.settings.comparison.HotspotComparisonSettingsBase;
import com.zendeno.frontend.history.table.MonitorTableModel;
import com.zendeno.session.ProfilerEnvironment;
import com.zendeno.session.view.ViewBase;
import com.zendeno.session.view.settings.HotspotViewSettings;

import java.util.ArrayList;

/**
 * Hotspot comparison view with time and invocation columns; the given column list replaces the
 * default columns.
 */
public class CallTreeComparisonView extends TreeViewBase
{
	private HotspotComparisonSettingsBase view;

	public CallTreeComparisonView (TreeComparisonBase structure_, ArrayList columns_)
	{
		super (structure_);

		((ColumnSetBase) getColumnSet ()).setColumns (columns_);
	}

	@Override
	public HotspotViewSettings getDataProvider ()
	{
		return ProfilerEnvironment.getInstance ().getViewSettingsStore ().getHotspotSettings ();
	}

	protected ColumnSetBase createColumns ()
	{
		return new TimeCountColumns (this);
	}

	@Override
	public ViewSettingsDialogBase getView ()
	{
		// The settings dialog is created lazily and only when settings are available; otherwise
		// null is returned.
		if (view == null && isSettingsAvailable ())
		{
			view = new CpuHotSpotComparisonSettings ((SnapshotComparisonFrame) getWindow ());
		}

		return view;
	}

	/**
	 * Data source and data provider are the same global hotspot view settings.
	 */
	@Override
	public ViewBase getDataSource ()
	{
		return getDataProvider ();
	}

	@Override
	protected MonitorTableModel createColumnsProvider ()
	{
		return createColumns ();
	}
}

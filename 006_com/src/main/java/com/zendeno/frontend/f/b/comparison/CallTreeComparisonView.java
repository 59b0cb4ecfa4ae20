/*
 * Hotspot comparison view whose column model is a TimeCountColumns and whose settings come from
 * the config store's CPU hotspot entry. The constructor hands the given columns to the data model
 * as rows. The settings dialog is built lazily from the owning comparison frame and reused
 * afterwards.
 */
package com.zendeno.frontend.f.b.comparison;

import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.f.b.b.treecolumns.CostDataView;
import com.zendeno.frontend.f.b.b.treecolumns.CostTableModel;
import com.zendeno.frontend.f.b.b.treecolumns.TimeCountColumns;
import com.zendeno.frontend.f.b.b.treecolumns.HotSpotView;
import com.zendeno.frontend.viewsettings.ViewSettingsDialogBase;
import com.zendeno.frontend.comparison.settings.CpuHotSpotComparisonSettings;
import com.zendeno.frontend.comparison.settings.HotSpotComparisonSettingsBase;
import com.zendeno.frontend.history.table.MonitorTableModel;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.view.ViewBase;
import com.zendeno.session.views.comparison.HotSpotComparison;

import java.util.ArrayList;

public class CallTreeComparisonView extends HotSpotView
{
	private HotSpotComparisonSettingsBase view;

	public CallTreeComparisonView (CostDataView structure_, ArrayList columns_)
	{
		super (structure_);

		((CostTableModel) getDataModel ()).setRows (columns_);
	}

	@Override
	public HotSpotComparison getSettings ()
	{
		return ConfigStore.getInstance ().getExtraStore ().getCpuHotSpots ();
	}

	protected CostTableModel createColumns ()
	{
		return new TimeCountColumns (this);
	}

	@Override
	public ViewSettingsDialogBase createDataModel ()
	{
		// The dialog is created at most once and only while settings are available; before that
		// this returns null.
		if (view == null && isSettingsAvailable ())
		{
			view = new CpuHotSpotComparisonSettings ((SnapshotComparisonFrame) getSession ());
		}

		return view;
	}

	@Override
	public ViewBase getActiveNode ()
	{
		// Returns the same CPU hotspot settings object as getSettings.
		return getSettings ();
	}

	@Override
	protected MonitorTableModel createModel ()
	{
		return createColumns ();
	}
}

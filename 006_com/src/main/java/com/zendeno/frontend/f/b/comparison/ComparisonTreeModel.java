package com.zendeno.frontend.f.b.comparison;

import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison.views.tree.invocation.AbstractTreeView;
import com.zendeno.frontend.comparison.settings.ComparisonTreeSettingsBase;
import com.zendeno.frontend.comparison.settings.CpuCallTreeComparisonSettings;
import com.zendeno.frontend.export.SectionContainer;
import com.zendeno.frontend.d.b.panels.CallTree;
import com.zendeno.session.ProfilerEnvironment;
import com.zendeno.session.view.settings.CallTreeViewSettings;
import com.zendeno.session.view.settings.ViewSettings;

/**
 * Tree view for call tree comparisons; its settings are always the global call tree view settings.
 */
public class ComparisonTreeModel extends AbstractTreeView
{
	public ComparisonTreeModel (SectionContainer section_, CallTreeComparison structure_)
	{
		super (section_, structure_);
	}

	@Override
	public CallTree getValueType ()
	{
		return CallTree.TIME;
	}

	@Override
	protected ComparisonTreeSettingsBase createView ()
	{
		return new CpuCallTreeComparisonSettings ((SnapshotComparisonFrame) getWindow ());
	}

	/**
	 * Reads the settings from the store on every call, so changes take effect without rebuilding
	 * this model.
	 */
	public CallTreeViewSettings rebuildModel ()
	{
		return ProfilerEnvironment.getInstance ().getViewSettingsStore ().getCallTreeSettings ();
	}

	@Override
	public ViewSettings getSettings ()
	{
		return rebuildModel ();
	}
}

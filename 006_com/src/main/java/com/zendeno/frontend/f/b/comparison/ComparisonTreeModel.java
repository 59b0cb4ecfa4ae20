/*
 * Comparison tree view for the CPU call tree that reports TIME as its value type and builds a
 * CpuCallTreeComparisonSettings dialog for the owning comparison frame. Its settings are read from
 * the config store's extra store, and ComparisonRow reads them here for every formatting call.
 */
package com.zendeno.frontend.f.b.comparison;

import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.calltree.ComparisonTreeView;
import com.zendeno.frontend.comparison.settings.ComparisonTreeSettingsBase;
import com.zendeno.frontend.comparison.settings.CpuCallTreeComparisonSettings;
import com.zendeno.frontend.export.SectionContainer;
import com.zendeno.frontend.d.b.panels.CallTree;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.views.comparison.CpuCallTreeComparison;

public class ComparisonTreeModel extends ComparisonTreeView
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
		return new CpuCallTreeComparisonSettings ((SnapshotComparisonFrame) getSession ());
	}

	/**
	 * Nothing is rebuilt here: it returns the extra store's getThreadDump object, which
	 * getSettings also returns.
	 */
	public CpuCallTreeComparison rebuildModel ()
	{
		return ConfigStore.getInstance ().getExtraStore ().getThreadDump ();
	}

	@Override
	public CpuCallTreeComparison getSettings ()
	{
		return rebuildModel ();
	}
}

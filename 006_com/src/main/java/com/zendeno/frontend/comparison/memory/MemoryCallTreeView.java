package com.zendeno.frontend.comparison.memory;

import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison.settings.AllocationTreeComparisonSettings;
import com.zendeno.frontend.comparison.settings.ComparisonTreeSettingsBase;
import com.zendeno.frontend.export.SectionContainer;
import com.zendeno.frontend.d.b.panels.CallTree;
import com.zendeno.session.ProfilerEnvironment;
import com.zendeno.session.settings.views.AllocationViewOptions;
import com.zendeno.session.settings.views.ViewOptions;

/**
 * Export view for the allocation call tree comparison. Its value type is size, not count.
 */
public class MemoryCallTreeView extends com.zendeno.frontend.calltree.AbstractTreeView
{
	public MemoryCallTreeView(SectionContainer container, MemoryCallTreeComparison panel)
	{
		super(container, panel);
	}

	@Override
	public CallTree getValueType()
	{
		return CallTree.SIZE;
	}

	@Override
	protected ComparisonTreeSettingsBase createView()
	{
		return new AllocationTreeComparisonSettings((SnapshotComparisonFrame) getFrame());
	}

	/**
	 * Reads the allocation options from the shared extra store on every call. AllocationDiffRow
	 * uses this to check the cumulation setting.
	 */
	public AllocationViewOptions rebuildModel()
	{
		return ProfilerEnvironment.getInstance().getExtraStore().getAllocationOptions();
	}

	@Override
	public ViewOptions getSettings()
	{
		return rebuildModel();
	}
}

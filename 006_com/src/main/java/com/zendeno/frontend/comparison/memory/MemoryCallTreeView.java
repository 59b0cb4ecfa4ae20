/*
 * Call-tree view for the allocation comparison whose values are sizes. Its settings, the
 * allocation tree comparison settings, are read from the shared config store on each call.
 * AllocationDiffRow reads them through rebuildModel to choose between cumulated and self values.
 */
package com.zendeno.frontend.comparison.memory;

import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison.settings.AllocationTreeComparisonSettings;
import com.zendeno.frontend.comparison.settings.ComparisonTreeSettingsBase;
import com.zendeno.frontend.export.SectionContainer;
import com.zendeno.frontend.d.b.panels.CallTree;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.views.comparison.AllocationTreeComparison;

public class MemoryCallTreeView extends com.zendeno.frontend.calltree.ComparisonTreeView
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
		return new AllocationTreeComparisonSettings((SnapshotComparisonFrame) getSession());
	}

	public AllocationTreeComparison rebuildModel()
	{
		return ConfigStore.getInstance().getExtraStore().getCallTracer();
	}

	@Override
	public AllocationTreeComparison getSettings()
	{
		return rebuildModel();
	}
}

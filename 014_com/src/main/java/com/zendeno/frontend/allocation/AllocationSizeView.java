/*
 * Describes the allocation call tree view to the shared payload view. Values are sizes, the tree
 * counts as a size metric, and units read "alloc." or "allocations". Options come from the global
 * allocation call tree settings, which also serve as the base options. Comparison settings are
 * created fresh for the current analysis host.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.frontend.comparison.AnalysisHost;
import com.zendeno.frontend.analysis.comparison.treeview.payload.PayloadView;
import com.zendeno.frontend.widgets.SectionPanel;
import com.zendeno.frontend.framework.view.format.ValueKind;
import com.zendeno.frontend.settings.compare.AllocationTreeComparisonSettings;
import com.zendeno.frontend.settings.compare.TreeComparisonSettings;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.view.config.difference.AllocationCalltreeSettings;
import com.zendeno.view.config.difference.CallTreeBaseSettings;

public class AllocationSizeView extends PayloadView
{
	public AllocationSizeView(SectionPanel<AnalysisHost> sectionPanel2, AllocationTreeModel model)
	{
		super(sectionPanel2, model);
	}

	@Override
	public ValueKind getType()
	{
		return ValueKind.SIZE;
	}

	@Override
	protected TreeComparisonSettings createComparisonSettings()
	{
		return new AllocationTreeComparisonSettings((AnalysisHost) getAnalysisHost());
	}

	@Override
	public String getDescription()
	{
		return "shallow allocated memory";
	}

	/**
	 * Read from the global configuration on each call, so changes there show up here without a
	 * cached copy.
	 */
	public AllocationCalltreeSettings getOptions()
	{
		return ProfilerConfig.getInstance().getOptions().getAllocationSettings();
	}

	@Override
	public boolean isSizeMetric()
	{
		return true;
	}

	@Override
	public String getUnitLabel(boolean shortLabel)
	{
		return shortLabel ? "alloc." : "allocations";
	}

	@Override
	public CallTreeBaseSettings getOptionsBase()
	{
		return getOptions();
	}
}

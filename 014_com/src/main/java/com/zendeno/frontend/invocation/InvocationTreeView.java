/*
 * Describes the invocation tree view to the shared payload view. Values are times, the tree is not
 * a size metric, and units read "inv." or "invocations". Options come from the global call tree
 * settings, which are also used as the base options. Comparison settings are created anew for the
 * current analysis host on each call.
 */
package com.zendeno.frontend.invocation;

import com.zendeno.frontend.comparison.AnalysisHost;
import com.zendeno.frontend.analysis.comparison.treeview.payload.PayloadView;
import com.zendeno.frontend.widgets.SectionPanel;
import com.zendeno.frontend.framework.view.format.ValueKind;
import com.zendeno.frontend.settings.comparison.views.InvocationComparisonSettings;
import com.zendeno.frontend.settings.compare.TreeComparisonSettings;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.view.config.difference.CallTreeBaseSettings;
import com.zendeno.view.config.difference.CallTreeSettings;

public class InvocationTreeView extends PayloadView
{
	public InvocationTreeView(SectionPanel<AnalysisHost> sectionPanel2, InvocationTreeModel model)
	{
		super(sectionPanel2, model);
	}

	@Override
	public ValueKind getType()
	{
		return ValueKind.TIME;
	}

	@Override
	protected TreeComparisonSettings createComparisonSettings()
	{
		return new InvocationComparisonSettings((AnalysisHost) getAnalysisHost());
	}

	@Override
	public String getDescription()
	{
		return "time in the selected thread status";
	}

	/**
	 * Fetched from the global configuration on every call rather than held in a field.
	 */
	public CallTreeSettings getOptions()
	{
		return ProfilerConfig.getInstance().getOptions().getCallTreeSettings();
	}

	@Override
	public boolean isSizeMetric()
	{
		return false;
	}

	@Override
	public String getUnitLabel(boolean shortLabel)
	{
		return shortLabel ? "inv." : "invocations";
	}

	@Override
	public CallTreeBaseSettings getOptionsBase()
	{
		return getOptions();
	}
}

/*
 * Filter bar for a probe time line: it offers the ProbeFilterMode values as the selectable types,
 * refreshes the owning view when the type changes, and keeps a filter history keyed by the probe.
 * Settings are read through the owner view's detail view on each call, so the owner must be a
 * ProbeTimeLineView or the cast in getTimeLineView fails.
 */
package com.zendeno.frontend.probes.timeline;

import com.welneria.framework.gui.HistoryComboBoxModel;
import com.zendeno.frontend.ui.FilterItem;
import com.zendeno.frontend.ui.FilterPanel;
import com.zendeno.frontend.probe.ProbeSettings;

public class ProbeTimeLineModel extends FilterPanel
{
	private HistoryComboBoxModel historyModel;

	public ProbeTimeLineModel(ProbeTimeLineView timeLineView)
	{
		super(timeLineView);
	}

	@Override
	protected void onTypeChanged()
	{
		getTimeLineView().refresh();
	}

	protected ProbeSettings getSettings()
	{
		return getTimeLineView().getDetailView().getNode();
	}

	private ProbeTimeLineView getTimeLineView()
	{
		return (ProbeTimeLineView) getOwner();
	}

	@Override
	protected HistoryComboBoxModel getFilterModel()
	{
		if (historyModel == null)
			historyModel = new HistoryComboBoxModel("probe_timeLine_" + getSettings().getKey());
		return historyModel;
	}

	@Override
	public String getItemName()
	{
		return getSettings().getName();
	}

	protected ProbeFilterMode[] getFilterModes()
	{
		return ProbeFilterMode.values();
	}

	@Override
	protected FilterItem[] getTypes()
	{
		return getFilterModes();
	}
}

/*
 * Filter bar for the control objects view. It offers every ProbeFilterMode as a selectable type,
 * keeps filter history per probe, and schedules a refresh of the view when the type changes.
 * ProbeHierarchicalModel reads the selected type when it filters rows.
 */
package com.zendeno.frontend.controlobjects;

import com.welneria.framework.gui.HistoryComboBoxModel;
import com.zendeno.frontend.history.table.FilterBar;
import com.zendeno.frontend.probe.ProbeSettings;
import com.zendeno.frontend.probes.timeline.ProbeFilterMode;
import com.zendeno.frontend.ui.FilterItem;

public class ProbeTableSettings extends FilterBar {
	public ProbeTableSettings(ControlObjectsView owner) {
		super(owner);
	}

	protected ProbeSettings getProbeSettings() {
		return getControlObjectsView().getDetailView().getNode();
	}

	protected void collapseAllRows() {
		getControlObjectsView().collapseAllRows2();
	}

	/**
	 * Works only when the owner is a ControlObjectsView.
	 */
	private ControlObjectsView getControlObjectsView() {
		return (ControlObjectsView) getOwner();
	}

	@Override
	protected HistoryComboBoxModel getFilterModel() {
		// Appending the probe key to a fixed prefix gives each probe its own filter history.
		return HistoryComboBoxModel.getInstance("probe_controlObjects_" + getProbeSettings().getKey());
	}

	@Override
	public String getItemName() {
		return getProbeSettings().getName();
	}

	protected ProbeFilterMode[] getFilters() {
		return ProbeFilterMode.values();
	}

	/**
	 * A new open/closed filter selection refilters the table.
	 */
	@Override
	protected void onTypeChanged() {
		getControlObjectsView().scheduleRefresh();
	}

	@Override
	protected FilterItem[] getTypes() {
		return getFilters();
	}
}

/*
 * Shows the hotspot comparison as a method table: the constructor hands the comparison entries
 * straight to the table model, rows are rendered by an InherentTimeView, and row styling follows
 * the global hotspot settings.
 */
package com.zendeno.frontend.comparison.profile;

import com.zendeno.frontend.comparison.ui.common.ComparisonEntry;
import com.zendeno.frontend.hotspot.HotSpotDataModel;
import com.zendeno.frontend.hotspot.HotSpotMethodView;
import com.zendeno.frontend.hotspot.HotSpotTableModel;
import com.zendeno.frontend.hotspot.InherentTimeView;
import com.zendeno.frontend.data.source.DataSource2;
import com.zendeno.frontend.comparison.settings.CpuHotSpotSettings;
import com.zendeno.frontend.comparison.settings.HotSpotSettings;
import com.zendeno.config.ConfigManager;
import com.zendeno.ui.settings.CalltreeSettingsBase;

import java.util.ArrayList;

public class ComparisonPanelModel extends HotSpotMethodView {
	private HotSpotSettings source;

	public ComparisonPanelModel(HotSpotDataModel wrapper, ArrayList<ComparisonEntry> ce) {
		super(wrapper);
		((HotSpotTableModel) getTableModel()).setEntries(ce);
	}
	
	@Override
	public CalltreeSettingsBase getRowStyle() {
		return ConfigManager.getInstance().getSettings().getHotspotSettings();
	}

	@Override
	protected HotSpotTableModel createRenderer() {
		return new InherentTimeView(this);
	}
	
	@Override
	public DataSource2 getDataSource() {
		// Created lazily and only while the view is active; until then null is returned and
		// creation is tried again on the next call, after which the same instance is reused.
		if (source == null) {
			if (isActive()) {
				source = new CpuHotSpotSettings(getViewContext());
			}
		}
		return source;
	}

}

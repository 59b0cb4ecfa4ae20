/*
 * Shows hotspot comparison rows in the hotspot method view layout. Its table model gets the
 * comparison rows at construction, and its tree model is an inherent time view. The settings model
 * is created lazily, once settings exist.
 */
package com.zendeno.frontend.comparison.probes;

import com.zendeno.config.ConfigManager;
import com.zendeno.ui.settings.CalltreeSettingsBase;
import com.zendeno.frontend.comparison.ui.calltree.ComparisonRow;
import com.zendeno.frontend.hotspot.HotSpotDataModel;
import com.zendeno.frontend.hotspot.HotSpotMethodView;
import com.zendeno.frontend.hotspot.HotSpotTableModel;
import com.zendeno.frontend.hotspot.InherentTimeView;
import com.zendeno.frontend.views.settings.DataSource2;
import com.zendeno.frontend.comparison.settings.HotSpotSettings;
import com.zendeno.frontend.comparison.settings.ProbeHotSpotSettings;

import java.util.ArrayList;

public class ProbeComparisonTree extends HotSpotMethodView
{
	private HotSpotSettings comparisonModel;

	public ProbeComparisonTree(HotSpotDataModel model, ArrayList<ComparisonRow> rows)
	{
		super(model);
		((HotSpotTableModel) getTableModel()).setRows(rows);
	}
	
	@Override
	public CalltreeSettingsBase getChartStyle()
	{
	    return ConfigManager.getInstance().getSettings().getCalltreeSettings();
	}

	@Override
	protected HotSpotTableModel createTreeModel()
	{
		return new InherentTimeView(this);
	}
	
	@Override
	public DataSource2 getDataModel()
	{
		// The settings model is created at most once, and only after hasSettings is true; until
		// then this returns null.
		if (comparisonModel == null && hasSettings())
			comparisonModel = new ProbeHotSpotSettings(getWindow());
		return comparisonModel;
	}
}

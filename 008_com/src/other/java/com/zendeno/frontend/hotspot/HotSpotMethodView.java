/*
 * Hot-spot table view built on a data model. Its aggregation scope comes from that model, and
 * subclasses must supply call-tree settings.
 */
package com.zendeno.frontend.hotspot;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.ui.settings.CalltreeSettingsBase;

public abstract class HotSpotMethodView extends HotSpotTableView {

	private HotSpotDataModel view;

	public HotSpotMethodView(HotSpotDataModel view) {
		super(view);
		this.view = view;
	}

	public HotSpotDataModel getView() {
		return view;
	}

	@Override
	protected AggregationLevel getScope() {
		return view.getAggregationLevel();
	}

	/**
	 * Redeclared abstract so subclasses cannot fall back on the inherited null settings.
	 */
	@Override
	public abstract CalltreeSettingsBase getSettings();

	@Override
	protected String getHeading() {
		return "Hot Spots";
	}

}

/*
 * GC chart view that places a GC type selector above the chart and switches the chart's data
 * source to the selected entry.
 */
package com.zendeno.frontend.memory;

import com.zendeno.core.data.telemetry.GcTelemetry;
import com.zendeno.core.data.telemetry.ProfileData;
import com.zendeno.core.data.telemetry.factory.GcTelemetryFactory;
import com.zendeno.frontend.view.Context;
import com.zendeno.frontend.view.SectionView;

import java.awt.BorderLayout;

public class GcView extends GcViewBase {

	private GcSelectorPanel selector;
	/**
	 * Field initializers run after the base constructor, so getSource already returns the
	 * telemetry passed to super.
	 */
	private GcTelemetry gcData = (GcTelemetry) getSource();

	public GcView(Context context) {
		super(context, GcTelemetryFactory.create(context.getHost().getController()), SectionView.DEFAULT_STATE_RULES);
	}

	public GcTelemetry getGcData() { return gcData; }

	public ProfileData getDataSource() { return gcData; }

	public void onShow() {
		super.onShow();
		// Rebuilds the list down to its default entry, which reports the selection and resets the
		// data source.
		selector.reload();
	}

	protected void onHide() {
		selector.refresh();
		super.onHide();
	}

	protected void createComponents() {
		super.createComponents();
		selector = new GcSelectorPanel(this);
	}

	protected void layoutComponents() {
		super.layoutComponents();
		getTopPanel().add(selector, BorderLayout.NORTH);
	}

	public void updateSelection() {
		// The selected data may be null. The cast below holds because the base builds a
		// GraphPanel.
		setDataSource(selector.getSelectedData());
		((GraphPanel) getPanel()).refresh();
	}

	public void reset() {
		selector.reload();
		// Leaves the combined entry selected, with every GC type known at this point listed.
		selector.refresh();
	}
}

/*
 * Memory chart view that places a pool selector above the chart and switches the chart's data
 * source to the chosen heap, non-heap or pool data. It swaps the base chart for a
 * LimitedGraphPanel that also draws the source's limit line.
 */
package com.zendeno.frontend.memory;

import com.zendeno.core.data.telemetry.MemoryTelemetry;
import com.zendeno.core.data.telemetry.ProfileData;
import com.zendeno.core.data.telemetry.factory.MemoryTelemetryFactory;
import com.zendeno.frontend.chart.TimeUnits;
import com.zendeno.frontend.view.Context;
import com.zendeno.frontend.view.SectionView;

import java.awt.BorderLayout;

public class MemoryView extends MemoryViewBase {

	private MemoryPoolSelector poolSelector;
	private MemoryTelemetry memory = (MemoryTelemetry) getSource();

	public MemoryView(Context context) {
		super(context, MemoryTelemetryFactory.create(context.getHost().getController()), SectionView.DEFAULT_STATE_RULES);
	}

	public MemoryTelemetry getMemory() { return memory; }
	public ProfileData getDataSource() { return memory; }

	public void onShow() {
		super.onShow();
		// Rebuilds the list down to Heap and Non-Heap, which selects Heap and resets the data
		// source.
		poolSelector.reload();
	}

	protected void onHide() {
		poolSelector.refresh();
		super.onHide();
	}

	protected void createComponents() {
		super.createComponents();
		poolSelector = new MemoryPoolSelector(this);
	}

	protected void layoutComponents() {
		super.layoutComponents();
		getTopPanel().add(poolSelector, BorderLayout.NORTH);
	}

	public void updateSelection() {
		setDataSource(poolSelector.getSelectedData());
		((LimitedPanel) getPanel()).refresh();
	}

	public void reset() {
		poolSelector.reload();
		// Leaves Heap selected, with every pool known at this point listed.
		poolSelector.refresh();
	}

	protected LimitedPanel createGraph() { return new LimitedGraphPanel(this); }

	protected TimeUnits createPanel() { return createGraph(); }
}

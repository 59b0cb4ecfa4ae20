/*
 * Toolbar action that raises the host chart panel's zoom level by one; the panel's setZoomLevel
 * decides what that level means and whether it applies.
 */
package com.zendeno.frontend.histogram.action;

import java.awt.event.ActionEvent;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.chart.selection.AbstractTimelinePanel;
import com.zendeno.frontend.chart.selection.ChartHost;

public class ZoomOutAction extends ToolbarAction {
	private ChartHost view;

	public ZoomOutAction(ChartHost view) {
		this.view = view;
		putValue(NAME, "Zoom Out");
		putValue(SMALL_ICON, IconLoader.getIcon("zoom_out_16.png"));
		putValue(SHORT_DESCRIPTION, "Zoom out");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		AbstractTimelinePanel panel = view.getChart();
		// A step of +1 zooms out, the opposite of ZoomInAction's -1.
		panel.setZoomLevel(panel.getZoomLevel() + 1);
	}
}

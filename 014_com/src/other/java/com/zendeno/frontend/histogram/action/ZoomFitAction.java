/*
 * Toolbar action that flips the host chart panel's time-range option to its opposite and then
 * re-lays out the panel. updateState is separate from actionPerformed: it sets the icon and text
 * from isTimeRangeEnabled, and it enables the action only when the panel has data.
 */
package com.zendeno.frontend.histogram.action;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.chart.selection.AbstractTimelinePanel;
import com.zendeno.frontend.chart.selection.ChartHost;

/**
 * Toggles between scaling to fit the window and continuing at a fixed scale.
 */
public class ZoomFitAction extends ToolbarAction {
	private static final Icon ICON_FIT = IconLoader.getIcon("zoom_fit_horizontal_16.png");
	private static final Icon ICON_CONTINUE = IconLoader.getIcon("zoom_continue_16.png");

	private ChartHost view;

	public ZoomFitAction(ChartHost view) {
		this.view = view;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		AbstractTimelinePanel panel = view.getChart();
		panel.setOptionEnabled(!panel.isTimeRangeEnabled());
		panel.updateLayout();
	}

	public void updateState() {
		AbstractTimelinePanel panel = view.getChart();
		if (panel.isTimeRangeEnabled()) {
			putValue(SMALL_ICON, ICON_CONTINUE);
			putValue(NAME, "Continue at Fixed Scale");
			putValue(SHORT_DESCRIPTION, "Continue at fixed scale");
		} else {
			putValue(SMALL_ICON, ICON_FIT);
			putValue(NAME, "Scale To Fit Window");
			putValue(SHORT_DESCRIPTION, "Scale to fit window");
		}
		// Enabled only when getDataLength() is positive, so an empty chart cannot be toggled.
		setEnabled(panel.getDataLength() > 0);
		// Called after the text is set.
		panel.clearButtonText();
	}

}

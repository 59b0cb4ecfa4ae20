/*
 * Zooms the container's chart in by lowering its item context's zoom level by one step per action.
 * The context is fetched from the container on every action and not kept.
 */
package com.zendeno.frontend.chartactions;

import com.zendeno.frontend.view.common.chart.ChartContainer;
import com.zendeno.frontend.view.common.chart.ItemContext;
import com.zendeno.frontend.GuiHelper;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class ZoomInAction extends AbstractAction
{
	private ChartContainer container;

	public ZoomInAction(ChartContainer container)
	{
		this.container = container;

		putValue(Action.NAME, "Zoom In");
		putValue(Action.SMALL_ICON, GuiHelper.loadIcon("zoom_in_16.png"));
		putValue(Action.SHORT_DESCRIPTION, "Zoom in");
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		ItemContext context = container.getItemContext();
		// Zoom in means a lower level, for example 3 becomes 2. No bound is applied here.
		context.setZoomLevel(context.getZoomLevel() - 1);
	}
}

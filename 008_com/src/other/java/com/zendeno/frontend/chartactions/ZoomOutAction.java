/*
 * Zooms the container's chart out by raising its item context's zoom level by one step per action.
 * The context is fetched from the container on every action and not kept.
 */
package com.zendeno.frontend.chartactions;

import com.zendeno.frontend.view.common.chart.ChartContainer;
import com.zendeno.frontend.view.common.chart.ItemContext;
import com.zendeno.frontend.GuiHelper;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class ZoomOutAction extends AbstractAction
{
	private ChartContainer container;

	public ZoomOutAction(ChartContainer container)
	{
		this.container = container;

		putValue(Action.NAME, "Zoom Out");
		putValue(Action.SMALL_ICON, GuiHelper.loadIcon("zoom_out_16.png"));
		putValue(Action.SHORT_DESCRIPTION, "Zoom out");
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		ItemContext context = container.getItemContext();
		// Zoom out means a higher level, for example 2 becomes 3. No bound is applied here.
		context.setZoomLevel(context.getZoomLevel() + 1);
	}
}
